/*
 * Drives the app's document handling end to end under Robolectric. Each test starts the app, logs
 * in and reads the index page once, then taps or queues that page's document links and runs the
 * queued services. It then checks the files in the profile folder, database rows, link icons, the
 * search list and the viewer intent. The helpers at the bottom chain these steps: open taps a
 * link, runs the services and expects the viewer for that id, and queue feeds links through the
 * JavaScript interface and then finishes the page. Every helper relies on link, which needs logIn
 * to have set page first.
 */
package de.belnefen.android.mandatos.service;

import static de.belnefen.android.mandatos.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import de.belnefen.android.mandatos.MainActivity;
import de.belnefen.android.mandatos.R;
import de.belnefen.android.mandatos.SearchFragment;
import de.belnefen.android.mandatos.SessionNetFragment;
import de.belnefen.android.mandatos.account.AccountManager;
import de.belnefen.android.mandatos.database.Document;
import de.belnefen.android.mandatos.profile.ProfileManager;
import de.belnefen.android.mandatos.qoppa.QPDFNotesActivity;

/** Issue 6: the document jobs, from the app's start against the SessionNet stand-in. */
@RunWith(RobolectricTestRunner.class)
public class DocumentJobsTest {

	/**
	 * Set afresh by logIn before every test; page holds the index page text that link searches for
	 * document links.
	 */
	MainActivity main;
	WebView web;
	WebViewClient client;
	SessionNetJSConnector app;
	String page;

	@Before
	public void logIn() throws Exception {
		main = startApp();
		web = SessionNetFragment.mWebView;
		client = logInSessionNet();
		app = (SessionNetJSConnector) shadowOf(web).getJavascriptInterface("SessionNetApp");
		// Decoded as ISO-8859-1, so each byte maps to one char and the ASCII link text comes
		// through unchanged for link to find.
		page = new String(client.shouldInterceptRequest(web, serverUrl() + "index.php").getData().readAllBytes(), "ISO-8859-1");
	}

	@Test
	public void tapDownloadsIndexesAndOpensSecondTapOpensAtOnce() throws Exception {
		// A mandatos: link is taken over by the client, so true means the WebView does not load
		// it. The tap leaves a job row with status 0 until runServices runs it.
		assertTrue(client.shouldOverrideUrlLoading(web, link(1003)));
		assertEquals("0", value("SELECT status FROM main.jobs WHERE handlerid = 2 AND documentid = 1003"));
		runServices();
		// The stored file does not start with the PDF magic bytes while readDecrypted does, so the
		// download is kept encrypted on disk.
		assertNotEquals("%PDF", new String(Files.readAllBytes(file("1003.pdf").toPath()), "ISO-8859-1").substring(0, 4));
		assertEquals("%PDF", new String(ProfileManager.getInstance().readDecrypted("1003.pdf").readNBytes(4)));
		assertEquals("Vorlage 2024/017", value("SELECT documentName FROM MandatosDB.documents WHERE id = 1003"));
		// The same run also handled the handler 1 job for the document and filled the search
		// index, where words are looked up in lower case.
		assertEquals("4", value("SELECT status FROM main.jobs WHERE handlerid = 1 AND documentid = 1003"));
		assertEquals("1003", value("SELECT s.documentid FROM MandatosDB.searchindexs s, main.wordarchives w WHERE s.wordid = w.id AND w.word = ?", "stadtpark"));
		assertEquals("1003.pdf", opened().getStringExtra("PDF_FILENAME"));
		open(1004);
		// The second tap must open at once with no new job: the handler 2 job count stays 1, and
		// 1003 moves back to place 1 of the reading list even though 1004 was opened in between.
		assertTrue(client.shouldOverrideUrlLoading(web, link(1003)));
		assertEquals("1003.pdf", opened().getStringExtra("PDF_FILENAME"));
		assertEquals("1", value("SELECT count(*) FROM main.jobs WHERE handlerid = 2 AND documentid = 1003"));
		assertEquals("1003", value("SELECT identifier FROM leseliste WHERE nr = 1"));
	}

	@Test
	public void linkIconsTellDownloadedAnnotatedFavouriteAndNotedApart() throws Exception {
		// Before any download the link gets the plain icon. After download, annotation, a
		// favourites row and a note, each of the four states maps to its own icon.
		assertEquals("raw:pdf.gif", app.getDocumentIconURL(link(1001)));
		open(1001, 1002, 1003, 1004);
		annotate(1002);
		sql("INSERT INTO favoritenfiles (nr, identifier, diridentifier) VALUES (1, 1003, 3)");
		sql("INSERT INTO notizen (documentid, text, herkunft) VALUES (1004, 'Rückfrage', 1)");
		assertEquals("raw:pdf_local_neu.png", app.getDocumentIconURL(link(1001)));
		assertEquals("raw:pdf_version_neu.png", app.getDocumentIconURL(link(1002)));
		assertEquals("raw:pdf_local_favorit_neu.png", app.getDocumentIconURL(link(1003)));
		assertEquals("raw:pdf_local_notiz_person.png", app.getDocumentIconURL(link(1004)));
	}

	@Test
	public void backgroundDownloadFollowsSwitchAndSizeLimits() throws Exception {
		queue(1001, 1005, 1007, 1008, 1009);
		// With its prioritytime a minute ahead, 1009 is not fetched in the first run, and no job
		// row for it is left afterwards.
		sql("UPDATE main.jobs SET prioritytime = datetime('now', 'localtime', '+1 minute') WHERE documentid = 1009");
		// Queuing alone fetched nothing; the menu item toggles background downloading, here on,
		// then off, then on again.
		assertFalse(file("1001.pdf").exists());
		main.onOptionsItemSelected(new RoboMenuItem(R.id.action_stopDownload));
		runServices();
		assertTrue(file("1001.pdf").exists());
		// Queued documents get favourites rows with the diridentifier shown; 1001 is fetched but
		// has no row.
		assertEquals("1005:2,1007:0,1008:1", value("SELECT group_concat(identifier || ':' || diridentifier) FROM (SELECT * FROM favoritenfiles ORDER BY identifier)"));
		assertFalse(file("1009.pdf").exists());
		assertNull(value("SELECT status FROM main.jobs WHERE documentid = 1009"));
		main.onOptionsItemSelected(new RoboMenuItem(R.id.action_stopDownload));
		queue(1002);
		assertEquals("0", value("SELECT status FROM main.jobs WHERE documentid = 1002"));
		ConnectivityManager cm = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Only with a connected Wi-Fi network reported and the switch on again are 1002, queued
		// while off, and 1009 fetched.
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		main.onOptionsItemSelected(new RoboMenuItem(R.id.action_stopDownload));
		queue(1009);
		assertTrue(file("1002.pdf").exists());
		assertTrue(file("1009.pdf").exists());
	}

	@Test
	public void searchListsWordsOpensHitAndClears() throws Exception {
		open(1001, 1003, 1004);
		// Lower-case and capitalised words both hit, and a word in no document gives an empty
		// list.
		assertArrayEquals(new long[] { 1001, 1003 }, search("Stadtpark"));
		assertEquals(0, search("Kernkraft").length);
		assertArrayEquals(new long[] { 1004 }, search("kindertagesstätte"));
		((EditText) main.findViewById(R.id.search_textfield)).setText("");
		// Emptying the field drops the adapter, which search counts as zero hits.
		assertNull(SearchFragment.mListView.getAdapter());
		search("Stadtpark");
		ListView list = SearchFragment.mListView;
		// Row 1 is 1003, given the id order asserted above; the viewer also gets the search word
		// to highlight.
		list.performItemClick(list.getChildAt(1), 1, 1);
		Intent viewer = opened();
		assertEquals("1003.pdf", viewer.getStringExtra("PDF_FILENAME"));
		assertEquals("Stadtpark", viewer.getStringExtra("HIGHLIGHT_SEARCH_WORD"));
	}

	@Test
	public void hitWhosePdfIsGoneShowsItsName() throws Exception {
		open(1003);
		assertTrue(file("1003.pdf").delete());
		// With the PDF gone the hit is still listed, and its row shows the document name from the
		// database.
		assertArrayEquals(new long[] { 1003 }, search("Stadtpark"));
		ListView list = SearchFragment.mListView;
		TextView name = (TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.filename);
		assertEquals(value("SELECT documentName FROM MandatosDB.documents WHERE id = 1003"), name.getText().toString());
	}

	@Test
	public void annotationIndexingCountsOnlyWordsNewToTheDocument() throws Exception {
		open(1003, 1004);
		// An unindexed annotation row plus a handler 1 job with jobtype 11 are what the index
		// service picks up here. Each of the two words ends with counter 1.
		sql("INSERT INTO MandatosDB.annotations (name, documentid, page, data, uid, annoindexed) VALUES ('n', 1004, 0, 'Bebauungsplan Folgekosten', 'Text', 0)");
		sql("INSERT INTO main.jobs (profile, handlerid, jobtype, documentid, status) VALUES ('Rat', 1, 11, 1004, 0)");
		application().startService(new Intent(application(), PdfIndexService.class));
		runServices();
		assertEquals("bebauungsplan 1,folgekosten 1", value("SELECT group_concat(word || ' ' || counter) FROM "
				+ "(SELECT * FROM main.wordarchives WHERE word IN ('bebauungsplan', 'folgekosten') ORDER BY word)"));
	}

	@Test
	public void longPressDeletesKeepingOrDroppingAnnotations() throws Exception {
		open(1001, 1003);
		annotate(1001);
		annotate(1003);
		search("Stadtpark");
		// Keeping annotations leaves the .fdf and marks the row docdeleted. The PDF, its index
		// entries and its download icon go, and the list keeps the other hit.
		delete(1001, DialogInterface.BUTTON_POSITIVE);
		assertFalse(file("1001.pdf").exists());
		assertTrue(file("1001.fdf").exists());
		assertEquals("1", value("SELECT docdeleted FROM MandatosDB.annotations WHERE documentid = 1001"));
		assertEquals("1", value("SELECT deleted FROM MandatosDB.documents WHERE id = 1001"));
		assertNull(value("SELECT wordid FROM MandatosDB.searchindexs WHERE documentid = 1001"));
		assertEquals("raw:pdf.gif", app.getDocumentIconURL(link(1001)));
		assertEquals(1, SearchFragment.mListView.getAdapter().getCount());
		// Dropping annotations also removes the .fdf and the annotation row, so the list empties
		// and a new search finds nothing.
		delete(1003, DialogInterface.BUTTON_NEGATIVE);
		assertFalse(file("1003.pdf").exists());
		assertFalse(file("1003.fdf").exists());
		assertNull(value("SELECT documentid FROM MandatosDB.annotations WHERE documentid = 1003"));
		assertEquals(0, SearchFragment.mListView.getAdapter().getCount());
		assertArrayEquals(new long[0], search("Stadtpark"));
	}

	@Test
	public void leselisteListsNewestFirstAndOpensTapped() throws Exception {
		open(1003, 1004);
		main.onOptionsItemSelected(new RoboMenuItem(R.id.action_Leseliste));
		AlertDialog list = ShadowAlertDialog.getLatestAlertDialog();
		// Newest first: 1004, opened last, is item 0, so clicking item 1 opens 1003 and moves it
		// to nr 1.
		assertEquals("Vorlage 2024/021", ((Map<?, ?>) list.getListView().getAdapter().getItem(0)).get("col1"));
		assertEquals("Vorlage 2024/017", ((Map<?, ?>) list.getListView().getAdapter().getItem(1)).get("col1"));
		shadowOf(list).clickOnItem(1);
		assertEquals("1003.pdf", opened().getStringExtra("PDF_FILENAME"));
		assertEquals("1003", value("SELECT identifier FROM leseliste WHERE nr = 1"));
	}

	@Test
	public void plainPdfLinkOpensReadOnly() throws Exception {
		// A plain .pdf link of the site is taken over as well. The viewer starts later, hence
		// waitFor, and opens it read-only from a local file path.
		assertTrue(client.shouldOverrideUrlLoading(web, serverUrl() + "dokumente/geschaeftsordnung.pdf"));
		waitFor(() -> shadowOf(application()).peekNextStartedActivity() != null);
		Intent viewer = opened();
		assertEquals("SessionNet_ReadOnly", viewer.getStringExtra("PDF_OPEN"));
		assertEquals("%PDF", new String(Files.readAllBytes(new File(viewer.getStringExtra("PDF_FILENAME")).toPath()), "ISO-8859-1").substring(0, 4));
	}

	/** Taps each link and lets the download run: the viewer opens each. */
	void open(int... ids) throws Exception {
		for (int id : ids) {
			client.shouldOverrideUrlLoading(web, link(id));
			runServices();
			// Each id expects its own viewer start, checked in tap order.
			assertEquals(id + ".pdf", opened().getStringExtra("PDF_FILENAME"));
		}
	}

	/** The page script queues the links; the finished page starts the background download. */
	void queue(int... ids) throws Exception {
		for (int id : ids) {
			app.addDocumentToDownloadQueue(link(id));
		}
		client.onPageFinished(web, serverUrl() + "index.php");
		runServices();
	}

	/**
	 * Types the word, presses search and lets the main looper settle, then reads Document ids from
	 * the adapter in list order. A missing adapter counts as no hits.
	 */
	long[] search(String word) {
		((EditText) main.findViewById(R.id.search_textfield)).setText(word);
		main.findViewById(R.id.search_button).performClick();
		idle();
		ListView list = SearchFragment.mListView;
		long[] ids = new long[list.getAdapter() == null ? 0 : list.getAdapter().getCount()];
		for (int i = 0; i < ids.length; i++) {
			ids[i] = ((Document) list.getAdapter().getItem(i)).getId();
		}
		return ids;
	}

	/** Long-press on a result, its delete button, yes, then keep (positive) or drop the annotations. */
	void delete(long id, int annotations) throws Exception {
		ListView list = SearchFragment.mListView;
		// Only the first two rows are looked at: any id other than row 0's is taken as row 1.
		int row = ((Document) list.getAdapter().getItem(0)).getId() == id ? 0 : 1;
		list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(row), row, row);
		list.getChildAt(row).findViewById(R.id.delete).performClick();
		// The first dialog confirms the delete; the second asks about the annotations and is
		// answered with the given button.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		ShadowAlertDialog.getLatestAlertDialog().getButton(annotations).performClick();
		idle();
		runServices();
	}

	/** What the viewer leaves for an annotated document: a row and the .fdf file. */
	void annotate(int id) throws Exception {
		sql("INSERT INTO MandatosDB.annotations (name, documentid, page, data, uid, annoindexed) VALUES ('n', " + id + ", 0, 'Anmerkung', 'Text', 0)");
		// An empty .fdf is enough, as the tests only check whether it exists.
		new FileOutputStream(file(id + ".fdf")).close();
	}

	Intent opened() {
		return next(QPDFNotesActivity.class).getIntent();
	}

	String link(int id) {
		// Links sit HTML-escaped in the page, so the match runs to the closing quote and &amp; is
		// turned back into &. For example, mandatos:id=1003&amp;ext=pdf becomes
		// mandatos:id=1003&ext=pdf, and the &amp; right after the id keeps 1003 from matching
		// 10030.
		Matcher m = Pattern.compile("mandatos:id=" + id + "&amp;[^\"]*").matcher(page);
		assertTrue(m.find());
		return m.group().replace("&amp;", "&");
	}

	static File file(String name) {
		// Documents live in the current profile's home folder.
		return new File(ProfileManager.getInstance().getProfileHome(), name);
	}

	static void sql(String sql) {
		AccountManager.getInstance().getDatabaseHelper().executeSql(sql);
	}

}
