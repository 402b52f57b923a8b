/*
 * Reads parameters by sending "$?@READ" followed by the code list and returning the reply text. A
 * blank reply throws, except when the list contains "DLB01". In that case the blank reply is
 * returned, and Device treats it as a failed read.
 */
package legacy.smart.hhr.device;

import legacy.smart.util.LRes;
import legacy.smart.util.SmartException;

import org.apache.commons.lang.StringUtils;

public class Device2D extends DeviceDatalogic {
    
    protected String readParams(String paramsCodeList) throws Exception {
        String pV = "";
        if (StringUtils.isNotBlank(paramsCodeList)) {
        	log.debug("$?@READ" + paramsCodeList);
            pV = getConnection().sendReceive("$?@READ" + paramsCodeList);
            if (StringUtils.isBlank(pV)) {
     	       if (! paramsCodeList.contains("DLB01"))
                 	throw new SmartException(LRes.getString("ERROR_ON_DEVICE_COMMUNICATION"));
            }
        }
        return pV;
    }
    
}
