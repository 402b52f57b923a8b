/*
 * Connects to a command server on the local machine and drives a connected device through tagged
 * text requests, reading each reply as a RemoteCommand through RemoteUtil. init must run first: it
 * opens the socket, reader and writer that every later request shares, and stores the session id
 * that bye and configReport send back. Most methods build one request, send it with
 * sendReceiveMessage, and for long-running commands read a second, final reply with getCommand.
 * Firmware upgrade from a file and search-for-all instead poll with STATUS requests keyed by the
 * request id of the first reply. bye closes the connection, so it must come last.
 */
package legacy.smart.remote.client;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.net.UnknownHostException;

import legacy.smart.remote.RemoteUtil;
import legacy.smart.remote.command.InitCommand;
import legacy.smart.remote.command.RemoteCommand;
import legacy.smart.remote.command.search.SearchForAllCommand;
import legacy.smart.util.ARes;
import legacy.smart.util.FileUtil;

public class AladdinClient {

    private Socket kkSocket = null;
    private PrintWriter out = null;
    private BufferedReader in = null;
    private String sessionId = null;
    /**
     * Holds the first reply (the acknowledgement) of commands that answer twice.
     */
    private RemoteCommand rc1;
    /**
     * Holds the latest reply; nearly every method, status included, overwrites it.
     */
    private RemoteCommand rc;
    private volatile boolean go = false;
    
    /**
     * Demonstration run: open a session, turn the progress bar on, upgrade the application block
     * on COM1 from a descriptor file sent as a stream, then close the session.
     */
    public static void main(String[] args) throws Exception {
        
		String fileccfWrite = "C:\\Documents and Settings\\jdoe\\Documenti\\Aladdin\\Americani\\R96-9479.txt";

        String fileDfw = "C:\\Documents and Settings\\jdoe\\Documenti\\Aladdin\\Americani\\R96-9561.dfw";
        String fileDfw2 = "c:\\documents and settings\\jdoe\\documenti\\aladdin\\columbus\\HPA-0037.dfw";

        String xmlFileDirectConnect = "c:\\documents and settings\\jdoe\\documenti\\aladdin\\americani\\config_BC40x0-BT-BASE-CHARGER_R96-9470.xml";
		String remoteFirmware = "C:\\Documents and Settings\\jdoe\\Documenti\\Aladdin\\remoteFirmware\\remoteFirmware.xml";
		String remoteFirmwareDfw = "C:\\Documents and Settings\\jdoe\\Documenti\\Aladdin\\remoteFirmware\\CCA-0075.dfw";

        RemoteCommand rc;
        AladdinClient ac = new AladdinClient();
        ac.init();
        
rc = ac.showprogessbar("ON");
System.out.println(rc);

        String stream = null;
        
        
		stream = FileUtil.readFully(remoteFirmwareDfw);
		
		// Everything before the descriptor marker is dropped; if the marker is absent, indexOf
		// gives -1 and substring throws StringIndexOutOfBoundsException.
		int index = stream.indexOf("<!--DATALOGIC FW DESCRIPTOR VER. 1.0-->");
		stream = stream.substring(index);
        
        
        
        rc = ac.upgradeFirmwareStream(stream, "APPLICATION", "COM1");
      System.out.println(rc);
        
ac.bye();
System.exit(0);

    }
    
    /**
     * Returns whatever reply the most recent call stored in rc.
     */
    public RemoteCommand getRC( ){
    
	return rc;
    }

    /**
     * Returns the acknowledgement stored by the most recent two-reply command.
     */
    public RemoteCommand getRC1( ){
        
       	return rc1;
    }
    
    
    
    /**
     * Reads the port from the "remotePort" resource, defaulting to 4440, and ends the whole
     * process with status 1 instead of throwing if the connection fails. It then sends INIT and
     * keeps the SESSIONID of the reply.
     */
    public  RemoteCommand init() throws Exception {
          try {
	int port = ARes.getInt("remotePort", 4440);
            kkSocket = new Socket("localhost", port); //open the connection
            // Auto-flush makes each println reach the server at once, which sendReceiveMessage
            // needs before it waits for a reply.
            out = new PrintWriter(kkSocket.getOutputStream(), true);
            in = new BufferedReader(new InputStreamReader(
                    kkSocket.getInputStream()));
        } catch (UnknownHostException e) {
            System.err.println("Don't know about host: localhost.");
            System.exit(1);
        } catch (IOException e) {
            System.err.println("Couldn't get I/O for the connection to: localhost.");
            System.exit(1);
        }
        
        String init = "<INIT>\nFactoryuser</INIT>\n";
      rc =   RemoteUtil.sendReceiveMessage(in, out, init);
   
    	// With any other reply type sessionId stays null, and bye and configReport then send the
    	// text "null".
    	if(rc instanceof InitCommand){
    	    InitCommand ic = (InitCommand)rc;
    	    setSessionId(ic.getValue("SESSIONID"));
    	}
        
	return rc ;       
    }
    
    public RemoteCommand messageSbagliato(String onFoff )throws Exception{
    String message = "<WRONWW>" + onFoff +"</WWWWRONG>>>>\n";
    message=null;
    
    	rc1 = RemoteUtil.sendReceiveMessage(in, out, message);
	return rc1;       
    }
    
    /**
     * Serial settings are fixed at 9600 baud, no parity, 8 data bits, 1 stop bit; port and the
     * configuration file path go into the request verbatim. Only one reply is read.
     */
    public RemoteCommand directConnection( String port, String xml )throws Exception{
        String search="<DIRECTCONNECTION>\n"+
                "<CONNECTION>\n"+
                port +
                "\n</CONNECTION>\n"+
                "<TYPE value=\"SERIAL\">\n"+
                "<BAUD>\n"+
                "9600"+
                "</BAUD>\n"+
                "<PARITY>\n"+
                "N"+
                "</PARITY>\n"+
                "<DATABITS>\n"+
                "8"+
                "</DATABITS>\n"+
                "<STOPBITS>\n"+
                "1"+
                "</STOPBITS>\n"+
                "</TYPE>\n"+
                "<CONFIGFILE>\n"+
                xml+"</CONFIGFILE>\n"+
                "</DIRECTCONNECTION>";
        
     	rc = RemoteUtil.sendReceiveMessage(in, out, search);	
       return rc;
    }
    
    /**
     * Two replies arrive: the acknowledgement, printed and kept in rc1, then the result read with
     * getCommand. Skipping the second read would leave that reply to be taken by the next request.
     */
    public  RemoteCommand readCCF(String file)throws Exception{
    String message =
    "<READCCF>\n"  +
    "<FILENAME>\n"   +
    file    +
    "</FILENAME>\n"  +
    "</READCCF>\n";
    
    	rc1 = RemoteUtil.sendReceiveMessage(in, out, message);
    	System.out.println(rc1);
    
    	rc = RemoteUtil.getCommand(in);
   
	return rc;       
    }
    
    /**
     * onFoff is sent as the tag body, for example "ON" as main uses it; one reply.
     */
    public  RemoteCommand showprogessbar(String onFoff)throws Exception{
    String message = "<SHOWPROGRESSBAR>" + onFoff +"</SHOWPROGRESSBAR>>\n";
    
    	rc1 = RemoteUtil.sendReceiveMessage(in, out, message);
	return rc1;       
    }

    public  RemoteCommand writeCCF(String file)throws Exception{
    String message = "<WRITECCF>\n"  +
    "<FILENAME>\n"   + 
    file    +
    "</FILENAME>\n"  +
    "</WRITECCF>\n";
    
    	rc1 = RemoteUtil.sendReceiveMessage(in, out, message);
    	System.out.println(rc1);
    
    	rc = RemoteUtil.getCommand(in);
	return rc;       
    }
    
    /**
     * The connection is fixed to COM1; Boolean.toString upper-cased gives TRUE or FALSE, and a
     * null argument throws NullPointerException.
     */
    public  RemoteCommand forceDeviceConfig(Boolean deleteconfig)throws Exception{
    String message ="<FORCECONNECTION>\n"   +
    "<CONNECTION>\n"   +
    "COM1</CONNECTION>\n"   +
    "<DELETECONFIG>\n"   + 
     deleteconfig.toString().toUpperCase()    +
    "</DELETECONFIG>\n"  +
    "</FORCECONNECTION>\n";
    
    	rc1 = RemoteUtil.sendReceiveMessage(in, out, message);
    	System.out.println(rc1);
    
    	rc = RemoteUtil.getCommand(in);
	return rc;       
    }
   
    /**
     * Sends the stored session id, then closes the writer, reader and socket; no request can
     * follow on this instance. A failure while closing is printed, not thrown.
     */
    public  RemoteCommand bye()throws Exception{
    String bye ="<BYE>\n"+ 
    "<SESSIONID>\n"   + 
    sessionId+
    "</SESSIONID>\n"  +
    "</BYE>\n";
        rc = RemoteUtil.sendReceiveMessage(in, out,   bye);
        
        try {
	    out.close();
	    in.close();
        kkSocket.close();
	    
	} catch (IOException ex) {
	    ex.printStackTrace();
	}
	return rc;

    }
    public  RemoteCommand termCommand()throws Exception{
    String message = "<TERM></TERM>";
    	rc = RemoteUtil.sendReceiveMessage(in, out, message);
	return rc;       
    }
    
    public RemoteCommand scannerCommandNull( String cmd )throws Exception{
        
        String message="<SENDSCANNERCOMMAND>\n"+
                cmd + "</SENDSCANNERCOMMAND>\n";
        rc1 = RemoteUtil.sendReceiveMessage(in, out, null);
      rc = RemoteUtil.getCommand(in);
      
      return rc;
    }    
    
    /**
     * cmd is inserted verbatim between the tags; two replies are read, the final one returned.
     */
    public RemoteCommand scannerCommand( String cmd )throws Exception{
        
        String message="<SENDSCANNERCOMMAND>\n"+
                cmd + "</SENDSCANNERCOMMAND>\n";
        rc1 = RemoteUtil.sendReceiveMessage(in, out, message);
      rc = RemoteUtil.getCommand(in);
      
      return rc;
    }
    
    /**
     * Depends on the session id stored by init.
     */
    public RemoteCommand configReport( )throws Exception{
        
        String message="<GETCONFIGREPORT>\n"+
        "<SESSIONID>\n"+
        sessionId +
        "</SESSIONID>\n"+
        "</GETCONFIGREPORT>\n";
        rc = RemoteUtil.sendReceiveMessage(in, out, message);
      
      return rc;
    }
    
    public RemoteCommand readConfig( )throws Exception{
        
        String message="<DEVICEREADCONFIG/>";
        rc1 = RemoteUtil.sendReceiveMessage(in, out, message);      
      rc = RemoteUtil.getCommand(in);
      
      return rc;
    }
    
    /**
     * The acknowledgement's request id drives STATUS polling every 500 ms until a reply has no
     * NAMEDSTATUS (the final reply came first) or NAMEDSTATUS holds the error marker. The isUsbCom
     * and block values are sent verbatim.
     */
    public RemoteCommand upgradeFirmwareFile( String file, String block, String port, String isUsbCom )throws Exception{
        
        String message="<FIRMWAREUPGRADE>\n"+
        "<FILEFORMAT>\n"+
        "XML\n"+ 
        "<FILENAME>\n"+
        file +
        "</FILENAME>\n"+
        "</FILEFORMAT>\n" +
        "<CONNECTION>\n"+
        port +
        "</CONNECTION>\n"+
        "<IS_USB_COM>\n" + 
        isUsbCom+
        "</IS_USB_COM>\n"+
        "<CHECKPID>\n"+
        "FALSE "+
        "</CHECKPID>\n"+
        "<BLOCK>\n"+
        block+
        "</BLOCK>\n"+
        "</FIRMWAREUPGRADE>\n";
        rc1 = RemoteUtil.sendReceiveMessage(in, out, message);
        
	System.out.println("RC1");
        System.out.println(rc1);
        
	go=true;
	String id = rc1.getIdRequest();

    	// poll the command status until it is no longer reported
    	try {
    	    while (true) {
        		
    		// status also writes its reply into rc.
    		RemoteCommand rs = status(id);
    
    		String st = rs.getValue("NAMEDSTATUS");
    		if (st == null) {
    		    // the final reply came in place of this STATUS reply, which follows it
    		    RemoteUtil.getCommand(in);
    		    // The pending STATUS reply is read and discarded so the stream stays aligned for
    		    // the next request.
    		    return rc = rs;
    		} else if (st.contains("COMMANDID_ERRROR")) {
    		    break;
    		}
    
    		Thread.sleep(500);
    	    }
    	} catch (Exception ex) {
    	    ex.printStackTrace();
    	}
    	// Reached after the error marker or a failure while polling; the next reply is taken as
    	// the result.
    	rc = RemoteUtil.getCommand(in);
        
      
      return rc;
    }
    
    
    /**
     * The whole descriptor text goes inside STREAM verbatim; the acknowledgement goes to rc1 and
     * the final reply is returned.
     */
    public RemoteCommand upgradeFirmwareStream( String stream, String block, String port )throws Exception{
        String message="<FIRMWAREUPGRADE>\n"+
        "<FILEFORMAT>\n"+
        "XML\n"+
        "<STREAM>\n"+
        stream +
        "</STREAM>\n"+
        "</FILEFORMAT>\n" +

        "<CONNECTION>\n"+
        port +
        "</CONNECTION>\n"+
        "</FIRMWAREUPGRADE>\n";
        
        
            rc1 = RemoteUtil.sendReceiveMessage(in, out, message);
         rc = RemoteUtil.getCommand(in);
          
      return rc;
    }
    
    
    /**
     * Writes the message as is; locking the writer keeps lines written from other threads from
     * interleaving. Reads exactly one reply, so it suits only single-reply requests.
     */
    public RemoteCommand sendMessage(String message )throws Exception{
      synchronized (out){
      out.println(message);
      }
     rc = RemoteUtil.getCommand(in); 
     return rc;
    }
    
    /**
     * Returns the single reply from rc1 and leaves rc unchanged.
     */
    public  RemoteCommand writeConfigFile(String file)throws Exception{
        String message="<DEVICEWRITECONFIG>\n"+
        "<FILEFORMAT>\n"+ 
        "XML\n"+
        "<FILENAME>\n" +
        file +
        "</FILENAME>\n"+
        "</FILEFORMAT>\n"+                  
        "</DEVICEWRITECONFIG>\n";
           rc1 = RemoteUtil.sendReceiveMessage(in, out, message);
           return rc1;

    
    }
    
    /**
     * Same request as writeConfigFile but with the configuration embedded as a stream; rc is left
     * unchanged.
     */
    public  RemoteCommand writeConfig(String stream)throws Exception{
        String message="<DEVICEWRITECONFIG>\n"+
        "<FILEFORMAT>\n"+ 
        "XML\n"+
        "<STREAM>\n" +
        stream +
        "</STREAM>\n"+
        "</FILEFORMAT>\n"+                  
        "</DEVICEWRITECONFIG>\n";

           rc1 = RemoteUtil.sendReceiveMessage(in, out, message);
           return rc1;
    }
    
    
    /**
     * Two replies: the acknowledgement in rc1, then the returned result.
     */
    public  RemoteCommand loadConfig(String filename)throws Exception{
        
        String message="<FILELOADDEVICECONFIG>\n<FILENAME>\n"+filename+"</FILENAME>\n</FILELOADDEVICECONFIG>\n";
       
     	rc1 = RemoteUtil.sendReceiveMessage(in, out, message);
	rc = RemoteUtil.getCommand(in);
	return rc;
    }
    
    public RemoteCommand restoreDefault( )throws Exception{
        String scanVersion = "<RESTOREDEFAULT/>";
        rc = RemoteUtil.sendReceiveMessage(in, out, scanVersion);
        
	return rc;
   }
   /**
    * The device name comes from the caller verbatim; one reply.
    */
   public RemoteCommand connect( String device )throws Exception{
        String connect="<CONNECT>\n" +
                        "<DEVICENAME>\n"+
                        device +
                        "</DEVICENAME>\n"+
                        "</CONNECT>\n";
        
        
        rc = RemoteUtil.sendReceiveMessage(in, out, connect);
	return rc;
    }
   
   /**
    * rc must already hold a reply from an earlier call, or the first line throws
    * NullPointerException.
    */
   public RemoteCommand disconnect( )throws Exception{
  
       rc.getValue("ITEM");
	   
       String connect="<DISCONNECT>\n" +
                 "</DISCONNECT>\n";
        
        
        rc = RemoteUtil.sendReceiveMessage(in, out, connect);
	return rc;
    }
    
    
    public RemoteCommand searchOne( )throws Exception{
        
        String searchOne = "<SEARCHFORONE/>";
        rc1 = RemoteUtil.sendReceiveMessage(in, out, searchOne);
        rc = RemoteUtil.getCommand(in);
        
	return rc;
    }  
    /**
     * Uses 115200 baud, 8 data bits, no parity, 1 stop bit, unlike the 9600 baud of
     * directConnection; the final reply is returned.
     */
    public RemoteCommand searchonConnection( String port )throws Exception{
        String search="<SEARCHONCONNECTION>\n"+
                "<CONNECTION>\n"+
                port +
                "\n</CONNECTION>\n"+
                "<TYPE value=\"SERIAL\">\n"+
                "<BAUD>\n"+
                "115200"+
                "</BAUD>\n"+
                "<PARITY>\n"+
                "N"+
                "</PARITY>\n"+
                "<DATABITS>\n"+
                "8"+
                "</DATABITS>\n"+
                "<STOPBITS>\n"+
                "1"+
                "</STOPBITS>\n"+
                "</TYPE>\n"+
                "</SEARCHONCONNECTION>";
        
     	rc1 = RemoteUtil.sendReceiveMessage(in, out, search);	
     	rc = RemoteUtil.getCommand(in);

	return rc;
    }  
    
    public RemoteCommand listPort( )throws Exception{
        String listPort = "<LISTCOMMPORTS/>";
        rc1 = RemoteUtil.sendReceiveMessage(in, out, listPort);
        rc = RemoteUtil.getCommand(in);
        
	return rc;
    }  
    
    
    /**
     * One STATUS query for a command id; replies can arrive out of order, so callers check the
     * type or fields of what comes back.
     */
    private RemoteCommand status( String id )throws Exception{
        String status = "<STATUS>\n"+"<COMMANDID>\n"+id+"</COMMANDID>\n"+"</STATUS>\n";
        
	rc = RemoteUtil.sendReceiveMessage(in, out, status);	

	return rc;
    }

    public RemoteCommand scanVersion()throws Exception{
        String scanVersion = "<GETSCANVERSION/>";
       rc = RemoteUtil.sendReceiveMessage(in, out, scanVersion);
	return rc;
    }
    
    public  RemoteCommand modifiedParams()throws Exception{
String message = "<GETMODIFIEDPARAMS/>";
       rc = RemoteUtil.sendReceiveMessage(in, out, message);
	return rc;       
    }
    public  RemoteCommand notDefaultParams()throws Exception{
        String message = "<GETNONDEFAULTPARAMS/>";
       	rc = RemoteUtil.sendReceiveMessage(in, out, message);
    
	return rc;       
    }
    public RemoteCommand searchAll( )throws Exception{
        String searchAll = "<SEARCHFORALL/>";
        rc = RemoteUtil.sendReceiveMessage(in, out, searchAll);
  
	// Lets the search run for a fixed 25 status queries, 500 ms apart (about 12.5 s), ignoring
	// their replies but the search result, then stops it by request id.
	String id = rc.getIdRequest();
	// Stays null when the search result does not arrive during the 25 queries.
	RemoteCommand result = null;
        for (int i = 0; i < 25; i++) {
	    // status leaves its reply in rc, so rc is the search result here.
	    if (status(id) instanceof SearchForAllCommand)
		result = rc; // the search result came in place of a STATUS reply, which follows it
            try {
		Thread.sleep(500);
	    } catch (InterruptedException ex) {
		ex.printStackTrace();
	    }
	}
  	String stop = "<STOPCOMMAND>\n"+"<COMMANDID>\n"+id+"</COMMANDID>\n"+"</STOPCOMMAND>\n";
        // Two replies follow the stop: its acknowledgement, then the search result that is
        // returned (if the result came already: the STATUS reply it overtook, then the acknowledgement).
        rc = RemoteUtil.sendReceiveMessage(in, out, stop);	
	rc = RemoteUtil.getCommand(in);

	return result != null ? (rc = result) : rc;
    }
    
    /**
     * Called by init with the SESSIONID of its reply; a null argument makes later messages send
     * "null".
     */
    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }
    
    public String getSessionId() {
        return sessionId;
    }
}
