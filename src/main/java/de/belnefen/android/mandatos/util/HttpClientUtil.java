/*
 * Builds Apache HTTP clients for a URL, deciding once per base URL whether an https server needs
 * the TlsSniSocketFactory path. For an https URL it probes the server with a plain client's GET.
 * An SSLException from the probe marks a handshake failure, while success or any other error marks
 * none. The prefix up to the URL's last '/' is remembered, so later URLs under it skip the probe.
 * Every https call then gets a client whose "https" scheme on port 443 goes through
 * TlsSniSocketFactory, and any other URL gets a plain client; the probe result and the prefix are
 * static state shared by all callers.
 */
package de.belnefen.android.mandatos.util;

import android.util.Log;

import de.belnefen.android.mandatos.profile.TlsSniSocketFactory;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLException;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.conn.ssl.X509HostnameVerifier;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;

public final class HttpClientUtil {
	
	public static final String TAG = "HttpClientUtil";
	
	private static final String SCHEME = "https";
	
	/**
	 * Holds the probe result: -1 means not probed, 0 means the probe did not end in an
	 * SSLException, and 1 means it did.
	 */
	private static int isSni = -1;
	/**
	 * Captured once at class load, so that resetSni and setSni can put back the platform's default
	 * verifier.
	 */
	private static final HostnameVerifier hostnameVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
	/**
	 * Holds the directory prefix, with its trailing slash, of the last https URL that was probed.
	 */
	private static String baseUrl = "";

	private HttpClientUtil() {}
	
	public static DefaultHttpClient createDefaultHttpClient(String url) {
		if (url.toLowerCase().startsWith("https:")) {
			if (isSni == -1 || !url.startsWith(baseUrl)) {
				if (isSni == 1) {
					// reset the previous SNI setup before probing again
					resetSni();
				}
				
				DefaultHttpClient httpsClient = new DefaultHttpClient();
				try {
					HttpGet httpget = new HttpGet(url);
					// This request exists only to test the handshake; its response is not read, and
					// the shutdown below releases its connection.
					httpsClient.execute(httpget);
					isSni = 0;
					// ssl handshake was successful
				} catch (SSLException e) {
					isSni = 1;
					// handshake failed
				} catch (Exception e) {
					// any other failure is not treated as a handshake problem
					isSni = 0;				
				} finally {
					httpsClient.getConnectionManager().shutdown();
				}
				baseUrl = url.substring(0, url.lastIndexOf('/') + 1);
				if (isSni == 1) {
					setSni();
				}
			} 
			
			// This client only supplies default parameters for the connection manager and the
			// client built from it.
			DefaultHttpClient httpClient = new DefaultHttpClient();
			SchemeRegistry registry = new SchemeRegistry();
			registry.register(new Scheme(SCHEME, new TlsSniSocketFactory(), 443));
			ClientConnectionManager manager = new ThreadSafeClientConnManager(httpClient.getParams(), registry);
			return new DefaultHttpClient(manager, httpClient.getParams());
		} 
		
		// http or not https
		if (isSni == 1) {
			// we've called setSni before
			resetSni();
		}
		
		// Non-https URLs get a client with the library's default scheme registry.
		return new DefaultHttpClient();
	}

	private static void resetSni() {
		new SchemeRegistry().unregister(SCHEME);
		HttpsURLConnection.setDefaultHostnameVerifier(hostnameVerifier);
		isSni = -1;
	}

	private static DefaultHttpClient setSni() {
		DefaultHttpClient httpClient = null;
		try {
			X509HostnameVerifier mHostnameVerifier = SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER;
			DefaultHttpClient paramsClient = new DefaultHttpClient();
			SchemeRegistry registry = new SchemeRegistry();
			SSLSocketFactory socketFactory = SSLSocketFactory.getSocketFactory();
			socketFactory.setHostnameVerifier(mHostnameVerifier);
			registry.register(new Scheme(SCHEME, new TlsSniSocketFactory(), 443));
			ClientConnectionManager ccm = new ThreadSafeClientConnManager(paramsClient.getParams(), registry);
			httpClient = new DefaultHttpClient(ccm, paramsClient.getParams());

			// keeps the platform's default hostname verifier for HttpsURLConnection
			HttpsURLConnection.setDefaultHostnameVerifier(hostnameVerifier);
		} catch (Exception ex) {
			httpClient = new DefaultHttpClient();
			Log.i(TAG, "createDefaultHttpClient: new DefaultHttpClient(): " + ex.getMessage());
		}
		return httpClient;
	}
}
