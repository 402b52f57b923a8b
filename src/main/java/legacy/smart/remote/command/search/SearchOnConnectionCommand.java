/*
 * Searches only the connection named in the request. A CONNECTION value starting with "COM"
 * becomes an RS232 line built from the BAUD, PARITY, DATABITS and STOPBITS values, joined with
 * colons. Any other value is passed on unchanged as the single line.
 */
package legacy.smart.remote.command.search;

import java.util.ArrayList;
import java.util.List;

import org.dom4j.Document;

public class SearchOnConnectionCommand extends SearchCommand {

    public SearchOnConnectionCommand(Document document) {
        super(document);
        setCommandName("SEARCHONCONNECTION");
    }

    protected List getConnectionLines() {
        List lines = new ArrayList();
        String conn = getValue("CONNECTION");
        String line;
        if (conn.startsWith("COM")) {
            line = "RS232:" + conn + ":" + getValue("BAUD") + ":" + getValue("PARITY") + ":" + getValue("DATABITS") + ":"
                    + getValue("STOPBITS");
        } else {
            line = conn;
        }
        lines.add(line);

        return lines;
    }

}
