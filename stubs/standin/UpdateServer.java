/*
 * Stand-in for the update server the updaters talk to (legacy.smart.swing.updater.HttpUtil /
 * Updater, com.belnozo.utilities.HttpFileDownloader). It is a small HTTPS server on 127.0.0.1 that
 * serves a folder of files:
 *
 *   POST .../list  body "&directory=<dir>[&file=<name>]"
 *        -> <fileSet reqDir="<dir>"><file name="/<path below dir>" md5="<md5 hex>" size="<bytes>"/>...</fileSet>
 *           every file below the folder (recursive), or only <name> when file is not empty;
 *           the callers join reqDir and name to ask for a file and to choose where it is saved.
 *   POST .../get   body "&file=<path>" -> the file's bytes (404 when there is none)
 *
 * The clients send their own local folders (for example the absolute app-data "resource" folder),
 * so a requested path is looked up below the served folder by dropping its leading elements until
 * what remains exists there: ".../appdata/resource/macro" is served from "<folder>/resource/macro".
 *
 * The certificate is made by the run (keytool of the running JDK, self-signed for 127.0.0.1); the
 * programs trust it through javax.net.ssl.trustStore = getTrustStore() and
 * javax.net.ssl.trustStorePassword = STORE_PASSWORD. The address setting (preference
 * http_AladdinServer, application setting updateServer) is "127.0.0.1:<port>".
 *
 *   java -cp <classpath> standin.UpdateServer -root <folder> [-port <port>]
 */
package standin;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

public class UpdateServer {

	public static final String STORE_PASSWORD = "standin";
	private static final String ALIAS = "updateserver";

	private final File root;
	private final File trustStore;
	private final HttpsServer server;

	public static void main(String[] args) throws Exception {
		String root = ".";
		int port = 8443;
		for (int i = 0; i + 1 < args.length; i += 2) {
			if (args[i].equals("-root"))
				root = args[i + 1];
			else if (args[i].equals("-port"))
				port = Integer.parseInt(args[i + 1]);
		}
		UpdateServer s = new UpdateServer(new File(root), port);
		System.out.println("update server on 127.0.0.1:" + s.getPort() + " serving " + s.root.getCanonicalPath());
		System.out.println("-Djavax.net.ssl.trustStore=" + s.getTrustStore() + " -Djavax.net.ssl.trustStorePassword=" + STORE_PASSWORD);
	}

	/**
	 * @param port 0 for any free port
	 */
	public UpdateServer(File root, int port) throws Exception {
		this.root = root.getCanonicalFile();
		File dir = Files.createTempDirectory("updateserver").toFile();
		File keyStore = new File(dir, "server.p12");
		makeCertificate(keyStore);
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(keyStore)) {
			ks.load(in, STORE_PASSWORD.toCharArray());
		}
		KeyStore ts = KeyStore.getInstance("PKCS12");
		ts.load(null, null);
		ts.setCertificateEntry(ALIAS, ks.getCertificate(ALIAS));
		trustStore = new File(dir, "truststore.p12");
		try (OutputStream out = new FileOutputStream(trustStore)) {
			ts.store(out, STORE_PASSWORD.toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, STORE_PASSWORD.toCharArray());
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);

		server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		server.createContext("/", this::handle);
		server.start();
	}

	private static void makeCertificate(File keyStore) throws Exception {
		String keytool = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
		Process p = new ProcessBuilder(keytool, "-genkeypair", "-alias", ALIAS, "-keyalg", "RSA", "-keysize", "2048",
				"-validity", "2", "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1,dns:localhost",
				"-storetype", "PKCS12", "-keystore", keyStore.getPath(), "-storepass", STORE_PASSWORD)
				.redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes());
		if (p.waitFor() != 0)
			throw new IOException("keytool failed: " + out);
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public File getTrustStore() {
		return trustStore;
	}

	public void close() {
		server.stop(0);
		for (File f : trustStore.getParentFile().listFiles())
			f.delete();
		trustStore.getParentFile().delete();
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			Map<String, String> req = parse(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			String path = ex.getRequestURI().getPath();
			String last = path.substring(path.lastIndexOf('/') + 1);
			byte[] reply = null;
			if (last.equals("list")) {
				reply = list(req.getOrDefault("directory", ""), req.getOrDefault("file", "")).getBytes(StandardCharsets.UTF_8);
				ex.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
			} else if (last.equals("get")) {
				File f = resolve(req.getOrDefault("file", ""));
				if (f != null && f.isFile()) {
					reply = Files.readAllBytes(f.toPath());
					ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
				}
			}
			if (reply == null) {
				ex.sendResponseHeaders(404, -1);
			} else {
				ex.sendResponseHeaders(200, reply.length);
				ex.getResponseBody().write(reply);
			}
		} catch (Exception e) {
			ex.sendResponseHeaders(500, -1);
		} finally {
			ex.close();
		}
	}

	private static Map<String, String> parse(String body) throws Exception {
		Map<String, String> m = new HashMap<String, String>();
		for (String pair : body.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0)
				m.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
		}
		return m;
	}

	/**
	 * The file or folder below root named by the longest tail of path that exists there; root for an
	 * empty path; null when none exists or the path climbs with "..".
	 */
	private File resolve(String path) {
		List<String> parts = new ArrayList<String>();
		for (String p : path.split("[/\\\\]")) {
			if (p.equals(".."))
				return null;
			if (!p.isEmpty() && !p.equals("."))
				parts.add(p);
		}
		if (parts.isEmpty())
			return root;
		for (int i = 0; i < parts.size(); i++) {
			File f = new File(root, String.join(File.separator, parts.subList(i, parts.size())));
			if (f.exists())
				return f;
		}
		return null;
	}

	private String list(String directory, String fileName) throws Exception {
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
		sb.append("<fileSet reqDir=\"").append(xml(directory)).append("\">\n");
		File dir = resolve(directory);
		List<String> names = new ArrayList<String>();
		if (dir != null && dir.isDirectory())
			collect(dir, "", names);
		Collections.sort(names);
		for (String name : names) {
			if (!fileName.isEmpty() && !name.equals(fileName))
				continue;
			File f = new File(dir, name);
			sb.append("<file name=\"/").append(xml(name)).append("\" md5=\"").append(md5(f))
					.append("\" size=\"").append(f.length()).append("\"/>\n");
		}
		return sb.append("</fileSet>\n").toString();
	}

	private static void collect(File dir, String prefix, List<String> names) {
		File[] files = dir.listFiles();
		if (files == null)
			return;
		for (File f : files) {
			if (f.isDirectory())
				collect(f, prefix + f.getName() + "/", names);
			else
				names.add(prefix + f.getName());
		}
	}

	private static String md5(File f) throws Exception {
		MessageDigest md = MessageDigest.getInstance("MD5");
		StringBuilder sb = new StringBuilder();
		for (byte b : md.digest(Files.readAllBytes(f.toPath())))
			sb.append(String.format("%02x", b & 0xff));
		return sb.toString();
	}

	private static String xml(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
