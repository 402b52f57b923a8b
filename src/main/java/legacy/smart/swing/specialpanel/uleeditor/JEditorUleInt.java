/*
 * Right-aligned number field bound both ways to an integer parameter whose allowed range runs from
 * the parameter's min to its max. setParam installs an integer formatter, shows the current value
 * and listens both ways. A committed field value goes through updateParamValue, which stores it
 * only if it parses and lies in range; otherwise it puts the parameter's value back. Changes to
 * the parameter refill the field through setNum. The nested converter turns strings into numbers
 * and back with a given Format.
 */
package legacy.smart.swing.specialpanel.uleeditor;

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
import javax.swing.JOptionPane;
import javax.swing.text.DefaultFormatterFactory;
import javax.swing.text.NumberFormatter;

import legacy.smart.hhr.ShowMessage;
import legacy.smart.hhr.ule.UleParameter;
import legacy.smart.swing.util.JException;
import legacy.smart.util.LRes;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.IntRange;

public class JEditorUleInt extends JFormattedTextField {

    UleParameter param;

    NumberFormat integerFormat;
    private Integer minimum;
    private Integer maximum;
    /**
     * Inclusive range built from the parameter's min and max, used to accept or reject committed
     * values.
     */
    IntRange intRange;

    public JEditorUleInt(UleParameter _param) {
        this();
        setParam(_param);
    }

    public JEditorUleInt() {
        super();
        this.setHorizontalAlignment(JFormattedTextField.RIGHT);
        this.setPreferredSize(new Dimension(50, getPreferredSize().height));
        this.setMaximumSize(new Dimension(50, getPreferredSize().height));
    }

    public UleParameter getParam() {
        return param;
    }

    public void setParam(UleParameter _param) {
        param = _param;
        minimum = new Integer(param.getMin());
        maximum = new Integer(param.getMax());

        // Integer-only format for the default locale, so the field shows grouping separators the
        // way that locale writes them.
        integerFormat = NumberFormat.getIntegerInstance();

        NumberFormatter intFormatter = new NumberFormatter(integerFormat);

        intFormatter.setFormat(integerFormat);

        intRange = new IntRange(minimum, maximum);

        setFormatterFactory(new DefaultFormatterFactory(intFormatter));
        // Runs after the formatter is set, so the first value is shown with it. It also runs
        // before the listeners exist, so it writes nothing back.
        updateEditorValue();

        addPropertyChangeListener("value", new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent evt) {
                updateParamValue();
            }
        });

        param.addPropertyChangeListener("value", new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent evt) {
                updateEditorValue();
            }
        });
    }

    private void updateEditorValue() {
        String v = param.getActualValue();
        setNum(v);
    }

    private void updateParamValue() {
        Object committed = getValue();
        String text = committed == null ? "" : committed.toString();
        if (StringUtils.isNotBlank(text)) {
            try {
                // Both "1.234" and "1,234" become "1234".
                text = StringUtils.replace(text, ".", "");//hapus titik karena dianggap ribuan
                text = StringUtils.replace(text, ",", "");//hapus koma karena dianggap ribuan
                // A number beyond int range fails here and is handled like any text that cannot be
                // parsed.
                Integer valueI = new Integer(text);
                if (intRange.containsNumber(valueI)) {
                    param.setActualValue(text);
                } else {
                    // E.g. min 0, max 100 and 150 typed: the message gets 150, 0, 100 and the
                    // stored value, and the field is reset to that stored value.
                    Object[] arguments = {text, minimum, maximum, param.getActualValue()};
                    String text2 = MessageFormat.format(LRes.getString("PARAMETER_RANGE_MESSAGE_ERROR"), arguments);
                    ShowMessage.show(param.getNameLang(), text2, JOptionPane.WARNING_MESSAGE);
                    // Resetting the field changes its value, which runs this method again with the
                    // restored number.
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
            Integer valueI = new Integer(value);
            setValue(valueI);
        } catch (NumberFormatException ex) {
            // A parameter value that cannot be parsed is reported, and the field is left as it
            // was.
            JException.showException(ex);
        }
    }

    public static final class IntegerToStringConverter extends AbstractConverter {

        private final Format format;

        public IntegerToStringConverter(ValueModel subject, Format format) {
            super(subject);
            if (format == null) {
                throw new NullPointerException("The format must not be null.");
            }
            this.format = format;
        }

        @Override
        public Object convertFromSubject(Object subjectValue) {
            try {
                // Expects a String from the subject; when parsing fails, the text itself is passed
                // on unchanged.
                return format.parseObject((String) subjectValue);
            } catch (ParseException ex) {
                ex.printStackTrace();
                return subjectValue + "";
            }
        }

        @Override
        public void setValue(Object value) {
            // Null is ignored, so the subject keeps its previous text.
            if (value == null) {
                return;
            }
            try {
                subject.setValue(format.format(value));
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }
}
