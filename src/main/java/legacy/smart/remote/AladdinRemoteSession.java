/*
 * Serves one connected client on its own thread: it reads XML messages from the socket, turns each
 * into a command object, sends the immediate reply and then decides whether and how to run that
 * command's task. Everything before an INIT command is answered but not run; after INIT, commands
 * are processed until BYE, end of stream or an error. On exit the session stops any terminal task,
 * releases its device manager, leaves the shared list and closes its streams.
 */
package legacy.smart.remote;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import legacy.smart.remote.command.ByeCommand;
import legacy.smart.remote.command.ConnectCommand;
import legacy.smart.remote.command.DisconnectCommand;
import legacy.smart.remote.command.InitCommand;
import legacy.smart.remote.command.RemoteCommand;
import legacy.smart.remote.command.StopCommand;
import legacy.smart.remote.command.TermCommand;
import legacy.smart.remote.command.TerminalCommand;
import legacy.smart.remote.command.WrongCommand;
import legacy.smart.remote.command.search.SearchCommand;

import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AladdinRemoteSession extends Thread { 
	static Logger log = LogManager.getLogger("ALADDIN_REMOTE");
	//questo è il socket che vogliamo associare alla classe
	private Socket socket = null;
	private InitCommand ic;
	private ClientSession clientSession = new ClientSession();
	/**
	 * Holds the ClientSession of every session built and not yet finished; entries are removed
	 * only in run's finally block.
	 */
	public static List<ClientSession> clientSessionList = new ArrayList<ClientSession>();
	
	/**
	 * The one terminal command running for this session, or null; at most one runs at a time.
	 */
	private TerminalCommand terminal = null;
	
	public AladdinRemoteSession(Socket socket) {
		//...chiama il costruttore
		super("AladdinRemoteSession");
		//...associa il socket passato come parametro all'oggetto
		this.socket = socket;		
		clientSessionList.add(clientSession);
	}
	
	public void run() {
		log.debug("start a client linstener");
		PrintWriter out = null;
		BufferedReader in = null;
		RemoteCommand rc;
		try {
			out = new PrintWriter(
					socket.getOutputStream(), true);
			in = new BufferedReader(
					new InputStreamReader(
							socket.getInputStream()));
			
			//attendo il comando di init
			do{
			    // Commands that arrive before INIT still get their immediate response from
			    // elabCommand, but no task is started for them.
			    rc=elabCommand(in, out);
                if( rc instanceof InitCommand ) {
                    ic = (InitCommand)rc;
                    break;
                }
            }while(true);
			
			log.debug("\n------\nstart session " + clientSession.getSessionId());
			//attendo il comando successivo
			rc=elabCommand(in, out);
			//finché il comando non è un bye, 
			//elaboro ed attendo il successivo
			while(!(rc instanceof ByeCommand)){
			    if(rc instanceof SearchCommand){
			        // Search tasks get an empty completion callback, while other commands are
			        // started with null.
			        rc.startTask(new TaskComplete(){
                        public void complete(RemoteCommand dummy) {
                        }
                    });
                }else if(rc instanceof StopCommand){
                    // A StopCommand carries the id of an earlier command. That command is looked
                    // up in RemoteUtil's registry and its task is stopped; unknown or already
                    // removed ids are ignored.
                    String idRequest = rc.getIdRequest();
                    RemoteCommand cmdToStop = RemoteUtil.getCommandById(idRequest);
                    if(cmdToStop!=null)
                        cmdToStop.stopTask(null);
                }else if(rc instanceof TerminalCommand){
                    // The value "OFF", in any case, stops and forgets the running terminal. Any
                    // other value, including a missing one, starts this command only when no
                    // terminal runs, so a second start request is ignored.
                    if(StringUtils.equalsIgnoreCase("OFF", rc.getValue("TERMINAL"))){
                        if(terminal!=null){
                            terminal.stopTask(null);
                            terminal = null;
                        }
                    }else{
                        if(terminal==null){
                            terminal = (TerminalCommand)rc;
                            rc.startTask(null);
                        }
                    }
                }else if(rc instanceof ConnectCommand || rc instanceof DisconnectCommand || rc instanceof WrongCommand){
                    
                }else if(rc instanceof TermCommand){
                    log.error("Term Command by client!");
                    // Ends the whole process, not just this session.
                    System.exit(0);
                }else{
                    // Every other command runs its task with no callback.
                    rc.startTask(null);
                }
				//..attendo il prossimo comando
                rc=elabCommand(in, out);
			}
		}catch (Exception e) {
		    // Errors end the session with only a stack trace. This includes the EOFException
		    // thrown when the client closes the connection.
		    e.printStackTrace();
		}finally{
			//chudo il socket
		    if(terminal!=null)
                terminal.stopTask(null);
		    // Releases the device manager bound to this client, if any, before the session leaves
		    // the shared list.
		    clientSession.disconnect();
		    clientSessionList.remove(clientSession);
		    if(out!=null)
		        out.close();
		    if(in!=null)
		        try {
                    in.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
			try {
                socket.close();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
		    // ic is set only once INIT arrived, so the log tells a full session apart from a
		    // client that left before INIT.
		    if(ic!=null){
		        log.debug( "\nend session " + clientSession.getSessionId() + "\n------");
		    }else{
		        log.debug("\nend client listener");
		    }
		}
	}

	/**
	 * Reads one message, builds its command, binds it to this connection and sends the immediate
	 * response.
	 */
	private RemoteCommand elabCommand(BufferedReader in, PrintWriter out) throws Exception {
		//...viene letto il messaggio dal socket (fuori dal lock: un client in attesa non ferma gli altri);
		//a fine stream il client ha chiuso, la sessione termina
		String message = RemoteUtil.readMessage(in);
		if (message == null)
			throw new EOFException("client closed the connection");
		// All sessions share this lock, so command building and immediate responses, which may
		// touch devices or the window, never run at the same time.
		synchronized(RemoteUtil.getSynchElabCommand()){
			// Messages that fail to parse fall back to WrongCommand, which is still bound and
			// still answers.
			RemoteCommand rc = new WrongCommand();
			try {
				// ...é ricostruito il comando
				rc = RemoteUtil.getCommand(message);
			} catch (Exception e) {
				log.debug("",e);
			}
			// The command gets this session's streams and ClientSession before answering, so its
			// reply and any later task go to this connection.
			rc.setIO( in, out );
			rc.setClientSession(clientSession);
			// ...invia la risposta immediata
			rc.sendImmediateResponse();
			return rc;
		}
	}

}
