/*
 * Reads a DFX package from a fixed path, prints what it holds, then opens a serial connection and
 * sends each of its jingles to the device. A handshake is followed by three commands checked by
 * testResponse. Each jingle index is then selected with $JM plus the index in hex. A DownloadAudio
 * is driven until it returns -1 or 100, and $JC closes that jingle. Any reply not starting with
 * "$>" ends the process at once.
 */
package legacy.smart.jingle;

import java.io.File;

import legacy.smart.hhr.ShowMessage;
import legacy.smart.hhr.connection.Connection;
import legacy.smart.hhr.upfirmware.DFXReader;
import legacy.smart.hhr.upfirmware.JingleDFX;
import legacy.smart.util.ProgressMonitorInterface;

public class JingleUpgradeTest {
	
	/**
	 * The loop in main calls only the one-argument setCurrent, which is empty, so this monitor
	 * prints nothing during a download, and it never reports a stop.
	 */
	private static ProgressMonitorInterface monitor=new ProgressMonitorInterface() {
		public void setCurrent(String status, int current) {
			System.out.print(".");
		}
		public void setCurrent(String status) {
		}
		public boolean isStopped() {
			return false;
		}
		public boolean isConsole() {
			return true;
		}
	};

	/**
	 * System.exit does not return, so the finally block in main does not run on this path.
	 */
	private static void testResponse(String response){
		if(!response.startsWith("$>")) {
			System.exit(0);
		}
	}
	public static void main(String[] args) throws Exception{
		Connection connection=null;
		try {
			String f="C:\\j\\Acme\\Materiale\\JingleDFX\\DFX.ZIP.DFX";
			DFXReader dwx=new DFXReader().read(new File(f));
			System.out.println("-------------");
            System.out.println(new File(f).getName()+": "+dwx.isError());
            System.out.println("jngles: "+dwx.getJingles());
            System.out.println("dfw: "+dwx.getFileDFW()+" - "+dwx.getNameDFW());
            System.out.println("s37: "+dwx.getFileS37()+" - "+dwx.getNameS37());
            System.out.println("image.bim: "+dwx.getFileBackupBin()+" - "+dwx.getNameBackupBin());
            System.out.println("backupBin: "+dwx.getFileImageBin()+" - "+dwx.getNameImageBin());

			connection=Connection.get("RS232:COM3:9600:N:8:1");
			connection.setMuseo(true);

			String tx="$+$!";
			String response=connection.sendReceive(tx);
			System.out.println(tx+": "+response);
			connection.clearRx(-1);
			tx="$S";
			response=connection.sendReceive(tx);
			testResponse(response);
			response=connection.sendReceive("$JE");
			testResponse(response);
			response=connection.sendReceive("$JECR");
			testResponse(response);

			JingleProtocol jp=new JingleProtocol();
			// Numbers the jingles 1, 2, 3 in the order the map's key set is iterated, and is
			// passed with each sapName to setAme.
			int ameCounter=1;
            for (Integer index : dwx.getJingles().keySet()){
            	JingleDFX jingleDFX=dwx.getJingles().get(index);
    			response=connection.sendReceive("$JM"+JpUtil.toHexString2(index));
    			testResponse(response);
    			DownloadAudio da=new DownloadAudio(jp, connection, jingleDFX.wavName, new File(jingleDFX.file));
    			da.setAme(jingleDFX.sapName, ameCounter++);
    			da.setDownload(true);
    			int ret=-1;
    			// Only a return of -1 or 100 leaves the loop; any other value calls go again.
    			while(true){
    				ret=da.go();
    				if(ret==-1) {
    					ShowMessage.show("Jingle", da.faseMessage+": "+da.errorMessage, 0);
    				} else{
    					monitor.setCurrent(da.faseMessage);
    				}
    				// $JC is sent after a failure as well as after a finished download, and its
    				// reply is checked like the others.
    				if(ret==-1||ret==100) {
            			System.out.println("\n\n\n------------------");
            			response=connection.sendReceive("$JC");
            			testResponse(response);
    					break;
    				}
    			}
            }

		} catch (Exception x) {
			x.printStackTrace();
		} finally{
			if(connection!=null) {
				connection.close();
			}
		}
		System.exit(0);
	}

}
