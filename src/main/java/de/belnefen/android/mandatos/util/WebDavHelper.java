/*
 * Moves single files to and from a WebDAV server using HttpURLConnection. initialize stores the
 * base URL and installs a process-wide Authenticator, and it must run before the calls that build
 * URLs as base URL + "/" + name. existsFile and getWebFileLength send HEAD requests, uploadFile
 * and uploadFileWebDe send PUT requests, and downloadFile sends a GET. Failures are reported as
 * false, or -1 for the length, and no exception is thrown. Both downloadFile and uploadFileWebDe
 * check their result by comparing the local file's size with the length the server reports through
 * HEAD.
 */
package de.belnefen.android.mandatos.util;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.PasswordAuthentication;
import java.net.ProtocolException;
import java.net.URL;

public class WebDavHelper {
	
		/**
		 * The base URL, written without a trailing slash; it stays null until initialize runs, and
		 * then new URL("null/...") throws MalformedURLException, so the methods return false.
		 */
		private String _url;
		
		public WebDavHelper() {
		}
		
		public void initialize(String url, String user, String password)
		{
			this._url = url;
			
			// Sets the process-wide default Authenticator; these credentials answer only the WebDAV
			// server's requests for URLs under the base URL, and the callback logs host and URL to
			// stdout.
			Authenticator authenticator = new Authenticator () {
				public PasswordAuthentication getPasswordAuthentication() {
					System.out.println(
						">>>>>>>>>>>>Password requested ==HOST: " + this.getRequestingHost() + " for scheme SCHEMA: " +
						this.getRequestingScheme() + "==URL: " + this.getRequestingURL() + "==Site: " + this.getRequestingSite());
					if (this.getRequestorType() != RequestorType.SERVER || this.getRequestingURL() == null
							|| !this.getRequestingURL().toString().toLowerCase().startsWith(url.toLowerCase() + "/")) {
						return null;
					}
					return (new PasswordAuthentication(user,
							password.toCharArray()));
				}
			};
			Authenticator.setDefault(authenticator);			
		}
		
		public boolean existsFile(String webFilename)
		{
			boolean isRealFile = false;
			
			try {
				URL fullUrl = new URL(this._url + "/" + webFilename);
				HttpURLConnection con = (HttpURLConnection) fullUrl.openConnection();
				con.setRequestMethod("HEAD");
				con.connect();
				// getContentLength returns -1 when the header is missing, cannot be parsed, or
				// exceeds Integer.MAX_VALUE.
				int len = con.getContentLength();
				// A file counts as present only when the HEAD response is 200 OK and carries a
				// Content-Length.
				if (con.getResponseCode() == HttpURLConnection.HTTP_OK && len != -1)
				{
					isRealFile = true;					
				}
			}
			catch (MalformedURLException e) {} 
			catch (ProtocolException e) {}
			catch (IOException e) {}

			// Malformed URLs, protocol errors and I/O errors all leave this false.
			return isRealFile;
		}
		
		public boolean uploadFile(String webFilename, String localFile)
		{
			URL fullUrl = null;
			try {
				fullUrl = new URL(this._url + "/" + webFilename);
			} catch (MalformedURLException e) {
				e.printStackTrace();
				return false;
			}
			HttpURLConnection con = null;
			try {
				con = (HttpURLConnection) fullUrl.openConnection();
			} catch (IOException e) {
				e.printStackTrace();
				return false;
			}
			try
			{
				con.setUseCaches(false);
				con.setDoOutput(true);
				con.setRequestMethod("PUT");
	
				// Because doOutput is set, the file is streamed in 1024-byte chunks into the
				// request body.
				OutputStream os = con.getOutputStream();
				FileInputStream inputStream = new FileInputStream(localFile);
				int bytesRead = -1;
				byte[] buffer = new byte[1024];
				while ((bytesRead = inputStream.read(buffer)) != -1) {
					os.write(buffer, 0, bytesRead);
				}
	
				// getInputStream completes the PUT; a 4xx or 5xx response makes it throw
				// IOException, which ends in false.
				InputStream responseStream = new BufferedInputStream(con.getInputStream());
	
				BufferedReader responseStreamReader = new BufferedReader(new InputStreamReader(responseStream));
				String line = "";
				StringBuilder stringBuilder = new StringBuilder();
				while ((line = responseStreamReader.readLine()) != null) {
					stringBuilder.append(line).append("\n");
				}
				responseStreamReader.close();
				responseStream.close();
				String response = stringBuilder.toString();
				
				URL webUrl = new URL(this._url + "/" + webFilename);
				getWebFileLength(webUrl);
				new File(localFile);
				// Reaching this point means the server answered with a non-error status and its
				// body was read completely.
				return true;
				
			} catch (MalformedURLException e) {
				return false;
			} catch (ProtocolException e) {
				return false;
			} catch (FileNotFoundException e) {
				return false;
			} catch (IOException e) {
				return false;
			} finally {
				// Runs on every exit path; a failed openConnection has already returned false.
				con.disconnect();
			}
		}
		
		public boolean downloadFile(String webFilename, String localFile) {
			URL fullUrl = null;
			try {
				fullUrl = new URL(this._url + "/" + webFilename);
				// The length comes from a separate HEAD request sent before the GET; it is -1 if
				// that request fails.
				int lenWebFile = getWebFileLength(fullUrl);
				
				HttpURLConnection con = (HttpURLConnection) fullUrl.openConnection();
				con.connect();
				InputStream inputStream = con.getInputStream();
				FileOutputStream outputStream = new FileOutputStream(localFile);
				int bytesRead = -1;
				byte[] buffer = new byte[1024];
				while ((bytesRead = inputStream.read(buffer)) != -1) {
					outputStream.write(buffer, 0, bytesRead);
				}
				outputStream.close();
				inputStream.close();

				File file = new File(localFile);
				// Succeeds only if the bytes written match the HEAD length; for example, 2048
				// written against a reported 2048 gives true. A length of -1 never matches,
				// because a file's length is at least 0.
				return file.length() == lenWebFile;
			} catch (MalformedURLException e) {
				return false;
			} catch (ProtocolException e) {
				return false;
			} catch (FileNotFoundException e) {
				return false;
			} catch (IOException e) {
				return false;
			}
		}
		
		public boolean uploadFileWebDe(String webFilename, String localFile)
		{
			URL fullUrl = null;
			try {
				// Addresses a fixed host root rather than the base URL set by initialize.
				fullUrl = new URL("https://webdav.smartdrive.web.de/" + webFilename);

				HttpURLConnection con = (HttpURLConnection) fullUrl.openConnection();
				con.setUseCaches(false);
				con.setDoOutput(true);
				con.setRequestMethod("PUT");

				DataOutputStream request = new DataOutputStream(
						con.getOutputStream());
				FileInputStream inputStream = new FileInputStream(localFile);
				int bytesRead = -1;
				byte[] buffer = new byte[1024];
				while ((bytesRead = inputStream.read(buffer)) != -1) {
					request.write(buffer, 0, bytesRead);
				}

				InputStream responseStream = new BufferedInputStream(con.getInputStream());

				BufferedReader responseStreamReader = new BufferedReader(new InputStreamReader(responseStream));
				String line = "";
				StringBuilder stringBuilder = new StringBuilder();
				while ((line = responseStreamReader.readLine()) != null) {
					stringBuilder.append(line).append("\n");
				}
				responseStreamReader.close();
				responseStream.close();
				String response = stringBuilder.toString();

				con.disconnect();
			
				URL webUrl = new URL("https://webdav.smartdrive.web.de/" + webFilename);
				// Confirms the upload by asking the server, through HEAD, for the size it now
				// holds and comparing it with the local file's size.
				int lenWebFile = getWebFileLength(webUrl);
				File file = new File(localFile);
				return file.length() == lenWebFile;
				
			} catch (MalformedURLException e) {
				return false;
			} catch (ProtocolException e) {
				return false;
			} catch (FileNotFoundException e) {
				return false;
			} catch (IOException e) {
				return false;
			}
		}
		
		/**
		 * Asks the server for the content length via HEAD; -1 on failure.
		 */
		private static int getWebFileLength(URL fullUrl)
		{
			// Returns -1 when any IOException occurs, or when getContentLength cannot give a value
			// that fits in an int.
			int contentLength;
			try {
				HttpURLConnection con = (HttpURLConnection) fullUrl.openConnection();
				con.setRequestMethod("HEAD");
				con.connect();
				contentLength = con.getContentLength();
				con.disconnect();
			} catch (IOException e) {
				contentLength = -1;
			}
			return contentLength;
		}
}
