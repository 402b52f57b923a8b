/*
 * Searches every configured connection line under the SEARCHFORALL name. Because searchAll is set,
 * it keeps scanning after a hit so that devices on all free ports are collected.
 */
package legacy.smart.remote.command.search;

import java.util.List;

import legacy.smart.hhr.connection.ConnectionLine;

import org.dom4j.Document;

public class SearchForAllCommand extends SearchCommand {

    public SearchForAllCommand(Document document) {
        super(document);
        setCommandName("SEARCHFORALL");
        searchAll = true;
    }

    protected List getConnectionLines() {
        return ConnectionLine.getConnectionLines();
    }

}
