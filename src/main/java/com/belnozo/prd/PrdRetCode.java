package com.belnozo.prd;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Map;
import java.util.TreeMap;

/**
 <p> Defines return codes used by the library.<br>
 Together with the return codes there is a method that provides the
 whole list of codes and messages.<br>
 The error codes are negative numbers.<br>
 Zero is returned for successful execution.</p>
 */
public class PrdRetCode {
    /** - Success */
    public static final int PRD_ERR_NONE = 0;
    /** - Communication fails */
    public static final int PRD_ERR_CONNECTION = -1;
    /** - No reply received after firmware download */
    public static final int PRD_ERR_FWUP_MISSING_REPLY = -2;
    /** - Firmware download fails */
    public static final int PRD_ERR_FWUP = -3;
    /** - Not in service mode */
    public static final int PRD_ERR_SERVICE_MODE = -4;
    /** - Unknown command */
    public static final int PRD_ERR_UNKOWN_COMMAND = -5;
    /** - Missing firmware version parameter */
    public static final int PRD_ERR_MISSING_PARAMETER = -14;
    /** - One Firwmare parameter is missing */
    public static final int PRD_ERR_BAD_PARAMETERS = -15;
    /** - Generic command parameter ERROR */
    public static final int PRD_ERR_PARM = -100;
    /** - <b>-a</b> action parameter not specified */
    public static final int PRD_ERR_PAR_ACTION = -101;
    /** - <b>-p</b> port parameter not specified */
    public static final int PRD_ERR_PAR_PORT = -102;
    /** - <b>-f</b> file parameter not specified */
    public static final int PRD_ERR_PAR_FILE = -103;
    /** - <b>-b</b> baudrate parameter not valid */
    public static final int PRD_ERR_PAR_BAUDRATE = -104;
    /** - <b>-y</b> parity parameter not valid */
    public static final int PRD_ERR_PAR_PARITY = -105;
    /** - <b>-t</b> bits parameter not valid */
    public static final int PRD_ERR_PAR_DATABITS = -106;
    /** - <b>-q</b> bits parameter not valid */
    public static final int PRD_ERR_PAR_STOPBITS = -107;
    /** - <b>-o</b> section parameter not specified */
    public static final int PRD_ERR_PAR_SECTION = -108;
    /** - <b>-i</b> pid parameter not specified */
    public static final int PRD_ERR_PAR_CHECKPID = -109;
    /** - <b>-w</b> wait parameter not specified */
    public static final int PRD_ERR_PAR_WAIT = -110;
    /** - <b>-o</b> opto parameter not specified */
    public static final int PRD_ERR_PAR_OPTO = -111;
    /** - <b>-x</b> retrys parameter not specified */
    public static final int PRD_ERR_PAR_RETO = -112;
    /** - <b>-n</b> barcode timeout parameter not specified */
    public static final int PRD_ERR_PAR_BCTO = -113;
    /** - <b>-l</b> log parameter not specified */
    public static final int PRD_ERR_PAR_LOG = -114;
    /** - <b>-m</b> message parameter not specified */
    public static final int PRD_ERR_PAR_MESSAGE = -115;
    /** - <b>-e</b> erase message not specified */
    public static final int PRD_ERR_PAR_ERASE = -116;
    /** - <b>-v</b> setif parameter not specified */
    public static final int PRD_ERR_PAR_SETIF = -117;
    /** - <b>-x</b> audio file parameter not specified */
    public static final int PRD_ERR_PAR_AUDIO_NOT_DFX = -118;
    /** - <b>-q</b> port audio parameter not specified */
    public static final int PRD_ERR_PAR_PORT_AUDIO = -119;
    /** - Characters in barcode not decodable by selected optoset */
    public static final int PRD_ERR_OPTO = -1001;
    /** - Device not Found */
    public static final int PRD_ERR_DEVICE_NOT_FOUND = -1002;
    /** - HID Error */
    public static final int PRD_ERR_HID_ERROR = -1003;
    /** - Reset HID Error */
    public static final int PRD_ERR_RESET_DEVICE = -1004;
    /** - Execution Error */
    public static final int PRD_ERR_EXECUTION = -1005;
    /** - Device Communication Error */
    public static final int PRD_ERR_DEVICE_COMMUNICATION = -1006;
    /** - Audio File downlaod */
    public static final int PRD_ERR_AUDIO_DOWNLOAD = -1007;
    /** - Invalid Pid */
    public static final int PRD_ERR_INVALIDPID = -1008;
    /** - Name resource not busy/available  or not accessible */
    public static final int PRD_ERR_COMPORT = -1009;
    
    
    
    /**
     * 	<p>Provides codes list with related messages.</p>
     * 
     * @return map with codes (keys) and messages (values)
     * 
     * @throws IllegalArgumentException
     * @throws SecurityException
     */
    public static Map<Integer, String> returnCode() throws IllegalArgumentException,
            SecurityException {
        // A TreeMap keeps the codes sorted by value, so listings run from PRD_ERR_COMPORT (-1009)
        // up to PRD_ERR_NONE (0). If two constants ever shared a value, put would keep only the
        // name that was read last.
        Map<Integer, String> retCode = new TreeMap<Integer, String>();
        Class<?> c = PrdRetCode.class;
        Field[] fields = c.getDeclaredFields();
        for (int i=0;i<fields.length;i++) {
            Field field = fields[i];
            // Only constants whose names start with "PRD_" and that are final and not private are
            // listed. Any new code must follow that naming to show up here.
            if (field.getName().startsWith("PRD_")) {
                int modifier = field.getModifiers();
                if (Modifier.isFinal(modifier) && !Modifier.isPrivate(modifier)) {
                    try {
                        // use getLong to support fields of all data
                        // types
                        int v = (int) field.getLong(null);
                        // The map stores the constant name, not its javadoc text. For example, -1
                        // maps to "PRD_ERR_CONNECTION". The null target works only because the
                        // fields are static.
                        retCode.put(v, field.getName());
                    } catch (IllegalAccessException e) {
                        // don't need to handle this exception, since
                        // we want to iterate fields
                    }
                }
            }
        }

        return retCode;
    }

    /**
     * <p>Provides codes list as formatted string</p>
     * 
     * @return formatted codes list
     */
    public static String getErrorsCodes() {
        Map<Integer, String> map = returnCode();

        StringBuilder sb = new StringBuilder();
        sb.append("\nreturn codes:\n");
        // Keys come back in ascending order, so a line reads "PRD_ERR_NONE:\t0" and comes last.
        for (Integer v : map.keySet()) {
            String s =map.get(v);
            sb.append(s).append(":\t").append(v).append("\n");
        }
        return sb.toString();
    }

    /**
     * <p>Parse a String representing a decimal integer and return an number
     * rapresentation the value (if not parsable)</p>
     * 
     * @param value
     * @param def
     * @return integer value
     */
    public static int getInt(String value, int def) {
        int ret = def;
        try {
            // Any parse failure returns def. That covers null, "", " 5" (no trimming), "12a" and
            // "2147483648" (out of int range).
            ret = Integer.parseInt(value);
        } catch (Exception ex) {
        }
        return ret;
    }

    /**
     * <p>Parse a String representing a decimal long and return an number
     * rapresentation the value (if not parsable)</p>
     * @param value
     * @param def
     * @return long value
     */
    public static long getLong(String value, long def) {
        long ret = def;
        try {
            // Same rule as getInt, for the long range. "9223372036854775808" returns def.
            ret = Long.parseLong(value);
        } catch (Exception ex) {
        }
        return ret;
    }

    /**
     * <p>Display a user message</p>
     * 
     * @param msg
     */
    public static void printMsg(String msg) {
        System.out.println(msg);
    }
}
