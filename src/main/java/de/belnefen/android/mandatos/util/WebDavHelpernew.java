package de.belnefen.android.mandatos.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.PasswordAuthentication;
import java.net.URL;

public class WebDavHelpernew
{
	private String _url;
	private String _webfile;
	private String _file;
	
	/**
	 * Runs the upload synchronously, so calling it on the main thread blocks; it returns whether
	 * the server accepted the upload.
	 */
	public boolean initialize(String url, String webfile, String file, String user, String password)
	{
		this._url = url;
		this._webfile = webfile;
		this._file = file;
		
		Authenticator authenticator = new Authenticator () {
			public PasswordAuthentication getPasswordAuthentication() {
				System.out.println(
					">>>>>>>>>>>>Password requested ==HOST: " + this.getRequestingHost() + " for scheme SCHEMA: " +
					this.getRequestingScheme() + "==URL: " + this.getRequestingURL() + "==Site: " + this.getRequestingSite());
				// answers only the WebDAV server that createConnection uploads to
				if (this.getRequestorType() != RequestorType.SERVER || !"databox.example".equalsIgnoreCase(this.getRequestingHost())
						|| this.getRequestingPort() != 443) {
					return null;
				}
				return (new PasswordAuthentication(user,
							password.toCharArray()));
			}
		};
		// Replaces the process-wide default Authenticator for all connections; it answers only the
		// WebDAV server.
		Authenticator.setDefault(authenticator);
		
		return this.run();
	}

	public boolean run()
	{
		final File file = new File(this._file);
		// Each helper returns null on failure; then nothing is uploaded and run returns false.
		final HttpURLConnection connection = createConnection();
		final InputStream is = createInputStream(file);
		final OutputStream os = connection == null || is == null ? null : createOutputStream(connection);
		if (os == null) {
			try { if (is != null) is.close(); } catch(IOException ex) {
				ex.printStackTrace();
			}
			if (connection != null) connection.disconnect();
			return false;
		}
		boolean copied = false;
		try {
			copy(is, os);
			copied = true;
		} catch(IOException ex) {
			ex.printStackTrace();
		}
		try { is.close(); } catch(IOException ex) {
			ex.printStackTrace();
		}
		try { os.close(); } catch(IOException ex) {
			ex.printStackTrace();
		}
		try {
			// Reading the response code completes the PUT, unless the copy failed; only a 2xx
			// code counts as uploaded.
			return copied && connection.getResponseCode() / 100 == 2;
		} catch(final IOException e) {
			e.printStackTrace();
			return false;
		} finally {
			connection.disconnect();
		}
	}

	private HttpURLConnection createConnection()
	{
		final String method = "PUT";
		final String protocol = "https";
		final String host = "databox.example";
		final int port = 443;
		// The target path is fixed apart from the web file name; _url is stored but not used to
		// build it.
		final String fileName ="/webdav/jdoe/" + this._webfile;

		HttpURLConnection connection = null;
		try {
			final URL url = new URL(protocol, host, port, fileName);
			connection = (HttpURLConnection)url.openConnection();
			connection.setRequestMethod(method);
			connection.setDefaultUseCaches(false);
			connection.setUseCaches(false);
			connection.setDoInput(true);
			connection.setDoOutput(true);
		} catch(final Exception ex) {
			
		}
		return connection;
	}

	private InputStream createInputStream(File file)
	{ 
		FileInputStream is = null;
		try {
			is = new FileInputStream(file);
		} catch(FileNotFoundException ex) {
			
		}
		return is;
	}

	private OutputStream createOutputStream(HttpURLConnection connection)
	{ 
		OutputStream os = null;
		try {
			os = connection.getOutputStream();
		} catch(IOException ex) {
			
		}
		return os;
	}

	private void copy(final InputStream in, final OutputStream out) throws
	IOException
	{ 
		final byte[] buffer = new byte[1024];
		while(true) {
			final int bytesRead = in.read(buffer);
			if(bytesRead == -1) break;
			out.write(buffer, 0, bytesRead);
		}
	}	
}
