/*
 * Tests the Favoriten and Notizen menus and the notes sync end to end. start() launches
 * MainActivity, and logon() sends the SessionNet login through the WebView client and downloads
 * the listed documents. sql() seeds the account database, select() opens a menu dialog, and the
 * tests then check list rows, started activities and services, the Notizen menu icon and database
 * rows. The helpers share the main field and the static SessionNetFragment.mWebView and
 * MainActivity.mMainMenu, so start() has to run first.
 */
package de.belnefen.android.mandatos.profile;

import static de.belnefen.android.mandatos.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.net.InetSocketAddress;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;

import de.belnefen.android.mandatos.MainActivity;
import de.belnefen.android.mandatos.R;
import de.belnefen.android.mandatos.SessionNetFragment;
import de.belnefen.android.mandatos.account.AccountManager;
import de.belnefen.android.mandatos.service.NotizenXmlUploadService;

/** Issue 8: the menus Favoriten and Notizen and the notes sync, from the app's start against the SessionNet stand-in. */
@RunWith(RobolectricTestRunner.class)
public class FavoritesNotesTest {

	/**
	 * Set by start() before each test; select() sends the menu selection to this activity.
	 */
	MainActivity main;

	@Before
	public void start() throws Exception {
		main = startApp();
	}

	/** Logs in on the SessionNet tab (the services log in with these credentials) and downloads the documents. */
	void logon(String user, String password, int... ids) throws Exception {
		// The login request goes through shouldInterceptRequest, the same path the WebView uses,
		// and its response is ignored; only the index.php answer that follows is read, decoded as
		// ISO-8859-1, to find the document links.
		WebView web = SessionNetFragment.mWebView;
		WebViewClient client = shadowOf(web).getWebViewClient();
		client.shouldInterceptRequest(web, serverUrl() + "ylogon2.php?pesch=" + user + "&pepwd=" + password + "&smcsdasessionnettype=php");
		String index = new String(client.shouldInterceptRequest(web, serverUrl() + "index.php").getData().readAllBytes(), "ISO-8859-1");
		for (int id : ids) {
			// A document link in the page starts with mandatos:id=<id>&amp; and runs up to the
			// closing quote; for id 1003 the match begins at mandatos:id=1003&amp;. A missing link
			// fails the test at once.
			Matcher m = Pattern.compile("mandatos:id=" + id + "&amp;[^\"]*").matcher(index);
			assertTrue(m.find());
			// The &amp; entities are turned back into & so the URL matches what a tap in the page
			// would pass; the tap starts the download, and runServices() lets it finish before the
			// next id.
			client.shouldOverrideUrlLoading(web, m.group().replace("&amp;", "&"));
			runServices();
		}
		// Each download opens the viewer, so the started activities are cleared; afterwards
		// opened() reads only the activity that its own click starts.
		shadowOf(application()).clearNextStartedActivities();
	}

	Dialog select(int itemId) throws Exception {
		// The menu is used only once the profile reports permission value 15, so the dialog opens
		// with the permissions already loaded.
		waitFor(() -> ProfileManager.getInstance().getPrintMailPermissions() == 15);
		// Selecting with the options-panel feature id takes the same route as a tap in the options
		// menu; the dialog it shows is the latest one.
		main.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, MainActivity.mMainMenu.findItem(itemId));
		return ShadowDialog.getLatestDialog();
	}

	/**
	 * Writes straight to the account database with bound arguments, without going through the app,
	 * so tests can put favourites and notes in place before a dialog reads them.
	 */
	static void sql(String sql, Object... args) {
		AccountManager.getInstance().getDatabaseHelper().getWritableDatabase().execSQL(sql, args);
	}


	static ListView list(Dialog d, int id) {
		// idle() runs the pending main-looper work, so the adapter has laid out its child rows
		// before callers use getChildAt.
		idle();
		return (ListView) d.findViewById(id);
	}

	static View longPress(ListView list, int position) {
		View row = list.getChildAt(position);
		// Calls the long-click listener directly, with the position also used as the row id. The
		// row is returned so the caller can press the delete button it carries.
		list.getOnItemLongClickListener().onItemLongClick(list, row, position, position);
		return row;
	}

	static String opened(ListView list, int position) {
		// The click starts the PDF viewer; the intent's PDF_FILENAME extra names the file, for
		// example 1003.pdf for document 1003.
		list.performItemClick(list.getChildAt(position), position, position);
		return shadowOf(application()).getNextStartedActivity().getStringExtra("PDF_FILENAME");
	}

	int notizenIcon() {
		// Robolectric reports which drawable resource the Notizen menu icon was made from;
		// sharedselfok marks a finished notes sync.
		return shadowOf(MainActivity.mMainMenu.findItem(R.id.action_notizen).getIcon()).getCreatedFromResId();
	}

	@Test
	public void favoriten() throws Exception {
		logon("mueller", "geheim", 1002, 1003);
		// Folder 0 is the default folder that the dialog opens on; this row files 1003 there under
		// the fallback name.
		sql("INSERT INTO favoritenfiles (nr, identifier, diridentifier, fallbackname) VALUES (0, 1003, 0, 'Vorlage')");
		Dialog docs = select(R.id.action_favoriten);
		// The folder title is cut short with an ellipsis, so the shortened form is compared.
		assertEquals("Persönliche Dokum...", ((TextView) docs.findViewById(R.id.tv_select_document_foldername_title)).getText().toString());
		assertEquals("1003.pdf", opened(list(docs, R.id.list_select_favorit_document), 0));

		docs.findViewById(R.id.list_image_select_document).performClick();
		ListView folders = list(ShadowDialog.getLatestDialog(), R.id.list_select_favorit_folderlist_folder);
		// Three folders exist before any are created.
		assertEquals(3, folders.getCount());
		// Long-pressing the third folder keeps its delete button hidden.
		assertEquals(View.GONE, longPress(folders, 2).findViewById(R.id.delete_fav_folder).getVisibility());
		// An empty name is saved first and Haushalt second; the count of five below shows that
		// both saves added a folder to the three.
		for (String name : new String[] { "", "Haushalt" }) {
			ShadowDialog.getLatestDialog().findViewById(R.id.tvselect_favorit_creat_folder).performClick();
			Dialog create = ShadowDialog.getLatestDialog();
			((EditText) create.findViewById(R.id.etadd_favorit_creat_folder_name)).setText(name);
			create.findViewById(R.id.tvadd_favorit_sichern).performClick();
		}
		folders = list(ShadowDialog.getLatestDialog(), R.id.list_select_favorit_folderlist_folder);
		assertEquals(5, folders.getCount());
		// Deleting the fourth row (the empty-named folder) leaves four folders, and Haushalt is
		// then stored with nr 3.
		longPress(folders, 3).findViewById(R.id.delete_fav_folder).performClick();
		assertEquals("Haushalt", value("SELECT name FROM favoritendirectories WHERE nr = 3"));
		assertEquals("4", value("SELECT COUNT(*) FROM favoritendirectories"));

		// Two files are filed in folder 3 (Haushalt), with nr continuing after the earlier row 0.
		sql("INSERT INTO favoritenfiles (nr, identifier, diridentifier, fallbackname) VALUES (1, 1002, 3, 'Haushalt'), (2, 1003, 3, 'Vorlage')");
		// Clicking a folder row opens the document dialog for that folder, titled with its name.
		folders.performItemClick(folders.getChildAt(3), 3, 3);
		docs = ShadowDialog.getLatestDialog();
		assertEquals("Haushalt", ((TextView) docs.findViewById(R.id.tv_select_document_foldername_title)).getText().toString());
		ListView files = list(docs, R.id.list_select_favorit_document);
		assertEquals(2, files.getCount());
		// Deleting the first row removes only the 1002 entry of this folder, so 1003 is left, as
		// the group_concat shows.
		longPress(files, 0).findViewById(R.id.delete_fav_doc).performClick();
		assertEquals("1003", value("SELECT group_concat(identifier) FROM favoritenfiles WHERE diridentifier = 3"));
		assertEquals("1003.pdf", opened(list(docs, R.id.list_select_favorit_document), 0));
	}

	@Test
	public void favouriteDeletedFromOneFolderStaysInTheOther() throws Exception {
		logon("mueller", "geheim", 1003);
		sql("INSERT INTO favoritendirectories (nr, name, description, selected) VALUES (3, 'Bad', '', 0)");
		// SQLite evaluates (nr = 3) to 1 or 0, so only the row with nr 3 is marked selected, and
		// the Favoriten dialog opens on that folder.
		sql("UPDATE favoritendirectories SET selected = (nr = 3)");
		// The same document is filed in folder 0 and in folder 3; deleting it in folder 3 has to
		// leave the row of folder 0.
		sql("INSERT INTO favoritenfiles (nr, identifier, diridentifier, fallbackname) VALUES (0, 1003, 0, 'Vorlage'), (1, 1003, 3, 'Vorlage')");
		ListView files = list(select(R.id.action_favoriten), R.id.list_select_favorit_document);
		longPress(files, 0).findViewById(R.id.delete_fav_doc).performClick();
		assertEquals("0", value("SELECT group_concat(diridentifier) FROM favoritenfiles WHERE identifier = 1003"));
	}

	@Test
	public void pauseAndResumeKeepOneDownloadAndOneNotesReceiver() throws Exception {
		// Two pause and resume cycles. The count of 2 stands for one download receiver and one
		// notes receiver on this action, so each resume may not add to the receivers that are
		// already registered.
		for (int i = 0; i < 2; i++) {
			ShadowInstrumentation.getInstrumentation().callActivityOnPause(main);
			ShadowInstrumentation.getInstrumentation().callActivityOnResume(main);
		}
		assertEquals(2, shadowOf(application()).getReceiversForIntent(new Intent("PDF File is donwloaded")).size());
	}

	@Test
	public void notizenSyncAndLists() throws Exception {
		// not logged in on SessionNet yet (feature number fetched); the viewer's unsent personal and group note on 1003
		ProfileManager.getInstance().updateProfile(main);
		// herkunft 1 and 2 are the user's own and group notes, and gesendet 0 marks both as
		// unsent.
		sql("INSERT INTO notizen (documentid, text, speicherdatum, herkunft, gesendet) VALUES (1003, 'Eigene Notiz', 20240101120000, 1, 0), (1003, 'Fraktionsnotiz', 20240101120000, 2, 0)");
		Dialog notizen = select(R.id.action_notizen);
		// Opening Notizen records exactly two starts of the upload service; filtering by class
		// name ignores the other services.
		assertEquals(2, shadowOf(application()).getAllStartedServices().stream()
				.filter(i -> i.getComponent().getClassName().equals(NotizenXmlUploadService.class.getName())).count());
		runServices();
		assertEquals("not logged in: they stay unsent", "2", value("SELECT COUNT(*) FROM notizen WHERE gesendet = 0"));

		logon("mueller", "geheim", 1002, 1003);
		// Pressing the personal tab after the login starts a new sync. The icon only turns to
		// sharedselfok once the services have run.
		notizen.findViewById(R.id.notizen_main_my_person_imageView).performClick();
		idle();
		assertNotEquals(R.drawable.sharedselfok, notizenIcon());
		runServices();
		assertEquals(R.drawable.sharedselfok, notizenIcon());
		// After the sync nothing is unsent, and the own note on 1003 has a server key. Notes come
		// from the server as well: an own note on 1002, and another user's note on 1003 (herkunft
		// 3) with that user's name.
		assertEquals("0", value("SELECT COUNT(*) FROM notizen WHERE gesendet = 0"));
		assertNotEquals("0", value("SELECT externkey FROM notizen WHERE documentid = 1003 AND herkunft = 1"));
		assertEquals("Rückfrage an den Kämmerer zu den Personalkosten.", value("SELECT text FROM notizen WHERE documentid = 1002 AND herkunft = 1"));
		assertEquals("Bernd Schmidt", value("SELECT benutzername FROM notizen WHERE documentid = 1003 AND herkunft = 3"));

		// The tabs list own, group and other users' notes: two own ones (local on 1003, downloaded
		// on 1002), the group note and one note by another user.
		int[] tabs = { R.id.notizen_main_my_person_imageView, R.id.notizen_main_my_gruppe_imageView, R.id.notizen_main_my_person_gruppe_imageView };
		int[] counts = { 2, 1, 1 };
		for (int i = 0; i < 3; i++) {
			notizen.findViewById(tabs[i]).performClick();
			assertEquals(counts[i], list(notizen, R.id.notizen_main_my_list).getCount());
		}
		// The first row of the last tab opened, the other users' list, leads to document 1003.
		assertEquals("1003.pdf", opened(list(notizen, R.id.notizen_main_my_list), 0));
	}

	@Test
	public void uploadAnsweredWithAnErrorStatusLeavesTheNoteUnsent() throws Exception {
		// A local HTTP server on a free port answers every path with status 500 and an HTML page.
		// Setting the profile's base URL to it makes the notes upload get that error.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ex -> {
			byte[] page = "<html><head><title>Fehler</title></head><body></body></html>".getBytes();
			ex.getResponseHeaders().set("Content-Type", "text/html");
			ex.sendResponseHeaders(500, page.length);
			ex.getResponseBody().write(page);
			ex.close();
		});
		server.start();
		ProfileManager.getInstance().setBaseURL("http://127.0.0.1:" + server.getAddress().getPort() + "/bi/");
		sql("INSERT INTO notizen (documentid, text, speicherdatum, herkunft, gesendet) VALUES (1003, 'Eigene Notiz', 20240101120000, 1, 0)");
		select(R.id.action_notizen);
		runServices();
		// stop(0) ends the server at once, once the services have run.
		server.stop(0);
		assertEquals("1", value("SELECT COUNT(*) FROM notizen WHERE gesendet = 0"));
	}

	@Test
	public void syncWithAZeroFetchDateEnds() throws Exception {
		logon("weber", "passwort");
		// An already sent note whose abfragedatum is 0; the sync with this fetch date still has to
		// reach the finished icon.
		sql("INSERT INTO notizen (documentid, text, abfragedatum, herkunft, gesendet) VALUES (1003, 'Eigene Notiz', 0, 1, 1)");
		select(R.id.action_notizen);
		runServices();
		assertEquals(R.drawable.sharedselfok, notizenIcon());
	}

	@Test
	public void firstSyncWithoutNotesEnds() throws Exception {
		logon("weber", "passwort");
		select(R.id.action_notizen);
		// The number that runServices() returns stays below 200, and the sync ends with no notes
		// stored and the finished icon.
		assertTrue(runServices() < 200);
		assertEquals("0", value("SELECT COUNT(*) FROM notizen"));
		assertEquals(R.drawable.sharedselfok, notizenIcon());
	}
}
