/*
 * Builds a scanner configuration file for a DeviceMuseo that contains only the parameters whose
 * current values differ from the master defaults. To learn the defaults, getCCF erases the
 * device's configuration, reads the defaults back and compares them with the configuration read
 * beforehand; each difference becomes a "$C" command line with a readable comment. Because the
 * erase changes the device, the finally block puts the original interface and the differing
 * parameters back and commits them. The header records the same erase and set-mode commands, so
 * the file replays as erase, set each parameter, then commit.
 */
package com.belnozo.model.device;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import legacy.smart.hhr.ccf.CustomConfigurationFile;
import legacy.smart.hhr.configuration.Parameter;
import legacy.smart.hhr.configuration.ViewValue;
import legacy.smart.hhr.device.DeviceManager;
import legacy.smart.hhr.device.DeviceMuseo;
import legacy.smart.util.ARes;
import legacy.smart.util.CharsUtil;
import legacy.smart.util.LRes;
import legacy.smart.util.ProgressMonitorInterface;
import legacy.smart.util.SafeMonitor;

import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CustomConfigurationFileOEM {
    static Logger log = LogManager.getLogger(CustomConfigurationFileOEM.class.getName());
    private final String codeIdentifier = "HA00";

    public String getCCF(DeviceManager dm, ProgressMonitorInterface monitor) throws Exception {
        DeviceMuseo device = (DeviceMuseo)dm.getDevice();
        device.currentconf = dm.getConf();
        monitor = SafeMonitor.getSafeMonitor(monitor);
        StringBuffer sb = new StringBuffer();

        // Enters SET mode, as noted at the second "$S" below, before the interface type and full
        // configuration are read.
        device.sendReceive("$S");
        setHeader(sb);
        monitor.setCurrent(LRes.getString("READING_ALL_COMMANDS"));

        // Both reads happen before the erase, because after it the device reports only its
        // defaults.
        String currentIFTYPE = device.sendComamnd("$hA");
        String confInterfaceType = device.sendComamnd("$a");
        sb.append(";------< Configuration >-----------------------\n");

        List params = null;
        try {
            device.sendReceive("$HA00");    //Flash Erase configuration & LUT area
            // Waits three seconds after the flash erase before re-entering SET mode and reading
            // the defaults.
            Thread.sleep(3000);
            device.sendReceive("$S");       //Enter SET Mode
            String confMasterDefault = device.sendComamnd("$a");

            params = CustomConfigurationFile.compareConf(confInterfaceType,confMasterDefault);//get the param which in confInterfaceType but not in confMasterDefault

            Iterator it = params.iterator();
            // Each differing parameter string becomes one "$C" line through writeParam.
            while (it.hasNext()) {
                String parameter = (String)it.next();
                writeParam(device,sb,parameter);
            }
            setCommitUserAs(sb);
            sb.append(";\n");
            sb.append(";------< End >-----------------------");
        } finally {
            // The erase changed the device, so the original interface and each differing parameter
            // (every parameter if the defaults were not read) are sent back, then committed.
            if (params == null) {
                params = CustomConfigurationFile.compareConf(confInterfaceType, "");
            }
            device.sendReceive("$HA" + currentIFTYPE);// Recover Interface
            monitor.setCurrent(LRes.getString("CCF_RESTORE_CONFIG"));
            for(int i = 0; i< params.size(); i++)
            {
                device.sendReceive("$C" + params.get(i)); //Recover parameter
            }
            device.sendReceive("$As");
        }
        return sb.toString();
    }

    private void setHeader(StringBuffer sb) throws Exception {
        Date now = new Date();
        String date = new SimpleDateFormat("M d yyyy H:m").format(now);
        String year = new SimpleDateFormat("yyyy").format(now);

        sb.append(";START OF HEADER\n");
        sb.append(";").append(ARes.getCompanyNameShort());
        sb.append(" Scanner Configuration File\n");
        sb.append(";Config File Format: 0001\n");
        sb.append(";Master Config File: \n");
        sb.append(";Copyright ").append(year).append(" by ").append(ARes.getCompanyNameShort()).append("\n");
        sb.append(";Creation Date: ").append(date).append("\n");
        sb.append(";File created by ").append(System.getProperty("user.name")).append("\n");
        sb.append(";").append(ARes.getVersion()).append("\n");
        sb.append(";\n");
        sb.append(";START OF COMMANDS\n");
        sb.append(";-------< Initialize >-----------------------------\n");
        sb.append("$HA00                 ; Erase Config Flash\n");
        sb.append("$S                    ; Open Service Mode\n");
        sb.append(";\n");
    }

    /**
     * Writes "$C" plus the parameter string and, when its code is known, a comment with name and
     * display value. The code is the first 9 characters for IPTA parameters and the first 4
     * otherwise: "0123XYZ" splits into code "0123" and value "XYZ". Any exception, such as a
     * string too short to split, is swallowed and leaves the command without a comment.
     */
    private void writeParam(DeviceMuseo device,StringBuffer sb,String parameter) {
        sb.append("$C").append(parameter);

        try {
            String paramCode = "";
            if(parameter.startsWith("IPTA"))
            {
                paramCode = parameter.substring(0,9);
            }
            else
            {
                paramCode = parameter.substring(0,4);
            }

            Parameter p = device.currentconf.getParameterByCode(paramCode);
            if (p != null) {
                String value = "";
                if(parameter.startsWith("IPTA"))
                {
                    value = parameter.substring(9);
                }
                else
                {
                    value = parameter.substring(4);
                }
                // The value is set only long enough to render the report and is then put back, so
                // the configuration model keeps its own value.
                String oldValue = p.getActualValue();
                p.setActualValue(value);
                String report = getParamReport(p);

                sb.append("  ;"); sb.append(report);

                p.setActualValue(oldValue);
            }
        } catch (Exception ex) {
        }
        sb.append("\n");
    }

    /**
     * Renders a tab, the localized name and the printable form of the view value; newlines become
     * spaces so the comment stays on one file line.
     */
    private String getParamReport(Parameter param) {
        StringBuffer sb = new StringBuffer(150);

        sb.append("\t");
        sb.append(param.getNameLang());
        sb.append(": ");

        ViewValue vv = param.getActualViewValue();
        String view = vv.getView();
        String viewValue = CharsUtil.get(param.museo).getPrintableString(view);

        sb.append(viewValue);


        String s = sb.toString();
        s = StringUtils.replace(s, "\n", " ");
        return s;
    }

    private void setCommitUserAs(StringBuffer sb) {
        sb.append("$As                 ; Commit Interface Class to user\n");
    }

    /**
     * Lists each field declared in this class by reflection, static ones included, as ";name:
     * value" lines; a field that cannot be read prints a stack trace and is left out.
     */
    @Override
    public String toString()
    {
        StringBuffer sb = new StringBuffer();
        sb.append("CustomConfigurationFile:\n");
        Field fs[] = this.getClass().getDeclaredFields();
        for (int i = 0; i < fs.length; i++) {
            Field f = fs[i];

            try {
                sb.append(";" + f.getName()).append(": ").append(f.get(this)).append("\n");
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return sb.toString();
    }
}
