/*
 * Drives a linear device whose parameters cannot be queried one by one. The whole memory map is
 * read as a text dump, parsed with DeviceLinearMemoryMap against the xml configuration,
 * checksum-tested and cached as a code-to-value map. readParameterList triggers that load, while
 * restoreDefaultParameterList and writeParameterList push new actual values into the same parsed
 * image through memElab, so they rely on an earlier read. On a serial connection whose
 * configuration defines readConfRS232, the read switches the connection line for the transfer and
 * restores it afterwards.
 */
package legacy.smart.hhr.device;

import java.text.MessageFormat;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import legacy.smart.hhr.configuration.PackParameter;
import legacy.smart.hhr.configuration.Parameter;
import legacy.smart.hhr.configuration.ReadMemoryMapSet;
import legacy.smart.hhr.connection.Connection;
import legacy.smart.hhr.connection.serial.HHRSerial;
import legacy.smart.util.LRes;
import legacy.smart.util.SmartException;

import org.apache.commons.lang.StringUtils;

public class DeviceLinear extends DeviceDatalogic
{
	/**
	 * Cached code map; null makes the next read reload the memory map. memElab is the parsed image
	 * that later writes update.
	 */
	Map deviceValueMap;
	DeviceLinearMemoryMap memElab;

	/**
	 * Only discards the cache while online; offline the loaded map is kept.
	 */
	public void clearMemoryMap()
	{
		if(!isOffline())
			deviceValueMap = null;
	}
	
	/**
	 * Any testChecksum result other than -1 counts as a mismatch. The message argument is that
	 * result minus the computed checksum, and the map is cached only when the check passes.
	 */
	protected void loadDeviceValueMap() throws Exception
	{
		if(deviceValueMap==null)
		{
			String actualValue = readMemoryMap();

			memElab = new DeviceLinearMemoryMap();
			memElab.elabDump(actualValue);
			String xml = deviceId.getXml();

			memElab.readConf(xml);
			if (memElab.testChecksum() != -1)
			{
				log.debug("Checksum Errato [letto:" + memElab.testChecksum() + " calcolato:"+memElab.checksum+"]");
				Object[] arguments = {memElab.testChecksum() - memElab.checksum};
				String text = MessageFormat.format(LRes.getString("CHK_ERROR_LABEL"),arguments);
				throw new SmartException(text);
			}
			
			deviceValueMap = memElab.getCodeMap();
		}	
	}
	
	/**
	 * memElab exists only after loadDeviceValueMap has run, so a read must come before this call.
	 * The memory image is updated only while online.
	 */
	public void restoreDefaultParameterList(List pList) throws Exception
	{
		super.restoreDefaultParameterList(pList);

		if(!isOffline())
		{
			Parameter param;
			for (Iterator it = pList.iterator(); it.hasNext();)
			{
				param = (Parameter) it.next();
				
				// A pack is not written itself; each child is written into the image under its own
				// command code with its actual value.
				if(param instanceof PackParameter)
				{
					PackParameter packParam = (PackParameter)param;
					List list = packParam.getChildParameters();
					for (Iterator itp = list.iterator(); itp.hasNext();)
					{
						Parameter sp = (Parameter) itp.next();
						
						String cmdValue = sp.getReadValue();
						sp.setReadValue( cmdValue );
						String cmdCode = sp.getCmdCode();
						String aValue = sp.getActualValue();
						memElab.setValueByCode(cmdCode, aValue);
					}
				}
				else
				{
					String readValue = param.getReadValue();
					param.setReadValue( readValue );
					String cmdCode = param.getCmdCode();
					String aValue = param.getActualValue();
					memElab.setValueByCode(cmdCode, aValue);
				}
			}
		}
	}


	/**
	 * Same image update as restoreDefaultParameterList but without the online check, so it also
	 * runs offline and needs memElab from an earlier read.
	 */
	public void writeParameterList(List pList) throws Exception
	{
		super.writeParameterList(pList);
		Parameter param;
		for (Iterator it = pList.iterator(); it.hasNext();)
		{
			param = (Parameter) it.next();
			
			if(param instanceof PackParameter)
			{
				PackParameter packParam = (PackParameter)param;
				List list = packParam.getChildParameters();
				for (Iterator itp = list.iterator(); itp.hasNext();)
				{
					Parameter sp = (Parameter) itp.next();
					
					String cmdValue = sp.getReadValue();
					sp.setReadValue( cmdValue );
					String cmdCode = sp.getCmdCode();
					String aValue = sp.getActualValue();
					memElab.setValueByCode(cmdCode, aValue);
				}
			}
			else
			{
				String readValue = param.getReadValue();
				param.setReadValue( readValue );
				String cmdCode = param.getCmdCode();
				String aValue = param.getActualValue();
				memElab.setValueByCode(cmdCode, aValue);
			}
		}
	}
	
	/**
	 * Each read value becomes the command code followed by the raw map value, e.g. code "AB" with
	 * value "3" gives "AB3". When actualValueSet is false, the actual value saved beforehand is
	 * put back after setReadValue, so only the read value changes.
	 */
	public void readParameterList(List pList, boolean actualValueSet) throws Exception
	{
		loadDeviceValueMap();
		
		String actualValueOld;
		String cmdCode;
		String readValue;
		
		Parameter param;
		for (Iterator it = pList.iterator(); it.hasNext();)
		{
			param = (Parameter) it.next();

			if(param instanceof PackParameter)
			{
				PackParameter packParam = (PackParameter)param;
				List list = packParam.getChildParameters();
				for (Iterator itp = list.iterator(); itp.hasNext();)
				{
					Parameter sp = (Parameter) itp.next();
					
					cmdCode = sp.getCmdCode();
					actualValueOld = sp.getActualValue();
						
					readValue = memElab.getValueByCode(cmdCode);
					if(readValue!=null)
						sp.setReadValue( cmdCode + readValue);
					if(!actualValueSet)
						sp.setActualValue( actualValueOld);
				}
			}
			else
			{
				actualValueOld = param.getActualValue();
				
				cmdCode = param.getCmdCode();
				readValue = memElab.getValueByCode(cmdCode);
				// A single parameter missing from the map is skipped entirely, while a pack child
				// with no value still gets its actual value put back.
				if(readValue==null)
					continue;
				
				param.setReadValue( cmdCode + readValue);
				if(!actualValueSet)
					param.setActualValue( actualValueOld);
			}
		}
	}
	/**
	 * Non supportata: per i lettori lineari i valori dei parametri non si possono leggere.
	 * @param paramsCodeList stringa contenente l'espressione
	 * @throws UnsupportedOperationException sempre
	 */
	protected String readParams(String paramsCodeList) throws Exception
	{
		throw new UnsupportedOperationException("Per i lettori lineari i valori dei paramtri non si possono leggere!");
	}
	
	/**
	 * Resituisce il comando da inviare alle periferiche per ottenere la mappa memoria 
	 * attuale. Ogni DeviceDatalogic ne ha uno sepcifico.
	 * @return comando di richiesta di lettura a.
	 */
	public String getReadMemoryMapCmd()
	{
		// Cradles and other linear devices use different request commands and matching reply
		// prefixes.
		if ( getDeviceId().isCradle() )
			return "$+ZZ3$-";
		else
			return "$+ZZ0$-";
	}

	/**
	 * Definisce il testo che deve iniziare la stringa
	 * per ottenere la mappa memoria. E' specifico per had device.
	 * @return stringa con il testo che deve iniziare la stringa.
	 */
	public String getReadMemoryMapResponse()
	{
		if ( getDeviceId().isCradle() )
			return "$+ZZ4";
		else
			return "$+ZZ1";
	}

	ReadMemoryMapSet readConfRS232=null;
	String cmd;
	String rxCmd;
	/**
	 * The command and reply prefix are kept in fields so readMemoryMap can strip the prefix
	 * afterwards. For an HHRSerial with readConfRS232 configured, both are replaced by the
	 * configured ones. A read line "RS232:<port>:<settings>" is then built from the current port
	 * name, and the original line is remembered for endReadMemoryMap.
	 */
	protected void startReadMemoryMap() throws Exception
	{
		cmd = getReadMemoryMapCmd();
		rxCmd = getReadMemoryMapResponse();
		
		readConfRS232 = null;
		Connection connection = getConnection();
		
		if(connection instanceof HHRSerial)
		{
			readConfRS232 = conf.readConfRS232;			
			
			if(readConfRS232!=null)
			{
				HHRSerial serial = ((HHRSerial)connection);
				readConfRS232.orginalConnectionLine = connection.getConnectionLine();
				
				readConfRS232.connectionLineForRead="RS232:"+serial.getConnName()+":"+readConfRS232.rs232.trim();
				
				cmd=readConfRS232.txCmd;
				// Turns each literal backslash-r pair in the configured command into a carriage
				// return.
				cmd=cmd.replaceAll("\\\\r", "\r");
				
				rxCmd=readConfRS232.rxCmd;
			}
		}
		
	
		connection.send(cmd);
		// Waits 100 ms, optionally consumes one reply, then switches to the read line and waits
		// 200 ms more before the dump is read.
		Thread.sleep(100);
		if(readConfRS232!=null)
		{
			String rx;
			if(readConfRS232.waitRxCmd)
			{
				rx = connection.sendReceive("");
				log.debug("receive RxCmd: "+rx);
			}
			if(readConfRS232.connectionLineForRead!=null)
			{
				log.debug("set serial for MemoryMap: "+readConfRS232.connectionLineForRead);
				connection.setConnectionLine(readConfRS232.connectionLineForRead);
				Thread.sleep(200);
			}
		}
	}
	
	/**
	 * Puts back the line saved by startReadMemoryMap; clearing readConfRS232 makes a second call a
	 * no-op.
	 */
	protected void endReadMemoryMap() throws Exception
	{
		
		if(readConfRS232!=null)
		{
			Connection connection = getConnection();
			connection.setConnectionLine(readConfRS232.orginalConnectionLine);
			log.debug("restore serial for MemoryMap: "+readConfRS232.orginalConnectionLine);
		}
		readConfRS232=null;
	}

	public String readMemoryMap() throws Exception
	{
		/**
		 * La lettura della mappa memoria per i lettori lineari e' molto pesante
		 * al limite si rischia di dover aspettare che la lettura finisca 
		 * prima di poter inviare un altro comando.
		 */
		String actualValue = "";
		boolean end;
		int maxRetry = 10;
		int numRetry;
		Connection connection = getConnection();
		// Holds the connection's reader lock for the whole exchange so no other command
		// interleaves with the dump. The finally block restores the serial line even when reading
		// fails.
		synchronized (connection.getSynchronizedReader())
		{
			try
			{	
				log.debug("read config Linear");
				startReadMemoryMap();
				String chunk = getConnection().sendReceive("");
				numRetry = 0;
				end = false;
				
				
				//Attendo di ricevere tutta la configurazione
				while(!end)
				{
					if(chunk != null && chunk.length()>0)
					{
						log.debug("chunk read: "+chunk);
						actualValue += StringUtils.chomp(chunk);
						numRetry = 0;
						if(actualValue.endsWith("$-"))
							end = true;
					}
					else
					{
						log.debug("found chunk null");
					}
				
					// A non-empty chunk resets the counter first, so a completed read leaves it at
					// 1. Eleven consecutive empty replies push it to 11, end the loop and raise
					// ERROR_ON_READING_CONF.
					numRetry++;
					if(numRetry > maxRetry)
						end = true;
					
					if(!end)
						chunk = getConnection().sendReceive((String) null);
				}
				
				log.debug("config read: "+actualValue);
				if(numRetry >= maxRetry)
				{
					log.debug("error on read conf");
					throw new SmartException(LRes.getString("ERROR_ON_READING_CONF"));
				}
				else
					log.debug("ok on read conf");
			}
			finally
			{
				endReadMemoryMap();
			}
		}
	
		//rimuovo la risposta al comando dall'inizio della stringa
		if(actualValue.startsWith(rxCmd))
			actualValue = actualValue.substring(rxCmd.length());
		
		// The returned dump has lost the reply prefix, e.g. "$+ZZ1" for a non-cradle device, but
		// keeps its trailing "$-".
		return actualValue;
	}
}
