/*
 * Reports the device ids found by the last scan, each rendered by its toString and joined by
 * newlines. It answers UNKNOWN when the session's list is null or empty.
 */
package legacy.smart.remote.command;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Document;

/**
 * <SMART>
 * <SCANVERSION/>
 * </SMART>
 *
 * Response
 * <SCANVERSION>
 * list of found devices
 * </SCANVERSION>
 */

public class ScanVersionCommand extends RemoteCommand {

  public ScanVersionCommand(Document document) {
    super(document);
  }


  public String getImmediateResponse() {
    String version="UNKNOWN";
    if (getClientSession().getListDeviceId()!=null){
      if (getClientSession().getListDeviceId().size()>0){
        version=StringUtils.join(getClientSession().getListDeviceId().iterator(),"\n");
      }
    }
    String rs = "<SCANVERSION>\n"+version+"</SCANVERSION>\n";
    return rs;
  }


}
