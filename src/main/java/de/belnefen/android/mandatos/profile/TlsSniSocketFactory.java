/*
 * Wraps the platform's default SSL socket factory for Apache HttpClient. connectSocket binds,
 * connects and times out the socket from createSocket(), while the layered createSocket wraps an
 * already open plain socket. Both then pass through startTls, which enables every supported
 * protocol, sets the SNI name, runs the handshake and checks the host name before the socket is
 * returned.
 */
package de.belnefen.android.mandatos.profile;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Collections;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SNIHostName;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.apache.http.conn.scheme.LayeredSocketFactory;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * Https socket factory for Apache HttpClient that sends the host name (SNI), enables every
 * supported TLS protocol and checks the host name with the default HostnameVerifier.
 */
public class TlsSniSocketFactory implements LayeredSocketFactory {

	@Override
	public Socket createSocket() throws IOException {
		// HttpClient 4.0.1 binds its connection to this socket, not to the one connectSocket returns
		return SSLSocketFactory.getDefault().createSocket();
	}

	@Override
	public Socket connectSocket(Socket sock, String host, int port, InetAddress localAddress, int localPort,
			HttpParams params) throws IOException {
		// A socket passed in is cast to SSLSocket without a check; with null a fresh one comes
		// from createSocket().
		SSLSocket ssl = (SSLSocket) (sock != null ? sock : createSocket());
		// Binds only when a local address or a positive port is asked for, and a negative port
		// becomes 0 (any free port): (null, -1) skips binding, (addr, -1) binds addr:0.
		if (localAddress != null || localPort > 0) {
			ssl.bind(new InetSocketAddress(localAddress, localPort < 0 ? 0 : localPort));
		}
		ssl.connect(new InetSocketAddress(host, port), HttpConnectionParams.getConnectionTimeout(params));
		ssl.setSoTimeout(HttpConnectionParams.getSoTimeout(params));
		return startTls(ssl, host);
	}

	@Override
	public boolean isSecure(Socket sock) {
		// Every socket handed out has passed startTls, so all are reported as secure.
		return true;
	}

	@Override
	public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
		// Layers TLS over an already connected socket; autoClose decides whether closing the SSL
		// socket also closes the underlying one.
		return startTls((SSLSocket) ((SSLSocketFactory) SSLSocketFactory.getDefault()).createSocket(socket, host, port, autoClose), host);
	}

	private Socket startTls(SSLSocket ssl, String host) throws IOException {
		ssl.setEnabledProtocols(ssl.getSupportedProtocols());
		SSLParameters sslParameters = ssl.getSSLParameters();
		// The name must be set before startHandshake so the ClientHello carries it.
		sslParameters.setServerNames(Collections.singletonList(new SNIHostName(host)));
		ssl.setSSLParameters(sslParameters);
		ssl.startHandshake();
		// The handshake checks only the certificate chain. The host name is checked here against
		// the negotiated session, and the socket is closed before throwing so no connection is
		// left open.
		if (!HttpsURLConnection.getDefaultHostnameVerifier().verify(host, ssl.getSession())) {
			ssl.close();
			throw new SSLPeerUnverifiedException("Cannot verify hostname: " + host);
		}
		return ssl;
	}
}
