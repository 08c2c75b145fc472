/*
 * Supplies TLS sockets to Apache HttpClient's connection layer from an SSLContext built in the
 * private constructor. getSocketFactory wraps the checked GeneralSecurityException in an
 * IllegalStateException, so callers need no try block. connectSocket binds, connects using the
 * connect timeout from HttpParams and then sets the read timeout. createSocket(Socket, ...) layers
 * TLS over an existing connected socket.
 */
package com.dalnelia.tran.calendar.trust;

import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.scheme.LayeredSocketFactory;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * https sockets that accept any server certificate (self-signed servers). Built on the legacy
 * SocketFactory interfaces, which both Android and httpclient hold.
 */
public class EasySSLSocketFactory implements LayeredSocketFactory {
	/**
	 * Built once per factory; every socket this factory makes shares it.
	 */
	private final SSLContext sslContext;

	private EasySSLSocketFactory() throws GeneralSecurityException {
		TrustManager trustAll = new X509TrustManager() {
			@Override
			public void checkClientTrusted(X509Certificate[] chain, String authType) {
			}

			@Override
			public void checkServerTrusted(X509Certificate[] chain, String authType) {
			}

			@Override
			public X509Certificate[] getAcceptedIssuers() {
				return new X509Certificate[0];
			}
		};
		sslContext = SSLContext.getInstance("TLS");
		// Null key managers mean no client certificate is offered; a null SecureRandom gives the
		// default source.
		sslContext.init(null, new TrustManager[] { trustAll }, null);
	}

	public static EasySSLSocketFactory getSocketFactory() {
		try {
			return new EasySSLSocketFactory();
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public Socket createSocket() throws IOException {
		return sslContext.getSocketFactory().createSocket();
	}

	@Override
	public Socket connectSocket(Socket sock, String host, int port, InetAddress localAddress, int localPort,
			HttpParams params) throws IOException, UnknownHostException, ConnectTimeoutException {
		// A socket passed in is reused, otherwise a new one is made; either way it must be an
		// SSLSocket for the cast.
		SSLSocket sslSocket = (SSLSocket) (sock != null ? sock : createSocket());
		// Binds only when a local address or a positive port is given; a negative port becomes 0,
		// letting the system choose. Example: null address and port -1 skip the bind.
		if (localAddress != null || localPort > 0) {
			sslSocket.bind(new InetSocketAddress(localAddress, localPort < 0 ? 0 : localPort));
		}
		try {
			// A connection timeout of 0 in params waits with no limit.
			sslSocket.connect(new InetSocketAddress(host, port), HttpConnectionParams.getConnectionTimeout(params));
		} catch (SocketTimeoutException e) {
			// Turned into ConnectTimeoutException so HttpClient sees it as a connect timeout
			// rather than a generic I/O error.
			throw new ConnectTimeoutException("Connect to " + host + ":" + port + " timed out");
		}
		// The read timeout is applied only after the connect has succeeded.
		sslSocket.setSoTimeout(HttpConnectionParams.getSoTimeout(params));
		return sslSocket;
	}

	@Override
	public Socket createSocket(Socket socket, String host, int port, boolean autoClose)
			throws IOException, UnknownHostException {
		return sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
	}

	@Override
	public boolean isSecure(Socket sock) throws IllegalArgumentException {
		// Reports every socket as secure without inspecting it.
		return true;
	}
}
