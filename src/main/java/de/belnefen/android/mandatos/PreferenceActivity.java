/*
 * Shows the app's settings screen, built from R.xml.settings, and copies the stored values into
 * static fields on Mandatos each time a preference changes. onCreate keeps the default
 * SharedPreferences in the static prefs field and registers this activity as its change listener.
 * It then looks up each preference widget by key, so that list preferences can show the chosen
 * value in their summaries. Each change callback rereads the whole preference map and fills the
 * Mandatos fields. It then derives size and date limits through AndroidUtil, updates the current
 * profile's savepassword row in the master database and rebuilds the summaries. onDestroy removes
 * the listener that onCreate added.
 */
package de.belnefen.android.mandatos;

import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.preference.SwitchPreference;
import android.util.Log;

import de.belnefen.android.mandatos.account.AccountManager;
import de.belnefen.android.mandatos.database.MasterDatabaseHelper;
import de.belnefen.android.mandatos.profile.ProfileManager;
import de.belnefen.android.mandatos.util.AndroidUtil;

import java.util.Map;

/**
 * The superclass has the same simple name as this class, so it is written fully qualified; the
 * activity is also its own SharedPreferences change listener.
 */
public class PreferenceActivity extends android.preference.PreferenceActivity implements
		SharedPreferences.OnSharedPreferenceChangeListener {

	public static final String TAG = PreferenceActivity.class.getSimpleName();

	/**
	 * Each key names both a stored SharedPreferences value read in onSharedPreferenceChanged and a
	 * widget that findPreference looks up in R.xml.settings.
	 */
	public static final String KEY_REMEMBER_ME = "REMEMBER_ME";

	public static final String KEY_AUTOMATIC_DOWNLOAD = "AUTOMATIC_DOWNLOAD";

	public static final String KEY_AUTOMATIC_DOWNLOAD_ICS = "AUTOMATIC_DOWNLOAD_ICS";

	/**
	 * The key is used exactly as spelled; values already saved stay under this string, so changing
	 * it would stop them being found.
	 */
	public static final String KEY_LOG_OFF_MUNITES = "LOG_OFF_MUNITES";

	/**
	 * The keys ending in _SWITCH belong to list preferences that hold a string choice, and the
	 * keys without the suffix belong to on/off switches, as the casts in onCreate show.
	 */
	public static final String KEY_STATUS_WLAN_SWITCH = "STATUS_WLAN_SWITCH";

	public static final String KEY_STATUS_MOBILE_SWITCH = "STATUS_MOBILE_SWITCH";

	public static final String KEY_STATUS_WLAN = "STATUS_WLAN";

	public static final String KEY_STATUS_MOBILE = "STATUS_MOBILE";

	public static final String KEY_STATUS_WEBDAV = "STATUS_WEBDAV";

	public static final String KEY_STATUS_WEBDAV_SWITCH = "STATUS_WEBDAV_SWITCH";

	public static final String KEY_DOWNLOAD_MAX_DOC_SIZE = "DOWNLOAD_MAX_DOC_SIZE";

	public static final String KEY_KEEP_MAX_COMM_PERIOD = "KEEP_MAX_COMM_PERIOD";

	public static final String KEY_KEEP_MAX_DOC_PERIOD = "KEEP_MAX_DOC_PERIOD";

	/**
	 * Static so other classes can read it; onCreate sets it to the default preferences, and each
	 * change callback replaces it with the instance passed in.
	 */
	public static SharedPreferences prefs = null;
	public static SharedPreferences.Editor mEditor;

	/**
	 * Widget handles filled by key in onCreate; the list preferences among them get their
	 * summaries rewritten in onCreate and again after every change.
	 */
	SwitchPreference rememberMe;
	SwitchPreference autoDownload;
	ListPreference logOffTime;
	/**
	 * Mind the casing: statuswlan is the ListPreference for KEY_STATUS_WLAN_SWITCH, while
	 * statusWlan is the SwitchPreference for KEY_STATUS_WLAN; the mobile fields pair the same way.
	 */
	ListPreference statuswlan;
	ListPreference statusmobile;
	SwitchPreference statusWlan;
	SwitchPreference statusMobile;
	/**
	 * statusWebdavSwitsch is the SwitchPreference for KEY_STATUS_WEBDAV, and statusWebdav is the
	 * ListPreference for KEY_STATUS_WEBDAV_SWITCH, the reverse of what the names suggest.
	 */
	SwitchPreference statusWebdavSwitsch;
	ListPreference statusWebdav;
	ListPreference maxDocSize;
	ListPreference maxDocPrd;
	ListPreference maxCommPrd;

	// PDF annotation custom preferences
	SwitchPreference pdftoolsquare;
	SwitchPreference pdftoolcircle;
	SwitchPreference pdftoolline;
	SwitchPreference pdftoolink;
	SwitchPreference pdftoolnote;
	SwitchPreference pdftoolfreetext;
	SwitchPreference pdftooltypewriter;
	SwitchPreference pdftoolhighlight;
	SwitchPreference pdftoolfreehighlight;
	SwitchPreference pdftoolstrikethrough;
	SwitchPreference pdftoolunderline;

	// ICS
	SwitchPreference icsFileDownload;

	public static final String KEY_PDF_TOOLSQUARE = "TOOLSQUARE";
	public static final String KEY_PDF_TOOLCIRCLE = "TOOLCIRCLE";
	public static final String KEY_PDF_TOOLLINE = "TOOLLINE";
	public static final String KEY_PDF_TOOLINK = "TOOLINK";
	public static final String KEY_PDF_TOOLNOTE = "TOOLNOTE";
	public static final String KEY_PDF_TOOLFREETEXT = "TOOLFREETEXT";
	public static final String KEY_PDF_TOOLTYPEWRITER = "TOOLTYPEWRITER";
	public static final String KEY_PDF_TOOLHIGHLIGHT = "TOOLHIGHLIGHT";
	public static final String KEY_PDF_TOOLFREEHIGHLIGHT = "TOOLFREEHIGHLIGHT";
	public static final String KEY_PDF_TOOLSTRIKETHROUGH = "TOOLSTRIKETHROUGH";
	public static final String KEY_PDF_TOOLUNDERLINE = "TOOLUNDERLINE";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Assigned before the summaries are built, so the summary code below and the later change
		// callback read the same default preferences file.
		prefs = PreferenceManager.getDefaultSharedPreferences(this);

		// Must run before getPreferenceScreen and findPreference, because both work on the screen
		// that this XML builds.
		addPreferencesFromResource(R.xml.settings);
		PreferenceScreen preferences = getPreferenceScreen();
		SharedPreferences sharedPrefs = preferences.getSharedPreferences();
		// This listener is registered here and removed in onDestroy, so it stays attached beyond
		// onPause.
		sharedPrefs.registerOnSharedPreferenceChangeListener(this);

		// Each cast must match the widget type that the XML declares for that key, or onCreate
		// throws a ClassCastException.
		statuswlan = (ListPreference) preferences.findPreference(KEY_STATUS_WLAN_SWITCH);
		statusmobile = (ListPreference) preferences.findPreference(KEY_STATUS_MOBILE_SWITCH);
		statusWlan = (SwitchPreference) preferences.findPreference(KEY_STATUS_WLAN);
		statusMobile = (SwitchPreference) preferences.findPreference(KEY_STATUS_MOBILE);
		statusWebdavSwitsch = (SwitchPreference) preferences.findPreference(KEY_STATUS_WEBDAV);
		statusWebdav = (ListPreference) preferences.findPreference(KEY_STATUS_WEBDAV_SWITCH);
		rememberMe = (SwitchPreference) preferences.findPreference(KEY_REMEMBER_ME);
		autoDownload = (SwitchPreference) preferences.findPreference(KEY_AUTOMATIC_DOWNLOAD);
		logOffTime = (ListPreference) preferences.findPreference(KEY_LOG_OFF_MUNITES);
		maxDocSize = (ListPreference) preferences.findPreference(KEY_DOWNLOAD_MAX_DOC_SIZE);
		maxDocPrd = (ListPreference) preferences.findPreference(KEY_KEEP_MAX_DOC_PERIOD);
		maxCommPrd = (ListPreference) preferences.findPreference(KEY_KEEP_MAX_COMM_PERIOD);

		// PDF annotation custom preferences
		pdftoolsquare = (SwitchPreference) preferences.findPreference(KEY_PDF_TOOLSQUARE);
		pdftoolcircle = (SwitchPreference) preferences.findPreference(KEY_PDF_TOOLCIRCLE);
		pdftoolline = (SwitchPreference) preferences.findPreference(KEY_PDF_TOOLLINE);
		pdftoolink = (SwitchPreference) preferences.findPreference(KEY_PDF_TOOLINK);
		pdftoolnote = (SwitchPreference) preferences.findPreference(KEY_PDF_TOOLNOTE);
		pdftoolfreetext = (SwitchPreference) preferences.findPreference(KEY_PDF_TOOLFREETEXT);
		pdftooltypewriter = (SwitchPreference) preferences.findPreference(KEY_PDF_TOOLTYPEWRITER);
		pdftoolhighlight = (SwitchPreference) preferences.findPreference(KEY_PDF_TOOLHIGHLIGHT);
		pdftoolfreehighlight = (SwitchPreference) preferences.findPreference(KEY_PDF_TOOLFREEHIGHLIGHT);
		pdftoolstrikethrough = (SwitchPreference) preferences.findPreference(KEY_PDF_TOOLSTRIKETHROUGH);
		pdftoolunderline = (SwitchPreference) preferences.findPreference(KEY_PDF_TOOLUNDERLINE);

		icsFileDownload = (SwitchPreference) preferences.findPreference(KEY_AUTOMATIC_DOWNLOAD_ICS);

		// Set summary to be the user-description for the selected value
		statuswlan.setSummary(getResources().getString(R.string.pref_wlan_summary) + "\n\n"
				+ prefs.getString(KEY_STATUS_WLAN_SWITCH, null) + "\n");

		// Each summary is the fixed resource text, a blank line, then the stored string; if the
		// key was never saved, getString returns null and concatenation produces "text\n\nnull\n".
		statusmobile.setSummary(getResources().getString(R.string.pref_mobile_summary) + "\n\n"
				+ prefs.getString(KEY_STATUS_MOBILE_SWITCH, null) + "\n");

		statusWebdav.setSummary(getResources().getString(R.string.pref_webdav_summary) + "\n\n"
				+ prefs.getString(KEY_STATUS_WEBDAV_SWITCH, null) + "\n");

		logOffTime.setSummary(getResources().getString(R.string.pref_general_title_summary) + "\n\n"
				+ prefs.getString(KEY_LOG_OFF_MUNITES, null) + "\n");

		maxDocSize.setSummary(getResources().getString(R.string.pref_AutoDownloadAndMaximumDocumentSize_summary)
				+ "\n\n" + prefs.getString(KEY_DOWNLOAD_MAX_DOC_SIZE, null) + "\n");

		maxDocPrd.setSummary(getResources().getString(R.string.pref_SafekeepingPeriodForDocuments_summary) + "\n\n"
				+ prefs.getString(KEY_KEEP_MAX_DOC_PERIOD, null) + "\n");

		maxCommPrd.setSummary(getResources().getString(R.string.pref_SafekeepingPeriodForComments_summary) + "\n\n"
				+ prefs.getString(KEY_KEEP_MAX_COMM_PERIOD, null) + "\n");
	}

	/**
	 * Called by the framework after a preference is saved. The key argument is not consulted: the
	 * loop walks every stored entry, so one change refreshes every field mirrored in Mandatos.
	 */
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

		// getAll returns every stored pair; keys that no branch below matches are ignored.
		Map<String, ?> Allkeys = prefs.getAll();

		for (Map.Entry<String, ?> entry : Allkeys.entrySet()) {
			String key4mMap = entry.getKey();

			if (key4mMap.equals(KEY_REMEMBER_ME)) {

				// Values are converted to text and parsed back, so a stored Boolean true becomes
				// "true" and then true, while any other text yields false.
				Mandatos.pref_rememberMe = Boolean.valueOf(entry.getValue().toString());

				Log.d(TAG, "New value of " + key4mMap + " is :: " + Mandatos.pref_rememberMe);
			}

			if (key4mMap.equals(KEY_AUTOMATIC_DOWNLOAD)) {

				Mandatos.pref_autodowlod = Boolean.valueOf(entry.getValue().toString());

				Log.d(TAG, "New value of " + key4mMap + " is :: " + Mandatos.pref_autodowlod);
			}

			if (key4mMap.equals(KEY_LOG_OFF_MUNITES)) {

				// List preferences store strings, so string fields take the stored text unchanged.
				Mandatos.pref_logOffMins = entry.getValue().toString();

				Log.d(TAG, "New value of " + key4mMap + " is :: " + Mandatos.pref_logOffMins);
			}

			if (key4mMap.equals(KEY_STATUS_WLAN)) {

				Mandatos.pref_statusWlan = Boolean.valueOf(entry.getValue().toString());

				Log.d(TAG, "New value of " + key4mMap + " is :: " + Mandatos.pref_statusWlan);
			}

			if (key4mMap.equals(KEY_STATUS_MOBILE)) {

				Mandatos.pref_statusMobile = Boolean.valueOf(entry.getValue().toString());

				Log.d(TAG, "New value of " + key4mMap + " is :: " + Mandatos.pref_statusMobile);
			}

			if (key4mMap.equals(KEY_STATUS_WLAN_SWITCH)) {

				Mandatos.pref_statuswlan = entry.getValue().toString();

				Log.d(TAG, "New value of " + key4mMap + " is :: " + Mandatos.pref_statuswlan);
			}

			if (key4mMap.equals(KEY_STATUS_MOBILE_SWITCH)) {

				Mandatos.pref_statusmobile = entry.getValue().toString();

				Log.d(TAG, "New value of " + key4mMap + " is :: " + Mandatos.pref_statusmobile);
			}

			if (key4mMap.equals(KEY_STATUS_WEBDAV)) {

				Mandatos.pref_statusWebdav = Boolean.valueOf(entry.getValue().toString());

				Log.d(TAG, "New value of " + key4mMap + " is :: " + Mandatos.pref_statusWebdav);
			}

			if (key4mMap.equals(KEY_STATUS_WEBDAV_SWITCH)) {

				Mandatos.pref_statusWebdavSwitsch = entry.getValue().toString();

				Log.d(TAG, "New value of " + key4mMap + " is :: " + Mandatos.pref_statusWebdavSwitsch);
			}

			// This test uses endsWith, unlike the equals checks around it, so any stored key that
			// ends in DOWNLOAD_MAX_DOC_SIZE takes this branch.
			if (key4mMap.endsWith(KEY_DOWNLOAD_MAX_DOC_SIZE)) {

				Mandatos.pref_maxDocSize = entry.getValue().toString();

				// When the choice equals the localized "limitless" label,
				// Mandatos.pref_maxDocSize_MB replaces it, so AndroidUtil.getMaxSize later
				// receives that field's value rather than the label.
				if (getApplication().getResources().getString(R.string.doc_size_limitless)
						.equals(entry.getValue().toString())) {
					Mandatos.pref_maxDocSize = Mandatos.pref_maxDocSize_MB;
				}

				Log.d(TAG, "New value of " + key4mMap + " is :: " + Mandatos.pref_maxDocSize);
			}

			if (key4mMap.equals(KEY_KEEP_MAX_COMM_PERIOD)) {

				Mandatos.pref_keepComMax = entry.getValue().toString();

				Log.d(TAG, "New value of " + key4mMap + " is :: " + Mandatos.pref_keepComMax);
			}

			if (key4mMap.equals(KEY_KEEP_MAX_DOC_PERIOD)) {

				Mandatos.pref_keepDocMax = entry.getValue().toString();

				// Same substitution for the document keep period: the localized "limitless" label
				// is swapped for Mandatos.pref_keepDocMax_Year before AndroidUtil.getMaxDate uses
				// it.
				if (getApplication().getResources().getString(R.string.period_dock_limitless)
						.equals(entry.getValue().toString())) {
					Mandatos.pref_keepDocMax = Mandatos.pref_keepDocMax_Year;
				}

				Log.d(TAG, "New value of " + key4mMap + " is :: " + Mandatos.pref_keepDocMax);
			}

			// PDF annotation custom preferences

			if (key4mMap.equals(KEY_PDF_TOOLSQUARE)) {

				Mandatos.pref_pdf_square = Boolean.valueOf(entry.getValue().toString());

				Log.d(TAG, "New value of " + key4mMap + " is :: " + Mandatos.pref_pdf_square);
			}

			if (key4mMap.equals(KEY_PDF_TOOLCIRCLE)) {

				Mandatos.pref_pdf_circle = Boolean.valueOf(entry.getValue().toString());

				Log.d(TAG, "New value of " + key4mMap + " is :: " + Mandatos.pref_pdf_circle);
			}

			if (key4mMap.equals(KEY_PDF_TOOLLINE)) {

				Mandatos.pref_pdf_line = Boolean.valueOf(entry.getValue().toString());

				Log.d(TAG, "New value of " + key4mMap + " is :: " + Mandatos.pref_pdf_line);
			}

			if (key4mMap.equals(KEY_PDF_TOOLINK)) {

				Mandatos.pref_pdf_ink = Boolean.valueOf(entry.getValue().toString());

				Log.d(TAG, "New value of " + key4mMap + " is :: " + Mandatos.pref_pdf_ink);
			}

			if (key4mMap.equals(KEY_PDF_TOOLNOTE)) {

				Mandatos.pref_pdf_note = Boolean.valueOf(entry.getValue().toString());

				Log.d(TAG, "New value of " + key4mMap + " is :: " + Mandatos.pref_pdf_note);
			}

			if (key4mMap.equals(KEY_PDF_TOOLFREETEXT)) {

				Mandatos.pref_pdf_freetext = Boolean.valueOf(entry.getValue().toString());

				Log.d(TAG, "New value of " + key4mMap + " is :: " + Mandatos.pref_pdf_freetext);
			}

			if (key4mMap.equals(KEY_PDF_TOOLTYPEWRITER)) {

				Mandatos.pref_pdf_trypewriter = Boolean.valueOf(entry.getValue().toString());

				Log.d(TAG, "New value of " + key4mMap + " is :: " + Mandatos.pref_pdf_trypewriter);
			}

			if (key4mMap.equals(KEY_PDF_TOOLHIGHLIGHT)) {

				Mandatos.pref_pdf_highlight = Boolean.valueOf(entry.getValue().toString());

				Log.d(TAG, "New value of " + key4mMap + " is :: " + Mandatos.pref_pdf_highlight);
			}

			if (key4mMap.equals(KEY_PDF_TOOLFREEHIGHLIGHT)) {

				Mandatos.pref_pdf_freehighlight = Boolean.valueOf(entry.getValue().toString());

				Log.d(TAG, "New value of " + key4mMap + " is :: " + Mandatos.pref_pdf_freehighlight);
			}

			if (key4mMap.equals(KEY_PDF_TOOLSTRIKETHROUGH)) {

				Mandatos.pref_pdf_strikethrough = Boolean.valueOf(entry.getValue().toString());

				Log.d(TAG, "New value of " + key4mMap + " is :: " + Mandatos.pref_pdf_strikethrough);
			}

			if (key4mMap.equals(KEY_PDF_TOOLUNDERLINE)) {

				Mandatos.pref_pdf_underline = Boolean.valueOf(entry.getValue().toString());

				Log.d(TAG, "New value of " + key4mMap + " is :: " + Mandatos.pref_pdf_underline);
			}

			// ICS
			if (key4mMap.equals(KEY_AUTOMATIC_DOWNLOAD_ICS)) {

				Mandatos.pref_ics_info = Boolean.valueOf(entry.getValue().toString());

				Log.d(TAG, "New value of " + key4mMap + " is :: " + Mandatos.pref_ics_info);
			}
		}

		// Logged once per callback, after the loop has gone through every entry.
		Log.d(TAG, "--------------------------------------------------------------------");

		Log.d(TAG, "Saved.");

		// set document file size limit
		if (Mandatos.pref_maxDocSize != null) {

			Mandatos.MaxDWFileSize = AndroidUtil.getMaxSize(Mandatos.pref_maxDocSize);
		}

		// set document keep period limit for document
		if (Mandatos.pref_keepDocMax != null) {

			// Comments get their own date below, from pref_keepComMax, so each kind can have a
			// different keep period.
			Mandatos.DeleteOldDocDate = AndroidUtil.getMaxDate(Mandatos.pref_keepDocMax);
		}

		// set document keep period limit for comments

		if (Mandatos.pref_keepComMax != null) {

			Mandatos.DeleteOldComDate = AndroidUtil.getMaxDate(Mandatos.pref_keepComMax);
		}

		// keep the user's password if remember-me is on, otherwise clear the stored credentials
		if (Mandatos.pref_rememberMe) {

			// The master database is reached through AccountManager's shared instance; the profile
			// name comes from ProfileManager's current profile.
			MasterDatabaseHelper mdh = AccountManager.getInstance().getDatabaseHelper();

			// The profile name is placed inside the SQL literal through escapeSql, so a name like
			// a'b becomes 'a''b' and stays a single string.
			String CHK_IF_SAVEPASSWORD_ON = " SELECT savepassword FROM main.profiles " + " WHERE name = '"
					+ escapeSql(ProfileManager.getInstance().getCurrentProfileName()) + "';";

			Cursor cr = mdh.getRawData(CHK_IF_SAVEPASSWORD_ON, null);
			// Only the first row is read, and getInt(0) takes the single selected column,
			// savepassword.
			cr.moveToFirst();

			int savepassword = cr.getInt(0);

			cr.close();

			// A value other than 0 means saving is already on, so no update is written.
			if (savepassword == 0) {

				String UPD_SAVEPASSWORD = "	UPDATE main.profiles SET savepassword = 1 "
						+ " WHERE name = '" + escapeSql(ProfileManager.getInstance().getCurrentProfileName()) + "';";

				mdh.executeSql(UPD_SAVEPASSWORD);

				// Keeps ProfileManager's in-memory flag in step with the database row just
				// updated.
				ProfileManager.getInstance().setSavePassword(true);
			}

		} else if (!Mandatos.pref_rememberMe) {

			// Clearing onlineuser and onlinepwd together with the flag means switching remember-me
			// off drops the stored login for the current profile.
			MasterDatabaseHelper mdh = AccountManager.getInstance().getDatabaseHelper();

			String UPD_SAVEPASSWORD = "	UPDATE main.profiles "
					+ " SET savepassword = 0 "
					+ ",     onlineuser = null "
					+ ",     onlinepwd = null "
					+ " WHERE name = '" + escapeSql(ProfileManager.getInstance().getCurrentProfileName()) + "';";

			mdh.executeSql(UPD_SAVEPASSWORD);

			ProfileManager.getInstance().setSavePassword(false);
		}

		// From here the static field refers to the instance the framework passed in, and the
		// summary rebuild below reads from it.
		prefs = sharedPreferences;

		prefs.edit().commit();

		// The caller learns that settings were changed.
		setResult(RESULT_OK);

		// Equally update the summary to be the user-description for the selected value
		statuswlan.setSummary(getResources().getString(R.string.pref_wlan_summary) + "\n\n"
				+ prefs.getString(KEY_STATUS_WLAN_SWITCH, null) + "\n");

		// Uses the same format as onCreate, so both places must change together to keep the
		// summaries consistent.
		statusmobile.setSummary(getResources().getString(R.string.pref_mobile_summary) + "\n\n"
				+ prefs.getString(KEY_STATUS_MOBILE_SWITCH, null) + "\n");

		statusWebdav.setSummary(getResources().getString(R.string.pref_webdav_summary) + "\n\n"
				+ prefs.getString(KEY_STATUS_WEBDAV_SWITCH, null) + "\n");

		logOffTime.setSummary(getResources().getString(R.string.pref_general_title_summary) + "\n\n"
				+ prefs.getString(KEY_LOG_OFF_MUNITES, null) + "\n");

		maxDocSize.setSummary(getResources().getString(R.string.pref_AutoDownloadAndMaximumDocumentSize_summary)
				+ "\n\n" + prefs.getString(KEY_DOWNLOAD_MAX_DOC_SIZE, null) + "\n");

		maxDocPrd.setSummary(getResources().getString(R.string.pref_SafekeepingPeriodForDocuments_summary) + "\n\n"
				+ prefs.getString(KEY_KEEP_MAX_DOC_PERIOD, null) + "\n");

		maxCommPrd.setSummary(getResources().getString(R.string.pref_SafekeepingPeriodForComments_summary) + "\n\n"
				+ prefs.getString(KEY_KEEP_MAX_COMM_PERIOD, null) + "\n");
	}

	// doubles single quotes so the value can sit inside an SQL string literal
	private static String escapeSql(String value) {
		// Null passes through unchanged, and concatenation then puts the text null between the
		// quotes; for example, "a'b" becomes "a''b".
		return value == null ? null : value.replace("'", "''");
	}

	/**
	 * onResume and onPause only delegate to the superclass.
	 */
	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// Removes the listener from the SharedPreferences object obtained through the screen, as
		// in onCreate, before the superclass tears the activity down, so callbacks stop reaching
		// this instance.
		getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
		super.onDestroy();
	}
}
