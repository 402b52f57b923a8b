/*
 * Searches the configured connection lines under the SEARCHFORONE name. It stops at the first line
 * that yields devices, because searchAll stays false.
 */
package legacy.smart.remote.command.search;

import java.util.List;

import legacy.smart.hhr.connection.ConnectionLine;

import org.dom4j.Document;

public class SearchForOneCommand extends SearchCommand {

    public SearchForOneCommand(Document document) {
        super(document);
        setCommandName("SEARCHFORONE");
    }

    protected List getConnectionLines() {
        return ConnectionLine.getConnectionLines();
    }

}
