/*
 * Panel that only holds the parameter given to its constructor and shows nothing of its own.
 */
package legacy.smart.swing.editdevice.editorvs;

import javax.swing.JPanel;

import legacy.smart.hhr.configuration.SimpleParameter;
import legacy.smart.swing.editdevice.EditorInterface;

public class JPanelEditorSpecialValue extends JPanel implements EditorInterface {
  SimpleParameter param;

  //=====================================================================================================
  public JPanelEditorSpecialValue(SimpleParameter _param) {
    param = _param;
  }
  
  /**
   * Ignores its argument, so getParam keeps returning the constructor's parameter.
   */
  public void setParam(SimpleParameter _param) {
  }
  
  public SimpleParameter getParam() {
    return param;
  }
}
