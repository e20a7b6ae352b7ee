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
	 * Runs the upload synchronously, so calling it on the main thread blocks; it always returns
	 * true whatever the outcome.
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
				return (new PasswordAuthentication(user,
							password.toCharArray()));
			}
		};
		// Replaces the process-wide default Authenticator for all connections.
		Authenticator.setDefault(authenticator);
		
		this.run();
		
		return true;
	}

	public void run()
	{
		final File file = new File(this._file);
		// Each helper returns null on failure, and the following calls then throw
		// NullPointerException rather than reporting an error.
		final HttpURLConnection connection = createConnection();
		final InputStream is = createInputStream(file);
		final OutputStream os = createOutputStream(connection);
		try {
			copy(is, os);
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
			// Reading the response code completes the PUT; the code is not checked.
			final int responseCode = connection.getResponseCode();
		} catch(final IOException e) {
			e.printStackTrace();
			return;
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
