/*
 * Tests the Konfiguration dialog and account-level work end to end: listing, creating, switching,
 * editing and deleting profiles, password change, logins into other accounts and a database
 * upgrade, the log-off timeout, the clean-up on opening a profile, and how files and passwords are
 * encrypted or hashed. Each test calls startApp() and works through the dialogs it finds with
 * ShadowDialog. It then checks the profile manager, the files in the profile folders, and SQL read
 * with query() and written with db(). Tables with the MandatosDB prefix are in the profile's
 * attached database. Work done by started services takes effect only after runServices(), so
 * assertions on removed folders and rows come after that call.
 */
package de.belnefen.android.mandatos.profile;

import static de.belnefen.android.mandatos.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.HttpsURLConnection;

import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.preference.ListPreference;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.apache.http.conn.ssl.SSLSocketFactory;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;

import de.belnefen.android.mandatos.ApplicationLogin;
import de.belnefen.android.mandatos.CalendarFragment;
import de.belnefen.android.mandatos.MainActivity;
import de.belnefen.android.mandatos.Mandatos;
import de.belnefen.android.mandatos.PreferenceActivity;
import de.belnefen.android.mandatos.R;
import de.belnefen.android.mandatos.SessionNetFragment;
import de.belnefen.android.mandatos.account.AccountManager;
import de.belnefen.android.mandatos.calendar.CalendarManager;
import de.belnefen.android.mandatos.database.Annotation;
import de.belnefen.android.mandatos.database.Document;
import de.belnefen.android.mandatos.database.Log;
import de.belnefen.android.mandatos.database.MasterDatabaseHelper;
import de.belnefen.android.mandatos.service.DeleteTempFilesService;
import de.belnefen.android.mandatos.util.EncryptionUtil;

/** The Konfiguration dialog's profile and password jobs, the session timeout and the clean-ups on opening a profile. */
@RunWith(RobolectricTestRunner.class)
public class ProfileJobsTest {

	/** Opens Konfiguration from the menu and returns its profile list. */
	private static ListView config(MainActivity main) {
		// clickMenuItem goes through the activity's menu handling, and the Konfiguration dialog it
		// opens is then the latest dialog.
		shadowOf(main).clickMenuItem(R.id.action_config);
		return (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.profile_result_data);
	}

	private static View row(ListView list, String name) {
		// Looks up the adapter item equal to the profile name and builds a fresh row with getView,
		// so the check does not depend on which rows the ListView has laid out; the test fails
		// when no item matches.
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			if (name.equals(adapter.getItem(i))) {
				return adapter.getView(i, null, list);
			}
		}
		throw new AssertionError(name + " not listed");
	}

	private static boolean ticked(ListView list, String name) {
		// Only the current profile's row shows the tick image.
		return row(list, name).findViewById(R.id.imgTick).getVisibility() == View.VISIBLE;
	}

	/** Neues Profil in the Konfiguration of the list, validated against the stand-in under another base path. */
	private static void newProfile(ListView list, String name, String url) throws Exception {
		// The root view is the dialog's, so the New Profile button is found next to the list.
		list.getRootView().findViewById(R.id.btNewProfile).performClick();
		Dialog create = ShadowDialog.getLatestDialog();
		((EditText) create.findViewById(R.id.etProfileName)).setText(name);
		((EditText) create.findViewById(R.id.etSessionNetUrl)).setText(url);
		create.findViewById(R.id.btDone).performClick();
		// Creating ends by closing the dialog, so the caller can read the list once the check
		// against the server is done.
		waitFor(() -> !create.isShowing());
	}

	private static String alert() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	private static String query(String sql) {
		// Returns the first column of the first row, or null when there is no row or the value is
		// SQL NULL; the cursor is closed in both cases.
		Cursor c = AccountManager.getInstance().getDatabaseHelper().getRawData(sql, null);
		String value = c.moveToFirst() ? c.getString(0) : null;
		c.close();
		return value;
	}

	private static SQLiteDatabase db() {
		return AccountManager.getInstance().getDatabaseHelper().getWritableDatabase();
	}

	@Test
	public void configListsProfilesAndSwitchesToAnother() throws Exception {
		MainActivity main = startApp();
		ListView list = config(main);
		assertEquals(1, list.getAdapter().getCount());
		assertTrue(ticked(list, "Rat"));
		// A second profile under another base path of the same server, so its check gets an
		// answer.
		String zwei = serverUrl().replace("/bi/", "/zwei/");
		newProfile(list, "Zwei", zwei);
		assertEquals(2, list.getAdapter().getCount());
		assertTrue(ticked(list, "Rat"));
		assertFalse(ticked(list, "Zwei"));
		// Calendar.MONTH counts from 0, hence the + 1. The session falls in the current month, so
		// Rat's calendar shows one event before the switch.
		Calendar month = Calendar.getInstance();
		db().execSQL("INSERT INTO MandatosDB.sitzungs (id, sinr, dayname, day, month, year, time, name, description, mandant, ort)"
				+ " VALUES (1, 101, 'Mo', 1, ?, ?, '18:00', 'Rat', 'Sitzung', 'Stadt', 'Rathaus')",
				new Object[] { month.get(Calendar.MONTH) + 1, month.get(Calendar.YEAR) });
		assertEquals(1, CalendarManager.getInstance().getEventsForMonth(CalendarFragment.mSelectedMonth).size());

		// Selecting Zwei has to switch the current profile, move the tick, load Zwei's URL in the
		// SessionNet WebView, empty the event list and store Zwei as the last active profile.
		row(list, "Zwei").findViewById(R.id.btProfileSelect).performClick();
		assertEquals("Zwei", ProfileManager.getInstance().getCurrentProfileName());
		assertTrue(ticked(list, "Zwei"));
		assertFalse(ticked(list, "Rat"));
		assertEquals(zwei, shadowOf(SessionNetFragment.mWebView).getLastLoadedUrl());
		assertEquals(0, CalendarFragment.mEventListView.getAdapter().getCount());
		assertEquals("Zwei", query("SELECT lastactiveprofile FROM apps"));
	}

	@Test
	public void editedUrlIsStoredOnlyWhenTheServerAnswers() throws Exception {
		ListView list = config(startApp());
		// The row's btProfileDelete button opens the profile dialog, which holds the URL field and
		// the delete button.
		row(list, "Rat").findViewById(R.id.btProfileDelete).performClick();
		Dialog edit = ShadowDialog.getLatestDialog();
		EditText url = (EditText) edit.findViewById(R.id.etSessionNetUrl);
		View done = edit.findViewById(R.id.btDone);
		// Clicking the URL field brings up the Done button.
		url.performClick();
		assertEquals(View.VISIBLE, done.getVisibility());
		// Nothing answers on port 1 of localhost, so that URL fails and the stored URL stays. The
		// /neu/ path gets an answer and is stored.
		String stored = query("SELECT url FROM profiles"), neu = serverUrl().replace("/bi/", "/neu/");
		String[][] cases = { { "http://127.0.0.1:1/bi/", "Fehlerhafte Vorgaben. Bitte überprüfen Sie Ihre Vorgaben", stored },
				{ neu, "URL geändert!", neu } };
		for (String[] c : cases) {
			url.setText(c[0]);
			done.performClick();
			// Done is disabled while the check runs, so once it is enabled again the result alert
			// is there to read.
			waitFor(() -> done.isEnabled());
			assertEquals(c[1], alert());
			assertEquals(c[2], query("SELECT url FROM profiles"));
		}
	}

	@Test
	public void deletingAProfileRemovesItsFolderJobsAndWords() throws Exception {
		ListView list = config(startApp());
		row(list, "Rat").findViewById(R.id.btProfileDelete).performClick();
		// While Rat is the only profile, its delete button is disabled.
		assertFalse(ShadowDialog.getLatestDialog().findViewById(R.id.btDeleteProfile).isEnabled());
		ShadowDialog.getLatestDialog().dismiss();
		String zwei = serverUrl().replace("/bi/", "/zwei/");
		newProfile(list, "Zwei", zwei);
		// Rat's folder is taken while Rat is still current, so it can be checked after the delete.
		File rat = ProfileManager.getInstance().getProfileHome();
		// The encrypted file makes the folder non-empty, so the delete has to remove its contents
		// too.
		ProfileManager.getInstance().saveEncrypted(new ByteArrayInputStream(new byte[] { 1 }), "1001.pdf");
		db().execSQL("INSERT INTO jobs (profile, documentid) VALUES ('Rat', 1001), ('Zwei', 1001)");
		// Word 1 has counter 1 and word 2 counter 2, and both are indexed for 1001. After Rat is
		// deleted, schwimmbad is gone and haushalt drops from 2 to 1.
		db().execSQL("INSERT INTO wordarchives (id, word, counter) VALUES (1, 'schwimmbad', 1), (2, 'haushalt', 2)");
		db().execSQL("INSERT INTO MandatosDB.searchindexs (documentid, wordid) VALUES (1001, 1), (1001, 2)");

		row(list, "Rat").findViewById(R.id.btProfileDelete).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.btDeleteProfile).performClick();
		// The folder is removed by a started service, so it only goes away here.
		runServices();
		assertFalse(rat.exists());
		assertEquals("Zwei", ProfileManager.getInstance().getCurrentProfileName());
		assertEquals(zwei, shadowOf(SessionNetFragment.mWebView).getLastLoadedUrl());
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("Zwei", query("SELECT group_concat(profile) FROM jobs"));
		assertEquals("haushalt 1", query("SELECT group_concat(word || ' ' || counter) FROM wordarchives"));
		// apps.profiledirectory now holds the folder of Zwei, the new current profile.
		assertEquals(ProfileManager.getInstance().getProfileHome().toString(), query("SELECT profiledirectory FROM apps"));
	}

	@Test
	public void openingAnotherProfileReplacesTheAttachedDatabaseAndForgetsTheCredentials() throws Exception {
		MainActivity main = startApp();
		newProfile(config(main), "Zwei", serverUrl().replace("/bi/", "/zwei/"));
		// The reading-list row goes into Rat's attached database; once Zwei is open, the attached
		// database is Zwei's and its table is empty.
		db().execSQL("INSERT INTO MandatosDB.leseliste (nr, identifier) VALUES (1, 1001)");
		ProfileManager.getInstance().setUsername("mueller");
		ProfileManager.getInstance().setPassword("geheim");
		// Opening a profile also clears the username and password set just before.
		ProfileManager.getInstance().openProfile(main, "Zwei");
		assertEquals("0", query("SELECT count(*) FROM MandatosDB.leseliste"));
		assertNull(ProfileManager.getInstance().getUsername());
		assertNull(ProfileManager.getInstance().getPassword());
	}

	@Test
	public void aFailedProfileCheckLeavesTheHostNameChecksOn() throws Exception {
		startApp();
		// CreateProfileActivity is built on its own; setup() runs it through create, start and
		// resume.
		CreateProfileActivity create = Robolectric.buildActivity(CreateProfileActivity.class).setup().get();
		type(create, R.id.edit_profile_name, "Fern");
		type(create, R.id.edit_session_net_url, "http://127.0.0.1:1/bi/");
		View button = create.findViewById(R.id.btn_create_profile);
		create.createProfile(button);
		// The button is disabled during the check and enabled again when it ends, so the waiting
		// covers the failed check.
		waitFor(() -> button.isEnabled());
		// After the failed check, neither the default HttpsURLConnection verifier nor the Apache
		// socket factory's verifier is the allow-all one.
		assertNotSame(SSLSocketFactory.ALLOW_ALL_HOSTNAME_VERIFIER, HttpsURLConnection.getDefaultHostnameVerifier());
		assertNotSame(SSLSocketFactory.ALLOW_ALL_HOSTNAME_VERIFIER, SSLSocketFactory.getSocketFactory().getHostnameVerifier());
	}

	@Test
	public void loginOfAnotherAccountOpensItsOwnDatabase() throws Exception {
		MainActivity main = startApp();
		// The second account gets its own folder under the Mandatos home.
		AccountManager.getInstance().createAccountWebDavImport(main, "bert", "anders");
		main.startActivityApplicationLogin();
		ApplicationLogin login = next(ApplicationLogin.class);
		type(login, R.id.username, "bert");
		type(login, R.id.password, "anders");
		login.login(null);
		assertTrue(login.isFinishing());
		// The helper now opens master.db in that account's folder. The canonical path is compared,
		// so the path's form does not decide the result.
		assertEquals(new File(new File(Mandatos.getMandatosHome(), "bert").getCanonicalFile(), "master.db").toString(),
				AccountManager.getInstance().getDatabaseHelper().getDatabaseName());
		// The new account has no profile yet.
		assertNull(query("SELECT name FROM profiles"));
		// logging in again before a profile of the account is open
		main.startActivityApplicationLogin();
		login = next(ApplicationLogin.class);
		type(login, R.id.username, "bert");
		type(login, R.id.password, "anders");
		login.login(null);
		assertTrue(login.isFinishing());
	}

	@Test
	public void loginBringsAVersion120DatabaseToVersion130() throws Exception {
		MainActivity main = startApp();
		// The version is set back to 120 and the four tables that the upgrade has to recreate are
		// dropped from the attached database.
		db().execSQL("UPDATE mysyss SET version = '120'");
		for (String table : new String[] { "notizen", "leseliste", "favoritendirectories", "favoritenfiles" }) {
			db().execSQL("DROP TABLE MandatosDB." + table);
		}
		main.startActivityApplicationLogin();
		ApplicationLogin login = next(ApplicationLogin.class);
		type(login, R.id.username, USER);
		type(login, R.id.password, PASSWORD);
		login.login(null);
		assertEquals("130", query("SELECT version FROM mysyss"));
		// After the login is handed back to MainActivity, the four tables exist again: empty,
		// except for three favourite folders.
		result(main, login);
		assertEquals("0 0 3 0", query("SELECT (SELECT count(*) FROM MandatosDB.notizen) || ' ' || (SELECT count(*) FROM MandatosDB.leseliste)"
				+ " || ' ' || (SELECT count(*) FROM MandatosDB.favoritendirectories) || ' ' || (SELECT count(*) FROM MandatosDB.favoritenfiles)"));
	}

	@Test
	public void rowsWithoutATimeTakeTheColumnDefaultAndAreUpdatedByTheirKey() throws Exception {
		startApp();
		MasterDatabaseHelper mdh = AccountManager.getInstance().getDatabaseHelper();
		// Annotation, log and document are saved with null time values; the checks below show that
		// the column defaults filled them.
		Annotation annotation = new Annotation("a", 1001, 1, "Schwimmbad", null, 0, false, null);
		mdh.persist(annotation);
		mdh.persist(new Log(1, "Anmeldung", null, USER));
		mdh.persist(new Document(1001, "1001.pdf", "Vorlage", 0, "Vorlage.pdf", "0", "Rat", "Sitzung", "2024-01-01T10:00:00",
				null, null, "0", null, false));
		annotation.setData("Haushalt");
		// merge finds the annotation by its key and updates that row, so a single row with the new
		// data remains.
		mdh.merge(annotation);
		assertEquals("Haushalt", query("SELECT group_concat(data) FROM MandatosDB.annotations"));
		assertNotNull(query("SELECT timestamp FROM MandatosDB.annotations"));
		assertNotNull(query("SELECT time FROM logs"));
		assertNotNull(query("SELECT downloadDate FROM MandatosDB.documents WHERE id = 1001"));
	}

	@Test
	public void deletingAProfileWithTheHelpPdfOrWithoutItsFolder() throws Exception {
		ListView list = config(startApp());
		newProfile(list, "Zwei", serverUrl().replace("/bi/", "/zwei/"));
		newProfile(list, "Drei", serverUrl().replace("/bi/", "/drei/"));
		File zwei = new File(AccountManager.getInstance().getAccountHome(), "Zwei");
		File drei = new File(AccountManager.getInstance().getAccountHome(), "Drei");
		// Zwei's folder gets a help.pdf, so the delete has to remove a folder with that file in
		// it.
		assertTrue(new File(zwei, "help.pdf").createNewFile());
		// Drei's folder is emptied and removed, so Drei is deleted without a folder.
		for (File f : drei.listFiles()) {
			assertTrue(f.delete());
		}
		assertTrue(drei.delete());
		db().execSQL("INSERT INTO jobs (profile, documentid) VALUES ('Rat', 1001), ('Zwei', 1001), ('Drei', 1001)");
		// A temp-file clean-up for Drei is started now and runs with the first runServices(),
		// which Drei's missing folder must not stop.
		application().startService(new Intent(application(), DeleteTempFilesService.class).putExtra("PROFILE_NAME", "Drei"));
		for (String name : new String[] { "Zwei", "Drei" }) {
			row(list, name).findViewById(R.id.btProfileDelete).performClick();
			ShadowDialog.getLatestDialog().findViewById(R.id.btDeleteProfile).performClick();
			runServices();
		}
		assertFalse(zwei.exists());
		// Only Rat's job is left after both deletes.
		assertEquals("Rat", query("SELECT group_concat(profile) FROM jobs"));
		assertEquals(1, list.getAdapter().getCount());
	}

	@Test
	public void changedPasswordChecksItsInputAndKeepsStoredDocumentsReadable() throws Exception {
		MainActivity main = startApp();
		// Saved with the key of the old password, and read back after the change.
		ProfileManager.getInstance().saveEncrypted(new ByteArrayInputStream("Vorlage".getBytes()), "1001.pdf");
		config(main);
		ShadowDialog.getLatestDialog().findViewById(R.id.btPasswordChange).performClick();
		Dialog change = ShadowDialog.getLatestDialog();
		// In order: wrong old password, new equal to old, confirmation that differs, and a valid
		// change. Each gets its own message from the same dialog.
		String[][] cases = { { "falsch", "neu", "neu", main.getString(R.string.incorrect_old_password) },
				{ PASSWORD, PASSWORD, PASSWORD, main.getString(R.string.same_old__new_password) },
				{ PASSWORD, "neu", "neu2", main.getString(R.string.incorrect_new_confirm_password) },
				{ PASSWORD, "neu", "neu", main.getString(R.string.password_changed) } };
		for (String[] c : cases) {
			((EditText) change.findViewById(R.id.etOldPassword)).setText(c[0]);
			((EditText) change.findViewById(R.id.etNewPassword)).setText(c[1]);
			((EditText) change.findViewById(R.id.etCofirmPassword)).setText(c[2]);
			change.findViewById(R.id.btSave).performClick();
			assertEquals(c[3], alert());
		}
		// After the change the old password is turned down at login and the new one is accepted.
		main.startActivityApplicationLogin();
		ApplicationLogin login = next(ApplicationLogin.class);
		type(login, R.id.username, USER);
		type(login, R.id.password, PASSWORD);
		login.login(null);
		assertEquals(main.getString(R.string.msg_invalid_login), alert());
		type(login, R.id.password, "neu");
		login.login(null);
		assertTrue(login.isFinishing());
		result(main, login);
		// The file saved before the change still decrypts to its text.
		InputStream in = ProfileManager.getInstance().readDecrypted("1001.pdf");
		assertEquals("Vorlage", new String(in.readAllBytes()));
		in.close();
	}

	@Test
	public void returningAfterTheLogOffTimeAsksForTheLogin() throws Exception {
		MainActivity main = startApp();
		shadowOf(main).clickMenuItem(R.id.action_settings);
		PreferenceActivity settings = next(PreferenceActivity.class);
		((ListPreference) settings.findPreference("LOG_OFF_MUNITES")).setValue("10 Minuten");
		idle();
		result(main, settings);
		for (int minutes : new int[] { 5, 11 }) {
			// Sets the last activity back 5 and then 11 minutes; only 11 is over the 10-minute
			// limit, so only that resume starts the login activity.
			Mandatos.lastActiveTime = new Date().getTime() - minutes * 60000L;
			ShadowInstrumentation.getInstrumentation().callActivityOnPause(main);
			ShadowInstrumentation.getInstrumentation().callActivityOnResume(main);
			assertEquals(minutes > 10, shadowOf(application()).peekNextStartedActivity() != null);
		}
		// Reset, so that later resumes do not ask again; next() takes the login activity that is
		// waiting.
		Mandatos.lastActiveTime = 0;
		next(ApplicationLogin.class);
	}

	@Test
	public void openingAProfileRemovesOldDocumentsOldAnnotationsAndTemporaryPdfs() throws Exception {
		MainActivity main = startApp();
		// The services started at launch run first, so their work does not mix with the clean-up
		// tested here.
		runServices();
		File home = ProfileManager.getInstance().getProfileHome();
		// 1001 was downloaded a year ago, 1002 just now.
		db().execSQL("INSERT INTO MandatosDB.documents (id, downloadDate) VALUES (1001, datetime('now', '-1 year')), (1002, datetime('now'))");
		// The annotation on 1003 is two years old, the one on 1004 is current; schwimmbad is
		// indexed only for 1003.
		db().execSQL("INSERT INTO MandatosDB.annotations (name, documentid, data, timestamp) VALUES "
				+ "('a', 1003, 'Schwimmbad', datetime('now', '-2 years')), ('b', 1004, 'Haushalt', datetime('now'))");
		db().execSQL("INSERT INTO wordarchives (id, word, counter) VALUES (1, 'schwimmbad', 1)");
		db().execSQL("INSERT INTO MandatosDB.searchindexs (documentid, wordid) VALUES (1003, 1)");
		// A PDF for each document row, an FDF for each annotation, and one PDF with no document
		// row.
		for (String name : new String[] { "1001.pdf", "1002.pdf", "1003.fdf", "1004.fdf", "Geschaeftsordnung.pdf" }) {
			new File(home, name).createNewFile();
		}
		// Selecting the current profile opens it again, and the clean-up runs.
		row(config(main), "Rat").findViewById(R.id.btProfileSelect).performClick();
		runServices();
		// Left are the recent PDF and FDF and the profile database; the old files and the
		// unmatched PDF are gone. The TreeSet sorts the names.
		assertEquals("[1002.pdf, 1004.fdf, mandatos.db]", new TreeSet<>(Arrays.asList(home.list())).toString());
		// The old document's row stays, marked as deleted.
		assertEquals("1", query("SELECT deleted FROM MandatosDB.documents WHERE id = 1001"));
		assertEquals("1004", query("SELECT group_concat(documentid) FROM MandatosDB.annotations"));
		// The word that was indexed only for the removed annotation is dropped from the archive.
		assertEquals(null, query("SELECT word FROM wordarchives"));
	}

	@Test
	public void storedDataShowsNoRepeatedBlocksAndDataStoredBeforeStillReads() throws Exception {
		startApp();
		File home = ProfileManager.getInstance().getProfileHome();
		// 64 equal bytes make four equal 16-byte input blocks; the loop below requires every
		// 16-byte block of the stored file to differ.
		byte[] plain = new byte[64];
		Arrays.fill(plain, (byte) 'a');
		ProfileManager.getInstance().saveEncrypted(new ByteArrayInputStream(plain), "1001.pdf");
		byte[] stored = Files.readAllBytes(new File(home, "1001.pdf").toPath());
		Set<String> blocks = new HashSet<>();
		for (int i = 0; i + 16 <= stored.length; i += 16) {
			assertTrue("repeated block at " + i, blocks.add(Arrays.toString(Arrays.copyOfRange(stored, i, i + 16))));
		}
		try (InputStream in = ProfileManager.getInstance().readDecrypted("1001.pdf")) {
			assertArrayEquals(plain, in.readAllBytes());
		}
		// a document and a saved online user stored in the earlier form: AES/ECB with the account's key
		Method key = EncryptionUtil.AESKey.class.getDeclaredMethod("getKey");
		key.setAccessible(true);
		Cipher ecb = Cipher.getInstance("AES/ECB/PKCS5Padding");
		ecb.init(Cipher.ENCRYPT_MODE, new SecretKeySpec((byte[]) key.invoke(AccountManager.getInstance().getAESKey()), "AES"));
		// 1002.pdf is written in the earlier form, and readDecrypted still gives the plain bytes.
		Files.write(new File(home, "1002.pdf").toPath(), ecb.doFinal(plain));
		try (InputStream in = ProfileManager.getInstance().readDecrypted("1002.pdf")) {
			assertArrayEquals(plain, in.readAllBytes());
		}
		// A string stored as hex of ECB ciphertext also decrypts.
		assertEquals("mueller", ProfileManager.getInstance().decryptString(EncryptionUtil.bytes2hex(ecb.doFinal("mueller".getBytes("UTF-8")))));
	}

	@Test
	public void passwordIsStoredAsPbkdf2AndEarlierHashesStillValidate() throws Exception {
		MainActivity main = startApp();
		// The account's properties file holds the password hash.
		File file = new File(AccountManager.getInstance().getAccountHome(), AccountManager.ACCOUNT_PROPERTIES_FILENAME);
		Properties prop = new Properties();
		try (FileInputStream in = new FileInputStream(file)) {
			prop.load(in);
		}
		String hash = prop.getProperty(AccountManager.PROPNAME_PASSWORD);
		// New hashes start with the {PBKDF2} prefix.
		assertTrue(hash, hash.startsWith("{PBKDF2}"));
		// an account made before: one SHA-1 pass with a 4-byte salt
		prop.setProperty(AccountManager.PROPNAME_PASSWORD, EncryptionUtil.hashPassword(PASSWORD, new byte[] { 1, 2, 3, 4 }, EncryptionUtil.DIGEST_SHA1));
		// store rewrites the file, so the next login reads the earlier-form hash, which still has
		// to be accepted.
		try (FileOutputStream out = new FileOutputStream(file)) {
			prop.store(out, null);
		}
		main.startActivityApplicationLogin();
		ApplicationLogin login = next(ApplicationLogin.class);
		type(login, R.id.username, USER);
		type(login, R.id.password, PASSWORD);
		login.login(null);
		assertTrue(login.isFinishing());
	}
}
