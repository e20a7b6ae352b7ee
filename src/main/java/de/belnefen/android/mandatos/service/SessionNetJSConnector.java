/*
 * Bridges a WebView page to the app's download and calendar features and keeps a table of document
 * download jobs. The page calls the JavascriptInterface methods with link URLs, and those methods
 * pull ids and timestamps from the links. They then start XmlDownloadService with intents, add or
 * update rows in main.jobs through insertJobData, or ask getDocumentDownloadStatus for a code from
 * 0 to 32 that picks a "raw:" icon name. sendResource turns such a "raw:" name back into a
 * response streamed from the app's raw resources. The static mContext is set by the constructor,
 * so one instance must exist before the static methods that start services or create appointments
 * run.
 */
package de.belnefen.android.mandatos.service;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.text.format.DateUtils;
import android.util.Log;
import android.webkit.WebResourceResponse;

import de.belnefen.android.mandatos.DeviceAccessManager;
import de.belnefen.android.mandatos.Mandatos;
import de.belnefen.android.mandatos.SessionNetFragment;
import de.belnefen.android.mandatos.account.AccountManager;
import de.belnefen.android.mandatos.database.MasterDatabaseHelper;
import de.belnefen.android.mandatos.profile.ProfileManager;
import de.belnefen.android.mandatos.util.WebViewUtil;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Map;


/**
 * Silences the lint check on SimpleDateFormat built without an explicit Locale, as done in
 * addCalenderData.
 */
@SuppressLint("SimpleDateFormat")
public class SessionNetJSConnector {
    private static final String TAG = SessionNetJSConnector.class.getSimpleName();

    /**
     * Static, so every instance shares it and the latest constructor call wins; addCalenderData
     * and startSessionDownloadOnClick read it although they are static.
     */
    static Context mContext;
    
	public SessionNetJSConnector( final Context context) {
		mContext = context;
	}

	@android.webkit.JavascriptInterface
	public String getDocumentIconURL(String mandatosUrl) {		
		// The status code defaults to 0 and the icon to "raw:pdf.gif", so a bad URI or a code
		// outside 0 to 32 still yields that icon.
		int refVal = 0;
		String imgsrc = "raw:pdf.gif";
		try {
			URI uri = new URI(mandatosUrl);
            // The id parameter must be present and numeric for Integer.parseInt to succeed.
            Map<String, String> parameters = WebViewUtil.parseParameters(uri.getSchemeSpecificPart());
            int pdfId = Integer.parseInt(parameters.get("id"));
            String jobTimestamp = parameters.get("timestamp");
            jobTimestamp = jobTimestamp.replace("T", " ");
			// The code packs favourite, annotation, local copy and note origin into one number.
			// For example, a favourite, annotated document whose notes give "12" gets 29 and the
			// icon "raw:pdf_local_version_favorit_person_gruppe.png".
			refVal = getDocumentDownloadStatus(pdfId);
		if ( refVal == 0 ) {
			imgsrc = "raw:pdf.gif";
		} else if ( refVal == 1 ) { 			
			imgsrc = "raw:pdf_local_neu.png";
		} else if ( refVal == 2 ) { 			
			imgsrc = "raw:pdf_version_neu.png";
		} else if ( refVal == 3 ) { 			
			imgsrc = "raw:pdf_version_favorit_neu.png";
		} else if ( refVal == 4 ) { 			
			imgsrc = "raw:pdf_local_favorit_neu.png";
		} else if ( refVal == 5 ) { 			
			imgsrc = "raw:pdf_local_notiz_person.png";            	
		} else if ( refVal == 6 ) { 			
			imgsrc = "raw:pdf_local_notiz_gruppe.png";
		} else if ( refVal == 7 ) { 			
			imgsrc = "raw:pdf_local_notiz_persongruppe.png";
		} else if ( refVal == 8 ) { 			
			imgsrc = "raw:pdf_local_notiz_person_gruppe.png";
		} else if ( refVal == 9 ) { 			
			imgsrc = "raw:pdf_local_notiz_person_persongruppe.png";
		} else if ( refVal == 10 ) { 			
			imgsrc = "raw:pdf_local_notiz_gruppe_persongruppe.png";
		} else if ( refVal == 11 ) { 			
			imgsrc = "raw:pdf_local_notiz_person_gruppe_persongruppe.png";
		} else if ( refVal == 12 ) { 			
			imgsrc = "raw:pdf_local_favorit_person.png";			
		} else if ( refVal == 13 ) { 			
			imgsrc = "raw:pdf_local_favorit_gruppe.png";
		} else if ( refVal == 14 ) { 			
			imgsrc = "raw:pdf_local_favorit_persongruppe.png";
		} else if ( refVal == 15 ) { 			
			imgsrc = "raw:pdf_local_favorit_person_gruppe.png";
		} else if ( refVal == 16 ) { 			
			imgsrc = "raw:pdf_local_favorit_person_persongruppe.png";
		} else if ( refVal == 17 ) { 			
			imgsrc = "raw:pdf_local_favorit_gruppe_persongruppe.png";
		} else if ( refVal == 18 ) { 			
			imgsrc = "raw:pdf_local_favorit_person_gruppe_persongruppe.png";
		} else if ( refVal == 19 ) { 			
			imgsrc = "raw:pdf_local_version_person.png";			
		} else if ( refVal == 20 ) { 			
			imgsrc = "raw:pdf_local_version_gruppe.png";
		} else if ( refVal == 21 ) { 			
			imgsrc = "raw:pdf_local_version_persongruppe.png";
		} else if ( refVal == 22 ) { 			
			imgsrc = "raw:pdf_local_version_person_gruppe.png";
		} else if ( refVal == 23 ) { 			
			imgsrc = "raw:pdf_local_version_person_persongruppe.png";
		} else if ( refVal == 24 ) { 			
			imgsrc = "raw:pdf_local_version_gruppe_persongruppe.png";
		} else if ( refVal == 25 ) { 			
			imgsrc = "raw:pdf_local_version_person_gruppe_persongruppe.png";
		} else if ( refVal == 26 ) { 			
			imgsrc = "raw:pdf_local_version_favorit_person.png";			
		} else if ( refVal == 27 ) { 			
			imgsrc = "raw:pdf_local_version_favorit_gruppe.png";
		} else if ( refVal == 28 ) { 			
			imgsrc = "raw:pdf_local_version_favorit_persongruppe.png";
		} else if ( refVal == 29 ) { 			
			imgsrc = "raw:pdf_local_version_favorit_person_gruppe.png";
		} else if ( refVal == 30 ) { 			
			imgsrc = "raw:pdf_local_version_favorit_person_persongruppe.png";
		} else if ( refVal == 31 ) { 			
			imgsrc = "raw:pdf_local_version_favorit_gruppe_persongruppe.png";
		} else if ( refVal == 32 ) { 			
			imgsrc = "raw:pdf_local_version_favorit_person_gruppe_persongruppe.png";
		}
		} catch (URISyntaxException e) {
			e.printStackTrace();
		}
		return imgsrc;
	}

	@android.webkit.JavascriptInterface
	public void downloadSessionXML(String sessionXMLUrl) {
		Log.i(TAG, "XML to download "+sessionXMLUrl);
		try {
			URI xmlUri = new URI(sessionXMLUrl);
        	Map<String, String> xmlParameters = WebViewUtil.parseParameters(xmlUri.getSchemeSpecificPart());

        	int xmlId =  Integer.parseInt(xmlParameters.get("id"));
        	Log.i(TAG, "XML Id is :: "+xmlId);
        	// This timestamp is only logged and never reaches the intent.
        	String timestamp = xmlParameters.get("yyyy")+"-"+xmlParameters.get("mm")+"-"+"01 00:00:00";
        	Log.i(TAG, "XML timestamp generated is :: "+timestamp);
        	Intent intent = new Intent(mContext, XmlDownloadService.class);
        	intent.putExtra("SESSION_NAME", sessionXMLUrl);
            intent.putExtra("CALL_METHOD", "AUTOMATIC");
            intent.putExtra("SESSION_NUMBER", 0);
            // XML_NAME is the yyyy value followed directly by the mm value, with no separator.
            intent.putExtra("XML_NAME", xmlParameters.get("yyyy")+xmlParameters.get("mm"));
            // The full link goes in as SESSION_NAME, and SESSION_NUMBER is 0 because this
            // automatic path has no __ksinr value.
            mContext.startService(intent);
		} catch (URISyntaxException xmlE) {
			xmlE.printStackTrace();
		}
		
	}

	@android.webkit.JavascriptInterface
	public void addDocumentToDownloadQueue(String mandatosUrl) {
		try {
			URI uri = new URI(mandatosUrl);
            Map<String, String> parameters = WebViewUtil.parseParameters(uri.getSchemeSpecificPart());
            int id = Integer.parseInt(parameters.get("id"));
			// A priority of -1 sends insertJobData into its non-zero branch, which inserts only
			// when no job for this document has the same or a later timestamp.
			int priority = -1;
            String timestamp = parameters.get("timestamp");
            // Replacing the ISO "T" gives the "YYYY-MM-DD HH:MM:SS" form that insertJobData passes
            // to SQLite datetime().
            timestamp = timestamp.replace("T", " ");
			insertJobData(id, timestamp, priority);
		} catch (URISyntaxException e) {
			e.printStackTrace();
		}
	}

	@android.webkit.JavascriptInterface
	public static void addCalenderData(String calenderParameters,int priority) {
		// Runs only when the ics preference is on or the caller passes priority 0, so priority 0
		// bypasses the preference.
		if(Mandatos.pref_ics_info || priority == 0){
		Map<String, String> parameters;
		try {
			parameters = WebViewUtil.parseParameters(URLDecoder.decode(calenderParameters, "utf-8"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return;
		}
    	// Removing "T" turns a value such as yyyyMMddTHHmmss into the "yyyyMMdd HHmmss" pattern
    	// that sdf parses.
    	String dtStart = parameters.get("dstart").replace("T", " ");
    	String dtEnd = parameters.get("dend").replace("T", " ");
    	String location = parameters.get("location");
    	String subject = parameters.get("text");
    	
    	Calendar startCal = Calendar.getInstance();
    	Calendar endCal = Calendar.getInstance();
    	// With no time zone set, the parsed times are read in the device's default zone.
    	SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd HHmmss");
    	
    	try {
			startCal.setTime(sdf.parse(dtStart));
	    	long startTime = startCal.getTimeInMillis();
			endCal.setTime(sdf.parse(dtEnd));
	    	long endTime = endCal.getTimeInMillis();
	    	DateFormat df = new SimpleDateFormat("yyyyMMdd HHmmss");
	    	Calendar cal = Calendar.getInstance();
	    	cal.setTimeInMillis(startTime);
	    	// This line and the minute count below only print to standard output; the appointment
	    	// uses startTime and endTime alone.
	    	System.out.println("Milliseconds to Date using Calendar:" + df.format(cal.getTime()));
	    	
	    	// For example, a start at 09:00 and an end at 10:30 differ by 5,400,000 ms, which
	    	// gives 90 minutes.
	    	long diffInMinutes = (endCal.getTimeInMillis()-startCal.getTimeInMillis())/DateUtils.MINUTE_IN_MILLIS; 
	    	System.out.println(diffInMinutes + " minutes");
	    	DeviceAccessManager deviceaccessmanager = new DeviceAccessManager(mContext);
	    	// Any "+" left in subject and location is shown as a space in the appointment.
	    	deviceaccessmanager.createAppointment(subject.replace("+"," "), location.replace("+"," "),startTime ,endTime);

		} catch (ParseException e) {
			// When either date does not parse, no appointment is created.
			e.printStackTrace();
		}
		}
	}
	
	@android.webkit.JavascriptInterface
	public static void sessionDownloadOnClick(String sessionlink ) {
		Log.i("SessionNetJSConnector", "sessionDownloadOnClick");
		// The script waits for document ready, finds every anchor whose href starts with
		// sessionlink, and passes each anchor's text to SessionNetApp.startSessionDownloadOnClick.
		// The link is embedded through toJsString so that quotes in it cannot end the string
		// literal.
		String linkScript = "javascript:$(document).ready(function() {"
				+ "  var sessionlink = " + toJsString(sessionlink) + ";"
				+ "  $( \"a\").filter(function() { return ($(this).attr('href') || '').indexOf(sessionlink) === 0; }).each(  function( intIndex ) {"
				+ "  var linktext = $(this).text();"
				+ "  SessionNetApp.startSessionDownloadOnClick( sessionlink, linktext );"
				+ "  });  }); ";
		SessionNetFragment.mWebView.loadUrl(linkScript);
		
	}

	@android.webkit.JavascriptInterface
	public static void startSessionDownloadOnClick(String sessionUrl , String sessionLink) {
		// Everything after the last "?" is parsed, so the session link must carry a numeric
		// __ksinr parameter.
		String urlToParse = sessionUrl.substring(sessionUrl.lastIndexOf("?") + 1);
		Map<String, String> parameters = WebViewUtil.parseParameters(urlToParse);
		int sinr = Integer.parseInt( parameters.get("__ksinr") );
		
		int len = sessionLink.length();
		// Keeps at most the first ten characters, the length of a dd.MM.yyyy prefix; a shorter
		// text is used whole.
		if ( len > 10 ) { len = 10; }
		String dateText = sessionLink.substring(0, len);
		int firstPos = dateText.indexOf(".");
		int lastPos = dateText.lastIndexOf(".");
		String sessionXMLUrl = "";
		// A text with fewer than two dots holds no date: no download is started for it.
		if ( -1 != firstPos && firstPos != lastPos ) {
			// The month is whatever lies between the first and last dot and the year is everything
			// after the last dot. For a dd.MM.yyyy prefix, mm is MM and yyyy is yyyy.
			String mm = dateText.substring(dateText.indexOf(".")+1 , dateText.lastIndexOf(".") );
			String yyyy = dateText.substring(dateText.lastIndexOf(".")+1 );
			sessionXMLUrl = "id=" + sinr + "&type=tm&yyyy=" + yyyy + "&mm=" + mm;

        	Intent intent = new Intent(mContext, XmlDownloadService.class);
        	intent.putExtra("SESSION_NAME", sessionXMLUrl);
            // Unlike downloadSessionXML, this path sends the real session number and no XML_NAME
            // extra.
            intent.putExtra("CALL_METHOD", "MANUAL");
            intent.putExtra("SESSION_NUMBER", sinr);
            mContext.startService(intent);
		}
	}
	public static WebResourceResponse sendResource(Context context, String url) {
String mimeType;
// The MIME type comes from the extension alone. Files ending .htm and .html are also served as
// XHTML, and unknown extensions fall back to text/plain.
if (url.endsWith(".js")) {
mimeType = "application/javascript";
} else if (url.endsWith(".css")) {
mimeType = "text/css";
} else if (url.endsWith(".pdf")) {
mimeType = "application/pdf";
} else if (url.endsWith(".gif")) {
mimeType = "image/gif";
} else if (url.endsWith(".png")) {
mimeType = "image/png";
} else if (url.endsWith(".jpg") || url.endsWith(".jpeg")) {
mimeType = "image/jpeg";
} else if (url.endsWith(".htm") || url.endsWith(".html") || url.endsWith(".xhtml")) {
mimeType = "application/xhtml+xml";
} else if (url.endsWith(".xml")) {
mimeType = "application/xml";
} else {
mimeType = "text/plain";
}
// Removes the "raw:" prefix and everything from the first dot onward. For example,
// "raw:pdf_local_neu.png" becomes "pdf_local_neu" and "a.b.c" becomes "a".
String resName = url.replaceFirst("^raw:", "").replaceFirst("\\..+$", "");
// getIdentifier returns 0 when no raw resource has that name, and openRawResource then throws
// Resources.NotFoundException.
int resource = context.getResources().getIdentifier(resName , "raw", context.getPackageName());
return new WebResourceResponse(mimeType , "UTF-8" , context.getResources().openRawResource(resource));
}

	// Writes the value as a single-quoted JavaScript string literal
	private static String toJsString(String value) {
		String text = String.valueOf(value);
		StringBuilder sb = new StringBuilder("'");
		for (char c : text.toCharArray()) {
			if (c < 128 && Character.isLetterOrDigit(c)) {
				sb.append(c);
			} else {
				sb.append(String.format("\\u%04x", (int) c));
			}
		}
		return sb.append('\'').toString();
	}

	// Doubles single quotes so the value can sit inside an SQL string literal
	private static String escapeSql(String value) {
		return value == null ? null : value.replace("'", "''");
	}

	/**
	 * Returns true when it inserted or updated a job row for handler 2 and the current profile,
	 * otherwise false. Priority 0 queues unconditionally when the local file is absent or the
	 * document is marked deleted. In the remaining case it re-arms an existing pending job or adds
	 * a new one unless a completed job exists. Any other priority adds a job only when no job has
	 * an equal or later timestamp.
	 */
	public static boolean insertJobData(final int docId, String timestamp, final int priority ) {
int refVal = 0;
// Timestamp and profile are escaped because both are placed inside single-quoted SQL literals.
timestamp = escapeSql(timestamp);
MasterDatabaseHelper mdh = AccountManager.getInstance().getDatabaseHelper();
String profile = escapeSql(ProfileManager.getInstance().getCurrentProfileName());
if (priority == 0) {		
String filename =  docId + ".pdf";
// The local copy is looked for as <docId>.pdf directly in the current profile's home directory.
File pdfFile = new File(ProfileManager.getInstance().getProfileHome() + "/" + filename);			

if (pdfFile.exists()==false) {
	
	final String RE_DOWNLOAD_DEL_DOC = 
			" INSERT INTO main.jobs  (profile, handlerid, documentid, status, priority, timestamp)  VALUES ( '" 
					+ profile + "'"
					+ ",2" + "," + docId + "," +  "0" + "," + priority + ",'" + timestamp +"');";
	mdh.executeSql(RE_DOWNLOAD_DEL_DOC);
	refVal = 1;
} else {
	
// Returns false only when MandatosDb.documents holds a row with this id and timestamp whose
// deleted flag is 1.
boolean notDeleted = docNotDeleted(docId , timestamp);
if (notDeleted == false) {
	
final String RE_DOWNLOAD_DEL_DOC = 
" INSERT INTO main.jobs  (profile, handlerid, documentid, status, priority, timestamp)  VALUES ( '" 
		+ profile + "'"
		+ ",2" + "," + docId + "," +  "0" + "," + priority + ",'" + timestamp +"');";
mdh.executeSql(RE_DOWNLOAD_DEL_DOC);
refVal = 1;
} else {

		final String SEL_CHK_FOR_DOC_EXST = 
				" SELECT *"
				+ "  FROM main.jobs "
				+ " WHERE profile = '" + profile + "' AND handlerid = 2 AND documentid = " + docId 
				+ " AND status IN (0,1) AND timestamp =  Datetime('" + timestamp + "');";

		Cursor cr = mdh.getRawData(SEL_CHK_FOR_DOC_EXST, null);
		// Exactly one matching job with status 0 or 1 is updated. Zero or several matches fall
		// through to the insert check below.
		if(cr.getCount() == 1) {			
			final String UPD_PRIORITY_OF_DOC = 
					" UPDATE main.jobs "
					+ " SET priority = "  + priority + "," + "\t" +"   status = 0"
					+ " WHERE profile = '" + profile + "' AND handlerid = 2 AND documentid = " + docId 
					+ " AND status IN (0,1) AND timestamp =  Datetime('" + timestamp + "');";
			mdh.executeSql(UPD_PRIORITY_OF_DOC);
			refVal = 1;		
		} else {
			
			final String SEL_IF_DOC_EXST = 
				" SELECT *" + "  FROM main.jobs " + " WHERE profile = '" + profile + "' AND handlerid = 2 AND documentid = " + docId 
						+ " AND status = 4 AND timestamp =  Datetime('" + timestamp + "');";
		Cursor cr_sel = mdh.getRawData(SEL_IF_DOC_EXST, null);
		// A job with status 4 and the same timestamp blocks the insert. downloadCompleted treats
		// status 4 as completed.
		if (cr_sel.getCount() == 0) {
		final String DOWNLOAD_DOC_ON_CLICK = 
				" INSERT INTO main.jobs "
				+ " (profile, handlerid, documentid, status, priority, timestamp) "
				+ " VALUES ( '"+ profile + "'"
				+ ",2" + "," + docId + "," +  "0" + "," + priority + ",'" + timestamp +"');";
		mdh.executeSql(DOWNLOAD_DOC_ON_CLICK);	
		refVal = 1;
		}
		cr_sel.close();
}
		cr.close();
}
}
} else {	
	
final String SEL_CHK_FOR_NEW_DOC = 
	" SELECT *"
	+ "  FROM main.jobs "
	+ " WHERE profile = '" + profile + "' AND handlerid = 2 AND documentid = " + docId 
	+ " AND timestamp >= datetime('" + timestamp + "');";
	Cursor cr = mdh.getRawData(SEL_CHK_FOR_NEW_DOC, null);
	
	if (cr.getCount() == 0) {
		final String INS_NEW_DOCS_FOR_DOWNLOAD = 
			" INSERT INTO main.jobs "
			+ " (profile, handlerid, documentid, status, priority, timestamp) "
			+ " VALUES ( '"+ profile + "'"
			+ ",2" + "," + docId + "," +  "0" + "," + priority + ",'" + timestamp +"');";
		mdh.executeSql(INS_NEW_DOCS_FOR_DOWNLOAD);		
		refVal = 1;
	}
	cr.close();
}	
return ((refVal == 1)?true:false);		
}

/**
 * Returns true when the current profile has at least one job with handler 2 in status 0; only the
 * row count is used.
 */
public static boolean documentsToDownload() {

MasterDatabaseHelper mdh = AccountManager.getInstance().getDatabaseHelper();
boolean retVal = false;
final String SEL_CHK_FOR_DOC_TO_DONWLOAD = 
	" SELECT documentid, timestamp"
	+ "  FROM main.jobs "
	+ " WHERE profile = '" + escapeSql(ProfileManager.getInstance().getCurrentProfileName()) + "' AND handlerid = 2 AND status =  0;";
Cursor cur_jobs = mdh.getRawData(SEL_CHK_FOR_DOC_TO_DONWLOAD, null);
if ( cur_jobs.getCount() > 0 ) { retVal = true; }
cur_jobs.close();	
return retVal;
}

/**
 * Builds the icon code in four bands. Annotated documents get 3 and 26 to 32 if favourite,
 * otherwise 2 and 19 to 25. Unannotated documents with deleted 0 get 4 and 12 to 18 if favourite,
 * otherwise 1 and 5 to 11. Within a band the note codes 0, 1, 2, 3, 12, 13, 23 and 123 take the
 * values in that order.
 */
public static int getDocumentDownloadStatus(int pdfId) {

String regValNotiz = getDocumentNotizStatus(pdfId);

MasterDatabaseHelper mdh = AccountManager.getInstance().getDatabaseHelper();
int refValFav = 0;
int retVal = 0;
final String SEL_IS_FAV = 
	" SELECT nr,diridentifier"
	+ " FROM favoritenfiles"
	+ " WHERE identifier = " + pdfId 
	+ ";";
Cursor cur_is_doc_fav = mdh.getRawData(SEL_IS_FAV, null);
if ( cur_is_doc_fav.moveToFirst() ) {
// Only the first favoritenfiles row is read, and it counts as a favourite when diridentifier,
// column 1, exceeds 2.
if ( cur_is_doc_fav.getInt(1) > 2 ) { refValFav = 1; }
} 
cur_is_doc_fav.close();

final String CHK_IF_DOC_ANNOTED = 
	" SELECT *"
	+ "  FROM MandatosDb.annotations"
	+ "  WHERE documentid = " + pdfId + "\t AND docdeleted = 0\t";
Cursor cur_anno = mdh.getRawData(CHK_IF_DOC_ANNOTED, null);
if ( cur_anno.moveToFirst() ) {
	if ( refValFav == 1 ) {
		if ( regValNotiz.equals("0")){ retVal = 3; } 
		else if ( regValNotiz.equals("1") ) { retVal = 26; }
		else if ( regValNotiz.equals("2") ) { retVal = 27; }	
		else if ( regValNotiz.equals("3") ) { retVal = 28; }
		else if ( regValNotiz.equals("12") ) { retVal = 29; }	
		else if ( regValNotiz.equals("13") ) { retVal = 30; }
		else if ( regValNotiz.equals("23") ) { retVal = 31; }	
		else if ( regValNotiz.equals("123") ){ retVal = 32; }
	} else {
		if ( regValNotiz.equals("0")){ retVal = 2; } 
		else if ( regValNotiz.equals("1") ) { retVal = 19; }
		else if ( regValNotiz.equals("2") ) { retVal = 20; }	
		else if ( regValNotiz.equals("3") ) { retVal = 21; }
		else if ( regValNotiz.equals("12") ) { retVal = 22; }	
		else if ( regValNotiz.equals("13") ) { retVal = 23; }
		else if ( regValNotiz.equals("23") ) { retVal = 24; }	
		else if ( regValNotiz.equals("123") ){ retVal = 25; }		
	}
}
cur_anno.close();

// Also reached when an annotated document has a note code outside the eight known ones, since
// retVal is still 0 then.
if (retVal == 0){
final String CHK_DOC_DOWNLOAD_STATUS = 
	" SELECT deleted"
	+ "  FROM MandatosDb.documents"
	+ "  WHERE id = " + pdfId + ";";
Cursor cur_stat = mdh.getRawData(CHK_DOC_DOWNLOAD_STATUS, null);
if (cur_stat.moveToFirst()) {
	int stat = cur_stat.getInt(0);	
	cur_stat.close();	
	// A deleted document or a missing documents row leaves the code at 0, the plain icon.
	if(stat == 1) {
		retVal = 0;
	}
	else if( stat == 0) {
		if ( refValFav == 1 ) {
			if ( regValNotiz.equals("0")){ retVal = 4; } 
			else if ( regValNotiz.equals("1") ) { retVal = 12; }
			else if ( regValNotiz.equals("2") ) { retVal = 13; }	
			else if ( regValNotiz.equals("3") ) { retVal = 14; }
			else if ( regValNotiz.equals("12") ) { retVal = 15; }	
			else if ( regValNotiz.equals("13") ) { retVal = 16; }
			else if ( regValNotiz.equals("23") ) { retVal = 17; }	
			else if ( regValNotiz.equals("123") ){ retVal = 18; }
		} else {
			if ( regValNotiz.equals("0")){ retVal = 1; } 
			else if ( regValNotiz.equals("1") ) { retVal = 5; }
			else if ( regValNotiz.equals("2") ) { retVal = 6; }	
			else if ( regValNotiz.equals("3") ) { retVal = 7; }
			else if ( regValNotiz.equals("12") ) { retVal = 8; }	
			else if ( regValNotiz.equals("13") ) { retVal = 9; }
			else if ( regValNotiz.equals("23") ) { retVal = 10; }	
			else if ( regValNotiz.equals("123") ){ retVal = 11; }		
		}
	}
} else {
	// Each path closes cur_stat exactly once: the found path closes it at the read above.
	cur_stat.close();	
}
}

return retVal;
}


private static boolean docNotDeleted(int pdfId,String timestamp) {
	MasterDatabaseHelper mdh = AccountManager.getInstance().getDatabaseHelper();
	int docdelstat = 0;
	boolean refVal = false;
	final String CHK_DOC_DEL_STATUS = 
		" SELECT deleted  "
      + "  FROM MandatosDb.documents  "
      + "  WHERE id = " + pdfId + "   " 
      +"  AND timestamp = datetime('" + timestamp + "');";
	Cursor cur_stat = mdh.getRawData(CHK_DOC_DEL_STATUS, null);	
	// A missing row leaves docdelstat at 0, so an unknown document counts as not deleted.
	if (cur_stat.moveToFirst()) { docdelstat = cur_stat.getInt(0); }
	cur_stat.close();
	if ( docdelstat != 1 ) {
		refVal = true;	
	}	
	return  refVal;	
}

/**
 * Status 2 marks a running download; any such job of the current profile for this document gives
 * true.
 */
public static boolean downloadInProgress( int id) {
MasterDatabaseHelper mdh = AccountManager.getInstance().getDatabaseHelper();
boolean retVal = false;
final String CHK_IF_DOWNLOAD_IN_PROGRESS = 
	" SELECT documentid, timestamp"
	+ "  FROM main.jobs"
	+ "  WHERE profile = '" + escapeSql(ProfileManager.getInstance().getCurrentProfileName()) + "' AND documentid = " + id 
	+ " AND handlerid = 2 AND status = 2;";
Cursor cur_jobs = mdh.getRawData(CHK_IF_DOWNLOAD_IN_PROGRESS, null);
if ( cur_jobs.getCount() > 0 ) { retVal = true; }
cur_jobs.close();
return retVal;
}

/**
 * Status 4 marks a finished download; any row counts, whatever its timestamp.
 */
public static boolean downloadCompleted( int id) {
MasterDatabaseHelper mdh = AccountManager.getInstance().getDatabaseHelper();
boolean retVal = false;
final String CHK_IF_DOWNLOAD_COMPLETED = 
	" SELECT *"
	+ "  FROM main.jobs"
	+ "  WHERE profile = '" + escapeSql(ProfileManager.getInstance().getCurrentProfileName()) + "' AND documentid = " + id 
	+ " AND handlerid = 2 AND status = 4;";
Cursor cur_jobs = mdh.getRawData(CHK_IF_DOWNLOAD_COMPLETED, null);
if ( cur_jobs.getCount() > 0 ) { retVal = true; }
cur_jobs.close();
return retVal;
}

/**
 * Builds a code from the herkunft values of the document's non-empty notes, joined in ascending
 * order, each once. For example, rows with 3, 1 and 1 give "13". With no such notes the result is "0".
 */
public static String getDocumentNotizStatus( final int pdfId ) {
	MasterDatabaseHelper mdh = AccountManager.getInstance().getDatabaseHelper();
	String pdfHerkunft = "";
	final String SEL_NOTIZEN_HERKUNFT_DOC =
	        "SELECT DISTINCT herkunft FROM notizen WHERE documentid = " + pdfId + " AND length(text)>0 ORDER BY herkunft asc;";
    Cursor cur_notiz_doc_herkunft = mdh.getRawData(SEL_NOTIZEN_HERKUNFT_DOC, null);
    if ( cur_notiz_doc_herkunft.moveToFirst() ) {
    	do { 
    		// Stops after three characters, so "123" is the longest code. Each herkunft counts once,
    		// so the codes are 0, 1, 2, 3, 12, 13, 23 and 123, each mapped to an icon.
    		if ( pdfHerkunft.length() == 3 ) { return pdfHerkunft; }
    		pdfHerkunft += cur_notiz_doc_herkunft.getString(0); 
    	} while ( cur_notiz_doc_herkunft.moveToNext() );
    	cur_notiz_doc_herkunft.close();	    		
    } else { pdfHerkunft = "0"; }
	return pdfHerkunft;
}

}
