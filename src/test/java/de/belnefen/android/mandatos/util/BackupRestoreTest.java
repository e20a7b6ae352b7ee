/*
 * Drives the app under Robolectric through a WebDAV backup of the account, a restore into a newly
 * created account, and the backup reminder at login, and calls WebDavHelper and WebDavHelpernew
 * directly. The UI steps are wrapped in small helpers, and the helpers from AppTestSupport are
 * statically imported. The account's mandatos.webdav properties file links export and login:
 * export writes the URL, user and last backup date into it, and login reads it to decide on a
 * reminder. Each test against the server puts its files under a folder named with the current
 * milliseconds, so a run does not see files left by an earlier one. A WebDAV server must be
 * reachable at WEBDAV_URL.
 */
package de.belnefen.android.mandatos.util;

import static de.belnefen.android.mandatos.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.preference.PreferenceManager;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.TextView;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;

import de.belnefen.android.mandatos.ApplicationLogin;
import de.belnefen.android.mandatos.MainActivity;
import de.belnefen.android.mandatos.Mandatos;
import de.belnefen.android.mandatos.R;
import de.belnefen.android.mandatos.SessionNetFragment;
import de.belnefen.android.mandatos.account.AccountManager;
import de.belnefen.android.mandatos.account.CreateAccountActivity;
import de.belnefen.android.mandatos.profile.ProfileManager;
import de.belnefen.android.mandatos.qoppa.QPDFNotesActivity;

/** Issue 4: WebDAV export, import into a new account and the login reminder, against the server of .ci/webdav.sh. */
@RunWith(RobolectricTestRunner.class)
public class BackupRestoreTest {

	/**
	 * Each of the three server settings can be overridden with a -D system property of the same
	 * name; otherwise it falls back to a local server on port 8081.
	 */
	static final String WEBDAV_URL = System.getProperty("webdav.url", "http://127.0.0.1:8081");
	static final String WEBDAV_USER = System.getProperty("webdav.user", "mandatos");
	static final String WEBDAV_PASSWORD = System.getProperty("webdav.password", "mandatos");

	/** Konfiguration, Export: fills the dialog's fields and presses Sichern; returns the dialog. */
	static Dialog export(MainActivity main, String url, String user, String password) {
		// Two dialogs are opened in turn: the menu item opens the configuration dialog, and its
		// export button opens the export dialog. That is why getLatestDialog is read again after
		// the click.
		shadowOf(main).clickMenuItem(R.id.action_config);
		ShadowDialog.getLatestDialog().findViewById(R.id.bwButtonExport).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		// The texts pair with the ids by position: URL, user, password.
		fill(dialog, new int[] { R.id.etWebDavUrl, R.id.etWebdavName, R.id.etWebdavPasswort }, url, user, password);
		dialog.findViewById(R.id.btExportWebdav).performClick();
		return dialog;
	}

	/**
	 * texts[i] belongs to ids[i]. Extra texts are ignored, and fewer texts than ids throw
	 * ArrayIndexOutOfBoundsException.
	 */
	static void fill(Dialog dialog, int[] ids, String... texts) {
		for (int i = 0; i < ids.length; i++) {
			((EditText) dialog.findViewById(ids[i])).setText(texts[i]);
		}
	}

	/** Waits for the AlertDialog with this title and returns it. */
	static AlertDialog alert(String title) throws Exception {
		// Polls instead of reading once, so a dialog that appears only later still counts. An
		// older alert with another title keeps the wait going, and the title is trimmed before it
		// is compared.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& title.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString().trim()));
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	static String message(AlertDialog dialog) {
		// Converts the alert's message text to a String for assertions.
		return shadowOf(dialog).getMessage().toString();
	}

	/**
	 * Loads mandatos.webdav from the current account's home folder. If the file is absent,
	 * FileInputStream throws FileNotFoundException.
	 */
	static Properties webdavFile() throws Exception {
		Properties prop = new Properties();
		try (FileInputStream in = new FileInputStream(new File(AccountManager.getInstance().getAccountHome(), "mandatos.webdav"))) {
			prop.load(in);
		}
		return prop;
	}


	/** The login screen the app started: logs in as user. */
	static ApplicationLogin login(String user, String password) {
		// Takes the login activity that the app started last, types both fields and submits with a
		// null view.
		ApplicationLogin login = next(ApplicationLogin.class);
		type(login, R.id.username, user);
		type(login, R.id.password, password);
		login.login(null);
		return login;
	}


	/**
	 * Empty fields must block the export: each field gets an error and no mandatos.webdav is
	 * written. A filled export must place a zip with the key and both databases on the server,
	 * record the URL and user, and show today's date when the dialog is reopened.
	 */
	@Test
	public void exportChecksFieldsPutsTheBackupAndRemembersTheDate() throws Exception {
		MainActivity main = startApp();
		Dialog dialog = export(main, "", "", "");
		for (int id : new int[] { R.id.etWebDavUrl, R.id.etWebdavName, R.id.etWebdavPasswort }) {
			assertEquals("Text eingeben!", String.valueOf(((EditText) dialog.findViewById(id)).getError()));
		}
		assertFalse(new File(AccountManager.getInstance().getAccountHome(), "mandatos.webdav").exists());

		// A fresh folder per run, for example .../export1700000000000.
		String url = WEBDAV_URL + "/export" + System.currentTimeMillis();
		export(main, url, WEBDAV_USER, WEBDAV_PASSWORD);
		assertEquals("Der Export wurde erfolgreich abgeschlossen.", message(alert("Profil exportiert")));
		// Fetches the uploaded zip by plain HTTP GET, outside the app.
		HttpURLConnection get = (HttpURLConnection) new URL(url + "/mandatos_backup.zip").openConnection();
		// Basic authentication: the header carries the Base64 encoding of "user:password" in
		// UTF-8.
		get.setRequestProperty("Authorization", "Basic "
				+ Base64.getEncoder().encodeToString((WEBDAV_USER + ":" + WEBDAV_PASSWORD).getBytes("UTF-8")));
		List<String> entries = new ArrayList<>();
		// Reads only the entry names from the stream; the contents are not checked.
		try (ZipInputStream zip = new ZipInputStream(get.getInputStream())) {
			for (ZipEntry e; (e = zip.getNextEntry()) != null;) {
				entries.add(e.getName());
			}
		}
		// containsAll allows extra entries. On failure, the message lists the entries that were
		// found.
		assertTrue(entries.toString(), entries.containsAll(List.of("mandatos.key", "master.db", "Rat/mandatos.db")));
		Properties prop = webdavFile();
		assertEquals(url, prop.getProperty("webdavurl"));
		assertEquals(WEBDAV_USER, prop.getProperty("webdavuser"));

		// Reopens the export dialog to check what it shows after a successful export.
		shadowOf(main).clickMenuItem(R.id.action_config);
		ShadowDialog.getLatestDialog().findViewById(R.id.bwButtonExport).performClick();
		Dialog again = ShadowDialog.getLatestDialog();
		assertEquals(url, ((EditText) again.findViewById(R.id.etWebDavUrl)).getText().toString());
		// Only the date part is compared. The time after the blank in the label is not checked.
		String today = new SimpleDateFormat("dd.MM.yyyy").format(new Date());
		String shown = ((TextView) again.findViewById(R.id.textViewExportDatum)).getText().toString();
		assertTrue(shown, shown.startsWith("Letzte Sicherung: " + today + " "));
	}

	/**
	 * Writes a note into a downloaded PDF, exports, wipes all data, creates another user with a
	 * different password and imports the backup into it. The profile, the job row and the note
	 * must come back under the new account.
	 */
	@Test
	public void importIntoANewAccountRestoresProfilesAndAnnotations() throws Exception {
		MainActivity main = startApp();
		WebViewClient client = logInSessionNet();
		// The mandatos: link asks for document 1003 as a PDF. runServices then lets the queued
		// work run.
		client.shouldOverrideUrlLoading(SessionNetFragment.mWebView, "mandatos:id=1003&ext=pdf&timestamp=2024-01-01T10:00");
		runServices();
		// With this flag set, the test expects the PDF to open in QPDFNotesActivity.
		Mandatos.pref_pdf_note = true;
		QPDFNotesActivity pdf = next(QPDFNotesActivity.class);
		shadowOf(pdf).clickMenuItem(R.id.open);
		// Picks the first entry of the list dialog, which opens a text dialog whose view is the
		// EditText for the note.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		AlertDialog text = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(text).getView()).setText("Wichtig");
		text.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		// onPause runs before the export, because the later check for "Wichtig" in the restored
		// PDF needs the note to be in the backup.
		ShadowInstrumentation.getInstrumentation().callActivityOnPause(pdf);
		String url = WEBDAV_URL + "/import" + System.currentTimeMillis();
		export(main, url, WEBDAV_USER, WEBDAV_PASSWORD);
		alert("Profil exportiert");

		// a new device: no account yet, so the app asks for one; bert imports anna's backup
		File home = Mandatos.getMandatosHome();
		// Deletes the whole home tree. Reverse path order sorts children before their parents, for
		// example home/x/y.db before home/x before home, so each folder is already empty when
		// File.delete reaches it.
		Files.walk(home.toPath()).sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
		// After the reset and without any account, the new MainActivity is expected to start
		// CreateAccountActivity.
		reset();
		Robolectric.buildActivity(MainActivity.class).setup();
		CreateAccountActivity account = next(CreateAccountActivity.class);
		type(account, R.id.edit_username, "bert");
		type(account, R.id.edit_password_1st, "anders");
		type(account, R.id.edit_password_2nd, "anders");
		// Creates the account and, with a null view, opens the import dialog that is filled next.
		account.CreateAccountAndImportProfile(null);
		Dialog dialog = ShadowDialog.getLatestDialog();
		fill(dialog, new int[] { R.id.etWebDavUrlImport, R.id.etWebdavNameImport, R.id.etWebdavPasswortImport },
				url, WEBDAV_USER, WEBDAV_PASSWORD);
		dialog.findViewById(R.id.btImportWebdav).performClick();
		// Confirming the import alert and letting the main looper idle leads to a new MainActivity
		// and then the login screen.
		alert("Profil importiert").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		MainActivity restored = next(MainActivity.class);
		// The login activity's result is handed back to the restarted MainActivity.
		result(restored, login("bert", "anders"));
		// The data is now in a folder named after the new user, not after the user who exported
		// it.
		assertEquals(new File(home, "bert"), AccountManager.getInstance().getAccountHome());
		// "Rat" is the profile whose database the exported zip held as Rat/mandatos.db.
		assertEquals("Rat", ProfileManager.getInstance().getCurrentProfileName());
		// The job row for document 1003 must survive the restore with its handler, status and
		// profile unchanged.
		assertEquals("1003", value("SELECT documentid FROM main.jobs WHERE handlerid = 2 AND status = 0 AND profile = 'Rat'"));
		logInSessionNet().onPageFinished(SessionNetFragment.mWebView, serverUrl() + "index.php");
		runServices();
		// The PDF is stored encrypted, so it is read through ProfileManager. The note must be the
		// first annotation of page 1.
		try (PDDocument doc = PDDocument.load(ProfileManager.getInstance().readDecrypted("1003.pdf"))) {
			assertEquals("Wichtig", doc.getPage(0).getAnnotations().get(0).getContents());
		}
	}

	/**
	 * A 7-day interval with a backup 10 days old must show the reminder, with the date and age, at
	 * login. Confirming it must record webdavdatemassage.
	 */
	@Test
	public void loginRemindsOfADueBackup() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(application()).edit().putBoolean("STATUS_WEBDAV", true)
				.putString("STATUS_WEBDAV_SWITCH", "7 Tage").commit();
		startApp();
		// 10L keeps the product a long. 10 days is 864000000 ms and would still fit an int, but 25
		// days (2160000000 ms) would overflow one.
		Date last = new Date(System.currentTimeMillis() - 10L * 24 * 60 * 60 * 1000);
		Properties prop = new Properties();
		prop.setProperty("webdavurl", WEBDAV_URL);
		prop.setProperty("webdavuser", WEBDAV_USER);
		// Written with the default SimpleDateFormat pattern of the current locale, the same
		// pattern the tests parse with.
		prop.setProperty("webdavdate", new SimpleDateFormat().format(last));
		try (FileOutputStream out = new FileOutputStream(new File(AccountManager.getInstance().getAccountHome(), "mandatos.webdav"))) {
			prop.store(out, null);
		}

		reset();
		Robolectric.buildActivity(MainActivity.class).setup();
		login(USER, PASSWORD);
		AlertDialog reminder = alert("Datensicherung");
		// The default pattern drops the seconds, so the date read back shows ":00". For example,
		// 14:37:52 becomes 14:37:00.
		assertTrue(message(reminder), message(reminder).startsWith("Die letzte Sicherung war am "
				+ new SimpleDateFormat("dd.MM.yyyy HH:mm").format(last) + ":00 und ist 10 Tage alt."));
		reminder.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertNotNull(webdavFile().getProperty("webdavdatemassage"));
	}

	/**
	 * The helper's Authenticator must answer only for its own host and port. Upload must create
	 * the file, and a bad URL or a missing local file must give false.
	 */
	@Test
	public void webDavHelperAnswersOnlyItsServerAndReportsMissingFilesAndBadUrls() throws Exception {
		File local = File.createTempFile("upload", ".txt");
		Files.write(local.toPath(), "Sicherung".getBytes("UTF-8"));
		String url = WEBDAV_URL + "/helper" + System.currentTimeMillis();
		WebDavHelper webDav = new WebDavHelper();
		webDav.initialize(url, WEBDAV_USER, WEBDAV_PASSWORD);
		// Another host and port (localhost:9) gets no credentials, so the request returns null.
		assertNull(Authenticator.requestPasswordAuthentication("localhost", null, 9, "http", "Anmeldung", "basic",
				new URL("http://localhost:9/"), Authenticator.RequestorType.SERVER));
		URL file = new URL(url + "/datei.txt");
		// The helper's own host and port, taken from the URL, get credentials.
		assertNotNull(Authenticator.requestPasswordAuthentication(file.getHost(), null, file.getPort(), "http", "Anmeldung", "basic",
				file, Authenticator.RequestorType.SERVER));
		assertFalse(webDav.existsFile("datei.txt"));
		assertTrue(webDav.uploadFile("datei.txt", local.getPath()));
		assertTrue(webDav.existsFile("datei.txt"));

		// A string that is not a URL makes uploadFile return false instead of throwing.
		webDav.initialize("kein url", WEBDAV_USER, WEBDAV_PASSWORD);
		assertFalse(webDav.uploadFile("datei.txt", local.getPath()));
		// The local path with ".fehlt" appended does not exist, so initialize reports false.
		assertFalse(new WebDavHelpernew().initialize(url, "datei.txt", local.getPath() + ".fehlt", WEBDAV_USER, WEBDAV_PASSWORD));
	}

	/** Writes the properties to a file of the account. */
	static void store(String name, String... keysAndValues) throws Exception {
		Properties prop = new Properties();
		// Reads arguments in pairs as key, value. An odd count throws
		// ArrayIndexOutOfBoundsException at the last key.
		for (int i = 0; i < keysAndValues.length; i += 2) {
			prop.setProperty(keysAndValues[i], keysAndValues[i + 1]);
		}
		try (FileOutputStream out = new FileOutputStream(new File(AccountManager.getInstance().getAccountHome(), name))) {
			prop.store(out, null);
		}
	}

	/**
	 * Covers three cases: a reminder already given today, a backup date that the default pattern
	 * cannot parse, and an unreadable reminder date in mandatos.webdavEmpty. Login must go on in
	 * each case, and the last case rewrites the date in a readable form.
	 */
	@Test
	public void loginKeepsTheReminderDateAndGoesOnWithDatesItCannotRead() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(application()).edit().putBoolean("STATUS_WEBDAV", true)
				.putString("STATUS_WEBDAV_SWITCH", "7 Tage").commit();
		startApp();
		File accountHome = AccountManager.getInstance().getAccountHome();
		// reminded today of the backup of ten days ago: no reminder until tomorrow
		String today = new SimpleDateFormat().format(new Date());
		store("mandatos.webdav", "webdavurl", WEBDAV_URL, "webdavuser", WEBDAV_USER, "webdavdatemassage", today,
				"webdavdate", new SimpleDateFormat().format(new Date(System.currentTimeMillis() - 10L * 24 * 60 * 60 * 1000)));
		reset();
		Robolectric.buildActivity(MainActivity.class).setup();
		// A finishing login activity means login went through. The stored reminder date must stay
		// as it was.
		assertTrue(login(USER, PASSWORD).isFinishing());
		assertEquals(today, webdavFile().getProperty("webdavdatemassage"));

		// dates written in another format, e.g. before the device's language changed
		store("mandatos.webdav", "webdavurl", WEBDAV_URL, "webdavuser", WEBDAV_USER, "webdavdate", "2026-12-03 14:30");
		reset();
		Robolectric.buildActivity(MainActivity.class).setup();
		assertTrue(login(USER, PASSWORD).isFinishing());

		// With mandatos.webdav gone, only mandatos.webdavEmpty holds a reminder date, and that
		// date is unreadable. A reminder must then appear.
		new File(accountHome, "mandatos.webdav").delete();
		store("mandatos.webdavEmpty", "webdavdatemassage", "2026-12-03 14:30");
		reset();
		Robolectric.buildActivity(MainActivity.class).setup();
		login(USER, PASSWORD);
		alert("Datensicherung").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		Properties prop = new Properties();
		try (FileInputStream in = new FileInputStream(new File(accountHome, "mandatos.webdavEmpty"))) {
			prop.load(in);
		}
		// After confirming, the date must be in a form the default pattern parses. parse throws if
		// it is not.
		assertNotNull(new SimpleDateFormat().parse(prop.getProperty("webdavdatemassage")));
	}

	/**
	 * A name that is already taken must show the error and open no import dialog. A free name must
	 * then work with a plain account creation.
	 */
	@Test
	public void createAndImportUnderATakenNameOpensNoImport() throws Exception {
		startApp();
		CreateAccountActivity account = Robolectric.buildActivity(CreateAccountActivity.class).setup().get();
		type(account, R.id.edit_username, USER);
		type(account, R.id.edit_password_1st, "anders");
		type(account, R.id.edit_password_2nd, "anders");
		account.CreateAccountAndImportProfile(null);
		assertEquals(account.getString(R.string.msg_account_exists), message(ShadowAlertDialog.getLatestAlertDialog()));
		// The latest dialog holds no import button, so the import dialog was not opened.
		assertNull(ShadowDialog.getLatestDialog().findViewById(R.id.btImportWebdav));
		// a plain "create account" then creates the account and returns
		type(account, R.id.edit_username, "bert");
		account.createAccount(null);
		assertTrue(account.isFinishing());
	}
}
