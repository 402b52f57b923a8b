/*
 * Runs as a command-line tool that points log4j2 at a config file beside the running jar or exe,
 * checks its options and runs one device action through AladdinPrdExecution. It then exits the JVM
 * with a numeric return code. makeOptions builds the commons-cli option set, while main also scans
 * the raw args by hand for block, versioncontrol and commands values before the parser runs. Every
 * failed check goes through testParam or a direct call to end, which prints the code's label from
 * PrdRetCode, shuts down Connection and calls System.exit, so nothing after a failing check runs.
 * The static logger is only assigned inside main, and getOptionValue depends on that having
 * happened.
 */
package com.belnozo.prd;

import com.belnozo.model.resource.AppDataProps;

import java.io.File;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import legacy.smart.hhr.connection.Connection;
import legacy.smart.hhr.connection.socket.HHRSocket;
import legacy.smart.util.ARes;
import legacy.smart.util.FileUtil;
import legacy.smart.util.LOS;
import legacy.smart.util.LRes;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.PosixParser;
import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.core.LoggerContext;

public class AladdinPrd
{
    /**
     * Stays null until main has set the log4j2 config location, so getOptionValue and anything
     * else logging here must run after that point in main.
     */
    private static Logger log ;
    /**
     * main sets this to true on entry and nothing in this class sets it back.
     */
    public static boolean isAladdinPrdRunning=false;
    /**
     * Label text from LRes; main compares the start of an exception message against it to choose
     * PRD_ERR_INVALIDPID instead of the general execution error.
     */
    public static String invalidpid=LRes.getString("UPGRADE_JOIN_CRADLE_LABEL_0x05");
    /**
     * Builds every option; the args later go through a PosixParser against this set, and the same
     * set is printed as help on errors.
     */
    private static Options makeOptions() {
        Options options = new Options();
        String title,description;


        // OptionBuilder keeps static state: hasArgs, withArgName and withDescription configure the
        // next create call, which builds the option and resets the builder. Each group of calls
        // must therefore come directly before its own create, or its settings would land on the
        // wrong option.
        OptionBuilder.hasArgs();

        title ="block is an option used in FirmwareUpgrade protocol 1D-1.1 to choose which block to send according with the block label";
        OptionBuilder.withArgName(title);


        description="It's required to add the block label available in the dfw, i.e. app, boot, cpld. If multiple blocks have same label, the block pid must be defined i.e. -block app,0x6699 .CheckPid is true by default for all the blocks, if -checkpid false all the checkpid for each blocks is disabled. It's possible also to specify directly into block if the checkpid is false for the current block: i.e. -block app,0x6699,false" ;
        OptionBuilder.withDescription(description);
        // addOption returns the same Options instance, so every optionsX variable in this chain
        // refers to options itself and the returned object holds all options.
        Options optionsBlock= options.addOption(OptionBuilder.create("block"));

        OptionBuilder.hasArgs();

        title ="blocks is an option used in FirmwareUpgrade protocol 1D-1.1 to select and send all the blocks available into the dfw";
        OptionBuilder.withArgName(title);

        description="It's required all. i.e. -blocks all. CheckPid is true by default for all the blocks, if -checkpid false all the checkpid for each blocks is disabled" ;
        OptionBuilder.withDescription(description);
        Options optionsBlocks= optionsBlock.addOption(OptionBuilder.create("blocks"));

        OptionBuilder.hasArgs();

        title ="FirmwareUpgrade: versioncontrol is a tag supported by protocol 1D-1.1";
        OptionBuilder.withArgName(title);


        description="versioncontrol = TRUE --> Aladdin send only the needed block" ;
        OptionBuilder.withDescription(description);
        Options optionsVersionControl= optionsBlocks.addOption(OptionBuilder.create("versioncontrol"));

        OptionBuilder.hasArgs();

        title = "FirmwareUpgrade | ForceConnection (or ForceDeviceConnection) | TestComPort | TestCommand | AudioUpgrade (only on port COMx)";
        OptionBuilder.withArgName(title);

        description="action required" ;
        OptionBuilder.withDescription(description);
        Options optionsAction=optionsVersionControl.addOption(OptionBuilder.create("action"));

        OptionBuilder.hasArgs();

        title = "COMx | /dev/ttyXXX |USBCOM | USBHID | ETHERNET";
        OptionBuilder.withArgName(title);
        description="communication port" ;
        OptionBuilder.withDescription(description);
        Options optionsPort=optionsAction.addOption(OptionBuilder.create("port"));

        OptionBuilder.hasArgs();

        title = "Any scanner command";
        OptionBuilder.withArgName(title);

        description="Commands to be sent to the scanner. In commandline, use ':' to stack more than 1 command, and use '\\' before '$' otherwise dollar char won't be read correctly. $S is sent by default\n" +
                "\ti.e. < -commands \\$HA47,s > or < -commands \\$HA47:HA35,Ar >" ;
        OptionBuilder.withDescription(description);
        Options optionsCommands=optionsPort.addOption(OptionBuilder.create("commands"));

        OptionBuilder.hasArgs();

        title = "dfw | dfx file name";
        OptionBuilder.withArgName(title);
        description="only for FirmwareUpgrade (dfw|dfx) or AudioUpgrade (dfx), ignored otherwise" ;
        OptionBuilder.withDescription(description);
        Options optionsFile=optionsCommands.addOption(OptionBuilder.create("file"));

        OptionBuilder.hasArgs();

        title= "9600 | 115200 | 57600 | 38400 | 19200 | 4800 | 2400 | 1200 | 600 | 300 | 150";
        OptionBuilder.withArgName(title);
        description="com baud rate [default 115200]" ;
        OptionBuilder.withDescription(description);
        Options optionsBaudrate=optionsFile.addOption(OptionBuilder.create("baudrate"));

        OptionBuilder.hasArgs();

        title="NONE | ODD | EVEN";
        OptionBuilder.withArgName(title);
        description="com parity [default NONE]" ;
        OptionBuilder.withDescription(description);
        Options optionsParity=optionsBaudrate.addOption(OptionBuilder.create("parity"));

        OptionBuilder.hasArgs();

        title="7 | 8 | 9";
        OptionBuilder.withArgName(title);
        description="com data bits [default 8]" ;
        OptionBuilder.withDescription(description);
        Options optionsDatabits=optionsParity.addOption(OptionBuilder.create("databits"));

        OptionBuilder.hasArgs();

        title="1 | 2";
        OptionBuilder.withArgName(title);
        description="com stop bits [defaul 1]" ;
        OptionBuilder.withDescription(description);
        Options optionsStopbits=optionsDatabits.addOption(OptionBuilder.create("stopbits"));

        OptionBuilder.hasArgs();

        title="application | boot | BOTH | ALL | ethImage | ethBackup";
        OptionBuilder.withArgName(title);
        description="Section to upgrade";
        OptionBuilder.withDescription(description);
        Options optionsSection= optionsStopbits.addOption(OptionBuilder.create("section"));

        OptionBuilder.hasArgs();

        title="TRUE | FALSE";
        OptionBuilder.withArgName(title);
        description="check pid [default TRUE]" ;
        OptionBuilder.withDescription(description);
        Options optionsCheckpid=optionsSection.addOption(OptionBuilder.create("checkpid"));

        OptionBuilder.hasArgs();

        // The numeric timeout options get an empty argument name, so help shows no value hint for
        // them.
        title ="";
        OptionBuilder.withArgName(title);
        description="connection timeout for device reset in millisec (default 120000 = 2 min)";
        OptionBuilder.withDescription(description);
        Options optionsWait=optionsCheckpid.addOption(OptionBuilder.create("wait"));

        OptionBuilder.hasArgs();

        title ="";
        OptionBuilder.withArgName(title);
        description="whole operation timeout in minutes (default 10 minutes). This means that after this timeout AladdinPrd closes itself";
        OptionBuilder.withDescription(description);
        Options optionsOpto=optionsWait.addOption(OptionBuilder.create("opto"));

        OptionBuilder.hasArgs();

        title ="";
        OptionBuilder.withArgName(title);
        description="device reply timeout in millisec (default 15000 = 15 sec)" ;
        OptionBuilder.withDescription(description);
        Options optionsReto=optionsOpto.addOption(OptionBuilder.create("reto"));

        OptionBuilder.hasArgs();

        title ="";
        OptionBuilder.withArgName(title);
        description="boot command reply timeout in millisec (default 1000 = 1 sec)" ;
        OptionBuilder.withDescription(description);
        Options optionsBcto=optionsReto.addOption(OptionBuilder.create("bcto"));

        OptionBuilder.hasArgs();

        title ="TRUE | FALSE";
        OptionBuilder.withArgName(title);
        description="log actions into file \"<localfolder>\\log.txt\" (default FALSE)";
        OptionBuilder.withDescription(description);
        Options optionsLog=optionsBcto.addOption(OptionBuilder.create("log"));

        OptionBuilder.hasArgs();

        title ="TRUE | FALSE";
        OptionBuilder.withArgName(title);
        description="Erases the devices settings (configuration file) (default FALSE)";
        OptionBuilder.withDescription(description);
        Options optionsErase=optionsLog.addOption(OptionBuilder.create("erase"));

        OptionBuilder.hasArgs();

        title ="";
        OptionBuilder.withArgName(title);
        description="IP address used for Ethernet communication, default 192.168.187.31";
        OptionBuilder.withDescription(description);
        Options optionsIpadd=optionsErase.addOption(OptionBuilder.create("ipadd"));

        // help and v have no hasArgs call before create, so they are plain flags that take no
        // value.
        OptionBuilder.withDescription("Prints option help");
        Options optionsHelp=optionsIpadd.addOption(OptionBuilder.create("help"));

        OptionBuilder.withDescription("Prints Program Version");
        optionsHelp.addOption(OptionBuilder.create("v"));
        return options;
    }

    /**
     * Returns def when the option is absent and logs whichever value is used; for example a run
     * without -baudrate yields "115200" and logs "baudrate=115200".
     */
    private static String getOptionValue(CommandLine cmd,
                                         String opt,
                                         String def){
        String s=cmd.getOptionValue(opt, def);
        log.debug("Parameter used: "+opt+"="+s);

        return s;
    }

    /**
     * Never returns: it prints the code with its PrdRetCode label, shuts down Connection so the
     * device link is released, then exits the JVM with retCode as the process status.
     */
    public static void end(int retCode){
        String msg="\n\n Operation ended with returnCode: "+retCode+" ["+PrdRetCode.returnCode().get(retCode)+"]" ;
        System.out.println(msg);
        Connection.shutDown();
        System.exit(retCode);
    }

    /**
     * Accepts value if it matches any entry ignoring case, so "even" and "EVEN" both pass against
     * "EVEN". On no match, or with an empty valids list, it prints the rejected value and exits
     * through end with retCode.
     */
    private static void testParam(String name,
                                  String value,
                                  List <String> valids,
                                  int retCode)
    {
        boolean ok=false;
        for (String v: valids)
        {
            if (value.equalsIgnoreCase(v))
                ok=true;
        }
        if (!ok){
            System.out.println(value+": invalid value for param '"+name+"'");
            end(retCode);
        }
    }
    /**
     * Order matters: the base folder is resolved first, then log4j2 is configured and
     * stdout/stderr are redirected, and only then are options checked and the action run.
     */
    public static void main(String[] args){

        isAladdinPrdRunning=true;
        String tempPath="";
        try
        {
            // The code source is the jar or exe file when packaged, so its name is cut off to keep
            // the folder. For any other location the AppData path is used. If this throws,
            // tempPath stays empty and the config path becomes relative to the working directory.
            File temp=new File(AladdinPrd.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            tempPath=temp.getAbsolutePath();
            if (tempPath.endsWith("AladdinPrd.jar"))
                tempPath=tempPath.substring(0,tempPath.length()-("AladdinPrd.jar".length()));
            else
                if (tempPath.endsWith("AladdinPrd.exe"))
                    tempPath=tempPath.substring(0,tempPath.length()-("AladdinPrd.exe".length()));
                else
                    tempPath= AppDataProps.get().getAppDataPath()+File.separator;
        }
        catch(Exception e){
            System.out.println(e);
        }

        // For example a jar at /opt/x/AladdinPrd.jar gives /opt/x/resource/log4j2.properties.
        String tempLog4j2ConfigurationFile=tempPath+"resource"+File.separator+"log4j2.properties";

        // getContext(false) returns the current logger context, and setConfigLocation reconfigures
        // it from the file. This must happen before getLogger at the next step so the logger
        // follows that file's settings.
        final LoggerContext context=(LoggerContext)LogManager.getContext(false);
        final File log4j2File=new File(tempLog4j2ConfigurationFile);
        context.setConfigLocation(log4j2File.toURI());

        log = LogManager.getLogger(AladdinPrd.class.getName());


        // After these two lines System.err and System.out write into LOS streams wrapping log, at
        // ERROR and INFO with autoflush. Every println below, including the messages from
        // testParam and end, goes that way rather than to the original console stream.
        System.setErr(new PrintStream (new LOS (log, Level.ERROR ), true));
        System.setOut (new PrintStream (new LOS (log, Level.INFO ), true));

        ARes.setPRD(true);
        String msg= "\n\nNEW SESSION---------------   AladdinPrd rel. "+ARes.getVersion()+" -----------------------------";
        System.out.println(msg);
        int retCode=0;
        // Filled by the manual argument scan below rather than by commons-cli; versionControl
        // stays true unless "-versioncontrol false" is given.
        List<String> blocks= new ArrayList<>();
        boolean blocksAll=false;
        boolean versionControl=true;
        String [] commands=null;
        try {
            Options options=makeOptions();
            // args is null only when main is called directly from code with null; help and the
            // error code list are printed and end exits.
            if (args==null)
            {
                HelpFormatter formatter = new HelpFormatter();
                formatter.printHelp( "AladdinPRD.exe ", options );
                System.out.println(PrdRetCode.getErrorsCodes());
                end(PrdRetCode.PRD_ERR_MISSING_PARAMETER);
            }

            if( args!=null)
            {
                // Reading from command line for custom commands
                log.debug("inputs: ");
                // Each token is checked against the one before it, so only the first token after a
                // flag is taken, and matching is case-sensitive. "-block app,0x6699 -block boot"
                // adds two entries, and "-blocks all" sets blocksAll. A later non-"all" block
                // value sets it back to false, so the last one wins. "-commands $HA47:HA35,Ar"
                // splits into ["$HA47", "HA35,Ar"].
                for(int i=0;i<args.length;i++)
                {
                    if (i>0)
                    {
                        if (args[i-1].contentEquals("-block") || args[i-1].contentEquals("-blocks"))
                        {
                            if (args[i].contentEquals("all"))
                            {
                                blocksAll=true;
                                System.out.println("blocksAll = "+blocksAll+";");
                            }
                            else
                            {
                                blocksAll=false;
                                blocks.add(args[i]);
                            }
                        }
                        else
                        {
                            if (args[i-1].contentEquals("-versioncontrol"))
                            {
                                if (args[i].contentEquals("false"))
                                    versionControl=false;
                                else versionControl=true;
                            }
                            else
                                if (args[i-1].contentEquals("-commands"))
                                {
                                    commands=args[i].split(":");
                                }
                        }
                    }
                    // Every raw argument is echoed, including the flags themselves.
                    System.out.println(args[i]);
                }
            }

            CommandLineParser parser = new PosixParser();
            CommandLine cmd = null;
            try
            {
                // On a parse error help is printed and end exits, so cmd is never used while still
                // null.
                cmd = parser.parse( options, args );
            }
            catch(Exception x)
            {
                log.error(x);
                HelpFormatter formatter = new HelpFormatter();
                formatter.printHelp( "AladdinPRD.exe ", options );
                System.out.println(PrdRetCode.getErrorsCodes());
                end(PrdRetCode.PRD_ERR_PARM);
            }

            if (cmd.hasOption("log"))
            {
                if (cmd.getOptionValue("log").toLowerCase().equals("true"))
                {
                }
            }
            // Printing the version does not stop the run; action and port are still required after
            // it.
            if (cmd.hasOption("v"))
            {
                System.out.println("AladdinPrd rel. "+ARes.getVersion());
            }
            // Help exits with code 0 before any required-option check.
            if (cmd.hasOption("help"))
            {
                HelpFormatter formatter = new HelpFormatter();
                formatter.printHelp( "AladdinPRD.exe ", options );
                System.out.println(PrdRetCode.getErrorsCodes());
                end(0);
            }

            // Both missing names are printed before a single exit, so the user sees every missing
            // param at once.
            if ((!cmd.hasOption("action")) || (!cmd.hasOption("port")))
            {
                if (!cmd.hasOption("action"))
                    System.out.println("Missing param 'action'");
                if (!cmd.hasOption("port"))
                    System.out.println("Missing param 'port'");
                end(PrdRetCode.PRD_ERR_PARM);
            }

            // Uppercased here; all later action comparisons use equalsIgnoreCase, so the case the
            // user typed does not matter.
            String action=getOptionValue(cmd,
                    "action",
                    "").toUpperCase();
            testParam("action",action,Arrays.asList ("FirmwareUpgrade","ForceConnection","ForceDeviceConnection","TestComPort","TestCommand","AudioUpgrade"  ),PrdRetCode.PRD_ERR_PAR_ACTION);
            // Port
            String port=getOptionValue(cmd,
                    "port",
                    "");

            // These port checks are case-sensitive: "COM3", "/dev/ttyUSB0" and "USBHID" pass, but
            // "com3" exits with PRD_ERR_PAR_PORT.
            if ((
                    !port.equals("USBCOM")) &&
                    (!port.equals("USBHID")) &&
                    (!(port.startsWith("COM")))&&
                    (!(port.startsWith("/dev/tty")))&&
                    (!(port.startsWith("ETHERNET")))

                    )
                end(PrdRetCode.PRD_ERR_PAR_PORT);

            // AudioUpgrade is only allowed on a COM port, so for example a /dev/tty port is
            // rejected for it.
            if ((action.equalsIgnoreCase("AudioUpgrade")) &&
                    (!(port.startsWith("COM"))))
                end(PrdRetCode.PRD_ERR_PAR_PORT_AUDIO);

            // commands is set only when -commands appeared in the manual scan; each entry is both
            // logged and printed.
            if (commands != null)
            {
                for (int j=0;j<commands.length;j++)
                {
                    log.debug("Parameter used: commands["+j+"]="+commands[j]);
                    System.out.println("Parameter used: commands["+j+"]="+commands[j]);
                }
            }

            // File
            String file=getOptionValue(cmd,
                    "file",
                    "");
            // Only FirmwareUpgrade and AudioUpgrade need an existing file; other actions ignore
            // -file.
            if ((action.equalsIgnoreCase("FirmwareUpgrade")) && (!new File(file).exists()))
                end(PrdRetCode.PRD_ERR_PAR_FILE);

            if (action.equalsIgnoreCase("AudioUpgrade"))
            {
                if (!new File(file).exists())
                    end(PrdRetCode.PRD_ERR_PAR_FILE);

                // The extension is compared case-sensitively with "dfx", so for example
                // "sound.DFX" exits with PRD_ERR_PAR_AUDIO_NOT_DFX.
                String ext=FileUtil.getExtension(file);
                if (!ext.equals("dfx"))
                    end(PrdRetCode.PRD_ERR_PAR_AUDIO_NOT_DFX);
            }

            //Baudrate
            String baudrate=getOptionValue(cmd,
                    "baudrate",
                    "115200" ).toUpperCase();
            testParam("baudrate",baudrate,Arrays.asList ("9600","115200","57600","38400","19200","4800","2400","1200","600","300","150"  ),PrdRetCode.PRD_ERR_PAR_BAUDRATE);

            // Databits
            String databits=getOptionValue(cmd,
                    "databits",
                    "8").toUpperCase();
            testParam("databits",databits,Arrays.asList ("7","8","9"  ),PrdRetCode.PRD_ERR_PAR_DATABITS);

            // Parity
            String parity=getOptionValue(cmd,
                    "parity",
                    "NONE").toUpperCase();
            testParam("parity",parity,Arrays.asList ("NONE","ODD","EVEN"  ),PrdRetCode.PRD_ERR_PAR_PARITY);

            // Only the first letter is passed on: NONE becomes "N", ODD "O", EVEN "E".
            parity=parity.substring(0,1);

            // Stopbits
            String stopbits=getOptionValue(cmd,
                    "stopbits",
                    "1" ).toUpperCase();
            testParam("stopbits",stopbits,Arrays.asList ("1","2"  ),PrdRetCode.PRD_ERR_PAR_STOPBITS);

            // Opto
            String opto=getOptionValue(cmd,
                    "opto",
                    "0").toUpperCase();

            // Section
            String section=getOptionValue(cmd,
                    "section",
                    "BOTH").toUpperCase();
            // The list mixes cases, but testParam ignores case, so the uppercased section such as
            // "APPLICATION" still matches.
            testParam("section",section,Arrays.asList ("application","boot" ,"BOTH","ethImage","ethBackup","ALL"  ),PrdRetCode.PRD_ERR_PAR_SECTION);


            for (int i=0;i<blocks.size();i++)
                log.debug("blocks["+i+"]: "+blocks.get(i));

            // Ethernet-only sections need the ETHERNET port. This must run before port is replaced
            // by the connection line further down, or the check would see the replaced value.
            if ((section.equalsIgnoreCase("ethImage")) ||
                    (section.equalsIgnoreCase("ethBackup")))
            {
                if (!port.equalsIgnoreCase("ETHERNET"))
                    end(PrdRetCode.PRD_ERR_BAD_PARAMETERS);
            }
            // Checkpid
            String checkpid=getOptionValue(cmd,
                    "checkpid",
                    "TRUE").toUpperCase();
            // Stays as the uppercase string "TRUE" or "FALSE" and is passed to the execution
            // object in that form.
            testParam("checkpid",checkpid,Arrays.asList ("true","false" ),PrdRetCode.PRD_ERR_PAR_CHECKPID);

            // Wait
            String wait=getOptionValue(cmd,
                    "wait",
                    "120000").toUpperCase();

            // Timeout
            String reto=getOptionValue(cmd,
                    "reto",
                    "15000").toUpperCase();

            // Bcto
            String bcto=getOptionValue(cmd,
                    "bcto",
                    "1000").toUpperCase();

            // Erase

            String erase=getOptionValue(cmd,
                    "erase",
                    "FALSE").toUpperCase();
            // Like checkpid, erase reaches the execution object as "TRUE" or "FALSE".
            testParam("erase",erase, Arrays.asList("true", "false"),PrdRetCode.PRD_ERR_PAR_ERASE);

            // Ethernet
            String ipadd = getOptionValue(
                    cmd,"ipadd","192.168.187.31");

            // An exact, case-insensitive match is needed here, while the earlier port check
            // accepted any value starting with "ETHERNET".
            if (port.equalsIgnoreCase("ETHERNET"))
            {
                // From here port holds the connection line HHRSocket returns for ipadd, so the
                // execution object never receives the literal "ETHERNET".
                port = HHRSocket.getConnectionLineByIp(ipadd);
            }

            // The timer ends the whole process with PRD_ERR_OPTO if the action is still running
            // when it fires.
            if (!opto.equals("0"))
            {
                log.debug("Aladdin will stop after "+opto+" minutes");
                Timer timer = new Timer();

                // The delay is opto minutes converted to milliseconds, with 10 passed as the
                // fallback to PrdRetCode.getInt; for example opto "5" gives 5*60*1000 = 300000 ms.
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        Connection.shutDown();
                        end(PrdRetCode.PRD_ERR_OPTO);
                    }
                }, PrdRetCode.getInt(opto, 10)*60*1000);
            }

            // Argument order must match the constructor's parameter order, since almost all are
            // plain Strings and a swap would not be caught at compile time.
            AladdinPrdExecution aladdinPrdExecution=new AladdinPrdExecution(
                    action,
                    port,
                    file,
                    baudrate,
                    databits,
                    parity,
                    stopbits,
                    section,
                    checkpid,
                    wait,
                    reto,
                    bcto,
                    erase,
                    blocks,
                    blocksAll,
                    versionControl
            );
            // Exactly one action runs. Its return value becomes retCode, except for AudioUpgrade,
            // which leaves retCode at 0 unless it throws.
            if (action.equalsIgnoreCase("FirmwareUpgrade"))
                retCode=aladdinPrdExecution.upgradeFw();
            else
                if ((action.equalsIgnoreCase("ForceConnection")) ||
                        (action.equalsIgnoreCase("ForceDeviceConnection")))
                    retCode=aladdinPrdExecution.forceConnection(commands);
                else
                    if (action.equalsIgnoreCase("TestComPort"))
                        retCode=aladdinPrdExecution.TestComPort();
                    else
                        if (action.equalsIgnoreCase("TestCommand"))
                            retCode=aladdinPrdExecution.testCommand(commands);
                        else
                            if (action.equalsIgnoreCase("AudioUpgrade"))
                            {
                                aladdinPrdExecution.upgradeAudio();
                            }
        }
        catch (Exception e){
            System.out.println("General exception: "+e.toString());
            log.error("", e);

            // An exception whose message starts with the invalidpid label exits with
            // PRD_ERR_INVALIDPID. Because end never returns, the general PRD_ERR_EXECUTION exit
            // below is reached only for other exceptions.
            if (e.getMessage() != null && e.getMessage().startsWith(invalidpid))
                end(PrdRetCode.PRD_ERR_INVALIDPID);
            end(PrdRetCode.PRD_ERR_EXECUTION);
        }
        // Normal completion exits with the action's code; System.exit also stops the opto timer
        // thread, which would otherwise keep the JVM running.
        end(retCode) ;
    }
}
