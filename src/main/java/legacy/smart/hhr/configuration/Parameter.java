/*
 * Models one configurable device setting as an observable bean. Subclasses supply the actual,
 * default and device values, while this class keeps the identifiers used to build command strings,
 * the rules that check each new value, and the parent/child links between settings. setActualValue
 * is the central path: it stores the value, fires the "actualValue" and "value" events and runs
 * every Rule. If the value really changed, it also runs each RuleTest and rolls back on the first
 * failure. Equality and hashing depend on the name alone, so two instances with the same name
 * count as one in lists and sets.
 */
package legacy.smart.hhr.configuration;

import com.jgoodies.binding.beans.Model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import legacy.smart.hhr.ShowMessage;
import legacy.smart.hhr.configuration.parametertype.SpecialValue;
import legacy.smart.hhr.configuration.rules.Rule;
import legacy.smart.hhr.configuration.rules.RuleTest;
import legacy.smart.util.LRes;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public abstract class Parameter extends Model implements Serializable {

    public static Logger log = LogManager.getLogger(Parameter.class.getName());

    public static final String MARK_INTERFACE = "I";

    public static final String MARK_SLOT = "S";

    /**
     * paramType keeps this value until setParamType stores one of the type constants below.
     */
    public static final int DEFAULT = -1;

    public static final int INT_ENUM = 1;

    public static final int INT_RANGE = 2;

    public static final int STRING_HEXRANGE = 3;

    public static final int CHAR_HEX = 4;

    public static final int COMMAND = 5;

    public static final int ADV = 6;

    public static final int SCANCODE = 7;

    public static final int STRING_ETX = 8;

    public static final int STRINGFILLED_HEXRANGE = 9;

    public static final int HEXINT_RANGE = 10;

    public static final int SET = 11;

    public static final int MULTI = 12;

    public static final int ULE = 44;

    public static final int ADVMUSEO = 66;

    public static final int DRIVER_LICENSE = 33;

    public static final int DRIVER_LICENSE_MUSEO = 34;

    protected int paramType = DEFAULT;

    protected String name, context;

    /**
     * code followed by postCode is the prefix returned by getCmdCode.
     */
    private String code, postCode;

    /**
     * When non-null, this replaces code + postCode as the prefix in getCmdValue; getReadValue
     * still uses getCmdCode.
     */
    private String writeCode;

    private String protection = null;

    /**
     * Starts empty so that isInterfaceParam and isSlotParam can call equals and startsWith on it
     * before setMark is called.
     */
    private String mark = "";

    private String type, tableRefName;

    public String pageTitle = "";

    /**
     * informazione se fare il readBack per leggere il valore
     */
    private boolean readBack = false;

    private Parameter parentParameter = null;

    /**
     * Set only while setActualValue restores the previous value after a failed RuleTest;
     * transient, so it is not serialized with the parameter.
     */
    private transient boolean rollingBack = false;

    /**
     * Each child added through addChildParameter gets this instance as its parent.
     */
    protected List childParameters = new ArrayList();

    public void initAfterChoices() {
    }

    public void initAfterDefinition() {
    }

    public String toString() {
        return name;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNameLang() {
        return LRes.getString(getName(), getContext());
    }

    public String getNameLangEditor() {
        return getNameLang();
    }

    public String getContext() {
        // Resolves the context through LRes with the key name + ".context", passing the stored
        // context field as the second argument.
        return LRes.getString(getName() + ".context", context);
    }

    public void setContext(String context) {
        this.context = context;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getPostCode() {
        return postCode;
    }

    public void setPostCode(String _postCode) {
        // Null becomes empty, so getCmdCode concatenates only code and never appends the text
        // "null" for the post code.
        if (_postCode == null) {
            _postCode = "";
        }
        this.postCode = _postCode;
    }

    public String getProtection() {
        return protection;
    }

    public String getType() {
        return type;
    }

    public String getTableRefName() {
        return tableRefName;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setTableRefName(String _tableRefName) {
        this.tableRefName = _tableRefName;
    }

    public void setProtection(String protection) {
        this.protection = protection;
    }

    public boolean isReadBack() {
        return readBack;
    }

    public void setReadBack(boolean readBack) {
        this.readBack = readBack;
    }

    public boolean isDeveloper() {
        // Returns false until a protection has been set, because the field starts as null.
        return "DEVELOPER".equals(protection);
    }

    /**
     * Rule checks run on every assignment, but RuleTests run only when the value differs from the
     * previous one. A failing RuleTest shows a warning and calls this method again with the old
     * value.
     */
    public void setActualValue(String _value) {
        String oldValue = getActualValue();

        // ottengo il valore corretto
        actualValue = _value;

        // Both events fire before any rule runs, even when the value is unchanged; TestSlot
        // listens to "value" on slot parameters.
        firePropertyChange("actualValue", oldValue, actualValue);
        firePropertyChange("value", oldValue, actualValue);

        // esegui test prima di andare avanti
        for (int i = 0; i < rules.size(); i++) {
            Rule rule = (Rule) rules.get(i);
            // verifyRule also runs during a rollback, with the restored value.
            rule.verifyRule(actualValue);
        }

        // During a rollback the old and new values differ, so the RuleTests run again on the
        // restored value.
        if (actualValue.equals(oldValue)) {
            return;
        }
        for (int i = 0; i < rulesTest.size(); i++) {
            RuleTest rule = (RuleTest) rulesTest.get(i);
            if (!rule.test()) {
                // If a test still fails while restoring, the method stops here, so the recursion
                // ends after one level and no second warning appears.
                if (rollingBack) {
                    return;
                }
                // The warning receives the value that is about to be restored.
                ShowMessage.showWarningRuleTest(this, rule, oldValue);
                rollingBack = true;
                try {
                    setActualValue(oldValue);
                } finally {
                    // Reset in finally so a failure during the rollback cannot leave the flag
                    // stuck and silence later warnings.
                    rollingBack = false;
                }
                return;
            }
        }
    }

    public abstract void setReadValue(String readValue);

    public abstract void setDeviceValue(String deviceValue);

    /**
     * Joins the command code and the actual value, e.g. code "AB", post code "1" and value "5"
     * give "AB15"; unlike getCmdValue it neither skips empty values nor uses writeCode.
     */
    public String getReadValue() {
        String code = getCmdCode();
        return code + getActualValue();
    }

    public String getActualValueForCmd() {
        return getActualValue();
    }

    /**
     * Returns "" when there is nothing to send. Otherwise it returns writeCode + value, or code +
     * postCode + value when writeCode is null; e.g. writeCode "W", value "5" gives "W5".
     */
    public String getCmdValue() {
        String aValue = getActualValueForCmd();
        if ((aValue == null) || (aValue.length() == 0)) {
            return "";
        }
        String write = getWriteCode();
        if (write == null) {
            write = getCmdCode();
        }
        return write + aValue;
    }

    public String getCmdCode() {
        return getCode() + getPostCode();
    }

    public void setParentParameter(Parameter _parentParameter) {
        this.parentParameter = _parentParameter;
    }

    public boolean hasParent() {
        return (parentParameter != null) ? true : false;
    }

    /**
     * Ritorna il parametro padre se esiste altrimenti ritorna null
     */
    public Parameter getParent() {
        return parentParameter;
    }

    public boolean hasChilds() {
        return (childParameters.size() > 0) ? true : false;
    }

    /**
     * Sets the child's back-link before storing it, so getParent on the child returns this
     * instance.
     */
    public void addChildParameter(Parameter param) {
        param.setParentParameter(this);
        childParameters.add(param);
    }

    /**
     * Ritorna lista di <b>Parameter</b>
     */
    public List getChildParameters() {
        return childParameters;
    }

    public boolean equals(Object object) {
        if ((object != null) && (object instanceof Parameter)) {
            Parameter other = (Parameter) object;
            // Compares names only; any fields besides the name play no part.
            return other.getName().equals(this.getName());
        }
        return false;
    }

    public int hashCode() {
        // Uses the same name as equals, keeping equal parameters in the same hash bucket.
        return getName().hashCode();
    }

    public int getParamType() {
        return paramType;
    }

    public void setParamType(int paramType) {
        this.paramType = paramType;
    }

    public abstract String getActualValue();

    public abstract String getDefaultValue();

    public abstract String getDeviceValue();

    public abstract void restoreDefault();

    public abstract boolean isValueToWrite();

    public abstract boolean isDeviceValueNotDefault();

    public abstract boolean isActualValueNotDefault();

    protected boolean enableState = true;

    public boolean isEnableState() {
        return enableState;
    }

    public static final String ENABLE_CHANGE = "enable";

    public void setEnableState(boolean b) {
        enableState = b;
        // The old value passed is always the opposite of the new one, so listeners receive the
        // "enable" event even when the state did not change.
        this.firePropertyChange(ENABLE_CHANGE, !enableState, enableState);
    }

    public boolean museo = false;

    protected List rules = new ArrayList();

    protected List rulesTest = new ArrayList();

    public void addRule(Rule rule) {
        rules.add(rule);
    }

    public void addRuleTest(RuleTest rule) {
        rulesTest.add(rule);
    }

    public boolean isInterfaceParam() {
        // Exact match: only a mark of exactly "I" counts as an interface parameter.
        return mark.equals(MARK_INTERFACE);
    }

    public boolean isSlotParam() {
        // Prefix match: any mark starting with "S" is a slot; TestSlot counts distinct marks among
        // filled slot parameters.
        return mark.startsWith(MARK_SLOT);
    }

    public String getWriteCode() {
        return writeCode;
    }

    public void setWriteCode(String string) {
        writeCode = string;
    }

    protected List specialValues = new ArrayList();

    public void addSecialValue(SpecialValue sv) {
        specialValues.add(sv);
    }

    public List getSpecialValues() {
        return specialValues;
    }

    public String getMark() {
        return mark;
    }

    public void setMark(String string) {
        mark = string;
    }

    protected String actualValue = null;

    protected String defaultValue = null;

    protected String deviceValue = null;

    /**
     * The three view-value getters pass their raw value through getViewValue, so one override
     * changes how all of them are shown.
     */
    public ViewValue getActualViewValue() {
        return getViewValue(getActualValue());
    }

    public ViewValue getDefaultViewValue() {
        return getViewValue(getDefaultValue());
    }

    public ViewValue getDeviceViewValue() {
        return getViewValue(getDeviceValue());
    }

    protected ViewValue getViewValue(String value) {
        // This base version uses the same string for both ViewValue arguments.
        return new ViewValue(value, value);
    }

    /**
     * Public entry point to the inherited firePropertyChange, letting other classes raise events
     * on this parameter.
     */
    public void _firePropertyChange(String propertyName, String oldValue,
            String newValue) {
        firePropertyChange(propertyName, oldValue, newValue);
    }

    private boolean sendToDevice = true;

    /**
     * Torna il valore di sendToDevice
     *
     * @return il valore di sendToDevice
     */
    public boolean isSendToDevice() {
        return sendToDevice;
    }

    /**
     * Setta il valore di sendToDevice
     *
     * @param sendToDevice
     *            il valore di sendToDevice
     */
    public void setSendToDevice(boolean sendToDevice) {
        this.sendToDevice = sendToDevice;
    }

    /**
     * parametri centralizzati con tasti freccia (per la vista non statica dei
     * capitoli
     */
    private boolean centralized = false;

    /**
     * flag se il parametro e' centralizzato
     */
    public boolean isCentralized() {
        return centralized;
    }

    /**
     * setta il centralized
     *
     * @param centralized
     */
    public void setCentralized(boolean centralized) {
        this.centralized = centralized;
    }

    /**
     * nascondo il valore all'utente
     */
    private boolean hideValue = false;

    /**
     * @return il valore di hideValue
     */
    public boolean isHideValue() {
        return hideValue;
    }

    /**
     * @param hideValue Setto il valore di hideValue
     */
    public void setHideValue(boolean hideValue) {
        this.hideValue = hideValue;
    }

}
