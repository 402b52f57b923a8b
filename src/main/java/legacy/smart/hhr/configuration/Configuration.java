/*
 * Holds one parsed device configuration: parameters indexed by command code and by name and kept
 * in insertion order, plus messages, parameter groups, table references, code tables, pages and
 * ULE parameter lists filled in by a loader. Each parameter added through addParameter is wired so
 * that a change to its value or enable property is re-fired as PARAM_CHANGE from this model,
 * letting listeners watch the whole configuration. Helper methods derive views of the parameter
 * list: top-level parameters to send to a device, expanded simple parameters, filters by type or
 * name pattern, and a flat list with page titles attached.
 */
package legacy.smart.hhr.configuration;

import com.belnozo.controller.system.ChromiumEngine;
import com.belnozo.model.data.configuration.ImageIllumination;
import com.belnozo.model.data.configuration.Imager;
import com.belnozo.model.data.configuration.Interface;
import com.jgoodies.binding.beans.Model;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.regex.Pattern;

import legacy.smart.hhr.configuration.parametertype.ParameterADV;
import legacy.smart.hhr.configuration.parametertype.ParameterADVMuseo;
import legacy.smart.hhr.configuration.tableref.TableRef;
import legacy.smart.hhr.ule.UleParameter;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class Configuration extends Model {

  static Logger log = LogManager.getLogger(Configuration.class.getName());

  public String xml;

  public static final String PARAM_CHANGE = "PARAM_CHANGE";

  public boolean supendTest = false;
  public String model = "";
  public String releaseSW = "";
  public boolean museo = false;
  public boolean museo2D = false;
  public boolean disableImageCapture = false;
  public boolean disableImageCaptureOnUSB = false;
  public boolean disableImageCaptureOnRS232 = false;
  public boolean disableOnDecodeLabel = false;
  public int concatenateMatrixLabelUleByteMax = 0;

  public String ule = null;

  /**
   * paramList keeps every added parameter in order, while the two maps index the same objects; a
   * repeated code or name replaces the earlier map entry, but the list keeps both.
   */
  protected List paramList = new ArrayList();
  protected Map paramMapByCode = new HashMap();
  protected Map paramMapByName = new HashMap();

  public List prePrintConf = new ArrayList();
  public List postPrintConf = new ArrayList();

  private Map<String, List<UleParameter>> listUleParameterMap = new HashMap<>();


  protected Map messageMap = new HashMap();
  protected Map parameterGroupMap = new HashMap();
  protected Map tablerefMap = new HashMap();
  protected Map theCodeTable = new LinkedHashMap();

  private Map driverLicenseCodeTable = new LinkedHashMap();
  private Map driverLicenseCodeTable2 = new LinkedHashMap();

  public Page rootPage;
  public Page rootBasicPage;

  public ReadMemoryMapSet readConfRS232 = null;

  public String codeSelectionSlots;

  private List<String> imageCaptureParamas = new ArrayList<>();

  public List<Imager> imagerList = new ArrayList<>();
  public List<ImageIllumination> imageIlluminationList = new ArrayList<>();
  public List<Interface> interfaceList = new ArrayList<>();

  /**
   * In developer mode every message is stored; otherwise messages flagged as developer-only are
   * dropped. A repeated name replaces the earlier message.
   */
  public void addMessage(Message message) {
    if (ChromiumEngine.getInstance().IsDeveloperMode()) {
      messageMap.put(message.getName(), message);
    } else {
      if (!message.isDeveloper()) {
        messageMap.put(message.getName(), message);
      }
    }
  }

  public Message getMessage(String name) {
    return (Message) messageMap.get(name);
  }

  public void addParameterGroup(String groupName, List parametersName) {
    parameterGroupMap.put(groupName, parametersName);
  }

  public List getParameterGroup(String groupName) {
    return (List) parameterGroupMap.get(groupName);
  }

  public void addTabelRef(TableRef tableref) {
    tablerefMap.put(tableref.name, tableref);
  }

  public TableRef getTableRef(String name) {
    return (TableRef) tablerefMap.get(name);
  }

  /**
   * Both listeners re-fire PARAM_CHANGE with a null old value and the parameter as the new value,
   * so the event is not filtered out as unchanged.
   */
  public void addParameter(Parameter parameter) {
    parameter.addPropertyChangeListener("value", new PropertyChangeListener() {
      public void propertyChange(PropertyChangeEvent evt) {
        firePropertyChange(PARAM_CHANGE, null, parameter);
      }

    });
    parameter.addPropertyChangeListener("enable", new PropertyChangeListener() {
      public void propertyChange(PropertyChangeEvent evt) {
        firePropertyChange(PARAM_CHANGE, null, parameter);
      }

    });
    paramMapByCode.put(parameter.getCmdCode(), parameter);
    paramMapByName.put(parameter.getName(), parameter);

    paramList.add(parameter);
  }

  public void setTheCodeTable(Map theCodeTable) {
    this.theCodeTable = theCodeTable;
  }

  public Parameter getParameterByCode(String code) {
    return (Parameter) paramMapByCode.get(code);
  }

  public Parameter getParameterByName(String name) {
    return (Parameter) paramMapByName.get(name);
  }

  public List getParameterList() {
    return paramList;
  }

  /**
   * Keeps only parameters with isSendToDevice and replaces each one with its topmost ancestor
   * without duplicates: two children of the same parent yield one entry for that parent.
   * Non-Parameter elements are ignored.
   */
  public List filterParameterList(List pList) {
    List pList2 = new ArrayList();
    Iterator it = pList.iterator();
    while (it.hasNext()) {
      Object o = it.next();
      if (o instanceof Parameter) {
        Parameter p = (Parameter) o;
        if (p.isSendToDevice()) {
          addParameter((Parameter) o, pList2);
        }
      }
    }
    return pList2;
  }

  /**
   * Recurses up the parent chain; the ancestor's own isSendToDevice flag is not checked.
   */
  private List addParameter(Parameter param, List pList2) {
    if (param.hasParent()) {
      Parameter parent = param.getParent();
      addParameter(parent, pList2);
    } else {
      if (!pList2.contains(param)) {
        pList2.add(param);
      }
    }
    return pList2;
  }

  /**
   * SimpleParameters pass through as they are; any other Parameter is replaced by its
   * SimpleParameter descendants, depth-first in child order.
   */
  public List expandParameterList(List pList) {
    List pList2 = new ArrayList();
    Iterator it = pList.iterator();
    while (it.hasNext()) {
      Object o = it.next();
      if (o instanceof Parameter) {
        Parameter param = (Parameter) o;
        if (param instanceof SimpleParameter) {
          pList2.add(param);
        } else {
          expandParameter(param, pList2);
        }
      }
    }
    return pList2;
  }

  private List expandParameter(Parameter param, List pList2) {
    List list = param.getChildParameters();
    Iterator itp = list.iterator();
    while (itp.hasNext()) {
      Parameter sp = (Parameter) itp.next();
      if (sp instanceof SimpleParameter) {

        pList2.add(sp);
      } else {
        expandParameter(sp, pList2);
      }
    }
    return pList2;
  }

  /**
   * Matches by the integer param type and returns the matches in paramList order.
   */
  public Vector getParameterListByParamType(int paramType) {

    Vector paramVector = new Vector();

    Iterator it = getParameterList().iterator();
    while (it.hasNext()) {
      Parameter param = (Parameter) it.next();

      if (param.getParamType() == paramType) {
        paramVector.add(param);
      }
    }

    return paramVector;
  }

  public Vector getParameterListByType(String type) {

    Vector paramVector = new Vector();

    Iterator it = getParameterList().iterator();
    while (it.hasNext()) {
      Parameter param = (Parameter) it.next();

      // getType() must be non-null for every parameter, or equals throws.
      if (param.getType().equals(type)) {
        paramVector.add(param);
      }
    }

    return paramVector;
  }

  /**
   * matches() requires a whole-name match: "cod.*" matches "code39" but not "xcode". The local
   * paramList shadows the field.
   */
  public ArrayList getParameterListByPattern(String pattern) {

    ArrayList paramList = new ArrayList();
    Pattern preg = Pattern.compile(pattern);

    for (Parameter p: (List<Parameter>)getParameterList())
      if (preg.matcher(p.getName()).matches())
        paramList.add(p);

    return paramList; 
  }

  /**
   * Returns a new flat list of parameters from paramList, each with pageTitle set.
   */
  public List getAllParameters() {
    List list = new ArrayList();
    addParamList(list, paramList);
    return list;
  }

  private void addParamList(List list, List listToExpand) {
    Iterator it = listToExpand.iterator();
    while (it.hasNext()) {
      Parameter elem = (Parameter) it.next();
      // The container's page serves as the fallback title for inner parameters that have no page
      // of their own.
      Page page = getPageForParameter(elem);
      if (elem instanceof ParameterADVMuseo) {
        ParameterADVMuseo adv = (ParameterADVMuseo) elem;
        Iterator ita = adv.getInternalParam().iterator();
        while (ita.hasNext()) {
          SimpleParameter pi = (SimpleParameter) ita.next();
          setPageTitle(pi, page);
          list.add(pi);
        }
      }
      else if (elem instanceof ParameterADV) {
        ParameterADV adv = (ParameterADV) elem;
        Iterator ita = adv.getInternalParam().iterator();
        while (ita.hasNext()) {
          SimpleParameter pi = (SimpleParameter) ita.next();
          setPageTitle(pi, page);
          list.add(pi);
        }
      } else if (elem instanceof SimpleParameter) {
        SimpleParameter param = (SimpleParameter) elem;
        setPageTitle(param, page);
        // A simple parameter whose parent is a MultiParameter pulls in all of the parent's
        // children, itself included, so the group is added once for each such child present in
        // paramList.
        if (param.hasParent() && (param.getParent() instanceof MultiParameter)) {
          MultiParameter mp = (MultiParameter) param.getParent();
          Iterator itm = mp.getChildParameters().iterator();
          while (itm.hasNext()) {
            Parameter p = (Parameter) itm.next();
            setPageTitle(p, page);
            list.add(p);
          }
        } else {
          setPageTitle(param, page);
          list.add(elem);
        }
      }
    }
  }

  /**
   * The parameter's own page title wins; otherwise the fallback page's title is used, and
   * otherwise the title is an empty string.
   */
  private void setPageTitle(Parameter param, Page page) {
    String title = "";
    Page pp = getPageForParameter(param);

    if (pp != null) {
      title = pp.getTitle();
    } else {
      if (page != null) title = page.getTitle();
    }
    param.pageTitle = title;

  }

  /**
   * rootPage must be set before this is called, directly or through getAllParameters.
   */
  public Page getPageForParameter(Parameter param) {
    return rootPage.getPageForParameter(param);
  }

  public String getXml() {
    return xml;
  }

  public void setXml(String xml) {
    this.xml = xml;
  }


  /**
   * Returns null for a template that has not been set.
   */
  public List<UleParameter> getListUleParameter(String uleTemplate) {
    return listUleParameterMap.get(uleTemplate);
  }

  public void setListUleParameter(String uleTemplate, List<UleParameter> listUleParameter) {
    listUleParameterMap.put(uleTemplate, listUleParameter);
  }

  /**
   * Replaces the map rather than clearing it, so lists that were returned earlier stay intact.
   */
  public void resetListUleParameter() {
    listUleParameterMap = new HashMap<>();
  }

  /**
   * Runs ConfigurationFactory.elabConfig on a fixed config file name and prints "end".
   */
  public static void main(String[] args) throws Exception {

    String xml = "config_HERON D130 MASK_1.0.0.00.xml";


    ConfigurationFactory.elabConfig(xml);


    System.out.println("end");
  }

  /**
   * Returns the live map; the setter replaces it wholesale.
   */
  public Map getDriverLicenseCodeTable() {
    return driverLicenseCodeTable;
  }

  public void setDriverLicenseCodeTable(Map driverLicenseCodeTable) {
    this.driverLicenseCodeTable = driverLicenseCodeTable;
  }

  public Map getDriverLicenseCodeTable2() {
    return driverLicenseCodeTable2;
  }

  public void setDriverLicenseCodeTable2(Map driverLicenseCodeTable2) {
    this.driverLicenseCodeTable2 = driverLicenseCodeTable2;
  }

  public List<String> getImageCaptureParamas() {
    return imageCaptureParamas;
  }

  public void setImageCaptureParamas(List<String> imageCaptureParamas) {
    this.imageCaptureParamas = imageCaptureParamas;
  }

}
