/*
 * Renders each combo entry as a label with its toString text. When the enum parameter's
 * auxValuesMap holds a non-empty string for that text, the label also gets a small BoxIcon in the
 * colour that string gives as hex RGB.
 */
package legacy.smart.swing.editdevice.editorvs;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;

import legacy.smart.hhr.configuration.parametertype.ParameterIntEnum;

import org.apache.commons.lang.StringUtils;

class ComboBoxRenderer
    extends JLabel
    implements ListCellRenderer
{
    ParameterIntEnum param;

    public ComboBoxRenderer(final ParameterIntEnum param)
    {
        this.param = param;
    }

    public Component getListCellRendererComponent(final JList list,
                                                  final Object value,
                                                  final int index,
                                                  final boolean isSelected,
                                                  final boolean cellHasFocus)
    {
        setText(value.toString());
        // One label instance serves every cell, so the icon is cleared first; otherwise a colour
        // from an earlier row would carry over.
        setIcon(null);
        try
        {
            String aux = (String) param.auxValuesMap.get( value.toString() );
            if ( StringUtils.isNotEmpty(aux) )
            {
                aux = aux.toLowerCase();
                // The string is parsed as a base-16 integer, e.g. "ff8000" gives 0xFF8000, orange.
                // A value that does not parse is printed, and the cell keeps only its text.
                Color c = new Color(Integer.parseInt(aux, 16));
                BoxIcon bi = new BoxIcon(c, 1);
                setIcon(bi);
            }
        }
        catch (final Exception x)
        {
            x.printStackTrace();
        }

        return this;
    }
}
