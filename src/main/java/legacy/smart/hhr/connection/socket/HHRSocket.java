/*
 * Keeps one TCP command connection to a reader named by a connection line such as
 * ETHERNET:ip:port, and finds such readers on the local network. getHHRSocket caches one instance
 * per connection line in the static connectionInUse map, and close removes it again. Each I/O
 * method first calls open(), which returns at once if the socket is already open. It then locks on
 * getSynchronizedReader(), so that one command and its reply are not interleaved with another.
 * Text commands are wrapped in carriage returns and answered by one line; raw reads gather
 * whatever bytes are pending; an HHRXModem1K helper can share the same streams between startXM1K
 * and stopXM1K. The static search methods use AddpClient, two UDP broadcast probes followed by a
 * TCP identification step, and mDNS browsing, and they add text entries to the caller's list and
 * ip-to-MAC pairs to mapIPpAndMacAddress.
 */
package legacy.smart.hhr.connection.socket;

import com.belnozo.model.device.FRSScannerTypes;
import com.belnozo.model.resource.ConfigProps;
import com.digi.addp.AddpClient;
import com.digi.addp.AddpDevice;
import com.digi.addp.DeviceFoundListener;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;

import legacy.smart.hhr.connection.Connection;
import legacy.smart.hhr.connection.serial.HHRXModem1K;
import legacy.smart.hhr.device.DeviceId;
import legacy.smart.util.ARes;
import legacy.smart.util.HexUtil;
import legacy.smart.util.MTime;
import legacy.smart.util.ProgressMonitorInterface;
import legacy.smart.util.SmartUtil;

import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Each instance owns at most one command socket and, separately, one image socket with its own
 * streams and lifecycle.
 */
public class HHRSocket extends Connection
{
  private static Logger	log=LogManager.getLogger(HHRSocket.class.getName());
  /**
   * Host and port text parsed from the connection line by open(); reOpen reconnects with these
   * values, so they stay null until open() has run once.
   */
  protected String portS;
  protected String ip;

  /**
   * Static ip-to-MAC table written by the search methods; iteration follows insertion order, and
   * finding the same ip again replaces its MAC.
   */
  public static Map<String,String> mapIPpAndMacAddress = new LinkedHashMap<>();


  /**
   * Streams of the command socket, set by open() and reOpen() and set back to null by close().
   */
  protected InputStream inputStream;
  protected OutputStream outputStream;
  protected final int INPUT_BUFFER_SIZE = 10*1024*1024;
  protected Socket socket;
  
  //SOCKET PER LE IMMAGINI
  private InputStream inputStreamImage;
  private OutputStream outputStreamImage;
  /**
   * Image socket used only by openImageSocket, receiveImageEthernetBox and closeImageSocket; it is
   * not registered in connectionInUse and close() leaves it alone.
   */
  private Socket socketImage;

  
  /**
   * Connect timeout in ms used by open(); getHHRSocket overwrites it before opening (5000 by
   * default). Read timeouts are set separately in _sendReceive.
   */
  protected int timeout=3000;
  
  /**
   * A command containing any of these substrings, found with indexOf anywhere in the text, gets a
   * 12000 ms line-read timeout instead of 3000 ms; for example "$AE1" and "x$a" both count as
   * slow.
   */
  private static final String[] cmdSlowList = {"$AE","$Ae","$a","$JE","$JD"
	  											,"$u"
	  											};
  /**
   * Set by startXM1K, by startXM1KMuseo2D, or on demand by receiveXM1K2, and cleared by stopXM1K;
   * sendReceiveXM1K and receiveXM1K need it to be set already.
   */
  private HHRXModem1K xModem1K = null;
	private static final String XMODEM_CONN = "$?@CONN\r";
	private static final String XMODEM_DISC = "$?@DISC";
  private static final String READ_CONFIGURATION2D = "$?@GUI\r";
  private static final String READ_PARAM = "$?@READ\r";
  private static final String XMODEM_STATUS = "$?@GETS\r";
  /**
   * Shared zero-length result that the receive methods return when nothing was read, so callers
   * check the length instead of testing for null.
   */
  protected static byte[] nullRx = new byte[0];
  
  private static final Pattern PATTERN = Pattern.compile(
          "^(([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.){3}" +
          "([01]?\\d\\d?|2[0-4]\\d|25[0-5])$");
  public static final String CONN_NAME = "ETHERNET";

  /**
   * Registry of open command sockets keyed by the whole connection line, so the same ip with
   * another port is a separate entry.
   */
  public static Map connectionInUse = new HashMap();

  /**
   * JmDNS instances created by searchDeviceByMDNS, at most one per local address; they are kept
   * between calls and reused by later searches.
   */
  private static List<JmDNS> jmdnsList = new ArrayList<>();  

  /**
   * Connection lines marked by setEthernet. The list is static, so a new HHRSocket created later
   * for the same line is still reported as Ethernet.
   */
  private static List isEthernet = new ArrayList<>();
  
  /**
   * Time of the last disconnect check, in msec. If the attempt to read from the stream times out
   * then we assume that the device is still connected.
   */
  private long lastDisconnectCheck = 0;

  /**
   * Time between disconnect checks in msec. 
   */
  private static final long timeBetweenDisconnectChecks = 500L;

    /**
     * Set of black listed ip addresses.
     */
    private static final Set<String> ipBlacklist = ConfigProps.get().getIpBlacklist();

    /**
     * Set of white listed ip addresses. Devices detected through the ssh mDNS service are only
     * returned if their ip address is on this list.
     */
    private static final Set<String> ipWhitelist = ConfigProps.get().getIpWhitelist();



    /**
     * Only looks in the cache: it returns null when no socket is registered for this line and
     * never opens one.
     */
    static public HHRSocket getExistingHHRSocket(String connectionLine) throws Exception
  {
    HHRSocket socket=(HHRSocket)connectionInUse.get(connectionLine);

    return socket;
  }

  static public HHRSocket getHHRSocket(String connectionLine) throws Exception
  {
	  return getHHRSocket( connectionLine,5000 );
  }
  
  
  static public HHRSocket getHHRSocket(String connectionLine,int timeout) throws Exception
  {
    // The timeout is set before open() so that it limits the connect. The socket is registered
    // only after open() succeeds, so a failed connect caches nothing. A cached socket is returned
    // unchanged, and the timeout argument is then ignored.
    HHRSocket socket=(HHRSocket)connectionInUse.get(connectionLine);

    if(socket==null) {
        socket=new HHRSocket(connectionLine);
        socket.timeout=timeout;
        socket.open();
        connectionInUse.put(connectionLine,socket);
    }
    return socket;
  }

  
  public HHRSocket(String connectionLine) throws Exception
  {
    // No connection is made here; open() parses the line later.
    this.connectionLine=connectionLine;
  }

	@Override
	public Object getConnection() 
	{
		return socket;
	}

	@Override
	public boolean hasParameter()
	{
		return false;
	}
	
	@Override
	public boolean isUSBCOM() 
	{//indica se la connessione é USB-COM (con cavo USB)
		return false;
	}

	@Override
	public void setUSBCOM() 
	{
	}

	
	/*
	 * indica che si tratta di connessione ETHERNET
	 */
	@Override
	public void setEthernet()
	{
		// Adding the same line twice leaves a duplicate in the list, but isEthernet only tests
		// containment, so its result does not change.
		isEthernet.add(connectionLine);
	}
	
	@Override
	public boolean isEthernet()
	{
		return isEthernet.contains(connectionLine);
	}

	@Override
	public boolean isRS232()
	{
		return false;
	}
	
	@Override
	public boolean isUSB() 
	{
		return false;
	}

  public void setTimeout(int timeout)
  {
    this.timeout=timeout;
  }

	@Override
	public boolean isOpen()
	{
		// Counts as open when a socket object exists and has not been closed locally; a peer that
		// has hung up is not detected here.
		return !(socket==null || socket.isClosed());
	}

	@Override
	public void open() throws Exception
	{
		if(isOpen()) return;		
		String param[]=SmartUtil.splitAndTrim(connectionLine,":");		
		ip=param[1];
		portS=param[2];
		log.debug("open  HHRSocket "+ip+":"+portS+", timeout "+timeout);		
		MTime.resetmTime();
		int port=Integer.parseInt(portS);
		SocketAddress sockaddr=new InetSocketAddress(ip,port);
		socket=new Socket();
		// The connect waits at most timeout ms; reads on this socket have no timeout until
		// _sendReceive sets one.
		socket.connect(sockaddr,timeout);
		MTime.dTime("time open socket");
		inputStream=socket.getInputStream();
		outputStream=socket.getOutputStream();
		// Waits half a second and then discards whatever the device sent on connect, so that those
		// bytes are not taken as part of the first reply.
		Thread.sleep(500);				
		while(inputStream.available()>0)
		{
			char c=(char)inputStream.read();
		}
	}
	
  public void openImageSocket(String connectionLineImage) throws Exception
  {
    // Returns early when the image socket is already connected. Otherwise it parses host and port
    // the same way open() does, but connects with no timeout, so the connect waits for as long as
    // the OS allows.
    if(socketImage!=null && !socketImage.isClosed() && socketImage.isConnected()) 
    	return;
    String param[]=SmartUtil.splitAndTrim(connectionLineImage,":");
    String ipImage=param[1];
    String portSImage=param[2];
    log.debug("open  HHRSocket "+ipImage+":"+portSImage);
    MTime.resetmTime();
    int port=Integer.parseInt(portSImage);
    SocketAddress sockaddr=new InetSocketAddress(ipImage,port);
    socketImage=new Socket();
    socketImage.connect(sockaddr);
    MTime.dTime("time open socket");
    inputStreamImage=socketImage.getInputStream();
    outputStreamImage=socketImage.getOutputStream();
    Thread.sleep(500);    
    while(inputStreamImage.available()>0)
    {
      char c=(char)inputStreamImage.read();
    }
      
  }

  public void closeImageSocket() throws Exception
  {
  	log.debug("close " + socketImage);
  	// Shuts down input, then output, then closes both streams and the socket, and sets the fields
  	// to null so that openImageSocket creates a new socket next time.
  	if(socketImage!=null)
  	{
	    socketImage.shutdownInput();
	    socketImage.shutdownOutput();
	    outputStreamImage.close();
	    inputStreamImage.close();
		socketImage.close();
	    inputStreamImage=null;
	    outputStreamImage=null;
	    socketImage=null;
  	}
  	else
  	{
			log.debug("Socket already closed!");
  	}
  }	

  /**
   * Returns only the bytes already waiting on the image socket. It pauses 10 ms between reads so
   * that a burst still in transit can join the result. It never waits for the first byte, so a
   * call made before the device has sent anything returns nullRx. The result holds at most
   * 10,485,760 bytes, and the lock is the same one the command socket methods use.
   */
  public byte[] receiveImageEthernetBox() throws Exception 
  {
    int chNum = 0;
    byte[] rxFromHost = new byte[10*1024*1024];
    synchronized(getSynchronizedReader())
    {
      while(inputStreamImage.available() > 0 && chNum < rxFromHost.length) 
      {
        int numR = inputStreamImage.read(rxFromHost, chNum, rxFromHost.length-chNum); //legge i dati in streaming fino a esaurimento dei dati disponibili
        if(numR<=0) break;
        chNum += numR;
        Thread.sleep(10);
      }
    }
    if(chNum>0) 
    {
      byte[] rx = new byte[chNum];
      System.arraycopy(rxFromHost, 0, rx, 0, chNum);
      return rx; //ritorna un array di byte con la lunghezza dei dati ricevuti
    }
    return nullRx;
  }


	
	/**
	 * Removes the registry entry first, so the next getHHRSocket for this line connects again. A
	 * second call only logs, because socket is then null.
	 */
	@Override
	public void close() throws Exception
	{
		log.debug("close " + connectionLine + " " + socket);
		if(socket != null) {
			connectionInUse.remove(connectionLine);
			// Both directions are shut down before the streams and the socket are closed.
			socket.shutdownInput();
			socket.shutdownOutput();
			outputStream.close();
			inputStream.close();
			socket.close();
			inputStream=null;
			outputStream=null;
			socket=null;
		} else {
			log.debug(connectionLine + " already closed!");
		}
	}

	/**
	 * Drops the TCP connection and opens a new one to the ip and port from the last open(),
	 * keeping this object and its registry entry. It does nothing when socket is null, so it
	 * cannot reopen a socket after close(). The Socket(host, port) constructor connects with no
	 * timeout.
	 */
	public void reOpen() throws Exception
	{
		if(socket!=null)
		{
	    socket.shutdownInput();
	    socket.shutdownOutput();
	    outputStream.close();
	    inputStream.close();
	  	socket.close();
	    inputStream=null;
	    outputStream=null;
	    socket=null;
	    
			socket=new Socket(ip,Integer.parseInt(portS));
			inputStream=socket.getInputStream();
			outputStream=socket.getOutputStream();
			// As in open(), the half-second pause and drain discard the device's connect output.
			Thread.sleep(500);				
			while(inputStream.available()>0)
			{
				char c=(char)inputStream.read();
			}
		}
	}
	
	public InputStream getInputStream()
	{
		return inputStream;
	}
	public OutputStream getOutputStream()
	{
		return outputStream;
	}
	
	@Override
	public String toString()
	{
		return connectionLine;
	}
	

	
	public int available() throws IOException
	{
		return inputStream.available();
	}
	
  /**
   * Opens the socket if needed, then discards pending input. A negative timeout drains until
   * available() reports zero. A non-negative one stops once that many ms have passed; 20 gives a
   * budget of 20,000,000 ns. With 0 and bytes waiting, nothing is read but the timeout is still
   * logged; with no bytes waiting it returns at once without logging.
   */
  @Override
  public void clearRx(long msecTimeout) throws Exception
  {
	open();
	if(inputStream.available()==0)
		return;
	if(msecTimeout >= 0)
	{
		long nanoTimeout = msecTimeout*1000000;
		long startTime = System.nanoTime();
		long timeElapsed = 0;
		while(inputStream.available()>0 && (nanoTimeout-timeElapsed)>0)
		{
			char x = (char)inputStream.read();
			timeElapsed = System.nanoTime() - startTime;
		}
		if((nanoTimeout-timeElapsed)<=0)
		{
			log.debug("clearRx timed out");
		}
	}
	else
	{
	    while(inputStream.available()>0)
	    {
	      char c=(char)inputStream.read();
	    }
	}
  }

  /**
   * Reports the command to log listeners with direction 1 and the reply with direction 0, runs
   * _sendReceive, then passes the reply through SmartUtil.removeComment. Each comma-separated part
   * that contains CETAP is also taken as a port setting and saved under socketDevicePort, which
   * getPort and the searches read later.
   */
  @Override
  public String sendReceive(String cmd) throws Exception
  {
	      //aggiunta per estrarre la porta socket del device.
	      if(cmd != null && cmd.length()>0)
	      {
	    	  notifyLogEvent(cmd.getBytes(),1);

		      if(cmd.contains("CETAP"))
		      {
		    	  String[] commandList = cmd.split(",");
		    	  for(int il=0;il<commandList.length;il++)
		    	  {
		    		  if(commandList[il].contains("CETAP")) //cerca il comando CETAP che imposta la porta del device
		    		  {
		    			  // substring(6) drops six leading characters, the length of a prefix such
		    			  // as $CETAP.
		    			  String port = commandList[il].substring(6); //Prendo il valore della porta
		    			  // Any even length except 5 is read as pairs of hex digits; 3539313830
		    			  // becomes 59180. A five-digit value such as 59180 is kept as it is.
		    			  if(port.length() !=5 && port.length()%2 == 0)//Se la lunghezza è pari allora è in esadecimale (escluso se è di lunghezza 5) altrimenti non faccio nulla!.
		    	  	      {
		    			  	StringBuilder output = new StringBuilder("");;
		    	            for (int i = 0; i < port.length(); i+=2)
		    	            {
		    	                String str = port.substring(i, i+2);
		    	                output.append((char)Integer.parseInt(str, 16)); //ogni coppia esadecimale diventa un carattere della porta
		    	            }
		    	            port=output.toString();
		    	    	      }
		    			    ARes.saveData("socketDevicePort", port);			  
		    		  }
		    	  }
		      }
	      }

	      String rx=_sendReceive(cmd);
	      if(rx != null)
	      notifyLogEvent(rx.getBytes(),0);
	      rx = SmartUtil.removeComment(rx);
	      return rx;

  }

  /**
   * Wraps a command in carriage returns: isMuseo() connections get only a trailing CR, all others
   * a leading one as well, so $S becomes \r$S\r.
   */
  private String getCmdElab(String cmd)
  {
	  if(isMuseo())
		  cmd=cmd+"\r";
	  else
		  cmd="\r"+cmd+"\r";			  
	  
	  return cmd;
  }
	  
  
	/**
	 * Runs one command and reply under the shared lock: it drains stale input, writes the framed
	 * command and reads one line. A null or empty cmd skips the write and only reads the next
	 * line. An exception on the write side closes the connection and is rethrown. A read failure,
	 * including a read timeout, is swallowed and gives an empty string, so silence and an empty
	 * reply look the same to callers.
	 */
	public String _sendReceive(String cmd) throws Exception
	{
		open();
		synchronized(getSynchronizedReader())
		{	
			String data=new String();
			
			// i comandi lenti usano un timeout di lettura 4 volte più lungo
			boolean cmdSlowB=false;
			try
			{
			    if(cmd!=null && cmd.length()>0)
			    {
					// Stops at the first slow marker found; the flag affects only the log text and
					// the read timeout.
					for(String cmdSlow:cmdSlowList)
						if(cmd.indexOf(cmdSlow)>=0)
						{
							cmdSlowB=true;
							break;
						}

				    // Drains leftovers from an earlier exchange first, so the line read below
				    // belongs to this command.
				    clearRx(-1);
				    String cmdToSend = getCmdElab( cmd );
				
					if(cmdSlowB)
					{
						log.error("cmd send slow "+cmdToSend);
					}
					else
					{
						log.error("cmd send: "+cmdToSend);					
					}			
				    StringBuffer bufOut=new StringBuffer(cmdToSend);
					// Each char is cast to one byte, which keeps only its low 8 bits, so only
					// characters up to 0xFF are sent unchanged.
					byte dataOut[]=new byte[bufOut.length()];
				    for(int i=0;i<bufOut.length();i++)
				    {
				    	dataOut[i]=(byte)bufOut.charAt(i);
				    }
				    outputStream.write(dataOut);
				    outputStream.flush();
			    }
			    
	   		 // The read timeout is 3000 ms, or 12000 ms for slow commands. It stays set on the
	   		 // socket afterwards; receive() saves and restores whatever value it finds.
	   		 int	sTimeout=3000;
			 if(cmdSlowB)
				 sTimeout*=4;
			
	   		socket.setSoTimeout(sTimeout);
		    // readLine stops at \n, \r or \r\n and drops the terminator; a null at end of stream
		    // becomes an empty string through trimToEmpty.
		    BufferedReader sockInput=new BufferedReader(new InputStreamReader(inputStream));
		    try
		    {
		    	data = sockInput.readLine();
		    	data = StringUtils.trimToEmpty(data);	
		    }
		    catch(Exception ex) {
		    	// on a read error the answer stays empty
		    }
				log.debug("tx: "+cmd+" rx: "+data+"[0x0D]");
				return data;
			}
			catch(Exception ex)
			{
				log.debug("exception on "+this);
				close();
				throw ex;
			}
		}
	}	

	/**
	 * Writes the framed command without reading any reply. A null or empty cmd writes nothing but
	 * still opens the socket. Unlike _sendReceive, a write failure here does not close the
	 * connection.
	 */
	@Override
	public void send(String cmd) throws Exception
	{
		open();
		log.debug("send tx data:"+cmd);
		if(cmd != null && cmd.length()>0)
			notifyLogEvent(cmd.getBytes(),1);
		synchronized(getSynchronizedReader())
		{	
			try
			{
				if(cmd != null && cmd.length()>0)
				{
		    		StringBuffer bufOut = new StringBuffer( getCmdElab( cmd ) );
			  	    for(int i=0;i<bufOut.length();i++)
			  	    {
			  	    	// write(int) sends the low 8 bits of each char, the same truncation as in
			  	    	// _sendReceive.
			  	    	outputStream.write(bufOut.charAt(i));
			  	    }
				    outputStream.flush();
			  	}
			}
			catch(Exception ex)
			{
				throw ex;
			}
		}
	}	

	/**
	 * Writes the bytes exactly as given, with no carriage-return framing; the flush happens after
	 * the lock is released.
	 */
	@Override
	public void sendBytes(byte b[]) throws Exception
	{
		open();
		synchronized(getSynchronizedReader())
		{	
			outputStream.write(b);
		}
		outputStream.flush();
	}
	
	/**
	 * Reads whatever is pending without waiting for new data, up to 10,485,760 bytes. At most once
	 * every 500 ms it first probes the link with a 1 ms blocking read. End of stream (-1) marks a
	 * detected disconnect, a timeout means the link is alive, and any bytes read by the probe stay
	 * in the result. The drain loop then pauses 10 ms between reads so that a reply still arriving
	 * ends up in one result.
	 */
	@Override
	public byte[] receive() throws Exception
	{
          open();
          int chNum = 0;
          byte[] rxFromHost = new byte[10*1024*1024];
          synchronized(getSynchronizedReader())
          {

            long curTime = System.currentTimeMillis();
            long timeSinceLastDisconnectCheck = curTime - lastDisconnectCheck;

            /**
             * We also need to peek to see if the connection is dead. If the read returns -1 then
             * the connection is dead.
             */
            if(timeSinceLastDisconnectCheck > timeBetweenDisconnectChecks || timeSinceLastDisconnectCheck < 0) {
              lastDisconnectCheck = curTime;
              int originalTimeout = socket.getSoTimeout();
              try {
                // The 1 ms timeout turns the blocking read into a quick poll; the finally block
                // restores the previous timeout even when the probe throws.
                socket.setSoTimeout(1);
                while(chNum < rxFromHost.length) {
                  int numR = inputStream.read(rxFromHost, chNum, rxFromHost.length-chNum);
                  if(numR == -1) {
                      setDetectedDisconnect(true);
                    break;
                  } else if(numR == 0) {
                    break;
                  }
                  chNum += numR;
                  Thread.sleep(10);
                }
              } catch (SocketTimeoutException e) {
                // this case here means that the connection is usable
              } catch(Exception ex) {
                  log.debug("Exception in SSLSocketConnection:");
                  ex.printStackTrace();
              } finally {
                socket.setSoTimeout(originalTimeout);
              }
            }

            while(inputStream.available() > 0 && chNum < rxFromHost.length) {
              int numR = inputStream.read(rxFromHost, chNum, rxFromHost.length-chNum); //legge i dati in streaming fino a esaurimento dei dati disponibili
              if(numR<=0) break;
              chNum += numR;
              Thread.sleep(10);
            }
          }
          if(chNum>0) {
              byte[] rx = new byte[chNum];
              System.arraycopy(rxFromHost, 0, rx, 0, chNum);
              return rx; //ritorna un array di byte con la lunghezza dei dati ricevuti
          }

          return nullRx;
	}
	
	/**
	 * Same probe and drain as receive(), but into a 256-byte buffer and without the 10 ms pauses.
	 * It returns at most 256 bytes, and only what has already arrived. sendReceive(byte[], long)
	 * calls it over and over until it gets data.
	 */
	@Override
	public byte[] receiveFast() throws Exception
	{
	  open();
	  int chNum = 0;
	  byte[] rxFromHost = new byte[256];
	  synchronized(getSynchronizedReader())
	  {
	    long curTime = System.currentTimeMillis();
	    long timeSinceLastDisconnectCheck = curTime - lastDisconnectCheck;

	    /**
	     * We also need to peek to see if the connection is dead. If the read returns -1 then
	     * the connection is dead.
	     */
	    if(timeSinceLastDisconnectCheck > timeBetweenDisconnectChecks || timeSinceLastDisconnectCheck < 0) {
	      lastDisconnectCheck = curTime;
	      int originalTimeout = socket.getSoTimeout();
	      try {
	        socket.setSoTimeout(1);
	        while(chNum < rxFromHost.length) {
	          int numR = inputStream.read(rxFromHost, chNum, rxFromHost.length-chNum);
	          if(numR == -1) {
	              setDetectedDisconnect(true);
	            break;
	          } else if(numR == 0) {
	            break;
	          }		          chNum += numR;
	        }
	      } catch (SocketTimeoutException e) {
	        // this case here means that the connection is usable
	      } catch(Exception ex) {
	          log.debug("Exception in SSLSocketConnection:");
	          ex.printStackTrace();
	      } finally {
	        socket.setSoTimeout(originalTimeout);
	      }
	    }

	    while(inputStream.available() > 0 && chNum < rxFromHost.length) {
	      int numR = inputStream.read(rxFromHost, chNum, rxFromHost.length-chNum);
	      if(numR<=0) break;
	      chNum += numR;
	    }
	  }
	  if(chNum>0) {
	      byte[] rx = new byte[chNum];
	      System.arraycopy(rxFromHost, 0, rx, 0, chNum);
	      return rx; //ritorna un array di byte con la lunghezza dei dati ricevuti
	  }

	  return nullRx;
	}

	/**
	 * Blocks until no new data has arrived on the command socket for 2000 ms, or until the 10 MiB
	 * buffer is full. The silence timer restarts with every chunk, so a steady stream keeps it
	 * reading. While waiting it loops on available() without sleeping, and it does not run the
	 * disconnect probe.
	 */
	@Override
	public byte[] receiveImage() throws Exception
	{
      open();
      int chNum = 0;
      byte[] rxFromHost = new byte[10*1024*1024];
      synchronized(getSynchronizedReader())
      {
        long time = System.currentTimeMillis();
        System.out.println("start receiveImage");
        
        while(chNum < rxFromHost.length) 
        {
          if(inputStream.available() > 0)
          {
	    	  int numR = inputStream.read(rxFromHost, chNum, rxFromHost.length-chNum); //legge i dati in streaming fino a esaurimento dei dati disponibili
	          chNum += numR;
	          time = System.currentTimeMillis();
          }
          else
          {
	    	  if((System.currentTimeMillis() - time)>2000) //timeout 2"
	    		  break;
          }
        }
      }
      System.out.println("receiveFast chNum: " + chNum);

      if(chNum>0) {
          byte[] rx = new byte[chNum];
          System.arraycopy(rxFromHost, 0, rx, 0, chNum);
          return rx; //ritorna un array di byte con la lunghezza dei dati ricevuti
      }
      return nullRx;
	}
	
  /**
   * The time budget starts before clearRx, so draining stale input uses part of msecTimeout: with
   * 1000 ms and 300 ms spent clearing, 700 ms remain for the reply. It returns the first non-empty
   * chunk from receiveFast, which may be only part of a longer reply, or null when the budget runs
   * out. A negative timeout drains without limit, sends, then returns null without reading.
   */
  @Override
  public byte[] sendReceive(byte[] cmd,long msecTimeout) throws Exception
  {
    long nanoTimeout=msecTimeout*1000000;
    long startTime=System.nanoTime();
    long timeElapsed=0;
    clearRx(msecTimeout);// open()+clearRx
    
    sendBytes(cmd);
    timeElapsed=System.nanoTime()-startTime;	    
    while((nanoTimeout-timeElapsed)>0)
    {
      byte[] b=receiveFast();
      if(b.length>0) 
      {
        notifyLogEvent(b,0);
        return b;
      }      
      timeElapsed=System.nanoTime()-startTime;
    }
	
    return null;
  }

  /**
   * Sends three carriage returns and then the connect command as text, and only then passes the
   * raw streams to a new HHRXModem1K. From then on that helper reads and writes the same streams
   * until stopXM1K.
   */
  @Override
  public void startXM1K() throws Exception 
  {
	  log.debug("start XM1K");
	  sendReceive("\r\r\r");
	  String rx = sendReceive(XMODEM_CONN);
	  log.debug("rx start XM1K: " + rx);
	  xModem1K = new HHRXModem1K(	getInputStream(), getOutputStream());
  }

  /**
   * Creates the helper on the current streams without sending any connect command first.
   */
  public void startXM1KMuseo2D() throws Exception 
  {
	  xModem1K = new HHRXModem1K(	getInputStream(), getOutputStream());
  }

  @Override
  public void stopXM1K() throws Exception 
  {
	  log.debug("end XM1K");
	  // XMODEM_DISC has no CR of its own; getCmdElab adds the framing.
	  String rx = sendReceive(XMODEM_DISC);
	  log.debug("rx end XM1K: " + rx);
	  xModem1K = null;
  }

  @Override
  public byte[] sendReceiveXM1K(String cmd, ProgressMonitorInterface _monitor ) throws Exception 
  {
	  // Needs startXM1K or startXM1KMuseo2D to have run first. The monitor is attached only for
	  // this transfer and removed after a normal return.
	  xModem1K.setMonitor( _monitor );
	  log.debug("read XM1K: " + cmd);
	  xModem1K.send(cmd);
	  ByteArrayOutputStream dataOutputStream = xModem1K.receive();
	  xModem1K.setMonitor( null );
	  return dataOutputStream.toByteArray();
  }
  
  public byte[] receiveXM1K(ProgressMonitorInterface _monitor ) throws Exception 
  {
	  xModem1K.setMonitor( _monitor );
	  ByteArrayOutputStream dataOutputStream = xModem1K.receive();
	  xModem1K.setMonitor( null );
	  return dataOutputStream.toByteArray();
  }
  
  public byte[] receiveXM1K2(ProgressMonitorInterface _monitor ) throws Exception 
  {
	  // Unlike receiveXM1K, this creates the helper on demand, so it works without a prior start
	  // call.
	  if(xModem1K == null)
		  xModem1K = new HHRXModem1K(	getInputStream(), getOutputStream());

	  xModem1K.setMonitor( _monitor );
	  ByteArrayOutputStream dataOutputStream = xModem1K.receive();
	  xModem1K.setMonitor( null );
	  return dataOutputStream.toByteArray();
  }


  @Override
  public String getConnName() {
	return connectionLine;
  }


	@Override
	public boolean isSocket() {
		return true;
	}
	
	
    /**
     * Returns the port saved by sendReceive from a CETAP command, or 1959 when nothing is stored.
     */
    public static int getPort()
    {
    	return ARes.getInt("socketDevicePort", 1959);    
    }
  
    public static String getConnectionLineByIp(String ip)
    {
    	if(ip.contains("_port_"))
        {
        	int startPortIndex = ip.indexOf("_port_");
        	return CONN_NAME+":"+ip.substring(0, startPortIndex)+":"+ip.substring(startPortIndex+6,ip.length());
        }

    	return CONN_NAME+":"+ip+":"+getPort();
    }
  
  public static String getConnectionLineByIpAndPortNumber(String ip, String portNumber)
  {
	  if(ip.contains("_port_"))
    {
    	int startPortIndex = ip.indexOf("_port_");
    	return CONN_NAME+":"+ip.substring(0, startPortIndex)+":"+ip.substring(startPortIndex+6,ip.length());
    }
	  
	  if(ip.contains(":")) //se si riceve un ip con formato ip:portNumber
	  {
		  int startPortIndex = ip.indexOf(":");
		  return CONN_NAME+":"+ip.substring(0, startPortIndex)+ip.substring(startPortIndex,ip.length());
	  }
	  
	  return CONN_NAME+":"+ip+":"+portNumber;
  }
  
    /**
     * Returns the ip in the form ip_port_port for a connection line such as
     * ETHERNET:192.68.1.1:59180, or null if the line has not three parts.
     */
    public static String getIpByConnectionLine(String connectionLine){
        String[] parts = connectionLine.split(":");
        if(parts.length != 3){
            log.debug("Expected three parts separated by ':'. Got: " + connectionLine);
            return null;
        }
        return parts[1] + "_port_" + parts[2];
    }
  
	public static void searchASync(final List<String> list)
	{
		    	// Starts an ADDP search and returns without waiting. Each device found is added to
		    	// list from the listener callback, so the list keeps growing after this method has
		    	// returned.
		    	AddpClient client=new AddpClient();
				client.SearchForDevicesAsync(new DeviceFoundListener() 
				{
					public void onFound(String key, AddpDevice ad) 
					{
						System.out.println("\n----------\n"+ad);
						list.add(ad.getIPAddress().toString());
						System.out.println("\n  ---------> IP_ADDRESS: " + ad.getIPAddress().toString() );
					}
		
					public void onSearchComplete() 
					{
						System.out.println("end search Async");
					}
				});
    }
   
    public static String getIp(String ip)
    {
    	int index=ip.indexOf(" - ");
    	if(index>0)
    		ip=ip.substring(0,index);
    	return ip;
    	
    }
    
    
	public static void searchSyncByTCPSocket( List<String> ipList )
	{		
			// Runs a blocking AddpClient search and adds one "ip - mac - name" entry per device,
			// which getIp cuts back to the ip. The search is AddpClient's own; this method opens
			// no socket itself.
			System.out.println("\n----------\nStart Search for Ethernet Device" );
			AddpClient client=new AddpClient(); 
			Boolean found=client.SearchForDevices();
			if(found) 
			{
				Iterator i=client.getDevices().keySet().iterator();

				String name=null;
				String ip=null;
		        while(i.hasNext())
		        {
		        	String key=(String)i.next();
		        	name = ((AddpDevice)client.getDevices().get(key)).getHardwareName();
		            ip = ((AddpDevice)client.getDevices().get(key)).getIPAddress().toString();
		            String mac = ((AddpDevice)client.getDevices().get(key)).getMAC().toString();
		            name = StringUtils.trimToEmpty(name); 
		            mac = StringUtils.trimToEmpty(mac);
		            
					ipList.add(ip+" - "+mac+" - "+name);
				    mapIPpAndMacAddress.put(ip, mac);  
				}				   
			}	
	}

	/**
	 * For each network interface, sends a subservice 1 probe from each usable local address. If
	 * the interface added no entries, it then sends a subservice 2 probe from the last usable
	 * address, using the interface's MAC. Any exception ends the whole scan, including for
	 * interfaces not yet visited.
	 */
	public static void searchSyncByUDPSocket( List<String> ipList )
	{					
		try {
			Enumeration e = NetworkInterface.getNetworkInterfaces();
	        while(e.hasMoreElements())
	        {
	            NetworkInterface n = (NetworkInterface) e.nextElement();
	            byte[] macAddress = n.getHardwareAddress();
	            // Skips interfaces whose MAC starts with one of the prefixes in
	            // isVirtualMachineMac; interfaces without a MAC are kept.
	            if(isVirtualMachineMac(macAddress))
	            {
	                continue;
	            }
	            
	            Enumeration ee = n.getInetAddresses();
	            InetAddress lastRefIp = null;
	            int startIpListLength = ipList.size();
	            while (ee.hasMoreElements())
	            {
	                InetAddress ip = (InetAddress) ee.nextElement();
	            	System.out.println("udpSocketResearch::ipAddress = " + ip.getHostAddress());
	                if(!validate(ip.getHostAddress()) || ip.getHostAddress().equalsIgnoreCase("127.0.0.1"))
	                    continue;
	                
	                lastRefIp = ip;
	                searchDeviceByNP40Subservice1(ipList, ip);
	            }
	            
	            int endIpListLength = ipList.size();
	            // Compares list sizes from before and after this interface's addresses, so entries
	            // found on earlier interfaces do not stop the fallback.
	            if(((endIpListLength - startIpListLength) <= 0) && lastRefIp != null)
	            {
	            	System.out.println("udpSocketResearch::lastRefIp = " + lastRefIp.getHostAddress());
	            	searchDeviceByNP40Subservice2(ipList, macAddress, lastRefIp);
	            }
	        }
		} 
		catch (Exception x) 
		{
			System.out.println("\n  ---------> Scan socket error " + x.toString() );
		}
	}
    
    /**
     * Identifies a device by TCP at the stored socketDevicePort (1959 by default) and adds one
     * entry for it. It then sends $S and, if the reply contains $>, queries $cETDP for a second
     * port and sends $s. After closing the first connection it identifies the device again on that
     * second port and adds a second entry. Each failure is printed and stops the rest of this
     * method.
     */
    private static void searchDeviceByIpAfterExcuteNP40Subservice(List<String> ipList, String mac, String bobolinkIp)
    {
    	String devicePort = null;;
    	try {
			int bobolinkPort = ARes.getInt("socketDevicePort", 1959);
			Connection connBobolinkPort = Connection.get( CONN_NAME+":"+bobolinkIp+":"+bobolinkPort,false);
			if(connBobolinkPort!=null)
				connBobolinkPort.setConnectionLine(CONN_NAME+":"+bobolinkIp+":"+bobolinkPort);
			
			String idConnBobolinkPort = null;
			try
			{
				idConnBobolinkPort = Connection.readIdentification(connBobolinkPort);
			}
			catch(Exception ex)
			{
				System.out.println("---------> Exception on readIdentification for idConnBobolinkPort: " + ex.toString());
				return;
			}
		      System.out.println("idConnBobolinkPort: " + idConnBobolinkPort );
		      if(idConnBobolinkPort != null)
		      {
		    	  // Entry format is the subservice 1 constant, a colon, ip_port_port, " - " and
		    	  // the identification up to its first space. An identification without a space
		    	  // makes substring(0,-1) throw, and the outer catch reports it.
		    	  ipList.add(NP40ProtocolParameter.constSubservice1 + ":" + bobolinkIp+"_port_"+bobolinkPort + " - " + idConnBobolinkPort.substring( 0 , idConnBobolinkPort.indexOf(" ") ) );
		    	  mapIPpAndMacAddress.put(bobolinkIp, mac);
		    	  String receive = connBobolinkPort.sendReceive("$S");
		    	  
		    	  System.out.println("response for $S: " + receive );
		    	  // Only a reply containing $> leads on to the $cETDP query and the $s command.
		    	  if(receive.contains("$>"))
		    	  {
		    		  receive = connBobolinkPort.sendReceive("$cETDP");
		    		  System.out.println("response for $cETDP: " + receive );
		    		  if(receive.contains("$>"))
		    		  {
		    			  // substring(2) drops two leading characters of the reply; the remainder
		    			  // follows the same hex rule as in sendReceive.
		    			  devicePort = receive.substring(2);
		    			  if(devicePort.length() !=5 && devicePort.length()%2 == 0)//Se la lunghezza è pari allora è in esadecimale (escluso se è di lunghezza 5) altrimenti non faccio nulla.
		    				  {
		    					    StringBuilder output = new StringBuilder("");;
		    						 
				    	            for (int i = 0; i < devicePort.length(); i+=2)
				    	            {
				    	                String str = devicePort.substring(i, i+2);
				    	                output.append((char)Integer.parseInt(str, 16)); //ogni coppia esadecimale diventa un carattere della porta
				    	            }
				    	            devicePort=output.toString();
		    				  }
		    		  }		    		  
		    		  receive = connBobolinkPort.sendReceive("$s");
		    		  System.out.println("response for $s: " + receive );
		    	  }		    	  
		      }
		      // The first connection is closed before the second port is tried.
		      if(connBobolinkPort != null)
		    	  connBobolinkPort.close();
		      if(devicePort != null)
		      {
		    	  Connection connDevicePort = Connection.get( CONN_NAME+":"+bobolinkIp+":"+devicePort,false);
		    	  if(connDevicePort!=null)
		    		  connDevicePort.setConnectionLine(CONN_NAME+":"+bobolinkIp+":"+devicePort);
		    	  
		    	  String idConnDevicePort = Connection.readIdentification(connDevicePort);
		    	  if(idConnDevicePort != null)
		    	  {
		    		  ipList.add(NP40ProtocolParameter.constSubservice1 + ":" + bobolinkIp+"_port_"+devicePort + " - " + idConnDevicePort.substring( 0 , idConnDevicePort.indexOf(" ") ) );
				      mapIPpAndMacAddress.put(bobolinkIp, mac);
		    	  }
		    	if(connDevicePort != null)
		    		connDevicePort.close();
		      }
			}
			catch(Exception ex)
			{
				System.out.println("---------> Exception on searchDeviceByIpAfterExcuteNP40Subservice: " + ex.toString());
			}
    }
    
    /**
     * Broadcasts a text search from one local address and handles only the first reply. If that
     * reply contains MSGID=Hello, its IP and MAC fields are passed to the TCP follow-up.
     */
    private static void searchDeviceByNP40Subservice1(List<String> ipList, InetAddress ip)
    {
    	DatagramSocket clientSocket = null;
        try {
        	// Binds UDP port 505 on this local address, the port given as ANSWERPORT in the
        	// message. If the port is taken, the constructor throws, and the catch prints the
        	// error and skips this address.
        	clientSocket = new DatagramSocket(505, ip);
	    	String psDiscoverSearch = "DISCOPEN=1;MSGSEQ=1;MSGID=Search;CLIENTNAME=Aladdin;ANSWERPORT=505;DISCCLOSE=SingleSeg;";
	    	System.out.println("[searchDeviceByNP40Subservice1] sent --> " + psDiscoverSearch );
	    	byte[] dataOut = new byte[psDiscoverSearch.length()];
	    	for(int i=0;i<psDiscoverSearch.length();i++)
			{
	    		dataOut[i] = (byte)psDiscoverSearch.charAt(i);
			}
	    	DatagramPacket sendPacket = new DatagramPacket(dataOut,dataOut.length,InetAddress.getByName(ARes.getString("discoveryAddress", "255.255.255.255")),50555);
	    	clientSocket.send(sendPacket);
	    	clientSocket.setBroadcast(true);
	        Thread.sleep(500);

	        byte[] receiveData = new byte[1024];
	        DatagramPacket receivePacket = new DatagramPacket(receiveData,receiveData.length);
	        clientSocket.setSoTimeout(1000);
	        // Waits up to 1000 ms for one datagram; a timeout throws into the catch and ends the
	        // probe for this address.
	        clientSocket.receive(receivePacket);
	        String answer = new String(receivePacket.getData());	        
	    	System.out.println("[searchDeviceByNP40Subservice1] recv <-- " + answer );
	        
	        if(answer.contains("MSGID=Hello"))
	        {
	        	String[] splittedpairs = answer.split(";");
	        	String name = "";
	        	String mac = "";
	        	String bobolinkIp = "";
	        	for(String token:splittedpairs) 
	        	{
	        		String field[] = token.split("=");
	        		if (field[0].contentEquals("FAMNAME"))
	        		{
	        			if(field.length < 2)
	        				name = "";
	        			else
	        				name = field[1];
	        		}
	        		else if (field[0].contentEquals("MAC"))
	        		{
	        			if(field.length < 2)
	        				mac = "";
	        			else
	        				mac = field[1];
	        		}
	        		else if (field[0].contentEquals("IP"))
	        		{
	        			if(field.length < 2)
	        				bobolinkIp = "";
	        			else
	        				bobolinkIp = field[1];
	        		}
	        	}
				// Closed before the TCP follow-up, which can take a while; the finally block
				// closes it again, which DatagramSocket permits.
				clientSocket.close();
				searchDeviceByIpAfterExcuteNP40Subservice(ipList, mac, bobolinkIp);
	        }
        } 
		catch (Exception ex) 
		{
			System.out.println("---------> Exception on searchDeviceWithIpaddress: " + ex.toString());
		}
        finally
        {
			if(clientSocket != null)
			{
				clientSocket.close();
				clientSocket = null;
			}
        }
    }
    
    /**
     * Broadcasts the two subservice 2 discovery requests built from the local address and the
     * interface MAC, then reads replies. Each accepted reply either goes through the TCP follow-up
     * or is added to ipList as a subservice 2 entry with its module description.
     */
    private static void searchDeviceByNP40Subservice2(List<String> ipList, byte[] macAddress, InetAddress ipEndPoint)
    {
	    int startIpListLength = ipList.size();
	    boolean discoveredByHms = false;
    	DatagramSocket clientSocket = null;
        try {
        	NP40ProtocolParameter protocolParameter = new NP40ProtocolParameter(ipEndPoint);
	    	// Binds UDP port 3250 on the local address, the same port the requests are sent to, so
	    	// this socket also receives its own broadcasts.
	    	clientSocket = new DatagramSocket(3250, ipEndPoint);
	    	byte[] firstRequest = protocolParameter.getSub2DiscoveryFirstReq();
	    	byte[] secondRequest = protocolParameter.getSub2DiscoverySecondReq(macAddress);
	    	// Up to five rounds, and another round only while no device has been accepted.
	    	int iRetry = 5;
	    	String recvDataString = "";
	    	do
	    	{
	    		DatagramPacket sendPacket = new DatagramPacket(firstRequest,firstRequest.length,InetAddress.getByName(ARes.getString("discoveryAddress", "255.255.255.255")),3250);
	        	clientSocket.send(sendPacket);
	        	clientSocket.setSoTimeout(1000);
	        	clientSocket.setBroadcast(true);
	        	sendPacket = new DatagramPacket(secondRequest,secondRequest.length,InetAddress.getByName(ARes.getString("discoveryAddress", "255.255.255.255")),3250);
	        	clientSocket.send(sendPacket);
	        	clientSocket.setSoTimeout(1000);
	        	clientSocket.setBroadcast(true);
	    		Thread.sleep(1000);
	    		
	    	    while(true)
	            {
	                byte[] recvBuffer = new byte[1024];
	                DatagramPacket receivePacket = new DatagramPacket(recvBuffer,recvBuffer.length);
	                // Receives until a packet of length 0 arrives. A receive timeout of 1000 ms
	                // throws into the catch below and ends the whole search, not just this round.
	                clientSocket.receive(receivePacket);
	        		if(receivePacket.getLength() <= 0)
	        			break;
	        		byte[] recvDataBytes = receivePacket.getData();
	        		recvDataString = new String(recvDataBytes);
	        		System.out.println("---------> Search Bobolink device without ipaddress. answer = " + recvDataString + "[ " + HexUtil.toHexString(recvDataBytes) + " ]" );
	        		// Ignores datagrams whose hex text contains either request, which filters out
	        		// the socket's own broadcasts coming back.
	        		if(!HexUtil.toHexString(recvDataBytes).contains(HexUtil.toHexString(firstRequest)) 
	        				&& !HexUtil.toHexString(recvDataBytes).contains(HexUtil.toHexString(secondRequest)))
	        		{
		    			discoveredByHms = protocolParameter.processSub2DiscoveryRep(recvDataBytes, macAddress);
		    			if(discoveredByHms)
		    			{
		    				System.out.println("---------> Bobolink device is found: " + protocolParameter.getModuleDescription());
		    				startIpListLength = ipList.size();
			              	  // Only a description containing IP= is parsed and passed to the TCP
			              	  // follow-up; otherwise the size check below adds the description
			              	  // itself.
			              	  if(protocolParameter.getModuleDescription().contains("IP="))
				        		{
				        			String[] splittedpairs = protocolParameter.getModuleDescription().split(";");
				        			String name = "";
				        			String mac = "";
				        			String bobolinkIp = "";
				        			for(String token:splittedpairs) 
				        			{
				        				String field[] = token.split("=");
				        				if (field[0].contentEquals("FAMNAME"))
				        				{
				        					if(field.length < 2)
				        						name = "";
				        					else
				        						name = field[1];
				        				}
				        				else if (field[0].contentEquals("MAC"))
				        				{
				        					if(field.length < 2)
				        						mac = "";
				        					else
				        						mac = field[1];
				        				}
				        				else if (field[0].contentEquals("IP"))
				        				{
				        					if(field.length < 2)
				        						bobolinkIp = "";
				        					else
				        						bobolinkIp = field[1];
				        						
				        						// An empty IP stops the token loop. The description
				        						// is added at once, but only if at least one field
				        						// of protocolParameter is non-blank.
				        						if(bobolinkIp.isEmpty())
				        						{
				        							if(!protocolParameter.subService.trim().isEmpty() 
				        									|| !protocolParameter.deviceName.trim().isEmpty() 
				        									|| !protocolParameter.familyName.trim().isEmpty() 
				        									|| !protocolParameter.modelName.trim().isEmpty() 
				        									|| !protocolParameter.serialNumber.trim().isEmpty() 
				        									|| !protocolParameter.MACaddr.trim().isEmpty() 
				        									|| !protocolParameter.DHCP.trim().isEmpty() 
				        									|| !protocolParameter.IPaddr.trim().isEmpty() 
				        									|| !protocolParameter.SNaddr.trim().isEmpty() 
				        									|| !protocolParameter.GWaddr.trim().isEmpty() 
				        									|| !protocolParameter.DNS1addr.trim().isEmpty() 
				        									|| !protocolParameter.DNS2addr.trim().isEmpty() 
				        									|| !protocolParameter.stationName.trim().isEmpty() 
				        									|| !protocolParameter.stationType.trim().isEmpty())
				        							ipList.add(NP40ProtocolParameter.constSubservice2 + ":" + protocolParameter.getModuleDescription());				
				        							break;
				        						}
				        				}
				        			}
									searchDeviceByIpAfterExcuteNP40Subservice(ipList, mac, bobolinkIp);
				        		}
	    				
			              	  	int endIpListLength = ipList.size();
				        		// Adds the description when nothing was added since this reply was
				        		// accepted, so a device whose TCP follow-up failed still appears
				        		// once.
				        		if(((endIpListLength - startIpListLength) <= 0))
				        			ipList.add(NP40ProtocolParameter.constSubservice2 + ":" + protocolParameter.getModuleDescription());
		    				
		    			}
	        		}    			    			
	            }
	    		
            }while(!discoveredByHms && --iRetry > 0);
        } 
		catch (Exception ex) 
		{
			System.out.println("---------> Exception on searchDeviceWithoutIpaddress: " + ex.toString());
		}
        finally
        {
			if(clientSocket != null)
			{
				clientSocket.close();
				clientSocket = null;
			}
        }
    }

  /**
   * Prevents a second JmDNS instance for an address that already has one, since jmdnsList lives
   * across searches.
   */
  private static boolean inJmdnsList( InetAddress address ) throws IOException {
    for(JmDNS jmdns : jmdnsList) {
      if(jmdns.getInetAddress().equals(address)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Searches for devices on mDNS: white listed ssh devices are added to ipList, datalogic scanners
   * with a known model and release are added to devIdList.
   */
  public static void searchDeviceByMDNS( List<String> ipList, List<DeviceId> devIdList ) {
    try {
      // Failures on one interface are printed and the loop moves on; an exception in the browsing
      // phase ends the search with nothing more added.
      for(NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces()))
      {
    	  try {
	          if (ni.isUp() && !ni.isLoopback() && ni.getInetAddresses().hasMoreElements())
	          {
	        	  String discoveryAddress = ARes.getString("discoveryAddress", "");
	        	  // When discoveryAddress is set, every interface maps to that same address, so
	        	  // inJmdnsList leaves only one instance for it.
	        	  InetAddress localAddress = discoveryAddress.isEmpty() ? ni.getInetAddresses().nextElement() : InetAddress.getByName(discoveryAddress);
	        	  if(!inJmdnsList(localAddress))
	        	  {
		        	  jmdnsList.add(JmDNS.create(localAddress));
		        	  log.debug(localAddress + " jmdns listener added");
	        	  }
	          }
  		} catch (Exception ex) {
  			log.debug("Exception when creating jmdns listener for network interface: " + ni.getDisplayName());
  			ex.printStackTrace();
  		}
      }
      for(JmDNS jmdns : jmdnsList)
      {
	      String sshServiceType = "_ssh._tcp.local.";
	      String datalogicServiceType = "_datalogicscanner._tcp.local.";

	      /**
	       * Port used in the ip and connection line of the devices detected by mDNS.
	       */
	      String portNumber = "24959";

	      // Each list call waits up to 1000 ms, so every JmDNS instance adds up to about two
	      // seconds to the search.
	      ServiceInfo[] datalogicServices = jmdns.list(datalogicServiceType, 1000);
	      ServiceInfo[] sshServices = jmdns.list(sshServiceType, 1000);

	      // First add all devices with an ip found on the white list from _ssh service
	      for(ServiceInfo si : sshServices) {
	        for(Inet4Address address : si.getInet4Addresses()) {
	          String addressStr = address.getHostAddress();

	          if(ipWhitelist.contains(addressStr)) {
	            //  Make the ip address on the form 000.000.000.000_port_00000
	            String ip = addressStr + "_port_" + portNumber;
	            ipList.add(ip);

	          } else {
	            log.debug("Skipping device with ip address: " + addressStr
	                    + " because it is not in whitelist.");
	          }
	        }
	      }

	      // devices found by the _datalogicscanner service
	      for(ServiceInfo si : datalogicServices)
	      {
	    	  // Services that report no IPv4 address are only logged.
	    	  if(si.getInet4Addresses().length > 0)
	    	  {
	        for(Inet4Address address : si.getInet4Addresses()) {
	          String addressStr = address.getHostAddress();

	          String hwid = si.getPropertyString("hardware_id");
	          // Maps the hardware_id property to a scanner type and then to model text. An unknown
	          // id gives a null model, and the service is skipped with a log message.
	          Byte scannerType = FRSScannerTypes.hwidToScannerType.get(hwid);
	          String model = FRSScannerTypes.scannerTypeToText.get(scannerType);
	          String swRelease= si.getPropertyString("application_version");

	          if (model != null && swRelease != null) {
	        	  // The DeviceId carries a ready-made connection line on port 24959; device_id and
	        	  // serial_no are set only when the service reports them.
	        	  DeviceId id = new DeviceId(model,swRelease, null);
	        	  id.setLinear( true );
	        	  id.setFRS( true );
	        	  id.setConnectionLine(CONN_NAME+":"+address.getHostAddress()+":"+portNumber);
	        	  // Device ID
	        	  String uniqueDeviceId = si.getPropertyString("device_id");
	        	  if(uniqueDeviceId != null) {
	                  id.setUniqueDeviceId(uniqueDeviceId);
	        	  }
	          	  // Serial Number
				  String serialNo = si.getPropertyString("serial_no");	  
				  if(serialNo != null){
					  id.setSerialNo(serialNo);
				  }
	        	  devIdList.add(id);
	          } else {
	            // List out some details if model and swRelease is not found:
	            log.debug("Unable to get model and swRelease for detected mDNS service:");
	            log.debug(si.getNiceTextString());
	          }
	        }
	    	  } else {
	    		  log.debug("Failed to get IP for service: " + si.getNiceTextString());	    		  
	    	  }
	      }
      } //for list JmDNS
    } catch(Exception ex) {

      System.out.println("---------> Exception on mDNS searchDeviceWithoutIpaddress: " + ex.toString());

    }

  } // end of searchDeviceByMDNS()
  
    
    /**
     * Runs a two-step UDP exchange from ipLocalHost on port 3250. It sends the first configure
     * request, waits for a 23-byte reply, builds the second request from that reply and sends it,
     * then checks the answer with validateSub2ConfigureLastRep. It returns true only when that
     * check passes; a wrong length, a failed check, an exception or a receive timeout all give
     * false.
     */
    public static boolean configureDeviceByNP40Subservice2(NP40ProtocolParameter protocolParameter)
    {
    	DatagramSocket clientSocket = null;
        try {
        	InetAddress ipEndPoint = InetAddress.getByName(protocolParameter.ipLocalHost);
	    	clientSocket = new DatagramSocket(3250, ipEndPoint);
	    	byte[] firstRequest = protocolParameter.getSub2ConfigureFirstReq();
        	DatagramPacket sendPacket = new DatagramPacket(firstRequest,firstRequest.length,InetAddress.getByName(ARes.getString("discoveryAddress", "255.255.255.255")),3250);
        	clientSocket.send(sendPacket);
        	clientSocket.setSoTimeout(500);
        	clientSocket.setBroadcast(true);
    		Thread.sleep(500);
    		System.out.println("---------> configureDeviceByUDPPacket sent first message.");
    		int iRetry1 = 5, iRetry2 = 5;
    	    // With --iRetry starting at 5, each loop allows four receives, and the inner loop
    	    // works the same way.
    	    while(--iRetry1 > 0)
            {
                byte[] recvBuffer = new byte[1024];
                DatagramPacket receivePacket = new DatagramPacket(recvBuffer,recvBuffer.length);
                clientSocket.receive(receivePacket);
                int recvLen = receivePacket.getLength();
            	System.out.println("---------> configureDeviceByUDPPacket: recvLen = " + recvLen );
        		if(recvLen <= 0)
        			break;
        		byte[] recvDataBytes = receivePacket.getData();
        		// A datagram containing the first request is this socket's own broadcast coming
        		// back and is skipped.
        		if(HexUtil.toHexString(recvDataBytes).contains(HexUtil.toHexString(firstRequest)))
        		{//the first msg
        			System.out.println("---------> configureDeviceByUDPPacket filtered first message: " + HexUtil.toHexString(recvDataBytes));        				
        			continue;
        		}

        		// Any reply that is not exactly 23 bytes long ends the exchange with false.
        		if(recvLen != 23)
            	{
        			System.out.println("---------> configureDeviceByUDPPacket unexpected message length: " + HexUtil.toHexString(recvDataBytes));        				
    				return false;
    			}

        		byte[] secondRequest = protocolParameter.getSub2ConfigureSecondReq(recvDataBytes);
            	sendPacket = new DatagramPacket(secondRequest,secondRequest.length,InetAddress.getByName(ARes.getString("discoveryAddress", "255.255.255.255")),3250);
            	clientSocket.send(sendPacket);
            	clientSocket.setSoTimeout(500);
            	clientSocket.setBroadcast(true);
        		Thread.sleep(500);
    			System.out.println("---------> configureDeviceByUDPPacket sent second message.");
        		
        		while(--iRetry2 > 0)
                {
                    byte[] recvBuffer2 = new byte[1024];
                    DatagramPacket receivePacket2 = new DatagramPacket(recvBuffer2,recvBuffer.length);
                    clientSocket.receive(receivePacket2);
            		if(receivePacket2.getLength() <= 0)
            			break;
            		byte[] recvDataBytes2 = receivePacket2.getData();
            		// Echoes of the second request are skipped in the same way.
            		if(HexUtil.toHexString(recvDataBytes2).contains(HexUtil.toHexString(secondRequest)))
            		{
            			System.out.println("---------> configureDeviceByUDPPacket filtered second message: " + HexUtil.toHexString(recvDataBytes2));        				
            			continue;
            		}
            		
        			if(protocolParameter.validateSub2ConfigureLastRep(recvDataBytes2))
        			{
        				System.out.println("---------> Configuration Applied Successfully");        				
        				return true;
        			}
        			else
        			{
	        			System.out.println("---------> Response message is NOT valid.");        				
        				break;
        			}    			    			
                }
        		break;
            }
		    System.out.println("---------> Cannot Apply the Configuration");        				
        } 
		catch (Exception ex) 
		{
            System.out.println("---------> Exception on configureDeviceByUDPPacket: " + ex.toString());
		}
        finally
        {
			if(clientSocket != null)
			{
				clientSocket.close();
				clientSocket = null;
			}
        }
    	
		return false;
    }
    
    
    
    /**
     * Compares the first three bytes of mac with each three-byte prefix in the table. A null mac,
     * as on interfaces without a hardware address, gives false.
     */
    public static boolean isVirtualMachineMac(byte[] mac)
    {
        if(null == mac) return false;
        byte invalidMacs[][] = {
                {0x00, 0x05, 0x69},             //VMWare 
                {0x00, 0x1C, 0x14},             //VMWare 
                {0x00, 0x0C, 0x29},             //VMWare 
                {0x00, 0x50, 0x56},             //VMWare 
                {0x08, 0x00, 0x27},             //Virtualbox 
                {0x0A, 0x00, 0x27},             //Virtualbox 
                {0x00, 0x03, (byte)0xff},       //Virtual-PC 
                {0x00, 0x15, 0x5d}            //Hyper-V
                };
        for (byte[] invalid: invalidMacs) 
        {
            if (invalid[0] == mac[0] && invalid[1] == mac[1] && invalid[2] == mac[2]) 
            {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Command-line check: repeats the AddpClient search until an address is found, keeping the
     * last device listed. It then connects on port 59180, sends a fixed set of commands and prints
     * the replies it collected.
     */
    public static void main(String args[]) throws Exception 
    {
    	String ip = null;
		do
		{
			AddpClient client=new AddpClient(); 
			Boolean found=client.SearchForDevices();
			if(found) 
			{
				Iterator i=client.getDevices().keySet().iterator();
		        while(i.hasNext()) 
		        {
		        	String key=(String)i.next();
		            System.out.println("found:\n "+(AddpDevice)client.getDevices().get(key));
		            ip = ((AddpDevice)client.getDevices().get(key)).getIPAddress().toString();
		        }				   
			}	
		}
		while(ip==null || "null".equals(ip));
    	
		String defConnectionLine = CONN_NAME+":"+ip+":"+"59180";
		
		// Goes through Connection.get, not getHHRSocket, so the connection is obtained by the base
		// class.
		Connection connection = Connection.get(defConnectionLine);
	      Thread.sleep(1000);
	    connection.sendReceive("$+$!");
	    connection.sendReceive("$S");
	      Thread.sleep(1000);
	      Map<String,String> map=new LinkedHashMap<String,String>();
	      
	      
	      String rx="";
	      rx=connection.sendReceive("$!");
  	      map.put("$! Appl base",rx);
	      rx=connection.sendReceive("$yB");
  	      map.put("$yB! Boot base",rx);
	      rx=connection.sendReceive("$Fa");
  	      map.put("$Fa Appl Digi",rx);
	      rx=connection.sendReceive("$Fk"+(char)0);
  	      map.put("$Fk Backup Digi",rx);
  	      
  	    rx=connection.sendReceive("$R");
  			
	      for(String k:map.keySet())
	      {
	    	  System.out.println(k+": "+map.get(k));
	      }
	      connection.close();
    }
    
    public static boolean validate(final String ip){                          
        // matches() requires the whole string to fit the pattern, so leading or trailing spaces
        // fail.
        return PATTERN.matcher(ip).matches();            
     }    
}
