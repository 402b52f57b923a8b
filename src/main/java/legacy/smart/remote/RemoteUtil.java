/*
 * Turns a text protocol of XML messages into command objects and writes replies in the same
 * framing. Incoming text is read from a BufferedReader up to the closing DOCUMENT tag and parsed
 * with dom4j. The name of the first element under the root picks which RemoteCommand subclass is
 * built, and unknown names give a WrongCommand. Outgoing text is wrapped in the XML declaration
 * and DOCUMENT tags before it is written. Built commands can be kept by id in a static map shared
 * by every caller, and a line-based reader and an XML resource loader sit alongside.
 */
package legacy.smart.remote;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringReader;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import legacy.smart.remote.command.ByeCommand;
import legacy.smart.remote.command.ConnectCommand;
import legacy.smart.remote.command.DirectConnectionCommand;
import legacy.smart.remote.command.DisconnectCommand;
import legacy.smart.remote.command.ForceDeviceConnectionCommand;
import legacy.smart.remote.command.InitCommand;
import legacy.smart.remote.command.ListCommportCommand;
import legacy.smart.remote.command.RemoteCommand;
import legacy.smart.remote.command.RestoreDefaultCommand;
import legacy.smart.remote.command.ScanVersionCommand;
import legacy.smart.remote.command.ScannerCommand;
import legacy.smart.remote.command.StatusCommand;
import legacy.smart.remote.command.StopCommand;
import legacy.smart.remote.command.TermCommand;
import legacy.smart.remote.command.TerminalCommand;
import legacy.smart.remote.command.UpgradeFirmwareCommand;
import legacy.smart.remote.command.WrongCommand;
import legacy.smart.remote.command.ccf.ReadCCFCommand;
import legacy.smart.remote.command.ccf.WriteCCFCommand;
import legacy.smart.remote.command.cfg.LoadCfgCommand;
import legacy.smart.remote.command.cfg.ReadCfgCommand;
import legacy.smart.remote.command.cfg.SaveCfgCommand;
import legacy.smart.remote.command.cfg.SendCfgCommand;
import legacy.smart.remote.command.cfg.WriteCfgCommand;
import legacy.smart.remote.command.report.ConfigurationReportCommand;
import legacy.smart.remote.command.report.ModifiedParamsCommand;
import legacy.smart.remote.command.report.NotDefaultParams;
import legacy.smart.remote.command.search.SearchForAllCommand;
import legacy.smart.remote.command.search.SearchForOneCommand;
import legacy.smart.remote.command.search.SearchOnConnectionCommand;
import legacy.smart.swing.JFrameMain;
import legacy.smart.swing.component.monitor.ProgressUtil;
import legacy.smart.util.Base64;
import legacy.smart.util.FileUtil;

import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

public class RemoteUtil {
    static Logger log = LogManager.getLogger("ALADDIN_REMOTE");
    /**
     * Keyed by RemoteCommand.getId(); storing a command whose id is already present replaces the
     * earlier one.
     */
    static Map<String, RemoteCommand> commandMap = new HashMap<String, RemoteCommand>();

    public static final String XML_START = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";
    public static final String DOC_START = "<DOCUMENT>";
    public static final String DOC_END = "</DOCUMENT>";

    /**
     * Single shared monitor that callers can synchronize on; getSynchElabCommand hands out this
     * same instance.
     */
    public static final Object syncObjElabCommand = new Object();
    private static String LOG_PRE = "\n=== XML REMOTE ===\b";

    public static Object getSynchElabCommand() {
        return syncObjElabCommand;
    }

    /**
     * Blocks in readMessage until a full message or the end of the stream, then dispatches the
     * text through getCommand(String).
     */
    public static RemoteCommand getCommand(BufferedReader in) throws Exception {
        String message = RemoteUtil.readMessage(in);
        RemoteCommand rc = RemoteUtil.getCommand(message);
        return rc;
    }

    public static void sendMessage(PrintWriter out, String message) throws Exception {
        // The body is put straight before DOC_END with no separator, so a body that should end on
        // its own line must carry its own trailing newline.
        message = XML_START + "\n" + DOC_START + "\n" + message + DOC_END;
        log.debug(LOG_PRE + "sending message: \n" + message);
        // Locking on the writer keeps each framed message in one println, so replies sent from
        // different threads don't interleave.
        synchronized (out) {
            out.println(message);
        }
    }

    /**
     * Request and reply in one call: it returns only after the peer's next message has arrived and
     * been parsed.
     */
    public static RemoteCommand sendReceiveMessage(BufferedReader in, PrintWriter out, String message)
    throws Exception {
        sendMessage(out, message);
        return RemoteUtil.getCommand(in);
    }

    /**
     * ritorna il commandTo rappresentato dall'xml.
     */
    public static RemoteCommand getCommand(String message) throws Exception {
        // creo l'oggetto commamd
        RemoteCommand rc = new WrongCommand();
        Document document = null;
        try {
            // il messaggio arriva dalla rete: niente entità esterne
            SAXReader saxReader = new SAXReader();
            saxReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            saxReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            saxReader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            document = saxReader.read(new StringReader(message));
        } catch (DocumentException ex) {
            ex.printStackTrace();
            // The parse error is only printed, so malformed XML reaches the caller as the
            // WrongCommand created above rather than as an exception.
            return rc;
        }
        Element root = document.getRootElement();
        // A root with no child nodes, such as an empty DOCUMENT element, carries no command name
        // and stays a WrongCommand.
        if (root.nodeCount() == 0) {
            return rc; // is wron command
        }
        // Only the first child element picks the command type; the whole document is still passed
        // to the chosen constructor. For example, a body of <status>...</status> matches "STATUS"
        // case-insensitively and yields a StatusCommand.
        Element element = root.elementIterator().next();
        String commandType = element.getQualifiedName();
        if (commandType.equalsIgnoreCase("INIT")) {
            rc = new InitCommand(document);
        } else if (commandType.equalsIgnoreCase("BYE")) {
            rc = new ByeCommand(document);
        } else if (commandType.equalsIgnoreCase("TERM")) {
            rc = new TermCommand(document);
        } else if (commandType.equalsIgnoreCase("SCANVERSION") || commandType.equalsIgnoreCase("GETSCANVERSION")) {
            rc = new ScanVersionCommand(document);
        } else if (commandType.equalsIgnoreCase("STATUS")) {
            rc = new StatusCommand(document);
        } else if (commandType.equalsIgnoreCase("LISTCOMMPORTS")) {
            rc = new ListCommportCommand(document);
        } else if (commandType.equalsIgnoreCase("SEARCHONCONNECTION")) {
            rc = new SearchOnConnectionCommand(document);
        } else if (commandType.equalsIgnoreCase("SEARCHFORONE")) {
            rc = new SearchForOneCommand(document);
        } else if (commandType.equalsIgnoreCase("SEARCHFORALL")) {
            rc = new SearchForAllCommand(document);
        } else if (commandType.equalsIgnoreCase("STOPCOMMAND")) {
            rc = new StopCommand(document);
        } else if (commandType.equalsIgnoreCase("CONNECT")) {
            rc = new ConnectCommand(document);
        } else if (commandType.equalsIgnoreCase("DISCONNECT")) {
            rc = new DisconnectCommand(document);
        } else if (commandType.equalsIgnoreCase("RESTOREDEFAULT")) {
            rc = new RestoreDefaultCommand(document);
        } else if (commandType.equalsIgnoreCase("GETCONFIGREPORT")) {
            rc = new ConfigurationReportCommand(document);
        } else if (commandType.equalsIgnoreCase("SENDSCANNERCOMMAND")) {
            rc = new ScannerCommand(document);
        } else if (commandType.equalsIgnoreCase("GETMODIFIEDPARAMS")) {
            rc = new ModifiedParamsCommand(document);
        } else if (commandType.equalsIgnoreCase("GETNONDEFAULTPARAMS")) {
            rc = new NotDefaultParams(document);
        } else if (commandType.equalsIgnoreCase("DEVICEREADCONFIG")) {
            rc = new ReadCfgCommand(document);
        } else if (commandType.equalsIgnoreCase("FILELOADDEVICECONFIG")) {
            rc = new LoadCfgCommand(document);
        } else if (commandType.equalsIgnoreCase("DEVICEWRITECONFIG")) {
            rc = new WriteCfgCommand(document);
        } else if (commandType.equalsIgnoreCase("FILESAVECONFIG")) {
            rc = new SaveCfgCommand(document);
        } else if (commandType.equalsIgnoreCase("SENDCONFIG")) {
            rc = new SendCfgCommand(document);
        } else if (commandType.equalsIgnoreCase("FIRMWAREUPGRADE")) {
            rc = new UpgradeFirmwareCommand(document);
        } else if (commandType.equalsIgnoreCase("TERMINAL")) {
            rc = new TerminalCommand(document);
        } else if (commandType.equalsIgnoreCase("PDFBARCODE")) {
            // non gestito: resta un comando errato
        } else if (commandType.equalsIgnoreCase("FORCECONNECTION")) {
            rc = new ForceDeviceConnectionCommand(document);
        } else if (commandType.equalsIgnoreCase("WRITECCF")) {
            rc = new WriteCCFCommand(document);
        } else if (commandType.equalsIgnoreCase("READCCF")) {
            rc = new ReadCCFCommand(document);
        } else if (commandType.equalsIgnoreCase("DIRECTCONNECTION")) {
            rc = new DirectConnectionCommand(document);
        } else if (commandType.equalsIgnoreCase("HOSTFILEREAD")) {
            // File read is answered inline: the reply is built in getImmediateResponse and no
            // separate command class exists.
            rc =  new RemoteCommand(document){
                public String getImmediateResponse() {
                    try{
                        String filenameReq = getValue("FILENAME");
                        // Only files inside the temp folder are read: the server's own files go there, and a client
                        // fetches a file that READCCF or FILESAVECONFIG wrote for it when it named one there
                        File file = new File(filenameReq).getCanonicalFile();
                        // The canonical form resolves ".." and symbolic links before the test, and
                        // Path.startsWith compares whole name elements, so a path under a sibling
                        // folder whose name merely begins like the temp folder's does not match.
                        if (!file.toPath().startsWith(new File(System.getProperty("java.io.tmpdir")).getCanonicalPath()))
                            return getStandardImmediateResponseNack("FILE ERROR");
                        byte[] bytes = FileUtil.readByteFully(file);
                        String fileBase64 = Base64.encodeBytes(bytes);
                        // The reply has the shape <NAME>, <ACK/>, then the file bytes as Base64
                        // inside a CDATA section in BIN, all closed by </NAME>, with NAME taken
                        // from getCommandName().
                        String response = "<"+getCommandName()+">\n<ACK/>\n<BIN><![CDATA["+fileBase64+"]]></BIN>\n</"+getCommandName()+">";
                        return response;
                    }catch(IOException ex){
                        // Any I/O failure during resolution or reading gives the same NACK text as
                        // a path outside the temp folder.
                        return getStandardImmediateResponseNack("FILE ERROR");
                    }
                }
            };
        }else if (commandType.equalsIgnoreCase("SETVISIBLE")) {
            rc = new RemoteCommand(document){
                public String getImmediateResponse() {
                    String onOffS = getValue("SETVISIBLE");
                    // Only the value "OFF", in any case, hides the window; any other value, and a
                    // null value too, since StringUtils.equalsIgnoreCase accepts null, makes it
                    // visible.
                    boolean onOff =! StringUtils.equalsIgnoreCase("OFF", onOffS);
                    JFrameMain.jf.setVisible(onOff);
                    return getStandardImmediateResponse();
                }
            };
        }else if (commandType.equalsIgnoreCase("SHOWPROGRESSBAR")) {
            rc = new RemoteCommand(document){
                public String getImmediateResponse() {
                    String onOffS = getValue("SHOWPROGRESSBAR");
                    boolean onOff =! StringUtils.equalsIgnoreCase("OFF", onOffS);
                    
                    // Showing is refused while ProgressUtil still reports a last monitor, so a
                    // second monitor is never opened over an existing one.
                    if(onOff){
                        if(ProgressUtil.getLastMonitor()!=null){
                            return getStandardImmediateResponseNack("PROGRESS ALREADY SHOW");
                        }else{
                            ProgressUtil.createModalProgressMonitor();
                        }
                    }else{
                        // Hiding calls ProgressUtil.stop() whether or not a monitor is showing.
                        ProgressUtil.stop();
                    }
                    return getStandardImmediateResponse();
                }
            };
        }
        // Names that match no branch, PDFBARCODE among them, come back as the WrongCommand created
        // at the start.
        return rc;
    }
    
    /**
     * Reads one character per call into the first slot of the buffer and appends it, stopping once
     * the text ends with DOC_END. It returns the trimmed text, a partial message if the stream
     * ends early, or null if the stream ends before any character arrives.
     */
    public static String readMessage(BufferedReader in) throws Exception {
        char[] buffer = new char[1024];
        int bufferLength = 0;
        String text = null;
        StringBuffer textBuffer = null;
        while(bufferLength!=-1){
            bufferLength = in.read(buffer, 0, 1); // one char at a time: what follows DOC_END stays for the next message
            if(bufferLength==-1)
                continue;
            if(textBuffer==null){
                textBuffer = new StringBuffer(new String(buffer, 0, bufferLength));
            }else{
                textBuffer.append(new String(buffer, 0, bufferLength));
            }
            
            // Only the tail is searched, and the match is case-sensitive. For example, at a length
            // of 200 the search starts at 189 (DOC_END is 11 characters), so a closing tag in the
            // middle of the text can't end the read.
            if (textBuffer.indexOf(DOC_END, textBuffer.length() - DOC_END.length()) != -1) {
                break;
            }
        }
        // textBuffer is still null only when the first read already hit the end of the stream.
        if (textBuffer != null)
            text = textBuffer.toString().trim();
        log.debug(LOG_PRE + "receive message: \n" + text);
        return text;
    }
    
    /**
     * ritorna il messaggio xml che é arrivato nello stram d'ingresso in.
     */
    public static String _readMessage(BufferedReader in) throws Exception {
        // Line-based reader: it holds the reader's lock for the whole message, skips lines until
        // one contains the XML declaration, then appends lines until one contains DOC_END, both
        // matched case-insensitively. Lines are joined without newlines.
        log.debug("start read a message");
        StringBuffer sb = new StringBuffer();
        synchronized (in) {
            boolean end = false;
            boolean startMessage = false;
            while (!end) {
                // ...attendo l'arrivo di un messaggio
                String inputLine = in.readLine();
                // A null line is treated as "nothing yet": the thread sleeps 250 ms and polls
                // again instead of returning.
                if(inputLine==null){
                    try {
                        Thread.sleep(250);
                    } catch (InterruptedException ex) {
                        ex.printStackTrace();
                    }
                    continue;
                }
                if (!startMessage) {
                    // The line holding the declaration is kept whole, text before the declaration
                    // included.
                    int index = inputLine.toUpperCase().indexOf(XML_START.toUpperCase());
                    if (index >= 0) {
                        startMessage = true;
                        sb.append(inputLine);
                    }
                    continue;
                }
                sb.append(inputLine);
                if (inputLine.toUpperCase().indexOf(DOC_END.toUpperCase()) >= 0) {
                    end = true;
                }
            }
        }
        log.debug("read a message:\n " + sb.toString());
        return sb.toString().trim();
    }

    /**
     * ritorna il command avente l'id passato come parametro,
     * null se non esiste nessun comando
     */
    public static RemoteCommand getCommandById(String id) {
        // Returns null when no command with this id has been stored, or after it was removed.
        return commandMap.get(id);
    }

    /** questo memorizza il comando in appositi hashmap */
    public static void puCommand(RemoteCommand rc) {
        // Stored under its current id, so the id must already be set before this call for a later
        // getCommandById to find it.
        commandMap.put(rc.getId(), rc);
    }

    public static void removeCommand( RemoteCommand rc ) {
        // Removes by the command's current id; if that id changed after storing, a command stored
        // under another id stays in the map.
        commandMap.remove( rc.getId() );
    }

    /**
     * Recupera il documento XML.
     */
    public static String getDocumentString(String xml) throws Exception {
        // A name is looked up on the context class loader's classpath first, and treated as a file
        // path, relative to the working directory, only when no such resource exists.
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        URL url = loader.getResource(xml);
        if (url == null) {
            url = new File(xml).toURI().toURL();
        }
        SAXReader reader = new SAXReader();
        Document document;
        document = reader.read(url);
        // Only the root element is serialized, so the XML declaration of the source file is not
        // part of the returned string.
        return document.getRootElement().asXML();

    }

}
