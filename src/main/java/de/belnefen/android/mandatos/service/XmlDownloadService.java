/*
 * Fetches an XML list of sessions from the current profile's server and writes its records into
 * the local sitzungs table, with one fresh HTTP client and cookie store per intent. onHandleIntent
 * sets the shared fields (client, context, cookie store, XML URL, call method, session number)
 * that every later method reads, so it must run before them. executeHttpRequest checks the final
 * URL after redirects and then does one of four things: logs in and retries, requests the XML
 * again once, parses the XML through ReadXml, or, on a server error for a type=si request, fetches
 * and stores an HTML page through DownloadHTML and retrieveStream. In manual mode only the record
 * matching the requested session number is stored, and a broadcast follows.
 */
package de.belnefen.android.mandatos.service;

import android.annotation.SuppressLint;
import android.app.IntentService;
import android.content.Intent;
import android.database.Cursor;
import android.util.Log;
import android.webkit.WebResourceResponse;

import de.belnefen.android.mandatos.account.AccountManager;
import de.belnefen.android.mandatos.database.MasterDatabaseHelper;
import de.belnefen.android.mandatos.database.Sitzung;
import de.belnefen.android.mandatos.profile.ProfileManager;
import de.belnefen.android.mandatos.util.EncryptionUtil;
import de.belnefen.android.mandatos.util.HttpClientUtil;
import de.belnefen.android.mandatos.util.WebViewUtil;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.CookieStore;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XmlDownloadService extends IntentService {

	private static final String USER_AGENT_HEADER = "User-Agent";
	private static final String TAG = XmlDownloadService.class.getSimpleName();
	/**
	 * Static ProfileManager singleton, read when building every URL in this class.
	 */
	private static ProfileManager profileM = ProfileManager.getInstance();
	/**
	 * The HTTP context, client and cookie store are null until onHandleIntent creates them for
	 * each intent.
	 */
	private HttpContext mHttpContext = null;
	private HttpClient mClient = null;
	private CookieStore mSessionCookieStore;

	private String mSessionName = null;
	/**
	 * Compared against each record's sinr only when mCallMethod is "MANUAL".
	 */
	private int mSessionNumber = 0;
	private String mXmlUrl = null;
	private String mCallMethod = null;

	public XmlDownloadService() {
		super("XmlDownloadService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Log.i(TAG, "XML download service");

		// A new cookie store for each intent, so no login session carries over from an earlier
		// intent.
		mSessionCookieStore = new BasicCookieStore();
		mHttpContext = new BasicHttpContext();
		mClient = HttpClientUtil.createDefaultHttpClient(profileM
				.getCurrentProfile());

		mSessionNumber = intent.getExtras().getInt("SESSION_NUMBER");
		mCallMethod = intent.getExtras().getString("CALL_METHOD");
		mSessionName = intent.getExtras().getString("SESSION_NAME");
		// URL is the current profile, then "getxml.", the extension and the session name as the
		// raw query; for example, extension x and name "type=si&id=5" give
		// "...getxml.x?type=si&id=5".
		mXmlUrl = profileM.getCurrentProfile() + "getxml."
				+ profileM.getExtension() + "?" + mSessionName;

		HttpGet request = new HttpGet(mXmlUrl);
		request.setHeader(USER_AGENT_HEADER, "belnefen.mandatos.android.2");

		// The one-argument overload allows a single login retry; its return value is always null
		// and is ignored here.
		executeHttpRequest(request);
		// The intent must carry CALL_METHOD. The broadcast is sent only after the download and
		// parse have finished, because both run in order on this worker thread.
		if (mCallMethod.equals("MANUAL")) {
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction("Session Deleted");
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			XmlDownloadService.this.sendBroadcast(broadcastIntent);
		}
		// Releases the connections of this intent's client; the next intent builds a new one.
		mClient.getConnectionManager().shutdown();

	}

	/**
	 * Posts the logon form and runs the request with retry disabled, so a response that lands on
	 * the logon page again cannot start another login.
	 */
	public WebResourceResponse login(final String url, final String username,
			final String password, final String extension) {

		HttpPost request = new HttpPost(url);
		request.setHeader(USER_AGENT_HEADER, "belnefen.mandatos.android.2");

		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("pesch", username));
		params.add(new BasicNameValuePair("pepwd", password));
		params.add(new BasicNameValuePair("smcsdasessionnettype", extension));
		params.add(new BasicNameValuePair("submit", "Anmeldung"));

		try {
			UrlEncodedFormEntity entity = new UrlEncodedFormEntity(params,
					"UTF-8");
			request.setEntity(entity);

			if (entity != null) {
				InputStream stream = entity.getContent();
				stream.close();
			}
		} catch (final Exception e) {
			// Wraps any failure while encoding the form in an unchecked exception.
			throw new RuntimeException(e.getMessage(), e);
		}

		return executeHttpRequest(request, false);
	}

	private WebResourceResponse executeHttpRequest(final HttpRequestBase request) {
		return executeHttpRequest(request, true);
	}

	private WebResourceResponse executeHttpRequest(
			final HttpRequestBase request, final boolean allowRetryAfterLogin) {
		try {
			Log.i(TAG, "<<<XmlDownloadService Start: " + request.getURI());
			// Attaching the shared cookie store on every call lets the session cookie from the
			// login be sent with the later XML and HTML requests.
			mHttpContext
					.setAttribute("http.cookie-store", mSessionCookieStore);

			HttpResponse httpResponse = mClient.execute(request, mHttpContext);
			// After execute, the "http.request" attribute holds the last request sent, so after
			// redirects pathReceived is the URL the server finally served.
			HttpUriRequest currentReq = (HttpUriRequest) mHttpContext
					.getAttribute("http.request");
			String pathReceived = currentReq.getURI().toString();

			// A redirect to the logon page means there is no valid session. Login happens only
			// when retry is allowed and a username and password are stored; note that it posts to
			// getBaseURL, not to getCurrentProfile.
			if (pathReceived.contains("/ylogon.") && allowRetryAfterLogin
					&& ProfileManager.getInstance().getUsername() != null
					&& ProfileManager.getInstance().getPassword() != null) {

				// consume previous response
				httpResponse.getEntity().consumeContent();

				return login(ProfileManager.getInstance().getBaseURL()
						+ "ylogon2."
						+ ProfileManager.getInstance().getExtension(),
						ProfileManager.getInstance().getUsername(),
						ProfileManager.getInstance().getPassword(),
						ProfileManager.getInstance().getExtension());
			} else if (pathReceived.contains("?smclogonstart=2")) {
				//logonstart=2
				httpResponse.getEntity().consumeContent();
				// After a redirect to the logon start page, the XML URL is requested once more
				// with retry disabled, so it is not repeated a second time.
				HttpGet httpRequest = new HttpGet(mXmlUrl);
				httpRequest.setHeader(USER_AGENT_HEADER, "belnefen.mandatos.android.2");
				return executeHttpRequest(httpRequest, false);
			} else {
				// get content type header
				Header contentType = httpResponse.getEntity().getContentType();

				// Check mimetype
				String mimeType = contentType.getValue().split(";")[0].trim();

				// The MIME type is the Content-Type value before any ";", so "text/xml;
				// charset=UTF-8" gives "text/xml". A missing header throws and is caught below.
				int statusCode = httpResponse.getStatusLine().getStatusCode();
				if (statusCode == HttpStatus.SC_OK
						&& mimeType.equalsIgnoreCase("text/xml")) {

					BufferedInputStream bis = new BufferedInputStream(
							httpResponse.getEntity().getContent());
					ReadXml(bis);
					bis.close();
				} else if (pathReceived.contains("getxml.")
						&& pathReceived.contains("type=si")
						&& statusCode == HttpStatus.SC_INTERNAL_SERVER_ERROR) {
					// Get html
					// Get param id from request query
					httpResponse.getEntity().consumeContent();
					// The id comes from the query of the original request, not of the redirected
					// one; a missing or non-numeric id throws and is caught below.
					int id = Integer.parseInt(WebViewUtil.parseParameters(
							request.getURI().getQuery()).get("id"));
					DownloadHTML(id);
				}
			}

		} catch (Exception e) {
			// Any failure is only logged; control falls through to the OK log and null is
			// returned.
			Log.i(TAG, "<<<XmlDownloadService Exception: " + request.getURI());
			e.printStackTrace();
		}

		Log.i(TAG, "<<<XmlDownloadService OK: " + request.getURI());
		return null;
	}

	/**
	 * Parse the xml document that has been downloaded for this session
	 * 
	 * @param in
	 *            The InputStream that is supposed to expose the xml document
	 */

	@SuppressLint("SimpleDateFormat")
	private void ReadXml(InputStream in) {
		// Each record is matched against the table by sinr and by its day, month and year.
		MasterDatabaseHelper mdh = AccountManager.getInstance()
				.getDatabaseHelper();
		String checkSessionDownload = null;
		String checkSessionUpdate = null;
		String checkSessionUpdLink = null;
		String updateSession = null;
		String xmlStingDate = null;
		String DEL_EXIST_SESSION = null;
		boolean isDeleted = false;
		// sidat is parsed with dd.MM.yyyy and then reformatted field by field, so day 05 and month
		// 03 become the ints 5 and 3, with no leading zeros.
		SimpleDateFormat fullDate = new SimpleDateFormat("dd.MM.yyyy");
		SimpleDateFormat month = new SimpleDateFormat("MM");
		SimpleDateFormat year = new SimpleDateFormat("yyyy");
		// "E" gives the short weekday name in the default locale.
		SimpleDateFormat dayInWeek = new SimpleDateFormat("E");
		SimpleDateFormat dayInMnt = new SimpleDateFormat("d");
		// An exception in any record stops the remaining records; rows already written by earlier
		// records stay.
		try {

			/*
			 * In order to read in the document, first we must create a
			 * DocumentBuilder. A DocumentBuilder is able to build a DOM tree
			 * from the XML data.
			 */
			String tagname = "record";
			DocumentBuilder docBuilder = DocumentBuilderFactory.newInstance()
					.newDocumentBuilder();

			/* The DocumentBuilder reads the XML document in for us. */
			Document doc = docBuilder.parse(in);

			/*
			 * Now we tell the XML document to locate all the elements that have
			 * the tag "record"
			 */
			NodeList recordList = doc.getElementsByTagName(tagname);
			Log.i(TAG, "Total of elements : " + recordList.getLength());

			/*
			 * The first element in the NodeList will be our first "record"
			 * element. So we get our list, and then begin to loop through all
			 * the record elements that it contains.
			 */
			for (int i = 0; i < recordList.getLength(); i++) {
				String link = null;
				boolean isDownloaded = true;
				Node node = recordList.item(i);
				Element element = (Element) node;

				/* Now we read the information for this particular record. */
				int sinr = 0;
				if (element.getElementsByTagName("sinr") != null) {
					sinr = Integer.parseInt(element
							.getElementsByTagName("sinr").item(0)
							.getTextContent());
				}
				// In manual mode every record except the requested session is skipped.
				if (mCallMethod.equals("MANUAL")) {
					if (sinr != mSessionNumber) {
						continue;
					}
				}
				xmlStingDate = element.getElementsByTagName("sidat").item(0)
						.getTextContent();
				Date startDate = fullDate.parse(xmlStingDate);

				Element sidatElement = (Element) element
						.getElementsByTagName("sidat").item(0);
				String day = sidatElement.getAttribute("day");
				String name = element.getElementsByTagName("grname").item(0)
						.getTextContent();
				String descr = element.getElementsByTagName("sitext").item(0)
						.getTextContent();
				String startTime = element.getElementsByTagName("sisb").item(0)
						.getTextContent();
				String Ort = element.getElementsByTagName("siort").item(0)
						.getTextContent();
				String mandant = element.getElementsByTagName("pagel").item(0)
						.getTextContent();
				// The link is optional: it is the href of the first <a> in the record, if there is
				// one.
				if (element.getElementsByTagName("a").item(0) != null) {
					Element aElement = (Element) element.getElementsByTagName(
							"a").item(0);
					link = aElement.getAttribute("href");
				}

				int dy = Integer.parseInt(dayInMnt.format(startDate));
				int mnt = Integer.parseInt(month.format(startDate));
				int yr = Integer.parseInt(year.format(startDate));

				// Updates the filename of existing rows for this sinr; single quotes are doubled
				// so the link stays one SQL literal.
				if (link != null) {
					checkSessionUpdLink = "SELECT filename FROM MandatosDB.sitzungs  WHERE sinr = "
							+ sinr + ";";
					Cursor cur_upd_session_link = mdh.getRawData(
							checkSessionUpdLink, null);
					if (cur_upd_session_link.getCount() > 0) {
						// escape quotes so the link stays a single SQL literal
						updateSession = "UPDATE MandatosDB.sitzungs  SET filename = '"
								+ link.replace("'", "''") + "' WHERE sinr = " + sinr + ";";
						mdh.executeSql(updateSession);
					}
					cur_upd_session_link.close();
				}

				checkSessionDownload = "SELECT * FROM MandatosDB.sitzungs  WHERE sinr = "
						+ sinr
						+ " AND day = "
						+ dy
						+ " AND month = "
						+ mnt
						+ " AND year = " + yr + " AND deleted = 0 ;";

				// If there is no undeleted row for this sinr and date, any soft-deleted row for
				// that date is removed first, then a new row is inserted with deleted false.
				Cursor cur_session = mdh.getRawData(checkSessionDownload, null);
				if (cur_session.getCount() == 0) {
					deleteExistingSitzungs(sinr, dy, mnt, yr);
					if (isDownloaded) {
						Sitzung sitzung = new Sitzung(sinr,
								dayInWeek.format(startDate), dy, mnt, yr,
								startTime, day, name, mandant, descr, Ort,
								isDownloaded, link, isDeleted);
						mdh.persist(sitzung);
					}
				}
				cur_session.close();
				checkSessionUpdate = " SELECT * from MandatosDB.sitzungs  "
						+ "WHERE sinr = " + sinr + " AND ( day != " + dy
						+ " OR month != " + mnt + " OR year != " + yr + ");";

				Cursor cur_upd_session = mdh.getRawData(checkSessionUpdate,
						null);
				// Rows with this sinr on another date mean the session has moved. All its rows are
				// deleted and one row with the new date is inserted. Example: sinr 7 stored on day
				// 4, XML says day 5: the step above inserts a day-5 row, then this step deletes
				// both rows and inserts day 5 once.
				if (cur_upd_session.getCount() > 0) {
					DEL_EXIST_SESSION = " DELETE FROM MandatosDB.sitzungs where sinr = "
							+ sinr;
					mdh.executeSql(DEL_EXIST_SESSION);

					if (isDownloaded) {
						Sitzung sitzung = new Sitzung(sinr,
								dayInWeek.format(startDate), dy, mnt, yr,
								startTime, day, name, mandant, descr, Ort,
								isDownloaded, link, isDeleted);
						mdh.persist(sitzung);
					}
				}
				cur_upd_session.close();

			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Download the html file from server
	 * 
	 * @param htmlId
	 *            The id of the html document
	 * @return True if download successful false otherwise
	 */
	private boolean DownloadHTML(int htmlId) {
		// The download counts as failed whenever retrieveStream returns null: either the save
		// throws, or closing the null stream throws, and both set false. The caller ignores the
		// result.
		boolean isHtmlDownloaded = false;
		InputStream in;
		String myLink = profileM.getCurrentProfile() + "gethtml."
				+ profileM.getExtension() + "?id=" + htmlId + "&type=si";

		in = retrieveStream(myLink);
		try {
			isHtmlDownloaded = EncryptionUtil.saveEncryptHtmlFile(in, htmlId,
					ProfileManager.getInstance());
			in.close();
		} catch (Exception e) {
			e.printStackTrace();
			isHtmlDownloaded = false;
		}

		return isHtmlDownloaded;
	}

	/**
	 * The loop runs at most once, because every path returns or breaks.
	 */
	@SuppressLint("DefaultLocale")
	private InputStream retrieveStream(String link) {
		HttpGet httpRequest = new HttpGet(link);

		IOException lastException = null;
		while (true) {
			try {
				httpRequest.setHeader(USER_AGENT_HEADER,
						"belnefen.mandatos.android.2");
				HttpResponse httpResponse = mClient.execute(httpRequest,
						mHttpContext);

				int statusCode = httpResponse.getStatusLine().getStatusCode();
				// Any status other than 200 discards the body and gives null.
				if (statusCode != HttpStatus.SC_OK) {
					httpResponse.getEntity().consumeContent();
					Log.w(getClass().getSimpleName(), "Error => " + statusCode
							+ " => for URL " + link);
					return null;
				}

				// get content type header
				Header contentType = httpResponse.getEntity().getContentType();

				// Check mimetype
				String mimeType = contentType.getValue().split(";")[0].trim();

				// set encoding: the charset of the Content-Type header, else iso-8859-1
				String contentCharset = EntityUtils.getContentCharSet(httpResponse
						.getEntity());
				// ISO-8859-1 is used when the response declares no charset; the same encoding is
				// used to decode and to re-encode the page.
				String encoding = "iso-8859-1";

				if (contentCharset != null) {
					encoding = contentCharset;
				}

				// test if mimetype is text/html
				if ("text/html".equals(mimeType)) {
					StringBuilder downloadedContent = new StringBuilder();
					BufferedReader reader = new BufferedReader(
							new InputStreamReader(httpResponse.getEntity()
									.getContent(), encoding));

					boolean headTagFound = false;
					String buffer = null;
					// Only the first line containing a </head> tag, matched case-insensitively and
					// allowing whitespace, gets the two script tags inserted before it. All lines
					// are joined again with "\n", whatever line endings the server sent.
					while ((buffer = reader.readLine()) != null) {
						if (!headTagFound
								&& buffer.toLowerCase().matches(
										".*</head\\s*>.*")) {
							buffer = buffer
									.replaceFirst(
											"(?i)</head\\s*>",
											"<script type=\"text/javascript\" src=\"raw:jquery_2_0_3_min.js\"></script>\n"
													+ "<script type=\"text/javascript\" src=\"raw:localdocs.js\" ></script>\n"
													+ "</head>");

							headTagFound = true;
						}

						downloadedContent.append(buffer);
						downloadedContent.append("\n");
					}

					return new ByteArrayInputStream(downloadedContent
							.toString().getBytes(encoding));
				} else {
					// Responses that are not text/html give null.
					return null;
				}

			} catch (IOException e) {
				lastException = e;
				break;
			}
		}

		// On an I/O failure the request is aborted so its connection is not left in use.
		httpRequest.abort();

		Log.w(getClass().getSimpleName(), "Error for URL =>" + link,
				lastException);

		return null;
	}

	/**
	 * Removes the soft-deleted rows (deleted = 1) for this sinr and date, so the insert that
	 * follows leaves only one row for that date.
	 */
	private void deleteExistingSitzungs(int sinr, int dy, int mnt, int yr) {
		MasterDatabaseHelper mdh = AccountManager.getInstance()
				.getDatabaseHelper();
		String checkSessionDeleteStatus = "SELECT * FROM MandatosDB.sitzungs  WHERE sinr = "
				+ sinr
				+ " AND day = "
				+ dy
				+ " AND month = "
				+ mnt
				+ " AND year = " + yr + " AND deleted = 1 ;";
		Cursor cur_del_session = mdh.getRawData(checkSessionDeleteStatus, null);
		if (cur_del_session.getCount() > 0) {
			String deleteSessionData = "DELETE FROM MandatosDB.sitzungs  WHERE sinr = "
					+ sinr
					+ " AND day = "
					+ dy
					+ " AND month = "
					+ mnt
					+ " AND year = " + yr + " AND deleted = 1 ;";
			mdh.executeSql(deleteSessionData);
		}
		cur_del_session.close();
	}

}
