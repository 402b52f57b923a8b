/*
 * Builds and edits colon-separated connection lines of the form
 * name:port:baud:parity:databits:stopbits, and produces the list of lines a user can choose from.
 * readParamList loads candidate values from the DeviceDetection.properties resource and from the
 * detected serial ports into static arrays and into paramList, whose positions match the field
 * index constants. getConnectionLines combines the configured lines with generated RS232 lines for
 * each port. expandLines then replaces each "?" field with every candidate for that position, and
 * a LinkedHashSet drops duplicates while keeping order. All callers share this static state, so
 * readParamList must run before changeSpeed or the expansion helpers.
 */
package legacy.smart.hhr.connection;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import legacy.smart.hhr.connection.serial.HHRSerialUtility;
import legacy.smart.hhr.connection.socket.NP40ProtocolParameter;
import legacy.smart.util.SmartUtil;

import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ConnectionLine {

    static Logger log = LogManager.getLogger(ConnectionLine.class.getName());
    /**
     * Field positions in a split connection line, matching the positions of the candidate arrays
     * in paramList.
     */
    public static int CONN_NAME = 0;
    public static int COM = 1;
    public static int BAUDRATE = 2;
    public static int PARITY = 3;
    public static int DATABIT = 4;
    public static int STOPBIT = 5;
    /**
     * Reloaded by each readParamList call; getArray needs it loaded.
     */
    private static Properties props = null;
    private static String[] connections;
    public static String[] connNames = {"USB BULK", "RS232"};
    public static String[] portNames;
    public static String[] baudRate;
    public static String[] parity;
    public static String[] dataBit;
    public static String[] stopBit;
    /**
     * Candidate arrays in field-index order, rebuilt by readParamList.
     */
    private static List paramList = new ArrayList();

    /**
     * name
     *
     * @param connectionLine
     * @return
     */
    public static String getPortName(String connectionLine) {
        // Offline and USB bulk lines have no port field, so the whole line is returned.
        if (connectionLine.equals(ConnectionOffline.CONN_NAME)) {
            return connectionLine;
        } else if (connectionLine.equals("USB BULK")) {
            return connectionLine;
        } else if (connectionLine.startsWith("ETHERNET")) {
            // ETHERNET lines give their second and third fields rejoined, e.g. ETHERNET:a:b gives
            // a:b.
            String[] lineParam = splitConnectionLine(connectionLine);
            return lineParam[1] + ":" + lineParam[2];
        } else if (connectionLine.startsWith("NP40")) {
            // NP40 lines are split without trimming; the second field builds an
            // NP40ProtocolParameter whose IPaddr is returned.
            String[] lineParam = connectionLine.split(":");
            System.out.println("lineParam: " + lineParam[0] + " <--> " + lineParam[1]);
            NP40ProtocolParameter module = new NP40ProtocolParameter(lineParam[1]);
            System.out.println("module.IPaddr: " + module.IPaddr);
            return module.IPaddr;
        }

        // Other lines give field 1, e.g. COM3 for RS232:COM3:9600:N:8:1.
        String[] lineParam = splitConnectionLine(connectionLine);
        return lineParam[COM];
    }

    /**
     * speed
     *
     * @param connectionLine
     * @return
     */
    public static String getSpeed(String connectionLine) {
        if (connectionLine.equals(ConnectionOffline.CONN_NAME)) {
            return connectionLine;
        } else if (connectionLine.equals("USB BULK")) {
            return connectionLine;
        }
        // Other lines give field 2, e.g. 9600 for RS232:COM3:9600:N:8:1.
        String[] lineParam = splitConnectionLine(connectionLine);
        return lineParam[BAUDRATE];
    }

    /**
     * array
     *
     * @param name
     * @return
     */
    private static String[] getArray(String name) {
        // Null, not an empty array, stands for a missing, blank or empty property.
        String text = props.getProperty(name);
        String[] array = null;
        if (text != null && text.trim().length() > 0) {
            array = SmartUtil.splitAndTrim(text, ",");
            if (array.length == 0) {
                array = null;
            }
        }
        return array;
    }

    /**
     * splits a connection line on ':'
     *
     * @param connectionLine
     * @return
     */
    public static String[] splitConnectionLine(String connectionLine) {
        String[] param = SmartUtil.splitAndTrim(connectionLine, ":");
        return param;
    }

    /**
     * parameter
     *
     * @param connectionLine
     * @param index_name
     * @return
     */
    public static String getParameter(String connectionLine, int index_name) {
        String[] param = splitConnectionLine(connectionLine);
        // Too few fields give an empty string instead of an index error.
        if (param.length > index_name) {
            return param[index_name];
        } else {
            return "";
        }
    }

    /**
     * lines
     *
     * @param param
     * @return
     */
    private static String makeLine(String[] param) {
        String line = StringUtils.join(param, ":");
        return line;
    }

    /**
     * lines
     *
     * @return
     */
    public static List getConnectionLines() {
        // Same as passing null: no line is moved to the top.
        return getConnectionLines(null);
    }

    /**
     * museo line service
     *
     * @param connectionLine
     * @return
     */
    public static String setMuseoService(String connectionLine) {
        String[] lineParam = splitConnectionLine(connectionLine);
        // Only lines with six or more fields are forced to 115200 N 8 1; shorter ones are rejoined
        // unchanged.
        if (lineParam.length >= 6) {
            lineParam[BAUDRATE] = "115200";
            lineParam[PARITY] = "N";
            lineParam[DATABIT] = "8";
            lineParam[STOPBIT] = "1";
        }
        return makeLine(lineParam);
    }

    /**
     * change speed config line
     *
     * @param connectionLine
     * @param speed value
     * @return
     */
    public static String setSpeed(String connectionLine, String speed) {
        String[] lineParam = splitConnectionLine(connectionLine);
        // Needs at least three fields.
        lineParam[2] = speed;
        return makeLine(lineParam);
    }

    /**
     * change speed config line
     *
     * @param connectionLine
     * @return
     */
    public static String changeSpeed(String connectionLine) {
        String[] lineParam = splitConnectionLine(connectionLine);
        String actualSpeed = lineParam[2];
        // Takes the first configured rate that differs from the current one: with baudRate
        // 9600,115200, 9600 becomes 115200 and 115200 becomes 9600. Needs readParamList to have
        // loaded baudRate.
        for (int i = 0; i < baudRate.length; i++) {
            if (!baudRate[i].equals(actualSpeed)) {
                lineParam[2] = baudRate[i];
                break;
            }
        }
        return makeLine(lineParam);
    }

    /**
     * lines List
     *
     * @param connetionFirst line to put on top list
     * @return
     */
    public static List getConnectionLines(String connetionFirst) {
        // Reloads properties and ports on every call, so the list follows the current
        // configuration.
        readParamList();
        // Copied because the Arrays.asList view cannot grow; add(1, ...) needs at least one
        // configured line.
        List originalLines = new ArrayList(Arrays.asList(connections));
        // insert available serial ports
        for (int i = portNames.length - 1; i >= 0; i--) {
            String line115200 = "RS232:" + portNames[i] + ":115200:N:8:1";
            originalLines.add(1, line115200);
            String line9600 = "RS232:" + portNames[i] + ":9600:N:8:1";
            originalLines.add(1, line9600);
        }
        // ethernet line ?
        if (connetionFirst != null) {
            // An ETHERNET line always goes on top; others only when their port matches a detected
            // port, ignoring case.
            if (connetionFirst.startsWith("ETHERNET")) {
                originalLines.add(0, connetionFirst);
            } else {
                String connetionFirstPort = getPortName(connetionFirst);
                for (int i = portNames.length - 1; i >= 0; i--) {
                    if (portNames[i].equalsIgnoreCase(connetionFirstPort)) {
                        originalLines.add(0, connetionFirst);
                    }
                }
            }
        }
        //autoreplace masks
        List allLine = new ArrayList();
        allLine.addAll(expandLines(originalLines));
        // erase duplicates
        Set l = new LinkedHashSet(allLine);
        List returnList = new ArrayList();
        returnList.addAll(l);
        return returnList;
    }

    /**
     * sub values
     */
    public static void readParamList() {
        // Any failure is only printed; fields assigned before it keep their new values, the rest
        // keep their old ones.
        try {
            props = new Properties();
            ClassLoader loader = Thread.currentThread().getContextClassLoader();
            InputStream is = loader.getResourceAsStream("resource/DeviceDetection.properties");
            props.load(is);

            portNames = HHRSerialUtility.getPortNames();

            baudRate = getArray("baudRate");
            parity = getArray("parity");
            dataBit = getArray("dataBit");
            stopBit = getArray("stopBit");
            connections = getArray("connection");

            // load available values
            paramList.clear();
            // Must follow the field index constants, since getParamSub(i) returns the candidates
            // for field i.
            paramList.add(connNames);
            paramList.add(portNames);
            paramList.add(baudRate);
            paramList.add(parity);
            paramList.add(dataBit);
            paramList.add(stopBit);

        } catch (Exception ex) {
            ex.printStackTrace();
            System.out.println("\n---------->> "+ ex.toString());
        }
    }

    /**
     * first replacemant
     *
     * @param param
     * @return
     */
    private static int getFirstReplace(String[] param) {
        // Returns the index of the first field that is exactly "?", or -1 when there is none.
        for (int i = 0; i < param.length; i++) {
            if (param[i].equals("?")) {
                return i;
            }
        }
        return -1;
    }

    public static String[] getParamSub(int paramType) {
        String[] paramToSub = (String[]) paramList.get(paramType);
        return paramToSub;
    }

    /**
     * it replaces autosub on a mask
     *
     * @param line
     * @param paramType
     * @param i_param
     */
    private static String[] replace(String line, int paramType, int i_param) {
        // Re-splits the line so each candidate gets a fresh array.
        String[] lineParam = splitConnectionLine(line);
        String[] paramToSub = getParamSub(paramType);
        lineParam[paramType] = paramToSub[i_param];
        return lineParam;
    }

    /**
     * replaces last auto values
     *
     * @param param
     * @return
     */
    private static String[] finish(String[] param) {
        // Each remaining "?" takes the first candidate of its field.
        for (int i = 0; i < param.length; i++) {
            if (param[i].equals("?")) {
                String[] paramToSub = getParamSub(i);
                param[i] = paramToSub[0];
            }
        }
        return param;
    }

    /**
     * replaces connection line on a mask (COM, baudrate, ecc.)
     *
     * @param line
     * @return
     */
    private static List expandLine(String line) {
        List lines = new ArrayList();
        String[] param = splitConnectionLine(line);

        // A "?" in the name field gives 0 and is left unexpanded.
        int i = getFirstReplace(param);
        if (i > 0) {
            List otherLines = new ArrayList();
            String[] paramToSub = getParamSub(i);
            // For each candidate, a line still holding "?" is saved for the next pass, and a copy
            // finished with first candidates is emitted. The saved line must be built before
            // finish overwrites the shared array. With ports COM1,COM2 and 9600 listed first,
            // RS232:?:?:N:8:1 yields COM1 and COM2 at 9600 now, and RS232:COM1:?:N:8:1 and
            // RS232:COM2:?:N:8:1 for later.
            for (int j = 0; j < paramToSub.length; j++) {
                String[] newParam = replace(line, i, j);
                String otherLineS = makeLine(newParam);
                if (otherLineS.indexOf("?") > 0) {
                    otherLines.add(otherLineS);
                }

                newParam = finish(newParam);
                String newLine = makeLine(newParam);
                lines.add(newLine);
            }
            // Finished lines come first, partly filled ones after.
            lines.addAll(otherLines);
        } else {
            lines.add(line);
        }
        return lines;
    }

    /**
     * replaces connection line on masks (COM, baudrate, ecc.)
     *
     * @param lines
     * @return
     */
    private static List expandLines(List lines) {
        List returnLine = new ArrayList();

        for (Iterator it = lines.iterator(); it.hasNext();) {
            String line = (String) it.next();
            if (line.indexOf("?") > 0) {
                returnLine.addAll(expandLine(line));
            } else {
                returnLine.add(line);
            }
        }
        // replace again if necessary
        boolean toExpand = false;
        // Passes repeat until no line holds "?" after its first character.
        for (Iterator it = returnLine.iterator(); it.hasNext();) {
            String line = (String) it.next();
            if (line.indexOf("?") > 0) {
                toExpand = true;
                break;
            }
        }
        if (toExpand) {
            return expandLines(returnLine);
        } else {
            return returnLine;
        }
    }

    /**
     * @param args the command line arguments
     */
    public static void main(String[] args) throws Exception {
        // Prints the expanded list, one line per row.
        List originalLines = getConnectionLines();
        for (Iterator it = originalLines.iterator(); it.hasNext();) {
            String line = (String) it.next();
            System.out.println(line);
        }
    }
}
