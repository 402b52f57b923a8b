/*
 * Runs XMODEM and XMODEM-1K transfers over a pair of raw port streams and hides them behind two
 * wrapper streams. Bytes written to the output wrapper are collected until flush, padded to whole
 * blocks and sent by xmodem_tx. A read from the input wrapper with nothing buffered runs a full
 * xmodem_rx receive, then serves its bytes up to the last carriage return. The byte-level helpers
 * report through the shared status field, which callers check right after reading. closeXM1K swaps
 * the raw streams back in, after which getInputStream and getOutputStream return them directly.
 */
package legacy.smart.hhr.connection.serial;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import legacy.smart.util.LRes;
import legacy.smart.util.ProgressMonitorInterface;
import legacy.smart.util.SafeMonitor;

public class HHRXModem1K1{
	
	String saveDatabit;
	
	int log_nTX = 1 ;
	
	int		log_nCharRead = 0;

	int         log_nBlock = 0;
	
    /**
     * Replaced through setMonitor; xputblock and xgetblock report block numbers to it under the
     * keys "tx" and "rx".
     */
    ProgressMonitorInterface	monitor =  SafeMonitor.getSafeMonitor(null);
	InputStream		portInputStream = null;
	OutputStream	portOuputStream = null;
    
    /**
     * These point to the XMODEM wrappers until closeXM1K replaces them with the raw port streams.
     */
    OutputStream out;
    InputStream in;
       
	final int NAK			= 0x15;
	final int ACK			= 0x06;
	final int SOH			= 0x01;
	final int STX			= 0x02;
	final int EOT			= 0x04;
	final int CAN			= 0x18;// ctrl-X Abort
	final int BADNEWS		= -1;
	final int GOODNEWS		= 0;
	final int TIMEOUT_ERROR		= 1;
	final int CRC_ERROR		= 2;
	final int INVBLOCK_ERROR	= 3;
	final int NO_SOHSTX_ERROR	= 4;
	final int MISSED_BLOCK_ERROR = 5;
	final int SPURIOUSCHAR_ERROR = 6;
	final int RETRY_ERROR	= 7;
	final int FALSE			= 0;
	final int TRUE			= 1;
	final int WAIT_PERIOD= 1000;	//one second;
	
	/**
	 * Chooses SOH with 128 data bytes or STX with 1024 when sending, and sets the padding unit in
	 * the output wrapper's flush; receiving takes the size from each header instead.
	 */
	int BLOCKSIZE		= 128;					// 128 or 1024
	boolean enableProtocol=true;
	
	final int IDLE_RX	=	0;
	final int IDLE_TX	=	1;
	final int PKT_RX	=	2;
	final int PKT_TX	=	3;
	final int START_PKT_TX	=	4;
	final int START_PKT_RX	=	5;
	final int NAK_PKT_RX	=	6;
	final int ABORT_PROT	=	7;
	
	/**
	 * xmodem_tx only records phases here, while xmodem_rx also branches on it to choose how to
	 * wait for the next header.
	 */
	int	Protocol_status = IDLE_TX;
	
	/**
	 * Result of the last low-level read or of the last whole transfer: xgetchar sets GOODNEWS or
	 * TIMEOUT_ERROR, xgetblock sets a block error code, and the wrapper streams store the transfer
	 * result here.
	 */
	int status = GOODNEWS;
	boolean serialEcho=false;

    // ----------------------------------------------------------------------------
    // BEGIN THE METHODS

	public HHRXModem1K1(InputStream portInputStream, OutputStream portOuputStream)
	{
		serialEcho = false;
		BLOCKSIZE = 128;
		this.portInputStream = portInputStream;
		this.portOuputStream = portOuputStream;
		in = new XModem1kInputStream(portInputStream);
		out = new XModem1kOutputStream(portOuputStream);
	}

	// ----------------------------------------------------------------------------

	public  String setProperty (String key, String value){
		
		// Only the BLOCKSIZE key has an effect; any value other than "1024" selects 128, and the
		// method returns null in every case.
		if (key.equals("BLOCKSIZE"))
		{
			if(value.equals("1024"))
				BLOCKSIZE		= 1024;					// 128 or 1024
			else
				BLOCKSIZE		= 128;
		}

		return null;
	}


	// ----------------------------------------------------------------------------

	public void setMonitor (ProgressMonitorInterface _monitor)
	{
	  	this.monitor	= SafeMonitor.getSafeMonitor(_monitor);
	}

	  // ----------------------------------------------------------------------------

	public void open() throws Exception
	{
	}

	// ----------------------------------------------------------------------------

    public void closeXM1K() throws Exception
    {
       
       // Discards pending input, then clears the wrapper's buffered frame before in is reassigned,
       // because afterwards the wrapper is no longer reachable through in.
       xEmptyRxBuf(WAIT_PERIOD);
       in.reset();
       in = portInputStream;
       out = portOuputStream;
    }
    
	// ----------------------------------------------------------------------------

	public void close() throws Exception
	{
 	   xEmptyRxBuf(WAIT_PERIOD);
	}

	// ----------------------------------------------------------------------------

	public OutputStream getOutputStream() throws IOException
	{	
		return out;
	}

	// ----------------------------------------------------------------------------

	public InputStream getInputStream() throws IOException
	{
		return in;
	}
	
	public void send(String cmd) throws Exception
	{
		// Each char goes through write(int), which keeps only its low byte; flush then sends the
		// whole command as one XMODEM transfer, padded to whole blocks.
		char[] bufOut = (cmd+"\r").toCharArray();

		for(int i=0; i<bufOut.length; i++)
		{
			out.write(bufOut[i]);
		}
		
		out.flush();
	}
		
	public ByteArrayOutputStream receive() throws Exception
	{
		ByteArrayOutputStream dataOutputStream = new ByteArrayOutputStream();	

		int ch = -1;

		// The first read triggers a full XMODEM receive through the wrapper; the loop then drains
		// that frame while more than one byte remains, since available() counts only bytes up to
		// the last CR.
		do
		{
			ch = in.read();
			dataOutputStream.write(ch);

		} while(in.available() > 1);
		
		System.out.println("countRx: "+countRx);
			
		
		// Consumes the final byte, which is the CR whenever the frame contained one, so the
		// returned data excludes it.
		in.read(); // end
		
		return dataOutputStream;

	}

	int countRx = 0;

	/**
	 * Returns the next byte as 0..255 with status GOODNEWS, or -1 with status TIMEOUT_ERROR.
	 */
	int xgetchar (int msecs) throws IOException
	{
	        boolean exit = false;
			int timeBase= 10;
	        int retry = msecs / timeBase;
	        int ch = 0;
			
			long time = System.currentTimeMillis();
			long timeout = 10000; 

			// Polls every 10 ms for a fixed 10 s, whatever msecs is.
			while( System.currentTimeMillis()-time < timeout )
			{
				if (portInputStream.available()>0)
				{
					ch = portInputStream.read();
					this.status = GOODNEWS;				
					countRx++;
			        return ch;
				}
				try
				{
				    Thread.sleep(timeBase);
				}
				catch(Exception ex)
				{
					System.out.println("xgetchar Exception");
					ex.printStackTrace();
				}
			}
        
			// Reached only after the fixed wait expires; retry-- == 0 ends it after msecs/10 + 1
			// polls, so msecs 1000 adds 101 sleeps of 10 ms.
			while ( !exit ){

				// Check Input buffer
				if (portInputStream.available()>0){
					ch = portInputStream.read();
					status = GOODNEWS;				
					countRx++;
					System.out.println("countRx: "+countRx);
					exit=true;
				}
				else{                        				
					ch = -1;
					status = TIMEOUT_ERROR;
					try
					{
					    Thread.sleep(timeBase);
					}
					catch(Exception ex)
					{
						System.out.println("xgetchar Exception");
						ex.printStackTrace();
					}
					if (retry-- == 0)
						exit=true;
				}
			}
	        return ch;
	}

	/**
	 * Reads until no further byte is waiting and returns the last one, so a burst of characters
	 * collapses to its final byte; status reflects only that last read, and an initial timeout
	 * returns -1.
	 */
	int xgetcharWhileEmptyBuf (int msecs) throws IOException
	{
			int ch;

			do
		    {
				ch = xgetchar (msecs);		
			} while(portInputStream.available() > 0);

			return ch;
	}

	/**
	 * Discards whatever is already waiting without blocking for new data, since xgetchar returns
	 * at once when available() is positive.
	 */
	void xEmptyRxBuf(int msecs) throws IOException
	{
			char ch;

			while (portInputStream.available()>0)
			{
				ch = (char)xgetchar(msecs);
				if (serialEcho)
					System.out.println("Warning received buffer: unexpected char "+ch+" of the block "+log_nBlock);
			}

			return ;
	}

	/**
	 * OutputStream.write(int) sends only the low 8 bits, which xputblock relies on for block
	 * numbers and CRC bytes.
	 */
	void xputchar(int ch) throws IOException
	{
	      portOuputStream.write(ch);
	}

	void xputCONTROLchar(int ch) throws IOException
	{
	      portOuputStream.write(ch);
	}

	// ----------------------------------------------------------------------------

	//////////////////////////////////////////////////////////////////////////
	/// CRC-16 (polynomial 0x1021) over the first count bytes              //
	//////////////////////////////////////////////////////////////////////////

	int calcCRC(byte[]  data, int count){
	    // Starts from 0 and processes bits MSB first. A negative byte sign-extends in data[j]<<8,
	    // but those extra high bits only move upward on each shift and never feed back into bit
	    // 15, so the final mask yields the correct 16-bit value.
	    int crc=0;   
	    for (int j = 0; j < count; j++) {
	        crc ^= data[j]<<8;        
	        for (int i = 0; i < 8; i++){               
	            if ((crc & 0x8000)!=0){
	               crc <<= 1;   
	               crc ^= 0x1021;
	            }
	            else{
	                crc <<= 1;
	            }
	        }
	    }
	    return crc & 0xffff;	
	}
	
	// ----------------------------------------------------------------------------

	void xputblock (byte[] block, int blockn, int iscrc) throws IOException
	{

			// Used only for the CRC, which covers the whole BLOCKSIZE buffer including padding.
			int size = BLOCKSIZE;

			monitor.setCurrent("tx", blockn);

			// Manda SOH/STX <nblock> <255-nblock>

			if( BLOCKSIZE == 1024 )
				xputchar(STX);
			else
				xputchar(SOH);

			// blockn keeps growing past 255; only its low byte is sent, and 255-blockn still gives
			// the complement byte, e.g. blockn 300 sends 44 and 211, and 44 + 211 = 255.
			xputchar(blockn);
			xputchar(255-blockn);

			// Manda il BLOCCO
			portOuputStream.write(block);
			
			// emettitore deve svuotare buffer in RX 
			xEmptyRxBuf(WAIT_PERIOD);
			
			// --------------------------------	  
		    if(iscrc == 1)
		    {

				// Only in CRC mode, after the receiver sent 'C', are two check bytes sent, high
				// byte first; in NAK mode no check byte follows the data.
				int crc = 0;
				crc = calcCRC(block, size);

			// Manda il CRC
				xputchar(crc >>8);
				xputchar(crc);
				    
		    }
	
	}
	// ----------------------------------------------------------------------------
	int rxChar =0;
	/**
	 * Reads one block whose SOH or STX the caller has already consumed: block number, its
	 * complement, size data bytes and a two-byte CRC, high byte first. Returns the block number,
	 * or -1 with status set to TIMEOUT_ERROR, INVBLOCK_ERROR or CRC_ERROR. All bytes are consumed
	 * before the checks run, so a rejected block has already been fully read.
	 */
	int xgetblock (byte[] block, int size) throws IOException
	{
		
		    log_nCharRead = 0;
		    status = BADNEWS;
		    long crc = 0;

		// Receive Block Number and its Inverse
		    int blockn = xgetchar ( WAIT_PERIOD);

		    if( status != GOODNEWS ){				
				return -1;
			}

		    int invblockn = xgetchar ( WAIT_PERIOD);
		    if( status != GOODNEWS){				
				return -1;
			}

		// Receive Data Bytes

		    for ( int i=0; i<size ; i++ )
		    {
				int c = xgetchar (WAIT_PERIOD);
		        log_nCharRead++;
				if( status != GOODNEWS){
					System.out.println("Xgetblock-->ERROR while read "+log_nCharRead+" char");
		            return -1;
				}
		        
		        block[i] = (byte) c;			
				rxChar++;
		    }

			// --------------------------------	  
		         // Receive CRC
				int c = xgetchar (WAIT_PERIOD);
				if( status != GOODNEWS ){
		           return -1;
				}

				// c is 0..255 here because status was checked, so the shift yields a clean high
				// byte.
				long rcrc = c<<8;

				c = xgetchar (WAIT_PERIOD);
				if( status != GOODNEWS ){
		          return -1;
				}

				rcrc |= c;
				
		       crc = calcCRC(block, size);

			// Verify Block Number and Inverse
			if ((~invblockn & 0xff)  != blockn ) {
				System.out.println("xgetblock->ERROR CRC: INVBLOCK_ERROR");
				status = INVBLOCK_ERROR;
				return -1;
			}

		    // Verify CRC

		    if (crc != rcrc ) {
				System.out.println("xgetblock->ERROR CRC: Bad CRC");
				status = CRC_ERROR;
				return -1;
			}

		// Good Transfer
		
		    status = GOODNEWS;
		    monitor.setCurrent("rx", blockn);
		    return blockn;
	}


	// ----------------------------------------------------------------------------

	int xmodem_tx (byte [] buf, int size ) throws IOException
	{
	
	int blockn = 1;
	int nchar  = 0;
	int last_char = 0;
	int cnt = 0;
	boolean block_tx = true;
	int blocksize = BLOCKSIZE;
	int offset = 0;

		ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(buf);
		
		byte[] blockBuffer = new byte [BLOCKSIZE];
		// Preloads block 1; later blocks are read into the same buffer only after an ACK, so a NAK
		// resends the buffer unchanged.
		byteArrayInputStream.read(blockBuffer, offset, offset+BLOCKSIZE);

	    int iscrc = 1;		
		
		int c ;

		// ----------------------------------------------------------------------------
		// Wait for CRC, NAK, or Abort

		do 
		{
 
        	// Four timed-out reads in a row, each followed by an ACK, abort the transfer.
        	int nACKsend = 4;
        	do {
				c = xgetcharWhileEmptyBuf (3 * WAIT_PERIOD);
		        if (status != GOODNEWS) 
				{
					System.out.println("send ACK");
					xputCONTROLchar(ACK);			// One more ACK before start 
				}
				else
					break;
			} while( --nACKsend >0 );
			if (status != GOODNEWS)
		        {
				System.out.println ("xmodem_tx->Timeout C Not received");
				return RETRY_ERROR;
		        }
			nchar++;
		} while( c != 'C' && c != NAK && nchar < 50 );

		if( nchar >= 50 ){
			System.out.println("xmodem_tx->Abort "+" Wait for C, read "+ nchar+" char unexpected");
			return RETRY_ERROR;
		}
		// 'C' selects CRC-16 check bytes; NAK selects the mode in which xputblock sends none.
		switch ( c )
		{
			case NAK:
				iscrc = FALSE;
				Protocol_status = PKT_TX ;
				break;
			case 'C':
				iscrc = TRUE;
				Protocol_status = PKT_TX ;
				break;
		}

		// ----------------------------------------------------------------------------
		// Send Blocks
		
		int retrycnt = 0;
		int savesize = size;

		while (size>0)
		{
			// Send BLock only if it was previously acknowledged
			if( block_tx == true )
				xputblock(blockBuffer, blockn, iscrc);

			c = xgetchar (12*WAIT_PERIOD);

			// A timeout ends the transfer, and so does a CAN after any earlier CAN, because
			// last_char is never cleared.
			if ( status != GOODNEWS  ||  ( c == CAN && last_char == CAN )){
				System.out.println("xmodem_tx->Timeout: ACK not received su putblock "+blockn);
				return RETRY_ERROR;
			}
			block_tx = false;
			if( c == ACK ){
				// Advancing only on ACK keeps the block number and buffer contents in step with
				// what the receiver confirmed.
				offset = offset+BLOCKSIZE;
				block_tx = true;
				size-=blocksize;
				if(size > 0)
				byteArrayInputStream.read(blockBuffer, 0, BLOCKSIZE);
				blockn++;
				retrycnt = 0;
				}
			else if( c == NAK ){
				block_tx = true;
				// cnt counts NAKs over the whole transfer and is never reset, so ten NAKs in total
				// abort even if blocks succeed in between.
				cnt++;
				System.out.println("xmodem_tx->Rx NAK package  "+blockn);
				if (cnt >=10 )
				{
					System.out.println("xmodem_tx->Abort "+"  read "+cnt+ " NAK");
					return RETRY_ERROR;
				}
				}
			else if( c == CAN )
			{
				// A single CAN gets no answer: block_tx stays false, so the next pass only waits
				// for another reply.
				last_char = CAN;
				System.out.println("xmodem_tx->Rx CAN package  "+blockn);
			}
			else {
				block_tx = true;
				System.out.println("xmodem_tx->Wait for ACK, NAK or CAN. RX char non atteso "+c);
			}
				// check number of retry
			if (retrycnt++ > 20){
				System.out.println("xmodem_tx->ERROR package send after "+retrycnt+" times");
				return BADNEWS;
			}	
		}

		// ----------------------------------------------------------------------------
		// Send EOT

		nchar = 0;
		// EOT is repeated until an ACK comes back, over at most 20 replies; a timeout on any try
		// aborts.
		do 
		{
			xputCONTROLchar(EOT);
			c = xgetchar ( 10 * WAIT_PERIOD);
			if ( status != GOODNEWS )
			{
				System.out.println("xmodem_tx->Timeout EOT: ACK not received");
				return RETRY_ERROR;
			}
			nchar++;

		} while( c != ACK && nchar < 20 );

		if( nchar >= 20 )
		{
			System.out.println("xmodem_tx->Abort "+" Wait for ACK on EOT, read "+nchar+" char unexpected");
			return RETRY_ERROR;
		}
		Protocol_status = IDLE_RX;
		return GOODNEWS;

	}

	// ----------------------------------------------------------------------------

	int xmodem_rx ( ByteArrayOutputStream byteArrayOutputStream) throws IOException
	{
		
		int cnt = 0;
		int sizep = 0;
		int offset = 0;
		int bsize;
		int nchar=0;
		int retry_cnt=0;

		// Init Status of protocol to send flag CRC
		int c = 0;

		// Repeats 'C' until a SOH or STX arrives; five timeouts or 2100 other bytes abort.
		for ( Protocol_status= IDLE_RX; c != SOH && c != STX && Protocol_status != ABORT_PROT ; ) 
		{
	
			xputCONTROLchar('C');
			c = xgetchar ( WAIT_PERIOD * 3);
			if( status == TIMEOUT_ERROR ) retry_cnt++;
			else if( c != SOH && c != STX) nchar++;
			
			// check number of retry
			if( retry_cnt >= 5 || nchar >= 2100 )
			{
				System.out.println("xmodem_rx->Abort "+" Wait for SOH STX on C, read "+ nchar+" char unexpected"+" and "+retry_cnt+"times");
				Protocol_status = ABORT_PROT;
			}
		}
		if( Protocol_status == ABORT_PROT ){
			return RETRY_ERROR;
		}
		
		
		Protocol_status = START_PKT_RX;

		//switch block size
		switch( c ){
			case SOH:
				bsize = 128;
				break;
			default:
				bsize = 1024;
		}
			
		// The mask keeps blocknum within 0..255 to match the single byte received, so after block
		// 255 the next expected number is 0.
		char	blocknum = 1;

		retry_cnt = 0;
		int countByte = 0;
		// Sized for the largest block; only the first bsize bytes are filled and copied.
		byte buffer[] = new byte[1024];

		sizep = 0;
		while( true ){
			// retry_cnt is cleared after each accepted block, so this bounds the NAK and repeat
			// rounds spent on one block to about a hundred.
			if (retry_cnt++ > 100)
			{
				System.out.println("xmodemRx->ERROR getBlock timeout after "+retry_cnt+" times");
				return RETRY_ERROR;
			}		
			

			
			int result = xgetblock( buffer, bsize);
			// result equals blocknum only for a fully verified block, since xgetblock returns -1
			// otherwise.
			if (result == blocknum && status == GOODNEWS)
			{
				if (bsize == 1024)
								countByte++;
				
				retry_cnt = 0;				
					

              byteArrayOutputStream.write(buffer, 0, bsize);
				System.out.println("countRx: "+countRx);
				System.out.println("byteArrayOutputStream: "+byteArrayOutputStream.size());
				
           offset+=bsize;
           sizep+=bsize;
           blocknum = (char)((blocknum+1) & 0xFF);

				log_nBlock = (int)blocknum;			
				xputCONTROLchar(ACK);
				Protocol_status = PKT_RX ;
			}
			// read error: drain the line, then send NAK
			else if (status != GOODNEWS)
			{

				// Keeps reading until a read times out, so the NAK goes out only after the sender
				// has stopped transmitting the bad block.
				do
				{
					xgetchar (WAIT_PERIOD);
					
				}	while( status == GOODNEWS);
				System.out.println("xmodemRx->TX NAK!");
				xputCONTROLchar(NAK);
				Protocol_status = NAK_PKT_RX ;
			}
			// unexpected block number: abort if ahead, otherwise ACK the repeated block
			else
			{
				// A verified block numbered above the expected one ends the transfer with ten
				// CANs; a lower number is ACKed again without being stored.
				if( result >= blocknum )
				{
					System.out.println("xmodemRx->TX CAN ");
					for(int j = 0; j<10;j++)
						xputCONTROLchar(CAN);
					System.out.println("xmodem_rx->Abort  Received 2 CAN");
					return RETRY_ERROR;
				}
				xputCONTROLchar(ACK);
				Protocol_status = PKT_RX ;
			}

			// Wait for the next SOH, STX or EOT
			cnt = 0; nchar = 0;
			// newState
	        if( Protocol_status == PKT_RX ) { 

				// Skips stray bytes until a header or EOT; each timeout sends a NAK, and more than
				// ten NAKs or 2100 bytes read end the transfer. The loop breaks only after a
				// successful read, so c is SOH, STX or EOT afterwards.
				while (true) 
				{
		            c = xgetchar (WAIT_PERIOD);
		            nchar++;
		            if( c != SOH && c != STX && c != EOT && status == GOODNEWS && nchar < 2100)
		                continue;
			        if (status != GOODNEWS)
			        {
			            System.out.println("xmodemRx->TX NAK ");
			            xputCONTROLchar(NAK);
			            cnt++;
			        }
			        if (cnt > 10 || nchar >= 2100)
					{
			            System.out.println("xmodemRx-PKT_RX->Reader does not respond after 10 times" );
			            return RETRY_ERROR;
			        }
					if( status == GOODNEWS) break;
		        }

		    }
			// new state
		    else if( Protocol_status == NAK_PKT_RX ){

				// Same wait as the PKT_RX branch; only the log text differs.
				while (true)
				{
		            c = xgetchar (WAIT_PERIOD);
		            nchar++;
		            if( c != SOH && c != STX && c != EOT && status == GOODNEWS && nchar < 2100)
		                continue;
			        if (status != GOODNEWS)
			        {
			            System.out.println("xmodemRx->TX NAK ");
			            xputCONTROLchar(NAK);
			            cnt++;
			        }
			        if (cnt > 10 || nchar >= 2100)
					{
			            System.out.println("xmodemRx-NAK_PKT_RX->Reader does not respond after 10 times" );
			            return RETRY_ERROR;
			        }
					if( status == GOODNEWS) break;
		        }

		    }

			// Switch state
			switch (c)
			{
				// EOT is acknowledged before returning; SOH and STX set the size for the next
				// xgetblock, so block sizes may change within one transfer.
				case EOT:
					xputCONTROLchar(ACK);
					Protocol_status = IDLE_TX;
					break;
		  		case SOH:
					bsize=128;
					Protocol_status = START_PKT_RX;
					break;
				case STX:
					bsize=1024;
					Protocol_status = START_PKT_RX;
					break;

			default:
				System.out.println("xmodemRx->Unexpected Characher: I'm waiting for SOH, STX, EOT");
				return NAK_PKT_RX;
					
			}

			// EOT ends the transfer
			if (c == EOT)
			{
				status = GOODNEWS;
				return GOODNEWS;
			}

		}	
              				
	}

	
	// ------------------------------------------
	
class XModem1kInputStream extends InputStream
{

	/**
	 * Holds the latest received transfer: buf and bufLen bound the bytes served by read(), and
	 * offset marks the next one.
	 */
	ByteArrayOutputStream byteArrayOutputStream = null;

	byte []			buf = null;
	Integer len = new Integer(HHRXModem1K1.this.BLOCKSIZE);
	InputStream in = null;
	
	int offset = 0;
	int bufLen = 0;
	
	public XModem1kInputStream( InputStream in ) 
	{
		byteArrayOutputStream	= new ByteArrayOutputStream();
		buf						= null;
		this.in = in;
	}

	/**
	 * Starts at 0, so the first read() runs a transfer; it counts only bytes up to the last CR of
	 * the frame, not bytes waiting on the port.
	 */
	@Override
	public int available() throws IOException {
		
		return bufLen - offset;
		
    }

	@Override
	public void close() throws IOException {

		in.close();
    }

	@Override
	public void mark(int readlimit) {
 		
		in.mark(readlimit);
    }

	@Override
	public boolean markSupported() {
 		
		return in.markSupported();
    }

	/**
	 * Runs one complete xmodem_rx whenever the current frame is used up, and throws IOException if
	 * that does not end with GOODNEWS; otherwise it serves the frame one byte at a time as 0..255,
	 * never -1.
	 */
	@Override
	public int read() throws IOException {
		
		if( available() == 0)
		{
			byteArrayOutputStream.reset();
			status = xmodem_rx ( byteArrayOutputStream );

			if( status != GOODNEWS ){
				
				System.out.println("####RX the status is "+status+"##");
				System.out.println("- TIMEOUT_ERROR = 1"+		"\n"+
						 "- CRC_ERROR = 2 "+						"\n"+
						 "- INVBLOCK_ERROR = 3"+					"\n"+
						 "- NO_SOHSTX_ERROR = 4"+					"\n"+
						 "- MISSED_BLOCK_ERROR =  5"+				"\n"+ 
						 "- SPURIOUSCHAR_ERROR = 6"+				"\n"+
						 "- RETRY_ERROR = 7");
				
				throw new IOException( LRes.getString("CAPTURE_IMAGE_INTERFACE_ERROR") );
				
			}

			buf	= byteArrayOutputStream.toByteArray();
			
			bufLen = buf.length;

			// drop the padding after the last CR
			for(int i=buf.length-1; i>=0; i--)
			{
				// Keeps everything up to and including the last CR (13) and drops what follows; a
				// frame with no CR is served whole, padding included. Example: a 128-byte block
				// with its last CR at index 5 gives bufLen 6.
				if(buf[i] == 13 )
				{
					bufLen = i+1;
					break;
				}
			}
			
			offset = 0;
			
		}
		
		return buf[offset++] & 0xFF;
    }

	@Override
	public int read(byte[] b) throws IOException {
 	 
		// Bulk reads and skip go straight to the port stream and bypass the XMODEM frame, so only
		// read() decodes transfers.
		return in.read(b);
    }
	
	@Override
	public int read(byte[] b, int off, int len) throws IOException {
 
		return in.read(b, off, len);
    }

	@Override
	public void reset() throws IOException {

		if( serialEcho ) System.out.println("Reset()"); 

		// Drops the current frame so the next read() starts a new transfer.
		byteArrayOutputStream.reset();
		bufLen = 0;
		offset = 0;
    }

	@Override
	public long skip(long n) throws IOException {
		
		return in.skip(n);
    }

}

// ------------------------------------------

class XModem1kOutputStream extends OutputStream
{

	/**
	 * Collects written bytes until flush sends them as one transfer; offset counts bytes written
	 * since the last reset.
	 */
	OutputStream out = null;
	ByteArrayOutputStream byteArrayOutputStream	= new ByteArrayOutputStream();

	int offset = 0;

	public XModem1kOutputStream( OutputStream out ) 
	{
		this.out = out;
    }

	@Override
	public void close() throws IOException {
    }

	/**
	 * Pads to a whole number of blocks and sends everything with xmodem_tx. The padding is always
	 * at least one byte, so an exact multiple gains a full block of zeros: with BLOCKSIZE 128, 300
	 * bytes gain 84 to make 384, and 256 bytes also become 384.
	 */
	@Override
	public void flush() throws IOException {
		
		try {

			// pad the data to a whole number of blocks
			byteArrayOutputStream.write(new byte[BLOCKSIZE - byteArrayOutputStream.size() % BLOCKSIZE]);
			
			status = xmodem_tx (byteArrayOutputStream.toByteArray( ), byteArrayOutputStream.size() );

		} catch (Exception ex) {
			status = BADNEWS;
		    
		   ex.printStackTrace();
		}		
		
		if( status != GOODNEWS ){
			System.out.println("status "+status);
			System.out.println("##TX the status is BADNEWS ##");
			throw new IOException("XModem1K.write()->BADNEWS");
		}
		
		// Reached only when the transfer succeeded, so after a failed flush the padded bytes stay
		// buffered.
		reset();
		
    }

	@Override
	public void write(byte[] b) throws IOException {
		
		// Validation happens in the three-argument form, which then feeds write(int) one byte at a
		// time.
		write(b, 0, b.length);
		
    }

	@Override
	public void write(int b) throws IOException {
		
		byteArrayOutputStream.write(b);	
		offset++;
    }

	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		
		if (b == null) {
		    throw new NullPointerException();
		} else if ((off < 0) || (off > b.length) || (len < 0) ||
			   ((off + len) > b.length) || ((off + len) < 0)) {
		    throw new IndexOutOfBoundsException();
		} else if (len == 0) {
		    return;
		}
		
		for(int i=0; i<len; i++)
			write(b[off+i]);

    }  
	   
	// ------------------------------------------
	
	void reset()
	{
		byteArrayOutputStream.reset();
		offset = 0;
	}
	
	// ------------------------------------------
}

}
