package de.belnefen.android.mandatos.util;

import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.security.KeyStore;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The https path of every client: HttpClientUtil with TlsSniSocketFactory against a local TLS server (cert for localhost only). */
@RunWith(RobolectricTestRunner.class)
public class HttpsClientTest {

	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	/**
	 * Written by the server thread and read by the test thread, so the list must be thread-safe.
	 */
	private final List<String> sniNames = new CopyOnWriteArrayList<>();
	/**
	 * The JVM's defaults before the swap, restored in stopServer.
	 */
	private SSLContext defaultContext;
	private SSLSocketFactory defaultFactory;
	private SSLServerSocket server;

	@Before
	public void startServer() throws Exception {
		File ks = new File(tmp.getRoot(), "server.p12");
		// Uses keytool from the running JDK. The certificate is valid for 2 days and its only
		// subject alternative name is dns:localhost, so an IP address does not match it.
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "server",
				"-keyalg", "RSA", "-dname", "CN=localhost", "-ext", "san=dns:localhost", "-validity", "2",
				"-storetype", "PKCS12", "-keystore", ks.getPath(), "-storepass", "geheim").inheritIO().start();
		// A keytool failure stops the setup here instead of failing later on a missing keystore.
		assertEquals(0, p.waitFor());
		KeyStore store = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(ks)) {
			store.load(in, "geheim".toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(store, "geheim".toCharArray());
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		// The trust store is the same keystore, so the context trusts its own self-signed
		// certificate.
		tmf.init(store);
		SSLContext ctx = SSLContext.getInstance("TLS");
		ctx.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
		// the device trusts the server's certificate
		defaultContext = SSLContext.getDefault();
		defaultFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
		// Both are set because HttpsURLConnection keeps its own default socket factory, apart from
		// the default SSLContext.
		SSLContext.setDefault(ctx);
		HttpsURLConnection.setDefaultSSLSocketFactory(ctx.getSocketFactory());

		// Port 0 takes a free port, which the tests read with getLocalPort. The backlog is 5, and
		// the socket is bound to loopback only.
		server = (SSLServerSocket) ctx.getServerSocketFactory().createServerSocket(0, 5, InetAddress.getLoopbackAddress());
		Thread t = new Thread(() -> {
			// server.close() in stopServer makes accept throw. The catch swallows that, and the
			// loop then sees the socket closed and ends.
			while (!server.isClosed()) {
				try (SSLSocket s = (SSLSocket) server.accept()) {
					// The 10-second read timeout keeps a client that never finishes its request
					// from blocking the only server thread.
					s.setSoTimeout(10000);
					s.startHandshake();
					// Robolectric's provider (Conscrypt) tells the SNI name only through its own session method
					Method sni = s.getSession().getClass().getMethod("getRequestedServerName");
					sni.setAccessible(true);
					// String.valueOf records a handshake without SNI as "null" instead of failing.
					sniNames.add(String.valueOf(sni.invoke(s.getSession())));
					BufferedReader r = new BufferedReader(new InputStreamReader(s.getInputStream(), "ISO-8859-1"));
					// Skips the request line and headers up to the empty line. The request itself
					// is never checked.
					for (String l = r.readLine(); l != null && !l.isEmpty(); l = r.readLine());
					// A fixed 200 response with the 2-byte body "ok" and Connection: close, after
					// which the socket is closed.
					s.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 2\r\nConnection: close\r\n\r\nok".getBytes("ISO-8859-1"));
				} catch (Throwable e) {
					// failed handshake or server closed
				}
			}
		});
		// A daemon thread does not keep the JVM alive if the server is never closed.
		t.setDaemon(true);
		t.start();
	}

	@After
	public void stopServer() throws IOException {
		// Closes the socket first to end the accept loop, then puts back the saved defaults.
		server.close();
		SSLContext.setDefault(defaultContext);
		HttpsURLConnection.setDefaultSSLSocketFactory(defaultFactory);
	}

	@Test
	public void getSendsSniAndUsesPortOfUrl() throws Exception {
		String url = "https://localhost:" + server.getLocalPort() + "/";
		DefaultHttpClient client = HttpClientUtil.createDefaultHttpClient(url);
		sniNames.clear(); // only the connection of the returned client counts, not the probe
		HttpResponse response = client.execute(new HttpGet(url));
		assertEquals(200, response.getStatusLine().getStatusCode());
		assertEquals("ok", EntityUtils.toString(response.getEntity()));
		// Exactly one connection, with SNI "localhost". None, or an extra connection, would fail
		// the equality check.
		assertEquals(List.of("localhost"), sniNames);
	}

	@Test
	public void hostNotInCertificateFailsHostNameCheck() throws Exception {
		String url = "https://127.0.0.1:" + server.getLocalPort() + "/";
		DefaultHttpClient client = HttpClientUtil.createDefaultHttpClient(url);
		assertThrows(SSLPeerUnverifiedException.class, () -> client.execute(new HttpGet(url)));
	}
}
