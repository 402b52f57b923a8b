package com.belnozo.run;

import com.belnozo.controller.system.ChromiumEngine;
import com.belnozo.model.resource.AppDataProps;
import com.belnozo.model.resource.ConfigProps;
import com.belnozo.model.resource.FrontEndLanguage;
import com.belnozo.model.resource.Localization;
import com.belnozo.utilities.TextUtils;
import com.belnozo.view.jxbrowser.swing.HomePage;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.management.ManagementFactory;
import java.text.MessageFormat;
import java.util.Locale;
import java.util.Properties;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.UIManager;

import legacy.smart.hhr.configuration.ConfigRepository;
import legacy.smart.swing.SplashWindow;
import legacy.smart.swing.util.JUtil;
import legacy.smart.util.LOS;
import legacy.smart.util.LRes;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.core.LoggerContext;

/**
 * <p>This application can be run using two modality, selected by the standaloneEnableCloud setting:
 * <br><ul>
 * <li>when enabled, a node http-server is started on 127.0.0.1 serving the datalogic-aladdin folder
 * and the page is loaded from the address it reports;
 * <li>otherwise the index.html page in the datalogic-aladdin folder is loaded directly from the file system.
 * </ul>
 */
public class MainClass {

	/**
	 * Empty httpServerPath means the page address is not known yet. main waits until it becomes
	 * non-empty.
	 */
	private static HomePage 	sHomePage 		= null; 
	private static Logger 		log 			= null;
	private static String 		httpServerPath 	= "";
	
	/**
	 * Main application
	 */
	public static void main(String[] args) {
		//
		// Check if OSNAME is not Windows
		//	
		try {
            // On non-Windows systems, user.dir is moved to /usr/lib/aladdin unless
            // resource/appdata.properties exists with isApplication set to something other than
            // "true". This must run first, because the certificate and node paths are built from
            // user.dir.
            if (!System.getProperty("os.name").contains("Window")) {
                String mConfigFileName = System.getProperty("user.dir") + TextUtils.addSeparator("/resource/appdata.properties"); 
                File configFile = new File(mConfigFileName);
                if (!configFile.exists()) {
                    System.setProperty("user.dir", "/usr/lib/aladdin");
                } else {
                	//
                    // check if also in Linux the file system is set as application (isApplication = true)
                	//
                    Properties mProp = new Properties();
                    FileInputStream fis = new FileInputStream(configFile);
                    mProp.load(fis);
                    fis.close();
                    // A missing isApplication key counts as "true".
                    if (mProp.getProperty("isApplication") == null || mProp.getProperty("isApplication").equals("true")) {
                        System.setProperty("user.dir", "/usr/lib/aladdin");
                    }
                }
            }    
        } catch (Exception ex) {
            ex.printStackTrace();
        }
		//
		// Check if encloud is enabled in configs.properties
		//
		if (ConfigProps.get().getStandaloneEnableCloud().equalsIgnoreCase("true")) {
			
			// The hook is only registered in cloud mode, where a node child process is started.
			addShutdownHookEvent();
			
			Runnable runnableServer = () -> {
				try {
					String os = System.getProperty("os.name");
					// Any name containing "Window" becomes "Window", so the node folder is
					// "node-window". On Linux it is "node-linux".
					if(os.contains("Window")) {
						os = "Window";
					}
					//
					// Define certificate SSLCertPath and SSLKeyPath and common Falder path used by node
					//
			        String pathDatalogicAladdin = AppDataProps.get().getAppDataPath() + java.io.File.separator + "datalogic-aladdin" ;
			        System.out.println(pathDatalogicAladdin);
			        
			        String certPath = System.getProperty("user.dir") + TextUtils.addSeparator("/keys/localhost.pem");
					String keyPath = System.getProperty("user.dir") + TextUtils.addSeparator("/keys/localhost-key.pem");
					//
					// Define node fallder path and node libraries path (http-server is the http-server lirbray used by node that expose in local the index.html)
					//
					String nodePath = System.getProperty("user.dir") + java.io.File.separator +  "node-" + os.toLowerCase();
										
					String httpServerLibPath = nodePath + TextUtils.addSeparator("/http-server/node_modules/.bin/http-server");
					// On Linux, the http-server script is run by the bundled node binary rather
					// than the .bin launcher.
					if(os.equals("Linux")) {
						httpServerLibPath = nodePath + "/http-server/bin/http-server";
					}
					System.out.println(httpServerPath);
					//
					// Define process builder to exec node command --> exec node.exe path and then httpServerlib pat and then all params
					//
					ProcessBuilder builder = new ProcessBuilder(
				            "cmd.exe", "/c", addQuotationMarks(
				            		"cd " + addQuotationMarks(nodePath) + " && "
				                    + addQuotationMarks(httpServerLibPath) + " "
				                    + addQuotationMarks(pathDatalogicAladdin) 
				                    + " -a 127.0.0.1 -S -C " + addQuotationMarks(certPath) 
				                    + " -K " + addQuotationMarks(keyPath)));
					// On Linux, the command is passed to sh unquoted, so these paths must not
					// contain spaces.
					if(os.equals("Linux")) {
						builder = new ProcessBuilder(
				                "sh", "-c", 
				                nodePath + "/bin/node " 
										+ httpServerLibPath + " "
				                        + pathDatalogicAladdin
				                        + " -a 127.0.0.1 -S -C " + certPath + " -K " + keyPath);
					}
					// Stderr is merged into stdout so the single reader below drains both streams
					// and the child never blocks on a full pipe.
					builder.redirectErrorStream(true);
					Process p = builder.start();
					//
					// Start the process and read output in order to get server http path
					//
					BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()));
					String line;
					String serverPath = "";
					// Reading continues for the life of the server, so its output keeps being
					// drained and echoed.
					while (true) {
						line = r.readLine();
		                if (line == null) {
		                	break;
		                }
		                if (line != null && line.contains("127.0.0.1")) {
		                	serverPath = line;
		                	httpServerPath = serverPath.replace("127.0.0.1", "localhost");
		                }
		                System.out.println(line);
		            }
				}
				catch(Exception ex) {
					ex.printStackTrace();
				}
			};
			
			// The server runs on its own thread because reading its output blocks.
			Thread createServer = new Thread(runnableServer);
			createServer.start();
		}
		
		else {
			// In file mode the path is set at once, so the wait loop below exits immediately.
			httpServerPath = AppDataProps.get().getAppDataPath() + java.io.File.separator + "datalogic-aladdin" + java.io.File.separator + "index.html" ;			
		}
		// ___________________________________________________
		// 
		// DATALOGIC APPLICATION START
		// ___________________________________________________
				
		boolean bIsDeveloperMode 	= false;
		boolean seleniumEnable 		= false;
		FrontEndLanguage defaultLang = null;
		Localization localization = null;
		
		try {
			// The main thread polls every 100 ms until the server thread has seen its address. If
			// that line never appears, startup waits here with no time limit.
			while(httpServerPath.isEmpty()) {
				Thread.sleep(100);
			}
			System.setProperty("jxbrowser.chromium.dir", AppDataProps.get().getAppDataPath() 
					+ java.io.File.separator + "chromnium-log");
			//
			// Check if Log must be enabled
			//
			boolean bIsLogEnabled = true;
			//
			// Manage input params
			// 
			if (args != null && args.length > 0) {				
				for (int i = 0; i < args.length; i++) {
					// Recognised flags are +d, +nolog and +s. Anything else is ignored.
					String arg = args[i].toLowerCase();
					if (arg.equalsIgnoreCase("+d")) {
					bIsDeveloperMode = true;
				    } else if (arg.equalsIgnoreCase("+nolog")) {
					bIsLogEnabled = false;
				    } else if (arg.equalsIgnoreCase("+s")) {
				    seleniumEnable = true;
				}
			  }
			}
			//
			// Check if logs must be enabled
			//
			if(bIsLogEnabled == true) {
				// The command line can only turn logging off. Config is consulted only when +nolog
				// is absent.
				bIsLogEnabled = ConfigProps.get().getLogEnable();				
			}
			//
			// Check if Selenium must be enabled
			//
			if(seleniumEnable == false) {
				// Selenium and developer mode work the other way round: the command line can only
				// turn them on, and config can also turn them on.
				seleniumEnable = ConfigProps.get().getSeleniumEnable();	
			}
			//
			// Check if developer mode must be enabled
			//
			if(bIsDeveloperMode == false) {
				bIsDeveloperMode = ConfigProps.get().getDeveloperMode();	
			}
			//
			// Create log file if enabled
			//
			if (bIsLogEnabled) {
				//
				// Modify and convert AppData to String with only character "/"
				String modifiedPath = "appender.rolling.fileName = " + AppDataProps.get().getAppDataPath() 
					+ java.io.File.separator + "aladdin.log";
		        // Backslash is an escape character in properties files, so Windows paths are
		        // written with "/".
		        modifiedPath = modifiedPath.replace("\\", "/");
		        String modifiedPathExtend = "appender.rolling.filePattern = " + AppDataProps.get().getAppDataPath() 
					+ java.io.File.separator + "aladdin-%i.log";
		        modifiedPathExtend = modifiedPathExtend.replace("\\", "/");
		        //
		        // Set in log4j2.properties bot path --> file name and file pattern
				modifyFile(AppDataProps.get().getAppDataPath() + java.io.File.separator + "resource" + java.io.File.separator + "log4j2.properties", 
						"appender.rolling.fileName = aladdin.log", modifiedPath, "appender.rolling.filePattern = aladdin-%i.log", modifiedPathExtend);
				// 
				// create property file instance
				//
				File propFile = new File(AppDataProps.get().getAppDataPath() + java.io.File.separator + "resource" + java.io.File.separator + "log4j2.properties");
				// If log4j2.properties is missing, log stays null and output stays on the console.
				if (propFile.exists()) {

					//
					// Ok, configuration file exist
					// Now get a LoggerContext, configure it and set the Logger
					//
					LoggerContext context = (LoggerContext) LogManager.getContext(false);
					context.setConfigLocation(propFile.toURI());
					log = LogManager.getLogger(MainClass.class.getName());
					// From here on, System.err and System.out go to the log with autoflush. That
					// includes the property dump on the next line.
					System.setErr(new PrintStream(new LOS(log, Level.ERROR), true));
					System.setOut(new PrintStream(new LOS(log, Level.INFO), true));
				}
			}
			System.getProperties().list(System.err);
			String lookAndFeel = "com.sun.java.swing.plaf.windows.WindowsLookAndFeel";
			if (System.getProperty("os.name").equals("Linux")) {
				lookAndFeel = "com.sun.java.swing.plaf.gtk.GTKLookAndFeel";
			}
			// setLookAndFeel throws if the class is unavailable. Like any failure in this block,
			// that leads to the JxBrowser path retry below.
			UIManager.setLookAndFeel(lookAndFeel);
			//
			// Retrive user default language
			//
			ConfigProps cp = ConfigProps.get(); 
			// All three language fields must be set. Otherwise English/en/us is used.
			if (cp.getLanguageName() != null && cp.getISO639_a2() != null && cp.getISO3166_a2() != null) {
				//
				// Create defaultLang
				//
				defaultLang = new FrontEndLanguage(cp.getLanguageName(), cp.getISO639_a2(), cp.getISO3166_a2());
			} else {
				//
				// Set default language English (default)
				//
				defaultLang = new FrontEndLanguage("English", "en", "us", true);
			}
			//
			// Set default language inside localization
			//
			localization = new Localization(defaultLang);
			Locale defaultLocale = null;
			try {
				defaultLocale = new Locale(defaultLang.iso639_a2, defaultLang.iso3166_a2);
			} catch (Exception ex) {
				defaultLocale = Locale.US;
			}
			Locale.setDefault(defaultLocale);
			SplashWindow.splash(JUtil.getSplashImage());
			//
			// Force Singleton initialization
			// Force Config repository 
			ConfigRepository.get().getRepository();

			//
			// Initialize Chromium engine and home page
			//
			initializeChromiumEngineAndndHomepage(bIsDeveloperMode, defaultLang, localization, seleniumEnable);
		} catch (Exception ex) {
			// Any startup failure lands here. If the JxBrowser extract path is "default" or empty,
			// startup is retried once with a new path. Otherwise the error is shown and the
			// process exits.
			try {  
				String pathJxBrowser = ConfigProps.get().getJxBrowserExtractPath();
	    		if(pathJxBrowser.equalsIgnoreCase("default") || pathJxBrowser.equalsIgnoreCase("")) {
	    			try {
	    				//
	    	    		//If it fails, it could be that it is using the default path, which is not writable, try to change the path
	    				//
	    	    		System.out.println("Initialization error: " + ex.toString());
	    	    		// On Windows the path starts with the SystemDrive variable, for example
	    	    		// "C:". On Linux it goes under user.dir.
	    	    		String newPathJxBrowser = System.getenv("SystemDrive") + TextUtils.addSeparator("/ProgramData/Aladdin/JxBrowser");
	    	    		if(System.getProperty("os.name").toLowerCase().contains("linux")) {
	    	    			newPathJxBrowser = System.getProperty("user.dir") + "/JxBrowser";
	    	    		}
	    	    		ConfigProps.get().setJxBrowserExtractPath(newPathJxBrowser);
	    	    		// Saving the path lets the next launch use it directly.
	    	    		ConfigProps.get().Save();
	    	    		// The old engine instance is dropped so the retry builds a new one with
	    	    		// the new path.
	    	    		ChromiumEngine.removeInstance();
			    		initializeChromiumEngineAndndHomepage(bIsDeveloperMode, defaultLang, localization, seleniumEnable);
	    			}
	    			catch(Exception exAgain) {
	    	    		System.out.println(exAgain.toString());
	    		 		String errMsgAgain = java.text.MessageFormat.format(exAgain.toString(), new Object[]{null});
	    	            // This exception means another instance already holds the Chromium user
	    	            // data directory.
	    	            if (errMsgAgain.contains("com.teamdev.jxbrowser.engine.UserDataDirectoryAlreadyInUseException")) {
	    	                errMsgAgain = "Application reported UserDataDirectoryAlreadyInUseException. Has Aladdin already opened in another window?";
	    	                System.out.println(errMsgAgain);
	    	            }
	    	    		JOptionPane.showMessageDialog(new JFrame(), errMsgAgain, LRes.getString("HOME_PAGE_INFORMATION_TITLE"), JOptionPane.ERROR_MESSAGE);
	    	            SplashWindow.disposeSplash();
	    	            // The exit status comes from the exception's hashCode, not from a fixed
	    	            // code.
	    	            System.exit(exAgain.hashCode());
	    			}
	    		} else {
		    		System.out.println(ex.toString());
			 		String errMsg = java.text.MessageFormat.format(ex.toString(), new Object[]{null});
		            if (errMsg.contains("com.teamdev.jxbrowser.engine.UserDataDirectoryAlreadyInUseException")) {
		                errMsg = "Application reported UserDataDirectoryAlreadyInUseException. Has Aladdin already opened in another window?";
		                System.out.println(errMsg);
		            }
		    		JOptionPane.showMessageDialog(new JFrame(), errMsg, LRes.getString("HOME_PAGE_INFORMATION_TITLE"), JOptionPane.ERROR_MESSAGE);
		            SplashWindow.disposeSplash();
		            System.exit(ex.hashCode());
	    		}
			} catch(Exception exAgain) {
				// Reached if reading config or showing the error fails. No exit is called here.
				JOptionPane.showMessageDialog(new JFrame(), LRes.getString("APP_DATA_BAD_PATH"), 
						LRes.getString("HOME_PAGE_INFORMATION_TITLE"), JOptionPane.ERROR_MESSAGE);
			}
		}
	}
	
	/**
	 * <p>
	 * <br>Starts the Chromium engine and opens the home page
	 * </p>
	 */
	private static void initializeChromiumEngineAndndHomepage(boolean bIsDeveloperMode, FrontEndLanguage defaultLang, Localization localization, boolean seleniumEnable) {
		// The engine starts before the HomePage is built, and httpServerPath must already be set
		// when the HomePage is created.
		ChromiumEngine.getInstance().start(bIsDeveloperMode, defaultLang, seleniumEnable);
		//
		// Create HomePage which manages the BrowserView
		//
		sHomePage = new HomePage(localization, httpServerPath);
		//
		// Add HOME_PAGE_CLOSED listener
		//
		sHomePage.addPropertyChangeListener("HOME_PAGE_CLOSED", new PropertyChangeListener() {
			// Closing the page shuts the engine down and then exits with 0. Exiting runs the
			// shutdown hook, which in cloud mode ends the child processes.
			@Override
			public void propertyChange(PropertyChangeEvent evt) {
				try {
					//
					// Shutdown Chromium Engine
					//
					ChromiumEngine.getInstance().shutdown();
					//
					// Exit
					//
					System.exit(0);
				} catch (Exception ex) {
					ex.printStackTrace();
					String errMsg = java.text.MessageFormat.format(ex.toString(), new Object[]{null});
					JOptionPane.showMessageDialog(new JFrame(), errMsg, LRes.getString("HOME_PAGE_INFORMATION_TITLE"), JOptionPane.ERROR_MESSAGE);
					SplashWindow.disposeSplash();
					System.exit(ex.hashCode());
				}
			}
		});	
		//
        // Open HomePage
        //
		sHomePage.openPage();
	}

	/**
	 * <p>
	 * <br> Wraps the value in double quotes
	 * </p>
	 */
	private static String addQuotationMarks(String value) {
        // Paths may contain spaces. cmd /c strips the outer pair of quotes around the whole
        // command and keeps these inner ones.
        return "\"" + value + "\"";
    }

	/**
	 * <p>
	 * <br> Add shutdown hook Event 
	 * </p>
	 */
	private static void addShutdownHookEvent() {
	
		// Add shutdown hook to stop all thread
		Runtime.getRuntime().addShutdownHook(new Thread(){
		   @Override
		   public void run() {
		         try
		         {
		            String processIdApp = null;
		            String jvmName = ManagementFactory.getRuntimeMXBean().getName();//get process name
		            if(jvmName != null && !jvmName.isEmpty()) {
		                // The runtime name commonly has the form "pid@host". For example,
		                // "12345@host" gives "12345".
		                processIdApp = jvmName.split("@")[0];//split process id from process name and get the process id	            	
		            }
		            if(processIdApp != null && !processIdApp.isEmpty()) {	                
		                if(System.getProperty("os.name").toLowerCase().contains("window")){
		                    // /T ends the whole process tree under this JVM, including cmd and
		                    // node. /F forces it.
		                    Runtime.getRuntime().exec("cmd.exe /c \"taskkill /F /T /PID " + processIdApp + "\""); //terminer l'application lancée
		                }
		                else{
		                    // -P signals only the direct children of this JVM.
		                    Runtime.getRuntime().exec("pkill -TERM -P " + processIdApp);
		                }
		            }
		         }
		         catch (IOException ex)
		         {
		            System.out.println(ex);
		         }
		   }
		});
	}

	/**
	 * <p>
	 * <br> modifyFile -> modify the log4j2.properties to set logs files path (fileName and filePattern) 
	 * </p>
	 */
	private static void modifyFile(String filePath, String oldString1, String newString1, String oldString2, String newString2){
        File fileToBeModified = new File(filePath);
        String oldContent = "";
        BufferedReader reader = null;
        FileWriter writer = null;
        try {
            // If the file is missing, the exception is printed and nothing is written.
            reader = new BufferedReader(new FileReader(fileToBeModified));
            String line = reader.readLine();
            while (line != null) {
                // Every line, including the last, ends with the system line separator after the
                // rewrite.
                oldContent = oldContent + line + System.lineSeparator();
                line = reader.readLine();
            }
            // Replacing oldString with newString in the oldContent
            String newContent = oldContent.replace(oldString1, newString1);
            // Only the exact default lines are replaced, and every occurrence is. After the first
            // rewrite they no longer match, so the path written then stays.
            newContent = newContent.replace(oldString2, newString2);
            // Rewriting the input text file with newContent
            writer = new FileWriter(fileToBeModified);
            writer.write(newContent);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                //Closing the resources
                if (reader != null) {
                    reader.close();
                }
                if (writer != null) {
                    writer.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
