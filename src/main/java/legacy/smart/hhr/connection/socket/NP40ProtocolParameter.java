/*
 * Holds one device's identity and network settings as public string fields and converts them
 * between a semicolon-separated KEY=value description and the byte messages of a discovery and
 * configure exchange. setModuleDescription fills the fields from a description string and
 * getModuleDescription writes them back. For discovery, a caller sends getSub2DiscoveryFirstReq
 * and getSub2DiscoverySecondReq, then passes the reply to processSub2DiscoveryRep, which reads it
 * either as ASCII pairs or as a binary header followed by tag/length/value blocks, and sets
 * subService to SUBSERVICE2 on success. The configure methods work only in that state, and also
 * need a dash-separated MACaddr and an ipLocalHost that maps to a local network interface.
 */
package legacy.smart.hhr.connection.socket;

import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.UnknownHostException;
import java.text.MessageFormat;
import java.util.Arrays;

import legacy.smart.util.HexUtil;

public class NP40ProtocolParameter
{
	
	// =========================================================
	// Constants
	// ---------------------------------------------------------

	public static String constSubservice1               = "SUBSERVICE1";	
	/**
	 * The parsers store this value in subService, and all three configure methods compare against
	 * it, ignoring case.
	 */
	public static String constSubservice2               = "SUBSERVICE2";	

	
	// =========================================================
	// Public properties
	// ---------------------------------------------------------
	public String ipLocalHost = "";                         
	/**
	 * Gates the configure methods, which return null or false unless this equals SUBSERVICE2,
	 * ignoring case.
	 */
	public String subService  = "";                         
	public String deviceVersion = "";                         
	public String deviceName  = "";           
	public String familyName  = "";           
	public String modelName   = "";           
	public String serialNumber= "";			
	/**
	 * The HEX parser stores six two-digit lowercase hex pairs joined by '-', for example
	 * "0a-0b-0c-0d-0e-0f". The configure methods split on '-' and parse each part in base 16, so
	 * any other separator makes them fail.
	 */
	public String MACaddr     = "";			
	public String DHCP        = "";		    
	/**
	 * Dotted address strings; getSub2ConfigureSecondReq resolves each one and writes its four
	 * bytes in reverse order.
	 */
	public String IPaddr      = "";
	public String SNaddr      = "";			
	public String GWaddr      = "";                     
	public String DNS1addr    = "";
	public String DNS2addr    = "";                       
	public String stationName = "";			 
	public String stationType = "";			 

	
	// =========================================================
	// Life Cycle
	// ---------------------------------------------------------
	public NP40ProtocolParameter(InetAddress ipEndPoint)
	{			
		

		// Later used to find the local NetworkInterface whose hardware address goes into the
		// configure messages.
		this.ipLocalHost = ipEndPoint.getHostAddress();		
		System.out.println("NP40ProtocolParameter: ipLocalHost = " + this.ipLocalHost);		
	}

	/**
	 * Fields missing from the description keep their "" defaults.
	 */
	public NP40ProtocolParameter(String moduleDescription)
	{
		this.setModuleDescription(moduleDescription);
	}
	

	// =========================================================
	// [Public Method] Set and get module description segment
	// ---------------------------------------------------------
	public boolean setModuleDescription(String moduleDescription)
	{
		
		// An empty input gives one empty token, which matches no key, so nothing changes.
		String [] splittedpairs = moduleDescription.split(";");   //LOCALHOSTIP=xxx;SUBSERVICE=xxx;DEVNAME=xxx;...
	
		for(String token:splittedpairs){			
									
			// Only the text between the first and second '=' is kept, so "IP=a=b" gives "a". "IP="
			// splits to just ["IP"] because trailing empty strings are dropped, so the value
			// becomes "".
			String[] field = token.split("=");
											
			String value = field.length > 1 ? field[1] : "";
			
			// Keys match without regard to case. Unknown keys, including the DAD and DISCCLOSE
			// entries written by getModuleDescription, are ignored.
			switch(field[0].toUpperCase())
			{
				case "LOCALHOSTIP":
					this.ipLocalHost = value;					
				break;
		
				case "SUBSERVICE":
					this.subService = value;
				break;
				
				case "DEVNAME":
					this.deviceName = value;					
				break;
				
				case "FAMNAME":
					this.familyName = value;
				break;
				
				case "MODELNAME":
					this.modelName = value;					
				break;
				
				case "SERIALN":
					this.serialNumber = value;
				break;
				
				case "MAC":
					this.MACaddr = value;
				break;
				
				case "DHCP":
					this.DHCP = value;					
				break;
				
				case "IP":
					this.IPaddr = value;					
				break;
				
				case "SUBNET":
					this.SNaddr = value;
				break;
				
				case "GWY":
					this.GWaddr = value;
				break;
				
				case "DNS1":
					this.DNS1addr = value;
				break;
				
				case "DNS2":
					this.DNS2addr = value;
				break;
				
				case "STATIONNAME":
					this.stationName = value;
				break;
				
				case "STATIONTYPE":
					this.stationType = value;
				break;
				
			}					
		}

		// Returns true whatever the tokens contain.
		return true;		
	}

	public String getModuleDescription()
	{
		// Writes every key setModuleDescription reads, so a round trip restores those fields
		// unless a value contains ';' or '='. deviceVersion is not written.
		String identifierStr = "";
		identifierStr += "LOCALHOSTIP=";
		identifierStr += this.ipLocalHost;
		identifierStr += ";";
		identifierStr += "SUBSERVICE=";
		identifierStr += this.subService;
		identifierStr += ";";
		identifierStr += "DEVNAME=";
		identifierStr += this.deviceName;
		identifierStr += ";";
		identifierStr += "FAMNAME=";
		identifierStr += this.familyName;
		identifierStr += ";";
		identifierStr += "MODELNAME=";
		identifierStr += this.modelName;
		identifierStr += ";";
		identifierStr += "SERIALN=";
		identifierStr += this.serialNumber;
		identifierStr += ";";
		identifierStr += "MAC=";
		identifierStr += this.MACaddr;
		identifierStr += ";";
		identifierStr += "DHCP=";
		identifierStr += this.DHCP;
		identifierStr += ";";
		identifierStr += "IP=";
		identifierStr += this.IPaddr;
		identifierStr += ";";
		identifierStr += "SUBNET=";
		identifierStr += this.SNaddr;
		identifierStr += ";";
		identifierStr += "GWY=";
		identifierStr += this.GWaddr;
		identifierStr += ";";
		identifierStr += "DNS1=";
		identifierStr += this.DNS1addr;
		identifierStr += ";";
		identifierStr += "DNS2=";
		identifierStr += this.DNS2addr;
		identifierStr += ";";
		identifierStr += "DAD=";
		identifierStr += "DadNo";
		identifierStr += ";";
		identifierStr += "STATIONNAME=";
		identifierStr += this.stationName;
		identifierStr += ";";
		identifierStr += "STATIONTYPE=";
		identifierStr += this.stationType;
		// The trailing ';' adds no token when the string is read back, because split drops
		// trailing empty strings.
		identifierStr += ";DISCCLOSE=SingleSeg;";
		
		return identifierStr;
	}	

	
	// =========================================================
	// [Public Method] Sub-process2: Discovery of device ID
	// ---------------------------------------------------------
	
	public byte[] getSub2DiscoveryFirstReq()
	{	
		String psDiscoverSearch_1 = "MODULE SCAN";
		// The cast keeps the low 8 bits of each char. The 11 characters plus one zero terminator
		// give a 12-byte request.
		byte[] requestBytes = new byte[psDiscoverSearch_1.length() + 1];
		for(int i = 0 ; i < psDiscoverSearch_1.length(); i++)
			requestBytes[i] = (byte)psDiscoverSearch_1.charAt(i);
		requestBytes[psDiscoverSearch_1.length()] = (byte)0x00;
		return requestBytes;
	}
	
	public byte[] getSub2DiscoverySecondReq(byte[] macAddress)
	{	
		// 18 bytes: the two-byte prefix, six 0xff bytes, the first six bytes of macAddress and
		// four zero bytes. A macAddress shorter than 6 throws ArrayIndexOutOfBoundsException to
		// the caller, since nothing here catches it.
		byte[] psDiscoverSearch_2 = new byte[] {(byte)0xc1, (byte)0xab, (byte)0xff, (byte)0xff, 
												(byte)0xff, (byte)0xff, (byte)0xff, (byte)0xff, 
                                                macAddress[0], macAddress[1], macAddress[2], 
                                                macAddress[3], macAddress[4], macAddress[5], 
                                                (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00 };    
		return psDiscoverSearch_2;		
	}
	
	public boolean processSub2DiscoveryRep(byte[] repBytes, byte[] sourceMac)
	{
		try {
			
			// Replies under 8 bytes are rejected before either parser runs. The ASCII form is
			// tried first, and the binary form only when no marker text is found.
			if(repBytes.length < 8)
				return false;

			if(parseSub2DiscoveryRepInASCII(repBytes) == true)
			{			
				return true;
			}
			else 
			{
				return parseSub2DiscoveryRepInHEX(repBytes,sourceMac);				
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			return false;
		}
	}

	private boolean parseSub2DiscoveryRepInASCII( byte[]  repBytes)
	{	
		try 						
		{		
			// Decoded with the platform default charset. Either marker phrase, in any case, counts
			// as an ASCII reply.
			String recvDataString = new String(repBytes);	
			if(recvDataString.toLowerCase().contains("protocol version") || recvDataString.toLowerCase().contains("fb type"))
			{
			
				// Set as soon as a marker is seen, even if no known key follows.
				this.subService = constSubservice2;      

	
				String [] splittedpairs = recvDataString.split(";");   //FB type=xxx;MODELNAME=xxx;SERIALN=xxx;MAC=xxx;IP=xxx;SN=xxx;GW=xxx;DNS1=xxx;DNS2=xxx
	
				for(String token:splittedpairs){			
									
					String[] field = token.split("=");
											
					String value = field.length > 1 ? field[1] : "";
			
					// Keys differ from the description format: "FB TYPE" fills familyName, and
					// "SN" and "GW" fill the subnet and gateway.
					switch(field[0].toUpperCase())
					{
						case "FB TYPE":
							
							this.familyName = value;
	
						break;
	
						case "MODELNAME":
							
							this.modelName = value;

						break;
				
						case "SERIALN":
	
							this.serialNumber = value;
	
						break;
				
						case "MAC":
	
							this.MACaddr = value;
	
						break;
				
						case "IP":
	
							this.IPaddr = value;
	
						break;
				
						case "SN":
	
							this.SNaddr = value;
	
						break;
				
						case "GW":
		
							this.GWaddr = value;
	
						break;
				
						case "DNS1":
	
							this.DNS1addr = value;
	
						break;
				
						case "DNS2":
	
							this.DNS2addr = value;
	
						break;	
													
					}
					
				}	

				
				return true;
			}
			else
			{
				return false;
			}		
		} 
		catch (Exception ex) {

			ex.printStackTrace();
			return false;

		}
	}
	
	private boolean parseSub2DiscoveryRepInHEX( byte[]  repBytes, byte[] sourceMac)
	{
		try {
			
			if(repBytes.length < 8)
				return false;
			
			ByteArrayOutputStream outputStream = new ByteArrayOutputStream( );
			outputStream.write(new byte[] { (byte)0xc1, (byte)0xab });
			outputStream.write(sourceMac);	
			// With a 6-byte sourceMac this expected header is 8 bytes long, the same as NP40ID1,
			// so the contains check on the two hex strings amounts to equality.
			byte[] constNP40ID1 = outputStream.toByteArray();
		
			byte[] constNP40ID2 = new byte[] {
				(byte)0x03, (byte)0x01, (byte)0x03, (byte)0x0c, (byte)0x01, (byte)0x28, (byte)0x0b, (byte)0x01, (byte)0x40 };
			
			
			
			byte[] NP40ID1		= Arrays.copyOf(repBytes, 8);
			byte[] NP40ID2		= new byte[9];
			// Arrays.copyOfRange pads with zeros when repBytes ends before offset 14.
			byte[] NP40MAC		= Arrays.copyOfRange( repBytes, 8, 14);
			byte[] NP40IP		= new byte[4];
			byte[] NP40SN		= new byte[4];
			byte[] NP40GW		= new byte[4];
			byte[] NP40DNS1		= new byte[4];
			byte[] NP40DNS2		= new byte[4];
			String NP40VER		= "";
			String NP40NAME		= "";
			int tempLen			= 0;

			// When the header does not match, no field is set and the method returns false.
			if( (HexUtil.toHexString(NP40ID1)).contains(HexUtil.toHexString(constNP40ID1)) )
			{
				System.out.println("Start processSub2DiscoveryRep");
			
				this.subService = constSubservice2;

				StringBuilder sb = new StringBuilder(18);
				for (byte b : NP40MAC) {
					if (sb.length() > 0)
						sb.append('-');
					// "%02x" on a Byte prints its unsigned value, so 0xAB becomes "ab" and not a
					// negative number.
					sb.append(String.format("%02x", b));
				}
				this.MACaddr = sb.toString();

				// Fields follow as tag/length/value blocks starting at offset 21
				int idx = 21;
      
				// Tag 1 holds the version and tag 2 the model name. idx advances by the length
				// byte even when the tag doesn't match, so each next block is found from lengths
				// alone. For example, bytes 01 03 'a' 'b' 'c' at offset 21 give version "abc" and
				// move idx to 26.
				tempLen = repBytes[idx+1];
				if ( (repBytes[idx] == 1) && (tempLen > 0) ) {
					NP40VER = new String(Arrays.copyOfRange( repBytes, idx+2, idx+2+tempLen));
				}			  
				this.deviceVersion = NP40VER;

				idx += (2 + tempLen);

				tempLen= repBytes[idx+1];              
				if ( (repBytes[idx] == 2) && (tempLen > 0) ) 
				{
					NP40NAME = new String(Arrays.copyOfRange(repBytes, idx+2, idx+2+tempLen));
				}
				this.modelName = NP40NAME;

				idx += (2 + tempLen);

				// Nine fixed bytes sit between the name block and the address blocks. A mismatch
				// is only logged and parsing goes on.
				NP40ID2 = Arrays.copyOfRange(repBytes, idx, idx+9);
				if ( !(HexUtil.toHexString(NP40ID2)).contains(HexUtil.toHexString(constNP40ID2)) )
				{
					System.out.println("Sequences are not equal!!!");
				}

				// Tags 4 through 8 then follow in a fixed order (IP, subnet, gateway, DNS1, DNS2),
				// and each is accepted only with length 4.
				idx += 9;
				tempLen= repBytes[idx+1]; 
				if ( (repBytes[idx] == 4) && (tempLen == 4) ) 
				{
					NP40IP = Arrays.copyOfRange(repBytes, idx+2, idx+2+tempLen);
				}

				// Addresses are sent in reversed byte order
				MessageFormat mfSavedMsg = new MessageFormat("{0}.{1}.{2}.{3}");           
            
				Object[] objParameter = new Object[]{ Byte.toUnsignedInt(NP40IP[3]),Byte.toUnsignedInt(NP40IP[2]), Byte.toUnsignedInt(NP40IP[1]), Byte.toUnsignedInt(NP40IP[0]) };
				this.IPaddr = mfSavedMsg.format(objParameter);
            

				// idx moves on by 2 plus the length byte actually read, even when the IP block was
				// not accepted.
				idx += (2 + tempLen); 
				tempLen = repBytes[idx+1]; 
				if ( (repBytes[idx] == 5) && (tempLen == 4)) 
				{
					NP40SN = Arrays.copyOfRange(repBytes, idx+2, idx+2+tempLen);
				}

				Object[] objParameter2 = new Object[]{Byte.toUnsignedInt(NP40SN[3]), Byte.toUnsignedInt(NP40SN[2]), Byte.toUnsignedInt(NP40SN[1]), Byte.toUnsignedInt(NP40SN[0]) };
				this.SNaddr = mfSavedMsg.format(objParameter2);
           
				idx += (2 + tempLen);
				tempLen = repBytes[idx+1];       
				if ( (repBytes[idx] == 6) && (tempLen == 4)) 
				{
					NP40GW = Arrays.copyOfRange(repBytes, idx+2, idx+2+tempLen);
				}

				Object[] objParameter3 = new Object[]{ Byte.toUnsignedInt(NP40GW[3]), Byte.toUnsignedInt(NP40GW[2]), Byte.toUnsignedInt(NP40GW[1]), Byte.toUnsignedInt(NP40GW[0]) };
				this.GWaddr = mfSavedMsg.format(objParameter3);
            
				idx += (2 + tempLen);
            
				tempLen = repBytes[idx+1];
				if ( (repBytes[idx] == 7) && (tempLen == 4)) 
				{
					NP40DNS1 = Arrays.copyOfRange(repBytes, idx+2, idx+2+tempLen);
				}

				Object[] objParameter4 = new Object[]{Byte.toUnsignedInt(NP40DNS1[3]), Byte.toUnsignedInt(NP40DNS1[2]), Byte.toUnsignedInt(NP40DNS1[1]), Byte.toUnsignedInt(NP40DNS1[0]) };
				this.DNS1addr = mfSavedMsg.format(objParameter4);

				idx += (2 + tempLen);
				tempLen= repBytes[idx+1];
				if ( (repBytes[idx] == 8) && (tempLen == 4)) 
				{
					NP40DNS2 = Arrays.copyOfRange(repBytes, idx+2, idx+2+tempLen);
				}

				Object[] objParameter5 = new Object[]{Byte.toUnsignedInt(NP40DNS2[3]), Byte.toUnsignedInt(NP40DNS2[2]), Byte.toUnsignedInt(NP40DNS2[1]), Byte.toUnsignedInt(NP40DNS2[0]) };
				this.DNS2addr = mfSavedMsg.format(objParameter5);

			}
			else
			{
				return false;
			}
			// Reached only after the header matched. Out-of-range reads in the blocks above end in
			// the catch and return false instead.
			return true;		
		} catch (Exception ex) {

			ex.printStackTrace();
			return false;
		}
	}

	
	// =========================================================
	// [Public Method] Sub-process2: Configure network setting of the device
	// ---------------------------------------------------------
	public byte[] getSub2ConfigureFirstReq()
	{
		try 
		{
			// The log text names the second request, but this check guards the first one.
			if(!this.subService.equalsIgnoreCase(constSubservice2))
			{
				System.out.println("---------> getSub2ConfigureSecondReq: subService is NOT " +  constSubservice2);	
				return null;				
			}
				
			// The message is the prefix, the device MAC rebuilt from MACaddr, the local interface
			// MAC and 00 01 00 00, which is 18 bytes with 6-byte MACs.
			ByteArrayOutputStream outputStream = new ByteArrayOutputStream( );
			outputStream.write(new byte[] { (byte)0xc1, (byte)0xab });

			String [] macDevString = this.MACaddr.split("-");
			for(String token:macDevString)
			{
				int hexByte = Integer.parseInt(token, 16);				
				// ByteArrayOutputStream.write(int) keeps only the low 8 bits, so "ff" parses to
				// 255 and is written as 0xff.
				outputStream.write((byte) hexByte);				
			}
			
		    InetAddress ip = InetAddress.getByName(this.ipLocalHost);					
			System.out.println("---------> getSub2ConfigureFirstReq: ipLocalHost = " + this.ipLocalHost);							
		    // getByInetAddress returns null when no interface owns ipLocalHost. The resulting
		    // exception lands in the catch, so the method returns null.
		    NetworkInterface network = NetworkInterface.getByInetAddress(ip);				
			System.out.println("---------> getSub2ConfigureFirstReq: ip = " + ip.getHostAddress());							
		    byte[] macLocal = network.getHardwareAddress();
			System.out.println("---------> getSub2ConfigureFirstReq: macLocal = " + HexUtil.toHexString(macLocal));							
			outputStream.write(macLocal);
		    	    
			outputStream.write(new byte[] { (byte)0x00, (byte)0x01, (byte)0x00, (byte)0x00 });
		    
			byte[] returnMsg = outputStream.toByteArray();									
			System.out.println("---------> getSub2ConfigureFirstReq: " + HexUtil.toHexString(returnMsg));							

			return returnMsg;		
		} catch (Exception ex) {

			ex.printStackTrace();
			return null;
		}
	}
	
	/**
	 * The address of a field; an empty field, which would resolve to the loopback address, is
	 * refused.
	 */
	private static InetAddress getAddress(String address) throws UnknownHostException
	{
		// trim also rejects addresses made only of spaces. The exception ends
		// getSub2ConfigureSecondReq through its catch, which returns null.
		if (address.trim().isEmpty())
			throw new UnknownHostException("empty address");
		return InetAddress.getByName(address);
	}

	public byte[] getSub2ConfigureSecondReq(byte[] receivedMsg )
	{
		try 
		{
			if(!this.subService.equalsIgnoreCase(constSubservice2))
			{
				System.out.println("---------> getSub2ConfigureSecondReq: subService is NOT " +  constSubservice2);	
				return null;				
			}
				
			ByteArrayOutputStream outputStream = new ByteArrayOutputStream( );
			// The header matches the first request: prefix, device MAC, local MAC.
			outputStream.write(new byte[] { (byte)0xc1, (byte)0xab });

			String [] macDevString = this.MACaddr.split("-");
			for(String token:macDevString)
			{
				int hexByte = Integer.parseInt(token, 16);				
				outputStream.write((byte) hexByte);				
			}
			
		    InetAddress ipPC = InetAddress.getByName(this.ipLocalHost);					
		    NetworkInterface network = NetworkInterface.getByInetAddress(ipPC);					
		    byte[] macLocal = network.getHardwareAddress();

		    outputStream.write(macLocal);
		    	    
			outputStream.write(new byte[] { (byte)0x00, (byte)0x02, (byte)0x47, (byte)0x00 });
		
			// Copies bytes 18 to 21 of receivedMsg. copyOfRange pads with zeros when receivedMsg
			// has fewer than 22 bytes and throws when it has fewer than 18, which makes this
			// method return null.
			byte[] receivedKey = Arrays.copyOfRange(receivedMsg, 18, 22);
			outputStream.write(receivedKey);
			
			final int  len32 = 32;  
		    // A new byte array is already all zero; the loop leaves it that way. The 32 zero bytes
		    // fill a fixed gap before the address blocks.
		    byte[] data32 = new byte[len32];
		    for (int i=0; i<len32; i++)		    
		    	data32[i] = 0x00;		
		    outputStream.write(data32);
		    
		    InetAddress ipDevice = getAddress(this.IPaddr);				
			byte[] ipDeviceBytes = ipDevice.getAddress();
			outputStream.write(new byte[] { (byte)0x00, (byte)0x04, ipDeviceBytes[3], ipDeviceBytes[2], ipDeviceBytes[1], ipDeviceBytes[0]});
			
			InetAddress snAddr = getAddress(this.SNaddr);					
			byte[] snAddrBytes = snAddr.getAddress();
			outputStream.write(new byte[] { (byte)0x01, (byte)0x04, snAddrBytes[3], snAddrBytes[2], snAddrBytes[1], snAddrBytes[0]});
						
			InetAddress gwAddr = getAddress(this.GWaddr);				
			byte[] gwAddrBytes = gwAddr.getAddress();
			outputStream.write(new byte[] {(byte)0x02, (byte)0x04, gwAddrBytes[3], gwAddrBytes[2], gwAddrBytes[1], gwAddrBytes[0]});			
						
			InetAddress dns1Addr = getAddress(this.DNS1addr);				
			byte[] dns1AddrBytes = dns1Addr.getAddress();
			outputStream.write(new byte[] {(byte)0x03, (byte)0x04, dns1AddrBytes[3], dns1AddrBytes[2], dns1AddrBytes[1], dns1AddrBytes[0]});

			InetAddress dns2Addr = getAddress(this.DNS2addr);				
			byte[] dns2AddrBytes = dns2Addr.getAddress();
			outputStream.write(new byte[] {(byte)0x04, (byte)0x04, dns2AddrBytes[3], dns2AddrBytes[2], dns2AddrBytes[1], dns2AddrBytes[0]});

			// A fixed five-byte trailer. With 6-byte MACs the whole message is 2+6+6+4+4+32+30+5 =
			// 89 bytes.
			outputStream.write(new byte[] {(byte)0x05, (byte)0x01, (byte)0x00, (byte)0x06, (byte)0x00});
			
			byte[] returnMsg = outputStream.toByteArray();									

			System.out.println("---------> getSub2ConfigureSecondReq: " + HexUtil.toHexString(returnMsg));							
		    
			return returnMsg;		
		} catch (Exception ex) {

			ex.printStackTrace();
			return null;
		}
	}
	
	/**
	 * Checks the reply that ends the configure exchange against an expected byte sequence built
	 * from the current fields.
	 */
	public boolean validateSub2ConfigureLastRep(byte[] receivedMsg )
	{
		try 
		{
			if(!this.subService.equalsIgnoreCase(constSubservice2))
			{
				System.out.println("---------> getSub2ConfigureSecondReq: subService is NOT " +  constSubservice2);	
				return false;				
			}
				
			ByteArrayOutputStream outputStream = new ByteArrayOutputStream( );
			
			// Here the local MAC comes before the device MAC, the reverse of the two requests.
			outputStream.write(new byte[] { (byte)0xc1, (byte)0xab });
		    
			InetAddress ipPC = InetAddress.getByName(this.ipLocalHost);		
		    NetworkInterface network = NetworkInterface.getByInetAddress(ipPC);			
		    byte[] macLocal = network.getHardwareAddress();
		    outputStream.write(macLocal);
		    
		    String [] macDevString = this.MACaddr.split("-");
			
		    for(String token:macDevString)
			{
				int hexByte = Integer.parseInt(token, 16);				
				outputStream.write((byte) hexByte);				
			}
		    		    
			outputStream.write(new byte[] { (byte)0x01, (byte)0x02, (byte)0x00, (byte)0x00 });
			
		    byte[] expectedMessage = outputStream.toByteArray();	
		    
			// Accepts when the expected bytes' hex text appears anywhere in the reply's hex text,
			// so extra bytes before or after are allowed.
			if ( !(HexUtil.toHexString(receivedMsg)).contains(HexUtil.toHexString(expectedMessage)) ) 
			{
				return false;
			}						
			return true;		
		} catch (Exception ex) {
			ex.printStackTrace();
			return false;
		}
	}
}
