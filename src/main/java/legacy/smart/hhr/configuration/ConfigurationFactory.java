/*
 * Builds a device Configuration by reading an XML description with dom4j and turning its elements
 * into parameters, value tables, messages, page trees, rules and print settings. elabConfig parses
 * the document and then runs the elab* steps in a fixed order. Later steps look up what earlier
 * ones stored: the code tables come first, then parameters, then messages, and after that pages,
 * rules and the other sections. The document being read, the Configuration under construction and
 * three code maps are static fields shared by every step. Both public entry points are
 * synchronized so that only one build uses this shared state at a time, and end() clears it after
 * a successful build. Finished configurations are cached by the XML path they were read from.
 */
package legacy.smart.hhr.configuration;

import com.belnozo.controller.system.ChromiumEngine;
import com.belnozo.model.data.configuration.ImageIllumination;
import com.belnozo.model.data.configuration.Imager;
import com.belnozo.model.data.configuration.Interface;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import legacy.smart.hhr.configuration.parametertype.FieldProperty;
import legacy.smart.hhr.configuration.parametertype.ParameterADV;
import legacy.smart.hhr.configuration.parametertype.ParameterADVMuseo;
import legacy.smart.hhr.configuration.parametertype.ParameterCharHex;
import legacy.smart.hhr.configuration.parametertype.ParameterCommand;
import legacy.smart.hhr.configuration.parametertype.ParameterDriverLicense;
import legacy.smart.hhr.configuration.parametertype.ParameterDriverLicenseMuseo;
import legacy.smart.hhr.configuration.parametertype.ParameterHexIntRange;
import legacy.smart.hhr.configuration.parametertype.ParameterIntEnum;
import legacy.smart.hhr.configuration.parametertype.ParameterIntRange;
import legacy.smart.hhr.configuration.parametertype.ParameterScanCode;
import legacy.smart.hhr.configuration.parametertype.ParameterStringETX;
import legacy.smart.hhr.configuration.parametertype.ParameterStringFilledHexRange;
import legacy.smart.hhr.configuration.parametertype.ParameterStringHexRange;
import legacy.smart.hhr.configuration.parametertype.SpecialValue;
import legacy.smart.hhr.configuration.rules.Actions.ActionRule;
import legacy.smart.hhr.configuration.rules.Actions.SetActualValueTo;
import legacy.smart.hhr.configuration.rules.Conditions.Condition;
import legacy.smart.hhr.configuration.rules.Conditions.EqualTo;
import legacy.smart.hhr.configuration.rules.Conditions.Equation;
import legacy.smart.hhr.configuration.rules.Conditions.MultiEqualTo;
import legacy.smart.hhr.configuration.rules.Conditions.NotEqualTo;
import legacy.smart.hhr.configuration.rules.Rule;
import legacy.smart.hhr.configuration.rules.RuleTest;
import legacy.smart.hhr.configuration.tableref.TableRefEnum;
import legacy.smart.hhr.configuration.tableref.TableRefHexRange;
import legacy.smart.hhr.configuration.tableref.TableRefIntRange;
import legacy.smart.util.ARes;
import legacy.smart.util.BarCodeInfo;
import legacy.smart.util.LRes;
import legacy.smart.util.SmartException;
import legacy.smart.util.SmartUtil;

import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.Node;
import org.dom4j.io.SAXReader;

/**
 * Every method is static and works on the shared static fields. The helpers assume that elabConfig
 * has already set conf and document, so they must only be called from within elabConfig or from
 * the steps it runs.
 */
public class ConfigurationFactory {

    /**
     * Logs the source path at the start of each build.
     */
    static Logger log = LogManager.getLogger(ConfigurationFactory.class.getName());
    /**
     * The Configuration being built, which every elab* and create* helper fills in. It is null
     * outside a build because end() resets it.
     */
    private static Configuration conf;
    /**
     * Maps each codeTable element's name attribute to its untrimmed text, across all codeTable
     * elements in document order. The postCode attributes of parameters and messages are resolved
     * through this map, as are the CodeIdOMNIPLANAR choices.
     */
    private static Map<String, String> theCodeTable = new LinkedHashMap();
    /**
     * Name-to-code map filled from the driverLicenseTable elements. Both driver-license parameter
     * builders read it, and they keep its insertion order.
     */
    private static Map<String, String> driveLicenseCodeTable = new LinkedHashMap();
    /**
     * Name-to-code map filled from the driverLicenseTable2 elements. Only the museo driver-license
     * builder reads it.
     */
    private static Map<String, String> driveLicenseCodeTable2 = new LinkedHashMap();
    /**
     * The parsed XML for the build in progress. Every elab* step runs its XPath queries against
     * it.
     */
    private static Document document;
    /**
     * Finished configurations keyed by the xml path string passed in. A later elabConfigCache call
     * with the same string returns the same instance.
     */
    private static Map cacheConfig = new HashMap();

    /**
     * Returns the cached Configuration for this path when one exists, and otherwise builds it with
     * elabConfig, which also stores it. Callers given the same path therefore share one object.
     */
    public static synchronized Configuration elabConfigCache(String xml) throws Exception {
        // The local variable shadows the static conf field, so this lookup does not disturb any
        // build state.
        Configuration conf = (Configuration) cacheConfig.get(xml);
        if (conf == null) {
            conf = elabConfig(xml);
        }
        return conf;
    }

    /**
     * Always parses the document and rebuilds the configuration, replacing any cached entry for
     * the same path. If a step throws, for example because a rule test fails, nothing is cached
     * and the exception reaches the caller.
     */
    public static synchronized Configuration elabConfig(String xml) throws Exception {
        log.debug("read conf from: " + xml);
        // The new instance is assigned to the static field because every helper reads and writes
        // conf directly rather than receiving it as an argument.
        conf = new Configuration();
        conf.setXml(xml);
        // Resolves the path as a classpath resource first and then as a file (see getDocument).
        document = getDocument(xml);

        // The first device element anywhere in the document supplies the model name and the flags
        // read below. A document without one fails at the next line.
        Node device = document.selectSingleNode("//device");
        conf.model = device.valueOf("@name");
        conf.releaseSW = device.valueOf("@releaseSW");
        String museo = device.valueOf("@type");
        // Only the exact text "museo" sets the flag. Any other value, or a missing attribute,
        // leaves the field at its initial value.
        if (museo != null && museo.equals("museo")) {
            conf.museo = true;
        }
        String museoSubType = device.valueOf("@subtype");
        if (museoSubType != null && museoSubType.equals("2D")) {
            conf.museo2D = true;
        }
        // defaultString turns null into "", so the equals check below cannot throw. The flag is
        // set only for the exact lowercase "true".
        String disableImageCapture = StringUtils.defaultString(device.valueOf("@disableImageCapture"));
        if (disableImageCapture.equals("true")) {
            conf.disableImageCapture = true;
        }
        String disableImageCaptureOnUSB = StringUtils.defaultString(device.valueOf("@disableImageCaptureOnUSB"));
        if (disableImageCaptureOnUSB.equals("true")) {
            conf.disableImageCaptureOnUSB = true;
        }
        String disableImageCaptureOnRS232 = StringUtils.defaultString(device.valueOf("@disableImageCaptureOnRS232"));
        if (disableImageCaptureOnRS232.equals("true")) {
            conf.disableImageCaptureOnRS232 = true;
        }
        String disableOnDecodeLabel = StringUtils.defaultString(device.valueOf("@disableOnDecodeLabel"));
        if (disableOnDecodeLabel.equals("true")) {
            conf.disableOnDecodeLabel = true;
        }
        // A missing attribute comes back as "". It then fails to parse and falls through to the
        // catch.
        String concatenateMatrixLabelUleByteMaxLabel = device.valueOf("@concatenateMatrixLabelUleByteMax");
        try {
            conf.concatenateMatrixLabelUleByteMax = Integer.parseInt(concatenateMatrixLabelUleByteMaxLabel);

        } catch (Exception x) {
            // The fallback is read from ARes under the same key, with 0 as the default. For
            // example, an absent attribute with no ARes entry gives 0.
            conf.concatenateMatrixLabelUleByteMax = ARes.getInt("concatenateMatrixLabelUleByteMax", 0);
        }

        // The order matters. Parameters need the table refs and theCodeTable built here. Messages
        // need parameters and groups. Pages need parameters and messages. Rules, rule tests, print
        // settings and image-capture names all look up parameters by name.
        elabCodeList();
        elabParameter();
        elabMessages();
        elabPages();
        elabBasicPages();
        elabRules();
        elabRuleSet();
        // Runs after both rule loaders. It throws if any ruleTest does not hold with the
        // parameters' initial values, which aborts the whole build.
        elabRuleTest();
        elabPrintConf();
        elabImageCaptureParamas();
        elabImagers();
        elabImageIllumination();
        elabInterfaceClasses();
        // The read-memory-map settings are optional. Without this element, readConfRS232 is left
        // unset.
        Node readConfNode = document.selectSingleNode("/device/memoryMap/ReadMemoryMap");
        if (readConfNode != null) {
            ReadMemoryMapSet rmm = new ReadMemoryMapSet();
            rmm.rs232 = readConfNode.valueOf("@RS232");
            rmm.txCmd = readConfNode.valueOf("@txCmd");
            // A blank or missing txCmd falls back to the built-in command string, and rxCmd is
            // handled the same way below.
            if (StringUtils.isBlank(rmm.txCmd)) {
                rmm.txCmd = "$+ZZ0$-";
            }
            rmm.rxCmd = readConfNode.valueOf("@rxCmd");
            if (StringUtils.isBlank(rmm.rxCmd)) {
                rmm.rxCmd = "$+ZZ1";
            }

            try {
                // parseBoolean gives true only for "true" in any letter case. A missing attribute
                // ("") therefore gives false.
                rmm.waitRxCmd = Boolean.parseBoolean(readConfNode.valueOf("@waitRxCmd"));
            } catch (Exception e) {

            }

            conf.readConfRS232 = rmm;
        }
        // The same local variable is reused for the optional codeSelectionSlots element. Its value
        // attribute is copied as text.
        readConfNode = document.selectSingleNode("/device/memoryMap/codeSelectionSlots");
        if (readConfNode != null) {
            conf.codeSelectionSlots = readConfNode.valueOf("@value");
        }
        Configuration confRet = conf;
        // The museo flag is copied onto every registered parameter only at the end, once all of
        // them exist. This includes the children of multi parameters and the pack parameters,
        // since all of them were added to the parameter list.
        Iterator parameterIterator = conf.getParameterList().iterator();
        while (parameterIterator.hasNext()) {
            Parameter p = (Parameter) parameterIterator.next();
            p.museo = conf.museo;
        }
        // The result is cached before end() nulls the static conf. The local confRet keeps the
        // returned reference.
        cacheConfig.put(xml, confRet);
        // Clears the shared state so that a later build starts empty. This happens only on
        // success, because an exception thrown by an earlier step skips it.
        end();
        return confRet;
    }

    /**
     * Resets every shared static used during a build. The cache is not touched, so finished
     * configurations survive.
     */
    private static void end() {
        conf = null;
        theCodeTable.clear();
        driveLicenseCodeTable.clear();
        driveLicenseCodeTable2.clear();
        document = null;
    }

    /**
     * Reads name and value attributes from each imager child of /device/imagers, in document
     * order. A missing imagers element adds nothing.
     */
    private static void elabImagers() throws NumberFormatException {
        Node imager;
        Iterator it;

        Node nodeRoot = document.selectSingleNode("/device/imagers");
        if (nodeRoot != null) {
            // selectNodes with a relative path only finds direct imager children of the imagers
            // element.
            List imagerNodes = nodeRoot.selectNodes("imager");
            for (it = imagerNodes.iterator(); it.hasNext();) {
                imager = (Node) it.next();
                String name = imager.valueOf("@name");
                String value = imager.valueOf("@value");
                Imager img = new Imager(name, value);
                conf.imagerList.add(img);
            }
        }
    }

    /**
     * For each interfaceclass, only the first interface child is used. Its name attribute becomes
     * the name and its element text becomes the value.
     */
    private static void elabInterfaceClasses() throws NumberFormatException {
        Node interfaceclass;
        Node itf;
        Iterator it;

        Node nodeRoot = document.selectSingleNode("/device/interfaceclasses");
        if (nodeRoot != null) {
            List interfaceClassNodes = nodeRoot.selectNodes("interfaceclass");
            for (it = interfaceClassNodes.iterator(); it.hasNext();) {
                interfaceclass = (Node) it.next();
                // An interfaceclass with no interface child would make itf null, so every
                // interfaceclass must contain one.
                itf = interfaceclass.selectSingleNode("interface");
                String name = itf.valueOf("@name");
                String value = itf.getText();
                Interface iter = new Interface(name, value);
                conf.interfaceList.add(iter);
            }
        }
    }

    /**
     * Reads illumination entries the same way imagers are read: the name and value attributes of
     * each child under the optional image_illumination element.
     */
    private static void elabImageIllumination() throws NumberFormatException {
        Node imgillum;
        Iterator it;

        Node nodeRoot = document.selectSingleNode("/device/image_illumination");
        if (nodeRoot != null) {
            List imagerNodes = nodeRoot.selectNodes("illumination");
            for (it = imagerNodes.iterator(); it.hasNext();) {
                imgillum = (Node) it.next();
                String name = imgillum.valueOf("@name");
                String value = imgillum.valueOf("@value");
                ImageIllumination imgIllum = new ImageIllumination(name, value);
                conf.imageIlluminationList.add(imgIllum);
            }
        }
    }

    /**
     * Builds the main page tree. Unlike the basic pages, /device/rootPage is required: nodeRoot is
     * used without a null check.
     */
    private static void elabPages() throws NumberFormatException {
        Node nodeRoot = document.selectSingleNode("/device/rootPage");
        Page rootPage = new Page();
        conf.rootPage = rootPage;
        // Only direct page children of rootPage are processed. Each one fills the same rootPage
        // object in turn, so the later call overwrites the name, title and other fields, while
        // sub-items accumulate.
        List pagesNodes = nodeRoot.selectNodes("page");
        Iterator it = pagesNodes.iterator();
        while (it.hasNext()) {
            Node node = (Node) it.next();
            elabPage(rootPage, node);
        }
    }

    /**
     * Fills a page from its attributes and then walks its child elements in document order.
     * Labels, fields, message references and subpages therefore appear on the page in the order
     * they are written.
     */
    private static void elabPage(Page page, Node node) {
        String name = node.valueOf("@name");
        page.setName(name);

        page.setTitle(node.valueOf("@title"));
        page.setPanel(node.valueOf("@panel"));
        page.setFileUleTemplate(node.valueOf("@file"));
        String protection = node.valueOf("@protection");
        // A blank protection attribute leaves the page's protection at its initial value instead
        // of setting "".
        if (StringUtils.isNotBlank(protection)) {
            page.setProtection(protection);
        }

        String tocId = node.valueOf("@tocId");
        // The help id falls back to the page name. For example, name "general" with no tocId gives
        // help id "general".
        if (StringUtils.isBlank(tocId)) {
            tocId = name;
        }
        page.setHelpId(tocId);
        String code = node.valueOf("@code");
        page.setCode(code);

        // Elabora i sottonodi
        List nodes = node.selectNodes("*");
        // The "*" XPath selects every child element. Element names other than the four handled
        // below are ignored.
        Iterator it = nodes.iterator();
        while (it.hasNext()) {
            Node subNode = (Node) it.next();
            String nodeName = subNode.getName();
            // The subpage is attached first and built recursively. It can only be inspected for
            // the developer flag after its attributes are read, so it is removed afterwards if it
            // is a developer page and developer mode is off.
            if (nodeName.equals("page")) {
                Page subPage = new Page();
                page.pages.add(subPage);
                elabPage(subPage, subNode);

                if (subPage.isDeveloper() && ChromiumEngine.getInstance().IsDeveloperMode() == false) {
                    page.pages.remove(subPage);
                }

            } else if (nodeName.equals("label")) {
                String title = subNode.valueOf("@text");
                page.add(title);
            } else if (nodeName.equals("field")) {
                // A field that names no known parameter is skipped without an error.
                String field = subNode.valueOf("@name");
                Parameter parameter = conf.getParameterByName(field);
                if (parameter != null) {
                    page.add(parameter);
                }
            } else if (nodeName.equals("pageMessage")) {
                String message = subNode.valueOf("@name");
                // The message is looked up by name among those elabMessages already registered,
                // which is why elabMessages runs before elabPages.
                page.pageMessages.add(conf.getMessage(message));
            }
        }
    }

    /**
     * Builds the optional basic page tree in the same way as elabPages. It does nothing when
     * /device/rootBasicPage is absent.
     */
    private static void elabBasicPages() throws NumberFormatException {
        Node nodeRoot = document.selectSingleNode("/device/rootBasicPage");
        if (nodeRoot != null) {
            Page rootBasicPage = new Page();
            conf.rootBasicPage = rootBasicPage;
            List pagesNodes = nodeRoot.selectNodes("page");
            Iterator it = pagesNodes.iterator();
            while (it.hasNext()) {
                Node node = (Node) it.next();
                elabBasicPage(rootBasicPage, node);
            }
        }
    }

    /**
     * Same walk as elabPage, except that basic pages never receive a code attribute.
     */
    private static void elabBasicPage(Page page, Node node) {
        String name = node.valueOf("@name");
        page.setName(name);

        page.setTitle(node.valueOf("@title"));
        page.setPanel(node.valueOf("@panel"));
        page.setFileUleTemplate(node.valueOf("@file"));
        String protection = node.valueOf("@protection");
        if (StringUtils.isNotBlank(protection)) {
            page.setProtection(protection);
        }

        String tocId = node.valueOf("@tocId");
        if (StringUtils.isBlank(tocId)) {
            tocId = name;
        }
        page.setHelpId(tocId);
        // Elabora i sottonodi
        List nodes = node.selectNodes("*");
        // Child elements are processed in document order, as in elabPage.
        Iterator it = nodes.iterator();
        while (it.hasNext()) {
            Node subNode = (Node) it.next();
            String nodeName = subNode.getName();
            if (nodeName.equals("page")) {
                Page subPage = new Page();
                page.pages.add(subPage);
                elabBasicPage(subPage, subNode);

                // Developer subpages are dropped from the basic tree when developer mode is off.
                if (subPage.isDeveloper() && ChromiumEngine.getInstance().IsDeveloperMode() == false) {
                    page.pages.remove(subPage);
                }
            } else if (nodeName.equals("label")) {
                String title = subNode.valueOf("@text");
                page.add(title);
            } else if (nodeName.equals("field")) {
                String field = subNode.valueOf("@name");
                Parameter parameter = conf.getParameterByName(field);
                if (parameter != null) {
                    page.add(parameter);
                }
            } else if (nodeName.equals("pageMessage")) {
                String message = subNode.valueOf("@name");
                page.pageMessages.add(conf.getMessage(message));
            }
        }
    }

    /**
     * Builds the lists of items printed before and after the parameters. When a section is
     * missing, built-in default barcode entries are used instead.
     */
    private static void elabPrintConf() {
        Node nodePre = document.selectSingleNode("//printConf/pre");
        // Without a pre section, two localized entries are added: restore defaults, then enter
        // configuration.
        if (nodePre == null) {

            BarCodeInfo b = new BarCodeInfo();
            b.setName(LRes.getString("RESTORE_DEFAULT"));
            b.setValue("$+$*");
            conf.prePrintConf.add(b);

            b = new BarCodeInfo();
            b.setName(LRes.getString("ENTER_CONFIG"));
            b.setValue("$+");
            conf.prePrintConf.add(b);
        } else {

            // Children are processed in order. value elements become barcodes, parameterRef
            // elements add the named parameter, and all other elements are ignored.
            List nodeList = nodePre.selectNodes("*");
            Iterator nodeIt = nodeList.iterator();
            while (nodeIt.hasNext()) {
                Node nodeR = (Node) nodeIt.next();
                String nodeName = nodeR.getName();
                if ("value".equals(nodeName)) {
                    String name = nodeR.valueOf("@name");
                    // A value element with a blank name is skipped entirely.
                    if (StringUtils.isNotBlank(name)) {
                        String title = nodeR.valueOf("@title");
                        String value = nodeR.valueOf("@value");

                        BarCodeInfo b = new BarCodeInfo();
                        String protection = nodeR.valueOf("@protection");
                        if (StringUtils.isNotBlank(protection)) {
                            b.setProtection(protection);
                        }

                        // The displayed name is the localized text for the name key, falling back
                        // to the title attribute. The raw key is kept separately through
                        // setNameOriginal.
                        b.setName(LRes.getString(name, title));
                        b.setNameOriginal(name);
                        b.setValue(value);
                        conf.prePrintConf.add(b);
                    }
                } else if ("parameterRef".equals(nodeName)) {
                    String name = nodeR.valueOf("@name");
                    Parameter p = conf.getParameterByName(name);
                    conf.prePrintConf.add(p);
                }
            }
        }
        // The post section follows the same rules as pre. Its default is a single
        // exit-configuration entry.
        Node nodePost = document.selectSingleNode("//printConf/post");
        if (nodePost == null) {


            BarCodeInfo b = new BarCodeInfo();
            b.setName(LRes.getString("EXIT_CONFIG"));
            b.setValue("$-");
            conf.postPrintConf.add(b);
        } else {
            List nodeList = nodePost.selectNodes("*");
            Iterator nodeIt = nodeList.iterator();
            while (nodeIt.hasNext()) {
                Node nodeR = (Node) nodeIt.next();
                String nodeName = nodeR.getName();
                if ("value".equals(nodeName)) {
                    String name = nodeR.valueOf("@name");
                    if (StringUtils.isNotBlank(name)) {
                        String title = nodeR.valueOf("@title");
                        String value = nodeR.valueOf("@value");

                        BarCodeInfo b = new BarCodeInfo();

                        String protection = nodeR.valueOf("@protection");
                        if (StringUtils.isNotBlank(protection)) {
                            b.setProtection(protection);
                        }

                        b.setName(LRes.getString(name, title));
                        b.setNameOriginal(name);
                        b.setValue(value);
                        conf.postPrintConf.add(b);
                    }
                } else if ("parameterRef".equals(nodeName)) {
                    String name = nodeR.valueOf("@name");
                    Parameter p = conf.getParameterByName(name);
                    conf.postPrintConf.add(p);
                }
            }
        }
    }

    /**
     * The element text is a comma-separated list of parameter names. Each name is trimmed, and
     * only names that resolve to a parameter are kept, stored as the name string. For example, "A,
     * B ,X" with no parameter X gives ["A", "B"].
     */
    private static void elabImageCaptureParamas() throws Exception {
        Node nodeImageCapture = document.selectSingleNode("/device/ImageCaptureParamas");
        if (nodeImageCapture != null) {
            String text = nodeImageCapture.getText();
            if (text != null) {
                // split never returns null, so the check that follows always passes.
                String[] names = text.split(",");
                if (names != null) {
                    for (String pName : names) {
                        if (pName != null) {
                            pName = pName.trim();
                            Parameter p = conf.getParameterByName(pName);
                            if (p != null) {
                                conf.getImageCaptureParamas().add(pName);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Checks every ruleTest against the parameters' initial values. Failures are collected rather
     * than thrown one at a time, so a single SmartException lists them all.
     */
    private static void elabRuleTest() throws Exception {
        List ruleList = document.selectNodes("//ruleTest");
        Iterator ruleIt = ruleList.iterator();
        List rulesUnsatisfied = new ArrayList();
        while (ruleIt.hasNext()) {
            Node nodeR = (Node) ruleIt.next();
            String left = nodeR.valueOf("@left");
            String rigth = nodeR.valueOf("@rigth");
            String condition = nodeR.valueOf("@condition");
            Parameter leftP = conf.getParameterByName(left);
            Parameter rigthP = conf.getParameterByName(rigth);
            RuleTest rt = new RuleTest();
            rt.setCondition(condition);
            rt.setLeft(leftP);
            rt.setRigth(rigthP);
            // Each failing test is recorded as "left condition rigth" using the raw attribute
            // texts.
            if (rt.test() == false) {
                String text = left + " " + condition + " " + rigth;
                rulesUnsatisfied.add(text);
            }
        }
        // The message uses HTML line breaks. For example, one failure "P1 c P2" gives "RuleSet
        // <br>- P1 c P2<br>is unsatisfied with default value".
        if (rulesUnsatisfied.size() > 0) {
            String text = "RuleSet <br>- ";
            text += StringUtils.join(rulesUnsatisfied.iterator(), "<br>- ");
            text += "<br>is unsatisfied with default value";
            throw new SmartException(text);
        }
    }

    /**
     * Each ruleSet element builds one condition from its value children and then one SetValue
     * action per target. The resulting rule is registered on every parameter in the ";"-separated
     * sender list.
     */
    private static void elabRuleSet() {
        List ruleList = document.selectNodes("//ruleSet");
        Iterator ruleIt = ruleList.iterator();
        while (ruleIt.hasNext()) {
            Node nodeR = (Node) ruleIt.next();
            
            String strCondition = nodeR.valueOf("@condition");
            String sender = nodeR.valueOf("@sender");

            Condition conditionRule = null;
            // The equalTo and notEqualTo conditions collect the trimmed text of each value child.
            // An unknown condition name leaves conditionRule null, and the whole ruleSet is
            // skipped.
            if (strCondition.equals("equalTo")) {
                conditionRule = new EqualTo();
                List valueList = nodeR.selectNodes("value");
                Iterator valueIt = valueList.iterator();
                while (valueIt.hasNext()) {
                    Node nodeV = (Node) valueIt.next();
                    String value = nodeV.getText().trim();
                    conditionRule.addValue(value);
                }
            } else if (strCondition.equals("notEqualTo")) {
                conditionRule = new NotEqualTo();
                List valueList = nodeR.selectNodes("value");
                Iterator valueIt = valueList.iterator();
                while (valueIt.hasNext()) {
                    Node nodeV = (Node) valueIt.next();
                    String value = nodeV.getText().trim();
                    conditionRule.addValue(value);
                }
            } else if (strCondition.equals("multiEqualTo")) {
                // multiEqualTo pairs each value with the parameter named in its read attribute.
                // Both maps are keyed by that name, so a repeated read name keeps only its last
                // value.
                conditionRule = new MultiEqualTo();
                HashMap params = new HashMap();
                HashMap vals = new HashMap();
                for (Node nodeV : nodeR.selectNodes("value")) {
                    String value = nodeV.getText().trim();
                    String paramName = nodeV.valueOf("@read");
                    params.put(paramName, conf.getParameterByName(paramName));
                    vals.put(paramName, value);
                }
                conditionRule.addValueParamList(params, vals);
            }

            // The same condition object is shared by every rule created from this ruleSet element.
            if (conditionRule != null) {
                for (Node nodeV : nodeR.selectNodes("target")) {
                    SetActualValueTo actionRule = null;
                    String targetName = nodeV.valueOf("@name");
                    String valueTo = nodeV.valueOf("@value");
                    String action = nodeV.valueOf("@action");
                    // Only the SetValue action is supported here. Targets with any other action
                    // are skipped.
                    if (action.equals("SetValue")) {
                        actionRule = new SetActualValueTo();
                        actionRule.setActualValueTo(valueTo);
                    }
                    if (actionRule == null) {
                        continue;
                    }
                    // Senders are split on ";" and trimmed. For example, "A; B" registers the rule
                    // on A and on B for each target.
                    String[] senders = SmartUtil.splitAndTrim(sender, ";");
                    Parameter paramTarget = conf.getParameterByName(targetName);
                    for (String senderName : senders) {
                        Parameter paramSender = conf.getParameterByName(senderName);
                        // The rule is stored on the sender parameter, which is the side that
                        // triggers it.
                        Rule rule = new Rule(paramSender, paramTarget, conditionRule, actionRule);
                        paramSender.addRule(rule);
                    }
                }
            }
        }
    }

    /**
     * Loads every rule element. The condition is built from the value children or from an
     * equation, the action is looked up by name, and one Rule is created for each sender and
     * target pair, with names that may be expanded by '*' prefixes.
     */
    private static void elabRules() {
        List ruleList = document.selectNodes("//rule");
        Iterator ruleIt = ruleList.iterator();
        while (ruleIt.hasNext()) {
            Node nodeR = (Node) ruleIt.next();
            String strCondition = nodeR.valueOf("@condition");
            String strAction = nodeR.valueOf("@action");
            String sender = nodeR.valueOf("@sender");
            String target = nodeR.valueOf("@target");
            Condition conditionRule = null;
            // equalTo and notEqualTo hold the trimmed text of each value child.
            if (strCondition.equals("equalTo")) {
                conditionRule = new EqualTo();
                List valueList = nodeR.selectNodes("value");
                Iterator valueIt = valueList.iterator();
                while (valueIt.hasNext()) {
                    Node nodeV = (Node) valueIt.next();
                    String value = nodeV.getText().trim();
                    conditionRule.addValue(value);
                }
            } else if (strCondition.equals("notEqualTo")) {
                conditionRule = new NotEqualTo();
                List valueList = nodeR.selectNodes("value");
                Iterator valueIt = valueList.iterator();
                while (valueIt.hasNext()) {
                    Node nodeV = (Node) valueIt.next();
                    String value = nodeV.getText().trim();
                    conditionRule.addValue(value);
                }
            } else if (strCondition.equals("equation")) {
                conditionRule = new Equation();
                ((Equation) conditionRule).setEquation(sender);
                // The parameter names used in the equation are extracted. Only names that resolve
                // to parameters are attached to the condition.
                String[] senders = Equation.parseEquation(sender).toArray(new String[0]);
                List<String> l = new ArrayList<String>();
                for (String senderName : senders) {
                    Parameter paramSender = conf.getParameterByName(senderName);
                    if (paramSender != null) {
                        ((Equation) conditionRule).addParameter(paramSender);
                        l.add(paramSender.getName());
                    }

                }
                // The sender string is rewritten to the ";"-joined names that were found, so the
                // loop below registers the rule on every parameter appearing in the equation.
                sender = StringUtils.join(l.iterator(), ";");
            } else if (strCondition.equals("multiEqualTo")) {
                conditionRule = new MultiEqualTo();
                HashMap params = new HashMap();
                HashMap vals = new HashMap();
                for (Node nodeV : nodeR.selectNodes("value")) {
                    String value = nodeV.getText().trim();
                    String paramName = nodeV.valueOf("@read");
                    params.put(paramName, conf.getParameterByName(paramName));
                    vals.put(paramName, value);
                }
                conditionRule.addValueParamList(params, vals);
            }

            if (conditionRule != null) {
                // The action is fetched by name from the shared ActionRule.actions map, and one
                // instance is shared by all rules made from this element.
                ActionRule actionRule = (ActionRule) ActionRule.actions.get(strAction);
                String[] senders = SmartUtil.splitAndTrim(sender, ";");
                for (String senderName : senders) {
                    ArrayList psList;
                    // Only a '*' after the first character counts. All stars are removed and a
                    // prefix match is made, so "SCAN*" matches every parameter whose name starts
                    // with "SCAN".
                    if (senderName.indexOf("*") > 0) {
                        // '*' nel nome: tutti i parametri con lo stesso prefisso
                        senderName = senderName.replaceAll("\\*", "");
                        // Pattern.quote escapes regex characters in the prefix, giving
                        // "^\QSCAN\E.*$".
                        psList = conf.getParameterListByPattern("^" + Pattern.quote(senderName) + ".*$");
                    } else {
                        Parameter paramSender = conf.getParameterByName(senderName);
                        psList = new ArrayList();
                        psList.add(paramSender);
                    }
                    // Targets are split per sender and use the same '*' prefix rule.
                    String[] targets = SmartUtil.splitAndTrim(target, ";");
                    for (String targetName : targets) {
                        ArrayList ptList;
                        if (targetName.indexOf("*") > 0) {
                            // '*' nel nome: tutti i parametri con lo stesso prefisso, escluso il sender
                            targetName = targetName.replaceAll("\\*", "");
                            // When the target is a prefix pattern, the sender is removed from the
                            // matches so that a rule never targets its own sender. senderName here
                            // is already stripped of '*' if it had one.
                            ptList = conf.getParameterListByPattern("^" + Pattern.quote(targetName) + ".*$");
                            Parameter paramSender = conf.getParameterByName(senderName);
                            ptList.remove(paramSender);
                        } else {
                            Parameter paramTarget = conf.getParameterByName(targetName);
                            ptList = new ArrayList();
                            ptList.add(paramTarget);
                        }
                        // Every target is paired with every sender. For example, 2 senders and 3
                        // targets give 6 rules.
                        for (Parameter pt : (ArrayList<Parameter>) ptList) {
                            for (Parameter ps : (ArrayList<Parameter>) psList) {
                                // Senders that were not found (null) get no rule. Target entries
                                // are not filtered in the same way.
                                if (ps != null) {
                                    Rule rule = new Rule(ps, pt, conditionRule, actionRule);
                                    ps.addRule(rule);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Builds every value table from /device/tableList and registers each one under its name
     * attribute. The enum-style tables also fill the shared code maps.
     */
    private static void elabCodeList() throws NumberFormatException {
        // The maps are cleared at the start as well, because end() only runs after a build that
        // succeeds.
        theCodeTable.clear();
        driveLicenseCodeTable.clear();
        driveLicenseCodeTable2.clear();

        // Each codeTable element becomes one TableRefEnum, and all of them feed the same
        // theCodeTable map.
        List nodeList = document.selectNodes("/device/tableList/codeTable");
        Iterator codeTableIt = nodeList.iterator();

        while (codeTableIt.hasNext()) {
            Node node = (Node) codeTableIt.next();
            String name = node.valueOf("@name");
            TableRefEnum tableref = new TableRefEnum();
            tableref.name = name;
            conf.addTabelRef(tableref);
            List element = node.selectNodes("element");
            Iterator elementIt = element.iterator();

            while (elementIt.hasNext()) {
                Node node2 = (Node) elementIt.next();
                String text = node2.getText();
                // The table keeps the trimmed text, while the code map keeps the raw text.
                // Whitespace in the XML therefore reaches only the map values.
                tableref.valueList.add(text.trim());
                String nameCD = node2.valueOf("@name");
                // A repeated element name in any code table overwrites the earlier entry in
                // theCodeTable but keeps its original insertion position.
                theCodeTable.put(nameCD, text);
            }
            // The same map object is handed over after each table, by then holding the entries of
            // all codeTables read so far.
            conf.setTheCodeTable(theCodeTable);
        }

        nodeList = document.selectNodes("/device/tableList/driverLicenseTable");
        Iterator driverLicenseIt = nodeList.iterator();

        while (driverLicenseIt.hasNext()) {
            Node node = (Node) driverLicenseIt.next();
            String name = node.valueOf("@name");
            TableRefEnum tableref = new TableRefEnum();
            tableref.name = name;
            conf.addTabelRef(tableref);
            List element = node.selectNodes("element");
            Iterator elementIt = element.iterator();

            while (elementIt.hasNext()) {
                Node node2 = (Node) elementIt.next();
                String text = node2.getText();
                tableref.valueList.add(text.trim());
                String nameCD = node2.valueOf("@name");
                driveLicenseCodeTable.put(nameCD, text);
            }
            conf.setDriverLicenseCodeTable(driveLicenseCodeTable);
        }

        nodeList = document.selectNodes("/device/tableList/driverLicenseTable2");
        Iterator driverLicense2It = nodeList.iterator();

        while (driverLicense2It.hasNext()) {
            Node node = (Node) driverLicense2It.next();
            String name = node.valueOf("@name");
            TableRefEnum tableref = new TableRefEnum();
            tableref.name = name;
            conf.addTabelRef(tableref);
            List element = node.selectNodes("element");
            Iterator elementIt = element.iterator();

            while (elementIt.hasNext()) {
                Node node2 = (Node) elementIt.next();
                String text = node2.getText();
                tableref.valueList.add(text.trim());
                String nameCD = node2.valueOf("@name");
                driveLicenseCodeTable2.put(nameCD, text);
            }
            conf.setDriverLicenseCodeTable2(driveLicenseCodeTable2);
        }

        // Generic tables hold parallel lists: trimmed value text at index i and its name attribute
        // as the view at the same index.
        nodeList = document.selectNodes("/device/tableList/table");
        Iterator tableIt = nodeList.iterator();

        while (tableIt.hasNext()) {
            Node node = (Node) tableIt.next();
            String name = node.valueOf("@name");
            TableRefEnum tableref = new TableRefEnum();
            tableref.name = name;
            conf.addTabelRef(tableref);
            List element = node.selectNodes("element");
            Iterator elementIt = element.iterator();
            while (elementIt.hasNext()) {
                Node node2 = (Node) elementIt.next();
                String text = node2.getText().trim();
                tableref.valueList.add(text);
                // valueList and viewList grow together, which is what lets the enum and ADV
                // builders index both with the same i.
                tableref.viewList.add(node2.valueOf("@name"));
                String colorValue = node2.valueOf("@color");
                // The color attribute is keyed by element name. A missing color is stored as "".
                tableref.auxValuesMap.put(node2.valueOf("@name"), colorValue);
            }
        }

        // Integer range tables take decimal min and max attributes. A missing or non-numeric
        // attribute throws NumberFormatException and stops the build.
        nodeList = document.selectNodes("/device/tableList/integerRangeTable");
        Iterator rangeIt = nodeList.iterator();
        while (rangeIt.hasNext()) {
            Node node = (Node) rangeIt.next();
            String name = node.valueOf("@name");
            TableRefIntRange tableref = new TableRefIntRange();
            tableref.name = name;
            conf.addTabelRef(tableref);

            String minS = node.valueOf("@min");

            String maxS = node.valueOf("@max");
            tableref.setMin(Integer.parseInt(minS));
            tableref.setMax(Integer.parseInt(maxS));
        }


        // Expands a hexadecimal range into every value, written in uppercase hex.
        nodeList = document.selectNodes("/device/tableList/exeNumericRange");
        Iterator hexRangeIt = nodeList.iterator();

        while (hexRangeIt.hasNext()) {
            Node node = (Node) hexRangeIt.next();
            String name = node.valueOf("@name");
            TableRefHexRange tableref = new TableRefHexRange(conf.museo);
            tableref.name = name;
            conf.addTabelRef(tableref);
            String minS = node.valueOf("@min");
            String maxS = node.valueOf("@max");
            // The width of the max attribute as written sets the padding width. Writing max as
            // "0FF" instead of "FF" gives three-digit values.
            int maxLen = maxS.length();
            int min = Integer.valueOf(minS, 16);
            int max = Integer.valueOf(maxS, 16);
            // For example, min "0" and max "FF" give 256 values "00" to "FF". At i = 10, the value
            // "A" is padded to "0A".
            for (int i = min; i <= max; i++) {
                String val = Integer.toString(i, 16).toUpperCase();
                StringBuffer zeri = new StringBuffer();
                // Adds one leading '0' for each missing digit until the value matches maxLen.
                for (int j = val.length(); j < maxLen; j++) {
                    zeri.append('0');
                }
                tableref.valueList.add(zeri.toString() + val);
            }
        }

    }

    /**
     * Creates parameters in three passes: plain parameter elements, then multiParameter elements
     * with their singleParameter children, then packParameter elements that refer to parameters by
     * name. Each pass can only refer to parameters created in an earlier pass or earlier in the
     * same pass.
     */
    private static void elabParameter() throws Exception {
        List<String> parList = new ArrayList();
        List nodeList = document.selectNodes("/device/parameters/parameter");
        Iterator it = nodeList.iterator();
        while (it.hasNext()) {
            Node node = (Node) it.next();
            String nameP = node.valueOf("@name");
            // A duplicate name is only reported on standard output. Both definitions are still
            // created and added.
            if (parList.contains(nameP)) {
                System.out.println("!!! Parametro di configirazione duplicato: " + nameP + ", code:" + node.valueOf("@code"));
            } else {
                parList.add(nameP);
            }
            SimpleParameter vsp = createSimpleParameter(node);
            conf.addParameter(vsp);
        }
        // Parametri multi
        nodeList = document.selectNodes("/device/parameters/multiParameter");
        // Each child simple parameter is registered on its own and also attached to its multi
        // parameter. The multi parameter is registered after its children.
        Iterator multiIt = nodeList.iterator();
        while (multiIt.hasNext()) {
            Node node = (Node) multiIt.next();
            MultiParameter mvsp = createMultiParameter(node);
            // Only direct singleParameter children are used.
            List nodeList2 = node.selectNodes("singleParameter");
            Iterator childIt = nodeList2.iterator();
            while (childIt.hasNext()) {
                Node nodesingol = (Node) childIt.next();
                SimpleParameter vsp = createSimpleParameter(nodesingol);
                mvsp.addChildParameter(vsp);
                conf.addParameter(vsp);
            }
            conf.addParameter(mvsp);
        }

        // Parametri pack
        nodeList = document.selectNodes("/device/parameters/packParameter");
        // Packs are processed last, so their parameterRef entries can name any simple or multi
        // parameter defined above.
        Iterator packIt = nodeList.iterator();
        while (packIt.hasNext()) {
            Node node = (Node) packIt.next();
            PackParameter packParam = createPackParameter(node);
            List nodeList2 = node.selectNodes("parameterRef");
            Iterator childIt = nodeList2.iterator();
            while (childIt.hasNext()) {
                Node nodesingol = (Node) childIt.next();
                String nameP = nodesingol.valueOf("@name");
                // References to unknown names are skipped without an error.
                Parameter p = conf.getParameterByName(nameP);
                if (p != null) {
                    packParam.addChildParameter(p);
                }
            }
            conf.addParameter(packParam);
        }
    }

    /**
     * Picks a concrete subclass from the type attribute, and for some types from the tableRef
     * prefix. A default SimpleParameter is used when nothing matches. The shared attributes are
     * then filled by setSimpleParameterCommon.
     */
    private static SimpleParameter createSimpleParameter(Node node) throws Exception {
        String type = node.valueOf("@type");
        String tableRefName = node.valueOf("@tableRef");
        SimpleParameter vsp = null;
        // The prefix tests run in order, and a type starting with "hexInt" does not start with
        // "int", so the two branches do not overlap. For example, type "int" with a tableRef
        // starting "CodeTable" gives an int enum, while type "int" with an unknown table prefix
        // falls back to the default.
        if (type.startsWith("int")) {
            if (tableRefName.startsWith("CodeTable")) {
                vsp = createSimpleParameterIntEnum(node);
            } else if (tableRefName.startsWith("IntegerRange")) {
                vsp = createSimpleParameterIntRange(node);
            }
        } else if (type.startsWith("hexInt")) {
            vsp = createSimpleParameterHexIntRange(node);
        } else if (type.startsWith("string")) {
            // The exact types stringETX and stringFilled are checked before the tableRef-based
            // string types.
            if (type.equals("stringETX")) {
                vsp = createSimpleParameterStringETX(node);
            } else if (type.equals("stringFilled")) {
                vsp = createSimpleParameterStringFilledHexRange(node);
            } else if (tableRefName.startsWith("exeNumericRange") || tableRefName.startsWith("CodeIdOMNIPLANAR")) {
                vsp = createSimpleParameterStringHexRange(node);
            }
        } else if (type.startsWith("char")) {
            if (tableRefName.startsWith("exeNumericRange")) {
                vsp = createSimpleParameterCharHex(node);
            }
        } else if (type.startsWith("command")) {
            vsp = createSimpleParameterCommand(node);
        } else if (type.startsWith("enum")) {
            vsp = createSimpleParameterIntEnumCodeTable(node);
        } else if (type.startsWith("DriverLicense")) {
            if (conf.museo) {
                vsp = createDriverLicenseParameterMuseo(node);
            } else {
                vsp = createDriverLicenseParameter(node);
            }
        } else if (type.startsWith("adv")) {
            if (conf.museo) {
                vsp = createSimpleParameterADVMuseo(node);
            } else {
                vsp = createSimpleParameterADV(node);
            }
        } else if (type.startsWith("scancode")) {
            vsp = createSimpleParameterScanCode(node);
        }
        // The fallback covers unmatched type and table combinations, for example "char" without an
        // exeNumericRange table.
        if (vsp == null) {
            vsp = createSimpleParameterDefault(node);
        }
        // The common attributes are set last, for whichever subclass was chosen.
        vsp = setSimpleParameterCommon(vsp, node);
        return vsp;
    }

    /**
     * Creates the container for a multiParameter from its own attributes only. Its children are
     * attached by elabParameter.
     */
    private static MultiParameter createMultiParameter(Node node) {
        MultiParameter p = new MultiParameter();
        String sendToDevice = node.valueOf("@sendToDevice");
        SimpleParameter vsp = null;
        String readOnly = node.valueOf("@readOnly");
        // sendToDevice="false" disables sending. Otherwise readOnly="true" also disables it. In
        // every other case the setter is not called, so the class default applies.
        if ("false".equalsIgnoreCase(sendToDevice)) {
            p.setSendToDevice(false);
        } else {
            if ("true".equalsIgnoreCase(readOnly)) {
                p.setSendToDevice(false);
            }
        }
        String centralized = node.valueOf("@centralized");
        if ("true".equalsIgnoreCase(centralized)) {
            p.setCentralized(true);
        }

        String name = node.valueOf("@name");
        p.setName(name);
        String protection = node.valueOf("@protection");
        p.setProtection(protection);
        String code = node.valueOf("@code");
        p.setCode(code);
        String writeCode = node.valueOf("@write");
        if (writeCode != null && writeCode.trim().length() > 0) {
            p.setWriteCode(writeCode.trim());
        }
        String context = node.valueOf("@context");
        if (context == null) {
            context = "";
        }
        p.setContext(context);

        // The attribute value is used as a key into theCodeTable, which replaces it with the
        // mapped code. Because of this, codeTable parsing must happen before parameters are
        // created.
        String postCode = node.valueOf("@postCode");
        if (postCode != null) {
            postCode = theCodeTable.get(postCode);
        } else {
            postCode = "";
        }
        p.setPostCode(postCode);
        return p;
    }

    /**
     * Creates a packParameter from its attributes, following the same sendToDevice, readOnly and
     * postCode rules as multi parameters. It also stores the preCmd and postCmd text.
     */
    private static PackParameter createPackParameter(Node node) {
        PackParameter p = new PackParameter();
        String name = node.valueOf("@name");
        p.setName(name);
        String sendToDevice = node.valueOf("@sendToDevice");

        String readOnly = node.valueOf("@readOnly");
        if ("false".equalsIgnoreCase(sendToDevice)) {
            p.setSendToDevice(false);
        } else {
            if ("true".equalsIgnoreCase(readOnly)) {
                p.setSendToDevice(false);
            }
        }
        String centralized = node.valueOf("@centralized");
        if ("true".equalsIgnoreCase(centralized)) {
            p.setCentralized(true);
        }
        String protection = node.valueOf("@protection");
        p.setProtection(protection);
        String code = node.valueOf("@code");
        p.setCode(code);
        String postCode = node.valueOf("@postCode");
        if (postCode != null) {
            postCode = theCodeTable.get(postCode);
        } else {
            postCode = "";
        }
        p.setPostCode(postCode);
        // preCmd and postCmd are stored as written, with no lookup.
        String preCmd = node.valueOf("@preCmd");
        p.setPreCmd(preCmd);
        String postCmd = node.valueOf("@postCmd");
        p.setPostCmd(postCmd);
        return p;
    }

    /**
     * Loads the named parameter groups first, then each message. A message's default parameter set
     * is built from parameterRef entries (with '*' patterns), group references and exclusions, and
     * its fixed values are then added.
     */
    private static void elabMessages() {
        // Groups must be registered before the messages below resolve groupParameterRef.
        List nodeList = document.selectNodes("/device/groupParameters/groupParameter");
        Iterator it = nodeList.iterator();
        while (it.hasNext()) {
            Node node = (Node) it.next();
            String groupName = node.valueOf("@name");
            List paramaNameList = new ArrayList();
            List paramList = node.selectNodes("parameterRef");
            Iterator paramIt = paramList.iterator();
            while (paramIt.hasNext()) {
                Node node2 = (Node) paramIt.next();
                String name = node2.valueOf("@name");
                paramaNameList.add(name);
            }
            // A group stores parameter names only, without checking that they exist.
            conf.addParameterGroup(groupName, paramaNameList);
        }

        // Each message element must have a context child, because its text is read without a null
        // check.
        nodeList = document.selectNodes("/device/messages/message");
        Iterator messageIt = nodeList.iterator();
        while (messageIt.hasNext()) {
            Node node = (Node) messageIt.next();
            Message message = new Message();
            message.setName(node.valueOf("@name"));

            message.setHeader(node.valueOf("@header"));
            message.setProtection(node.valueOf("@protection"));

            message.setTerminator(node.valueOf("@terminator"));
            // readBack is true only for "true" in any letter case.
            message.setReadBack(StringUtils.equalsIgnoreCase("true", node.valueOf("@readBack")));

            message.setContext(node.selectSingleNode("context").getText());
            String context = node.selectSingleNode("context").getText();
            if (context == null) {
                context = "";
            }

            String postCode = node.valueOf("@postCode");
            // The postCode attribute is resolved through theCodeTable, as it is for parameters.
            message.setPostCode(theCodeTable.get(postCode));

            // Order matters: explicit references and group references are added first, and
            // exclusions are applied afterwards, so an exclusion removes a name whichever way it
            // was added.
            List paramList = node.selectNodes("parameterSetDefault/parameterRef");
            Iterator paramIt = paramList.iterator();
            while (paramIt.hasNext()) {
                Node node2 = (Node) paramIt.next();
                String name = node2.valueOf("@name");
                // A '*' at position 0 marks a name that is stored literally, without matching it
                // against parameters.
                if (name.indexOf("*") == 0) {
                    // Nome con '*' iniziale: aggiunto cosi' com'e'
                    message.addParameterSetDefaultName(name);
                    continue;
                }
                ArrayList prList;
                // A '*' after the first character is treated as a wildcard.
                if (name.indexOf("*") > 0) {
                    // Ogni '*' nel nome vale come ".*" nel pattern
                    {
                        // The space stops split from dropping a trailing empty part. For example,
                        // "AB*" becomes "AB* ", which splits into ["AB", " "], so the trailing
                        // star still produces ".*".
                        name = name + " ";
                        // For example, "AB*CD" plus the space splits into ["AB", "CD "].
                        String[] pregParts = name.split("\\*");
                        for (int i = 0; i < pregParts.length; i++) {
                            // The lone-space part is left unquoted so that the final trim removes
                            // it. Every other part is trimmed and quoted so that its characters
                            // match literally.
                            if (!pregParts[i].equals(" ")) {
                                pregParts[i] = Pattern.quote(pregParts[i].trim());
                            }
                        }
                        // For example, ["AB", "CD "] gives "\QAB\E.*\QCD\E" and ["AB", " "] gives
                        // "\QAB\E.*", each then anchored with ^ and $.
                        String pattName = StringUtils.join(pregParts, ".*").trim();
                        // Every parameter whose full name matches is added, which can be zero, one
                        // or many.
                        prList = conf.getParameterListByPattern("^" + pattName + "$");
                    }

                } else {
                    prList = new ArrayList<Parameter>();
                    // A plain name is looked up directly. An unknown name yields null and is
                    // skipped below.
                    prList.add(conf.getParameterByName(name));
                }
                for (Parameter pr : (ArrayList<Parameter>) prList) {
                    if (pr != null) {
                        message.addParameterSetDefaultName(pr.getName());
                    }
                }

            }

            // Every name in a referenced group is added. The group must already be defined by a
            // groupParameter element.
            List groupList = node.selectNodes("parameterSetDefault/groupParameterRef");
            Iterator groupIt = groupList.iterator();
            while (groupIt.hasNext()) {
                Node node2 = (Node) groupIt.next();
                String nameGroup = node2.valueOf("@name");
                List paramsNames = conf.getParameterGroup(nameGroup);
                Iterator groupParamIt = paramsNames.iterator();
                while (groupParamIt.hasNext()) {
                    String paramName = (String) groupParamIt.next();
                    message.addParameterSetDefaultName(paramName);
                }
            }
            // Exclusions use the simpler prefix rule. All stars are removed and the name is
            // matched as a prefix, so "AB*" excludes every parameter starting with "AB".
            paramList = node.selectNodes("parameterSetDefault/excludeParameterName");
            Iterator excludeIt = paramList.iterator();
            while (excludeIt.hasNext()) {
                Node node2 = (Node) excludeIt.next();
                String name = node2.valueOf("@name");
                ArrayList prList;
                if (name.indexOf("*") > 0) {
                    // '*' nel nome: tutti i parametri con lo stesso prefisso
                    name = name.replaceAll("\\*", "");
                    // Pattern.quote makes the prefix match literally.
                    prList = conf.getParameterListByPattern("^" + Pattern.quote(name) + ".*$");
                } else {
                    prList = new ArrayList<Parameter>();
                    prList.add(conf.getParameterByName(name));
                }
                for (Parameter pr : (ArrayList<Parameter>) prList) {
                    if (pr != null) {
                        message.excludeParameterSetDefaultName(pr.getName());
                    }
                }

            }

            // parameterSetValue entries pair a parameter name with a fixed value. The name is
            // stored as written, without lookup or pattern expansion.
            paramList = node.selectNodes("parameterSetValue/parameterRef");
            Iterator valueSetIt = paramList.iterator();
            while (valueSetIt.hasNext()) {
                Node node2 = (Node) valueSetIt.next();
                String name = node2.valueOf("@name");
                String value = node2.valueOf("@value");
                message.addParameterSetValueName(name, value);
            }

            // The message is registered only after all of its sets are complete.
            conf.addMessage(message);
        }
    }

    /**
     * Fills the fields shared by all simple parameters and ends with initAfterDefinition, which runs only after
     * all of them are set.
     */
    private static SimpleParameter setSimpleParameterCommon(SimpleParameter vsp, Node node) {
        // Same rule as for multi parameters: sendToDevice="false", or failing that
        // readOnly="true", disables sending. Otherwise the setter is not called.
        String sendToDevice = node.valueOf("@sendToDevice");
        String readOnly = node.valueOf("@readOnly");
        if ("false".equalsIgnoreCase(sendToDevice)) {
            vsp.setSendToDevice(false);
        } else {
            if ("true".equalsIgnoreCase(readOnly)) {
                vsp.setSendToDevice(false);
            }
        }
        String centralized = node.valueOf("@centralized");
        if ("true".equalsIgnoreCase(centralized)) {
            vsp.setCentralized(true);
        }
        String name = node.valueOf("@name");
        vsp.setName(name);
        // Each parameter element must have a context child, because its text is read without a
        // null check.
        String context = node.selectSingleNode("context").getText();
        if (context == null) {
            context = "";
        }
        vsp.setContext(context);

        String type = node.valueOf("@type");
        vsp.setType(type);
        String protection = node.valueOf("@protection");
        vsp.setProtection(protection);

        // A valueEncoded attribute is URL-decoded as UTF-8 and used instead of the plain value.
        // For example, "a%20b" becomes "a b".
        String defaultValue = node.valueOf("@valueEncoded");
        if (defaultValue != "") {
            try {
                // An invalid escape sequence makes URLDecoder throw IllegalArgumentException,
                // which is not caught here.
                defaultValue = URLDecoder.decode(defaultValue, "UTF-8");
            } catch (UnsupportedEncodingException ex) {
                ex.printStackTrace();
            }
        } else {
            defaultValue = node.valueOf("@value");
        }
        String code = node.valueOf("@code");
        vsp.setCode(code);

        String hideValueS = node.valueOf("@hideValue");
        vsp.setHideValue(StringUtils.equalsIgnoreCase("true", hideValueS));

        vsp.setCode(code);
        String setValueButtonValue = node.valueOf("@setValueButtonValue");
        // The initial value goes through setActualValue first. The default and device values are
        // then copied from whatever it stored, so all three start out equal.
        vsp.setActualValue(defaultValue);
        vsp.setDefaultValue(vsp.getActualValue());
        vsp.setDeviceValue(vsp.getActualValue());

        String tableRefName = node.valueOf("@tableRef");
        vsp.setTableRefName(tableRefName);
        // postCode is resolved through theCodeTable, the same way as for multi and pack
        // parameters.
        String postCode = node.valueOf("@postCode");
        if (postCode != null) {
            postCode = theCodeTable.get(postCode);
        } else {
            postCode = "";
        }
        vsp.setPostCode(postCode);
        String mark = node.valueOf("@mark");
        if (mark != null && mark.length() > 0) {
            vsp.setMark(mark);
        }
        
        // Each specialValue child must have its own context child. The special values are added in
        // document order.
        List nodeValueList = node.selectNodes("specialValue");
        Iterator nodeValueIt = nodeValueList.iterator();
        while (nodeValueIt.hasNext()) {
            Node node2 = (Node) nodeValueIt.next();
            String nameSP = node2.valueOf("@name");
            String value = node2.valueOf("@value");
            String codeSP = node2.valueOf("@code");
            String image = node2.valueOf("@image");
            String contextSP = node2.selectSingleNode("context").getText();
            SpecialValue siv = new SpecialValue();
            siv.setName(nameSP);
            siv.setValue(value);
            siv.setCode(codeSP);
            siv.setImage(image);
            siv.setContext(contextSP);
            vsp.addSecialValue(siv);
        }
        // readBack is true only for "true" in any letter case.
        vsp.setReadBack(StringUtils.equalsIgnoreCase("true", node.valueOf("@readBack")));
        // Called last, after every field above is set, as the method comment requires.
        vsp.initAfterDefinition();
        return vsp;
    }

    /**
     * Returns a plain SimpleParameter for unmatched types. The type and table attributes are read
     * here but not used.
     */
    private static SimpleParameter createSimpleParameterDefault(Node node) {
        String tableRefName = node.valueOf("@tableRef");
        String type = node.valueOf("@type");
        SimpleParameter vsp = new SimpleParameter();
        return vsp;
    }

    /**
     * Creates an ETX string parameter. All of its settings come from setSimpleParameterCommon.
     */
    private static SimpleParameter createSimpleParameterStringETX(Node node) throws Exception {
        ParameterStringETX vsp = new ParameterStringETX();
        return vsp;
    }

    /**
     * Builds a string parameter with length bounds. Its choices come either from an expanded hex
     * range table or from codeTable names listed in value children.
     */
    private static SimpleParameter createSimpleParameterStringHexRange(Node node) throws Exception {
        ParameterStringHexRange vsp = new ParameterStringHexRange();
        String addSpecialKeys = node.valueOf("@addSpecialKeys");
        if (addSpecialKeys != "") {
            vsp.addSpecialKeys = true;
        }

        // minLen and maxLen are required decimal attributes. A missing attribute makes
        // Integer.valueOf throw NumberFormatException.
        String minS = node.valueOf("@minLen");
        String maxS = node.valueOf("@maxLen");

        int minLen = Integer.valueOf(minS);
        int maxLen = Integer.valueOf(maxS);

        vsp.setMinLen(minLen);
        vsp.setMaxLen(maxLen);
        // A non-numeric formatStringLen is only printed. The size length is set again at the end
        // of this method in any case.
        String sizeLenS = node.valueOf("@formatStringLen");
        if (sizeLenS != null && sizeLenS.length() > 0) {
            try {
                int sizeLen = Integer.valueOf(sizeLenS);
                vsp.setSizeLen(sizeLen);
            } catch (NumberFormatException ex) {
                ex.printStackTrace();
            }
        }

        String tableRefName = node.valueOf("@tableRef");
        String asciiS = node.valueOf("@formatLen");
        // formatLen "HEX" switches the size-length calculation below to hexadecimal digits.
        boolean lenHex = "HEX".equals(asciiS);
        vsp.setLenHex(lenHex);
        // Each expanded hex value is turned into a display entry by HexTextField for the current
        // museo mode. Values for which it returns no view are left out.
        if (tableRefName.startsWith("exeNumericRange")) {
            TableRefHexRange vsTable = (TableRefHexRange) conf.getTableRef(tableRefName);
            Iterator it = vsTable.valueList.iterator();
            while (it.hasNext()) {
                String value = (String) it.next();
                ViewValue vv = HexTextField.get(conf.museo).getCode(value, vsp.addSpecialKeys);
                if (vv.getView() != null) {
                    vsp.listForView.add(vv);
                }
            }
        } else if (tableRefName.startsWith("CodeIdOMNIPLANAR")) {
            // For CodeIdOMNIPLANAR, each value child's text is a codeTable name. The choice shows
            // that name and holds the mapped code.
            List nodeValueList = node.selectNodes("value");
            if (nodeValueList.isEmpty()) {
                throw new SmartException("parameter without value:" + node.valueOf("@name"));
            }
            int i = 0;
            Iterator nodeValueIt = nodeValueList.iterator();
            while (nodeValueIt.hasNext()) {
                Node node2 = (Node) nodeValueIt.next();
                String viewValue = node2.getText();
                // Names missing from theCodeTable are skipped. At least one value child is
                // required, but all of them may be skipped.
                String value = theCodeTable.get(viewValue);
                if (value == null) {
                    continue;
                }
                ViewValue vv = new ViewValue();
                vv.setValue(value);
                vv.setView(viewValue);
                vsp.listForView.add(vv);
            }
        }

        // The size length is the digit count of maxLen. For example, maxLen 255 gives 3 in decimal
        // ("255") and 2 in hex ("ff"). This replaces any value set from formatStringLen above.
        if (lenHex == false) {
            vsp.setSizeLen(Integer.toString(maxLen).length());
        } else {
            vsp.setSizeLen(Integer.toHexString(maxLen).length());
        }

        return vsp;
    }

    /**
     * Same as the hex-range string parameter, but with a fill character and no length-format or
     * size handling.
     */
    private static SimpleParameter createSimpleParameterStringFilledHexRange(Node node) throws Exception {
        ParameterStringFilledHexRange vsp = new ParameterStringFilledHexRange();
        String addSpecialKeys = node.valueOf("@addSpecialKeys");
        if (addSpecialKeys != "") {
            vsp.addSpecialKeys = true;
        }
        String minS = node.valueOf("@minLen");
        String maxS = node.valueOf("@maxLen");

        int minLen = Integer.valueOf(minS);
        int maxLen = Integer.valueOf(maxS);

        vsp.setMinLen(minLen);
        vsp.setMaxLen(maxLen);

        // The fillChar attribute, when given, is stored as the filler string.
        String filler = node.valueOf("@fillChar");
        if (filler != "") {
            vsp.setFiller(filler);
        }

        String tableRefName = node.valueOf("@tableRef");
        // Only exeNumericRange tables produce choices here. Other table names leave listForView
        // empty.
        if (tableRefName.startsWith("exeNumericRange")) {
            TableRefHexRange vsTable = (TableRefHexRange) conf.getTableRef(tableRefName);
            Iterator it = vsTable.valueList.iterator();
            while (it.hasNext()) {
                String value = (String) it.next();
                ViewValue vv = HexTextField.get(conf.museo).getCode(value, vsp.addSpecialKeys);
                if (vv.getView() != null) {
                    vsp.listForView.add(vv);
                }
            }
        }

        return vsp;
    }

    /**
     * Builds a command parameter. Each value child maps its read code to a display entry and to
     * the write code to send.
     */
    private static SimpleParameter createSimpleParameterCommand(Node node) {
        ParameterCommand vsp = new ParameterCommand();
        String nameP = node.valueOf("@name");

        List nodeValueList = node.selectNodes("value");
        Iterator valueIt = nodeValueList.iterator();
        while (valueIt.hasNext()) {
            Node node2 = (Node) valueIt.next();
            // The context attribute is the fallback display text when no translation exists.
            String viewValue = node2.valueOf("@context");
            String read = node2.valueOf("@read");
            String write = node2.valueOf("@write");
            // Se non ho trovato nessuna traduzione utilizzo il context
            // Se ho trovato la traduzione utilizzo questa

            viewValue = LRes.getString(nameP + "." + read, viewValue);
            // The display text comes from the key "name.read". For example, parameter CMD with
            // read "1" looks up "CMD.1".
            ViewValue vv = new ViewValue();
            vv.setValue(read);

            vv.setView(viewValue);

            // Both maps are keyed by the read code, so a repeated read code keeps only the last
            // value child.
            vsp.listForView.put(read, vv);
            vsp.listForCmd.put(read, write);
        }

        return vsp;
    }

    /**
     * Pairs each value child, by position, with the entry at the same index in the referenced code
     * table. The child text is the fallback display text.
     */
    private static SimpleParameter createSimpleParameterIntEnum(Node node) throws Exception {
        ParameterIntEnum vsp = new ParameterIntEnum();
        String nameP = node.valueOf("@name");
        String tableRefName = node.valueOf("@tableRef");
        TableRefEnum vsTable = (TableRefEnum) conf.getTableRef(tableRefName);

        // At least one value child is required. Having more children than table entries makes the
        // index lookup below fail.
        List nodeValueList = node.selectNodes("value");
        if (nodeValueList.size() == 0) {

            throw new SmartException("parameter intEnum without value:" + nameP);
        }
        int i = 0;
        Iterator valueIt = nodeValueList.iterator();
        while (valueIt.hasNext()) {
            Node node2 = (Node) valueIt.next();
            // The i-th value child takes the i-th table value. For example, with table values
            // ["0", "1", "2"], the second child is shown for "1".
            String value = (String) vsTable.valueList.get(i++);
            String viewValue = node2.getText();
            // Se non ho trovato nessuna traduzione utilizzo il context
            // Se ho trovato la traduzione utilizzo questa

            viewValue = LRes.getString(nameP + "." + value, viewValue);
            // The translation key is "name.value", with the child text as fallback.
            ViewValue vv = new ViewValue();
            vv.setValue(value);
            vv.setView(viewValue);
            vsp.listForView.put(value, vv);
        }

        // The size length is the digit count of the largest index. For example, 11 table values
        // give "10", which is 2 digits.
        String maxValueText = vsTable.valueList.size() - 1 + "";
        vsp.setSizeLen(maxValueText.length());

        return vsp;
    }

    /**
     * Builds a single-character hex choice list from an exeNumericRange table, leaving out values
     * that have no view.
     */
    private static SimpleParameter createSimpleParameterCharHex(Node node) {
        ParameterCharHex vsp = new ParameterCharHex();
        String addSpecialKeys = node.valueOf("@addSpecialKeys");
        if (addSpecialKeys != "") {
            vsp.addSpecialKeys = true;
        }

        String tableRefName = node.valueOf("@tableRef");
        TableRefHexRange vsTable = (TableRefHexRange) conf.getTableRef(tableRefName);
        Iterator it = vsTable.valueList.iterator();
        while (it.hasNext()) {
            String value = (String) it.next();
            ViewValue vv = HexTextField.get(conf.museo).getCode(value, vsp.addSpecialKeys);
            if (vv.getView() != null) {
                vsp.listForView.add(vv);
            }
        }

        return vsp;
    }

    /**
     * Builds an enum parameter whose choices are every entry of a generic table: values and views
     * are taken from the same index, and display text is translated when a translation exists.
     */
    private static SimpleParameter createSimpleParameterIntEnumCodeTable(Node node) throws Exception {
        ParameterIntEnum vsp = new ParameterIntEnum();
        String nameP = node.valueOf("@name");

        String writeCode = node.valueOf("@write");
        if (writeCode != null && writeCode.trim().length() > 0) {
            vsp.setWriteCode(writeCode.trim());
        }
        String tableRefName = node.valueOf("@tableRef");
        TableRefEnum vsTable = (TableRefEnum) conf.getTableRef(tableRefName);

        // sizeLen is optional and defaults to 1.
        if (node.valueOf("@sizeLen") != "") {
            vsp.setSizeLen(Integer.parseInt(node.valueOf("@sizeLen")));
        } else {
            vsp.setSizeLen(1);
        }
        // The parameter refers to the same color map that the table holds.
        vsp.auxValuesMap = vsTable.auxValuesMap;


        // Every table entry becomes a choice, keyed by value. Duplicate values keep the last
        // entry.
        for (int i = 0; i < vsTable.valueList.size(); i++) {
            String value = (String) vsTable.valueList.get(i);
            String viewValue = (String) vsTable.viewList.get(i);
            // Se non ho trovato nessuna traduzione utilizzo il context
            // Se ho trovato la traduzione utilizzo questa

            viewValue = LRes.getString(nameP + "." + value, viewValue);
            ViewValue vv = new ViewValue();
            vv.setValue(value);
            vv.setView(viewValue);
            vsp.listForView.put(value, vv);
        }

        return vsp;
    }

    /**
     * Builds the museo variant of the ADV parameter: field counts, begin and end markers, optional
     * field types and ordering, then a choice list from a generic table.
     */
    private static SimpleParameter createSimpleParameterADVMuseo(Node node) throws Exception {
        ParameterADVMuseo vsp = new ParameterADVMuseo();
        String nameP = node.valueOf("@name");
        String writeCode = node.valueOf("@write");
        if (writeCode != null && writeCode.trim().length() > 0) {
            vsp.setWriteCode(writeCode.trim());
        }

        // numField and numAddField are required decimal attributes. Missing ones throw
        // NumberFormatException.
        String numField = node.valueOf("@numField");
        vsp.setNumField(Integer.parseInt(numField));

        String addField = node.valueOf("@numAddField");
        vsp.setNumAdd(Integer.parseInt(addField));

        vsp.setBegin(node.valueOf("@begin"));
        vsp.setEnd(node.valueOf("@end"));

        // fpTypes is a comma-separated list, split and trimmed. For example, "a, b" gives ["a",
        // "b"].
        String fpTypes = node.valueOf("@fpTypes");
        if (StringUtils.isNotBlank(fpTypes)) {
            vsp.setFpTypes(SmartUtil.splitAndTrim(fpTypes, ","));
        }

        // Any non-blank ordTxType sets the flag, which is true only for "order".
        String txOrderType = node.valueOf("@ordTxType");
        if (StringUtils.isNotBlank(txOrderType)) {
            vsp.setOrdTxTypeDuplication(txOrderType.equals("order"));
        }

        // Crea n-field properties
        FieldProperty[] fpa =
                new FieldProperty[Integer.parseInt(numField)];
        for (int i = 0; i < fpa.length;
                i++) {
            fpa[i] = new FieldProperty();
        }

        String addSpecialKeys = node.valueOf("@addSpecialKeys");
        if (addSpecialKeys != "") {
            vsp.setAddSpecialKeys(true);
        }
        String tableRefName = node.valueOf("@tableRef");

        // Choices are built exactly as in the enum code-table builder, from parallel value and
        // view lists.
        TableRefEnum vsTable = (TableRefEnum) conf.getTableRef(tableRefName);
        for (int i = 0; i < vsTable.valueList.size(); i++) {
            String value = (String) vsTable.valueList.get(i);
            String viewValue = (String) vsTable.viewList.get(i);
            // Se non ho trovato nessuna traduzione utilizzo il context
            // Se ho trovato la traduzione utilizzo questa

            viewValue = LRes.getString(nameP + "." + value, viewValue);
            ViewValue vv = new ViewValue();
            vv.setValue(value);
            vv.setView(viewValue);
            vsp.getListForView().put(value, vv);

        }

        // initAfterChoices runs only after the choices are filled.
        vsp.initAfterChoices();
        return vsp;
    }

    /**
     * Same construction as the museo ADV builder, producing the non-museo ParameterADV.
     */
    private static SimpleParameter createSimpleParameterADV(Node node) throws Exception {
        ParameterADV vsp = new ParameterADV();
        String nameP = node.valueOf("@name");
        String writeCode = node.valueOf("@write");
        if (writeCode != null && writeCode.trim().length() > 0) {
            vsp.setWriteCode(writeCode.trim());
        }

        // numField and numAddField must be numeric or the build stops.
        String numField = node.valueOf("@numField");
        vsp.setNumField(Integer.parseInt(numField));

        String addField = node.valueOf("@numAddField");
        vsp.setNumAdd(Integer.parseInt(addField));

        vsp.setBegin(node.valueOf("@begin"));
        vsp.setEnd(node.valueOf("@end"));

        String fpTypes = node.valueOf("@fpTypes");
        if (StringUtils.isNotBlank(fpTypes)) {
            vsp.setFpTypes(SmartUtil.splitAndTrim(fpTypes, ","));
        }

        String txOrderType = node.valueOf("@ordTxType");
        if (StringUtils.isNotBlank(txOrderType)) {
            vsp.setOrdTxTypeDuplication(txOrderType.equals("order"));
        }

        // Crea n-field properties
        FieldProperty[] fpa =
                new FieldProperty[Integer.parseInt(numField)];
        for (int i = 0; i < fpa.length;
                i++) {
            fpa[i] = new FieldProperty();
        }

        String addSpecialKeys = node.valueOf("@addSpecialKeys");
        if (addSpecialKeys != "") {
            vsp.setAddSpecialKeys(true);
        }
        String tableRefName = node.valueOf("@tableRef");

        // The table named by tableRef must be a generic table with parallel value and view lists.
        TableRefEnum vsTable = (TableRefEnum) conf.getTableRef(tableRefName);
        for (int i = 0; i < vsTable.valueList.size(); i++) {
            String value = (String) vsTable.valueList.get(i);
            String viewValue = (String) vsTable.viewList.get(i);
            // Se non ho trovato nessuna traduzione utilizzo il context
            // Se ho trovato la traduzione utilizzo questa

            viewValue = LRes.getString(nameP + "." + value, viewValue);
            ViewValue vv = new ViewValue();
            vv.setValue(value);
            vv.setView(viewValue);
            vsp.getListForView().put(value, vv);

        }

        // Runs after the choices are filled, as in the museo variant.
        vsp.initAfterChoices();
        return vsp;
    }

    /**
     * Builds the museo driver-license parameter from three sources: separator characters from a
     * hex range table marked "01", and data codes from both driver-license maps marked "02".
     */
    private static SimpleParameter createDriverLicenseParameterMuseo(Node node) throws Exception {
        ParameterDriverLicenseMuseo vsp = new ParameterDriverLicenseMuseo();

        String minS = node.valueOf("@minLen");
        String maxS = node.valueOf("@maxLen");

        int minLen = Integer.valueOf(minS);
        int maxLen = Integer.valueOf(maxS);

        vsp.setMinLen(minLen);
        vsp.setMaxLen(maxLen);

        // The separator table is named by tableRefSep, not tableRef.
        String tableRefSepName = node.valueOf("@tableRefSep");
        TableRefHexRange vsTable = (TableRefHexRange) conf.getTableRef(tableRefSepName);
        Iterator it = vsTable.valueList.iterator();
        while (it.hasNext()) {
            String value = (String) it.next();
            ViewValue vv = HexTextField.get(conf.museo).getCode(value, vsp.addSpecialKeys);
            // The type marker is set before the view check, so it applies only to entries that are
            // kept.
            vv.setType("01");
            if (vv.getView() != null) {
                vsp.listForViewCharField.add(vv);
            }
        }

        // Entries follow the map's insertion order. Each one shows the element name and is keyed
        // by its code value.
        Iterator it2 = driveLicenseCodeTable.keySet().iterator();
        while (it2.hasNext()) {
            String key = (String) it2.next();
            String value = driveLicenseCodeTable.get(key);
            ViewValue vv = new ViewValue();
            vv.setValue(value);
            vv.setView(key);
            vv.setType("02");
            vsp.listForViewDriverFieldField1.put(value, vv);
        }

        // The second field's choices come from driverLicenseTable2 in the same way.
        Iterator it3 = driveLicenseCodeTable2.keySet().iterator();
        while (it3.hasNext()) {
            String key2 = (String) it3.next();
            String value2 = driveLicenseCodeTable2.get(key2);
            ViewValue vv = new ViewValue();
            vv.setValue(value2);
            vv.setView(key2);
            vv.setType("02");
            vsp.listForViewDriverFieldField2.put(value2, vv);
        }

        // The size length is the decimal digit count of maxLen, for example 2 for 40.
        vsp.setSizeLen(Integer.toString(maxLen).length());
        return vsp;
    }

    /**
     * Builds the non-museo driver-license parameter. Separators are marked "DLX" and data codes
     * from the first driver-license map are marked "DLB".
     */
    private static SimpleParameter createDriverLicenseParameter(Node node) throws Exception {
        ParameterDriverLicense vsp = new ParameterDriverLicense();

        String minS = node.valueOf("@minLen");
        String maxS = node.valueOf("@maxLen");

        int minLen = Integer.valueOf(minS);
        int maxLen = Integer.valueOf(maxS);

        vsp.setMinLen(minLen);
        vsp.setMaxLen(maxLen);

        // Separator choices come from the hex range table named by tableRefSep, and values with no
        // view are left out.
        String tableRefSepName = node.valueOf("@tableRefSep");
        TableRefHexRange vsTable = (TableRefHexRange) conf.getTableRef(tableRefSepName);
        Iterator it = vsTable.valueList.iterator();
        while (it.hasNext()) {
            String value = (String) it.next();
            ViewValue vv = HexTextField.get(conf.museo).getCode(value, vsp.addSpecialKeys);
            vv.setType("DLX");
            if (vv.getView() != null) {
                vsp.listForViewSeparatorField.add(vv);
            }
        }

        // Each data choice shows the element name and is keyed by its code. A repeated code keeps
        // the last name.
        Iterator it2 = driveLicenseCodeTable.keySet().iterator();
        while (it2.hasNext()) {
            String key = (String) it2.next();
            String value = driveLicenseCodeTable.get(key);
            ViewValue vv = new ViewValue();
            vv.setValue(value);
            vv.setView(key);
            vv.setType("DLB");
            vsp.listForViewDataField.put(value, vv);
        }
        // The size length is the decimal digit count of maxLen.
        vsp.setSizeLen(Integer.toString(maxLen).length());
        return vsp;
    }

    /**
     * Copies min and max from an integer range table and reads the optional viewScale and toHex
     * attributes.
     */
    private static SimpleParameter createSimpleParameterIntRange(Node node) {
        ParameterIntRange vsp = new ParameterIntRange();

        String tableRefName = node.valueOf("@tableRef");
        String viewScale = node.valueOf("@viewScale");
        String toHex = node.valueOf("@toHex");

        TableRefIntRange vsTable = (TableRefIntRange) conf.getTableRef(tableRefName);
        vsp.setMax(vsTable.getMax());
        vsp.setMin(vsTable.getMin());

        vsp.setScale((viewScale == "")
                ? (float) 0 : Float.parseFloat(viewScale));
        // toHex is true only for the exact lowercase "true".
        vsp.setToHex(toHex.equals("true"));
        return vsp;
    }

    /**
     * min and max are hexadecimal attributes. For example, "FF" gives 255 and "10" gives 16.
     */
    private static SimpleParameter createSimpleParameterHexIntRange(Node node) {
        ParameterHexIntRange vsp = new ParameterHexIntRange();
        String max = node.valueOf("@max");
        String min = node.valueOf("@min");
        vsp.setMax(Integer.parseInt(max, 16));
        vsp.setMin(Integer.parseInt(min, 16));

        // The optional sizeLen is decimal and sets the string length of the value.
        String sizeLen = node.valueOf("@sizeLen");
        if (StringUtils.isNotBlank(sizeLen)) {
            vsp.setLenStringValue(Integer.parseInt(sizeLen));
        }
        // The optional setValueButtonValue is read as hexadecimal.
        String setValueButtonValue = node.valueOf("@setValueButtonValue");
        if (StringUtils.isNotBlank(setValueButtonValue)) {
            vsp.setSetValueButtonValue(Integer.parseInt(setValueButtonValue, 16));
        }

        return vsp;
    }

    /**
     * Builds a scancode parameter that is linked to two other parameters by name and to a table,
     * then refreshes its keyboard from a scancode document shared by all instances.
     */
    private static SimpleParameter createSimpleParameterScanCode(Node node) {
        ParameterScanCode vsp = new ParameterScanCode();

        String modPar = node.valueOf("@modPar");
        String keybNaz = node.valueOf("@keybNaz");
        // create tref
        String tableRefName = node.valueOf("@tableRef");
        TableRefEnum vsTable = (TableRefEnum) conf.getTableRef(tableRefName);
        // mod
        vsp.HScancode = conf.getParameterByName(modPar);
        // keybNaz
        vsp.KeybNaz = conf.getParameterByName(keybNaz);
        // The modifier and keyboard parameters are looked up while parameters are still being
        // created, so they must appear earlier in the document than this parameter.
        vsp.tRef = vsTable;
        try {
            // The scancode document is loaded once into a static field and then reused by every
            // later scancode parameter and build.
            if (ParameterScanCode.scXml == null) {
                ParameterScanCode.scXml = getDocument("resource/scancodes.xml");
            }
            // A failure while loading or updating is only printed, and the parameter is still
            // returned.
            vsp.updateKeyboard();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return vsp;
    }

    /**
     * Looks the path up on the context class loader first. Only when no resource is found is it
     * treated as a file system path.
     */
    private static Document getDocument(String xml) throws Exception {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        URL url = loader.getResource(xml);
        if (url == null) {
            url = new File(xml).toURI().toURL();
        }
        // A new SAXReader is created on each call, and read throws when the XML cannot be parsed.
        SAXReader reader = new SAXReader();
        Document document = reader.read(url);
        return document;
    }

    /**
     * Command-line entry that builds one configuration from a fixed local path and prints "end"
     * when it finishes.
     */
    public static void main(String[] args) throws Exception {
        String xml = "C:\\j\\Vendor\\Tool\\src\\resource\\ConfigRepository\\Heron-HD3130_610023405\\config_Heron-HD3130_610023405.xml";
        // Calls elabConfig directly, so the cache is bypassed for the lookup but still filled.
        ConfigurationFactory.elabConfig(xml);
        System.out.println("end");

    }
}
