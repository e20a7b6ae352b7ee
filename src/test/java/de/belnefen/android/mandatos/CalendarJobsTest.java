package de.belnefen.android.mandatos;

import static de.belnefen.android.mandatos.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.DetailedState;
import android.net.NetworkInfo.State;
import android.os.AsyncTask;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Events;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import com.sun.net.httpserver.HttpServer;

import de.belnefen.android.mandatos.account.AccountManager;
import de.belnefen.android.mandatos.offlineviewer.OfflineBrowserActivity;
import de.belnefen.android.mandatos.offlineviewer.OfflineJSConnector;
import de.belnefen.android.mandatos.profile.ProfileManager;
import de.belnefen.android.mandatos.qoppa.QPDFNotesActivity;
import de.belnefen.android.mandatos.service.SessionNetJSConnector;
import de.belnefen.android.mandatos.util.EncryptionUtil;

/** Issue 7: sessions, the calendar tab, offline session pages and the device calendar, from the app's start against the SessionNet stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CalendarJobsTest {

	/**
	 * Set anew before each test by start: the SessionNet tab's WebView and client, and the profile
	 * home where pages and documents are stored as files such as 101.htm and 1001.pdf.
	 */
	MainActivity main;
	WebView web;
	WebViewClient client;
	File home;

	@Before
	public void start() throws Exception {
		// startApp resets the app's statics and singletons first, so each test begins with an
		// empty account and profile.
		main = startApp();
		web = SessionNetFragment.mWebView;
		// Must come before load or page, which both fetch through this client.
		client = logInSessionNet();
		home = ProfileManager.getInstance().getProfileHome();
	}

	@Test
	public void sessionLinkAndPageScriptStoreSessionsAndPages() throws Exception {
		String cal = load("si0040.php");
		// Only session 102's link is taken here, so session 101 stays unstored until page runs.
		String link = find(cal, "href=\"(si0054.php\\?__ksinr=102)\"");
		// False lets the WebView go on; instead the client has posted a javascript: URL, checked
		// next, whose script reports the link's text.
		assertFalse(client.shouldOverrideUrlLoading(web, serverUrl() + link));
		assertTrue(shadowOf(web).getLastLoadedUrl().startsWith("javascript:"));
		// the injected script hands back the link's text, "dd.mm.yyyy Gremium"
		SessionNetJSConnector.startSessionDownloadOnClick(link, find(cal, "__ksinr=102\">([^<]*)<"));
		// Runs the download started by the call; afterwards only session 102 is stored, under its
		// agenda page to0040.
		runServices();
		assertEquals("to0040.php?__ksinr=102", value("SELECT filename FROM MandatosDB.sitzungs WHERE sinr = 102"));
		assertEquals("0", value("SELECT count(*) FROM MandatosDB.sitzungs WHERE sinr = 101"));
		// Stores the calendar's sessions through the page script path, so 101 is added and the
		// table holds 2 rows.
		page("si0040.php");
		assertEquals("2", value("SELECT count(*) FROM MandatosDB.sitzungs"));
		String saved = stored(101);
		// The stored page loads its scripts from raw: URLs and its document links are rewritten to
		// mandatos:id=… form.
		assertTrue(saved.contains("src=\"raw:jquery_2_0_3_min.js\"") && saved.contains("src=\"raw:localdocs.js\""));
		assertTrue(saved.contains("mandatos:id=1001&amp;timestamp="));
		// The file in the profile home is encrypted; only readDecrypted yields the rewritten text,
		// so the raw bytes don't contain it.
		assertFalse(new String(Files.readAllBytes(new File(home, "101.htm").toPath()), "ISO-8859-1").contains("mandatos:"));
	}

	@Test
	public void sessionLinkTextWithOneDotStartsNoDownload() throws Exception {
		// Drains the services started during start, so the null check below sees only what this
		// call starts.
		runServices();
		// Unlike the "dd.mm.yyyy Gremium" text a real link hands back, this text has a single dot,
		// and no download service is started.
		SessionNetJSConnector.startSessionDownloadOnClick("si0054.php?__ksinr=101", "Nr. 5 Rat");
		assertNull(shadowOf(application()).getNextStartedService());
	}

	@Test
	public void calendarTabShowsTheMonthsSessions() throws Exception {
		LocalDate next = LocalDate.now().plusMonths(1);
		// Stores this month's sessions, then next month's, so the calendar can switch between two
		// filled months.
		page("si0040.php");
		page("si0040.php?yy=" + next.getYear() + "&mm=" + next.getMonthValue());
		ListView list = showCalendar();
		// The list's parent holds the month title and the month and year buttons.
		View bar = (View) list.getParent();
		Calendar month = Calendar.getInstance();
		assertEquals(title(month), text(bar, R.id.textSelectedMonth));
		// rows joins each row's description with a trailing "|", so two rows give "a|b|".
		assertEquals("Öffentliche Sitzung des Rates|Sitzung des Bauausschusses|", rows(list));
		bar.findViewById(R.id.next).performClick();
		assertEquals("Sitzung des Finanzausschusses|Öffentliche Sitzung des Rates|", rows(list));
		// The second row of next month has no page released: the placeholder is shown and the
		// globe hidden.
		View unreleased = list.getAdapter().getView(1, null, list);
		assertEquals(View.VISIBLE, unreleased.findViewById(R.id.globus_platzhalter).getVisibility());
		assertEquals(View.GONE, unreleased.findViewById(R.id.ivGlobus).getVisibility());
		// nextYear moves one year on from the shown month, so month Y/M becomes Y+1/M+1 after the
		// earlier next, and the nextYear button then reads Y+2.
		bar.findViewById(R.id.nextYear).performClick();
		month.add(Calendar.MONTH, 1);
		month.add(Calendar.YEAR, 1);
		assertEquals(title(month), text(bar, R.id.textSelectedMonth));
		assertEquals(String.valueOf(month.get(Calendar.YEAR) + 1), text(bar, R.id.nextYear));
		// No sessions are stored that far ahead, so the list is empty.
		assertEquals("", rows(list));
		bar.findViewById(R.id.previousYear).performClick();
		bar.findViewById(R.id.previous).performClick();
		// Back one year and one month is the current month again, with its 2 sessions.
		assertEquals(2, list.getCount());
	}

	@Test
	public void tapSessionShowsPageAndItsDocuments() throws Exception {
		page("si0040.php");
		ListView list = showCalendar();
		// Tapping the first row starts OfflineBrowserActivity; next builds it so its static
		// WebView exists.
		list.performItemClick(list.getChildAt(0), 0, 0);
		next(OfflineBrowserActivity.class);
		WebView offline = OfflineBrowserActivity.mOfflineWebView;
		boolean[] confirmed = { false };
		// The callback records whether the dialog was confirmed or cancelled.
		JsResult result = new JsResult(r -> confirmed[0] = r.getResult());
		assertTrue(shadowOf(offline).getWebChromeClient().onJsAlert(offline, shadowOf(offline).getLastLoadedUrl(), "Hinweis", result));
		assertTrue(confirmed[0]); // an alert of the page is confirmed, so its script goes on
		// The viewer's last loaded URL is a file URI of the decrypted page, read back here.
		String html = new String(Files.readAllBytes(new File(URI.create(shadowOf(offline).getLastLoadedUrl())).toPath()), "ISO-8859-1");
		WebViewClient viewer = shadowOf(offline).getWebViewClient();
		assertEquals("application/javascript", viewer.shouldInterceptRequest(offline, "raw:localdocs.js").getMimeType());
		OfflineJSConnector script = (OfflineJSConnector) shadowOf(offline).getJavascriptInterface("HTMLViewer");
		// In the HTML attribute the link's "&" is written "&amp;", so it is unescaped to be used
		// as a URL.
		String doc = find(html, "\"(mandatos:id=1001[^\"]*)\"").replace("&amp;", "&");
		// Before download the document's icon is the plain PDF one.
		assertEquals("raw:pdf.gif", script.getIconfromOfflineURL(doc));
		assertEquals("image/gif", viewer.shouldInterceptRequest(offline, "raw:pdf.gif").getMimeType());
		// not yet downloaded: downloaded, then opened
		assertTrue(viewer.shouldOverrideUrlLoading(offline, doc));
		// The download service runs and opens the PDF, so QPDFNotesActivity is started with the
		// file name.
		runServices();
		assertEquals("1001.pdf", next(QPDFNotesActivity.class).getIntent().getStringExtra("PDF_FILENAME"));
		// Once downloaded, the same link gives the local icon and a second tap opens the PDF with
		// PDF_OPEN set to LocalSession.
		assertEquals("raw:pdf_local_neu.png", script.getIconfromOfflineURL(doc));
		assertTrue(viewer.shouldOverrideUrlLoading(offline, doc));
		assertEquals("LocalSession", next(QPDFNotesActivity.class).getIntent().getStringExtra("PDF_OPEN"));
	}

	@Test
	public void missingPageIsDownloadedAgainWhenOnline() throws Exception {
		page("si0040.php");
		// Without its stored page, tapping the session must fetch it again.
		assertTrue(new File(home, "101.htm").delete());
		ListView list = showCalendar();
		ConnectivityManager cm = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo mobile = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		// With mobile data disconnected, the tap shows the connectivity dialog instead of
		// downloading.
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, ShadowNetworkInfo.newInstance(DetailedState.DISCONNECTED, ConnectivityManager.TYPE_MOBILE, 0, false, State.DISCONNECTED));
		list.performItemClick(list.getChildAt(0), 0, 0);
		assertEquals(main.getString(R.string.redownload_session_pdf_connectivity_check),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// Restores the network info saved before, so the second tap is online.
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, mobile);
		list.performItemClick(list.getChildAt(0), 0, 0);
		// The page is downloaded in the background; the viewer is started only once it is stored.
		waitFor(() -> shadowOf(application()).peekNextStartedActivity() != null);
		next(OfflineBrowserActivity.class);
		assertTrue(stored(101).contains("mandatos:id=1001&amp;"));
	}

	@Test
	public void longPressDeletesPageAndDocumentsKeepingAnnotations() throws Exception {
		page("si0040.php");
		// On the SessionNet tab a mandatos: link is handled by the app, and returns true after
		// starting the document download.
		assertTrue(client.shouldOverrideUrlLoading(web, find(stored(101), "\"(mandatos:id=1001[^\"]*)\"").replace("&amp;", "&")));
		runServices();
		assertTrue(new File(home, "1001.pdf").exists());
		// An annotation on document 1001 whose row must survive the delete, only marked.
		AccountManager.getInstance().getDatabaseHelper().getWritableDatabase().execSQL(
				"INSERT INTO MandatosDB.annotations (name, documentid, page, data, uid) VALUES (?, ?, ?, ?, ?)", new Object[] { "Notiz", 1001, 1, "Rückfrage", "Text" });
		ListView list = showCalendar();
		// The long press puts the row into delete mode, showing its cal_delete button.
		assertTrue(list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0));
		list.getChildAt(0).findViewById(R.id.cal_delete).performClick();
		// Confirms the delete dialog; idle delivers the click and runServices runs the deletion.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		runServices();
		assertFalse(new File(home, "101.htm").exists() || new File(home, "1001.pdf").exists());
		// The annotation row stays with docdeleted set, and the session row stays with deleted
		// set.
		assertEquals("1", value("SELECT docdeleted FROM MandatosDB.annotations WHERE documentid = 1001"));
		assertEquals("1", value("SELECT deleted FROM MandatosDB.sitzungs WHERE sinr = 101"));
		ImageView globe = (ImageView) list.getAdapter().getView(0, null, list).findViewById(R.id.ivGlobus);
		// The row's globe now shows the deleted drawable.
		assertEquals(R.drawable.globus_delete, shadowOf(globe.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void yvcsLinkLeavesAnEventOfAnotherCalendarAlone() throws Exception {
		// The session page's calendar link; its dstart and dend values are local times in
		// yyyyMMdd'T'HHmmss form.
		String ics = find(load("si0054.php?__ksinr=101"), "href=\"(yvcs[^\"]*)\"").replace("&amp;", "&");
		SimpleDateFormat ical = new SimpleDateFormat("yyyyMMdd'T'HHmmss");
		// the user's own calendar has an event with the same start, end and title
		ContentValues privat = new ContentValues();
		privat.put(CalendarContract.Calendars.NAME, "Privat");
		// The calendar is created through the sync-adapter URI, as CalendarContract requires for
		// inserting calendars.
		long privatId = ContentUris.parseId(main.getContentResolver().insert(CalendarContract.Calendars.CONTENT_URI.buildUpon()
				.appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, "true").build(), privat));
		ContentValues event = new ContentValues();
		event.put(Events.CALENDAR_ID, privatId);
		event.put(Events.TITLE, "Rat der Stadt - Öffentliche Sitzung des Rates");
		event.put(Events.DTSTART, ical.parse(find(ics, "dstart=(\\w+)")).getTime());
		event.put(Events.DTEND, ical.parse(find(ics, "dend=(\\w+)")).getTime());
		event.put(Events.EVENT_TIMEZONE, "Europe/Berlin");
		main.getContentResolver().insert(Events.CONTENT_URI, event);
		assertTrue(client.shouldOverrideUrlLoading(web, serverUrl() + ics));
		// The link adds the app's own event beside the private one, which has the same start, end
		// and title and is left as it was.
		assertEquals(2, events().getCount());
		assertEquals(1, main.getContentResolver().query(Events.CONTENT_URI, null, Events.CALENDAR_ID + " = ?", new String[] { String.valueOf(privatId) }, null).getCount());
	}

	@Test
	public void localDownloadBeforeTheOfflineViewerWasOpenedOpensThePdf() throws Exception {
		page("si0040.php");
		assertTrue(client.shouldOverrideUrlLoading(web, find(stored(101), "\"(mandatos:id=1001[^\"]*)\"").replace("&amp;", "&")));
		runServices();
		// Drops the activities already started, so next sees only the one started by the
		// broadcast.
		shadowOf(application()).clearNextStartedActivities();
		OfflineBrowserActivity.mOfflineWebView = null; // the offline viewer was never opened
		// The broadcast the download sends for document 1001; idle below lets its receiver run.
		application().sendBroadcast(new Intent("de.belnefen.android.mandatos.offlineviewer.PDF_DOWNLOAD").putExtra("DOWNLOADED_PDF_ID", 1001));
		idle();
		assertEquals("1001.pdf", next(QPDFNotesActivity.class).getIntent().getStringExtra("PDF_FILENAME"));
	}

	@Test
	public void tapAfterLongPressInAMonthWithFewerSessionsOpensThePage() throws Exception {
		LocalDate next = LocalDate.now().plusMonths(1);
		page("si0040.php");
		// next month only the session whose agenda was tapped is stored
		String cal = load("si0040.php?yy=" + next.getYear() + "&mm=" + next.getMonthValue());
		// The agenda link of session 103; page scripts send agenda links with type si as well as
		// tm.
		String link = find(cal, "href=\"(to0040.php\\?__ksinr=103)\"");
		assertFalse(client.shouldOverrideUrlLoading(web, serverUrl() + link));
		SessionNetJSConnector.startSessionDownloadOnClick(link, find(cal, "__ksinr=103\">([^<]*)<"));
		runServices();
		ListView list = showCalendar();
		// Long press on the second row of this month, which has two sessions.
		assertTrue(list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(1), 1, 1));
		((View) list.getParent()).findViewById(R.id.next).performClick();
		idle();
		// Next month holds only the stored session 103, one row, and a tap on it still opens the
		// page.
		assertEquals(1, list.getCount());
		list.performItemClick(list.getChildAt(0), 0, 0);
		// The page isn't stored yet and is downloaded before the viewer starts, hence the wait.
		waitFor(() -> shadowOf(application()).peekNextStartedActivity() != null);
		next(OfflineBrowserActivity.class);
	}

	@Test
	public void offlineIconOfADocumentWithTwoPersonalNotesShowsTheNote() throws Exception {
		page("si0040.php");
		String doc = find(stored(101), "\"(mandatos:id=1001[^\"]*)\"").replace("&amp;", "&");
		assertTrue(client.shouldOverrideUrlLoading(web, doc));
		runServices();
		// Two notes with herkunft 1 on the same document.
		AccountManager.getInstance().getDatabaseHelper().getWritableDatabase().execSQL("INSERT INTO notizen (documentid, text, speicherdatum, herkunft, gesendet)"
				+ " VALUES (1001, 'Anfahrt planen', 20240101120000, 1, 1), (1001, 'Unterlagen mitbringen', 20240102120000, 1, 1)");
		// A new connector reads the notes from the database and gives the personal-note icon.
		assertEquals("raw:pdf_local_notiz_person.png", new OfflineJSConnector(main).getIconfromOfflineURL(doc));
		// Status 5 on the SessionNet page is the same personal-note state.
		assertEquals(5, SessionNetJSConnector.getDocumentDownloadStatus(1001)); // the same icon on the SessionNet page
	}

	@Test
	public void missingPageIsStoredOnlyWhenTheServerSendsItAndKeepsItsCharset() throws Exception {
		page("si0040.php");
		assertTrue(new File(home, "101.htm").delete());
		// a server that first fails, then sends the page in UTF-8
		int[] requests = { 0 };
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ex -> {
			byte[] body = "<html><head><title>Rat der Stadt</title></head>\n<body><p>Grünfläche am Rathaus</p></body></html>\n".getBytes(StandardCharsets.UTF_8);
			ex.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
			// The first request gets status 500 and every later one 200, with the same UTF-8 body.
			ex.sendResponseHeaders(requests[0] == 0 ? 500 : 200, body.length);
			ex.getResponseBody().write(body);
			ex.close();
			requests[0]++;
		});
		server.start();
		try {
			ProfileManager.getInstance().setBaseURL("http://127.0.0.1:" + server.getAddress().getPort() + "/bi/");
			ListView list = showCalendar();
			ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
			list.performItemClick(list.getChildAt(0), 0, 0);
			// Waits until the failing request is answered and no AsyncTask is running, so the
			// checks below see the failure's final state.
			waitFor(() -> requests[0] == 1 && tasks.getActiveCount() == 0);
			assertFalse(new File(home, "101.htm").exists());
			assertNull(shadowOf(application()).peekNextStartedActivity());
			// The second tap gets status 200, and the page is stored and opened.
			list.performItemClick(list.getChildAt(0), 0, 0);
			waitFor(() -> shadowOf(application()).peekNextStartedActivity() != null);
			next(OfflineBrowserActivity.class);
		} finally {
			server.stop(0);
		}
		// Read as UTF-8: the stored page keeps the server's charset, so its umlauts survive, and
		// the local script is still added.
		String saved = new String(ProfileManager.getInstance().readDecrypted("101.htm").readAllBytes(), StandardCharsets.UTF_8);
		assertTrue(saved, saved.contains("<p>Grünfläche am Rathaus</p>") && saved.contains("src=\"raw:localdocs.js\""));
	}

	@Test
	public void deletingASessionReadsEachDocumentIdOfItsPage() throws Exception {
		page("si0040.php");
		// lines of the stored page with an "&" before the link, or none after the id
		String html = "<p>TOP&nbsp;1 <a href=\"mandatos:id=1001&amp;ext=pdf\">Einladung</a></p>\n<p><a href=\"mandatos:id=1002\">Haushaltssatzung</a></p>\n";
		// Replaces session 101's stored page with these lines, encrypted as the app stores pages.
		EncryptionUtil.saveEncryptHtmlFile(new ByteArrayInputStream(html.getBytes("ISO-8859-1")), 101, ProfileManager.getInstance());
		// Rows for both ids, so the deletion can mark each one.
		AccountManager.getInstance().getDatabaseHelper().executeSql("INSERT INTO MandatosDB.documents (id) VALUES (1001), (1002)");
		ListView list = showCalendar();
		list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);
		list.getChildAt(0).findViewById(R.id.cal_delete).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		runServices();
		assertEquals("1", value("SELECT deleted FROM MandatosDB.sitzungs WHERE sinr = 101"));
		// Both ids from the page are marked deleted; the ordered subquery makes group_concat give
		// "1001,1002".
		assertEquals("1001,1002", value("SELECT group_concat(id) FROM (SELECT id FROM MandatosDB.documents WHERE deleted = 1 ORDER BY id)"));
	}

	@Test
	public void yvcsLinkAddsTheSessionToTheDeviceCalendar() throws Exception {
		String ics = find(load("si0054.php?__ksinr=101"), "href=\"(yvcs[^\"]*)\"").replace("&amp;", "&");
		assertTrue(client.shouldOverrideUrlLoading(web, serverUrl() + ics));
		// The same link twice adds one event only, as the count below shows.
		assertTrue(client.shouldOverrideUrlLoading(web, serverUrl() + ics));
		// the page script, for session 102: only with the setting AUTOMATIC_DOWNLOAD_ICS
		String script = find(load("si0054.php?__ksinr=102"), "href=\"yvcs[^?]*\\?([^\"]*)\"").replace("&amp;", "&");
		// Before pref_ics_info is set this call adds no event, so the count stays at the link's
		// one event.
		SessionNetJSConnector.addCalenderData(script, 1);
		assertEquals(1, events().getCount());
		// A static setting; once true, the same script call adds session 102's event.
		Mandatos.pref_ics_info = true;
		SessionNetJSConnector.addCalenderData(script, 1);
		Cursor c = events();
		assertEquals(2, c.getCount());
		// events sorts by start, so the first row is session 101's, whose times come from the
		// link's dstart and dend.
		c.moveToFirst();
		assertEquals("Rat der Stadt - Öffentliche Sitzung des Rates|Rathaus, Ratssaal", c.getString(0) + "|" + c.getString(1));
		SimpleDateFormat ical = new SimpleDateFormat("yyyyMMdd'T'HHmmss");
		assertEquals(ical.parse(find(ics, "dstart=(\\w+)")).getTime(), c.getLong(2));
		assertEquals(ical.parse(find(ics, "dend=(\\w+)")).getTime(), c.getLong(3));
		// The app's events go into its own calendar named "Mandatos Calendar", created once.
		Cursor cal = main.getContentResolver().query(CalendarContract.Calendars.CONTENT_URI, new String[] { CalendarContract.Calendars._ID }, "name = ?",
				new String[] { "Mandatos Calendar" }, null);
		assertEquals(1, cal.getCount());
		cal.moveToFirst();
		assertEquals(cal.getLong(0), c.getLong(4));
	}

	@Test
	public void gettokenLinkOpensTheBrowserOnTheServersUrl() throws Exception {
		// The gettoken link is handled by the app; runServices runs the request for the token.
		assertTrue(client.shouldOverrideUrlLoading(web, find(load("si0054.php?__ksinr=101"), "href=\"(sessionnet:gettoken[^\"]*)\"")));
		runServices();
		Intent browser = shadowOf(application()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertTrue(browser.getDataString().startsWith(serverUrl() + "ycloud.php?token="));
		assertEquals("application/pdf", new URL(browser.getDataString()).openConnection().getContentType());
	}

	/** A page as the WebView gets it through the app's client. */
	String load(String page) throws Exception {
		WebResourceResponse r = client.shouldInterceptRequest(web, serverUrl() + page);
		// Decoded with the charset the response declares.
		return new String(r.getData().readAllBytes(), r.getEncoding());
	}

	/** Loads a page and does what its script (sessionnet_webapp_1_0.js) does with the session links on it. */
	void page(String page) throws Exception {
		// The object the page script calls as SessionNetApp.
		SessionNetJSConnector app = (SessionNetJSConnector) shadowOf(web).getJavascriptInterface("SessionNetApp");
		// Groups: 1 the link, 2 the session id, 3 and 4 the month and year of a link text
		// beginning dd.mm.yyyy.
		Matcher m = Pattern.compile("href=\"([^\"]*__ksinr=(\\d+))\">\\d\\d\\.(\\d\\d)\\.(\\d{4})").matcher(load(page));
		Set<String> months = new HashSet<>();
		while (m.find()) {
			String month = "&yyyy=" + m.group(4) + "&mm=" + m.group(3);
			// The set sends the month's tm request once, for the first session of each month.
			if (months.add(month)) {
				app.downloadSessionXML("id=" + m.group(2) + "&type=tm" + month);
			}
			// Agenda links also request the session itself, with type si.
			if (m.group(1).startsWith("to0040.")) {
				app.downloadSessionXML("id=" + m.group(2) + "&type=si" + month);
			}
		}
		// Runs the downloads the requests started, so the sessions are stored on return.
		runServices();
	}

	ListView showCalendar() {
		// The calendar is the third tab; idle lets its fragment create the list.
		main.getActionBar().setSelectedNavigationItem(2);
		idle();
		return CalendarFragment.mEventListView;
	}

	/** The descriptions of the calendar's rows as the adapter draws them. */
	static String rows(ListView list) {
		// An empty list gives "".
		String rows = "";
		for (int i = 0; i < list.getCount(); i++) {
			rows += text(list.getAdapter().getView(i, null, list), R.id.descr) + "|";
		}
		return rows;
	}

	static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	static String title(Calendar month) {
		// Formatted in the default locale, as the month title is.
		return new SimpleDateFormat("MMMM yyyy").format(month.getTime());
	}

	/** The decrypted page stored for a session. */
	String stored(int sinr) throws Exception {
		// ISO-8859-1 maps each byte to one char, so the text can be searched whatever the page's
		// charset.
		return new String(ProfileManager.getInstance().readDecrypted(sinr + ".htm").readAllBytes(), "ISO-8859-1");
	}

	Cursor events() {
		// The column order is what callers read by index: title, location, start, end, calendar
		// id.
		return main.getContentResolver().query(Events.CONTENT_URI, new String[] { Events.TITLE, Events.EVENT_LOCATION, Events.DTSTART, Events.DTEND, Events.CALENDAR_ID },
				null, null, Events.DTSTART);
	}

	static String find(String text, String regex) {
		Matcher m = Pattern.compile(regex).matcher(text);
		// Fails the test, with the regex as message, on no match; each regex needs a first group.
		assertTrue(regex, m.find());
		return m.group(1);
	}

}
