/*
 * Writes parameters in one programming command: parameter commands are joined with no separator,
 * wrapped in "$+...$-", and a second "$-" terminator is added. On a cradle the command is sent one
 * piece at a time with a pause between pieces.
 */
package legacy.smart.hhr.device;

import legacy.smart.util.ARes;

import org.apache.commons.lang.StringUtils;

public abstract class DeviceDatalogic extends Device {
    
    protected String addParamCmd(String cmd, String writeP) throws Exception {
        writeP += cmd;
        return writeP;
    }

    protected void writeParams(String paramsCodeList) throws Exception {
        if (paramsCodeList.length() > 0) {
            String cmdToWrite = "$+" + paramsCodeList + "$-";
            // For codes "ABC" this yields "$+ABC$-\r$-\r".
            cmdToWrite = StringUtils.replace(cmdToWrite, "$-", "$-\r$-\r");

            // Splitting on "\r" gives "$+ABC$-" and "$-", and each is sent with a GUN_RADIO_DELAY
            // pause, 1000 ms by default.
            if (getDeviceId().isOnCraddle()) {
                int delay = ARes.getInt("GUN_RADIO_DELAY", 1000);
                String[] cmdCR = StringUtils.split(cmdToWrite, "\r");
                for (int i = 0; i < cmdCR.length; i++) {
                    send(cmdCR[i]);
                    Thread.sleep(delay);
                }
            } else {
                send(cmdToWrite);
            }
        }
        log.debug("end writeParams " + paramsCodeList);
        // Waits 250 ms after every call, even when there was nothing to write.
        Thread.sleep(250);
    }

}
