/*
 * Runs the app from its start under Robolectric and checks the web tab against the local site. It
 * covers profile creation from two screens, script injection and raw: resources, logon and logoff
 * with stored credentials, a feature number showing or hiding the Notizen item, toolbar
 * navigation, page alerts, mailto links and cookie parsing. Most tests act through the web client
 * the WebView holds, calling shouldOverrideUrlLoading, shouldInterceptRequest and onPageFinished
 * in the order a real load takes. Some tests start throwaway HttpServer instances on a free
 * loopback port to play servers that are not the site. The sessionnet.features property is cleared
 * after every test.
 */
package de.belnefen.android.mandatos.service;

import static de.belnefen.android.mandatos.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.view.MenuItem;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.JsResult;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.EditText;

import com.sun.net.httpserver.HttpServer;

import org.apache.http.cookie.Cookie;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import de.belnefen.android.mandatos.MainActivity;
import de.belnefen.android.mandatos.R;
import de.belnefen.android.mandatos.SessionNetFragment;
import de.belnefen.android.mandatos.account.AccountManager;
import de.belnefen.android.mandatos.profile.CreateProfileActivity;
import de.belnefen.android.mandatos.profile.ProfileManager;
import de.belnefen.android.mandatos.util.WebViewUtil;

/** Issue 5 from the app's start against the stand-in: profiles, the SessionNet tab, logon, Notizen item, toolbar. */
@RunWith(RobolectricTestRunner.class)
public class SessionNetJobsTest {

	/**
	 * Set by start, which each test calls first.
	 */
	private MainActivity main;
	private WebView web;
	private SessionNetWebViewClient client;

	private void start() throws Exception {
		main = startApp();
		web = SessionNetFragment.mWebView;
		client = (SessionNetWebViewClient) shadowOf(web).getWebViewClient();
	}

	@After
	public void features() {
		System.clearProperty("sessionnet.features");
	}

	/** The WebView goes to a page of the site: the client fetches it, then the page finishes. */
	private String open(String page) throws Exception {
		String url = serverUrl() + page;
		// A site page must not be overridden, so false lets the WebView load it. The client then
		// supplies the body, onPageFinished runs, and the body is decoded with the response's own
		// encoding.
		assertFalse(client.shouldOverrideUrlLoading(web, url));
		WebResourceResponse response = client.shouldInterceptRequest(web, url);
		client.onPageFinished(web, url);
		return read(response);
	}

	private static String read(WebResourceResponse response) throws Exception {
		try (InputStream in = response.getData()) {
			return new String(in.readAllBytes(), response.getEncoding());
		}
	}

	/** The site's logon form, sent by the WebView as a GET. */
	private String logon(String user, String password) throws Exception {
		// The form uses GET, so logging on is a plain page load with the fields in the query. For
		// example, logon("a", "b") loads ylogon2.php?pesch=a&pepwd=b&smcsdasessionnettype=php.
		assertTrue(open("ylogon.php").contains("<form action=\"ylogon2.php\" method=\"get\">"));
		return open("ylogon2.php?pesch=" + user + "&pepwd=" + password + "&smcsdasessionnettype=php");
	}

	/** The stored online user and password of a profile, null when there is no such profile. */
	private static String[] profile(String name) {
		// Returns null when no row matches; the cursor is closed in both cases.
		Cursor c = AccountManager.getInstance().getDatabaseHelper().getRawData("SELECT onlineuser, onlinepwd FROM main.profiles WHERE name = ?", new String[] { name });
		String[] row = c.moveToFirst() ? new String[] { c.getString(0), c.getString(1) } : null;
		c.close();
		return row;
	}

	/** A web server that is no SessionNet: no sessionnet meta tag in its head. */
	private static String otherServer() throws Exception {
		// Port 0 lets the system pick a free port, which is read back from getAddress to build the
		// returned URL.
		HttpServer other = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		other.createContext("/", ex -> {
			byte[] page = "<html><head><title>Andere Seite</title></head><body></body></html>".getBytes();
			ex.sendResponseHeaders(200, page.length);
			ex.getResponseBody().write(page);
			ex.close();
		});
		other.start();
		return "http://127.0.0.1:" + other.getAddress().getPort() + "/";
	}

	private static boolean alerted(int message) {
		// Compares the string resource with the message of the newest alert dialog.
		return application().getString(message).equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
	}

	private boolean select(int itemId) {
		// Passes the item found in the main menu to onMenuItemSelected as an options-panel
		// selection.
		return main.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, MainActivity.mMainMenu.findItem(itemId));
	}

	private static int icon(int index) {
		// Gives the drawable resource id that the web tab menu item's icon at that index was
		// created from, for comparing with R.drawable ids.
		return shadowOf(SessionNetFragment.mWebviewMenu.getItem(index).getIcon()).getCreatedFromResId();
	}

	@Test
	public void createProfile() throws Exception {
		start();
		// Starting the app already made profile Rat for the test server and made it current.
		assertNotNull(profile("Rat"));
		assertEquals(serverUrl(), ProfileManager.getInstance().getCurrentProfile());
		assertTrue(shadowOf(web).getJavascriptInterface("SessionNetApp") instanceof SessionNetJSConnector);
		String other = otherServer();

		CreateProfileActivity screen = Robolectric.buildActivity(CreateProfileActivity.class).setup().get();
		type(screen, R.id.edit_session_net_url, serverUrl());
		screen.createProfile(screen.findViewById(R.id.btn_create_profile));
		// An empty name is rejected with an alert right away, before any server check.
		assertTrue(alerted(R.string.empty_profile_name));
		type(screen, R.id.edit_profile_name, "Andere");
		type(screen, R.id.edit_session_net_url, other);
		screen.createProfile(screen.findViewById(R.id.btn_create_profile));
		// The URL check finishes later, so the alert is waited for; the other server is refused
		// and no profile is saved.
		waitFor(() -> alerted(R.string.msg_invalid_sessionneturl));
		assertNull(profile("Andere"));

		// The settings dialog follows the same rules. Once a valid URL is given it closes and adds
		// the profile, and Rat stays current.
		select(R.id.action_config);
		ShadowDialog.getLatestDialog().findViewById(R.id.btNewProfile).performClick();
		Dialog create = ShadowDialog.getLatestDialog();
		EditText name = (EditText) create.findViewById(R.id.etProfileName), url = (EditText) create.findViewById(R.id.etSessionNetUrl);
		url.setText(serverUrl());
		create.findViewById(R.id.btDone).performClick();
		assertTrue(alerted(R.string.empty_profile_name));
		name.setText("Ausschuss");
		url.setText(other);
		create.findViewById(R.id.btDone).performClick();
		waitFor(() -> alerted(R.string.msg_invalid_sessionneturl));
		assertNull(profile("Ausschuss"));
		url.setText(serverUrl());
		create.findViewById(R.id.btDone).performClick();
		waitFor(() -> !create.isShowing());
		assertNotNull(profile("Ausschuss"));
		assertEquals("Rat", ProfileManager.getInstance().getCurrentProfileName());
	}

	@Test
	public void tabFetchesPagesWithScripts() throws Exception {
		start();
		// Fetched pages get the jQuery and app script tags inserted just before </head>, with raw:
		// URLs that the client serves itself.
		assertTrue(open("").contains("<script type=\"text/javascript\" src=\"raw:jquery_2_0_3_min.js\"></script>\n"
				+ "<script type=\"text/javascript\" src=\"raw:sessionnet_webapp_1_0.js\" ></script>\n</head>"));
		assertTrue(read(client.shouldInterceptRequest(web, "raw:jquery_2_0_3_min.js")).contains("jQuery v2.0.3"));
		assertTrue(read(client.shouldInterceptRequest(web, "raw:sessionnet_webapp_1_0.js")).contains("SessionNetApp.getDocumentIconURL"));
		// The icon URL from a fresh connector is a raw: URL served as a GIF. The server's own
		// images/pdf.gif gives null, which leaves the load to the WebView.
		String icon = new SessionNetJSConnector(main).getDocumentIconURL("mandatos:id=1001&timestamp=2024-01-02T10:00:00&ext=pdf");
		WebResourceResponse gif = client.shouldInterceptRequest(web, icon);
		assertEquals("image/gif", gif.getMimeType());
		assertEquals("GIF8", new String(gif.getData().readNBytes(4)));
		assertNull(client.shouldInterceptRequest(web, serverUrl() + "images/pdf.gif"));
	}

	@Test
	public void latin1PageWithUpperCaseHeadGetsScriptsAndKeepsUmlauts() throws Exception {
		start();
		// A page with upper-case tags and an ISO-8859-1 body must still get the script before a
		// lower-case </head> and keep the ü intact once decoded.
		HttpServer other = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		other.createContext("/", ex -> {
			byte[] page = "<HTML>\n<HEAD><TITLE>Sitzung</TITLE></HEAD>\n<BODY>Rathaus, B\u00fcrgerb\u00fcro</BODY>\n</HTML>\n".getBytes("ISO-8859-1");
			ex.getResponseHeaders().set("Content-Type", "text/html; charset=ISO-8859-1");
			ex.sendResponseHeaders(200, page.length);
			ex.getResponseBody().write(page);
			ex.close();
		});
		other.start();
		String page = read(client.shouldInterceptRequest(web, "http://127.0.0.1:" + other.getAddress().getPort() + "/bi/si0050.php"));
		other.stop(0);
		assertTrue(page.contains("Rathaus, B\u00fcrgerb\u00fcro"));
		assertTrue(page.contains("src=\"raw:sessionnet_webapp_1_0.js\" ></script>\n</head>"));
	}

	@Test
	public void cloudLinkOfAServerThatKeepsAskingForTheLogonEnds() throws Exception {
		start();
		logon("mueller", "geheim");
		// One-element array so the handler lambda can count requests.
		int[] requests = { 0 };
		// takes the logon, yet sends every other page to the logon page again, each time under another query
		HttpServer other = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		other.createContext("/", ex -> {
			String path = ex.getRequestURI().getPath(), query = String.valueOf(ex.getRequestURI().getQuery());
			int n = ++requests[0];
			byte[] page = "<html><head><title>Anmeldung</title></head><body></body></html>".getBytes();
			ex.getResponseHeaders().set("Content-Type", "text/html");
			if (path.contains("/ylogon2.")) {
				// n makes every redirect target differ from all earlier ones, so repeated URLs
				// never show up.
				ex.getResponseHeaders().set("Location", "/bi/index.php?smclogonstart=2&n=" + n);
				ex.sendResponseHeaders(303, page.length);
			} else if (path.contains("/ylogon.") || query.contains("smclogonstart")) {
				ex.sendResponseHeaders(200, page.length);
			} else {
				ex.getResponseHeaders().set("Location", "/bi/ylogon.php?n=" + n);
				ex.sendResponseHeaders(302, page.length);
			}
			ex.getResponseBody().write(page);
			ex.close();
		});
		other.start();
		ProfileManager.getInstance().setBaseURL("http://127.0.0.1:" + other.getAddress().getPort() + "/bi/");
		// Earlier activity starts are cleared so that only a start made by the download would be
		// seen.
		shadowOf(application()).clearNextStartedActivities();
		application().startService(new Intent(application(), CloudXMLDownloadService.class).putExtra("URL", "sessionnet:gettoken.php?id=101"));
		runServices();
		other.stop(0);
		assertNull(shadowOf(application()).getNextStartedActivity());
		// The download must give up without starting an activity and within fewer than 20
		// requests.
		assertTrue(requests[0] < 20);
	}

	@Test
	public void logonFormWrongAndRightPassword() throws Exception {
		start();
		// With saving on, a wrong password leaves the logon state at 0, and the right one sets it
		// to 1 and stores user and password encrypted in the profile row.
		ProfileManager.getInstance().setSavePassword(true);
		String page = logon("mueller", "falsch");
		assertTrue(page.contains("Benutzername oder Kennwort ist falsch") && page.contains("<form action=\"ylogon2.php\""));
		assertEquals(0, SessionNetWebViewClient.isLoggedInSessionNet);
		assertTrue(logon("mueller", "geheim").contains("Angemeldet: Anna M&#252;ller"));
		assertEquals(1, SessionNetWebViewClient.isLoggedInSessionNet);
		assertTrue(open("si0040.php").contains("Angemeldet"));
		String[] stored = profile("Rat");
		assertEquals("mueller", ProfileManager.getInstance().decryptString(stored[0]));
		assertEquals("geheim", ProfileManager.getInstance().decryptString(stored[1]));
	}

	@Test
	public void changePasswordAndLogOff() throws Exception {
		start();
		logon("schmidt", "kennwort");
		// Without setSavePassword no user is stored.
		assertNull(profile("Rat")[0]);
		assertTrue(open("ylogonpwd.php?pepwdch=neu&pepwdch2=neu").contains("Ihr Kennwort wurde ge&#228;ndert"));
		// Logging off resets the logon state to 0 and clears the WebView history; afterwards the
		// old password fails and the new one works.
		assertTrue(open("ylogoff.php").contains("Sie wurden abgemeldet"));
		assertEquals(0, SessionNetWebViewClient.isLoggedInSessionNet);
		assertTrue(shadowOf(web).wasClearHistoryCalled());
		assertTrue(logon("schmidt", "kennwort").contains("Benutzername oder Kennwort ist falsch"));
		assertTrue(logon("schmidt", "neu").contains("Angemeldet: Bernd Schmidt"));
	}

	@Test
	public void featureNumberShowsNotizen() throws Exception {
		// The property is read again on each profile update. With 7, getPrintMailPermissions
		// returns 7 and Notizen is hidden; with 8 the item shows.
		System.setProperty("sessionnet.features", "7");
		start();
		MenuItem notizen = MainActivity.mMainMenu.findItem(R.id.action_notizen);
		logon("mueller", "geheim");
		waitFor(() -> ProfileManager.getInstance().getPrintMailPermissions() == 7 && !notizen.isVisible());
		System.setProperty("sessionnet.features", "8");
		ProfileManager.getInstance().updateProfile(main);
		waitFor(() -> notizen.isVisible());
		System.setProperty("sessionnet.features", "7");
		ProfileManager.getInstance().updateProfile(main);
		waitFor(() -> !notizen.isVisible());
	}

	@Test
	public void toolbarBackForwardRefresh() throws Exception {
		start();
		// With no history, back shows the dark icon. After two pushed entries, back and forward
		// move between them, and forward at the end turns dark.
		select(R.id.sessionnet_back);
		assertEquals(R.drawable.double_back_dark, icon(0));
		shadowOf(web).pushEntryToHistory(serverUrl());
		shadowOf(web).pushEntryToHistory(serverUrl() + "si0040.php");
		select(R.id.sessionnet_back);
		assertEquals(serverUrl(), web.getUrl());
		assertEquals(R.drawable.double_forward, icon(1));
		select(R.id.sessionnet_forward);
		assertEquals(serverUrl() + "si0040.php", web.getUrl());
		select(R.id.sessionnet_forward);
		assertEquals(R.drawable.double_forward_dark, icon(1));
		select(R.id.sessionnet_refresh);
		assertEquals(1, shadowOf(web).getReloadInvocations());
	}

	@Test
	public void alertOfThePageIsConfirmed() throws Exception {
		start();
		boolean[] confirmed = { false };
		// The chrome client must handle the alert itself, returning true, and confirm it, which
		// the JsResult callback records.
		JsResult result = new JsResult(r -> confirmed[0] = r.getResult());
		assertTrue(shadowOf(web).getWebChromeClient().onJsAlert(web, serverUrl() + "index.php", "Hinweis", result));
		assertTrue(confirmed[0]);
	}

	@Test
	public void mailtoLinkOpensMailChooser() throws Exception {
		start();
		// A mail app answering SEND with message/rfc822 is registered so the chooser has a target;
		// the mailto address ends up in EXTRA_EMAIL of the wrapped intent.
		ResolveInfo mailApp = new ResolveInfo();
		mailApp.activityInfo = new ActivityInfo();
		mailApp.activityInfo.packageName = "org.example.mail";
		mailApp.activityInfo.name = "org.example.mail.Schreiben";
		shadowOf(application().getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("message/rfc822"), mailApp);
		assertTrue(client.shouldOverrideUrlLoading(web, "mailto:ratsbuero@example.org"));
		Intent chooser = shadowOf(application()).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals(application().getString(R.string.chooser_title), String.valueOf(chooser.getCharSequenceExtra(Intent.EXTRA_TITLE)));
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertArrayEquals(new String[] { "ratsbuero@example.org" }, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
	}

	@Test
	public void cookiesWithAnEmptyValueOrAnEqualsSignAreRead() throws Exception {
		start();
		// Each cookie splits at its first = only, so an empty value stays empty and a=b stays
		// whole. The same holds when cookies are copied from the WebView cookie manager into the
		// cookie store.
		assertEquals(Map.of("leer", "", "token", "a=b", "sid", "1"), WebViewUtil.parseCookies("leer=; token=a=b; sid=1"));
		CookieManager.getInstance().setCookie(serverUrl(), "leer=");
		CookieManager.getInstance().setCookie(serverUrl(), "token=a=b");
		Map<String, String> copied = new HashMap<>();
		for (Cookie cookie : WebViewUtil.getCookieStoreFromAppCookieManager().getCookies()) {
			copied.put(cookie.getName(), cookie.getValue());
		}
		assertEquals("", copied.get("leer"));
		assertEquals("a=b", copied.get("token"));
	}
}
