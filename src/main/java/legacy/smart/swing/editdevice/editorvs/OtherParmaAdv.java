/*
 * Plain holder pairing a label text with its editor component.
 */
package legacy.smart.swing.editdevice.editorvs;

import javax.swing.JComponent;

public class OtherParmaAdv {
  public String label;
  public JComponent editor;
}
