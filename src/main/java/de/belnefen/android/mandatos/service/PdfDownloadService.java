/*
 * Runs the queued PDF download jobs of the current profile, one job per pass, on the IntentService
 * worker thread. Each pass of onHandleIntent reads the highest-priority waiting row from
 * main.jobs, builds a getfile URL and hands the request to executeHttpRequest. That method marks
 * the job running (status 2), follows a logon redirect once and stores the PDF through
 * ProfileManager.saveEncrypted. It then fetches the matching getxml metadata through
 * processXmlFile and writeXmlToDocTable, sets the job to status 4 and queues an index job. The
 * cookie store, HTTP context, client and current-job fields are reset per intent and shared by all
 * these methods, so they only work inside one onHandleIntent call.
 */
package de.belnefen.android.mandatos.service;

import android.annotation.SuppressLint;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.util.Log;
import android.webkit.WebResourceResponse;

import de.belnefen.android.mandatos.MainActivity;
import de.belnefen.android.mandatos.Mandatos;
import de.belnefen.android.mandatos.account.AccountManager;
import de.belnefen.android.mandatos.database.MasterDatabaseHelper;
import de.belnefen.android.mandatos.profile.ProfileManager;
import de.belnefen.android.mandatos.util.AndroidUtil;
import de.belnefen.android.mandatos.util.HttpClientUtil;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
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

/**
 * IntentService hands each queued intent to onHandleIntent on one worker thread, one at a time, so
 * the instance fields below are never touched by two downloads at once.
 */
public class PdfDownloadService extends IntentService {
	private static final String FILE_EXT = "pdf";
	private static final String USER_AGENT_HEADER = "User-Agent";

	private static final String TAG = PdfDownloadService.class.getSimpleName();
	
	/**
	 * Created fresh per intent and put into the context before every request, so cookies set by a
	 * login carry over to the retried download and the XML fetch.
	 */
	private CookieStore mDownloadCookieStore;
	
	private String mPdfFileName = null;
	
	/**
	 * Kept in a field so the branch after a re-login can rebuild the GET for the same document.
	 */
	private String mPdfDownloadUrl;
	
	/**
	 * documentid of the job in progress; used in every jobs update and as the stored file name
	 * "<id>.pdf".
	 */
	private int mPdfFileId;

	/**
	 * Rows still waiting at the last query, the current one included; the loop repeats while this
	 * is above 0, and it is set to 0 to stop when a job is skipped.
	 */
	private int mPdfDownloadCnt = 0;

	/**
	 * Priority 0 forces the download even with auto-download off, and it also skips the
	 * statusSwitch size check.
	 */
	private int mPriority = -1;

	private String mTimestamp;
	

	/**
	 * Set to the highest favoritenfiles nr plus 1; if that table is empty the loop leaves it
	 * unchanged, so the previous value (0 at first) is inserted.
	 */
	private Integer FavDocHoechsteNummerXML = 0;

	private HttpContext mHttpContext = null;

	private HttpClient mClient = null;

	/**
	 * Passed to AndroidUtil.statusSwitch together with the content length.
	 */
	private Context mContext = this;
	
	public PdfDownloadService() {
		super("PdfDownloadService");
	}

	/**
	 * Each pass re-queries because executeHttpRequest moves the job off status 0 (to 2, then 1 or
	 * 4) or deletes it, so the next query returns the next job; a skipped job stays at status 0
	 * and ends the loop.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {

		Log.i(TAG, "PDF download service");

		// Client, context and cookie store are rebuilt for every intent and shared by
		// executeHttpRequest, login and processXmlFile.
		mDownloadCookieStore = new BasicCookieStore();
		mHttpContext = new BasicHttpContext();
		mClient = HttpClientUtil.createDefaultHttpClient(ProfileManager.getInstance().getCurrentProfile());
	
		MasterDatabaseHelper mdh = AccountManager.getInstance().getDatabaseHelper();
		// This extra must be present, because equals is called on it; "LocalSession" selects the
		// offline-viewer broadcast, any other value the default one.
		String pdfDownloadCalledFrom = intent.getExtras().getString("PDF_DOWNLOAD");

		do {
		
			// nachsehen ob noch PDF sich in der Jobs Tabelle befinden
			String SEL_PDF_TO_DOWNLOAD = " SELECT documentid, timestamp, priority " 
					+ " FROM main.jobs "
					+ " WHERE profile = '" + ProfileManager.getInstance().getCurrentProfileName() + "'"
					+ " AND handlerid = 2"
					+ " AND status = 0"
					+ " ORDER BY priority desc, prioritytime desc ;";

					
			Cursor cur_jobs = mdh.getRawData(SEL_PDF_TO_DOWNLOAD,null);
			
			
			// The count includes the job read below, so DOWNLOAD_COUNT 3 means this document plus
			// two still waiting.
			mPdfDownloadCnt = cur_jobs.getCount();

			if(cur_jobs.moveToFirst()) {
			
				// file id der pdf-Datei auslesen 
				mPdfFileId = cur_jobs.getInt(0);
				mTimestamp = cur_jobs.getString(1);
				
				mPriority = cur_jobs.getInt(2); // Priorität also ob := 0 ziehen herausfinden

				// A job runs only if the auto-download preference is on or its priority is 0;
				// otherwise the count is zeroed and the loop stops.
				if( (Mandatos.pref_autodowlod == true) || (mPriority == 0) ) {
					// For document 42 the URL ends in "getfile.<extension>?id=42&type=do".
					mPdfDownloadUrl = ProfileManager.getInstance().getCurrentProfile() + "getfile." 
								+ ProfileManager.getInstance().getExtension() + "?id=" + mPdfFileId + "&type=do";
				
					// jetzt download starten
					HttpGet request = new HttpGet(mPdfDownloadUrl);	
					request.setHeader(USER_AGENT_HEADER, "belnefen.mandatos.android.2");
				
					// The return value is ignored; the outcome is recorded in the jobs table.
					executeHttpRequest(request);
				
					// Ergebnis des Downloads per Broadcast melden
					if(pdfDownloadCalledFrom.equals("LocalSession")) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.putExtra("DOWNLOADED_PDF_ID", mPdfFileId);
						broadcastIntent.putExtra("DOWNLOAD_COUNT", mPdfDownloadCnt);
						broadcastIntent.setAction("de.belnefen.android.mandatos.offlineviewer.PDF_DOWNLOAD");
						sendBroadcast(broadcastIntent);
					} else {
						Intent broadcastIntent = new Intent();
						broadcastIntent.putExtra("DOWNLOADED_PDF_ID", mPdfFileId);
						broadcastIntent.putExtra("DOWNLOAD_COUNT", mPdfDownloadCnt);
						broadcastIntent.setAction("PDF File is donwloaded");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						sendBroadcast(broadcastIntent);
					}
				} else {
						// Auto Download ist abgeschaltet und keine Priorität vorhanden
						mPdfDownloadCnt = 0;
				}
			}

			cur_jobs.close();
		
			// denn in onBroadcastReceiver zu starten. Nur dann wenn der download in SessionNet noch kein Job abgearbeitet wurde
			if((mPdfDownloadCnt == 0) && (pdfDownloadCalledFrom.equals("SessionNet"))) {
				// Sent only for SessionNet callers when this pass found or ran nothing; id 0 tells
				// the receiver that no document was downloaded.
				Intent broadcastIntent = new Intent();
				broadcastIntent.putExtra("DOWNLOADED_PDF_ID", 0);
				broadcastIntent.putExtra("DOWNLOAD_COUNT", mPdfDownloadCnt);
				broadcastIntent.setAction("PDF File is donwloaded");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				sendBroadcast(broadcastIntent);
			}

		} while(mPdfDownloadCnt > 0);

		// The client is created per intent, so its connections are released once the queue is
		// empty.
		mClient.getConnectionManager().shutdown();

	}
	
	/**
	 * Posts the logon form with the stored credentials and then runs the request with retry turned
	 * off, so a second logon redirect cannot call login again.
	 */
	public WebResourceResponse login(String url, String username, String password, String extension) {
		HttpPost request = new HttpPost(url);
		request.setHeader(USER_AGENT_HEADER, "belnefen.mandatos.android.2");
		
		List <NameValuePair> params = new ArrayList <NameValuePair>();
		params.add(new BasicNameValuePair("pesch", username));
		params.add(new BasicNameValuePair("pepwd", password));
		params.add(new BasicNameValuePair("smcsdasessionnettype", extension));
		params.add(new BasicNameValuePair("submit", "Anmeldung"));
		
		try {
			UrlEncodedFormEntity entity = new UrlEncodedFormEntity(params, "UTF-8");
			request.setEntity(entity);

			if (entity != null) {
				InputStream stream = entity.getContent();
				stream.close();
			}
		} catch (Exception e) {
			// An encoding or stream error is rethrown unchecked; inside executeHttpRequest it
			// reaches the catch block there, which marks the job failed.
			throw new RuntimeException(e.getMessage(), e);
		}
		
		// If the final URI contains "?smclogonstart=2", the inner call re-requests mPdfDownloadUrl
		// once, again without login.
		return executeHttpRequest(request, false);
	}
	

	/**
	 * Download requests may trigger one login; login and the retry after it pass false.
	 */
	private WebResourceResponse executeHttpRequest(HttpRequestBase request) {
		return executeHttpRequest(request, true);
	}
	
	/**
	 * Job status goes 0 to 2 at the start, then 2 to 4 on success or 2 to 1 on failure, or the row
	 * is deleted when statusSwitch refuses; every path returns null, so callers read the outcome
	 * from the jobs table.
	 */
	private WebResourceResponse executeHttpRequest(HttpRequestBase request, boolean allowRetryAfterLogin) 
	{
		MasterDatabaseHelper mdh = AccountManager.getInstance().getDatabaseHelper();
		String profile = ProfileManager.getInstance().getCurrentProfileName();
		
		try {
			String UPD_START_DOWNLOAD =  " UPDATE main.jobs "
										+ " SET status = 2"
										+ " WHERE profile = '" + profile + "'"
										+ " AND documentid = " + mPdfFileId
										+ " AND handlerid = 2"
										+ " AND status = 0;";

			// Only a row still at status 0 changes, so the nested call after a login matches
			// nothing and the job stays at 2.
			mdh.executeSql(UPD_START_DOWNLOAD);
			
			/* Use the same DownloadCookieStore for all download requests */
			mHttpContext.setAttribute("http.cookie-store", mDownloadCookieStore);

			HttpResponse response = mClient.execute(request, mHttpContext);
			// HttpClient stores the request actually sent, after redirects, under "http.request",
			// so a redirect to the logon page shows up here.
			HttpUriRequest currentReq = (HttpUriRequest) mHttpContext.getAttribute("http.request");
			
			/* Use the HttpContext instance for differencing between login and download requests */
			String pathReceived = currentReq.getURI().toString();
			// A login is tried only when both stored username and password exist; otherwise the
			// logon page falls through and fails the MIME check below.
			if (pathReceived.contains("/ylogon.") && allowRetryAfterLogin 
					&& ProfileManager.getInstance().getUsername() != null 
					&& ProfileManager.getInstance().getPassword() != null){
				
				/* only download requests may trigger a login */
				response.getEntity().consumeContent();
				
				return login(ProfileManager.getInstance().getBaseURL() + "ylogon2." 
						+ ProfileManager.getInstance().getExtension(),
						ProfileManager.getInstance().getUsername(), 
						ProfileManager.getInstance().getPassword(), 
						ProfileManager.getInstance().getExtension());
			} else if(pathReceived.contains("?smclogonstart=2")) {
				// relogin was called, retry the download once, without another login
				response.getEntity().consumeContent();
				// The first response was consumed, so a new GET is built from the saved URL rather
				// than reusing the request.
				HttpGet httpRequest = new HttpGet(mPdfDownloadUrl);
				httpRequest.setHeader(USER_AGENT_HEADER, "belnefen.mandatos.android.2");

				return executeHttpRequest(httpRequest, false);
			}
			
			// "application/pdf; charset=x" becomes "application/pdf"; a response without a
			// Content-Type header throws here and ends in the catch block.
			String mimeType = response.getEntity().getContentType().getValue().split(";")[0].trim();
			int statusCode = response.getStatusLine().getStatusCode();
			
			// A non-200 status or any other MIME type moves the job from 2 to 1 and clears
			// MainActivity.mRequestedDocument.
			if (statusCode != HttpStatus.SC_OK || !mimeType.equalsIgnoreCase("application/pdf")) {
				response.getEntity().consumeContent();
				
				MainActivity.mRequestedDocument = -1;
				
				String UPD_DOWNLOAD_FAIL =  " UPDATE main.jobs "
						+ " SET status = 1"
						+ " WHERE profile = '" + profile + "'"
						+ " AND documentid = " + mPdfFileId
						+ " AND handlerid = 2"
						+ " AND status = 2;";

				mdh.executeSql(UPD_DOWNLOAD_FAIL);
				
				return null;
			}

			// Document 42 is stored as "42.pdf"; the delete paths look for the same name under
			// getProfileHome.
			String pdfName = mPdfFileId + "." + FILE_EXT;

			// When statusSwitch returns false for a non-priority job, every job row for this
			// document in the profile is deleted (no handlerid or status filter), so it is not
			// retried.
			if(AndroidUtil.statusSwitch(response.getEntity().getContentLength(), mContext) == false && mPriority != 0) {
				response.getEntity().consumeContent();
							
				MainActivity.mRequestedDocument = -1;
				
				String DEL_JOBS_REC =  " DELETE FROM main.jobs "
						+ " WHERE profile = '" + profile + "'"
						+ " AND documentid = " + mPdfFileId + ";";
				mdh.executeSql(DEL_JOBS_REC);

				return null;
			}
        	
			/* write content to file */
			BufferedInputStream bis = new BufferedInputStream(response.getEntity().getContent());

			ProfileManager.getInstance().saveEncrypted(bis, pdfName);

			bis.close();
			
			/* need XML data */
			String pdfXmlUrl = ProfileManager.getInstance().getCurrentProfile() + "getxml." 
					+ ProfileManager.getInstance().getExtension() + "?id=" + mPdfFileId + "&type=do";
			
			// If the metadata cannot be fetched or stored, the PDF just saved is deleted and the
			// job goes from 2 to 1.
			if(!processXmlFile(pdfXmlUrl, mTimestamp)) {
				response.getEntity().consumeContent();
				
				MainActivity.mRequestedDocument = -1;
				
				/* XML is corrupt, delete PDF */
				File delPdfFile = new File(ProfileManager.getInstance().getProfileHome() + "/" + pdfName);
				if (delPdfFile.exists()) {
				    delPdfFile.delete();
				}
				String UPD_DOWNLOAD_FAIL =  " UPDATE main.jobs "
						+ " SET status = 1"
						+ " WHERE profile = '" + profile + "'"
						+ " AND documentid = " + mPdfFileId
						+ " AND handlerid = 2"
						+ " AND status = 2;";

				mdh.executeSql(UPD_DOWNLOAD_FAIL);

				return null;
			}

			// Success is recorded only after both the PDF and its XML record are stored.
			String UPD_DOWNLOAD_OK =  " UPDATE main.jobs "
										+ " SET status = 4"
										+ " WHERE profile = '" + profile + "'"
										+ " AND documentid = " + mPdfFileId
										+ " AND handlerid = 2"
										+ " AND status = 2;";
			
			mdh.executeSql(UPD_DOWNLOAD_OK);

			
			/* create a job to index the resulting PDF file */
			
			String INS_JOBS_FOR_INDEX = " INSERT INTO main.jobs "
					+ " (profile, handlerid, jobtype, documentid, status) " 
					+ " VALUES ( '" + profile + "'," 
					+ Mandatos.JobHandlerIndexServer + ","
					+ Mandatos.IndexerJobTypeDocument + "," 
					+ mPdfFileId + "," 
					+ Mandatos.State_WaitingToRun
					+ ");" ;
			
			// The index job starts in Mandatos.State_WaitingToRun, and PdfIndexService is started
			// right after to pick it up.
			mdh.executeSql(INS_JOBS_FOR_INDEX);

			Log.i(TAG,"@@@@@@@@@@@@@@@@@@@@@@@@----------PDFindexService.PdfDownloadService> ");

			// PDF-Index-Service starten, um den Job abzuarbeiten
			Intent indexIntent = new Intent(this, PdfIndexService.class);
			this.startService(indexIntent);

		} catch(Exception e) {
			// Any exception, such as from the HTTP call or saveEncrypted, removes a partly written
			// file and moves the job from 2 to 1.
			MainActivity.mRequestedDocument = -1;

			/* delete PDF file */
			String pdfName = mPdfFileId + "." + FILE_EXT;

			File delPdfFile = new File(ProfileManager.getInstance().getProfileHome() + "/" + pdfName);
			if (delPdfFile.exists()) {
			    delPdfFile.delete();
			}
			String UPD_DOWNLOAD_FAIL =  " UPDATE main.jobs "
										+ " SET status = 1"
										+ " WHERE profile = '" + profile + "'"
										+ " AND documentid = " + mPdfFileId
										+ " AND handlerid = 2"
										+ " AND status = 2;";

			mdh.executeSql(UPD_DOWNLOAD_FAIL);

			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Fetches the getxml record with the same cookie store so a session from the PDF download or
	 * login is reused; any non-200 status, non-text/xml type, parse failure or exception yields
	 * false.
	 */
	private boolean processXmlFile(String pdfXmlUrl, String timestamp) {
		HttpGet request = new HttpGet(pdfXmlUrl);
		Log.i(TAG,"<<<PDFDownloadservice.processXmlFile Start: " + pdfXmlUrl);
		try {			
			/* Use the same DownloadCookieStore for all download requests */
			mHttpContext.setAttribute("http.cookie-store", mDownloadCookieStore);

			request.addHeader(USER_AGENT_HEADER, "belnefen.mandatos.android.2");
			HttpResponse response = mClient.execute(request,mHttpContext);
			Header contentType = response.getEntity().getContentType();
			// "text/xml; charset=UTF-8" passes as "text/xml"; "application/xml" is rejected.
			String mimeType = contentType.getValue().split(";")[0].trim();

			if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK || !mimeType.equalsIgnoreCase("text/xml")) {
				response.getEntity().consumeContent();
				return false;
			}
			
			BufferedInputStream bis = new BufferedInputStream(response.getEntity().getContent());

			if (!writeXmlToDocTable(bis, timestamp)) {
				bis.close();
				return false;
				
			}
			bis.close();
		} catch(Exception e) {
			e.printStackTrace();
			Log.i(TAG,"<<<PDFDownloadservice.processXmlFile Exception !!!: " + pdfXmlUrl);
			return false;
		}

		Log.i(TAG,"<<<PDFDownloadservice.processXmlFile OK !!!: " + pdfXmlUrl);
		return true;
	}
	
	/**
	 * Only the first "record" element is read; do__typ picks which fields are taken, and types 83,
	 * 85 and 86 also add a favoritenfiles row before the document is merged.
	 */
	@SuppressLint("SimpleDateFormat") 
	private boolean writeXmlToDocTable(InputStream in, String timestamp) {
		MasterDatabaseHelper mdh = AccountManager.getInstance().getDatabaseHelper();
		String tagname = "record";
		
		// These defaults stay for every type but 1; votext and voname stay null unless the type is
		// 2 or 3.
		String sidat = "0";
		String sitext = "N/A";
		String siname = "N/A";
		String votext = null;
		String voname = null;
		String status = "0";
		boolean deleted = false;

		// Local time when the metadata was stored, for example "2020-01-31 14:05:09".
		String downloadDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Calendar.getInstance().getTime());
		
		DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
		DocumentBuilder builder;
		try {
			builder = docFactory.newDocumentBuilder();
		
			Document doc = builder.parse(in);
    	 
			NodeList recordList = doc.getElementsByTagName(tagname);
    	 
			// With no "record" element item(0) returns null, the next line throws, and the method
			// returns false.
			Node node = recordList.item(0);
			Element element = (Element)node;

			// Parsed as int, so a number beyond int range throws NumberFormatException and the
			// method returns false.
			long donr = Integer.parseInt(element.getElementsByTagName("donr").item(0).getTextContent());
			String doname = element.getElementsByTagName("doname").item(0).getTextContent();
			int do__typ = Integer.parseInt(element.getElementsByTagName("do__typ").item(0).getTextContent());

			if (do__typ == 1) {
				sitext = element.getElementsByTagName("sitext").item(0).getTextContent();
				siname = element.getElementsByTagName("siname").item(0).getTextContent();
				sidat = element.getElementsByTagName("sidat").item(0).getTextContent();
			} else if (do__typ == 2) {
				// Type 2 stores its agtext and agname in the same vo fields as type 3.
				votext = element.getElementsByTagName("agtext").item(0).getTextContent();
				voname = element.getElementsByTagName("agname").item(0).getTextContent();
				
			} else if (do__typ ==  3) {
				votext = element.getElementsByTagName("votext").item(0).getTextContent();
				voname = element.getElementsByTagName("voname").item(0).getTextContent();
			} else if (do__typ == 83) {
				
				/* first find out the highest number of favorites_table */
				String SEL_FAV_DOC_HOECHSTE_NUMMER = "SELECT nr FROM favoritenfiles ORDER BY nr asc;";
				// Rows come in ascending order, so the last assignment wins: with nr 1, 2 and 5
				// the field becomes 6.
				Cursor cur_fav = mdh.getRawData(SEL_FAV_DOC_HOECHSTE_NUMMER,null);
				
				/*next follows the latest value of FavDocHoechsteNummerXML before table update = current value of FavDocHoechsteNummerXML+1*/
				if(cur_fav.moveToFirst()) {
					do {
						FavDocHoechsteNummerXML = cur_fav.getInt(0)+1;
					} while(cur_fav.moveToNext());
				}
				cur_fav.close();
				
				/*Favorites_table is now completed with the last entry although entered records have been entered with lower value nr*/
				String INS_FAV_DOC = "INSERT INTO favoritenfiles (nr,identifier,diridentifier,fallbackname)" +
				                     "VALUES('" + FavDocHoechsteNummerXML + "','" + donr + "','0','TEST');";
				// The three favorite types differ only in diridentifier: 83 writes '0', 85 writes
				// '2', 86 writes '1'.
				mdh.executeSql(INS_FAV_DOC);
			} else if (do__typ == 85) {
				
				/* first find out the highest number of favorites_table */
				String SEL_FAV_DOC_HOECHSTE_NUMMER = "SELECT nr FROM favoritenfiles ORDER BY nr asc;";
				Cursor cur_fav = mdh.getRawData(SEL_FAV_DOC_HOECHSTE_NUMMER,null);
				
				/*next follows the latest value of FavDocHoechsteNummerXML before table update = current value of FavDocHoechsteNummerXML+1*/
				if(cur_fav.moveToFirst()) {
					do {
						FavDocHoechsteNummerXML = cur_fav.getInt(0)+1;
					} while(cur_fav.moveToNext());
				}
				cur_fav.close();
				
				/*Favorites_table is now completed with the last entry although entered records have been entered with lower value nr*/
				String INS_FAV_DOC = "INSERT INTO favoritenfiles (nr,identifier,diridentifier,fallbackname)" +
				"VALUES('" + FavDocHoechsteNummerXML + "','" + donr + "','2','TEST');";
				mdh.executeSql(INS_FAV_DOC);
			} else if (do__typ == 86) {
				
				/* first find out the highest number of favorites_table */
				String SEL_FAV_DOC_HOECHSTE_NUMMER = "SELECT nr FROM favoritenfiles ORDER BY nr asc;";
				Cursor cur_fav = mdh.getRawData(SEL_FAV_DOC_HOECHSTE_NUMMER,null);
				
				/*next follows the latest value of FavDocHoechsteNummerXML before table update = current value of FavDocHoechsteNummerXML+1*/
				if(cur_fav.moveToFirst()) {
					do {
						FavDocHoechsteNummerXML = cur_fav.getInt(0)+1;
					} while(cur_fav.moveToNext());
				}
				cur_fav.close();
				
				/*Favorites_table is now completed with the last entry although entered records have been entered with lower value nr*/
				String INS_FAV_DOC = "INSERT INTO favoritenfiles (nr,identifier,diridentifier,fallbackname)" +
				"VALUES('" + FavDocHoechsteNummerXML + "','" + donr + "','1','TEST');";
				mdh.executeSql(INS_FAV_DOC);
			}

			// doname fills three of the name arguments; status "0" and deleted false are fixed for
			// every stored record.
			de.belnefen.android.mandatos.database.Document document = new de.belnefen.android.mandatos.database.Document(donr, doname, doname, do__typ, doname, sidat, siname, sitext, timestamp, voname, votext, status, downloadDate, deleted);
			mdh.merge(document);
		
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	 }	
}
