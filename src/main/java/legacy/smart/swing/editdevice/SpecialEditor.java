/*
 * Declares building an editor panel and receiving extra OtherParmaAdv parameters.
 */
package legacy.smart.swing.editdevice;

import java.util.List;

import legacy.smart.swing.editdevice.editorvs.OtherParmaAdv;

public interface SpecialEditor
{
  public void buildPanel();
  public void addOtherParam(List<OtherParmaAdv> otherParams);
}
