/*
 * Contract for editors that are handed a SimpleParameter through setParam and return one from
 * getParam.
 */
package legacy.smart.swing.editdevice;

import legacy.smart.hhr.configuration.SimpleParameter;

public interface EditorInterface {

    public void setParam(SimpleParameter param);

    public SimpleParameter getParam();

}

//end of file
