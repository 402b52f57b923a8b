/*
 * Edits an integer-range parameter in a right-aligned formatted text field and keeps the field and
 * the parameter in step in both directions. setParam reads min, max and scale from the parameter,
 * installs an integer formatter, shows the current value and then registers two listeners. A
 * change to the parameter's "actualValue" redisplays it, scaled for viewing. A committed "value"
 * of the field is unscaled, range-checked and written back, or rejected with a message and the old
 * value restored. The nested converter links a String value model to typed values through a
 * Format, formatting when writing and parsing when reading.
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
import javax.swing.SwingConstants;
import javax.swing.text.DefaultFormatterFactory;
import javax.swing.text.NumberFormatter;

import legacy.smart.hhr.ShowMessage;
import legacy.smart.hhr.configuration.SimpleParameter;
import legacy.smart.hhr.configuration.parametertype.ParameterIntRange;
import legacy.smart.swing.editdevice.EditorInterface;
import legacy.smart.swing.editdevice.ParamEditorFactory;
import legacy.smart.swing.util.JException;
import legacy.smart.util.LRes;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.IntRange;

public class JEditorIntRange extends JFormattedTextField implements EditorInterface {
    ParameterIntRange param;
    NumberFormat integerFormat;
    private Integer minimum;
    private Integer maximum;
    /**
     * Factor between the stored and the shown number; it is applied only when greater than zero,
     * so zero or a negative scale shows the stored number unchanged.
     */
    private float viewScale;
    IntRange intRange;


    public JEditorIntRange(SimpleParameter _param) {
        this();
        setParam(_param);
    }

    public JEditorIntRange() {
        super();
        setHorizontalAlignment(SwingConstants.RIGHT);

        // Preferred and maximum widths are both fixed at 50 pixels, keeping the default height, so
        // layouts cannot stretch the field.
        setPreferredSize(new Dimension(50, this.getPreferredSize().height));
        setMaximumSize(new Dimension(50, this.getPreferredSize().height));
    }

    public SimpleParameter getParam() {
        return param;
    }

    /**
     * The cast throws ClassCastException unless the parameter is a ParameterIntRange; each call
     * registers another pair of listeners.
     */
    public void setParam(SimpleParameter _param) {
        param = (ParameterIntRange) _param;

        minimum = new Integer(param.getMin());
        maximum = new Integer(param.getMax());
        viewScale = param.getScale();

        integerFormat = NumberFormat.getIntegerInstance();
        NumberFormatter intFormatter = new NumberFormatter(integerFormat);
        intFormatter.setFormat(integerFormat);

        intRange = new IntRange(minimum, maximum);

        setFormatterFactory(new DefaultFormatterFactory(intFormatter));

        // This runs before the "value" listener exists, so putting the initial number into the
        // field does not write it back to the parameter.
        updateEditorValue();

        ParamEditorFactory.setCommonAction(param,this);


        param.addPropertyChangeListener("actualValue", new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent evt) {
                updateEditorValue();
            }
        });

        // Fires on committed user edits and also on every setValue from updateEditorValue, so a
        // parameter change comes back here and is written again if it is in range.
        addPropertyChangeListener("value", new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent evt) {
                updateParamValue();
            }
        });
    }

    /**
     * Example: actual value "12" with scale 0.5 gives round(6.0) = 6 on screen. With a positive
     * scale a non-numeric value throws NumberFormatException from parseInt; with no scale, setNum
     * reports it instead.
     */
    private void updateEditorValue() {
        String v = param.getActualValue();

        if(viewScale>0) {
            int scaled = Math.round(Integer.parseInt(v) * viewScale);
            v = new Integer(scaled).toString();
        }

        setNum(v);
    }

    /**
     * A null or blank committed value only restores the display and leaves the parameter
     * unchanged.
     */
    private void updateParamValue() {
        Object committed = getValue();
        String text = committed == null ? "" : committed.toString();

        if (StringUtils.isNotBlank(text)) {
            try {
                // Grouping characters are removed before parsing, so "1,234" becomes "1234"; a "."
                // is removed the same way, turning "1.5" into "15".
                text = StringUtils.replace(text, ".", "");
                text = StringUtils.replace(text, ",", "");

                // Turns the shown number back into stored units. Example: 6 shown with scale 0.5
                // gives round(12.0) = 12, which is then checked against min and max.
                if(viewScale>0) {
                    int sc = Math.round(Integer.parseInt(text) / viewScale);
                    text = new Integer(sc).toString();
                }

                Integer valueI = new Integer(text);

                // IntRange bounds are inclusive, so min and max themselves are accepted.
                if (intRange.containsNumber(valueI)) {
                    param.setActualValue(text);
                }
                else {
                    // The message receives the rejected text, both bounds and the unchanged
                    // current value, in that order.
                    Object []arguments = {text, minimum, maximum, param.getActualValue()};
                    String text2 = MessageFormat.format(LRes.getString("PARAMETER_RANGE_MESSAGE_ERROR"), arguments);

                    ShowMessage.show(param.getNameLang(), text2, 2);
                    updateEditorValue();
                }

            } catch (NumberFormatException ex) {
                updateEditorValue();
            }
        }
        else
            updateEditorValue();

    }



    /**
     * A non-numeric string is reported through JException rather than thrown, and the field keeps
     * its previous value.
     */
    private void setNum(String value) {
        try {
            Integer valueI = new Integer(value);

            setValue(valueI);
        } catch (NumberFormatException ex) {
            JException.showException(ex);
        }
    }


    /**
     * Wraps a ValueModel that holds Strings so callers can read and write typed values: reads go
     * through parseObject and writes go through format.
     */
    public static final class IntegerToStringConverter extends AbstractConverter {

        private final Format format;

        /**
         * Constructs an IntegerToStringConverter on the given subject
         * and Format. The conversion from the subject's value
         * happens w.r.t. the Locale that is set to the Format instance.
         * Refers to the JavaDoc of {@link java.text.Format}'s implementations.
         *
         * @param subject the underlying String ValueModel
         * @param format  the Format instance
         * @throws NullPointerException if the format is {@code null}
         */
        public IntegerToStringConverter(ValueModel subject, Format format) {
            super(subject);
            if (format == null) {
                throw new NullPointerException(
                        "The format must not be null.");
            }
            this.format = format;
        }

        /**
         * Parses the subject's String value with the format.
         */
        public Object convertFromSubject(Object subjectValue) {
            try {
                // The cast throws ClassCastException if the subject holds something other than a
                // String. On a parse error the raw subject value is returned as a String instead
                // of a parsed object.
                return format.parseObject((String) subjectValue);
            } catch (ParseException ex) {
                ex.printStackTrace();
                return subjectValue + "";
            }
        }


        /**
         * Formats the value and sets it to the subject.
         */
        public void setValue(Object value) {
            // A null value is ignored, so the subject keeps its previous String.
            if (value == null) {
                return;
            }
            try {
                // Any formatting failure, such as a value the Format cannot handle, is printed,
                // and the subject is left unchanged.
                subject.setValue(format.format(value));
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

    }
}
