package de.belnefen.android.mandatos.profile;

import static de.belnefen.android.mandatos.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.util.Date;

import android.app.AlertDialog;
import android.app.Dialog;
import android.database.Cursor;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import de.belnefen.android.mandatos.ApplicationLogin;
import de.belnefen.android.mandatos.CalendarFragment;
import de.belnefen.android.mandatos.MainActivity;
import de.belnefen.android.mandatos.Mandatos;
import de.belnefen.android.mandatos.PreferenceActivity;
import de.belnefen.android.mandatos.R;
import de.belnefen.android.mandatos.SessionNetFragment;
import de.belnefen.android.mandatos.account.AccountManager;
import de.belnefen.android.mandatos.database.MasterDatabaseHelper;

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

	/** Neues Profil in Konfiguration, validated against the stand-in under another base path. */
	private static void newProfile(String name, String url) throws Exception {
		Dialog config = ShadowDialog.getLatestDialog();
		config.findViewById(R.id.btNewProfile).performClick();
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

	private static void sql(String sql) {
		AccountManager.getInstance().getDatabaseHelper().executeSql(sql);
	}

	@Test
	public void configListsProfilesAndSwitchesToAnother() throws Exception {
		MainActivity main = startApp();
		ListView list = config(main);
		assertEquals(1, list.getAdapter().getCount());
		assertTrue(ticked(list, "Rat"));
		String zwei = serverUrl().replace("/bi/", "/zwei/");
		newProfile("Zwei", zwei);
		assertEquals(2, list.getAdapter().getCount());
		assertTrue(ticked(list, "Rat"));
		assertFalse(ticked(list, "Zwei"));

		Object calendar = CalendarFragment.mTableRow.getAdapter();
		row(list, "Zwei").findViewById(R.id.btProfileSelect).performClick();
		assertEquals("Zwei", ProfileManager.getInstance().getCurrentProfileName());
		assertTrue(ticked(list, "Zwei"));
		assertFalse(ticked(list, "Rat"));
		assertEquals(zwei, shadowOf(SessionNetFragment.mWebView).getLastLoadedUrl());
		assertNotSame(calendar, CalendarFragment.mTableRow.getAdapter());
		assertEquals("Zwei", query("SELECT lastactiveprofile FROM apps"));
		runServices();
	}
}
