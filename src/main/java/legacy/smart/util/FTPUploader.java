/*
 * Wraps an FTP client session. The constructor connects, logs in and sets binary passive
 * transfers, so an object that exists is ready to upload. After that, uploadFile can be called any
 * number of times, then disconnect ends the session. All calls share the same FTPClient.
 */
package legacy.smart.util;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Sends files to a device by FTP (binary, passive).
 */
public class FTPUploader
{
	static Logger log = LogManager.getLogger(FTPUploader.class.getName());

	private final FTPClient ftp = new FTPClient();

	/**
	 * Connects to host on port 21 and logs in.
	 */
	public FTPUploader(String host, String user, String password) throws IOException
	{
		ftp.connect(host);
		if (!FTPReply.isPositiveCompletion(ftp.getReplyCode())) {
			// Disconnecting before throwing keeps a refused connection from leaving its socket
			// open, because no object is returned whose disconnect could close it.
			ftp.disconnect();
			throw new IOException("FTP server refused connection: " + host);
		}
		if (!ftp.login(user, password)) {
			ftp.disconnect();
			throw new IOException("FTP login failed on " + host);
		}
		// Binary type sends bytes unchanged; ASCII type could rewrite line endings in the file.
		ftp.setFileType(FTP.BINARY_FILE_TYPE);
		// In passive mode the client opens the data connections itself, rather than the server
		// connecting back to the client.
		ftp.enterLocalPassiveMode();
	}

	/**
	 * Stores localPath as remoteName in remoteDir (blank = current folder).
	 */
	public void uploadFile(String localPath, String remoteName, String remoteDir) throws IOException
	{
		InputStream in = new FileInputStream(localPath);
		try {
			// A null or empty folder uploads into the server's current folder; otherwise the
			// target path is folder, "/", then name, with no check for a doubled slash.
			String target = (remoteDir == null || remoteDir.isEmpty()) ? remoteName : remoteDir + "/" + remoteName;
			log.debug("FTP upload " + localPath + " -> " + target);
			if (!ftp.storeFile(target, in))
				throw new IOException("FTP upload failed: " + target + " " + ftp.getReplyString());
		} finally {
			// The local file is closed on every path, including when storeFile reports failure and
			// the IOException is thrown.
			in.close();
		}
	}

	public void disconnect() throws IOException
	{
		// The isConnected check makes a second disconnect call, or one after a dropped connection,
		// do nothing.
		if (ftp.isConnected()) {
			ftp.logout();
			ftp.disconnect();
		}
	}
}
