/*
 * Resets a device on a serial port in the background and reports the outcome asynchronously.
 * getImmediateResponse registers the command with RemoteUtil and answers ACK at once. startTask
 * then runs the reset on its own thread, publishing progress through the status and percent
 * fields, and finally sends ACK or NACK and unregisters the command. stopTask only sets a flag
 * that the echo loop polls, so it can end the wait early but not the timed sleep after the start
 * command.
 */
package legacy.smart.remote.command;

import legacy.smart.hhr.connection.Connection;
import legacy.smart.hhr.connection.ConnectionLine;
import legacy.smart.hhr.upfirmware.linear.DeviceFrame;
import legacy.smart.hhr.upfirmware.linear.HostFrame;
import legacy.smart.hhr.upfirmware.linear.UpgradeFirmwareLinear;
import legacy.smart.remote.RemoteUtil;
import legacy.smart.remote.TaskComplete;
import legacy.smart.util.ARes;
import legacy.smart.util.LRes;
import legacy.smart.util.ProgressMonitorInterface;
import legacy.smart.util.SmartUtil;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Document;

public class ForceDeviceConnectionCommand  extends RemoteCommand{
  public ForceDeviceConnectionCommand(Document document) {
    super(document);
  }

  /**
   * stop is written by stopTask and read from the worker thread. endUpgrade holds the result of
   * resetCom for sendResponse.
   */
  private boolean stop=false;
  private boolean endUpgrade=false;

  public void startTask(final TaskComplete tc) {
    Thread t = new Thread() {
      public void run() {
        try {
          ProgressMonitorInterface monitor=new ProgressMonitorInterface(){
            public void setCurrent(String status, int current){
              setNamedstatus(status);
              setPercentcomplete(current+"");
              log.error(status);
            }

            @Override
            public void setCurrent(String status) {
              setNamedstatus(status);
              log.error(status);
            }

            public boolean isStopped(){
              return stop;
            }

            @Override
            public boolean isConsole() {
              return true;
            }
          };


          String port=getValue("CONNECTION");
          boolean deleteConfig=false;
          String deleteConfigS=getValue("DELETECONFIG");
          // Only a DELETECONFIG equal to true, ignoring case, takes the delete path; a missing
          // value keeps the configuration.
          if (StringUtils.equalsIgnoreCase(deleteConfigS,"true")){
             deleteConfig=true;
          }
          //perform reset com
          endUpgrade=resetCom(port,deleteConfig,monitor);
          // COMPLETE and 100 are set even when resetCom returned false; only an exception skips
          // them. The callback and the final response run in every case.
          setNamedstatus("COMPLETE");
          setPercentcomplete("100");
        }
        catch (Exception ex) {
          ex.printStackTrace();
        }
        if (tc != null) {
          tc.complete(ForceDeviceConnectionCommand.this);
        }
        sendResponse();
      }
    };
    t.start();
  }

  /**
   * Waits for the device on the port to answer an ECHO, then sends the start
   * application command (optionally deleting the configuration).
   *
   * @return true if the device answered
   */
  private boolean resetCom(String port,Boolean deleteConf,ProgressMonitorInterface monitor)throws Exception{
    new UpgradeFirmwareLinear(port, null);
    String pid=null;
    monitor.setCurrent(LRes.getString("RESET_DEVICE_WITH_TRIGGER_MUSEO_LABEL"));
    //connessione a 9600
    String defConnectionLine = "RS232:"+port+":9600:N:8:1";
    Connection connection = Connection.get(defConnectionLine);
    // The connection is obtained with the 9600 line and is then given the 115200 line before any
    // frame is sent.
    String resetConnectionLine = ConnectionLine.setSpeed(defConnectionLine, "115200");
    connection.setConnectionLine(resetConnectionLine);
    HostFrame hf = new HostFrame(connection);
    DeviceFrame df = new DeviceFrame(connection);
    long timeS=System.currentTimeMillis();
    //verifico che si riesca a connettere con ECHO
    //se entro 50 secondi non riesce a connettere error

    while (System.currentTimeMillis()-timeS<50000
        && pid==null
        &&!monitor.isStopped()){
      // Each round sends ECHO, waits 2 ms, reads a frame and takes the PID from it if one parses.
      // Rounds repeat about every 50 ms until a PID arrives, 50 seconds pass or the task is
      // stopped.
      log.debug("send " + new String(HostFrame.ECHO_B));
      hf.send(HostFrame.ECHO_B);
      Thread.sleep(2L);
      byte[] b=df.receive();
      if (b.length>0){
        byte[] pidB=DeviceFrame.getPID(b);
        if (pidB!=null){
          pid=SmartUtil.bytesToHex(pidB);
        }
      }
      Thread.sleep(50L);
    }
    // Without a PID the method returns false and no start command is sent.
    if (pid!=null){

      monitor.setCurrent(LRes.getString("WAIT_STRING_LABEL"));
      //comando di start application (and delete)
      if(deleteConf){
        log.debug("send start app. and delete:" + new String(HostFrame.START_APP_AND_DELETE_B));
        hf.send(HostFrame.START_APP_AND_DELETE_B);
        //Nothing to read
        long timeout= ARes.getInt( "force_device_connectiom_delete_conf_timeout",8000);
        System.out.println("force_device_connectiom_delete_conf_timeout: "+timeout);
        // No reply is read after the start command: the method sleeps for a timeout from ARes,
        // 8000 ms by default, and then reports success.
        Thread.sleep(timeout);
        monitor.setCurrent(LRes.getString("ACT_CONNECT_DEVICE.LABEL"));
      }
      else {
        log.debug("send start app.:"+new String(HostFrame.START_APP_B));
        hf.send(HostFrame.START_APP_B);
        // The plain start path uses its own timeout key, with the same default.
        long timeout= ARes.getInt( "force_device_connectiom_rs232_timeout",8000);
        System.out.println("force_device_connectiom_rs232_timeout: "+timeout);
        Thread.sleep(timeout);
        monitor.setCurrent(LRes.getString("ACT_CONNECT_DEVICE.LABEL"));
      }
      return true;
    }
    return false;
  }

  public void stopTask(TaskComplete tc) {
    stop = true;
  }


  private void sendResponse() {
    // The final message repeats the id given in the immediate ACK.
    String rs = "<" + getCommandName() + ">\n<COMMANDID>\n" + getId() + "</COMMANDID>\n";
    if (endUpgrade) {
    	rs += "<ACK/>";
      }
      else {
    	  rs += "<NACK/>";
      }

    rs +="</" + getCommandName() + ">";
    try {
      RemoteUtil.sendMessage(out, rs);
    }
    catch (Exception ex) {
      ex.printStackTrace();
    }
    // The command is unregistered even if sending fails.
    RemoteUtil.removeCommand(this);
  }

  protected String getImmediateResponse() {
    // Registration happens before the ACK is built, so a NACK from the catch still leaves the
    // command registered.
    RemoteUtil.puCommand(this);
    try {
      return getStandardImmediateResponse();
    }
    catch (Exception ex) {
      ex.printStackTrace();
      return getStandardImmediateResponseNack(ex.getMessage());
    }
  }
}
