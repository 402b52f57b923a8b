/*
 * Runs an external converter as a child process, streams a configuration file into its standard
 * input and copies its standard output into a target file. The output copy runs on a second thread
 * while the main thread feeds the input, so neither pipe fills up and stalls the child. The main
 * thread then joins the copy thread and exits the JVM.
 */
package legacy.smart.test;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class TestADVtoUle {

    public static void main(String[] args) throws Exception {
        final Process p;
        String cmd = "cmd /c AFtoULE.exe <  C:\\temp\\uleadv\\AdvFmtConfig3.txt > C:\\temp\\uleadv\\myule.txt";
        // The command is replaced by the bare executable name, so the redirections are not done by
        // a shell but by the two copy loops below.
        cmd = "AFtoULE.exe";
        final String fileADV = "AdvFmtConfig3.txt";
        final String fileUle = "C:\\temp\\uleadv\\myule.txt";

        p = Runtime.getRuntime().exec(cmd);

        Runnable rb = new Runnable() {
            public void run() {
                try {
                    int len;
                    // Opening this stream truncates the target file before any output arrives.
                    OutputStream os = new FileOutputStream(fileUle);
                    InputStream is = p.getInputStream();
                    byte b[] = new byte[1024];
                    // The loop ends only when the child closes its output, which it can do once
                    // its input has been closed.
                    while ((len = is.read(b)) != -1) {
                        os.write(b, 0, len);
                        os.flush();
                    }
                    is.close();
                    os.close();
                } catch (Exception x) {
                    x.printStackTrace();
                }
            }
        };

        Runnable ra = new Runnable() {
            public void run() {
                try {
                    int lenA;
                    InputStream isA = new FileInputStream(fileADV);
                    OutputStream osA = p.getOutputStream();
                    byte bA[] = new byte[1024];
                    while ((lenA = isA.read(bA)) != -1) {
                        osA.write(bA, 0, lenA);
                        osA.flush();
                    }
                    isA.close();
                    // Closing the process input signals end of input to the child, which lets it
                    // finish and end the output loop above.
                    osA.close();
                } catch (Exception x) {
                    x.printStackTrace();
                }
            }
        };
        // Output is read on its own thread while the main thread writes the input, and the main
        // thread waits for the output copy to finish.
        Thread tb = new Thread(rb);
        tb.start();
        ra.run();
        tb.join();
        System.out.println("end adv processing");
        System.exit(0);
    }
}
