/*
 * Stand-in for the FTP service of a scanner with Ethernet, part of the stand-in device
 * (BootLoader.startFtp): Apache FtpServer on 127.0.0.1 for one user with a writable home folder.
 * Each uploaded file goes to the boot loader (and is removed from the folder); the end of the FTP
 * session makes the boot loader report the upgrade.
 */
package standin;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Collections;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.ftplet.DefaultFtplet;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.ftplet.FtpRequest;
import org.apache.ftpserver.ftplet.FtpSession;
import org.apache.ftpserver.ftplet.FtpletResult;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;

class FtpReceiver {

	private final FtpServer server;

	FtpReceiver(BootLoader boot, int port, String user, String password) throws Exception {
		File home = Files.createTempDirectory("standin-ftp").toFile();
		home.deleteOnExit();
		FtpServerFactory factory = new FtpServerFactory();
		ListenerFactory listener = new ListenerFactory();
		listener.setServerAddress("127.0.0.1");
		listener.setPort(port);
		factory.addListener("default", listener.createListener());
		BaseUser u = new BaseUser();
		u.setName(user);
		u.setPassword(password);
		u.setHomeDirectory(home.getPath());
		u.setAuthorities(Collections.<Authority> singletonList(new WritePermission()));
		factory.getUserManager().save(u);
		factory.getFtplets().put("device", new DefaultFtplet() {
			@Override
			public FtpletResult onUploadEnd(FtpSession session, FtpRequest request) throws FtpException, IOException {
				File f = new File(home, session.getFileSystemView().getWorkingDirectory().getAbsolutePath() + "/" + request.getArgument());
				boot.uploaded(f.getName(), Files.readAllBytes(f.toPath()));
				f.delete();
				return FtpletResult.DEFAULT;
			}

			@Override
			public FtpletResult onDisconnect(FtpSession session) throws FtpException, IOException {
				boot.ftpEnded();
				return FtpletResult.DEFAULT;
			}
		});
		server = factory.createServer();
		server.start();
	}

	void stop() {
		server.stop();
	}
}
