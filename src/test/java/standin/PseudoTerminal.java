/*
 * Runs one socat process that joins two raw pseudo-terminals without echo and names them through
 * the links dir/host and dir/dev; the pair lasts as long as the returned Process.
 */
package standin;

import java.io.File;

/** For the tests: a socat pseudo-terminal pair, one end for the program, the other for a stand-in device. */
public class PseudoTerminal {

	/** Links dir/host (the program's end) and dir/dev (the stand-in's end); returns once the links are there. */
	public static Process pair(File dir) throws Exception {
		Process p = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + dir + "/host", "pty,raw,echo=0,link=" + dir + "/dev").start();
		// Polls every 100 ms, at most 50 times (about 5 s), and watches only the dir/dev link.
		for (int i = 0; i < 50 && !new File(dir, "dev").exists(); i++) Thread.sleep(100);
		return p;
	}
}
