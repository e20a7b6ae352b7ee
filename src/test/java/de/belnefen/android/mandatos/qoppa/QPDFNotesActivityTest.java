/*
 * Tests the PDF viewer from the app's start. logIn() signs in on SessionNet and keeps the index
 * page; open() taps a document link from it, lets the download run and returns the
 * QPDFNotesActivity that starts. The static helpers drive the viewer's options menu, draw the view
 * to read its texts, and locate files in the profile folder. The Printer shadow replaces
 * PrintManager.print so that a print request only stores its adapter; tests then call onWrite on
 * it themselves. The helpers read the fields that logIn() sets, so it has to run first.
 */
package de.belnefen.android.mandatos.qoppa;

import static de.belnefen.android.mandatos.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.preference.SwitchPreference;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowToast;

import com.qoppa.notes.QPDFNotesView;

import de.belnefen.android.mandatos.MainActivity;
import de.belnefen.android.mandatos.PreferenceActivity;
import de.belnefen.android.mandatos.R;
import de.belnefen.android.mandatos.SearchFragment;
import de.belnefen.android.mandatos.SessionNetFragment;
import de.belnefen.android.mandatos.profile.ProfileManager;
import de.belnefen.android.mandatos.search.DBAccessManager;
import de.belnefen.android.mandatos.service.SessionNetJSConnector;

/** Issues 3 and 8: the PDF viewer, from the app's start against the SessionNet stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = QPDFNotesActivityTest.Printer.class)
public class QPDFNotesActivityTest {

	/** The device's print service keeps the adapter the app hands over. */
	@Implements(PrintManager.class)
	public static class Printer {
		/**
		 * Adapter of the latest print call, replaced by each call; tests write through it. print
		 * returns null, so the app gets no PrintJob back.
		 */
		static PrintDocumentAdapter adapter;

		@Implementation
		protected PrintJob print(String name, PrintDocumentAdapter documentAdapter, PrintAttributes attributes) {
			adapter = documentAdapter;
			return null;
		}
	}

	MainActivity main;
	WebView web;
	WebViewClient client;
	/**
	 * Index page after the login, decoded as ISO-8859-1; link() searches it for document links.
	 */
	String page;

	@Before
	public void logIn() throws Exception {
		main = startApp();
		web = SessionNetFragment.mWebView;
		client = logInSessionNet();
		page = new String(client.shouldInterceptRequest(web, serverUrl() + "index.php").getData().readAllBytes(), "ISO-8859-1");
	}

	@Test
	public void opensDownloadedDocumentAndHelpReadOnly() throws Exception {
		// With the note tool on, the viewer shows the Anmerkung item; the help viewer below does
		// not show it.
		switchOn("TOOLNOTE");
		QPDFNotesActivity viewer = open(1003);
		assertTrue(shown(viewer).contains("Das Schwimmbad am Stadtpark"));
		assertNotNull(item(viewer, "Anmerkung"));
		assertNotNull(item(viewer, "Favorit"));
		// Help opens the same activity in read-only form, without the annotation and favourite
		// items.
		main.onOptionsItemSelected(new RoboMenuItem(R.id.action_help));
		QPDFNotesActivity help = next(QPDFNotesActivity.class);
		assertTrue(shown(help).contains("Mandatos - Hilfe"));
		assertNull(item(help, "Anmerkung"));
		assertNull(item(help, "Favorit"));
	}

	@Test
	public void searchHitShowsPageOfTheWordMissingFileSaysSoAndCloses() throws Exception {
		open(1002);
		// Stellenplan is on the second page, so the hit opens the viewer at page index 1.
		QPDFNotesActivity viewer = hit("Stellenplan");
		assertEquals(1, ((QPDFNotesView) viewer.findViewById(R.id.qpdf_notes_view)).getPageIndex());
		// With the file deleted, the same hit shows a toast and the viewer finishes.
		assertTrue(file("1002.pdf").delete());
		viewer = hit("Stellenplan");
		assertEquals("Das Dokument wurde nicht gefunden.", ShadowToast.getTextOfLatestToast());
		assertTrue(viewer.isFinishing());
	}

	@Test
	public void annotationsAreSavedFoundShownPrintedAndKeptOnNewDownload() throws Exception {
		switchOn("TOOLNOTE", "TOOLFREETEXT");
		QPDFNotesActivity viewer = open(1003);
		// Tool 0 stores a Text annotation and tool 1 a FreeText one, as the uids in the query
		// show.
		annotate(viewer, 0, "Folgekosten");
		annotate(viewer, 1, "Bauzeit");
		// Pausing writes 1003.fdf, stores the annotations and queues job type 11 with status 0.
		// The text can be found only after the services run that job.
		ShadowInstrumentation.getInstrumentation().callActivityOnPause(viewer);
		assertTrue(file("1003.fdf").exists());
		assertEquals("FreeText:Bauzeit,Text:Folgekosten", value("SELECT group_concat(uid || ':' || data) FROM "
				+ "(SELECT * FROM MandatosDB.annotations WHERE documentid = 1003 ORDER BY data)"));
		assertEquals("0", value("SELECT status FROM main.jobs WHERE handlerid = 1 AND jobtype = 11 AND documentid = 1003"));
		assertTrue(DBAccessManager.search("folgekosten").isEmpty());
		runServices();
		assertEquals(1003, DBAccessManager.search("folgekosten").get(0).getId());

		viewer = open(1003);
		assertTrue(shown(viewer).contains("Bauzeit"));
		viewer.onOptionsItemSelected(item(viewer, "Drucken"));
		File printed = File.createTempFile("druck", ".pdf");
		ParcelFileDescriptor fd = ParcelFileDescriptor.open(printed, ParcelFileDescriptor.MODE_READ_WRITE); // the adapter closes it
		// Writes all pages into the temp file through the stored adapter; the empty callback
		// ignores the result.
		Printer.adapter.onWrite(new PageRange[] { PageRange.ALL_PAGES }, fd, new CancellationSignal(),
				new PrintDocumentAdapter.WriteResultCallback() {});
		try (PDDocument pdf = PDDocument.load(printed)) {
			// Page 0 holds both annotations, and the second one is the free text.
			assertEquals("Bauzeit", pdf.getPage(0).getAnnotations().get(1).getContents());
		}

		// deleted from the search tab, keeping the annotations, and downloaded again
		ListView list = search("Folgekosten");
		// The long press shows the row's delete button; the two alerts that follow are confirmed.
		list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);
		list.getChildAt(0).findViewById(R.id.delete).performClick();
		for (int i = 0; i < 2; i++) { // delete? yes; keep the annotations? yes
			ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			idle();
		}
		runServices();
		// The PDF is gone but the annotations remain. Opening downloads it again, both texts show,
		// and the link icon shows the new-version image.
		assertFalse(file("1003.pdf").exists());
		String text = shown(open(1003));
		assertTrue(text, text.contains("Folgekosten") && text.contains("Bauzeit"));
		assertEquals("raw:pdf_version_neu.png", icon(1003));
	}

	@Test
	public void printOfACopyRemovedBeforeWritingReportsTheFailure() throws Exception {
		QPDFNotesActivity viewer = open(1003);
		viewer.onOptionsItemSelected(item(viewer, "Drucken"));
		assertTrue(file("Druck_1003.pdf").delete()); // as DeleteTempFilesService removes it
		// One-element array, so the anonymous callback can record the error text.
		String[] failed = { null };
		ParcelFileDescriptor fd = ParcelFileDescriptor.open(File.createTempFile("druck", ".pdf"), ParcelFileDescriptor.MODE_READ_WRITE);
		Printer.adapter.onWrite(new PageRange[] { PageRange.ALL_PAGES }, fd, new CancellationSignal(),
				new PrintDocumentAdapter.WriteResultCallback() {
					@Override
					public void onWriteFailed(CharSequence error) {
						failed[0] = String.valueOf(error);
					}
				});
		assertNotNull(failed[0]);
	}

	@Test
	public void favouriteFromTheViewerShowsInTheLinkIcon() throws Exception {
		// a folder of one's own, made in the menu Favoriten
		main.onOptionsItemSelected(new RoboMenuItem(R.id.action_favoriten));
		// Creates the folder Bad, the fourth folder (index 3), which the favourite is filed in
		// below.
		ShadowDialog.getLatestDialog().findViewById(R.id.list_image_select_document).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.tvselect_favorit_creat_folder).performClick();
		Dialog create = ShadowDialog.getLatestDialog();
		((EditText) create.findViewById(R.id.etadd_favorit_creat_folder_name)).setText("Bad");
		create.findViewById(R.id.tvadd_favorit_sichern).performClick();

		QPDFNotesActivity viewer = open(1003);
		Dialog add = select(viewer, "Favorit");
		// The suggested name is the document's title.
		assertEquals("Vorlage 2024/017", ((TextView) add.findViewById(R.id.etPDFname)).getText().toString());
		add.findViewById(R.id.etadd_favorit_folder_arrow).performClick();
		ListView folders = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.list_add_favorit_folderlist_folder);
		idle();
		// Picking the new folder gives the favourite row diridentifier 3, and the link icon then
		// shows the local-favourite image.
		folders.performItemClick(folders.getChildAt(3), 3, 3);
		add.findViewById(R.id.tvadd_favorit_sichern).performClick();
		assertEquals("1003:3", value("SELECT identifier || ':' || diridentifier FROM favoritenfiles WHERE identifier = 1003"));
		assertEquals("raw:pdf_local_favorit_neu.png", icon(1003));
	}

	@Test
	public void notesPersonalAndGroupStayUnsentOthersListedByPerson() throws Exception {
		// Waits for the permissions as the menu tests do, then fetches the notes so other users'
		// notes are present.
		waitFor(() -> ProfileManager.getInstance().getPrintMailPermissions() == 15);
		main.downloadNotizen();
		runServices();
		Dialog notes = select(open(1003), "Notizen");
		((EditText) notes.findViewById(R.id.notizen_qpdf_my_et_notizentext_person)).setText("Eintritt prüfen");
		// The group tab gets a second text while the first text stays in the personal field.
		notes.findViewById(R.id.notizen_qpdf_my_gruppe_imageView).performClick();
		((EditText) notes.findViewById(R.id.notizen_qpdf_my_et_notizentext_gruppe)).setText("Antrag stellen");
		notes.findViewById(R.id.notizen_qpdf_my_person_gruppe_imageView).performClick();
		ExpandableListAdapter others = ((ExpandableListView) notes.findViewById(R.id.notizen_qpdf_my_elv_personengruppe)).getExpandableListAdapter();
		// Other users' notes are grouped by person: group maps carry name, child maps carry text.
		assertEquals("Bernd Schmidt", ((Map<?, ?>) others.getGroup(0)).get("name"));
		assertEquals("Fraktion: Folgekosten des Schwimmbades bis zur Sitzung klären.", ((Map<?, ?>) others.getChild(0, 0)).get("text"));
		// Dismissing the dialog stores both typed notes as unsent, the personal one with herkunft
		// 1 and the group one with 2.
		notes.dismiss();
		idle();
		assertEquals("1:Eintritt prüfen:0,2:Antrag stellen:0", value("SELECT group_concat(herkunft || ':' || text || ':' || gesendet) "
				+ "FROM (SELECT * FROM notizen WHERE documentid = 1003 AND herkunft < 3 ORDER BY herkunft)"));
	}

	/** Switches annotation tools on in the settings. */
	void switchOn(String... tools) {
		shadowOf(main).clickMenuItem(R.id.action_settings);
		PreferenceActivity settings = next(PreferenceActivity.class);
		for (String tool : tools) {
			((SwitchPreference) settings.findPreference(tool)).setChecked(true);
		}
		idle();
		// The settings activity is finished and its result handed to main before the next step.
		settings.finish();
		result(main, settings);
	}

	/** Taps the document's link and lets the download run: the viewer opens. */
	QPDFNotesActivity open(int id) throws Exception {
		// Uses the link as the page gives it, so the app handles it as a tap in the WebView.
		client.shouldOverrideUrlLoading(web, link(id));
		runServices();
		return next(QPDFNotesActivity.class);
	}

	String link(int id) {
		Matcher m = Pattern.compile("mandatos:id=" + id + "&amp;[^\"]*").matcher(page);
		assertTrue(m.find());
		return m.group().replace("&amp;", "&");
	}

	String icon(int id) {
		// The JavaScript interface registered as SessionNetApp gives the icon URL that the page
		// shows for this link.
		return ((SessionNetJSConnector) shadowOf(web).getJavascriptInterface("SessionNetApp")).getDocumentIconURL(link(id));
	}

	ListView search(String word) {
		((EditText) main.findViewById(R.id.search_textfield)).setText(word);
		main.findViewById(R.id.search_button).performClick();
		idle();
		return SearchFragment.mListView;
	}

	QPDFNotesActivity hit(String word) {
		ListView list = search(word);
		list.performItemClick(list.getChildAt(0), 0, 0);
		return next(QPDFNotesActivity.class);
	}

	/** Chooses the tool, types the text and saves it. */
	static void annotate(Activity viewer, int tool, String text) {
		viewer.onOptionsItemSelected(item(viewer, "Anmerkung"));
		// Picks the tool by its index in the list; the next alert asks for the text.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(tool);
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(ask).getView()).setText(text);
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	/** The visible item of the viewer's options menu with this title, or null. */
	static MenuItem item(Activity viewer, String title) {
		// A new RoboMenu filled by onCreateOptionsMenu lists the items as the viewer builds them
		// now; hidden items are skipped and null means no match.
		RoboMenu menu = new RoboMenu(viewer);
		viewer.onCreateOptionsMenu(menu);
		for (int i = 0; i < menu.size(); i++) {
			if (menu.getItem(i).isVisible() && title.equals(String.valueOf(menu.getItem(i).getTitle()))) {
				return menu.getItem(i);
			}
		}
		return null;
	}

	static Dialog select(Activity viewer, String title) {
		viewer.onOptionsItemSelected(item(viewer, title));
		return ShadowDialog.getLatestDialog();
	}

	/** The texts the viewer draws. */
	static String shown(Activity viewer) {
		// Draws the view on a 600 by 800 bitmap. Robolectric's canvas records each drawText call,
		// and the texts are joined one per line.
		Canvas canvas = new Canvas(Bitmap.createBitmap(600, 800, Bitmap.Config.ARGB_8888));
		viewer.findViewById(R.id.qpdf_notes_view).draw(canvas);
		StringBuilder texts = new StringBuilder();
		for (int i = 0; i < shadowOf(canvas).getTextHistoryCount(); i++) {
			texts.append(shadowOf(canvas).getDrawnTextEvent(i).text).append('\n');
		}
		return texts.toString();
	}

	static File file(String name) {
		// Resolved in the current profile's folder at call time.
		return new File(ProfileManager.getInstance().getProfileHome(), name);
	}

}
