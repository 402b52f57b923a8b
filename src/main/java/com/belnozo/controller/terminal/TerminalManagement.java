package com.belnozo.controller.terminal;

import com.belnozo.controller.system.ChromiumEngine;
import com.belnozo.model.connection.DeviceConnectionDetectAndMonitor;
import com.belnozo.model.data.formating.EnhancedStatsLogFRS;
import com.belnozo.model.data.formating.EventLogFRS;
import com.belnozo.model.data.formating.ReadIdentificationFRS;
import com.belnozo.model.data.formating.ReadVersionFRS;
import com.belnozo.model.device.DeviceFRS;
import com.belnozo.model.device.FRSScannerTypes;
import com.belnozo.utilities.CharsUtil;
import com.jgoodies.binding.beans.Model;
import com.teamdev.jxbrowser.dom.Document;
import com.teamdev.jxbrowser.dom.Element;
import com.teamdev.jxbrowser.dom.InputElement;
import com.teamdev.jxbrowser.dom.event.EventType;
import com.teamdev.jxbrowser.frame.Frame;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.nio.ByteBuffer;
import java.text.MessageFormat;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileNameExtensionFilter;

import legacy.smart.hhr.configuration.Parameter;
import legacy.smart.hhr.configuration.ViewValue;
import legacy.smart.hhr.configuration.parametertype.ParameterIntEnum;
import legacy.smart.hhr.device.DeviceManager;
import legacy.smart.hhr.device.DeviceManagerList;
import legacy.smart.util.ARes;
import legacy.smart.util.LRes;
import legacy.smart.util.SmartUtil;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;

@SuppressWarnings("serial")
public class TerminalManagement extends Model {

	private boolean stopTerminalSend = false;

	private CharsUtil charsUtil = new CharsUtil();

	public boolean smartBatteryCmdSent = false;

	public List<String> statisticPageCmdSent = new ArrayList<String>();
	
	//Strings queued here are added to the terminal by the polling thread
	public List<String> mSynStringList = null;

	public TerminalThread homePageTerminalThread = new TerminalThread(),
		expandablePageTerminalThread = new TerminalThread();
	
	public void stopAllTerminalThreads() {
		homePageTerminalThread.stopTerminalThread();
		expandablePageTerminalThread.stopTerminalThread();
	}

	public static final String TERMINAL_MANAGEMENT_SMART_BATTERY_UPDATE = "TERMINAL_MANAGEMENT_SMART_BATTERY_UPDATE";

	public static final String TERMINAL_MANAGEMENT_STATISTIC_PAGE_UPDATE = "TERMINAL_MANAGEMENT_STATISTIC_PAGE_UPDATE";

	public void manageTerminalEditor(Element documentElement, 
			Frame frame, JFrame jframe, Document document,
			
			DeviceConnectionDetectAndMonitor deviceConnectionDetectAndMonitor,
			boolean expandablePage) {
		
			Optional<Element> findElement = documentElement.findElementById("terminalSend");

			findElement.ifPresent(findElement1 -> {
				documentElement.findElementById("notprintchars")
					.ifPresent(notprintchars -> {
						if (DeviceManagerList.get().getDeviceManagerSelected().isFRS()) {
							((InputElement) notprintchars).check();
							((Element) notprintchars.parent().get()).putAttribute("hidden", "true");
						} else {
							((InputElement) notprintchars).uncheck();
							((Element) notprintchars.parent().get()).removeAttribute("hidden");
						}
					});
					
			Runnable runnable = () -> {
				try {
					documentElement.findElementById("terminalText")
					.ifPresent(terminalText->{
					documentElement.findElementById("log")
					.ifPresent(log -> {
					documentElement.findElementById("terminalCommand")
					.ifPresent(terminalCommand -> {
					
					while(jframe.isDisplayable() && stopTerminalSend == false) {
						try {
							try {
								Thread.sleep(100);
								if (!deviceConnectionDetectAndMonitor.comunicationChannelBusy) {
									DeviceManager deviceManager = DeviceManagerList.get().getDeviceManagerSelected();
									if ((deviceManager == null) || (!deviceManager.isMuseo() && !deviceManager.isFRS())) {
										stopTerminalSend = true;
									} else {
										String response = "";
										byte [] responseBytes = null;

										if (deviceManager.isFRS()) {
											DeviceFRS device = (DeviceFRS) deviceManager.getDevice();
											
											responseBytes = device.receive();
											if ((responseBytes != null) && (responseBytes.length > 0)) {
												response = createFRSTerminalResponseString(responseBytes);
											}
										} else {
											responseBytes = deviceManager.getConnection().receive();
											response = new String(responseBytes);
										}
										
										
										if (!response.contentEquals("")) {

											String[] lines = null;
											if (response.contains("\n\r")) {
												lines = response.split("\n\r");
											}
											else if (response.contains("\n")) {
												lines = response.split("\n");
											}
											else{
												lines = response.split("\r");
											}

											boolean displayNonPrintableChars = 
													deviceManager.isFRS();
											displayNonPrintableChars = ((InputElement) documentElement.findElementById("notprintchars").get()).isChecked();

											if (!deviceManager.isFRS() && displayNonPrintableChars && 
													(responseBytes != null) && 
													(responseBytes.length > 0)) {
												String reponseHexText = charsUtil.replaceHexTextString(responseBytes, 0, responseBytes.length);
												addLineToTerminal(reponseHexText, document, frame, terminalText, expandablePage);
											} else {
												if (lines != null) {
													boolean asciiStarted = false;
													for (String line : lines) {
														if (displayNonPrintableChars && deviceManager.isFRS()) {
															if (asciiStarted) {
																line = SmartUtil.makePrintableString(line.getBytes());
															} else if (line.startsWith("ASCII")) {
																asciiStarted = true;
															}
														}
														addLineToTerminal(line, document, frame, terminalText, expandablePage);
													}
												}
											}

											response = response.replace("$>", "");

											if (smartBatteryCmdSent && StringUtils.isNotBlank(response)) {
												firePropertyChange(TERMINAL_MANAGEMENT_SMART_BATTERY_UPDATE, null, response);										
											}

											if (statisticPageCmdSent.size() > 0 && StringUtils.isNotBlank(response)) {
												firePropertyChange(TERMINAL_MANAGEMENT_STATISTIC_PAGE_UPDATE, null, response);
											}
										}

										//Show any strings that are externally queued
										if (mSynStringList != null){
											synchronized (mSynStringList){
												if (!mSynStringList.isEmpty()){
													String s = mSynStringList.remove(0);
												
													addLineToTerminal(s, document, frame, terminalText, expandablePage);
												}
											}
										}

										boolean displayNonPrintableChars = 
												deviceManager.isFRS();
										displayNonPrintableChars = ((InputElement) documentElement.findElementById("notprintchars").get()).isChecked();

										if (((InputElement) log).isChecked() && !deviceManager.getDevice().getTerminalStrings().contentEquals("")) {
											String[] lines = deviceManager.getDevice().getTerminalStrings().split("<br>");
											for (String line : lines) {
												if (!deviceManager.isFRS() && displayNonPrintableChars) {
													addLineToTerminal(charsUtil.replaceHexTextString(line.getBytes(), 0, line.getBytes().length), 
															document, frame, terminalText, expandablePage);
												} else {
													addLineToTerminal(line, document, frame, terminalText, expandablePage);
												}
											}

											deviceManager.getDevice().setTerminalStrings("");
										}
									}
								}
							} catch (Exception f) {
								System.out.println(f.toString());
							}
						} catch (Throwable e) {
							throw e;
						}
					}

					stopTerminalSend = false;
				});});});} catch (Exception e) {
				}
			};

			stopAllTerminalThreads();

			if (expandablePage) {
				expandablePageTerminalThread.setRunnable(runnable);
				expandablePageTerminalThread.startTerminalThread();
			} else {
				homePageTerminalThread.setRunnable(runnable);
				homePageTerminalThread.startTerminalThread();
			}

			if (findElement1.eventListeners(EventType.CLICK, false).size() == 0) {
			findElement1.addEventListener(EventType.CLICK, clickEvent -> {

				documentElement.findElementById("terminalText")
				.ifPresent(terminalText->{
				documentElement.findElementById("log")
				.ifPresent(log -> {
				documentElement.findElementById("terminalCommand")
				.ifPresent(terminalCommand -> {

				DeviceManager deviceManager = DeviceManagerList.get().getDeviceManagerSelected();
				if ((deviceManager == null) || (!deviceManager.isMuseo() && !deviceManager.isFRS())) {					
				} else {
					String cmdToSend = ((InputElement) terminalCommand).value();
					terminalCommandSend(terminalCommand, log, terminalText, deviceManager, cmdToSend, jframe, document, frame, expandablePage);
				}});});});
			},false);
			}
		});

		documentElement.findElementById("terminalSaveText").ifPresent(terminalSaveText -> {
			if (terminalSaveText.eventListeners(EventType.CLICK, false).size() == 0) {
			terminalSaveText.addEventListener(EventType.CLICK, clickEvent -> {
				
				documentElement.findElementById("terminalText").ifPresent(terminalText -> {
					textToWrite = "";

					//Collect the text of every terminal row
					terminalText.findElementsByTagName("div")
					.forEach(rowElement -> textToWrite = textToWrite + rowElement.textContent() + "\r\n");
					
					saveTerminalTextManagement(textToWrite, jframe);
				});
			},false);
			}
		});
		
		documentElement.findElementById("terminalClearText").ifPresent(terminalSaveText -> {
			if (terminalSaveText.eventListeners(EventType.CLICK, false).size() == 0) {
				terminalSaveText.addEventListener(EventType.CLICK, clickEvent -> {
				
					documentElement.findElementById("terminalText").ifPresent(terminalText -> {
					
					String exeScript = "window.productComponent.zone.run(() =>" + 
							          " { window.productComponent.clearTerminalContent(); });";

					frame.executeJavaScript(exeScript);
					
					if (expandablePage) {
						terminalText.textContent("");
					}							
				});
			},false);
			}
		});		
	}
	
	private String convertAsciiInQuotes(String cmdToSend) throws Exception {
		String returnString = cmdToSend;

		if (cmdToSend.contains("\"")) {
			List<Integer> quotationIndices = new ArrayList<Integer> ();
			
			for (int i = 0; i < cmdToSend.length(); i++) {
				char c = cmdToSend.charAt(i);
				if (c == '"') {
					quotationIndices.add(i);
				}
			}

			if (quotationIndices.size() %2 != 0) {
				throw new Exception("Quotation marks in message are unbalanced.");
			}
			
			HashMap<String, String> replacements = new HashMap<String, String> ();
			while (quotationIndices.size() > 0) {
				int start = quotationIndices.get(0);
				int end = quotationIndices.get(1);
				quotationIndices = quotationIndices.subList(2, quotationIndices.size());

				String temp = cmdToSend.substring(start, end + 1);
				replacements.put(temp, CharsUtil.asciiStringToHexString(temp.substring(1, temp.length() - 1)));
			}
			
			for (Map.Entry<String, String> replace : replacements.entrySet()) {
				returnString = returnString.replace(replace.getKey(), replace.getValue());
			}
			
		}
		
		return returnString;
	}

	private String textToWrite = "";

	private void terminalCommandSend(Element terminalCommand, Element log, Element terminalText,
			DeviceManager deviceManager, String cmdToSend, JFrame jframe, Document document, Frame frame, boolean expandablePage) {
		try {
			if (deviceManager.isFRS()) {
				DeviceFRS device = (DeviceFRS) deviceManager.getDevice();

				cmdToSend = convertAsciiInQuotes(cmdToSend);
				cmdToSend = cmdToSend.replaceAll("\\s", "");

				if (!ChromiumEngine.getInstance().IsSecureMode() &&
					(StringUtils.startsWithAny(cmdToSend, DeviceFRS.restrictedCommands))) {
					JOptionPane.showMessageDialog(jframe, LRes.getString("ACT_TERMINAL_FRS_RESTRICTED"), LRes.getString("HOME_PAGE_INFORMATION_TITLE"),
						JOptionPane.INFORMATION_MESSAGE);
					throw (new Exception("Attempt to use restricted command blocked."));
				}
				
				if (!ChromiumEngine.getInstance().IsSuperUserMode() &&
					(cmdToSend.startsWith(SmartUtil.byteArrayToHexString(DeviceFRS.WRITE_CONFIGURATION_ITEM)))) {
					Parameter param = deviceManager.getConf().getParameterByCode(cmdToSend.substring(4, 8));
					if (param != null) {
						String protection = param.getProtection();
						if (protection.contentEquals("SECURE")) {
							JOptionPane.showMessageDialog(jframe, LRes.getString("ACT_TERMINAL_FRS_RESTRICTED"), LRes.getString("HOME_PAGE_INFORMATION_TITLE"),
								JOptionPane.INFORMATION_MESSAGE);
							throw (new Exception("Attempt to write sealed configuration item blocked."));
						}						
					}
				}

				byte [] byteCmd = SmartUtil.hexStringToByteArray(cmdToSend);
				device.sendBytes(byteCmd);
			} else {
				deviceManager.getConnection().send(cmdToSend);
			}

			((InputElement) terminalCommand).value("");

			String escapedCmd = cmdToSend.replace("\\", "\\\\").replace("\r", "\\r").replace("\n", "\\n").replace("'", "\\'");
			String exeScript = "window.productComponent.zone.run(() =>" + 
			          " { window.productComponent.setTerminalContent('" + escapedCmd + "'); });";

			frame.executeJavaScript(exeScript);

			if (expandablePage) {
				Element terminalRow = document.createElement("div");
				terminalRow.textContent(cmdToSend);
				terminalText.appendChild(terminalRow);
			}

			if ((cmdToSend.contains("$HA00") || cmdToSend.contains("$AE")) && deviceManager.isOemScanEngine()) {
				Thread.sleep(2000);
				terminalCommandSend(terminalCommand, log, terminalText, deviceManager, "$S", jframe, document, frame, expandablePage);
			}
		} catch (Exception e) {
		}
	}

	private void addLineToTerminal(String line, Document doc, Frame frame, Element terminalText, boolean expandablePage) {
		String modifiedLine = line.replace("\\", "\\\\").replace("\r", "\\r").replace("\n", "\\n").replace("'", "\\'");
        String exeScript = "window.productComponent.zone.run(() =>" + 
        	          " { window.productComponent.setTerminalContent('" + modifiedLine + "'); });";
        
        frame.executeJavaScript(exeScript);
		
		if (expandablePage) {			
			Element terminalRow = doc.createElement("div");
			terminalRow.textContent(line);
			terminalText.appendChild(terminalRow);
			terminalRow.scrollIntoView(Element.AlignTo.TOP);
		} else {
			exeScript = "window.productComponent.zone.run(() =>" + 
	       	          " { var t = window.document.getElementById(\"terminalText\");\n" + 
					  		"t.scrollTop = t.scrollHeight; });";
	       	           
	         frame.executeJavaScript(exeScript);
		}
	}
	
	private void saveTerminalTextManagement(String terminalText, JFrame jframe) {
		try {
			String fileExtension = ".txt";
			JFileChooser fileChooser = new JFileChooser();
			fileChooser.setDialogTitle("Save");
			fileChooser.setFileFilter(new FileNameExtensionFilter(fileExtension, fileExtension.replace(".", "")));

			int userSelection = fileChooser.showSaveDialog(jframe);

			if (userSelection == JFileChooser.APPROVE_OPTION) {

				File fileToSave = fileChooser.getSelectedFile();

				BufferedWriter writer;
				if (fileToSave.getAbsolutePath().contains(".txt")) {
					writer = new BufferedWriter(new FileWriter(new File(fileToSave.getAbsolutePath())));
				} else {
					writer = new BufferedWriter(
							new FileWriter(new File(fileToSave.getAbsolutePath() + fileExtension)));
				}

				writer.write(terminalText);				

				writer.close();

				System.out.println("Save Terminal Text file as file: " + fileToSave.getAbsolutePath()
						+ ", imgFilePath = " + fileToSave.getAbsolutePath() + ", fileExtension = " + fileExtension);
			}
		} catch (Exception ex) {
			System.out.println(ex.toString());
		}
	}

	public void manageCollapsibleTerminalButton(Element startingElement,
			JFrame jframe, DeviceConnectionDetectAndMonitor deviceConnectionDetectAndMonitor) {
		startingElement.findElementsById("collapsibleTerminalButton")
		.forEach(buttonElement -> {
			if (buttonElement.eventListeners(EventType.CLICK, false).size() == 0) {
			buttonElement.addEventListener(EventType.CLICK, clickEvent -> {
				System.out.println(">>>>>> " + buttonElement.textContent() + " is clicked <<<<<<");
				try{
				deviceConnectionDetectAndMonitor.comunicationChannelBusy = true;
				DeviceManager deviceManager = DeviceManagerList.get().getDeviceManagerSelected();
				String cmd = buttonElement.attributeValue("data-command");
				int promptForNBytes = Integer.parseInt(buttonElement.attributeValue("data-promptForNBytes")); 
				if ((deviceManager == null) || (!deviceManager.isFRS())) {
					MessageFormat mfErr = new MessageFormat(LRes.getString("HOME_PAGE_NOT_SUPPORTED_DEVICE_ERROR"));
					Object[] objErr = { deviceManager.getDeviceId().getName() };
					String errMsg = mfErr.format(objErr);
					JOptionPane.showMessageDialog(jframe, errMsg,
							LRes.getString("HOME_PAGE_INFORMATION_TITLE"),
							JOptionPane.INFORMATION_MESSAGE);
				} else {
					String result = null;

					if (cmd.contentEquals("getRawEventLogButton")) {
						result = getEventLog();
					} else if (cmd.contentEquals("getEnhancedEventsButton")) {
						result = getEnhancedEventLog();
					} else if (cmd.contentEquals("getEnhancedStatisticsButton")) {
						result = getEnhancedStatistics();
					} else if (cmd.contentEquals("getVersionButton")) {
						result = getVersion();
					} else if (cmd.contentEquals("getIdentificationButton")) {
						result = getIdentification();
					} else {
						DeviceFRS device = (DeviceFRS) deviceManager.getDevice();
						byte [] responseBytes = null;
						
						byte [] cmdBytes = SmartUtil.hexStringToByteArray(cmd);

						if (promptForNBytes > 0) {
							String prompt = MessageFormat.format(LRes.getString("ACT_TERMINAL_INPUT_PROMPT"), promptForNBytes);
							String inputValue = JOptionPane.showInputDialog(jframe, prompt);
							inputValue = inputValue.replace(" ",  "");
							byte [] valueBytes = SmartUtil.hexStringToByteArray(inputValue);
							
							if (valueBytes.length == promptForNBytes) {
								cmd = cmd + inputValue;
								cmdBytes = ArrayUtils.addAll(cmdBytes, valueBytes);
							} else {
								String errorMessage = MessageFormat.format(LRes.getString("ACT_TERMINAL_INCORRECT_BYTES"), promptForNBytes, valueBytes.length);
								JOptionPane.showMessageDialog(jframe, errorMessage,
										LRes.getString("HOME_PAGE_INFORMATION_TITLE"), JOptionPane.OK_OPTION);
								throw (new Exception(errorMessage));
							}
						}
						
						if (mSynStringList != null){
							synchronized(mSynStringList){
								mSynStringList.add(cmd);
							}
						}

						responseBytes = device.sendReceive(cmdBytes);
						
						if (responseBytes != null) {
							result = createFRSTerminalResponseString(responseBytes);
						}
					}
					//Queue the result so the terminal thread shows it
					if (mSynStringList != null){
						synchronized(mSynStringList){
							mSynStringList.add(result);
						}
					}
				}
			} catch (Exception e){
			}
			finally
			{
			deviceConnectionDetectAndMonitor.comunicationChannelBusy = false;
			}
			}, false);
			}
		});
	}
	
 	private String getEventLog() throws Exception{
 		byte i = 0x0;
 		boolean done = false;
 		List<String> lines = new ArrayList<String>();
 		String formatString = "%-6s %-8s %-6s %-8s:%-8s %9s %7s";

 		lines.add("");
 		lines.add(String.format(formatString, "Type", "Module", "Code", "Event", "ExEvent", "Hours", "Count"));
 		
 		DeviceManager deviceManager = DeviceManagerList.get().getDeviceManagerSelected();
 		DeviceFRS device = (DeviceFRS) deviceManager.getDevice();

 		do {
 			byte [] getEventMsg = ArrayUtils.addAll(DeviceFRS.GET_EVENT_LOG_ENTRY_N, new byte [] {i});
 			byte [] response = device.sendReceive(getEventMsg);
 			EventLogFRS log = new EventLogFRS(response);
 			i++;
 			if (log.lastRecord()) {
 				done = true;
 			} else {
 				try {
 					String EventType = log.typeOfCode();
 					String Module = log.module();
 					String ModuleCode = log.moduleCode();
 					String EventData = log.eventData();
 					String AdditionalEventData = log.additionalEventData();
 					String Hours = log.hours();
 					String Count = log.eventCount();
 					
 					lines.add(String.format(formatString, EventType, Module, ModuleCode, EventData, AdditionalEventData, Hours, Count));
 				} catch (Exception e) {
 					System.out.println("Error with event log: " + SmartUtil.byteArrayToHexString(response));
 				}
 			}
 		} while (!done);
 		
 		lines.add("");
 		
 		return String.join("\n", lines);
 	}

 	private String getEnhancedEventLog() throws Exception{
 		byte i = 0x0;
 		boolean done = false;
 		List<String> lines = new ArrayList<String>();

 		lines.add("\n");
 		
 		DeviceManager deviceManager = DeviceManagerList.get().getDeviceManagerSelected();
 		DeviceFRS device = (DeviceFRS) deviceManager.getDevice();

 		do {
 			byte [] getEventMsg = ArrayUtils.addAll(DeviceFRS.GET_EVENT_LOG_ENTRY_N_ENHANCED, new byte [] {i});
 			byte [] response = device.sendReceive(getEventMsg);
 			i++;
 			
 			if (response.length < 2) {
 				done = true;
 			} else {
 				try {
 					lines.add(new String(response));
 				} catch (Exception e) {
 					System.out.println("Error with event log: " + SmartUtil.byteArrayToHexString(response));
 				}
 			}
 		} while (!done);
 		
 		lines.add("\n");
 		
 		return String.join("", lines);
 	}

 	private String getEnhancedStatistics() throws Exception{
 		List<String> lines = new ArrayList<String>();

 		lines.add("\n");
 		
 		DeviceManager deviceManager = DeviceManagerList.get().getDeviceManagerSelected();
 		DeviceFRS device = (DeviceFRS) deviceManager.getDevice();

 		byte [] numStatsResponse = device.sendReceive(DeviceFRS.GET_NUMBER_OF_STATISTICS_ENHANCED);
 		
 		if ((numStatsResponse == null) || (numStatsResponse.length <= 0)) {
 			lines.add("Failed to retrieve enhanced statistics.");
 		} else {
 			boolean done = Arrays.equals(numStatsResponse, DeviceFRS.BEL) ||
 					       Arrays.equals(numStatsResponse, DeviceFRS.CAN);
 			char i = '\u0000';
 			if (!done) {
 				lines.add(String.format(EnhancedStatsLogFRS.formatString, "Index", "Id", "Value", "Description"));
 			}
 			while (!done) {
 				ByteBuffer bb = ByteBuffer.allocate(2);
 				bb.putChar(i);
 				byte [] index = bb.array();

 				byte [] statResponse = device.sendReceive(ArrayUtils.addAll(DeviceFRS.READ_STATISTIC_ENHANCED, index));
 				i++;
 				if ((statResponse != null) && (statResponse.length > 0)) {
 					EnhancedStatsLogFRS stat = new EnhancedStatsLogFRS(statResponse);
 					done = !stat.getContinue();
 					if (!done) {
 						lines.add(stat.eventMessage());
 					}
 				} else { 					
 					lines.add("Failed to retrieve further statistics.");
 					done = true;
 				}
 			}
 		}
 		
 		return String.join("\n", lines);
 	}

 	private String getVersion() throws Exception{
 		List<String> lines = new ArrayList<String>();
 		
 		DeviceManager dm = DeviceManagerList.get().getDeviceManagerSelected();
 		DeviceFRS device = (DeviceFRS) dm.getDevice();
 		
 		String formatString = "%-21s:%s";
 		lines.add(String.format(formatString, "Aladdin Version", ARes.getVersion()));

		LocalDateTime dateTime = LocalDateTime.now();

		String datePattern = "EEEE, MMMM dd yyyy";
		String timePattern = "hh:mm:ss a";

		String date = dateTime.format(DateTimeFormatter.ofPattern(datePattern));
		String time = dateTime.format(DateTimeFormatter.ofPattern(timePattern));
 		
 		lines.add(String.format(formatString, "Current Date", date));
 		lines.add(String.format(formatString, "Current Time", time));
 		lines.add("");
 		
 		try {
 			byte [] response = device.sendReceive(DeviceFRS.READ_VERSION);
 			ReadVersionFRS versionInfo = new ReadVersionFRS(response);
 			try {
 				String scannerStr = versionInfo.scannerType();
 		 		byte scannerType = SmartUtil.hexStringToByteArray(scannerStr)[1];
 		 		String scannerString = FRSScannerTypes.scannerTypeToText.getOrDefault(scannerType, "Unknown");
 		 		lines.add(String.format(formatString, "Scanner", scannerString));
 		 		
 		 		boolean canHaveScale = ArrayUtils.contains(FRSScannerTypes.canHaveScale, scannerType);
 		 		boolean scale = canHaveScale && (!versionInfo.scaleInterfaceSelected().contentEquals("00FF"));
 		 		lines.add(String.format(formatString, "Scale", scale));
 			} catch (Exception e) {

 			}

 			try {
 		 		String interfaceStr = versionInfo.scannerInterfaceSelected();
 		 		ParameterIntEnum interfaceParam = (ParameterIntEnum)dm.getConf().getParameterByCode("0001");
 		 		ViewValue viewValue = interfaceParam.listForView.get(interfaceStr);
 		 		String interfaceName = viewValue.getView();
 		 		lines.add(String.format(formatString, "Interface", interfaceName));
 			} catch (Exception e) {
 				System.out.println(e);
 			}
 			lines.add(String.format(formatString, "Version", versionInfo.softwareVersionNumber()));
 			try {
 	 			lines.add(String.format(formatString, "Configuration", device.getConfigurationID()));
 			} catch (Exception e) {
 				
 			}
 			lines.add(String.format(formatString, "ROM", versionInfo.applicationCode()));
 			lines.add(String.format(formatString, "MCF", versionInfo.r99VersionForMCF()));
 	 		lines.add(String.format(formatString, "Is Connected?", "True"));
 	 		lines.add(String.format(formatString, "Comet", versionInfo.cometROMNumber()));
 	 		try {
 	 	 		lines.add(String.format(formatString, "Configuration Marker", device.getConfigurationMarker()));
 	 		} catch (Exception e) {
 	 			
 	 		}
 	 		try {
 	 	 		byte [] compileTimeAddress = SmartUtil.hexStringToByteArray(versionInfo.compileTimeStringAddress());
 	 	 		lines.add(String.format(formatString, "Compile Time", device.getCompileTime(compileTimeAddress)));
 	 		} catch (Exception e) {
 	 			
 	 		}
 	 		lines.add(String.format(formatString, "ScannerModel", versionInfo.scannerType()));
 	 		lines.add(String.format(formatString, "CPLD", versionInfo.cpldRevisionNumber()));
 	 		lines.add(String.format(formatString, "Scale IF", versionInfo.scaleInterfaceHardware()));
 	 		try {
 	 	 		lines.add(String.format(formatString, "Model", device.getModel()));
 			} catch (Exception e) {
 				
 			}
 			try {
 				lines.add(String.format(formatString, "Serial", device.getSerial()));
 			} catch (Exception e) {
 				
 			}
 			try {
 				lines.add(String.format(formatString, "Board", device.getBoardSerial()));
 			} catch (Exception e) {
 				
 			}
 		} catch (Exception e) {
 			lines.add(String.format(formatString, "Is Connected?", "False"));
 		}
 		
 		return String.join("\n", lines);
 	}

 	public static String createFRSTerminalResponseString(byte [] responseBytes) {
		String hexResponse = "";
		String asciiResponse = "";
		
		if ((responseBytes != null) && (responseBytes.length > 0)) {
			hexResponse = SmartUtil.byteArrayToHexStringWithSpaces(responseBytes);
			StringBuilder sb = new StringBuilder();
			
			sb.append("Hex Response:\n");
			sb.append(hexResponse);
			sb.append("\nASCII Response:\n");
			asciiResponse = SmartUtil.makePrintableString(responseBytes);
			
			sb.append(asciiResponse);
			return(sb.toString());			
		}
		
		return("");
	}
 	public String getIdentification() {
 		DeviceManager dm = DeviceManagerList.get().getDeviceManagerSelected();
 		DeviceFRS device = (DeviceFRS) dm.getDevice();
 		
 		String formatString = "%-40s:%s";

 		try {
 			byte [] response = device.sendReceive(DeviceFRS.READ_IDENTIFICATION);
 			ReadIdentificationFRS identificationFRSInfo = new ReadIdentificationFRS(response);
 			String identification = identificationFRSInfo.getIdentificationContent();
 			return identification;
		} catch (Exception e) {
			System.out.println(e);
		}
		return "";
 	}
 
}
