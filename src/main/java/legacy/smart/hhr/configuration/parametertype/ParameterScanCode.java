/*
 * Offers a keyboard-dependent list of scan codes as choices and turns the chosen entry into a
 * command value. A change to KeybNaz runs updateKeyboard, which reads the static scXml document
 * and publishes the result through setListForView. updateKeyboard lazily builds a class-wide base
 * list of all scan code/modifier pairs and a per-keyboard list cached by keyboard name.
 * getCmdValue ORs extra modifier bits from HScancode into the stored value. scXml, tRef, KeybNaz
 * and HScancode must be set before initAfterDefinition and updateKeyboard run.
 */
package legacy.smart.hhr.configuration.parametertype;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.TreeMap;

import legacy.smart.hhr.configuration.Parameter;
import legacy.smart.hhr.configuration.SimpleParameter;
import legacy.smart.hhr.configuration.ViewValue;
import legacy.smart.hhr.configuration.tableref.TableRefEnum;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Document;
import org.dom4j.Node;

public class ParameterScanCode extends SimpleParameter {
    public LinkedHashMap listForView = new LinkedHashMap();
    public TableRefEnum tRef;
    public int modifier = 0;
    public Parameter HScancode,KeybNaz;
    static public Document scXml;
    static private TreeMap<String, ViewValue> scanCodeBaseList;
    /**
     * Lists built by updateKeyboard, keyed by keyboard name; the stored map itself is reused, so
     * every instance choosing that keyboard receives the same map object.
     */
    static private HashMap<String,LinkedHashMap> keybScanCodesCache = new HashMap<String,LinkedHashMap>();
    /**
     * Labels indexed by the numeric modifier attribute: 1 reads SHIFT, 2 CTRL and 4 ALT, so 3
     * gives SHIFT+CTRL.
     */
    private String[] modTxt = {"", "SHIFT", "CTRL", "SHIFT+CTRL", "ALT", "SHIFT+ALT", "CTRL+ALT" };
	public ParameterScanCode() {
        super();
        setParamType(7);
    }

    @Override
    public void initAfterDefinition() {
        KeybNaz.addPropertyChangeListener("actualValue", new PropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                updateKeyboard();
            }
        });

        // Changing HScancode alters getCmdValue without touching this parameter's own value, so a
        // value change is re-fired to make listeners recompute.
        HScancode.addPropertyChangeListener("value", new PropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                _firePropertyChange("value", "", getActualValue());
            }
        });
    }

    public void updateKeyboard() {
        String knaxId = KeybNaz.getActualValue();
        // Maps the id to its display name through tRef's parallel lists; the id must be present in
        // valueList.
        String knaxName = (String) tRef.viewList.get(tRef.valueList.indexOf(knaxId));
        String scanCode = "";
        String modifier = "";
        String scanCodeView = "";
        // Built once for the whole class from every keyboard node. The key is the scan code or
        // scancode_modifier, so scan code 30 with modifier 1 gives key 30_1 and view [30 SHIFT];
        // the first node seen for a key wins.
        if (scanCodeBaseList == null) {
            scanCodeBaseList = new TreeMap<String, ViewValue>();
            List<Node> keybNodes = scXml.selectNodes("//scanCodes/char/keyboard");
            for (Node kN : keybNodes) {
                scanCode = kN.valueOf("@scancode");
                modifier = kN.valueOf("@modifier");
                scanCodeView = scanCode;
                if (!modifier.equals("")) {
                    scanCode += "_" + modifier;
                    scanCodeView += " " + modTxt[Integer.parseInt(modifier)];
                }
                if(!scanCodeBaseList.containsKey(scanCode)) {
                    ViewValue vv = new ViewValue();
                    vv.setValue(scanCode);
                    vv.setView("[" + scanCodeView + "]");
                    scanCodeBaseList.put(scanCode, vv);
                }
            }
        }
        
        LinkedHashMap<String, ViewValue> scanCodeList = new LinkedHashMap<String, ViewValue>();
        // A named keyboard gets only chars that have a keyboard node with that name; an empty name
        // gets every base entry in TreeMap key order.
        if(!knaxName.equals("")) {
            if(keybScanCodesCache.containsKey(knaxName)) {
                scanCodeList = keybScanCodesCache.get(knaxName);
            } else {
                String charValue = "";
                List<Node> charNodes = scXml.selectNodes("//scanCodes/char");
                for (Node cN : charNodes) {
                    charValue = cN.valueOf("@name");
                    // The name goes inside a quoted XPath literal. Each view becomes the char name
                    // plus the bracketed base view, e.g. A [30 SHIFT]; codes absent from the base
                    // list are skipped.
                    Node kN = cN.selectSingleNode("keyboard[@name='" + knaxName + "']");
                    if (kN != null) {
                        scanCode = kN.valueOf("@scancode");
                        modifier = kN.valueOf("@modifier");
                        if (!modifier.equals("")) {
                            scanCode += "_" + modifier;
                        }
                        if (scanCodeBaseList.containsKey(scanCode)) {
                            ViewValue vv = scanCodeBaseList.get(scanCode);
                            ViewValue vv1 = new ViewValue();
                            vv1.setView(charValue + " " + vv.getView());
                            vv1.setValue(vv.getValue());
                            scanCodeList.put(scanCode, vv1);
                        }
                    }
                }
                keybScanCodesCache.put(knaxName,scanCodeList);
            }
        } else {
            for(String key : scanCodeBaseList.keySet()) {
                if(!scanCodeList.containsKey(key)) {
                    scanCodeList.put(key, scanCodeBaseList.get(key));
                }
            }
        }
        setListForView(scanCodeList);
    }

    @Override
    public void setActualValue(String value) {
        if (value == null) {
            return;
        }
        super.setActualValue(value);
    }

    @Override
    protected ViewValue getViewValue(String value) {
        ViewValue vv;
        vv = (ViewValue) listForView.get(value);
        return vv;
    }

    public void setListForView(LinkedHashMap listForView) {
        LinkedHashMap oldList = this.listForView;
        this.listForView = listForView;
        // Old value is passed as null so the event fires even when the same cached map is set
        // again.
        firePropertyChange("listForView", null, this.listForView);
    }

    public List getListForView() {
        List views = new ArrayList(listForView.values());
        return views;
    }

    @Override
    public String getCmdValue() {
        // The stored value is a scan code with an optional _modifier suffix. Example: 30_1 with
        // HScancode 2 gives 2|1 = 3 and the result 330.
        String[] aVal = StringUtils.split(getActualValue(), "_");
        String cmdVal = aVal[0];
        int selectedModifier = Integer.parseInt(HScancode.getActualValue());
        if (aVal.length > 1) {
            selectedModifier = selectedModifier | Integer.parseInt(aVal[1]);
        }
        return selectedModifier + "" + cmdVal;
    }

    @Override
    public String getActualValueForCmd() {
        return getCmdValue();
    }
}
