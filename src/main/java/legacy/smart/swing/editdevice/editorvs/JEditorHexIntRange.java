/*
 * A formatted text field that shows a parameter stored as hex text as a decimal integer and writes
 * edits back as uppercase hex. A parameter change flows through updateEditorValue and setNum into
 * setValue. A committed field value flows through updateParamValue, which range-checks it against
 * the parameter's minimum and maximum and otherwise restores the old value. A nested converter
 * class formats and parses values through a java.text.Format, and a small main prints a sample
 * conversion.
 */
package legacy.smart.swing.editdevice.editorvs;

import com.jgoodies.binding.value.AbstractConverter;
import com.jgoodies.binding.value.ValueModel;

import java.awt.Dimension;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.Format;
import java.text.MessageFormat;
import java.text.NumberFormat;
import java.text.ParseException;

import javax.swing.JFormattedTextField;
import javax.swing.JTextField;
import javax.swing.text.DefaultFormatterFactory;
import javax.swing.text.NumberFormatter;

import legacy.smart.hhr.ShowMessage;
import legacy.smart.hhr.configuration.SimpleParameter;
import legacy.smart.hhr.configuration.parametertype.ParameterHexIntRange;
import legacy.smart.swing.editdevice.EditorInterface;
import legacy.smart.swing.editdevice.ParamEditorFactory;
import legacy.smart.swing.util.JException;
import legacy.smart.util.LRes;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.IntRange;

/**
 * Edits a hexadecimal parameter value as a decimal integer within the parameter's range.
 */
public class JEditorHexIntRange extends JFormattedTextField implements EditorInterface {
    ParameterHexIntRange param;
    NumberFormat integerFormat;
    private Integer minimum;
    private Integer maximum;
    IntRange intRange;


    public JEditorHexIntRange() {
        setHorizontalAlignment(JTextField.RIGHT);
        // The width is fixed at 50 pixels while the default preferred height is kept.
        setPreferredSize(new Dimension(50, super.getPreferredSize().height));
        setMaximumSize(new Dimension(50, super.getPreferredSize().height));
    }

    public JEditorHexIntRange(SimpleParameter _param) {
        this();
        setParam(_param);
    }

    public SimpleParameter getParam() {
        return param;
    }

    public void setParam(SimpleParameter _param) {
        this.param = (ParameterHexIntRange) _param;
        // The bounds are kept both for the range check and as arguments to the range error
        // message.
        minimum = new Integer(this.param.getMin());
        maximum = new Integer(this.param.getMax());
        // A locale-dependent integer format, which may insert grouping separators that
        // updateParamValue later strips.
        integerFormat = NumberFormat.getIntegerInstance();
        NumberFormatter intFormatter = new NumberFormatter(integerFormat);
        intFormatter.setFormat(integerFormat);

        // IntRange includes both ends, so the minimum and the maximum themselves are accepted.
        intRange = new IntRange(minimum, maximum);
        // The formatter is installed before the first value is shown, so that value is displayed
        // through it.
        setFormatterFactory(new DefaultFormatterFactory(intFormatter));

        updateEditorValue();
        ParamEditorFactory.setCommonAction(this.param, this);
        this.param.addPropertyChangeListener("actualValue", new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent evt) {
                updateEditorValue();
            }
        });
        // Every change of the field's value fires this listener, including setValue calls from
        // setNum, so values taken from the parameter also pass back through updateParamValue.
        addPropertyChangeListener("value", new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent evt) {
                updateParamValue();
            }
        });
    }

    private void updateEditorValue() {
        String v = param.getActualValue();
        setNum(v);
    }

    private void updateParamValue() {
        Object committed = getValue();
        // A null committed value becomes empty text and takes the restore branch below.
        String text = committed == null ? "" : committed.toString();
        if (StringUtils.isNotBlank(text)) {
            try {
                // Grouping separators are removed, so "1.234" or "1,234" becomes "1234" before
                // parsing.
                text = StringUtils.replace(text, ".", "");
                text = StringUtils.replace(text, ",", "");
                // Text beyond the int range throws NumberFormatException and ends in the catch,
                // which restores the parameter's value.
                Integer value = Integer.parseInt(text, 10);
                if (intRange.containsNumber(value)) {
                    // Example: 255 lies in the range 0 to 300 and is stored as "FF".
                    param.setActualValue(Integer.toHexString(value).toUpperCase());
                } else {
                    // The message shows the entered text, the minimum, the maximum and the current
                    // value converted from hex to decimal.
                    Object[] arguments = {text, minimum, maximum, Integer.parseInt(param.getActualValue(), 16) + ""};
                    String text2 = MessageFormat.format(LRes.getString("PARAMETER_RANGE_MESSAGE_ERROR"), arguments);
                    ShowMessage.show(param.getNameLang(), text2, 2);
                    // The field is reset to the parameter's unchanged value after the message.
                    setNum(param.getActualValue());
                }
            } catch (NumberFormatException ex) {
                setNum(param.getActualValue());
            }
        } else {
            setNum(param.getActualValue());
        }
    }

    private void setNum(String value) {
        try {
            // Example: "1F" becomes 31. If the text is not hex, the failure is reported and the
            // field keeps its value.
            Integer value2 = Integer.parseInt(value, 16);
            setValue(value2);
        } catch (NumberFormatException ex) {
            JException.showException(ex);
        }
    }

    /**
     * A converter over a ValueModel: values read from the subject are parsed with the format, and
     * values written are formatted before reaching the subject.
     */
    public static final class IntegerToStringConverter extends AbstractConverter {

        private final Format format;

        /**
         * Constructs a converter on the given subject ValueModel
         * and the given format.
         *
         * @param subject the holder of the subject to convert
         * @param format the format used for the conversion
         */
        public IntegerToStringConverter(ValueModel subject, Format format) {
            super(subject);
            if (format == null) {
                throw new NullPointerException("The format must not be null.");
            }
            this.format = format;
        }

        public Object convertFromSubject(Object subjectValue) {
            try {
                // Only ParseException is caught, so a subject value that is not a String makes the
                // cast throw.
                return format.parseObject((String) subjectValue);
            } catch (ParseException ex) {
                ex.printStackTrace();
            }
            // When parsing fails, the subject value is returned as a string, and null becomes
            // "null".
            return subjectValue + "";
        }

        public void setValue(Object value) {
            // A null value is ignored, so the subject keeps its previous value.
            if (value == null) {
                return;
            }
            //to view
            try {
                subject.setValue(format.format(value));
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Runs the same decimal-to-uppercase-hex conversion as updateParamValue; "10" prints "A".
     */
    public static void main(String[] args) throws Exception {
        String text = "10";
        Integer i = Integer.parseInt(text, 10);

        System.out.println(Integer.toHexString(i).toUpperCase());
    }
}
