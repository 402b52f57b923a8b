/*
 * Opens TLS 1.3 client connections and keeps at most one per connection line in the
 * connectionInUse cache it shares with HHRSocket. getSSLSocketConnection returns a cached
 * SSLSocketConnection or builds one, sets its timeout, runs open and only then caches it. close
 * takes the line out of the cache, while reOpen replaces the TLS socket and keeps the cached
 * object. All of them work on the socket and stream fields inherited from HHRSocket.
 */
package com.belnozo.model.connection.socket;

import java.net.InetSocketAddress;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

import legacy.smart.hhr.connection.socket.HHRSocket;
import legacy.smart.util.MTime;
import legacy.smart.util.SmartUtil;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * TLS 1.3 connection on an "ETHERNET:<ip>:<port>" line. It speaks the same text protocol as
 * HHRSocket and shares its cache of open connections. The peer's certificate is checked against
 * the default trust store (javax.net.ssl.trustStore). A peer that does not answer the handshake
 * within the timeout gives a SocketTimeoutException, one that answers something else an
 * SSLException; Connection.get then falls back to the plain socket.
 */
public class SSLSocketConnection extends HHRSocket {
	private static Logger log = LogManager.getLogger(SSLSocketConnection.class.getName());

	private static final String PROTOCOL = "TLSv1.3";

	public static SSLSocketConnection getSSLSocketConnection(String connectionLine) throws Exception {
		// Default of 5000 ms, used for the TCP connect, the handshake and every later read.
		return getSSLSocketConnection(connectionLine, 5000);
	}

	/**
	 * @param timeout connect and handshake timeout in ms
	 */
	public static SSLSocketConnection getSSLSocketConnection(String connectionLine, int timeout) throws Exception {
		Object inUse = connectionInUse.get(connectionLine);
		// An entry of another type under the same line, such as a plain HHRSocket, is not
		// returned; a new TLS connection is built and put under that line.
		if (inUse instanceof SSLSocketConnection) {
			return (SSLSocketConnection) inUse;
		}
		SSLSocketConnection connection = new SSLSocketConnection(connectionLine);
		// Must be set before open, which reads it for connect and setSoTimeout.
		connection.timeout = timeout;
		// Cached only once the handshake has succeeded.
		connection.open();
		connectionInUse.put(connectionLine, connection);
		return connection;
	}

	public SSLSocketConnection(String connectionLine) throws Exception {
		super(connectionLine);
	}

	@Override
	public void open() throws Exception {
		if (isOpen()) return;
		// param[0] is the connection type and is not read; fewer than three fields throw
		// ArrayIndexOutOfBoundsException, and a port that is not a number throws
		// NumberFormatException at parseInt.
		String param[] = SmartUtil.splitAndTrim(connectionLine, ":");
		ip = param[1];
		portS = param[2];
		log.debug("open SSLSocketConnection " + ip + ":" + portS + ", timeout " + timeout);
		MTime.resetmTime();
		SSLContext context = SSLContext.getInstance(PROTOCOL);
		// Null key managers, trust managers and random source make JSSE use its defaults.
		context.init(null, null, null);
		SSLSocket sslSocket = (SSLSocket) context.getSocketFactory().createSocket();
		try {
			// Only TLSv1.3 is offered, so a peer limited to older versions fails the handshake.
			sslSocket.setEnabledProtocols(new String[] { PROTOCOL });
			sslSocket.connect(new InetSocketAddress(ip, Integer.parseInt(portS)), timeout);
			// From here on the handshake and every read give up after timeout ms.
			sslSocket.setSoTimeout(timeout);
			sslSocket.startHandshake();
		} catch (Exception ex) {
			// Closed on any failure and the same exception rethrown, so getSSLSocketConnection
			// never caches the object.
			sslSocket.close();
			throw ex;
		}
		MTime.dTime("time open ssl socket");
		socket = sslSocket;
		inputStream = socket.getInputStream();
		outputStream = socket.getOutputStream();
		// As HHRSocket: what the device sends right after connecting is not an answer.
		Thread.sleep(500);
		while (inputStream.available() > 0) {
			inputStream.read();
		}
	}

	/**
	 * Closing the TLS socket sends close_notify; a half close of the input is not used, as TLS
	 * refuses it before the peer's close_notify.
	 */
	@Override
	public void close() throws Exception {
		log.debug("close " + connectionLine + " " + socket);
		if (socket != null) {
			// Removed from the cache before closing, so the line is uncached even if the close
			// throws.
			connectionInUse.remove(connectionLine);
			closeSocket();
		}
	}

	/**
	 * A new TLS session on the same line; the object stays in the cache.
	 */
	@Override
	public void reOpen() throws Exception {
		if (socket != null) {
			closeSocket();
			open();
		}
	}

	private void closeSocket() throws Exception {
		// The finally block clears the fields even when close throws, so no stream of the old
		// socket stays reachable.
		try {
			socket.close();
		} finally {
			inputStream = null;
			outputStream = null;
			socket = null;
		}
	}
}
