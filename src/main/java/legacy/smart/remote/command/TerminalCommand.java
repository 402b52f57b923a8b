/*
 * Forwards a device connection's traffic to the remote client as terminal data.
 * getImmediateResponse must run first: when TERMINAL is ON it calls RemoteUtil.puCommand and
 * builds line. startTask then opens that line and attaches logListener, whose events reach the
 * client through addLogString. stopTask detaches the listener again, and all three share line and
 * connection.
 */
package legacy.smart.remote.command;

import java.util.logging.Level;
import java.util.logging.Logger;

import legacy.smart.hhr.connection.Connection;
import legacy.smart.hhr.connection.RxTxLogEventListenerInterface;
import legacy.smart.remote.RemoteUtil;
import legacy.smart.remote.TaskComplete;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Document;

public class TerminalCommand extends RemoteCommand {

    String line = "";
    Connection connection;

    public TerminalCommand(Document document) {
        super(document);
    }

    @Override
    public void startTask(final TaskComplete tc) {
        log.debug("start terminal on " + line);
        try {
            connection = Connection.get(this.line);
            if (connection != null) {
                connection.addLogListener(logListener);
                connection.suspendLog(false);
            }
        } catch (Exception ex) {
            // Failures are only logged; if Connection.get threw or returned null, connection stays
            // null and stopTask skips the removal.
            Logger.getLogger(TerminalCommand.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    @Override
    public void stopTask(final TaskComplete tc) {
        log.debug("stop terminal on " + line);
        if (connection != null) {
            connection.removeLogListener(logListener);
        }
    }

    @Override
    protected String getImmediateResponse() {
        if (StringUtils.equalsIgnoreCase("ON", getValue("TERMINAL"))) {
            RemoteUtil.puCommand(this);
            String conn = getValue("CONNECTION");
            // Serial ports get a full RS232 descriptor: CONNECTION COM3, BAUD 9600, PARITY N,
            // DATABITS 8 and STOPBITS 1 give RS232:COM3:9600:N:8:1. Any other value is used as the
            // line unchanged.
            if (conn.startsWith("COM")) {
                line = "RS232:" + conn + ":" + getValue("BAUD") + ":" + getValue("PARITY") + ":" + getValue("DATABITS") + ":" + getValue("STOPBITS");
            } else {
                line = conn;
            }
        }
        return getStandardImmediateResponse();
    }

    /**
     * Makes each chunk end in a newline before wrapping it in CDATA. chomp strips one trailing
     * line terminator, so if nothing was stripped a newline is added. If only a carriage return
     * was stripped, as with "ok\r", a newline is also appended, giving "ok\r\n".
     */
    protected void addLogString(String text) {
        String s = text;
        String sChomp = StringUtils.chomp(s);
        if (s.equals(sChomp)) {
            s += "\n";
        } else {
            sChomp = s.substring(sChomp.length());
            if (sChomp.indexOf('\n') < 0) {
                s += "\n";
            }
        }
        try {
            String rs = "<" + getCommandName() + ">\n"
                    + "<VALUE>\n<![CDATA["
                    + s
                    + "]]></VALUE>\n"
                    + "</" + getCommandName() + ">";
            try {
                log.debug("send terminalData on " + line);
                RemoteUtil.sendMessage(out, rs);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    protected RxTxLogEventListenerInterface logListener = new RxTxLogEventListenerInterface() {
        @Override
        public void log(byte[] data, int eventType) {
            // Only event types 0 and 2 are forwarded; the bytes are decoded with the platform
            // default charset.
            switch (eventType) {
                case 0:
                    addLogString(new String(data));
                    break;
                case 2:
                    addLogString(new String(data));
                    break;
                default:
                    break;
            }
        }
    };
}
