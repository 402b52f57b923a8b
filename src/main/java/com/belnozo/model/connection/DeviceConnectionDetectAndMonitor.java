package com.belnozo.model.connection;

import com.belnozo.controller.upgrade.ResourceUpdater;
import com.belnozo.model.data.configuration.JSonProductParameter;
import com.belnozo.model.device.FRSScannerTypes;
import com.belnozo.model.resource.AppDataProps;
import com.belnozo.model.resource.ConfigProps;
import com.belnozo.utilities.TextUtils;
import com.belnozo.view.jxbrowser.swing.FirmwareUpgradePage;
import com.belnozo.view.jxbrowser.swing.HomePage;
import com.teamdev.jxbrowser.dom.Element;
import com.teamdev.jxbrowser.frame.Frame;

import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FilenameFilter;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.swing.JLabel;
import javax.swing.JOptionPane;

import jssc.SerialPortList;

import legacy.smart.hhr.connection.Connection;
import legacy.smart.hhr.connection.ConnectionLine;
import legacy.smart.hhr.connection.serial.HHRSerialUtility;
import legacy.smart.hhr.connection.socket.HHRSocket;
import legacy.smart.hhr.connection.socket.NP40ProtocolParameter;
import legacy.smart.hhr.device.DeviceId;
import legacy.smart.hhr.device.DeviceManager;
import legacy.smart.hhr.device.DeviceManagerList;
import legacy.smart.hhr.device.DeviceMuseo;
import legacy.smart.swing.component.monitor.JmProgressMonitor;
import legacy.smart.swing.component.monitor.ProgressUtil;
import legacy.smart.swing.util.SwingWorker;
import legacy.smart.util.LRes;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;

/**
 * The class for detecting devices and monitor the devices on different ports.
 * - This is a service class as a part of HomePage component.
 */
public class DeviceConnectionDetectAndMonitor {
	private HomePage homePage = null;
	
	private String searchDeviceStatus = "Closed";
	public static final String SEARCH_DEVICE_LOADING = "Loading";
	public static final String SEARCH_DEVICE_STOPPING = "Stopping";
	public static final String SEARCH_DEVICE_CLOSED = "Closed";
	
	// detected device id list (connection line, device id)
	public static volatile LinkedHashMap<String, DeviceId> detectedDevIdList = null;
	
	/**
	 * Number of serial probe threads still running.
	 */
	private volatile int checkNumberDeviceDetected = 0;
	/**
	 * Number of Ethernet threads still running, the outer search thread included.
	 */
	private volatile int checkNumberEthernetSocket = 0;
	
	/**
	 * True while a probe or the upgrade page is using a device connection.
	 */
	public boolean comunicationChannelBusy = false;
	
	private FirmwareUpgradePage mFwUpgradePage = null;
	private List<String> firmwareChecked = new ArrayList<>();
	
	public boolean pauseDeviceDetection = false;
	
	private boolean willBeDeleted = false;
	/**
	 * Retry counts per port name, used for the disconnect grace period in
	 * checkDeviceConnectionAlive.
	 */
	private Map retryCheckNumber = new LinkedHashMap<String, Integer>();
	
	private String responseDetectedDeviceToRemote = "";

	/**
	 * Serial ports already probed; a port is removed when the device on it disconnects.
	 */
	public static List<String> livingPortList = new ArrayList<String>();
	private boolean alreadyUpdateEmptyDetection = false;
	
	/**
	 * This starting value differs from any real selection, so the first sendCurrentPortsToUI call
	 * always pushes the list.
	 */
	private String currentSelectedPortsFromUI = "The_initial_string";
	public static boolean isSelectAll = true;
	public static boolean isSinglePortSearchFinish = false;
	
	
	/**
	 * Constructs the DeviceConnectionDetectAndMonitor instance.
	 * 
	 * @param _homePage The HomePage instance.
	 */
	public DeviceConnectionDetectAndMonitor(HomePage _homePage) {
		this.homePage = _homePage;
	}
	
	/**
	 * The public method for starting a search device worker
	 * - This method is to trigger the searching device on all the ports
	 *   (RS232 (no-alo), USB-serial, Ethernet (RNDIS (no-alo), RS232, RNDIS, RNDIS (no-alo))).
	 * 
	 * @param mapPorts 	A map for ports to the connection lines
	 * @return void
	 */
	public void startDeviceSearchWorker(Map mapPorts) {
		this.startDeviceSearchWorker(mapPorts, false);
	}
	
	/**
	 * The public method for starting a search device worker
	 * - This method is to trigger the searching device on specific ports or all the ports
	 *   (RS232 (no-alo), USB-serial, Ethernet (RNDIS (no-alo), RS232, RNDIS, RNDIS (no-alo))).
	 * 
	 * @param mapPorts 		A map for ports to the connection lines
	 * @param forceToTrigger	A flag indicating the device search should be forcibly trigger or not.
	 * @return void
	 */
	public void startDeviceSearchWorker(Map mapPorts, boolean forceToTrigger) {
		// Without forceToTrigger, a request made while a search is Loading or Stopping is ignored.
		// With it, the new worker waits below until the running search reports Closed.
		if(!this.searchDeviceStatus.equals(DeviceConnectionDetectAndMonitor.SEARCH_DEVICE_CLOSED) && !forceToTrigger) {
			// this case is a same device search process has been triggered, thus, doing nothing
			return;
		}

		SwingWorker worker = new SwingWorker() {
			public Object construct() {
				Optional<Frame> optMainFrame = homePage.mJxBrowser.mainFrame();
				// Nothing runs, and the status stays unchanged, when the browser has no main
				// frame.
				optMainFrame.ifPresent(frame -> {
					try {
						// this block of the code is just in case the previous device search process has not been finished.
						while(!searchDeviceStatus.equals(DeviceConnectionDetectAndMonitor.SEARCH_DEVICE_CLOSED)) {
							Thread.sleep(700);
						}
						
						searchDeviceStatus = DeviceConnectionDetectAndMonitor.SEARCH_DEVICE_LOADING;
						
						// clear all serial ports
						HHRSerialUtility.clearPortList();
		
						// reload parameter list
						ConnectionLine.readParamList();
						
						// With isSelectAll set, getSelectedPortsFromUI reports every port plus the
						// select-all marker instead of reading the UI.
						isSelectAll = true;
						// update ui for the complete device searching
						sendCurrentPortsToUI(ConnectionLine.portNames);
						
						frame.executeJavaScript("window.homeComponent.zone.run(() => { window.homeComponent.setSearchDeviceStatus('" + searchDeviceStatus + "'); });");
						
						if(mapPorts == null) {
							// run device searching through all the ports with different parameters (RS232 (no-alo), USB-serial, Ethernet (RNDIS (no-alo), RS232, RNDIS, RNDIS (no-alo)))
							searchDevicesOnAllPorts();
						}
						else {
							// search device for specific ports
							searchDeviceOnPorts(mapPorts);
						}
					} catch (Exception ex) {
						ex.printStackTrace();
					} finally {
						// Closed is set in finally, so a failed search does not block later ones.
						// A failure to update the UI is ignored.
						searchDeviceStatus = DeviceConnectionDetectAndMonitor.SEARCH_DEVICE_CLOSED;
		
						try {
							frame.executeJavaScript("window.homeComponent.zone.run(() => { window.homeComponent.setSearchDeviceStatus('" + searchDeviceStatus + "'); });");
						}
						catch(Exception ex) {
							
						}
					}
				});
				
				return null;
			}
		};
		  
		worker.start();
	}
	
	/**
	 * The public method to trigger the "searchDeviceStatus" UI update.
	 * - Calling JavaScript to update the UI.
	 * 
	 * @return void
	 */
	public void updateGUIForDeviceSearchWorker() {
		this.homePage.mJxBrowser.mainFrame().ifPresent(frame -> {
			frame.executeJavaScript("window.homeComponent.zone.run(() => { window.homeComponent.setSearchDeviceStatus('" + searchDeviceStatus + "'); });");
		});
	}
	
	/**
	 * The public method for stopping the searching device.
	 * 
	 * @return void
	 */
	public void stopSearchDevice() {
		// Only a running search can be stopped. The probe loops see Stopping, and Closed is set
		// once the search finishes or both counters reach zero.
		if(this.searchDeviceStatus.equals(DeviceConnectionDetectAndMonitor.SEARCH_DEVICE_LOADING)) {
			this.searchDeviceStatus = DeviceConnectionDetectAndMonitor.SEARCH_DEVICE_STOPPING;
	
			this.homePage.mJxBrowser.mainFrame().ifPresent(frame -> {
				frame.executeJavaScript("window.homeComponent.zone.run(() => { window.homeComponent.setSearchDeviceStatus('" + searchDeviceStatus + "'); });");
			});
		}
	}
	
	/**
	 * The private method for searching the devices.
	 * - This method is to start the searching device on all the ports
	 *   (RS232 (no-alo), USB-serial, Ethernet (RNDIS (no-alo), RS232, RNDIS, RNDIS (no-alo))).
	 * 
	 * @return void
	 */
	private void searchDevicesOnAllPorts() {
		// create a new list for connection lines and detected devices
		detectedDevIdList = new LinkedHashMap<String, DeviceId>();
		HHRSocket.mapIPpAndMacAddress.clear();
		
		try {
			// clear all serial ports
			Thread.sleep(1500);
			HHRSerialUtility.clearPortList();
						
			// reload parameter list
			ConnectionLine.readParamList();
			
			this.resetLivingPortList();
			// search devices on every serial port
			for (int i = 0; i < ConnectionLine.portNames.length; i++) {
				String runnablePortName = ConnectionLine.portNames[i];
				this.searchDeviceOnCOMPort(runnablePortName);
			}
			// Started after the COM threads, so it polls for new ports only while a search is
			// counted as running.
			this.startCheckNewPortAddIn();
			this.searchDeviceOnEthernet();
			
			// This first sleep gives the probe threads time to raise their counters. Without it
			// the wait loop could see zero and return before any probe had started.
			Thread.sleep(500);
			while(this.checkNumberDeviceDetected > 0 || this.checkNumberEthernetSocket > 0) {
				Thread.sleep(500);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * The public method for resetting the COM Port List
	 * 
	 * @return void
	 */
	public void resetLivingPortList() {
		livingPortList.clear();
		for (int i = 0; i < ConnectionLine.portNames.length; i++) {
			try {
				// Duplicate port names are added only once.
				if(!livingPortList.contains(ConnectionLine.portNames[i])) {
					livingPortList.add(ConnectionLine.portNames[i]);
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}
	
	/**
	 * The public method for starting the check New Port Add-In 
	 *
	 * @return void
	 */
	public void startCheckNewPortAddIn() {
		SwingWorker worker = new SwingWorker() {
			public Object construct() {
				try {
					// Ends as soon as both counters are zero, so ports plugged in after that are
					// not probed by this worker.
					while(checkNumberDeviceDetected > 0 || checkNumberEthernetSocket > 0) {
						checkNewPortAddIn();
						Thread.sleep(2000);
					}
				}
				catch (Exception ex) {
					ex.printStackTrace();
				}
				
				return null;
			}
		};
		  
		worker.start();
	}
	
	/**
	 * The public method for the new port name and connection line (port add in)
	 *
	 * @return void
	 */
	public void checkNewPortAddIn() {
		try {

			String[] currentPortNames = SerialPortList.getPortNames();

			for (int i = 0; i < currentPortNames.length; i++) {
				// A new port is probed once; it is recorded in livingPortList right after its
				// probe thread starts.
				if(!livingPortList.contains(currentPortNames[i])) {
					String runnablePortName = currentPortNames[i];
					this.searchDeviceOnCOMPort(runnablePortName);
					livingPortList.add(currentPortNames[i]);
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
		
	/**
	 * The public method for add the DeviceId instance to detected list
	 *
	 * @return void
	 */
	public void addDevIdsToDetected(List<DeviceId> ids) {
		// Nothing is recorded while the home page document is missing.
		for(DeviceId devId: ids) {
			if(this.homePage.mJxDocElement != null) {
				putDetectedDevId(devId);
				this.sendCurrentDevicesToFromJs();
				this.searchNewProductFirmware(devId);
			}
		}
	}
	
	/**
	 * The private method for searching the devices on the given ports.
	 * 
	 * @return void
	 */
	private void searchDeviceOnPorts(Map mapPorts) {
		// create a new list for connection lines and detected devices
		detectedDevIdList = new LinkedHashMap<String, DeviceId>();
		HHRSocket.mapIPpAndMacAddress.clear();
		
		this.comunicationChannelBusy = true;
		if(mapPorts != null) {
			Iterator entry = mapPorts.entrySet().iterator();
			while(entry.hasNext()) {
				Map.Entry m = (Map.Entry)entry.next();
				String portName = (String) m.getKey();
				// Map keys are port names and values are lists of connection line strings. A name
				// containing "COM", "tty" in any case, or "ETHERNET" selects how its lines are
				// probed; other ports are skipped.
				List connectionLines = (List) m.getValue();
				
				try {
					Iterator it = connectionLines.iterator();
					String connectionLine = "";
					
					// This loop does not check the search status or the pause flag, so a stop
					// request does not interrupt it.
					while (it.hasNext()) {
						connectionLine = (String) it.next();
						
						try {
							if (portName.contains("COM") || portName.toLowerCase().contains("tty")) {
								Connection connectionMuseo = Connection.get(connectionLine);
								
								connectionMuseo.setMuseo(true);
								
								String ids = Connection.readIdentification(connectionMuseo);
								connectionMuseo.close();
								
								if(StringUtils.isNotEmpty(ids)) {
									DeviceId deviceId = new DeviceId(ids);
									deviceId.setConnectionLine(connectionMuseo.getConnectionLine());
					
									if (this.homePage.mJxDocElement != null) {
										putDetectedDevId(deviceId);
										this.sendCurrentDevicesToFromJs();
										this.searchNewProductFirmware(deviceId);
									}
									// For a serial port, only the first answering line is used.
									break;
								}
							} 
							else if (portName.contains("ETHERNET")) {
								System.out.println("-- ON ETHERNET PORT >> " + portName);
								System.out.println("-- ON ETHERNET LINE >> " + connectionLine);
								List listDeviceId = Connection.searchDevice(connectionLine);
			
								Iterator devIt = listDeviceId.iterator();
								while (devIt.hasNext()) {
									DeviceId devId = (DeviceId) devIt.next();
			
									System.out.println("-- ON ETHERNET >> " + devId.getName());
									if (this.homePage.mJxDocElement != null) {
										putDetectedDevId(devId);
										this.sendCurrentDevicesToFromJs();
										this.searchNewProductFirmware(devId);
									}
								}
							}
						} catch (Exception ex) {
							this.comunicationChannelBusy = false;
							ex.printStackTrace();
						} 
					}
				} catch (Exception ex) {
					this.comunicationChannelBusy = false;
				}
				
			}
			
		}
		
		this.comunicationChannelBusy = false;
		
	}
	
	private boolean updateDetectedDevicesList(String portName, List connectionLines) {
		return this.updateDetectedDevicesList(portName, connectionLines, false);
	}
	
	/**
	 * Tries the connection lines of a port and adds every detected device to the detected list.
	 * - A serial port stops at the first line that answers.
	 * 
	 * @return true if a device has been detected
	 */
	private boolean updateDetectedDevicesList(String portName, List connectionLines, boolean frsOnly) {
		boolean bIsDeviceDetected = false;
		
		try {
			Iterator it = connectionLines.iterator();
			
			String connectionLine = "";
			// The loop ends as soon as the status becomes Stopping or Closed. A stop request
			// therefore takes effect between two connection lines, and a call made while the
			// status is Closed probes nothing.
			while (!this.searchDeviceStatus.equals(DeviceConnectionDetectAndMonitor.SEARCH_DEVICE_STOPPING) && !this.searchDeviceStatus.equals(DeviceConnectionDetectAndMonitor.SEARCH_DEVICE_CLOSED) && it.hasNext()) {
				// While pauseDeviceDetection is set, probing halts before the next line.
				while(this.pauseDeviceDetection) {
					Thread.sleep(500);
				}
				
				// The busy flag covers one connection line at a time and is cleared after each
				// line, whether the probe succeeded or threw.
				this.comunicationChannelBusy = true;
				connectionLine = (String) it.next();
				
				try {
					if (portName.contains("COM") || portName.toLowerCase().contains("tty")) {
						Connection connectionMuseo = Connection.get(connectionLine);
						
						connectionMuseo.setMuseo(true);
						
						System.out.println("---------- Scan on port line = " + connectionMuseo.getConnectionLine());
						
						String ids = Connection.readIdentification(connectionMuseo);
						connectionMuseo.close();
						System.out.println("---------- ids >> " + ids);
						
						if(StringUtils.isNotEmpty(ids)) {
							DeviceId deviceId = new DeviceId(ids);
							deviceId.setConnectionLine(connectionMuseo.getConnectionLine());
			
							// Devices are recorded only while the home page document exists.
							// Otherwise the detection is dropped and the method returns false.
							if (this.homePage.mJxDocElement != null) {
								bIsDeviceDetected = true;
								putDetectedDevId(deviceId);
								this.sendCurrentDevicesToFromJs();
								this.searchNewProductFirmware(deviceId);
							}
							
							System.out.println("1");
							
							// A serial port stops at the first parameter set that returns an
							// identification; the remaining lines are skipped.
							break;
						}
					} 
					else if (portName.contains("ETHERNET")) {
						System.out.println("-- ON ETHERNET PORT >> " + portName);
						System.out.println("-- ON ETHERNET LINE >> " + connectionLine);
						List listDeviceId = null;
						if(frsOnly) {
							listDeviceId = Connection.searchDeviceFRS(connectionLine);
						}
						else {
							listDeviceId = Connection.searchDevice(connectionLine, false);
						}
	
						Iterator devIt = listDeviceId.iterator();
						while (devIt.hasNext()) {
							DeviceId devId = (DeviceId) devIt.next();
	
							System.out.println("-- ON ETHERNET >> " + devId.getName());
							if (this.homePage.mJxDocElement != null) {
								bIsDeviceDetected = true;
								putDetectedDevId(devId);
								this.sendCurrentDevicesToFromJs();
								this.searchNewProductFirmware(devId);
							}
						}
					}
					else if (portName.contains("NP40")) {						
						NP40ProtocolParameter mod = new NP40ProtocolParameter(connectionLine);
						DeviceId devId = new DeviceId(mod.modelName, "", null);
						// The NP40 key uses the module description, so repeated replies from the
						// same module overwrite one entry.
						devId.setConnectionLine("NP40:"+mod.getModuleDescription());
	
						if (this.homePage.mJxDocElement != null) {
							bIsDeviceDetected = true;
							putDetectedDevId(devId);
							this.sendCurrentDevicesToFromJs();
							this.searchNewProductFirmware(devId);
						}
					}
				} catch (Exception ex) {
					this.comunicationChannelBusy = false;
					ex.printStackTrace();
				}
				
				
				this.comunicationChannelBusy = false;
			}
			
		} catch (Exception ex) {
			this.comunicationChannelBusy = false;
		}
		
		this.comunicationChannelBusy = false;
		
		return bIsDeviceDetected;
	}
	
	/**
	 * Checks whether the device on the connection line still answers.
	 * - Only serial connection lines are probed, any other line counts as detected.
	 * 
	 * @return true if the device is detected
	 */
	public static boolean checkDetectedDeviceConnection(String connectionLine) {
		boolean bIsDeviceDetected = false;
		
		try {
			String portName = ""; 
			String[] portNames = connectionLine.split(":");
			// Only lines with at least three colon-separated parts yield a port name:
			// "RS232:COM3:115200:N:8:1" gives "COM3". Shorter lines leave it empty and fall to the
			// non-serial branch, which reports the device as detected.
			if(portNames.length > 2) {
				portName = portNames[1];
			}
			
			if (portName.contains("COM") || portName.toLowerCase().contains("tty")) {
				Connection connectionMuseo = Connection.get(connectionLine);
				
				connectionMuseo.setMuseo(true);
				
				System.out.println("---------- Scan on port line = " + connectionMuseo.getConnectionLine());
				
				String ids = Connection.readIdentification(connectionMuseo);
				connectionMuseo.close();
				System.out.println("---------- ids >> " + ids);
				
				if(StringUtils.isNotEmpty(ids)) {
					bIsDeviceDetected = true;
				}
			} 
			else {
				// Non-serial lines are not probed here and always count as present.
				bIsDeviceDetected = true;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		
		return bIsDeviceDetected;
	}
	
	/**
	 * Sends the detected device list as JSON to the home page UI.
	 */
	private void sendCurrentDevicesToFromJs() {
		if(this.homePage.mJxDocElement != null) {
			responseDetectedDeviceToRemote = "[";
			
			copyDetectedDevIdList().forEach((key, element) -> {
				String comPort = element.getPortName();
				String imgSrc = element.getImage();				
				
				if(imgSrc.isEmpty()) {
					String deviceModel = element.getModel();
					// Model names known to FRSScannerTypes are mapped to their repository name
					// before the image lookup.
					if (FRSScannerTypes.scannerTextToXmlText.containsKey(deviceModel)) {
						deviceModel = FRSScannerTypes.scannerTextToXmlText.get(deviceModel);
					}
					
					List<String> listModel = JSonProductParameter.getInstance().getModelList();
					if(listModel.contains(deviceModel)) {
						List listSwRelease = JSonProductParameter.getInstance().getSwReleaseList(deviceModel);
						// Sorting then reversing puts the highest release, in the list's natural
						// order, first. That release's folder provides the device image.
						Collections.sort(listSwRelease);
						Collections.reverse(listSwRelease);
						String deviceSwRelease = listSwRelease.get(0).toString();
						
						imgSrc = "assets/data/ConfigRepository/" + deviceModel + "_" + deviceSwRelease + "/device.png";
					}
				}
				
				if(imgSrc.isEmpty()) {
					imgSrc = "assets/images/unknown_device.png";
				}
				
				String detectedOnStr = LRes.getString("DETECTED_ON_LABEL");
				// The connection text is HTML joined with <br>, so device-supplied values are
				// HTML-escaped here and the whole text is JSON-escaped later.
				String textContentConnection = detectedOnStr + " " + StringEscapeUtils.escapeHtml(comPort);
				// Serial number and MAC are shown only when both are non-empty.
				if (element.getUniqueDeviceId().length() > 0 && element.getSerialNo().length()>0) {
					textContentConnection += 
							"<br>" + LRes.getString("IP_CONFIG_DIALOG_SERIAL_NAME") + ": " + StringEscapeUtils.escapeHtml(element.getSerialNo()) + 
							"<br>" + LRes.getString("IP_CONFIG_DIALOG_MAC_NAME") + ": " + StringEscapeUtils.escapeHtml(element.getUniqueDeviceId());
				}
				
				if(element.getConnectionLine().startsWith("ETHERNET") && HHRSocket.mapIPpAndMacAddress != null && !HHRSocket.mapIPpAndMacAddress.isEmpty()) {
					for(String ipKey: HHRSocket.mapIPpAndMacAddress.keySet()) {
						// The IP key is compared with the port name up to its first colon.
						if(ipKey.equals(comPort.split(":")[0])) {
							String macAddress = HHRSocket.mapIPpAndMacAddress.get(ipKey);
							if(macAddress != null && !macAddress.isEmpty()) {
								textContentConnection += "<br>MAC Address " + StringEscapeUtils.escapeHtml(macAddress);
							}
						}
					}
				}
					
				responseDetectedDeviceToRemote += "{";
				responseDetectedDeviceToRemote += "\"deviceName\":" + "\"" + escapeJsonString(element.getName()) + "\",";
				responseDetectedDeviceToRemote += "\"connection\":" + "\"" +  escapeJsonString(textContentConnection) + "\",";
				responseDetectedDeviceToRemote += "\"image\":" + "\""  + escapeJsonString(imgSrc) + "\"";
				responseDetectedDeviceToRemote += "},";
			 });
			
			// This removes the trailing comma after the last object. An empty map leaves just "[",
			// so the result becomes "[]".
			if(responseDetectedDeviceToRemote.substring(responseDetectedDeviceToRemote.length() - 1).equals(",")) {
				responseDetectedDeviceToRemote = responseDetectedDeviceToRemote.substring(0, responseDetectedDeviceToRemote.length()-1);
			}
			responseDetectedDeviceToRemote += "]";
			
			// escape the JSON for the single-quoted JavaScript string literal
			String escapedResponse = responseDetectedDeviceToRemote.replace("\\", "\\\\").replace("'", "\\'");
			String exeScript = "window.homeComponent.zone.run(() => { window.homeComponent.sendCurrentDevicesToRemoteFromJs('" + escapedResponse + "'); });";
			this.homePage.mJxFrame.executeJavaScript(exeScript);
		}
	}

	/**
	 * Adds a device to the detected list while holding the list lock.
	 */
	private static void putDetectedDevId(DeviceId devId) {
		synchronized (DeviceConnectionDetectAndMonitor.class) {
			detectedDevIdList.put(devId.getConnectionLine(), devId);
		}
	}

	/**
	 * Returns a copy of the detected list taken while holding the list lock, or null.
	 */
	public static LinkedHashMap<String, DeviceId> copyDetectedDevIdList() {
		synchronized (DeviceConnectionDetectAndMonitor.class) {
			return detectedDevIdList == null ? null : new LinkedHashMap<String, DeviceId>(detectedDevIdList);
		}
	}

	/**
	 * Escapes a value for use inside a JSON string literal.
	 */
	private static String escapeJsonString(String value) {
		// String.valueOf turns null into the text "null" instead of throwing.
		String text = String.valueOf(value);
		StringBuilder sb = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c == '"' || c == '\\') {
				sb.append('\\').append(c);
			}
			else if (c < 0x20 || c == '\u2028' || c == '\u2029') {
				sb.append(String.format("\\u%04x", (int) c));
			}
			else {
				sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * The private method for triggering searching Product Firmware
	 * - triggering searching the latest product firmware on repository.
	 * - asking user if he wants to open firmware page.
	 * - open firmware page if user click OK button.
	 * 
	 * @param devId		A Device ID instance to be checked product firmware
	 * @return void
	 */
	private void searchNewProductFirmware(DeviceId devId) {
		ConfigProps cp = ConfigProps.get();
		// Runs only when the automatic-updates setting is "true", ignoring case.
		if (!cp.getAutomaticUpdates().equalsIgnoreCase("true")) {
			return;
		}
		boolean isFrs = devId.isFRS();
		// FRS devices are skipped. Each model_release pair is checked at most once per instance,
		// so reconnecting the same device does not prompt again.
		if( !devId.isFRS() && 
			(this.firmwareChecked == null || this.firmwareChecked.isEmpty() || !this.firmwareChecked.contains(devId.getModel() + "_" + devId.getSwRelease()))
		) {
			this.firmwareChecked.add(devId.getModel() + "_" + devId.getSwRelease());
			SwingWorker worker = new SwingWorker() {
				public Object construct() {
					try {
						// check for a newer firmware of the product
						String sNewSwRelease = ResourceUpdater.getInstance().checkProductFirmware(null, devId.getModel(), devId.getSwRelease());
						// The dialog is offered only when a different release was returned and no
						// upgrade page is already open.
						if(!sNewSwRelease.equalsIgnoreCase(devId.getSwRelease()) && mFwUpgradePage == null) {
							String sNewProductName = "";
							
								sNewProductName = devId.getModel() + "_" + sNewSwRelease;
								
								System.out.println("[SWDetection] New Software: " + sNewProductName);
								
								// search the release note of the new product and add the link for displaying on the confirmation dialog
								String sRepositoryPath = AppDataProps.get().getAppDataPath()+TextUtils.addSeparator("/datalogic-aladdin/assets/data/ConfigRepository/"+devId.getModel()+"_"+sNewSwRelease);
								
								File dir = new File(sRepositoryPath);
								final File[] fileRelNoteList = dir.listFiles(new FilenameFilter() {
									public boolean accept(File dir, String name) {
										// Release notes are PDFs whose names start with "DR93" in
										// any case, and only the first file returned is opened.
										// listFiles gives null when the folder is absent, and the
										// click handler treats that as a missing note.
										if(name.toUpperCase().startsWith("DR93") && name.toLowerCase().endsWith(".pdf")) {
											return true;
										}
										else {
											return false;
										}
									}
								});
								
								String sHyperText = "";
								JLabel jlReleaseNote = new JLabel("");
								jlReleaseNote.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
								jlReleaseNote.addMouseListener(new java.awt.event.MouseAdapter() {
							        @Override
							        public void mouseClicked(java.awt.event.MouseEvent e) {
							        	try {
						        			if(fileRelNoteList != null && fileRelNoteList.length > 0) {
						        				Desktop.getDesktop().open(fileRelNoteList[0]);
						        			}
						        			else {
						        				throw new Exception("The release note does not exist.");
						        			}
						        		} catch (Exception ex) {
						        			MessageFormat mfErr = new MessageFormat(LRes.getString("HTTP_FIRMWARE_RELEASE_NOTE_NOT_FOUND"));
						        			Object[] objErr = {sNewSwRelease};
						        			String errMsg = mfErr.format(objErr);
						        			JOptionPane.showMessageDialog(
						        							homePage.mJFrameMain, 
						        							errMsg, 
						        							LRes.getString("HOME_PAGE_ERROR_TITLE"), 
						        							JOptionPane.ERROR_MESSAGE);
						        			ex.printStackTrace();
						        		}
							        }
							        public void mouseExited(java.awt.event.MouseEvent e) {
							            jlReleaseNote.setText("");
							        }   
							        public void mouseEntered(java.awt.event.MouseEvent e) {
							        	jlReleaseNote.setText("");
							        }    
								});
								
								String sNewFwFile = AppDataProps.get().getAppDataPath()+TextUtils.addSeparator("/datalogic-aladdin/assets/data/ConfigRepository/"+devId.getModel()+"_"+sNewSwRelease+"/"+sNewSwRelease+".DFW");
								// The plain ".DFW" file is used when it exists; otherwise the
								// "_z.DFW" name is taken without checking it.
								if (!new File(sNewFwFile).exists()) {
									sNewFwFile = AppDataProps.get().getAppDataPath()+TextUtils.addSeparator("/datalogic-aladdin/assets/data/ConfigRepository/"+devId.getModel()+"_"+sNewSwRelease+"/"+sNewSwRelease+"_z.DFW");
								}
								
								MessageFormat mf = new MessageFormat(LRes.getString("HTTP_UPGRADE_CONFIRM_MSG"));
				    			Object[] objArray = {sNewSwRelease,devId.getModel()};
				    			String msgConfirm = mf.format(objArray);
				    			Object[] params = {msgConfirm, jlReleaseNote, new JLabel("<html></br></html>")};
				    			
				    			int iOptVal = JOptionPane.showConfirmDialog(
				    							homePage.mJFrameMain, 
				    							params, 
				    							LRes.getString("HTTP_UPGRADE_CONFIRM_TITLE"), 
				    							JOptionPane.YES_NO_OPTION);
				    			
				    			if (iOptVal == JOptionPane.YES_OPTION) {
				    				// exit the service mode of the device before upgrading
				        			DeviceManager deviceManager = DeviceManagerList.get().getDeviceManager(devId);
				        			// The device leaves service mode before the upgrade page
				        			// opens. A failure there is only logged, and the upgrade
				        			// continues.
				        			if (deviceManager != null && deviceManager.isMuseo()) {
					        			DeviceMuseo deviceMuseo = (DeviceMuseo)deviceManager.getDevice();
					                	if (deviceMuseo.isServiceMode()) {
					                		try {
					                			deviceMuseo.exitConfig();
					                    	}
					                    	catch (Exception ex) {
					                    		ex.printStackTrace();
					                    	}
				                    	}
				        			}
				        			
				        			// The channel stays busy from here until the page reports
				        			// FIRMWARE_UPGRADE_PAGE_CLOSED.
				        			comunicationChannelBusy = true;
				        			mFwUpgradePage = new FirmwareUpgradePage(homePage.mJFrameMain, sNewFwFile);
						            
						            // The close listener is registered only once per page
						            // instance. It closes the product tab, frees the channel and
						            // clears mFwUpgradePage, so a later detection can offer an
						            // upgrade again.
						            if(mFwUpgradePage.getPropertyChangeListeners("FIRMWARE_UPGRADE_PAGE_CLOSED").length <= 0) {
						            	mFwUpgradePage.addPropertyChangeListener("FIRMWARE_UPGRADE_PAGE_CLOSED", new PropertyChangeListener() {
									        public void propertyChange(PropertyChangeEvent evt) {
									        	closeTabItem(deviceManager);
									        	comunicationChannelBusy = false;
									        	mFwUpgradePage = null;
									        }
									    });
						            }
						            
						            mFwUpgradePage.openPage(true, detectedDevIdList);
				    			}
						}
					}
					catch(Exception ex) {
						ex.printStackTrace();
					}
					
					return null;
				}
			};
			  
			worker.start();
		}
		
	}
	
	/**
	 * The private method for closing the menu item assigned
	 * 
	 * @param deviceManager The manager instance
	 * @return void
	 */
	private void closeTabItem(DeviceManager deviceManager) {
		if(this.homePage.mJxDocElement == null || deviceManager == null) {
			return;
		}
		else {
			if (this.homePage.mProductTabMap != null) {
				Iterator it = homePage.mProductTabMap.entrySet().iterator();
				while(it.hasNext()) {
					Map.Entry m = (Map.Entry)it.next();
					
					String sKey = (String) m.getKey();
					DeviceManager dm = (DeviceManager) m.getValue();
					
					// Managers are compared by identity, and only the first matching map entry is
					// handled.
					if (dm == deviceManager) {
						String sUrl = sKey;
						Element btnClose = null;
						
						System.out.println("CLOSE TAB >>>> " + sUrl);
						
						homePage.mJxDocElement
							.findElementById("prod-tabs")
							.ifPresent(
								elmTabs -> elmTabs.findElementsByClassName("nav-item").forEach(elmNavItem -> {
									elmNavItem.findElementByTagName("a").ifPresent(elmA -> {
										System.out.println("ELEMENT FOUND: " + elmA.attributeValue("href"));
										// A nav tab matches when the map key contains its href;
										// the tab's close element is then clicked.
										if(sUrl.contains(elmA.attributeValue("href"))) {
											elmNavItem.findElementByClassName("close").ifPresent(elmClose-> {
												System.out.println("DO CLOSE.CLICK");
												elmClose.click();
											});
										}
									});
								})
							);
						
						break;
					}
				}
			}
		}
	}
	
	/**
	 * The private method for getting the Element Tab for specific connection
	 * 
	 * @param portName	A com port name matching with the tab title
	 * @return the found tab for the port name, or null
	 */
	private Element findTabForConnection(String portName) {
		Element foundTab = null;
		// When several tabs match, the last one wins. Any Throwable, including a missing document,
		// yields null.
		try {
			if (this.homePage.mProductTabMap != null && !this.homePage.mProductTabMap.isEmpty()) {
				Iterator it = homePage.mProductTabMap.entrySet().iterator();
				while(it.hasNext()) {
					Map.Entry m = (Map.Entry)it.next();
					
					String sKey = (String) m.getKey();
					if(sKey.endsWith(portName)) {
						Optional<Element> elmTabs = this.homePage.mJxDocElement.findElementById("prod-tabs");
						if(elmTabs.isPresent()) {
							List<Element> elmNavItems = elmTabs.get().findElementsByClassName("nav-item");
							for (Element elmNavItem: elmNavItems) {
								Optional<Element> elmTabOption = elmNavItem.findElementByTagName("a");
								
								if(elmTabOption.isPresent()) {
									Element elmTab = elmTabOption.get();
									if(elmTab.attributeValue("href").contains("configuration/product") && elmTab.attributeValue("href").endsWith(portName)) {
										foundTab = elmTab;
									}
								}
							}		
						}
					}
		        }
				
			}
		}
		catch(Throwable ex) {
			
		}
		
		return foundTab;
	}
	
	/**
	 * The private method to update the port detection to GUI
	 * 
	 * @return void
	 */
	private void updatePortDetectionToGUI() {
		String[] portNames = SerialPortList.getPortNames();
		
		this.sendCurrentPortsToUI(portNames);
	}
	
	/**
	 * The private method to check whether the detected devices are still connected
	 * - disconnected devices are removed and their product tabs are set offline.
	 * 
	 * @return void
	 */
	private void checkDeviceConnectionAlive() {
		LinkedHashMap<String, DeviceId> tmpDetectedDevIdList = new LinkedHashMap<String, DeviceId>();
		
		LinkedHashMap<String, DeviceId> checkedDevIdList = copyDetectedDevIdList();
		if(checkedDevIdList != null && !checkedDevIdList.isEmpty()) {
			checkedDevIdList.forEach((key, device) ->  {
				
				String[] portNames = SerialPortList.getPortNames();
				
				// Lines that are neither serial nor Ethernet, such as NP40 entries, are always
				// kept.
				if (!device.getConnectionLine().contains("COM") && !device.getConnectionLine().toLowerCase().contains("tty") && !device.getConnectionLine().contains("ETHERNET") ) {
					tmpDetectedDevIdList.put(device.getConnectionLine(), device);
				}
				else {
					boolean deviceDisconnected = false;
					
					String[] splitConnectionLine = device.getConnectionLine().split(":");
					// For Ethernet the port name joins the second and third colon-separated parts,
					// so it matches the end of the product tab href.
					String currentPortName = splitConnectionLine[1];
					if(device.getConnectionLine().contains("ETHERNET") && splitConnectionLine.length >= 3) {
						currentPortName = currentPortName + ":" + splitConnectionLine[2];
					}
					
					// A serial device whose port is still listed is kept and its retry count is
					// reset. Only the presence of the port is checked here; the device itself is
					// not probed.
					if((device.getConnectionLine().contains("COM") || device.getConnectionLine().toLowerCase().contains("tty")) && (ArrayUtils.contains(portNames, currentPortName))) {
						// add back the offilne device in the list, in case of the device reconnected again
						tmpDetectedDevIdList.put(device.getConnectionLine(), device);
						
						if(this.retryCheckNumber != null && this.retryCheckNumber.containsKey(currentPortName)) {
							this.retryCheckNumber.remove(currentPortName);
						}
						
						return;
					}
					// keep an Ethernet device without an open product tab
					else if(device.getConnectionLine().contains("ETHERNET") && findTabForConnection(currentPortName) == null) {
						tmpDetectedDevIdList.put(device.getConnectionLine(), device);
						
						return;
					}
					else if(device.getConnectionLine().contains("ETHERNET") && !device.getDevice().getConnection().getDetectedDisconnect()) {
						tmpDetectedDevIdList.put(device.getConnectionLine(), device);
						
						return;
					}
					else {
						// Away from the product page, a missing device is dropped at once, without
						// retries.
						if(!this.homePage.beingProductPage) {
							// remove from the list
							tmpDetectedDevIdList.remove(device.getConnectionLine());
							
							deviceDisconnected = true;
						}
						else {
							// On the product page, a network FRS device counts as disconnected at
							// once. A serial FRS device blocks this check in a modal monitor until
							// its port reappears or the user stops waiting.
							if(device.isFRS()) {
								if(!(device.getConnectionLine().contains("COM") || device.getConnectionLine().toLowerCase().contains("tty"))) {
									deviceDisconnected = true;
								}
								else {
									if (this.homePage.mProductTabMap != null && !this.homePage.mProductTabMap.isEmpty()) {
										Iterator it = homePage.mProductTabMap.entrySet().iterator();
										while(it.hasNext()) {
											Map.Entry m = (Map.Entry)it.next();
											
											String sKey = (String) m.getKey();
											DeviceManager dm = (DeviceManager) m.getValue();
											
											if(sKey.endsWith(currentPortName)) {
												JmProgressMonitor monitor = ProgressUtil.createModalProgressMonitor(homePage.mJFrameMain, true, false);
												monitor.setCurrent(LRes.getString("PRODUCT_PAGE_DEVICE_DISCONNECT"));
												
												boolean waitingForReconnection = true;
												
							    				while(waitingForReconnection) {
							    					if(monitor.isStopped()) {
							    						monitor.stop();
							    						
							    						deviceDisconnected = true;
							    						waitingForReconnection = false;
							    					}
							    					else {
								    					portNames = SerialPortList.getPortNames();
								    					
								    					if (ArrayUtils.contains(portNames, currentPortName)) {
								    						monitor.stop();
								    						
								    						// add back the offilne device in the list, in case of the device reconnected again
								    						tmpDetectedDevIdList.put(device.getConnectionLine(), device);
								    						
								    						waitingForReconnection = false;
								    					}
							    					}
							    				}
											}
										}
									}
								}
							}
							else {
								// Non-FRS devices get a grace period. The first miss stores 1 and
								// each later miss adds 1. The device is flagged once a miss finds
								// a value above 3, which with the 1-second poll is the fifth
								// consecutive miss, about 5 seconds. The count is reset only when
								// the port shows up again.
								if(this.retryCheckNumber != null) {
									if(!this.retryCheckNumber.containsKey(currentPortName)) {
										this.retryCheckNumber.put(currentPortName, 1);
										
										// add back the offilne device in the list, in case of the device reconnected again
										tmpDetectedDevIdList.put(device.getConnectionLine(), device);
									}
									else {
										int retryValue = (int) this.retryCheckNumber.get(currentPortName);
										// set deviceDisconnected flag after more than 3 retries
										if(retryValue > 3) {
											deviceDisconnected = true;
										}
										else {
											// add back the offilne device in the list, in case of the device reconnected again
											tmpDetectedDevIdList.put(device.getConnectionLine(), device);
											
											this.retryCheckNumber.put(currentPortName, retryValue + 1);
										}
									}
								}
							}
						}
						
						if (deviceDisconnected && this.homePage.mProductTabMap != null && !this.homePage.mProductTabMap.isEmpty()) {
							// Removing the port from livingPortList lets checkNewPortAddIn probe
							// it again when it reappears.
							livingPortList.remove(device.getPortName());
						
							Iterator it = this.homePage.mProductTabMap.entrySet().iterator();
							while(it.hasNext()) {
								Map.Entry m = (Map.Entry)it.next();
								
								String sKey = (String) m.getKey();
								DeviceManager dm = (DeviceManager) m.getValue();
								
								if(sKey.endsWith(currentPortName)) {
									Optional<Element> elmTabs = this.homePage.mJxDocElement.findElementById("prod-tabs");
									if(elmTabs.isPresent()) {
										List<Element> elmNavItems = elmTabs.get().findElementsByClassName("nav-item");
										for (Element elmNavItem: elmNavItems) {
											Optional<Element> elmTabOption = elmNavItem.findElementByTagName("a");
											
											if(elmTabOption.isPresent()) {
												Element elmA = elmTabOption.get();
												if(elmA.attributeValue("href").contains("configuration/product") && elmA.attributeValue("href").endsWith(currentPortName)) {
													String[] arrays = elmA.attributeValue("href").split("/");
													if(arrays.length > 0) {
														// The tab title keeps the text before the split and
														// gets "[OFFLINE]" appended.
														String[] arrayElmA = elmA.textContent().split("\\[");
														String txtContent = "[OFFLINE]";
														elmA.textContent(arrayElmA[0] + txtContent);
														
														DeviceManager deviceManagerSelected = DeviceManagerList.get().getDeviceManagerSelected();
														if (dm == deviceManagerSelected) {
															String exeScript = "window.productComponent.zone.run(() => { window.productComponent.setProductPageOffline(); });";
															this.homePage.mJxFrame.executeJavaScript(exeScript);
														}
														
														// The selection is cleared whichever manager was
														// disconnected.
														DeviceManagerList.get().setDeviceManagerSelected(null);
														// info
														MessageFormat msgComDisconnect = new MessageFormat(LRes.getString("PRODUCT_PAGE_DEVICE_DISCONNECT_ON_COM_PORT"));
														Object[] objMsgComDisconnect = {currentPortName};
														String resMsgComDisconnect = msgComDisconnect.format(objMsgComDisconnect);
														JOptionPane.showMessageDialog(homePage.mJFrameMain, 
																						resMsgComDisconnect, 
																						LRes.getString("HOME_PAGE_INFORMATION_TITLE"), 
																						JOptionPane.ERROR_MESSAGE);
														// remove from device manager
														DeviceManagerList.get().removeDeviceManger(dm);
														if (this.homePage.mProductTabMap.containsKey(m.getKey())) {
															this.homePage.mProductTabMap.remove(m.getKey());
														}
														
														// The last href segment is dropped, e.g.
														// ".../configuration/product/COM3" becomes
														// ".../configuration/product". The tab then no
														// longer ends with the port name, so later lookups
														// by port, including findTabForConnection, skip it.
														elmA.putAttribute("href", String.join("/", Arrays.copyOf(arrays, arrays.length -1)));
													}
												}
											}
										}		
									}
								}
					        }
						}
					}
				}
			});
			
		}
		
		synchronized (DeviceConnectionDetectAndMonitor.class) {
			// Devices recorded by a probe while this check ran are kept.
			if(detectedDevIdList != null) {
				for(Map.Entry<String, DeviceId> entry: detectedDevIdList.entrySet()) {
					if(checkedDevIdList == null || !checkedDevIdList.containsKey(entry.getKey())) {
						tmpDetectedDevIdList.put(entry.getKey(), entry.getValue());
					}
				}
			}
			
			if(detectedDevIdList != null && !detectedDevIdList.isEmpty()) {
				if(tmpDetectedDevIdList != null && !tmpDetectedDevIdList.isEmpty()) {
					// The shared list is replaced and pushed to the UI only when its size changes,
					// or when the new list is empty.
					if(detectedDevIdList.size() != tmpDetectedDevIdList.size()) {
						detectedDevIdList = tmpDetectedDevIdList;
						this.sendCurrentDevicesToFromJs();
					}
				}
				else {
					detectedDevIdList = tmpDetectedDevIdList;
					this.sendCurrentDevicesToFromJs();
				}
				
				this.alreadyUpdateEmptyDetection = false;
			}
			else if(!this.alreadyUpdateEmptyDetection) {
				detectedDevIdList = tmpDetectedDevIdList;
				this.sendCurrentDevicesToFromJs();
				
				this.alreadyUpdateEmptyDetection = true;
			}
		}
	}
	
	/**
	 * The public method to start checking the connection of the detected devices
	 * 
	 * @return void
	 */
	public void startCheckDeviceConnectionAlive() {
		SwingWorker worker = new SwingWorker() {
			public Object construct() {
				try {
					// Checks every second for as long as mIsStarted stays true.
					while(DeviceConnectionDetectAndMonitor.this.homePage.mIsStarted) {
						checkDeviceConnectionAlive();
						Thread.sleep(1000);
					}
				}
				catch (Exception ex) {
					ex.printStackTrace();
				}
				
				return null;
			}
		};
		  
		worker.start();
	}
	
	/**
	 * The public method to update the port detection to GUI
	 * 
	 * @return void
	 */
	public void startUpdatePortDetectionToGUI() {
		SwingWorker worker = new SwingWorker() {
			public Object construct() {
				try {
					// This worker runs only while the home or category page is shown, and ends
					// when the URL changes.
					while((DeviceConnectionDetectAndMonitor.this.homePage.newURL.contains("/configuration/home") || DeviceConnectionDetectAndMonitor.this.homePage.newURL.contains("/configuration/category"))) {
						// A Stopping search is completed here: once no probe thread counts itself,
						// the status becomes Closed and the UI is told.
						if(DeviceConnectionDetectAndMonitor.this.searchDeviceStatus.equals(DeviceConnectionDetectAndMonitor.SEARCH_DEVICE_STOPPING) && checkNumberDeviceDetected == 0 && checkNumberEthernetSocket == 0) {
							DeviceConnectionDetectAndMonitor.this.setSearchDevice(DeviceConnectionDetectAndMonitor.SEARCH_DEVICE_CLOSED);
							DeviceConnectionDetectAndMonitor.this.updateGUIForDeviceSearchWorker();
						}
						
						updatePortDetectionToGUI();
						Thread.sleep(1000);
					}
				}
				catch (Exception ex) {
					ex.printStackTrace();
				}
				
				return null;
			}
		};
		  
		worker.start();
	}
	
	
	/**
	 * The public method for searching devices on a COM port with all the serial parameter combinations.
	 * 
	 * @return void
	 */
	public void searchDeviceOnCOMPort(String portName) {
		Runnable runnableComPort = () -> {
			// The counter is raised inside the new thread, not by the caller. Anyone polling it
			// needs a short delay before the first check, or they may see zero before this thread
			// has started.
			synchronized (this) { this.checkNumberDeviceDetected++; }
			
			List connectionLines = new ArrayList();
			
			// ComPort = RS232: 19200:N:8:1
			String[] baudrateArr = new String[] {"115200", "9600", "19200", "57600", "38400", "4800", "2400", "1200"};
			String[] parityArr = new String[] {"N", "E", "O"};
			String[] dataBitsArr = new String[] {"8", "7"};
			String[] stopBitsArr = new String[] {"1", "2"};
			
			for (int k=0; k<stopBitsArr.length; k++) {
				for (int l=0; l<dataBitsArr.length; l++) {
					for (int m=0; m<parityArr.length; m++) {
						for (int n=0; n<baudrateArr.length; n++) {
							String line = "RS232:";
							
							line += portName + ":";
							line += baudrateArr[n] + ":";
							line += parityArr[m] + ":";
							line += dataBitsArr[l] + ":";
							line += stopBitsArr[k];
							
							connectionLines.add(line);
						}
					}
				}
			}
			
	    	this.updateDetectedDevicesList(portName, connectionLines);
			
			synchronized (this) { this.checkNumberDeviceDetected--; }
		};
		
		Thread threadComPort = new Thread(runnableComPort);
		threadComPort.start();
	}
	
	/**
	 * The public method for searching a device on a single port for the firmware upgrade.
	 * 
	 * @return the detected device id list (connection line, device id)
	 */
	public static LinkedHashMap<String, DeviceId> searchSinglePort_FWU(String port) {
		JmProgressMonitor monitor = ProgressUtil.createModalProgressMonitor(null, true, false);
		monitor.setCurrent(LRes.getString("UPGRADE_FIRMWARE_SINGLE_PORT_DETECT") + ": " + port);
		
		List connectionLines = new ArrayList();
		LinkedHashMap<String, DeviceId>detectedDevIdList_FWU = new LinkedHashMap<String, DeviceId>();
		// ComPort = RS232: 19200:N:8:1
		String[] baudrateArr = new String[] {"115200", "9600", "19200", "57600", "38400", "4800", "2400", "1200"};
		String[] parityArr = new String[] {"N", "E", "O"};
		String[] dataBitsArr = new String[] {"8", "7"};
		String[] stopBitsArr = new String[] {"1", "2"};
		
		for (int k=0; k<stopBitsArr.length; k++) {
			for (int l=0; l<dataBitsArr.length; l++) {
				for (int m=0; m<parityArr.length; m++) {
					for (int n=0; n<baudrateArr.length; n++) {
						String line = "RS232:";
						
						line += port + ":";
						line += baudrateArr[n] + ":";
						line += parityArr[m] + ":";
						line += dataBitsArr[l] + ":";
						line += stopBitsArr[k];
						
						connectionLines.add(line);
					}
				}
			}
		}
		
		
		try {
			Connection connectionMuseo;
			boolean  isFrsOnly = false;
			Iterator it = connectionLines.iterator();
			String connectionLine = "";
			
			while (it.hasNext()) {
				connectionLine = (String) it.next();
				
				try {
					// isSinglePortSearchFinish is static and shared. If it is already true on
					// entry, the method returns an empty map at the first line, so callers must
					// reset it first. Cancelling the monitor also sets it.
					if (monitor.isStopped()) {
						isSinglePortSearchFinish = true;
					}
					
					if (isSinglePortSearchFinish) {
						return detectedDevIdList_FWU;
					}
					
					// Only serial port names ("COM", or "tty" in any case) are probed. Any other port
					// runs through all 96 lines without trying them and returns an empty map.
					if (port.contains("COM") || port.toLowerCase().contains("tty")) {
						connectionMuseo = Connection.get(connectionLine);
						
						connectionMuseo.setMuseo(true);
						
						System.out.println("---------- Scan on port line = " + connectionMuseo.getConnectionLine());
						
						String ids = Connection.readIdentification(connectionMuseo);
						connectionMuseo.close();
						System.out.println("---------- ids >> " + ids);
						
						if(StringUtils.isNotEmpty(ids)) {
							DeviceId deviceId = new DeviceId(ids);
							deviceId.setConnectionLine(connectionMuseo.getConnectionLine());
							detectedDevIdList_FWU.put(deviceId.getConnectionLine(), deviceId);
							
							System.out.println("Detected on: " + deviceId.getConnectionLine());
							
							return detectedDevIdList_FWU;
						}
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// The flag is left true and the monitor closed on every exit, including the early
			// returns.
			isSinglePortSearchFinish = true;
			monitor.stop();
		}
		
		return detectedDevIdList_FWU;
	}
	
	
	
	
	/**
	 * The public method for searching Ethernet devices (TCP, UDP and mDNS).
	 * 
	 * @return void
	 */
	public void searchDeviceOnEthernet() {
		Runnable runnableEthernetSocket = () -> {
			try {
				synchronized (this) { this.checkNumberEthernetSocket++; }
				
				//========================================== TCP/IP SOCKET =========================================
				List<String> ipList = new ArrayList();
				HHRSocket.searchSyncByTCPSocket(ipList);
				if(!ipList.isEmpty()) {
					for(String ip: ipList) {
						String runnableIp = ip;
						Runnable runnableTCPSocket = () -> {
							synchronized (this) { this.checkNumberEthernetSocket++; }
							try {
							System.out.println("==> IP::" + runnableIp);
							List connectionLines = new ArrayList();
							String runnableIpTemp = HHRSocket.getIp(runnableIp);
							String line = HHRSocket.getConnectionLineByIp(runnableIpTemp);
							System.out.println("==> LINE::" + line);
							connectionLines.add(line);
					        // The port name starts with "ETHERNET:", so updateDetectedDevicesList
					        // takes its Ethernet branch.
					        this.updateDetectedDevicesList("ETHERNET:" + runnableIpTemp, connectionLines);
							
							} finally {
								synchronized (this) { this.checkNumberEthernetSocket--; }
							}
						};
						
						Thread threadTCPSocket = new Thread(runnableTCPSocket);
						threadTCPSocket.start();
					}
				}
				else {
					System.out.println("-- DEVICE IS NOT FOUND ON TCP --");
				}
				
				if(this.searchDeviceStatus.equals(DeviceConnectionDetectAndMonitor.SEARCH_DEVICE_STOPPING) || this.searchDeviceStatus.equals(DeviceConnectionDetectAndMonitor.SEARCH_DEVICE_CLOSED)) {
					// Each early return must undo this thread's own increment, otherwise the
					// search waiters would poll forever.
					synchronized (this) { this.checkNumberEthernetSocket--; }
					return;
				}
				//======================================= TCP/IP SOCKET end ========================================
				Thread.sleep(500);
				// The outer Ethernet thread has counted itself once, so a value above 1 means TCP
				// probe threads are still running. Waiting for 1 lets the UDP search start only
				// after every TCP probe has finished.
				while(this.checkNumberEthernetSocket > 1) {
					Thread.sleep(500);
				}
				
				if(this.searchDeviceStatus.equals(DeviceConnectionDetectAndMonitor.SEARCH_DEVICE_STOPPING) || this.searchDeviceStatus.equals(DeviceConnectionDetectAndMonitor.SEARCH_DEVICE_CLOSED)) {
					synchronized (this) { this.checkNumberEthernetSocket--; }
					return;
				}
				
				//=========================================== UDP SOCKET ===========================================
				// Search NP40 modules
				List<String> udpInfoList = new ArrayList();
				HHRSocket.searchSyncByUDPSocket(udpInfoList);
				
				if(udpInfoList.isEmpty()) {
					System.out.println("-- DEVICE IS NOT FOUND ON UDP --");
				}
				else {
						for(String info: udpInfoList) {
							String runnableInfo = info;
							
							
							Runnable runnableUDPInfo = () -> {
								synchronized (this) { this.checkNumberEthernetSocket++; }
								try {
								
								List connectionLines = new ArrayList();
								
								// The UDP reply is colon-separated. The first field names the
								// subservice and decides whether the second field is read as an IP
								// address or the whole reply is parsed as an NP40 module.
								String[] params = runnableInfo.split(":");
								if(params[0].equalsIgnoreCase(NP40ProtocolParameter.constSubservice1)) {
									String ip = HHRSocket.getIp(params[1]);
									String line = HHRSocket.getConnectionLineByIp(ip);

									System.out.println("==> LINE::" + line);
									connectionLines.add(line);
									this.updateDetectedDevicesList("ETHERNET:" + ip, connectionLines);
								}
								else if(params[0].equalsIgnoreCase(NP40ProtocolParameter.constSubservice2)) {
									NP40ProtocolParameter module = new NP40ProtocolParameter(runnableInfo);
									
									// make sure this is a device
									if(!module.subService.trim().isEmpty() || !module.deviceName.trim().isEmpty() || !module.familyName.trim().isEmpty() || !module.modelName.trim().isEmpty() || !module.serialNumber.trim().isEmpty()
										|| !module.MACaddr.trim().isEmpty() || !module.DHCP.trim().isEmpty() || !module.IPaddr.trim().isEmpty() || !module.SNaddr.trim().isEmpty() || !module.GWaddr.trim().isEmpty() || !module.DNS1addr.trim().isEmpty() || !module.DNS2addr.trim().isEmpty()
										|| !module.stationName.trim().isEmpty() || !module.stationType.trim().isEmpty())
									{
										connectionLines.add(params[1]);
										System.out.println("NP40:"+module.MACaddr + " :: " + params[1]);
										// The port name starts with "NP40", which routes the line
										// to the NP40 branch of updateDetectedDevicesList.
										this.updateDetectedDevicesList("NP40:"+module.MACaddr, connectionLines);
									}
								}
								
								} finally {
									synchronized (this) { this.checkNumberEthernetSocket--; }
								}
							};
							
							Thread threadUDPInfo = new Thread(runnableUDPInfo);
							threadUDPInfo.start();
						}
				}
				//========================================= UDP SOCKET end =========================================
				
				//========================================== mDNS (ssh) ===========================================
				List<String> mDNSInfoList = new ArrayList<String>();
				List<DeviceId> mDNSInfoListUpdated = new ArrayList();
				HHRSocket.searchDeviceByMDNS(mDNSInfoList, mDNSInfoListUpdated);
				
				if(mDNSInfoList.isEmpty()) {
					System.out.println("-- DEVICE IS NOT FOUND WITH mDNS on ssh --");
				}
				else {
					for(String info: mDNSInfoList) {
						List connectionLines = new ArrayList();
						
						String ip = HHRSocket.getIp(info);
						String line = HHRSocket.getConnectionLineByIp(ip);

						System.out.println("==> LINE::" + line);
						connectionLines.add(line);
						// mDNS lines are probed in this thread one after another, and only FRS
						// devices are searched for on them.
						this.updateDetectedDevicesList("ETHERNET:" + ip, connectionLines, true);
					}
				}
				
				if(mDNSInfoListUpdated.isEmpty()) {
					System.out.println("-- DEVICE IS NOT FOUND WITH mDNS on datalogicscanner --");
				}
				else {
					// These mDNS results already arrive as DeviceId objects and are added without
					// probing.
					this.addDevIdsToDetected(mDNSInfoListUpdated);
				}
				//============================================ mDNS end ============================================
				
				Thread.sleep(500);
				// Same rule as above: wait until only this thread is left, then release its own
				// count so the search can end.
				while(this.checkNumberEthernetSocket > 1) {
					Thread.sleep(500);
				}
				
				synchronized (this) { this.checkNumberEthernetSocket--; }
				
			} catch (Exception ex) {
				synchronized (this) { this.checkNumberEthernetSocket--; }
				ex.printStackTrace();
			}
		};
		
		Thread threadEthernetSocket = new Thread(runnableEthernetSocket);
		threadEthernetSocket.start();
	}
	
	/**
	 * The public method for searching the devices
	 * - This method is to start the searching process of devices on selected ports.
	 * 
	 * @return void
	 */
	public void startSearchDeviceOnPorts(String[] ports) {
		// this block of the code is just in case the previous device search process has not been finished.
		if(!this.searchDeviceStatus.equals(DeviceConnectionDetectAndMonitor.SEARCH_DEVICE_CLOSED)) {
			return;
		}
		
		SwingWorker worker = new SwingWorker() {
			public Object construct() {
				homePage.mJxBrowser.mainFrame().ifPresent(frame -> {
					try {
						// this block of the code is just in case the previous device search process has not been finished.
						while(!searchDeviceStatus.equals(DeviceConnectionDetectAndMonitor.SEARCH_DEVICE_CLOSED)) {
							Thread.sleep(700);
						}
						
						searchDeviceStatus = DeviceConnectionDetectAndMonitor.SEARCH_DEVICE_LOADING;
						
						// clear all serial ports
						HHRSerialUtility.clearPortList();
		
						// reload parameter list
						ConnectionLine.readParamList();
						
						// create a new list for connection lines and detected devices
						detectedDevIdList = new LinkedHashMap<String, DeviceId>();
						
						// While isSelectAll is false, the selection is read back from the UI.
						isSelectAll = false;
						frame.executeJavaScript("window.homeComponent.zone.run(() => { window.homeComponent.setSearchDeviceStatus('" + searchDeviceStatus + "'); });");
						
						// search selected ports
						for (String port : ports) {
							// The entry "ETHERNET" starts the network search; every other entry is
							// treated as a serial port name.
							if ("ETHERNET".equals(port)) {
								searchDeviceOnEthernet();
							}
							else {
								searchDeviceOnCOMPort(port);
							}
						}
						
						Thread.sleep(500);
						while(checkNumberDeviceDetected > 0 || checkNumberEthernetSocket > 0) {
							Thread.sleep(500);
						}
					}
					catch (Exception ex) {
						ex.printStackTrace();
					}
					finally {
						searchDeviceStatus = DeviceConnectionDetectAndMonitor.SEARCH_DEVICE_CLOSED;
						try {
							frame.executeJavaScript("window.homeComponent.zone.run(() => { window.homeComponent.setSearchDeviceStatus('" + searchDeviceStatus + "'); });");
						}
						catch(Exception ex) {
							
						}
						
					}
				});
				
				return null;
			}
		};
		  
		worker.start();
	}
	
	/**
	 * The public method to trigger the "searchDeviceStatus" flag.
	 * 
	 * @return void
	 */
	public void setSearchDevice(String searchDevice) {
		this.searchDeviceStatus = searchDevice;
	}
	
	/**
	 * The public method to send the current available port names to the home page UI
	 * - Send current port to Java Script -
	 * 
	 * @return void
	 */
	public void sendCurrentPortsToUI(String[] ports) {
		if(this.homePage.mJxDocElement != null) {
			try {
				String selectedPortsFromUI = this.getSelectedPortsFromUI();
				// The port list is pushed only when the selection string has changed, so the
				// 1-second poll does not redraw the UI every time.
				if(!selectedPortsFromUI.equals(this.currentSelectedPortsFromUI)) {
					this.homePage.mJxFrame.executeJavaScript("window.homeComponent.zone.run(() => { window.homeComponent.updatePortListFromJava('" + String.join(";", ports) + "','" + selectedPortsFromUI + "'); });");
				}
				this.currentSelectedPortsFromUI = selectedPortsFromUI;
			}
			catch(Exception ex) {
				ex.printStackTrace();
			}
		}
	}
	
	/**
	 * The public method to get the selected ports from the home page UI
	 * - Read current port from Java Script and return list of selected port or "SELECT_ALL_SEARCH_DEVICE_OPTIONS"
	 * 
	 * @return String	return "", "SELECT_ALL_SEARCH_DEVICE_OPTIONS" or a string represented a list port names
	 */
	public String getSelectedPortsFromUI() {
		String portsInfo = "";
		if(this.homePage.mJxDocElement != null) {
			// select by default
			if(!this.isSelectAll) {
				try {
					portsInfo = (String) this.homePage.mJxFrame.executeJavaScript("window.homeComponent.getPortList()");
				}
				catch(Exception ex) {
					ex.printStackTrace();
				}
			}
			else {
				// append to begin and the end of the port list for turning select all search devices option
		        List<String> ports = new ArrayList<String>(Arrays.asList(SerialPortList.getPortNames()));
		        // With select-all the result looks like
		        // "SELECT_ALL_SEARCH_DEVICE_OPTIONS;COM3;COM4;ETHERNET"; without a document it is
		        // "".
		        ports.add(0, "SELECT_ALL_SEARCH_DEVICE_OPTIONS");
		        ports.add("ETHERNET");
		        
				portsInfo = String.join(";", ports);
			}
		}
        
        return portsInfo;
	}
}
