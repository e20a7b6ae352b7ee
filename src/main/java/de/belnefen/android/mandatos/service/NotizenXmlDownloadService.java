/*
 * Synchronises notes from the server into the local `notizen` table on an IntentService worker
 * thread. `onHandleIntent` builds the `nn0070` query URL from the profile and the `testurl` extra,
 * then sends a progress broadcast and calls `executeHttpRequest`. When redirected to the logon
 * page, `executeHttpRequest` posts stored credentials through `login`. After the post-logon
 * redirect it fetches the notes URL again. Each XML reply is passed to `ReadXml`, which updates or
 * inserts one row per record. The newest local `abfragedatum` is then compared with
 * `lastRecordUnixDate`: equality stops with broadcast "1", otherwise the next query is built and
 * the method calls itself. The cookie store, HTTP context, client and `mXmlUrl` are instance state
 * shared by these calls, so `onHandleIntent` must set them first.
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
import de.belnefen.android.mandatos.profile.ProfileManager;
import de.belnefen.android.mandatos.util.HttpClientUtil;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.util.ArrayList;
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
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class NotizenXmlDownloadService extends IntentService
{
	/**
	 * Logs appear under the simple name of `XmlDownloadService`, not of this class.
	 */
	private static final String TAG = XmlDownloadService.class.getSimpleName();

	/**
	 * Re-attached to the context before each request, so a session cookie set during logon is sent
	 * with the later note fetches.
	 */
	private CookieStore mSessionCookieStore;
	private int mSessionNumber;
	private String mSessionName;

	private static final String USER_AGENT_HEADER = "User-Agent";

	private HttpContext mHttpContext = null;
	private HttpClient mClient = null;
	private static ProfileManager profileM = ProfileManager.getInstance();
	/**
	 * Query string appended after `nn0070.<extension>?`.
	 */
	private String downloadURL;
	/**
	 * Stop marker: syncing ends once the newest local `abfragedatum` equals this value.
	 */
	private String lastRecordUnixDate = "0";
	/**
	 * Kept so the post-logon branch can request the same notes URL again.
	 */
	private String mXmlUrl;

	private String mCallMethod;

	public NotizenXmlDownloadService()
	{
		super("NotizenXmlDownloadService");
	}

	/**
	 * IntentService delivers intents one at a time on its own worker thread, so the shared fields
	 * are not touched by two syncs at once.
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		Log.i(TAG, "XML download service");
		mSessionCookieStore = new BasicCookieStore();

		mHttpContext = new BasicHttpContext();
		mClient = HttpClientUtil.createDefaultHttpClient(profileM.getCurrentProfile());
		// Requires an extras bundle holding `testurl` and `datum`.
		downloadURL = intent.getExtras().getString("testurl");
		lastRecordUnixDate = intent.getExtras().getString("datum");

		// Notiz xml download abruf des Servers

		mXmlUrl = profileM.getCurrentProfile() + "nn0070." + profileM.getExtension() + "?" + downloadURL;

		// Progress broadcast carrying text "2" under this action string; receivers match on the
		// exact string.
		Intent broadcastIntent = new Intent();
		broadcastIntent.putExtra("text", "2");
		broadcastIntent.setAction("PDF File is donwloaded");
		sendBroadcast(broadcastIntent);

		HttpGet request = new HttpGet(mXmlUrl);

		request.setHeader(USER_AGENT_HEADER, "belnefen.mandatos.android.2");

		executeHttpRequest(request);
		// Runs only after the whole recursive chain returns, because every nested request is
		// synchronous on this thread.
		mClient.getConnectionManager().shutdown();

	}

	/**
	 * Posts the logon form with retries disabled, so a second redirect to the logon page cannot
	 * start another logon.
	 */
	public WebResourceResponse login(String url, String username, String password, String extension)
	{

		HttpPost request = new HttpPost(url);
		request.setHeader(USER_AGENT_HEADER, "belnefen.mandatos.android.2");

		// Build POST body
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("pesch", username));
		params.add(new BasicNameValuePair("pepwd", password));
		params.add(new BasicNameValuePair("smcsdasessionnettype", extension));
		params.add(new BasicNameValuePair("submit", "Anmeldung"));

		// Set POST params
		try
		{
			UrlEncodedFormEntity entity = new UrlEncodedFormEntity(params, "UTF-8");
			request.setEntity(entity);
			if (entity != null)
			{
				InputStream stream = entity.getContent();
				stream.close();
			}
		}
		catch (Exception e)
		{
			// Called only from inside `executeHttpRequest`'s try block, so this rethrow is caught
			// and logged there.
			throw new RuntimeException(e.getMessage(), e);
		}

		return executeHttpRequest(request, false);
	}

	private WebResourceResponse executeHttpRequest(HttpRequestBase request)
	{
		return executeHttpRequest(request, true);
	}

	/**
	 * Each path that finishes ends in null; the useful results are the database rows and the
	 * broadcasts. The boolean allows one logon per chain: the logon and post-logon requests pass
	 * false.
	 */
	private WebResourceResponse executeHttpRequest(HttpRequestBase request, boolean allowRetryAfterLogin)
	{
		try
		{
			Log.i(TAG, "<<<XmlDownloadService Start: " + request.getURI());
			mHttpContext.setAttribute("http.cookie-store", mSessionCookieStore);
			HttpResponse response = mClient.execute(request, mHttpContext);
			// After redirects are followed, this attribute holds the last request sent, so its
			// path shows where the server finally led.
			HttpUriRequest currentReq = (HttpUriRequest) mHttpContext.getAttribute("http.request");
			String pathReceived = currentReq.getURI().toString();

			// auf Anmeldeseite umgeleitet: erneut anmelden
			if ((pathReceived.contains("/ylogon.")) && (allowRetryAfterLogin) && (ProfileManager.getInstance().getUsername() != null)
					&& (ProfileManager.getInstance().getPassword() != null))
			{
				// Draining the body frees the connection before the same client sends the next
				// request.
				response.getEntity().consumeContent();
				// The logon URL is base URL + `ylogon2.` + extension; the extension is also sent
				// as a form field.
				return login(ProfileManager.getInstance().getBaseURL() + "ylogon2." + ProfileManager.getInstance().getExtension(), ProfileManager.getInstance().getUsername(), ProfileManager.getInstance().getPassword(), ProfileManager.getInstance()
						.getExtension());
			}

			// nach der Anmeldung die Notizen erneut abrufen
			if (pathReceived.contains("?smclogonstart=2"))
			{
				// The post-logon landing is recognised by this query marker; the stored notes URL
				// is then fetched again with logon retries off.
				response.getEntity().consumeContent();

				HttpGet httpRequest = new HttpGet(mXmlUrl);

				httpRequest.setHeader(USER_AGENT_HEADER, "belnefen.mandatos.android.2");

				return executeHttpRequest(httpRequest, false);
			}

			// check mime type
			Header contentType = response.getEntity().getContentType();
			String mimeType = contentType.getValue().split(";")[0].trim();
			// check status code
			int statusCode = response.getStatusLine().getStatusCode();

			// Parses only a 200 `text/xml` reply; otherwise nothing is stored, but the database
			// check below still runs.
			if ((statusCode == HttpStatus.SC_OK) && mimeType.equalsIgnoreCase("text/xml"))
			{
				BufferedInputStream bis = new BufferedInputStream(response.getEntity().getContent());

				ReadXml(bis);

				bis.close();
			}
			MasterDatabaseHelper mdh = AccountManager.getInstance().getDatabaseHelper();

			// Newest `abfragedatum` comes first, so the first row drives the next query.
			String SEL_NOTIZEN_DOWNLOAD = "SELECT abfragedatum, externkey FROM notizen ORDER BY abfragedatum desc;";

			Cursor cur_notiz_download_doc = mdh.getRawData(SEL_NOTIZEN_DOWNLOAD, null);
			String nnwtime = "19700101000000000";
			String smcknnnr = "0";
			if (cur_notiz_download_doc.moveToFirst())
			{
				// abbruch wenn vorhanden; "0" wird wie beim Abruf als "19700101000000000" verglichen
				if ((cur_notiz_download_doc.getString(0).equals("0") ? "19700101000000000" : cur_notiz_download_doc.getString(0)).equals(lastRecordUnixDate))
				{
					Intent broadcastIntent = new Intent();
					broadcastIntent.putExtra("text", "1");
					broadcastIntent.setAction("PDF File is donwloaded");
					sendBroadcast(broadcastIntent);

					return null;
				}
				if (cur_notiz_download_doc.getString(0).equals("0"))
				{
					nnwtime = "19700101000000000";
				}
				else
				{
					nnwtime = cur_notiz_download_doc.getString(0);
				}

				Intent broadcastIntent = new Intent();
				broadcastIntent.putExtra("text", "2");
				broadcastIntent.setAction("PDF File is donwloaded");
				sendBroadcast(broadcastIntent);

				// The `externkey` of the newest row becomes the `smcknnnr_gt` parameter.
				smcknnnr = cur_notiz_download_doc.getString(1);
			}
			else
			{
				// abbruch wenn es auf beiden Seiten keine Notizen gibt
				cur_notiz_download_doc.close();
				Intent broadcastIntent = new Intent();
				broadcastIntent.putExtra("text", "1");
				broadcastIntent.setAction("PDF File is donwloaded");
				sendBroadcast(broadcastIntent);
				return null;
			}
			// Cursor schließen
			cur_notiz_download_doc.close();

			// erneuter Aufruf Notizen Update
			downloadURL = "smcknnnr_gt=" + smcknnnr + "&smcznnwtime=" + nnwtime;
			mXmlUrl = profileM.getCurrentProfile() + "nn0070." + profileM.getExtension() + "?" + downloadURL;
			// The next pass stops when its fetch leaves the newest local date unchanged at this
			// value.
			lastRecordUnixDate = nnwtime;

			HttpGet httpRequest = new HttpGet(mXmlUrl);

			httpRequest.setHeader(USER_AGENT_HEADER, "belnefen.mandatos.android.2");

			// Logon retries are allowed again; each round adds a stack frame until the stop
			// condition holds.
			return executeHttpRequest(httpRequest);
		}
		catch (Exception e)
		{
			// Any exception, including a reply with no Content-Type header, ends this call here,
			// and it then returns null.
			Log.i(TAG, "<<<NotizenXmlDownloadService Exception: " + request.getURI());
			e.printStackTrace();
		}

		Log.i(TAG, "<<<NotizenXmlDownloadService OK: " + request.getURI());

		return null;
	}

	/**
	 * Wraps the value in single quotes and doubles inner quotes, so `it's` becomes `'it''s'`; a
	 * null value throws.
	 */
	private static String sqlLiteral(String value)
	{
		return "'" + value.replace("'", "''") + "'";
	}

	/**
	 * Parses the reply into a DOM and, for each `record`, reads its child values, works out the
	 * origin code and then updates or inserts a row in `notizen`.
	 */
	@SuppressLint("SimpleDateFormat")
	private void ReadXml(InputStream in)
	{

		MasterDatabaseHelper mdh = AccountManager.getInstance().getDatabaseHelper();

		try
		{
			// read XML

			String tagname = "record";

			DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
			DocumentBuilder docBuilder = docFactory.newDocumentBuilder();

			Document doc = docBuilder.parse(in);
			NodeList recordList = doc.getElementsByTagName(tagname);

			Log.i(TAG, "Total of elements : " + recordList.getLength());

			for (int i = 0; i < recordList.getLength(); i++)
			{
				Node node = recordList.item(i);
				Element element = (Element) node;

				String recordnumber = "0";
				String smcpenr = "0";
				String smcpename = "0";
				String nnnr = "0";
				String nnctime = "0";
				String nndonr = "0";
				String nnpenr = "0";
				String nntext = "0";
				String nnwtime = "0";
				String nnwww = "0";

				// Sends broadcast "1" once for each record before that record is stored.
				Intent broadcastIntent = new Intent();
				broadcastIntent.putExtra("text", "1");
				broadcastIntent.setAction("PDF File is donwloaded");
				sendBroadcast(broadcastIntent);

				// `getElementsByTagName` returns a list even when it is empty, so this test always
				// passes. A missing child makes `item(0)` null, and the exception jumps to the
				// catch below, keeping records already written but skipping the rest.
				if (element.getElementsByTagName("recordnumber") != null)
				{
					recordnumber = element.getElementsByTagName("recordnumber").item(0).getTextContent();
				}

				if (element.getElementsByTagName("smcpenr") != null)
				{
					smcpenr = element.getElementsByTagName("smcpenr").item(0).getTextContent();
				}

				if (element.getElementsByTagName("smcpename") != null)
				{
					smcpename = element.getElementsByTagName("smcpename").item(0).getTextContent();
				}

				if (element.getElementsByTagName("smcgrfrname") != null)
				{
					element.getElementsByTagName("smcgrfrname").item(0).getTextContent();
				}

				if (element.getElementsByTagName("nnnr") != null)
				{
					nnnr = element.getElementsByTagName("nnnr").item(0).getTextContent();
				}

				if (element.getElementsByTagName("nnctime") != null)
				{
					nnctime = element.getElementsByTagName("nnctime").item(0).getTextContent();
				}

				if (element.getElementsByTagName("nndonr") != null)
				{
					nndonr = element.getElementsByTagName("nndonr").item(0).getTextContent();
				}

				if (element.getElementsByTagName("nngrnr") != null)
				{
					element.getElementsByTagName("nngrnr").item(0).getTextContent();
				}

				if (element.getElementsByTagName("nnpenr") != null)
				{
					nnpenr = element.getElementsByTagName("nnpenr").item(0).getTextContent();
				}

				if (element.getElementsByTagName("nnid") != null)
				{
					element.getElementsByTagName("nnid").item(0).getTextContent();
				}

				if (element.getElementsByTagName("nntext") != null)
				{
					nntext = element.getElementsByTagName("nntext").item(0).getTextContent();
				}

				if (element.getElementsByTagName("nnwtime") != null)
				{
					nnwtime = element.getElementsByTagName("nnwtime").item(0).getTextContent();
				}

				if (element.getElementsByTagName("nnwww") != null)
				{
					nnwww = element.getElementsByTagName("nnwww").item(0).getTextContent();
				}

				if (element.getElementsByTagName("nnxxtyp") != null)
				{
					element.getElementsByTagName("nnxxtyp").item(0).getTextContent();
				}

				if (element.getElementsByTagName("nnxxnr") != null)
				{
					element.getElementsByTagName("nnxxnr").item(0).getTextContent();
				}

				// herkunft aus Absender (smcpenr) und nnwww ableiten
				String herkunftNummer = "0";
				// Mapping: `smcpenr` "0" with `nnwww` "4" → 2; `smcpenr` "0" otherwise → 1; any
				// other `smcpenr` with `nnwww` "4" → 3; any other case stays 0.
				if (smcpenr.equals("0"))
				{
					if (nnwww.equals("4"))
					{
						herkunftNummer = "2";
					}
					else
					{
						herkunftNummer = "1";
					}
				}
				else
				{
					if (nnwww.equals("4"))
					{
						herkunftNummer = "3";
					}

				}
				String datensatzVorhanden = "";

				// Prüfen ob es schon Lokal in der Datenbank einen Datensatz gibt
				String SEL_NOTIZ_LOKAL_ = "SELECT text FROM notizen WHERE herkunft = " + herkunftNummer + " and documentid = " + sqlLiteral(nndonr) + " and (penr =" + sqlLiteral(nnpenr) + " or penr = 0);";

				Cursor cur_my_notiz = mdh.getRawData(SEL_NOTIZ_LOKAL_, null);
				if (cur_my_notiz.moveToFirst())
				{
					datensatzVorhanden = "1";
				}

				// An existing row is overwritten with the server values and marked `gesendet` = 1.
				// The same WHERE clause as the lookup is used, so every matching row is changed.
				if (datensatzVorhanden.equals("1"))
				{
					// update vorhanden
					String UPT_NOTIZ = "UPDATE notizen SET text = " + sqlLiteral(nntext) + ", speicherdatum = " + sqlLiteral(nnctime) + ", abfragedatum = " + sqlLiteral(nnwtime) + ",gesendet = 1, penr = " + sqlLiteral(nnpenr) + ", externkey = " + sqlLiteral(nnnr) + ", benutzername = " + sqlLiteral(smcpename)
							+ " WHERE herkunft = " + herkunftNummer + " and documentid = " + sqlLiteral(nndonr) + " and (penr =" + sqlLiteral(nnpenr) + " or penr = 0);";

					mdh.executeSql(UPT_NOTIZ);
				}
				else
				{
					// insert
					String INS_NOTIZ_SERVER = "INSERT INTO notizen (documentid,benutzername,text,speicherdatum, abfragedatum, lesedatum, herkunft, externkey, gesendet,penr)" + "VALUES(" + sqlLiteral(nndonr) + "," + sqlLiteral(smcpename) + ","
							+ sqlLiteral(nntext) + "," + sqlLiteral(nnctime) + "," + sqlLiteral(nnwtime) + "," + "'" + "0" + "'," + "'" + herkunftNummer + "'," + sqlLiteral(nnnr) + "," + "'" + "1" + "'," + sqlLiteral(nnpenr) + ");";
					mdh.executeSql(INS_NOTIZ_SERVER);
				}

				String LogStueck = smcpenr + "//" + smcpename + "//" + recordnumber + "//" + nnctime + "//" + nndonr + "//" + nnpenr + "//" + nntext + "//" + nnwtime + "//" + nnwww + "//";

			}

		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

	}

}
