package de.belnefen.android.mandatos.profile;

import static de.belnefen.android.mandatos.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.TreeSet;

import android.app.Dialog;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.preference.ListPreference;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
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

/** The Konfiguration dialog's profile and password jobs, the session timeout and the clean-ups on opening a profile. */
@RunWith(RobolectricTestRunner.class)
public class ProfileJobsTest {

	/** Opens Konfiguration from the menu and returns its profile list. */
	private static ListView config(MainActivity main) {
		shadowOf(main).clickMenuItem(R.id.action_config);
		return (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.profile_result_data);
	}

	private static View row(ListView list, String name) {
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			if (name.equals(adapter.getItem(i))) {
				return adapter.getView(i, null, list);
			}
		}
		throw new AssertionError(name + " not listed");
	}

	private static boolean ticked(ListView list, String name) {
		return row(list, name).findViewById(R.id.imgTick).getVisibility() == View.VISIBLE;
	}

	/** Neues Profil in the Konfiguration of the list, validated against the stand-in under another base path. */
	private static void newProfile(ListView list, String name, String url) throws Exception {
		list.getRootView().findViewById(R.id.btNewProfile).performClick();
		Dialog create = ShadowDialog.getLatestDialog();
		((EditText) create.findViewById(R.id.etProfileName)).setText(name);
		((EditText) create.findViewById(R.id.etSessionNetUrl)).setText(url);
		create.findViewById(R.id.btDone).performClick();
		waitFor(() -> !create.isShowing());
	}

	private static String alert() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	private static String query(String sql) {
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
		String zwei = serverUrl().replace("/bi/", "/zwei/");
		newProfile(list, "Zwei", zwei);
		assertEquals(2, list.getAdapter().getCount());
		assertTrue(ticked(list, "Rat"));
		assertFalse(ticked(list, "Zwei"));
		Calendar month = Calendar.getInstance();
		db().execSQL("INSERT INTO MandatosDB.sitzungs (id, sinr, dayname, day, month, year, time, name, description, mandant, ort)"
				+ " VALUES (1, 101, 'Mo', 1, ?, ?, '18:00', 'Rat', 'Sitzung', 'Stadt', 'Rathaus')",
				new Object[] { month.get(Calendar.MONTH) + 1, month.get(Calendar.YEAR) });
		assertEquals(1, CalendarManager.getInstance().getEventsForMonth(CalendarFragment.mSelectedMonth).size());

		row(list, "Zwei").findViewById(R.id.btProfileSelect).performClick();
		assertEquals("Zwei", ProfileManager.getInstance().getCurrentProfileName());
		assertTrue(ticked(list, "Zwei"));
		assertFalse(ticked(list, "Rat"));
		assertEquals(zwei, shadowOf(SessionNetFragment.mWebView).getLastLoadedUrl());
		assertEquals(0, CalendarFragment.mTableRow.getAdapter().getCount());
		assertEquals("Zwei", query("SELECT lastactiveprofile FROM apps"));
	}

	@Test
	public void editedUrlIsStoredOnlyWhenTheServerAnswers() throws Exception {
		ListView list = config(startApp());
		row(list, "Rat").findViewById(R.id.btProfileDelete).performClick();
		Dialog edit = ShadowDialog.getLatestDialog();
		EditText url = (EditText) edit.findViewById(R.id.etSessionNetUrl);
		View done = edit.findViewById(R.id.btDone);
		url.performClick();
		assertEquals(View.VISIBLE, done.getVisibility());
		String stored = query("SELECT url FROM profiles"), neu = serverUrl().replace("/bi/", "/neu/");
		String[][] cases = { { "http://127.0.0.1:1/bi/", "Fehlerhafte Vorgaben. Bitte überprüfen Sie Ihre Vorgaben", stored },
				{ neu, "URL geändert!", neu } };
		for (String[] c : cases) {
			url.setText(c[0]);
			done.performClick();
			waitFor(() -> done.isEnabled());
			assertEquals(c[1], alert());
			assertEquals(c[2], query("SELECT url FROM profiles"));
		}
	}

	@Test
	public void deletingAProfileRemovesItsFolderJobsAndWords() throws Exception {
		ListView list = config(startApp());
		row(list, "Rat").findViewById(R.id.btProfileDelete).performClick();
		assertFalse(ShadowDialog.getLatestDialog().findViewById(R.id.btDeleteProfile).isEnabled());
		ShadowDialog.getLatestDialog().dismiss();
		String zwei = serverUrl().replace("/bi/", "/zwei/");
		newProfile(list, "Zwei", zwei);
		File rat = ProfileManager.getInstance().getProfileHome();
		ProfileManager.getInstance().saveEncrypted(new ByteArrayInputStream(new byte[] { 1 }), "1001.pdf");
		db().execSQL("INSERT INTO jobs (profile, documentid) VALUES ('Rat', 1001), ('Zwei', 1001)");
		db().execSQL("INSERT INTO wordarchives (id, word, counter) VALUES (1, 'schwimmbad', 1), (2, 'haushalt', 2)");
		db().execSQL("INSERT INTO MandatosDB.searchindexs (documentid, wordid) VALUES (1001, 1), (1001, 2)");

		row(list, "Rat").findViewById(R.id.btProfileDelete).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.btDeleteProfile).performClick();
		runServices();
		assertFalse(rat.exists());
		assertEquals("Zwei", ProfileManager.getInstance().getCurrentProfileName());
		assertEquals(zwei, shadowOf(SessionNetFragment.mWebView).getLastLoadedUrl());
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("Zwei", query("SELECT group_concat(profile) FROM jobs"));
		assertEquals("haushalt 1", query("SELECT group_concat(word || ' ' || counter) FROM wordarchives"));
	}

	@Test
	public void deletingAProfileWithTheHelpPdfOrWithoutItsFolder() throws Exception {
		ListView list = config(startApp());
		newProfile(list, "Zwei", serverUrl().replace("/bi/", "/zwei/"));
		newProfile(list, "Drei", serverUrl().replace("/bi/", "/drei/"));
		File zwei = new File(AccountManager.getInstance().getAccountHome(), "Zwei");
		File drei = new File(AccountManager.getInstance().getAccountHome(), "Drei");
		assertTrue(new File(zwei, "help.pdf").createNewFile());
		for (File f : drei.listFiles()) {
			assertTrue(f.delete());
		}
		assertTrue(drei.delete());
		db().execSQL("INSERT INTO jobs (profile, documentid) VALUES ('Rat', 1001), ('Zwei', 1001), ('Drei', 1001)");
		application().startService(new android.content.Intent(application(), de.belnefen.android.mandatos.service.DeleteTempFilesService.class).putExtra("PROFILE_NAME", "Drei"));
		for (String name : new String[] { "Zwei", "Drei" }) {
			row(list, name).findViewById(R.id.btProfileDelete).performClick();
			ShadowDialog.getLatestDialog().findViewById(R.id.btDeleteProfile).performClick();
			runServices();
		}
		assertFalse(zwei.exists());
		assertEquals("Rat", query("SELECT group_concat(profile) FROM jobs"));
		assertEquals(1, list.getAdapter().getCount());
	}

	@Test
	public void changedPasswordChecksItsInputAndKeepsStoredDocumentsReadable() throws Exception {
		MainActivity main = startApp();
		ProfileManager.getInstance().saveEncrypted(new ByteArrayInputStream("Vorlage".getBytes()), "1001.pdf");
		config(main);
		ShadowDialog.getLatestDialog().findViewById(R.id.btPasswordChange).performClick();
		Dialog change = ShadowDialog.getLatestDialog();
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
			Mandatos.lastActiveTime = new Date().getTime() - minutes * 60000L;
			ShadowInstrumentation.getInstrumentation().callActivityOnPause(main);
			ShadowInstrumentation.getInstrumentation().callActivityOnResume(main);
			assertEquals(minutes > 10, shadowOf(application()).peekNextStartedActivity() != null);
		}
		Mandatos.lastActiveTime = 0;
		next(ApplicationLogin.class);
	}

	@Test
	public void openingAProfileRemovesOldDocumentsOldAnnotationsAndTemporaryPdfs() throws Exception {
		MainActivity main = startApp();
		runServices();
		File home = ProfileManager.getInstance().getProfileHome();
		db().execSQL("INSERT INTO MandatosDB.documents (id, downloadDate) VALUES (1001, datetime('now', '-1 year')), (1002, datetime('now'))");
		db().execSQL("INSERT INTO MandatosDB.annotations (name, documentid, data, timestamp) VALUES "
				+ "('a', 1003, 'Schwimmbad', datetime('now', '-2 years')), ('b', 1004, 'Haushalt', datetime('now'))");
		db().execSQL("INSERT INTO wordarchives (id, word, counter) VALUES (1, 'schwimmbad', 1)");
		db().execSQL("INSERT INTO MandatosDB.searchindexs (documentid, wordid) VALUES (1003, 1)");
		for (String name : new String[] { "1001.pdf", "1002.pdf", "1003.fdf", "1004.fdf", "Geschaeftsordnung.pdf" }) {
			new File(home, name).createNewFile();
		}
		row(config(main), "Rat").findViewById(R.id.btProfileSelect).performClick();
		runServices();
		assertEquals("[1002.pdf, 1004.fdf, mandatos.db]", new TreeSet<>(Arrays.asList(home.list())).toString());
		assertEquals("1", query("SELECT deleted FROM MandatosDB.documents WHERE id = 1001"));
		assertEquals("1004", query("SELECT group_concat(documentid) FROM MandatosDB.annotations"));
		assertEquals(null, query("SELECT word FROM wordarchives"));
	}
}
