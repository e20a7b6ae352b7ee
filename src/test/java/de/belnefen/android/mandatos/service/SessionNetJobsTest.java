package de.belnefen.android.mandatos.service;

import static de.belnefen.android.mandatos.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.view.MenuItem;
import android.view.Window;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.EditText;

import com.sun.net.httpserver.HttpServer;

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

/** Issue 5: profiles, the SessionNet tab, logon and logoff, the Notizen item and the toolbar, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SessionNetJobsTest {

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

	/** The WebView navigates to a page of the site: the client fetches it, the page finishes. */
	private String open(String page) throws Exception {
		String url = serverUrl() + page;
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

	private String logon(String user, String password) throws Exception {
		assertTrue(open("ylogon.php").contains("<form action=\"ylogon2.php\" method=\"get\">"));
		return open("ylogon2.php?pesch=" + user + "&pepwd=" + password + "&smcsdasessionnettype=php");
	}

	/** A web server that is no SessionNet: its pages have no sessionnet meta tag. */
	private static String otherServer() throws Exception {
		HttpServer other = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		other.createContext("/", ex -> {
			byte[] page = "<html><head><title>Andere Seite</title></head><body></body></html>".getBytes(StandardCharsets.UTF_8);
			ex.getResponseHeaders().set("Content-Type", "text/html");
			ex.sendResponseHeaders(200, page.length);
			ex.getResponseBody().write(page);
			ex.close();
		});
		other.start();
		return "http://127.0.0.1:" + other.getAddress().getPort() + "/";
	}

	private static String alert() {
		return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	private static String string(int id) {
		return application().getString(id);
	}

	private static boolean profileExists(String name) {
		Cursor c = AccountManager.getInstance().getDatabaseHelper().getRawData("SELECT name FROM main.profiles WHERE name = ?", new String[] { name });
		boolean exists = c.moveToFirst();
		c.close();
		return exists;
	}

	private boolean select(int itemId) {
		return main.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, MainActivity.mMainMenu.findItem(itemId));
	}

	@Test
	public void createProfileScreen() throws Exception {
		start();
		assertTrue(profileExists("Rat"));
		assertEquals(serverUrl(), ProfileManager.getInstance().getCurrentProfile());
		assertTrue(shadowOf(web).getJavascriptInterface("SessionNetApp") instanceof SessionNetJSConnector);

		CreateProfileActivity screen = Robolectric.buildActivity(CreateProfileActivity.class).setup().get();
		type(screen, R.id.edit_session_net_url, serverUrl());
		screen.createProfile(screen.findViewById(R.id.btn_create_profile));
		assertEquals(string(R.string.empty_profile_name), alert());
		type(screen, R.id.edit_profile_name, "Andere");
		type(screen, R.id.edit_session_net_url, otherServer());
		screen.createProfile(screen.findViewById(R.id.btn_create_profile));
		waitFor(() -> alert().equals(string(R.string.msg_invalid_sessionneturl)));
		assertFalse(screen.isFinishing());
		assertFalse(profileExists("Andere"));
	}

	@Test
	public void newProfileFromConfiguration() throws Exception {
		start();
		select(R.id.action_config);
		ShadowDialog.getLatestDialog().findViewById(R.id.btNewProfile).performClick();
		Dialog create = ShadowDialog.getLatestDialog();
		((EditText) create.findViewById(R.id.etSessionNetUrl)).setText(serverUrl());
		create.findViewById(R.id.btDone).performClick();
		assertEquals(string(R.string.empty_profile_name), alert());
		((EditText) create.findViewById(R.id.etProfileName)).setText("Ausschuss");
		((EditText) create.findViewById(R.id.etSessionNetUrl)).setText(otherServer());
		create.findViewById(R.id.btDone).performClick();
		waitFor(() -> alert().equals(string(R.string.msg_invalid_sessionneturl)));
		assertFalse(profileExists("Ausschuss"));
		((EditText) create.findViewById(R.id.etSessionNetUrl)).setText(serverUrl());
		create.findViewById(R.id.btDone).performClick();
		waitFor(() -> !create.isShowing());
		assertTrue(profileExists("Ausschuss"));
		assertEquals("Rat", ProfileManager.getInstance().getCurrentProfileName());
	}

	@Test
	public void tabFetchesPagesWithScripts() throws Exception {
		start();
		String page = open("");
		assertTrue(page, page.contains("<script type=\"text/javascript\" src=\"raw:jquery_2_0_3_min.js\"></script>\n"
				+ "<script type=\"text/javascript\" src=\"raw:sessionnet_webapp_1_0.js\" ></script>\n</head>"));
		assertTrue(read(client.shouldInterceptRequest(web, "raw:jquery_2_0_3_min.js")).contains("jQuery v2.0.3"));
		assertTrue(read(client.shouldInterceptRequest(web, "raw:sessionnet_webapp_1_0.js")).contains("SessionNetApp.getDocumentIconURL"));
		String icon = new SessionNetJSConnector(main).getDocumentIconURL("mandatos:id=1001&timestamp=2024-01-02T10:00:00&ext=pdf");
		assertEquals("raw:pdf.gif", icon);
		WebResourceResponse gif = client.shouldInterceptRequest(web, icon);
		assertEquals("image/gif", gif.getMimeType());
		assertEquals("GIF8", new String(gif.getData().readNBytes(4), StandardCharsets.US_ASCII));
		assertNull(client.shouldInterceptRequest(web, serverUrl() + "images/pdf.gif"));
	}

	@Test
	public void logonFormLogsIn() throws Exception {
		start();
		ProfileManager.getInstance().setSavePassword(true);
		assertTrue(logon("mueller", "geheim").contains("Angemeldet: Anna M&#252;ller"));
		assertEquals(1, SessionNetWebViewClient.isLoggedInSessionNet);
		Cursor c = AccountManager.getInstance().getDatabaseHelper().getRawData("SELECT onlineuser, onlinepwd FROM main.profiles WHERE name = ?", new String[] { "Rat" });
		assertTrue(c.moveToFirst());
		assertEquals("mueller", ProfileManager.getInstance().decryptString(c.getString(0)));
		assertEquals("geheim", ProfileManager.getInstance().decryptString(c.getString(1)));
		c.close();
		assertTrue(open("si0040.php").contains("Angemeldet"));
	}

	@Test
	public void wrongPasswordShowsLogonPageAgain() throws Exception {
		start();
		String page = logon("mueller", "falsch");
		assertTrue(page.contains("Benutzername oder Kennwort ist falsch"));
		assertTrue(page.contains("<form action=\"ylogon2.php\""));
		assertEquals(0, SessionNetWebViewClient.isLoggedInSessionNet);
		assertTrue(logon("mueller", "geheim").contains("Angemeldet: Anna M&#252;ller"));
		Cursor c = AccountManager.getInstance().getDatabaseHelper().getRawData("SELECT onlineuser FROM main.profiles WHERE name = ?", new String[] { "Rat" });
		assertTrue(c.moveToFirst());
		assertNull(c.getString(0));
		c.close();
	}

	@Test
	public void changePasswordAndLogOff() throws Exception {
		start();
		logon("schmidt", "kennwort");
		assertTrue(open("ylogonpwd.php?pepwdch=neu&pepwdch2=neu").contains("Ihr Kennwort wurde ge&#228;ndert"));
		assertNull(ProfileManager.getInstance().getPassword());
		assertTrue(open("ylogoff.php").contains("Sie wurden abgemeldet"));
		assertEquals(0, SessionNetWebViewClient.isLoggedInSessionNet);
		assertTrue(shadowOf(web).wasClearHistoryCalled());
		assertTrue(logon("schmidt", "kennwort").contains("Benutzername oder Kennwort ist falsch"));
		assertTrue(logon("schmidt", "neu").contains("Angemeldet: Bernd Schmidt"));
	}

	@Test
	public void featureNumberShowsNotizen() throws Exception {
		System.setProperty("sessionnet.features", "7");
		start();
		MenuItem notizen = MainActivity.mMainMenu.findItem(R.id.action_notizen);
		logon("mueller", "geheim");
		waitFor(() -> ProfileManager.getInstance().getPrintMailPermissions() == 7 && !notizen.isVisible());
		System.setProperty("sessionnet.features", "8");
		ProfileManager.getInstance().activateLastProfile(main);
		waitFor(() -> notizen.isVisible());
		System.setProperty("sessionnet.features", "7");
		ProfileManager.getInstance().activateLastProfile(main);
		waitFor(() -> !notizen.isVisible());
	}

	@Test
	public void toolbarBackForwardRefresh() throws Exception {
		start();
		select(R.id.sessionnet_back);
		assertEquals(0, shadowOf(web).getGoBackInvocations());
		assertEquals(R.drawable.double_back_dark, shadowOf(SessionNetFragment.mWebviewMenu.getItem(0).getIcon()).getCreatedFromResId());
		shadowOf(web).pushEntryToHistory(serverUrl());
		shadowOf(web).pushEntryToHistory(serverUrl() + "si0040.php");
		select(R.id.sessionnet_back);
		assertEquals(serverUrl(), web.getUrl());
		assertEquals(R.drawable.double_forward, shadowOf(SessionNetFragment.mWebviewMenu.getItem(1).getIcon()).getCreatedFromResId());
		select(R.id.sessionnet_forward);
		assertEquals(serverUrl() + "si0040.php", web.getUrl());
		select(R.id.sessionnet_forward);
		assertEquals(R.drawable.double_forward_dark, shadowOf(SessionNetFragment.mWebviewMenu.getItem(1).getIcon()).getCreatedFromResId());
		select(R.id.sessionnet_refresh);
		assertEquals(1, shadowOf(web).getReloadInvocations());
	}

	@Test
	public void mailtoLinkOpensMailChooser() throws Exception {
		start();
		Intent send = new Intent(Intent.ACTION_SEND).setType("message/rfc822");
		android.content.pm.ResolveInfo mail = new android.content.pm.ResolveInfo();
		mail.activityInfo = new android.content.pm.ActivityInfo();
		mail.activityInfo.packageName = "org.example.mail";
		mail.activityInfo.name = "org.example.mail.Compose";
		shadowOf(application().getPackageManager()).addResolveInfoForIntent(send, mail);
		assertTrue(client.shouldOverrideUrlLoading(web, "mailto:ratsbuero@example.org"));
		Intent chooser = shadowOf(application()).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals(string(R.string.chooser_title), String.valueOf(chooser.getCharSequenceExtra(Intent.EXTRA_TITLE)));
		Intent mailIntent = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertArrayEquals(new String[] { "ratsbuero@example.org" }, mailIntent.getStringArrayExtra(Intent.EXTRA_EMAIL));
	}
}
