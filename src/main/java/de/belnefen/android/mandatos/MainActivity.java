package de.belnefen.android.mandatos;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Base64;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import de.belnefen.android.mandatos.account.AccountManager;
import de.belnefen.android.mandatos.account.CreateAccountActivity;
import de.belnefen.android.mandatos.calendar.CalendarManager;
import de.belnefen.android.mandatos.calendar.CalendarResultAdapter;
import de.belnefen.android.mandatos.database.MasterDatabaseHelper;
import de.belnefen.android.mandatos.profile.CreateProfileActivity;
import de.belnefen.android.mandatos.profile.NotizenMainMyDocumentResultAdapter;
import de.belnefen.android.mandatos.profile.ProfileManager;
import de.belnefen.android.mandatos.profile.ProfileResultAdapter;
import de.belnefen.android.mandatos.profile.SelectFavoritDocumentResultAdapter;
import de.belnefen.android.mandatos.profile.SelectFavoritFolderResultAdapter;
import de.belnefen.android.mandatos.profile.TlsSniSocketFactory;
import de.belnefen.android.mandatos.qoppa.QPDFNotesActivity;
import de.belnefen.android.mandatos.service.NotizenXmlDownloadService;
import de.belnefen.android.mandatos.service.NotizenXmlUploadService;
import de.belnefen.android.mandatos.service.PdfDownloadService;
import de.belnefen.android.mandatos.util.AndroidUtil;
import de.belnefen.android.mandatos.util.BackupRestoreHelper;
import de.belnefen.android.mandatos.util.EncryptionUtil;
import de.belnefen.android.mandatos.util.ErrorHelper;
import de.belnefen.android.mandatos.util.UnknownActivityResult;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Properties;
import java.util.regex.Pattern;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.SingleClientConnManager;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

@SuppressLint({ "DefaultLocale", "SimpleDateFormat" })
public class MainActivity extends FragmentActivity implements ActionBar.TabListener, BackupRestoreHelper.WebdavBackupListener{

	private static final String TAG = "MainActivity";
	private static final String CURRENT_REQUEST = "CURRENT_REQUEST";
	private static final String PROPNAME_KEY = "secret";
	private static final String PROPNAME_PASSWORD = "password";
	private static final String PROPNAME_WEBDAV_USER = "webdavuser";
	private static final String PROPNAME_WEBDAV_URL = "webdavurl";
	private static final String PROPNAME_WEBDAV_DATE = "webdavdate";
	private static final String PROPNAME_WEBDAV_DATE_MASSAGE = "webdavdatemassage";

	private static final String ACCOUNT_PROPERTIES_FILENAME = "mandatos.properties";
	private static final String WEBDAV_PROPERTIES_FILENAME = "mandatos.webdav";

	private Context mContext = this;

	/**
	 * The {@link android.support.v4.view.PagerAdapter} that will provide
	 * fragments for each of the sections. We use a
	 * {@link android.support.v4.app.FragmentPagerAdapter} derivative, which
	 * will keep every loaded fragment in memory.
	 */
	private SectionsPagerAdapter mSectionsPagerAdapter;
	/**
	 * The {@link ViewPager} that will host the section contents.
	 */
	private ViewPager mViewPager;

	public static final int PREFERENCES_REQUEST = 10;

	public static Menu mMainMenu;
	private String FavselectedFolder = "";

	private String registerNotizenSQL = "0";

	private Integer currentRequest = null;

	private String URLerror = "";

	/* Notizen + Favoriten */

	private ListView mlvNotizenMainMyDocument;
	private static ArrayList<String> mNotizenMainMyDocumentList;
	private static NotizenMainMyDocumentResultAdapter mNotizenMainMyDocumentAdapter;
	private static ArrayList<String> mNotizenMainMyDocumentListDiscription;
	private static ArrayList<String> mNotizenMainMyDocumentListPDFid;

	private ListView mlvFavoritDocument;
	private static ArrayList<String> mFavoritDocumentList;
	private static SelectFavoritDocumentResultAdapter mFavortDocumentAdapter;
	private static ArrayList<String> mFavoritDocumentListDiscription;
	private static ArrayList<String> mFavoritDocumentListPDFid;
	private LocalOnClickListenerDeleteFavFolderMain mLocalOnClickListener;
	private LocalOnClickListenerDeleteFavDocMain mLocalOnClickListenerDoc;

	private ListView mlvFavoritFolder;
	private static ArrayList<String> mFavoritFolderList;
	private static ArrayList<String> mFavoritFolderListDiscription;
	private static SelectFavoritFolderResultAdapter mFavortFolderAdapter;
	int mLongClickedPosition;
	int mCurrPosition;

	MenuItem globalMenuItem;
	private static ImageView personImage;
	private static ImageView gruppeImage;
	private static ImageView gruppePersonImage;
	private static TextView personText;
	private static TextView gruppeText;
	private static TextView gruppePersonText;
	private DownloadResponseReceiver receiver;
	private NotizChangeIconReceiver receiver_notizen;
	private String sUnndonr, sUnnnr, sUnntext, sUnnutime, sUnnwww;

	private static ArrayList<String> mProfileList;
	private static ProfileResultAdapter mProfileAdapter;
	private ListView mlvProfile;

	private EditText mEditProfileName;
	private EditText mEditSessionNetUrl;
	private CheckBox mCBSaveCredentials;
	private EditText mEditWebDavName;
	private EditText mEditWebDavPasswort;
	private EditText mEditWebDavURL;

	ProgressDialog progressDialog;
	ProgressDialog progressDialog2;

	public static int mRequestedDocument = -1;
	private int printMailMain;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		/**
		 * Initialise all parts of the application that need to access files or
		 * the database.
		 */
		Mandatos.init(this.getBaseContext().getExternalFilesDir(null));

		setContentView(R.layout.activity_main);

		// Set up the action bar.
		final ActionBar actionBar = getActionBar();
		if (actionBar != null) {
			actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
			actionBar.setDisplayShowHomeEnabled(false);
			actionBar.setDisplayShowTitleEnabled(false);
		}

		// Create the adapter that will return a fragment for each of the
		// primary sections of the activity.
		mSectionsPagerAdapter = new SectionsPagerAdapter(
				getSupportFragmentManager());

		// Set up the ViewPager with the sections adapter.
		mViewPager = (ViewPager) findViewById(R.id.pager);
		mViewPager.setOffscreenPageLimit(2);
		mViewPager.setAdapter(mSectionsPagerAdapter);

		mViewPager
				.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
					@Override
					public void onPageSelected(int position) {
						actionBar.setSelectedNavigationItem(position);
					}
				});

		// Add all tabs
		for (int i = 0; i < mSectionsPagerAdapter.getCount(); i++) {
			actionBar.addTab(actionBar.newTab()
					.setText(mSectionsPagerAdapter.getPageTitle(i))
					.setTabListener(this));
		}

		if (savedInstanceState != null && savedInstanceState.containsKey(CURRENT_REQUEST)) {
			currentRequest = savedInstanceState.getInt(CURRENT_REQUEST);
		}
		if (currentRequest == null) {
			if (AccountManager.getInstance().existsAnyAccount()) {
				if (AccountManager.getInstance().isLoggedIn()) {
					Log.d(TAG, "Already logged in...");
					// Continue with account but first check if a profile exists.
					if (!ProfileManager.getInstance().existsAnyProfile()) {
						startActivityCreateProfile(false);
					}
				} else {
					startActivityApplicationLogin();
				}
			} else {
				startActivityCreateAccount(false);
			}
		}

		PreferenceManager.setDefaultValues(this, R.xml.settings, false);
		SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(this);

		// rememberMe Funktion
		Mandatos.pref_rememberMe = preferences.getBoolean("REMEMBER_ME", false);

		// Autodownload im Hintergrund
		Mandatos.pref_autodowlod = preferences.getBoolean(
				"AUTOMATIC_DOWNLOAD", false);

		// Log off minutes
		Mandatos.pref_logOffMins = preferences.getString("LOG_OFF_MUNITES", "");

		Mandatos.pref_statuswlan = preferences.getString("STATUS_WLAN_SWITCH", "5");
		Mandatos.pref_statusmobile = preferences.getString("STATUS_MOBILE_SWITCH", "1");
		
		Mandatos.pref_statusWlan = preferences.getBoolean("STATUS_WLAN", false);
		Mandatos.pref_statusMobile = preferences.getBoolean("STATUS_MOBILE", true);
		
		// WebDav
		Mandatos.pref_statusWebdav = preferences.getBoolean("STATUS_WEBDAV", false);
		Mandatos.pref_statusWebdavSwitsch = preferences.getString("STATUS_WEBDAV_SWITCH", "1");
		
		/* Session Out Time */
		Mandatos.SessionLogOutTime = AndroidUtil.getTimeinMilliSec(Mandatos.pref_logOffMins);
		Log.i(TAG, "Session time Out in :: " + Mandatos.SessionLogOutTime);

		/* Max Document Download Size */
		Mandatos.pref_maxDocSize = preferences.getString("DOWNLOAD_MAX_DOC_SIZE",
				"");
		if (this.getApplication().getResources()
				.getString(R.string.doc_size_limitless)
				.equals(Mandatos.pref_maxDocSize)) {
			Log.i(TAG,
					"Setting for Maximum DocumentDownloadSize is "
							+ this.getApplication().getResources()
									.getString(R.string.doc_size_limitless));
			Mandatos.pref_maxDocSize = Mandatos.pref_maxDocSize_MB;
			Log.i(TAG, "App define Max DownloadDoc Size is "
					+ Mandatos.pref_maxDocSize);
		}
		Mandatos.MaxDWFileSize = AndroidUtil
				.getMaxSize(Mandatos.pref_maxDocSize);
		Log.i(TAG, "Max File Size to be download :: " + Mandatos.MaxDWFileSize);

		/* Old Document Keep Limits */
		Mandatos.pref_keepDocMax = preferences.getString("KEEP_MAX_DOC_PERIOD",
				"");
		if (this.getApplication().getResources()
				.getString(R.string.period_dock_limitless)
				.equals(Mandatos.pref_keepDocMax)) {
			Log.i(TAG,
					"Setting for Maximum Delete Document Period is "
							+ this.getApplication().getResources()
									.getString(R.string.period_dock_limitless));
			Mandatos.pref_keepDocMax = Mandatos.pref_keepDocMax_Year;
			Log.i(TAG, "App define Max Keep documnet time is "
					+ Mandatos.pref_keepDocMax);
		}

		Mandatos.DeleteOldDocDate = AndroidUtil
				.getMaxDate(Mandatos.pref_keepDocMax);
		Log.i(TAG, "Date for Deleting Document :: "
				+ Mandatos.DeleteOldDocDate.toString());

		/* Old Annotaion Keep Limits */
		Mandatos.pref_keepComMax = preferences.getString("KEEP_MAX_COMM_PERIOD",
				"");
		Mandatos.DeleteOldComDate = AndroidUtil
				.getMaxDate(Mandatos.pref_keepComMax);
		Log.i(TAG, "Date for Deleting Commnets :: "
				+ Mandatos.DeleteOldComDate.toString());

		/*Rechteck, Kreis, Linie*/
		Mandatos.pref_pdf_square = preferences.getBoolean("TOOLSQUARE", false);
		Mandatos.pref_pdf_circle = preferences.getBoolean("TOOLCIRCLE", false);
		Mandatos.pref_pdf_line = preferences.getBoolean("TOOLLINE", false);

		/*Freihand*/
		Mandatos.pref_pdf_ink = preferences.getBoolean("TOOLINK", false);

		/*PostIt*/
		Mandatos.pref_pdf_note = preferences.getBoolean("TOOLNOTE", false);

		/*Textfeld*/
		Mandatos.pref_pdf_freetext = preferences.getBoolean("TOOLFREETEXT", false);
		Mandatos.pref_pdf_trypewriter = preferences.getBoolean("TOOLTYPEWRITER", false);

		/*Highlight*/
		Mandatos.pref_pdf_highlight = preferences.getBoolean("TOOLHIGHLIGHT", false);
		Mandatos.pref_pdf_freehighlight = preferences.getBoolean("TOOLFREEHIGHLIGHT", false);

		/*Formate*/
		Mandatos.pref_pdf_strikethrough = preferences.getBoolean("TOOLSTRIKETHROUGH", false);
		Mandatos.pref_pdf_underline = preferences.getBoolean("TOOLUNDERLINE", false);

		/*Automatisches Setzen der Events in den Kalender*/
		Mandatos.pref_ics_info = preferences.getBoolean("AUTOMATIC_DOWNLOAD_ICS", false);

		preferences.edit().apply();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		if (savedInstanceState.containsKey(CURRENT_REQUEST)) {
			currentRequest = savedInstanceState.getInt(CURRENT_REQUEST);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState) {
		if (currentRequest != null) {
			savedInstanceState.putInt(CURRENT_REQUEST, currentRequest);
		}
		super.onSaveInstanceState(savedInstanceState);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		int printmail = ProfileManager.getInstance().getPrintMailPermissions();
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		mMainMenu = menu;
		/* Check Printmail Permission */
		if (printmail == 0 || printmail == 1 || printmail == 2 || printmail == 3 || printmail == 4 || printmail == 5 || printmail == 6 || printmail == 7){
			mMainMenu.findItem(R.id.action_notizen).setVisible(false);
		}
		/* Check Autodownload Setting */
		if (Mandatos.pref_autodowlod) {
			menu.getItem(3).setIcon(getResources().getDrawable(R.drawable.dow_32x32));
		} else {
			menu.getItem(3).setIcon(getResources().getDrawable(R.drawable.dow_32x32_dea));
		}
		return true;
	}

	public static void hideOption(){
		int printmail = ProfileManager.getInstance().getPrintMailPermissions();
		/* Check Printmail Permission */
		if (printmail != 0 && printmail != 1 && printmail != 2 && printmail != 3 && printmail != 4 && printmail != 5 && printmail != 6 && printmail != 7){
			MenuItem item = mMainMenu.findItem(R.id.action_notizen);
			item.setVisible(true);
		} else {
			mMainMenu.findItem(R.id.action_notizen).setVisible(false);
		}
	}

	@Override
	public void onTabSelected(ActionBar.Tab tab,
			FragmentTransaction fragmentTransaction) {
		mViewPager.setCurrentItem(tab.getPosition());
		/* Calendar Refresh */
		if (mViewPager.getCurrentItem() == SectionsPagerAdapter.CALENDAR_FRAGMENT) {
			final CalendarResultAdapter calendarResultAdapter = new CalendarResultAdapter(
					mContext, CalendarFragment.inflater,
					CalendarManager.getInstance().getEventsForMonth(
							CalendarFragment.mSelectedMonth),
					CalendarFragment.mSelectedMonth);
			CalendarFragment.mEventListView.setAdapter(calendarResultAdapter);
			calendarResultAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onTabUnselected(ActionBar.Tab tab,
			FragmentTransaction fragmentTransaction) {
	}

	@Override
	public void onTabReselected(ActionBar.Tab tab,
			FragmentTransaction fragmentTransaction) {
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int printmail = ProfileManager.getInstance().getPrintMailPermissions();
		globalMenuItem = item;
		if (printmail != 8 && printmail != 9 && printmail != 10 && printmail != 11 && printmail != 12 && printmail != 13 && printmail != 14 && printmail != 15){
			// Handle action bar item clicks here. The action bar will
			// automatically handle clicks on the Home/Up button, so long
			// as you specify a parent activity in AndroidManifest.xml.
			switch (item.getItemId()) {
			case R.id.action_settings:
				Intent i = new Intent(this, PreferenceActivity.class);
				startActivityForResult(i, PREFERENCES_REQUEST);
				break;
			case R.id.action_help:
				showHelp();
				break;
			case R.id.action_Leseliste:
				actionLeselisteTEST();
				return false;
			case R.id.action_favoriten:
				View v = new View(mContext);
				actionFavoritOpenDocumentList(v);
				return false;
			case R.id.action_stopDownload:
				stopDownload(item);
				break;
			case R.id.action_config:
				doConfigChanges();
				break;
			case R.id.sessionnet_back:
			case R.id.sessionnet_forward:
			case R.id.sessionnet_refresh:
				return false;
			default:
				break;
			}
		} else {
			// Handle action bar item clicks here. The action bar will
			// automatically handle clicks on the Home/Up button, so long
			// as you specify a parent activity in AndroidManifest.xml.
			switch (item.getItemId()) {
			case R.id.action_settings:
				Intent i = new Intent(this, PreferenceActivity.class);
				startActivityForResult(i, PREFERENCES_REQUEST);
				break;
			case R.id.action_help:
				showHelp();
				break;
			case R.id.action_Leseliste:
				actionLeselisteTEST();
				return false;
			case R.id.action_favoriten:
				View v = new View(mContext);
				actionFavoritOpenDocumentList(v);
				return false;
			case R.id.action_notizen:
				View vnotizen = new View(mContext);
				actionNotizenMainMy(vnotizen,item);

				return false;
			case R.id.action_stopDownload:
				stopDownload(item);
				break;
			case R.id.action_config:
				doConfigChanges();
				break;
			case R.id.sessionnet_back:
			case R.id.sessionnet_forward:
			case R.id.sessionnet_refresh:
				return false;
			default:
				break;
			}
		}

		return true;
	}

	/**
	 * Leseliste Document for User to Read
	 */
	@SuppressWarnings("deprecation")
	private void actionLeseliste() {
		Display display = getWindowManager().getDefaultDisplay();
		@SuppressWarnings("unused")
		int D_width = display.getWidth();
		@SuppressWarnings("unused")
		int D_height = display.getHeight();
		final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_expandable_list_item_1);
		final MasterDatabaseHelper mdh = AccountManager.getInstance()
				.getDatabaseHelper();
		String SEL_ALL_PDF_LESELISTE = "SELECT documentName FROM documents,leseliste WHERE documents.id = leseliste.identifier ORDER BY leseliste.nr asc;";
		Cursor cur_leseliste = mdh.getRawData(SEL_ALL_PDF_LESELISTE, null);
		if (cur_leseliste.moveToFirst()) {
			do {
				arrayAdapter.add(cur_leseliste.getString(0));
			} while (cur_leseliste.moveToNext());
		}
		cur_leseliste.close();
		final AlertDialog.Builder adb = new AlertDialog.Builder(this);
		adb.setTitle("Leseliste");

		adb.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface d, int which) {

				@SuppressWarnings("unused")
				String item = arrayAdapter.getItem(which);
				Integer nr = which + 1;
				String pdfnr = "";
				String SEL_LESELISTE_DOC = " SELECT identifier FROM leseliste WHERE nr = '"
						+ nr.toString() + "' ;";
				Cursor cur_doc = mdh.getRawData(SEL_LESELISTE_DOC, null);
				if (cur_doc.moveToFirst()) {
					pdfnr = cur_doc.getString(0);
				}
				cur_doc.close();
				String pdfDocName = pdfnr + ".pdf";
				startActivityPDFActivity(pdfDocName);
			}
		});

		final AlertDialog d = adb.create();
		d.show();
		WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
		lp.copyFrom(d.getWindow().getAttributes());
		lp.width = 650;
		lp.height = 1000;
		lp.gravity = Gravity.TOP | Gravity.RIGHT;
		lp.x = -10;
		lp.y = 100;
		lp.dimAmount = (float) 0.1;
		d.getWindow().setAttributes(lp);
		d.getWindow().addFlags( LayoutParams.FLAG_DIM_BEHIND | LayoutParams.FLAG_BLUR_BEHIND );
	}

	@SuppressWarnings("deprecation")
	private void actionLeselisteTEST() {
		Display display = getWindowManager().getDefaultDisplay();
		@SuppressWarnings("unused")
		int D_width = display.getWidth();
		@SuppressWarnings("unused")
		int D_height = display.getHeight();
		ArrayList<HashMap<String, String>> mylistData = new ArrayList<HashMap<String, String>>();
		String [] columnTags=new String[]{"col1","col3"};
		int [] columnIds=new int[]{R.id.column1,R.id.column3}; 
		final MasterDatabaseHelper mdh = AccountManager.getInstance()
				.getDatabaseHelper();
		String SEL_ALL_PDF_LESELISTE = "SELECT sitzungName, documentName, timestamp, sitzungText FROM documents,leseliste WHERE documents.id = leseliste.identifier ORDER BY leseliste.nr asc;";
		Cursor cur_leseliste = mdh.getRawData(SEL_ALL_PDF_LESELISTE, null);
		if (cur_leseliste.moveToFirst()) {
			do {
				HashMap<String, String>  map = new HashMap<String,String>();
				if("N/A".equals(cur_leseliste.getString(0))){
					map.put( columnTags[0], "" + cur_leseliste.getString(1));
				} else {
					map.put( columnTags[0], cur_leseliste.getString(0) + ": " +  cur_leseliste.getString(1));					
				}
				
				String dbDatum =  cur_leseliste.getString(2);
				String datum = dbDatum.substring(0, dbDatum.length() - 9);
				String[] segs = datum.split(Pattern.quote("-"));
				String datumDE = segs[2] + "." + segs[1] + "." + segs[0];
				
				if("N/A".equals(cur_leseliste.getString(3))){
					map.put( columnTags[1], "" + datumDE);	
				} else {
					map.put( columnTags[1], datumDE + ": " +  cur_leseliste.getString(3));
				}
				mylistData.add(map);
			} while (cur_leseliste.moveToNext());
		}
		cur_leseliste.close();
		final SimpleAdapter arrayAdapterTEST = new SimpleAdapter(this, mylistData, R.layout.mylistrow, columnTags, columnIds);
		final AlertDialog.Builder adb = new AlertDialog.Builder(this);
		adb.setTitle("Leseliste");

		adb.setAdapter(arrayAdapterTEST, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface d, int which) {
				Integer nr = which + 1;
				String pdfnr = "";
				String SEL_LESELISTE_DOC = " SELECT identifier FROM leseliste WHERE nr = '"
						+ nr.toString() + "' ;";
				Cursor cur_doc = mdh.getRawData(SEL_LESELISTE_DOC, null);
				if (cur_doc.moveToFirst()) {
					pdfnr = cur_doc.getString(0);
				}
				cur_doc.close();
				String pdfDocName = pdfnr + ".pdf";
				startActivityPDFActivity(pdfDocName);
			}
		});

		final AlertDialog d = adb.create();
		d.show();
		WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
		lp.copyFrom(d.getWindow().getAttributes());
		lp.width = 650;
		lp.height = 1000;
		lp.gravity = Gravity.TOP | Gravity.RIGHT;
		lp.x = -10;
		lp.y = 100;
		lp.dimAmount = (float) 0.1;
		d.getWindow().setAttributes(lp);
		d.setCanceledOnTouchOutside(true);
		d.getWindow().addFlags( LayoutParams.FLAG_DIM_BEHIND | LayoutParams.FLAG_BLUR_BEHIND );
	}
	
	@SuppressWarnings("deprecation")
	private void actionFavoriten() {
		Display display = getWindowManager().getDefaultDisplay();
		@SuppressWarnings("unused")
		int D_width = display.getWidth();
		@SuppressWarnings("unused")
		int D_height = display.getHeight();
		final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(this,
				android.R.layout.select_dialog_singlechoice);
		arrayAdapter.add("Dokument1");
		arrayAdapter.add("Dokument1");

		final AlertDialog.Builder adb = new AlertDialog.Builder(this);
		adb.setTitle("Favoriten");

		adb.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface d, int which) {
				@SuppressWarnings("unused")
				String item = arrayAdapter.getItem(which);
				showHelp();
			}
		});

		final AlertDialog d = adb.create();
		d.show();
		WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
		lp.copyFrom(d.getWindow().getAttributes());
		lp.width = 650;
		lp.height = 1000;
		lp.gravity = Gravity.TOP | Gravity.RIGHT;
		lp.x = -10;
		lp.y = 100;
		lp.dimAmount = (float) 0.1;
		d.getWindow().setAttributes(lp);
	}
	
	
	/**
	 * AutoDownload im Hintergrund
	 * 
	 * @param item
	 */
	private void stopDownload(MenuItem item) {
		if (Mandatos.pref_autodowlod) {
			item.setIcon(getResources().getDrawable(R.drawable.dow_32x32_dea));
			Mandatos.pref_autodowlod = false;
			Context context = getApplicationContext();
			CharSequence text = "Der automatische Download im Hintergrund wurde angehalten!";
			int duration = Toast.LENGTH_SHORT;
			Toast toast = Toast.makeText(context, text, duration);
			toast.show();
		} else {
			item.setIcon(getResources().getDrawable(R.drawable.dow_32x32));
			Mandatos.pref_autodowlod = true;
			Context context = getApplicationContext();
			CharSequence text = "Der automatische Download im Hintergrund wurde gestartet!";
			int duration = Toast.LENGTH_SHORT;
			Toast toast = Toast.makeText(context, text, duration);
			toast.show();
			Intent intent = new Intent(mContext, PdfDownloadService.class);
			intent.putExtra("PDF_DOWNLOAD", "SessionNet");
			mContext.startService(intent);
		}
	}

	private void showHelp() {

		try {
			AssetManager am = this.getResources().getAssets();
			InputStream in = am.open("help.pdf");
			OutputStream out;
			String helpFile;

			try {
				File outputfile = new File(ProfileManager.getInstance()
						.getProfileHome(), "help.pdf");
				helpFile = outputfile.getAbsolutePath();
				out = new FileOutputStream(outputfile);
				try {
					byte[] buffer = new byte[1024];
					int read;
					while ((read = in.read(buffer)) != -1) {
						out.write(buffer, 0, read);
					}
					out.flush();
				} finally {
					try {
						out.close();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			} finally {
				in.close();
			}

			Log.i("test", helpFile + "test");
			Intent i = new Intent(this, QPDFNotesActivity.class);
			i.putExtra("PDF_FILENAME", helpFile);
			i.putExtra("PDF_OPEN", "SessionNet_ReadOnly");
			startActivity(i);

		} catch (IOException e) {
			Log.e("Error", "File: not found!");
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		currentRequest = null;
		switch (requestCode) {
		case Mandatos.REQUEST_CREATE_ACCOUNT:
		case Mandatos.REQUEST_APPLICATION_LOGIN:
			switch (resultCode) {
			case RESULT_OK:
				Log.d(TAG,
						"Call to ApplicationLoginActivity/CreateUserActivity successful. New User created.");
				if (ProfileManager.getInstance().existsAnyProfile()) {
					ProfileManager.getInstance().activateLastProfile(getApplicationContext());
				} else {
					startActivityCreateProfile(false);
				}
				break;
			case RESULT_CANCELED:
				if (data != null && data.hasExtra("BACK_ALLOWED")
						&& data.getBooleanExtra("BACK_ALLOWED", true)) {
					Log.w(TAG,
							"Creation of new user was cancelled. Switching back to login screen.");
					startActivityApplicationLogin();
				} else {
					Log.e(TAG, "User refused to create an account. Exiting...");
					finish();
				}
				break;
			default:
				break;
			}
			break;
		case Mandatos.REQUEST_CREATE_PROFILE:
			switch (resultCode) {
			case RESULT_OK:
				Log.d(TAG, "Profile successfullz created.");
				break;
			case RESULT_CANCELED:
				Log.e(TAG, "User refused to create profile. Exiting...");
				finish();
				break;
			default:
				throw new UnknownActivityResult(requestCode, resultCode,
						data.getClass());
			}
			break;

		case PREFERENCES_REQUEST:
			switch (resultCode) {
			case RESULT_OK:
				Log.w(TAG, "displayUserSettings()");
				break;
			}
			break;
		default:
			Log.w(TAG, "Unhandeled Activity result: " + requestCode + "!");
			throw new UnknownActivityResult(requestCode, resultCode,
					data.getClass());
		}
	}

	private void startActivityCreateAccount(boolean allowBack) {
		currentRequest = Mandatos.REQUEST_CREATE_ACCOUNT;
		Intent i = new Intent(this, CreateAccountActivity.class);
		i.putExtra("BACK_ALLOWED", allowBack);
		startActivityForResult(i, Mandatos.REQUEST_CREATE_ACCOUNT);
	}

	private void startActivityCreateProfile(boolean allowBack) {
		currentRequest = Mandatos.REQUEST_CREATE_PROFILE;
		Intent i = new Intent(this, CreateProfileActivity.class);
		i.putExtra("BACK_ALLOWED", allowBack);
		startActivityForResult(i, Mandatos.REQUEST_CREATE_PROFILE);
	}

	public void startActivityApplicationLogin() {
		currentRequest = Mandatos.REQUEST_APPLICATION_LOGIN;
		Intent i = new Intent(this, ApplicationLogin.class);
		startActivityForResult(i, Mandatos.REQUEST_APPLICATION_LOGIN);
	}

	private void startActivityPDFActivity(String filename) {
		String pdfid = filename.replace(".pdf", "");
		insertLeselisteDocinDB(pdfid);
		Intent i = new Intent(this, QPDFNotesActivity.class);
		i.putExtra("PDF_FILENAME", filename);
		i.putExtra("PDF_OPEN", "SessionNet");
		startActivity(i);
	}

	public void insertLeselisteDocinDB(String pdfid) {
		Integer nr = 1;
		String fallbackname = "test";
		final MasterDatabaseHelper mdh = AccountManager.getInstance()
				.getDatabaseHelper();
		String SEL_IS_PDF_LESELISTE = "SELECT nr FROM leseliste WHERE identifier = "
				+ pdfid + ";";
		Cursor cur_fa_doc_nr = mdh.getRawData(SEL_IS_PDF_LESELISTE, null);
		if (cur_fa_doc_nr.moveToFirst()) {
			do {
				String UPD_LESELISTE_NR_OLD = "UPDATE leseliste SET nr = nr + 1 WHERE nr < "
						+ cur_fa_doc_nr.getString(0) + ";";
				mdh.executeSql(UPD_LESELISTE_NR_OLD);
				String UPD_LESELISTE_NR = "UPDATE leseliste SET nr = 1 WHERE identifier = "
						+ pdfid + ";";
				mdh.executeSql(UPD_LESELISTE_NR);
			} while (cur_fa_doc_nr.moveToNext());
			cur_fa_doc_nr.close();
		} else {
			cur_fa_doc_nr.close();
			String DEL_LAST_DOC = "DELETE FROM leseliste WHERE nr = 15;";
			mdh.executeSql(DEL_LAST_DOC);
			String UPD_LESELISTE_NR = "UPDATE leseliste SET nr = nr + 1 WHERE nr > 0 AND nr < 15;";
			mdh.executeSql(UPD_LESELISTE_NR);
			String INS_LESELISTE_DOC = "INSERT INTO leseliste (nr,identifier,fallbackname)VALUES('"
					+ nr
					+ "','"
					+ pdfid
					+ "','"
					+ fallbackname
					+ "');";
			mdh.executeSql(INS_LESELISTE_DOC);
		}
	}

	private void onDownloadFinished(int pdfDocId) {
		if (mRequestedDocument == pdfDocId) {
			TextView tvDownloadCnt = (TextView) findViewById(R.id.tvDownloadCnt);
			tvDownloadCnt.setText("");
			String pdfDocName = pdfDocId + ".pdf";
			startActivityPDFActivity(pdfDocName);
		}
	}

	public void setRequestedDocument(int pdfDocumentId) {
		mRequestedDocument = pdfDocumentId;
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Download progress
		IntentFilter filter = new IntentFilter(
				DownloadResponseReceiver.DOWNLOAD_COMPLETE);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		receiver = new DownloadResponseReceiver();
		registerReceiver(receiver, filter);

		// Notizen icon state
		IntentFilter filterNotizen = new IntentFilter(
				NotizChangeIconReceiver.ICON_ID);
		filterNotizen.addCategory(Intent.CATEGORY_DEFAULT);
		receiver_notizen = new NotizChangeIconReceiver();
		registerReceiver(receiver_notizen, filterNotizen);

		if (Mandatos.lastActiveTime > 0) {
			Mandatos.SessionLogOutTime = AndroidUtil.getTimeinMilliSec(Mandatos.pref_logOffMins);
			Log.w(TAG, "Max LogOut Time " + Mandatos.SessionLogOutTime);
			long now = new Date().getTime();
			Log.w(TAG, "Current Time : " + now);
			Log.w(TAG,
					""
							+ (now - Mandatos.lastActiveTime)
							+ " > "
							+ Mandatos.SessionLogOutTime
							+ " = "
							+ ((now - Mandatos.lastActiveTime) > Mandatos.SessionLogOutTime));
			if ((now - Mandatos.lastActiveTime) > Mandatos.SessionLogOutTime) {
				Log.w(TAG, "Session Log Out.");
				startActivityApplicationLogin();
			}
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		Mandatos.lastActiveTime = new Date().getTime();
		return super.dispatchTouchEvent(ev);
	}

	@Override
	protected void onPause() {
		super.onPause();
		unregisterReceiver(receiver);
		unregisterReceiver(receiver_notizen);
	}

	@Override
	public void onBackPressed() {
		new AlertDialog.Builder(this)
				.setTitle(getResources().getString(R.string.really_exit_app_title))
				.setMessage(getResources().getString(R.string.really_exit_app_msg))
				.setNegativeButton(getResources().getString(R.string.no), null)
				.setPositiveButton(getResources().getString(R.string.yes),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface arg0, int arg1) {
								MainActivity.super.onBackPressed();
								MainActivity.this.finish();
								System.exit(0);
							}
						}).create().show();
	}

	/**
	 * A {@link FragmentPagerAdapter} that returns a fragment corresponding to
	 * one of the sections/tabs/pages.
	 */
	public class SectionsPagerAdapter extends FragmentPagerAdapter {

		private static final int SESSIONNET_FRAGMENT = 0;
		private static final int SEARCH_FRAGMENT = 1;
		private static final int CALENDAR_FRAGMENT = 2;

		private static final int NUM_OF_PAGES = 3;

		public SectionsPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			// getItem is called to instantiate the fragment for the given page.
			Fragment fragment = null;
			switch (position) {
			case SESSIONNET_FRAGMENT:
				fragment = new SessionNetFragment();
				break;
			case SEARCH_FRAGMENT:
				fragment = new SearchFragment();
				break;
			case CALENDAR_FRAGMENT:
				fragment = new CalendarFragment();
				break;
			default:
				break;
			}
			return fragment;
		}

		@Override
		public int getCount() {
			return NUM_OF_PAGES;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			String title = null;
			switch (position) {
			case SESSIONNET_FRAGMENT:
				title = getString(R.string.title_sessionnet);
				break;
			case SEARCH_FRAGMENT:
				title = getString(R.string.title_search);
				break;
			case CALENDAR_FRAGMENT:
				title = getString(R.string.title_calendar);
				break;
			default:
				break;
			}
			return title;
		}
	}

	public class DownloadResponseReceiver extends BroadcastReceiver {

		public static final String DOWNLOAD_COMPLETE = "PDF File is donwloaded";

		/**
		 * This method is called when the BroadcastReceiver is receiving an
		 * Intent broadcast.
		 * 
		 * @param context
		 * @param intent
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			// The notes icon broadcasts share this action but carry no document id.
			if (!intent.hasExtra("DOWNLOADED_PDF_ID")) {
				return;
			}
			int pdfId = intent.getExtras().getInt("DOWNLOADED_PDF_ID");
			int pdfDownloadCnt = intent.getExtras().getInt("DOWNLOAD_COUNT");
			final TextView textView = (TextView) findViewById(R.id.tvDownloadCnt);

			final WebView webView = SessionNetFragment.mWebView;

			Runnable hide = new Runnable() {

				@Override
				public void run() {
					textView.setText("");
					String changeIconRealTime = "javascript:$(document).ready(function() {  $( \"a[href^='mandatos:id']\").each(  function( intIndex ) {  var documentURL =  $(this).attr( \"href\" );  console.log(documentURL);  if(documentURL.lastIndexOf(\"ext=pdf\") != -1){  var img = $(this).children( \"img\" ).filter(function() {  return $(this).css('display') != 'none';  });  img.each(  function( intIndex ){  var imgsrc = SessionNetApp.getDocumentIconURL( documentURL );  $(this).attr(\"src\", imgsrc);  });  }  }  );  }); ";

					webView.loadUrl(changeIconRealTime);
				}
			};

			if (pdfDownloadCnt == 0) {
				textView.setGravity(Gravity.CENTER);
				textView.postDelayed(hide, 2000);

				String changeIconRealTime = "javascript:$(document).ready(function() {  $( \"a[href^='mandatos:id']\").each(  function( intIndex ) {  var documentURL =  $(this).attr( \"href\" );  console.log(documentURL);  if(documentURL.lastIndexOf(\"ext=pdf\") != -1){  var img = $(this).children( \"img\" ).filter(function() {  return $(this).css('display') != 'none';  });  img.each(  function( intIndex ){  var imgsrc = SessionNetApp.getDocumentIconURL( documentURL );  $(this).attr(\"src\", imgsrc);  });  }  }  );  }); ";

				webView.loadUrl(changeIconRealTime);
			} else {
				if (!Mandatos.pref_autodowlod) {
					textView.setText("");
					textView.setGravity(Gravity.CENTER);
				} else {
					textView.setText(getResources().getString(R.string.main_downloading) + " " + pdfDownloadCnt + " " + getResources().getString(R.string.main_documents));
					textView.setGravity(Gravity.CENTER);
				}
				File annoFile = new File(ProfileManager.getInstance()
						.getProfileHome()
						+ "/"
						+ pdfId
						+ ".fdf");
				if (annoFile.exists()) {
					QPDFNotesActivity.applyAnnotations(pdfId, mContext);
				}

				String changeIconRealTime = "javascript:$(document).ready(function() {  $( \"a[href^='mandatos:id']\").each(  function( intIndex ) {  var documentURL =  $(this).attr( \"href\" );  console.log(documentURL);  if(documentURL.lastIndexOf(\"ext=pdf\") != -1){  var img = $(this).children( \"img\" ).filter(function() {  return $(this).css('display') != 'none';  });  img.each(  function( intIndex ){  var imgsrc = SessionNetApp.getDocumentIconURL( documentURL );  $(this).attr(\"src\", imgsrc);  });  }  }  );  }); ";

				webView.loadUrl(changeIconRealTime);
				onDownloadFinished(pdfId);
			}
		}
	}
	
	/*
	 * Create Profile
	 */

	@SuppressLint("InflateParams")
	private void createNewProfile (View v)
	{
		final Dialog createProfleDialog = new Dialog(this, android.R.style.Theme_DeviceDefault_Light_NoActionBar_Fullscreen);
		createProfleDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		LayoutInflater inflatorProfileConfiguration = (LayoutInflater) getSystemService( Context.LAYOUT_INFLATER_SERVICE);
		final View profileCreateView = inflatorProfileConfiguration.inflate(R.layout.create_delete_profile, null);
		final MasterDatabaseHelper mdh = AccountManager.getInstance()
				.getDatabaseHelper();

		Button btDone = (Button) profileCreateView.findViewById(R.id.btDone);
		Button btBack = (Button) profileCreateView.findViewById(R.id.btBack);
		Button btDelete = (Button) profileCreateView.findViewById(R.id.btDeleteProfile);
		btDelete.setVisibility(View.INVISIBLE);

		createProfleDialog.setContentView(profileCreateView);
		createProfleDialog.show();

		btDone.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mEditProfileName = (EditText) profileCreateView.findViewById(R.id.etProfileName);
				mEditSessionNetUrl = (EditText) profileCreateView.findViewById(R.id.etSessionNetUrl);
				mCBSaveCredentials = (CheckBox) profileCreateView.findViewById(R.id.cbSaveCredentials);

				final String profilename = mEditProfileName.getText().toString();
				final String sessionneturl = mEditSessionNetUrl.getText().toString();
				final boolean saveCredentials = mCBSaveCredentials.isChecked();
				if (profilename.isEmpty()) {
					ErrorHelper.showAlertBox(MainActivity.this, null, getResources().getString(R.string.empty_profile_name));
				} else {
					String CHK_PROFILE_EXISTS = " SELECT name FROM main.profiles WHERE name = ? ";
					String[] SelArgs = { profilename };
					Cursor profChk = mdh.getRawData(CHK_PROFILE_EXISTS, SelArgs);
					if (profChk.getCount() > 0) {
						ErrorHelper.showAlertBox(MainActivity.this, null, getResources().getString(R.string.msg_profile_exists));
					} else {
						profChk.close();
						try {
							URL url = new URL(sessionneturl);

							if (AndroidUtil.checkConnectivity(MainActivity.this.mContext)) {
								ValidateSessionNetUrl task = new ValidateSessionNetUrl(new UrlValidationListener() {
									public void onUrlValidated(boolean validUrl) {
										if (validUrl)
										{
											try
											{
												ProfileManager.getInstance().createProfile( MainActivity.this.mContext, profilename,  sessionneturl, "php", saveCredentials);
												if (!mProfileList.isEmpty()) mProfileList.clear();
												mProfileList.addAll(mProfileAdapter.getRefreshProfileList());
												mProfileAdapter.notifyDataSetChanged();
												createProfleDialog.dismiss();
											}
											catch ( ProfileManager.ProfileExistsException e )
											{
												ErrorHelper.showAlertBox(MainActivity.this.mContext, R.string.title_error, R.string.msg_profile_exists );
											}
											catch ( ProfileManager.CreateProfileFailedException e )
											{
												ErrorHelper.showAlertBox(MainActivity.this.mContext, R.string.title_error, R.string.msg_profile_creation_failed );
											}
										}
										else
										{
											if (URLerror == "")
											{
												ErrorHelper.showAlertBox(MainActivity.this, null, getResources().getString(R.string.msg_invalid_sessionneturl));
											}
											else if (URLerror.equals("java.lang.IllegalStateException: Scheme 'http' not registered."))
											{
												ErrorHelper.showAlertBox(MainActivity.this, null, getResources().getString(R.string.msg_invalid_sessionneturl_cert)+"\n\nDie Adresse wurde per HTTP aufgerufen, ist aber nur per HTTPS erreichbar. \n\nDetails:\n"+URLerror);
											}
											else
											{
												ErrorHelper.showAlertBox(MainActivity.this, null, getResources().getString(R.string.msg_invalid_sessionneturl_cert)+"\n\nEs besteht ein Problem mit dem Zertifikat der Website. \n\nDetails:\n"+URLerror);
											}
										}
									}
								});
								task.execute(new URL[] { url });
							}
							else
							{
								ErrorHelper.showAlertBox(MainActivity.this, null, getResources().getString(R.string.profile_creation_no_connectivity));
							}
						} catch (MalformedURLException e) {
							ErrorHelper.showAlertBox(MainActivity.this, null,  getResources().getString(R.string.msg_invalid_sessionneturl));
						}
					}
				}
			}
		});

		btBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				createProfleDialog.dismiss();
			}
		});
	}

	private void showAllProfiles(View myProfileView){
		mlvProfile = (ListView) myProfileView.findViewById(R.id.profile_result_data);
		final MasterDatabaseHelper mdh = AccountManager.getInstance().getDatabaseHelper();
		String SEL_ALL_PROFILES = " SELECT name FROM main.profiles ORDER BY lastactive desc;";
		Cursor cur_prof = mdh.getRawData(SEL_ALL_PROFILES, null);
		mProfileList = new ArrayList<String>();
		if (cur_prof.moveToFirst()) {
			do {
				mProfileList.add(cur_prof.getString(0));
			} while (cur_prof.moveToNext());
		}
		cur_prof.close();
		mProfileAdapter = new ProfileResultAdapter(MainActivity.this, mProfileList);
		mlvProfile.setAdapter(mProfileAdapter);
	}
	
	public interface UrlValidationListener
	{
		public void onUrlValidated(boolean validUrl);
	}
	
	private class ValidateSessionNetUrl extends AsyncTask<URL, Void, Boolean>
	{
		String sessionNetUrl;
		private UrlValidationListener mListener;

		public ValidateSessionNetUrl(UrlValidationListener listener)
		{
			mListener = listener;
		}
		
		@Override
		protected Boolean doInBackground( URL... urls )
		{
			boolean validUrl = false;
			
			sessionNetUrl = urls[0].toString();
			
			if ( !sessionNetUrl.endsWith( "/" ) )
			{
				sessionNetUrl += "/";
			}

			try
			{
				DefaultHttpClient httpClient = new DefaultHttpClient();
				validUrl = checkSessionNet( httpClient );
			}
			catch ( Exception e )
			{
				try
				{
					// Retry over https with an SNI capable socket factory
					DefaultHttpClient client = new DefaultHttpClient();
					URLerror = e.toString();
					SchemeRegistry registry = new SchemeRegistry();
					registry.register(new Scheme("https", new TlsSniSocketFactory(), 443));
					SingleClientConnManager mgr = new SingleClientConnManager(client.getParams(), registry);
					DefaultHttpClient httpClient = new DefaultHttpClient(mgr, client.getParams());

					validUrl = checkSessionNet(httpClient);
				} //try
				catch (Exception ex)
				{
					URLerror = ex.toString();
					validUrl = false;
				} //catch
			} //catch
			return validUrl;
		}

		private boolean checkSessionNet( DefaultHttpClient httpClient ) throws IOException
		{
			boolean validUrl;
			final HttpParams params = httpClient.getParams();
			HttpClientParams.setRedirecting( params, false );
			final HttpGet request = new HttpGet( sessionNetUrl );
			request.setHeader( "User-Agent", "belnefen.mandatos.android.2" );
			HttpResponse response = httpClient.execute( request );
			HttpEntity entity = response.getEntity();

			// Is there a redirect to somewhere?
			Header header = response.getLastHeader( "Location" );
			if ( header != null )
			{
				String location = header.getValue();
				if ( location.contains( "ylogon.asp" ) || location.contains( "ylogon.php" ) )
				{
					// redirect to the logon page: repeat the request following redirects
					entity.consumeContent();
					HttpClientParams.setRedirecting( params, true );
					response = httpClient.execute( request );
					entity = response.getEntity();
				}
			}

			String responseString = EntityUtils.toString( entity, "UTF-8" );

			// Evaluating the Header-Area of the response
			int headStart = responseString.toLowerCase().indexOf("<head>");
			int headEnd = responseString.toLowerCase().indexOf("</head>");
			String relString = responseString.substring(headStart, headEnd + 7);
			
			//Check the HTTP response
			int statusCode = response.getStatusLine().getStatusCode();
			if (statusCode == HttpStatus.SC_NOT_FOUND || statusCode == HttpStatus.SC_FORBIDDEN|| statusCode == HttpStatus.SC_INTERNAL_SERVER_ERROR)
			{
				URLerror = "Es wurde der HTTP-Statuscode " + statusCode + " zurückgegeben.";
			}
			
			// check is the sessionnet tag exists in <head>...</head>
			if ( relString.toLowerCase().contains( "name=\"sessionnet\"" ) )
			{
				validUrl = true;
			}
			else
			{
				validUrl = false;
			}

			// No licence check is done here; the licence is always treated as available.
			appLicenseAvailable = true;
			return validUrl;
		}

		private boolean appLicenseAvailable;

		@Override
		protected void onPostExecute( Boolean result )
		{
			
			if ( result )
			{
				if ( !appLicenseAvailable )
				{
					ErrorHelper.showAlertBox( mContext, R.string.title_error, R.string.msg_not_licensed );
				}
				else{ mListener.onUrlValidated(result); }
			}
			else
			{
				if (URLerror == "")
				{
					ErrorHelper.showAlertBox(MainActivity.this, null, getResources().getString(R.string.msg_invalid_sessionneturl));
				}
				else if (URLerror.equals("java.lang.IllegalStateException: Scheme 'http' not registered."))
				{
					ErrorHelper.showAlertBox(MainActivity.this, null, getResources().getString(R.string.msg_invalid_sessionneturl_cert)+"\n\nDie Adresse wurde per HTTP aufgerufen, ist aber nur per HTTPS erreichbar. \n\nDetails:\n"+URLerror);
				}
				else if (URLerror.contains("HTTP-Statuscode")) 
				{
					ErrorHelper.showAlertBox(MainActivity.this, null, getResources().getString(R.string.msg_invalid_sessionneturl_cert)+"\n\nDie Seite konnte nicht erreicht werden. \n\nDetails:\n"+URLerror);
				}
				else if (URLerror.contains("No address associated with hostname") || URLerror.contains("Cannot verify hostname:") )
				{
					ErrorHelper.showAlertBox(MainActivity.this, null, getResources().getString(R.string.msg_invalid_sessionneturl_cert)+"\n\nDie Seite konnte nicht erreicht werden. \n\nDetails:\n"+URLerror);
				}
				else
				{
					ErrorHelper.showAlertBox(MainActivity.this, null, getResources().getString(R.string.msg_invalid_sessionneturl_cert)+"\n\nEs besteht ein Problem mit dem Zertifikat der Website. \n\nDetails:\n"+URLerror);
				}
			}
		}
	}
	
	@SuppressLint("InflateParams")
	private void doConfigChanges ()
	{
		final Dialog configDialog = new Dialog(this, android.R.style.Theme_DeviceDefault_Light_NoActionBar_Fullscreen);
		configDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		LayoutInflater inflatorProfileConfiguration = (LayoutInflater) getSystemService( Context.LAYOUT_INFLATER_SERVICE);
		final View profileConfigView =  inflatorProfileConfiguration.inflate(R.layout.activity_profile_config, null);
		
		showAllProfiles(profileConfigView);

		configDialog.setContentView(profileConfigView);
		configDialog.show();
		
		Button newProfile = (Button) profileConfigView.findViewById(R.id.btNewProfile);
		Button closeProfile = (Button) profileConfigView.findViewById(R.id.btProfileClose);
		Button passwordChange = (Button) profileConfigView.findViewById(R.id.btPasswordChange);
		Button ButtonExport = (Button) profileConfigView.findViewById(R.id.bwButtonExport);

		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		params.setMargins(25, 10, 25, 100);
		passwordChange.setLayoutParams(params);
				
		newProfile.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			createNewProfile(v);
			}
		});
		
		ButtonExport.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			exportProfile(v);
			}
		});
		
		closeProfile.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
            configDialog.dismiss();
			}
		});
		
		passwordChange.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			changeAppPassword(v);
			}
		});
	}
	
	@SuppressLint("InflateParams")
	private void exportProfile (View v)
	{
		final Dialog createExportWebdavDialog = new Dialog(this, android.R.style.Theme_DeviceDefault_Light_NoActionBar_Fullscreen);
		createExportWebdavDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		LayoutInflater inflatorWebDavExport = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final MasterDatabaseHelper mdh = AccountManager.getInstance().getDatabaseHelper();
	    final View WebDavExportView = inflatorWebDavExport.inflate (R.layout.webdav_export, null);
	    Button btWebDavExportBack = (Button) WebDavExportView.findViewById(R.id.btWebDavExportBack);
	    Button btExportWebdav = (Button) WebDavExportView.findViewById(R.id.btExportWebdav);
	    
		final Properties prop = new Properties();
		try {
			prop.load(new FileInputStream(AccountManager.getInstance().getAccountHome() + "/" + WEBDAV_PROPERTIES_FILENAME));
		}catch (IOException e) {
			e.printStackTrace();
		}
	    
	    EditText etWebDavExportUrl = (EditText) WebDavExportView.findViewById(R.id.etWebDavUrl);
	    etWebDavExportUrl.setText(prop.getProperty(PROPNAME_WEBDAV_URL));
	    
	    EditText etWebDavExportUser = (EditText) WebDavExportView.findViewById(R.id.etWebdavName);
	    etWebDavExportUser.setText(prop.getProperty(PROPNAME_WEBDAV_USER));

	    TextView etWebDavExportDate = (TextView) WebDavExportView.findViewById(R.id.textViewExportDatum);
	    String datumend = "";
	    if (prop.getProperty(PROPNAME_WEBDAV_DATE) == null){
	    	etWebDavExportDate.setText("Letzte Sicherung: ");
	    } else {
	    	Date datumCurrent = new Date();
	    	String datumFile = prop.getProperty(PROPNAME_WEBDAV_DATE);
		    try{
		    	Date datum = new SimpleDateFormat().parse(datumFile);
		    	datumend = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss").format(datum);
		    } catch (ParseException e) {
			    e.printStackTrace();
		    }
		    etWebDavExportDate.setText("Letzte Sicherung: " + datumend);
	    } 

	    createExportWebdavDialog.setContentView(WebDavExportView);
	    createExportWebdavDialog.show();

	    btExportWebdav.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mEditWebDavName = (EditText) WebDavExportView.findViewById(R.id.etWebdavName);
				mEditWebDavPasswort = (EditText) WebDavExportView.findViewById(R.id.etWebdavPasswort);
				mEditWebDavURL = (EditText) WebDavExportView.findViewById(R.id.etWebDavUrl);

				boolean error = false;
				// Prüfen, ob alle Felder ausgefüllt wurden.
				EditText[] fields = { mEditWebDavName, mEditWebDavPasswort, mEditWebDavURL };
				for (EditText editText : fields) {
					if ( editText.getText() == null || "".equals(editText.getText().toString()) ) {
						editText.setError("Text eingeben!");
						if (!error) editText.requestFocus();
						error = true;
					} else {
						editText.setError(null);
					}
				}

				// Save WebDAV settings and start the backup
				if (!error) {
					Calendar cal = Calendar.getInstance();  
					Date time = cal.getTime();
					DateFormat formatter = new SimpleDateFormat();
					FileOutputStream out = null;
					
					try{
						Properties properties = new Properties();
						properties.setProperty(PROPNAME_WEBDAV_USER, mEditWebDavName.getText().toString());
						properties.setProperty(PROPNAME_WEBDAV_URL, mEditWebDavURL.getText().toString());
						properties.setProperty(PROPNAME_WEBDAV_DATE, formatter.format(time));
						TextView etWebDavExportDate = (TextView) WebDavExportView.findViewById(R.id.textViewExportDatum);
					    etWebDavExportDate.setText("Letzte Sicherung: "+properties.getProperty(PROPNAME_WEBDAV_DATE));

						// Write Data
						File folder = AccountManager.getInstance().getAccountHome();
						File webdavFile = new File(folder, WEBDAV_PROPERTIES_FILENAME);

						out = new FileOutputStream(webdavFile);
						properties.store(out, "Mandatos property file. DO NOT EDIT!");

					}catch (FileNotFoundException e) {
					} catch (IOException e) {
						e.printStackTrace();
					} finally {
						if ( out!= null ){
							try{
								out.close();
							} catch(IOException ex){
								Log.w(TAG, "Could not close outputstream for properties file.");
							}
						}
					}
					startBackupWebDavTask();
				}
			}
		});
	    
	    btWebDavExportBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				createExportWebdavDialog.dismiss();
			}
		});
   }

	private void startBackupWebDavTask() {
		final String WebDavName = mEditWebDavName.getText().toString();
		final String WebDavPassowrt = mEditWebDavPasswort.getText().toString();
		final String WebDavURL = mEditWebDavURL.getText().toString();

		BackupRestoreHelper backupWebDavRestoreHelper = new BackupRestoreHelper();
		backupWebDavRestoreHelper.setWebDavListener(this);
		backupWebDavRestoreHelper.setWebDavEnvironment(WebDavName, WebDavPassowrt, WebDavURL);
		backupWebDavRestoreHelper.createBackup(ProfileManager.getInstance());
	}

	@Override
	public void onTaskBackupStarted() {
		progressDialog = new ProgressDialog(this);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setMessage("Profil wird gesichert...");
		progressDialog.setCanceledOnTouchOutside(true);
		progressDialog.show();
		
	}
	
	@Override
	public void onTaskBackupFinished() {
		if (progressDialog != null) progressDialog.dismiss();
		ErrorHelper.showAlertBox(this, "Profil exportiert", "Der Export wurde erfolgreich abgeschlossen.");
	}

	/*Change Password*/
	
	@SuppressLint("InflateParams")
	private void changeAppPassword(View v) {
		final Dialog changePasswordDialog = new Dialog(this, android.R.style.Theme_DeviceDefault_Light_NoActionBar_Fullscreen);
		changePasswordDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		LayoutInflater inflatorProfileConfiguration = (LayoutInflater) getSystemService( Context.LAYOUT_INFLATER_SERVICE);
		final View changePasswordView =  inflatorProfileConfiguration.inflate(R.layout.change_password_config, null);

		changePasswordDialog.setContentView(changePasswordView);
		changePasswordDialog.show();
		
		Button backPressed = (Button) changePasswordView.findViewById(R.id.btBack);
		Button savePressed = (Button) changePasswordView.findViewById(R.id.btSave);
		
		backPressed.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				changePasswordDialog.dismiss();
			}

		});
		
		savePressed.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				EditText etOldPassword = (EditText) changePasswordView.findViewById(R.id.etOldPassword);
				EditText etNewPassword = (EditText) changePasswordView.findViewById(R.id.etNewPassword);
				EditText etConfirmPassword = (EditText) changePasswordView.findViewById(R.id.etCofirmPassword);
				
				final String oldPassword = etOldPassword.getText().toString();
				final String newPassword = etNewPassword.getText().toString();
				final String confirmPassword = etConfirmPassword.getText().toString();
				
				final String mandatosPropFile = AccountManager.getInstance().getAccountHome() + "/" + ACCOUNT_PROPERTIES_FILENAME;
				Properties prop = new Properties();
				
				try{
					prop.load(new FileInputStream(mandatosPropFile));
					String propHashPassword = prop.getProperty(PROPNAME_PASSWORD);
					if (oldPassword.isEmpty() || !EncryptionUtil.validatePassword(oldPassword, propHashPassword))
					{
						ErrorHelper.showAlertBox(MainActivity.this, null,  getResources().getString(R.string.incorrect_old_password));						
					}
					else
					{
						if (newPassword.isEmpty() || oldPassword.equals(newPassword))
						{
							ErrorHelper.showAlertBox(MainActivity.this, null,  getResources().getString(R.string.same_old__new_password));	
						}
						else if(!newPassword.equals(confirmPassword))
						{
							ErrorHelper.showAlertBox(MainActivity.this, null,  getResources().getString(R.string.incorrect_new_confirm_password));
						}
						else
						{
							String newPasswordHash = EncryptionUtil.hashPassword(newPassword);
							EncryptionUtil.EncryptedAESKey encryptedAESKey =
							EncryptionUtil.encryptAESKey( AccountManager.getInstance().getAESKey(), newPassword );
							
							prop.setProperty( PROPNAME_PASSWORD, newPasswordHash );
							prop.setProperty( PROPNAME_KEY, Base64.encodeToString( encryptedAESKey.toByteArray(), Base64.DEFAULT ) );
							
							OutputStream out = new FileOutputStream(new File(mandatosPropFile));
							prop.store(out, "Mandatos property file. DO NOT EDIT!");
							
							ErrorHelper.showAlertBox(MainActivity.this, null, getResources().getString(R.string.password_changed));
							changePasswordDialog.dismiss();
						}
					}
					
				}catch (Exception e) {
					ErrorHelper.showAlertBox(MainActivity.this, null,  getResources().getString(R.string.properties_file_load_error));
				}
			}
		});
	}

	public class NotizChangeIconReceiver extends BroadcastReceiver {

		public static final String ICON_ID = "PDF File is donwloaded";

		@Override
		public void onReceive(Context context, Intent intent) {
			try{

				MenuItem selectedItem = globalMenuItem;
				if (selectedItem.toString().equals("Notizen")) {
					String IconNummer = intent.getExtras().getString("text");
					if (IconNummer != null){
						if (IconNummer.equals("1")){
							selectedItem.setIcon(getResources().getDrawable(R.drawable.sharedselfok));
						} else if (IconNummer.equals("2")){
							selectedItem.setIcon(getResources().getDrawable(R.drawable.sharedselfprogress));
						} else if (IconNummer.equals("3")){
							selectedItem.setIcon(getResources().getDrawable(R.drawable.sharedselferror));
						} else if (IconNummer.equals("4")){
							selectedItem.setIcon(getResources().getDrawable(R.drawable.sharedotherok));
						} else if (IconNummer.equals("5")){
							selectedItem.setIcon(getResources().getDrawable(R.drawable.haredotherprogress));
						} else if (IconNummer.equals("6")){
							selectedItem.setIcon(getResources().getDrawable(R.drawable.sharedothererror));
						}

					}
				}
			} catch (NullPointerException e) {
				e.printStackTrace();
			}
		}
	}

	private void actionFavoritOpenDocumentList(View v) {
		Display display = getWindowManager().getDefaultDisplay();
		@SuppressWarnings("unused")
		int D_width = display.getWidth();
		@SuppressWarnings("unused")
		int D_height = display.getHeight();
		final MasterDatabaseHelper mdh = AccountManager.getInstance()
				.getDatabaseHelper();

		final AlertDialog.Builder adb = new AlertDialog.Builder(this);
		final AlertDialog d = adb.create();
		d.show();

		LayoutInflater inflater = getLayoutInflater();
		d.setContentView(inflater.inflate(R.layout.select_favorit_document, null));

		showAllFavoritDocumentsSelector(d);

		TextView ordnernameTitle = (TextView) d
				.findViewById(R.id.tv_select_document_foldername_title);

		ImageView folderSelector = (ImageView) d
				.findViewById(R.id.list_image_select_document);

		WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
		lp.copyFrom(d.getWindow().getAttributes());
		lp.width = 650;
		lp.height = 1000;
		lp.gravity = Gravity.TOP | Gravity.RIGHT;
		lp.x = -10;
		lp.y = 100;
		lp.dimAmount = (float) 0.1;
		d.getWindow().setAttributes(lp);
		d.setCanceledOnTouchOutside(true);
		d.getWindow().addFlags( LayoutParams.FLAG_DIM_BEHIND | LayoutParams.FLAG_BLUR_BEHIND );

		String SEL_FAV_FOLDER_SELECTED = "SELECT name FROM favoritendirectories WHERE selected = 1;";
		Cursor cur_fav_folder = mdh.getRawData(SEL_FAV_FOLDER_SELECTED, null);
		if (cur_fav_folder.moveToFirst() && cur_fav_folder != null) {
			if (cur_fav_folder.getString(0).length() <= 19) {
				ordnernameTitle.setText(cur_fav_folder.getString(0));
			} else {
				ordnernameTitle.setText(cur_fav_folder.getString(0).substring(
						0, 17)
						+ "...");
			}
		}
		cur_fav_folder.close();

		folderSelector.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				d.dismiss();
				actionFavoritOpenFolderlist(v);
			}
		});
	}

	public void showAllFavoritDocumentsSelector(
			final AlertDialog favoritDocumentDialog) {

		mlvFavoritDocument = (ListView) favoritDocumentDialog
				.findViewById(R.id.list_select_favorit_document);
		mFavoritDocumentList = new ArrayList<String>();
		mFavoritDocumentListDiscription = new ArrayList<String>();
		mFavoritDocumentListPDFid = new ArrayList<String>();
		final MasterDatabaseHelper mdh = AccountManager.getInstance()
				.getDatabaseHelper();

		String SEL_FAV_FOLDER_SELECTED = "SELECT nr FROM favoritendirectories WHERE selected = 1;";
		Cursor cur_fav_folder = mdh.getRawData(SEL_FAV_FOLDER_SELECTED, null);
		if (cur_fav_folder.moveToFirst() && cur_fav_folder != null) {
			FavselectedFolder = cur_fav_folder.getString(0);
		}
		cur_fav_folder.close();

		String SEL_FAV_DOC = "SELECT sitzungName, documentName, timestamp, sitzungText,id FROM documents,favoritenfiles WHERE documents.id = favoritenfiles.identifier AND favoritenfiles.diridentifier = "
				+ FavselectedFolder + " ORDER BY favoritenfiles.nr asc;";
		Cursor cur_fa_doc_list = mdh.getRawData(SEL_FAV_DOC, null);

		if (cur_fa_doc_list.moveToFirst()) {
			do {
				mFavoritDocumentListPDFid.add(cur_fa_doc_list.getString(4));
				if ("N/A".equals(cur_fa_doc_list.getString(0))) {
					mFavoritDocumentList.add("" + cur_fa_doc_list.getString(1));
				}else{
					mFavoritDocumentList.add(cur_fa_doc_list.getString(0) + ": " + cur_fa_doc_list.getString(1));
				}

				String dbDatum =  cur_fa_doc_list.getString(2);
				String datum = dbDatum.substring(0, dbDatum.length() - 9);
				String[] segs = datum.split(Pattern.quote("-"));
				String datumDE = segs[2] + "." + segs[1] + "." + segs[0];

				if ("N/A".equals(cur_fa_doc_list.getString(3))) {
					mFavoritDocumentListDiscription.add("" + datumDE);
				}else{
					mFavoritDocumentListDiscription.add(datumDE + ": " + cur_fa_doc_list.getString(3));
				}
			} while (cur_fa_doc_list.moveToNext());
		}
		cur_fa_doc_list.close();

		mFavortDocumentAdapter = new SelectFavoritDocumentResultAdapter(
				this, mFavoritDocumentList, mFavoritDocumentListDiscription);
		if (Integer.parseInt(FavselectedFolder) > 2) {
			mlvFavoritDocument
					.setOnItemLongClickListener(new longItemClickedFavDocMain());
			mLocalOnClickListenerDoc = new LocalOnClickListenerDeleteFavDocMain();
		}
		mlvFavoritDocument.setAdapter(mFavortDocumentAdapter);
		mlvFavoritDocument.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				String PDFnr = mFavoritDocumentListPDFid.get(arg2);
				String pdfDocName = PDFnr + ".pdf";
				startActivityPDFActivity(pdfDocName);
			}
		});
	}

	@SuppressLint("InflateParams")
	private void actionFavoritOpenFolderlist(View v) {
		Display display = getWindowManager().getDefaultDisplay();
		@SuppressWarnings("unused")
		int D_width = display.getWidth();
		@SuppressWarnings("unused")
		int D_height = display.getHeight();

		final AlertDialog.Builder adb = new AlertDialog.Builder(this);
		final AlertDialog d = adb.create();
		d.show();

		LayoutInflater inflater = getLayoutInflater();
		d.setContentView(inflater.inflate(R.layout.select_favorit_folder, null));
		d.setCanceledOnTouchOutside(true);
	
		showAllFavoritFoldersSelector(d);

		TextView backToFavoritDocumentSelector = (TextView) d
				.findViewById(R.id.tv_select_folder_zurueck);
		backToFavoritDocumentSelector.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				d.dismiss();
				actionFavoritOpenDocumentList(v);
			}
		});

		TextView selectFavoritCreatFolder = (TextView) d
				.findViewById(R.id.tvselect_favorit_creat_folder);
		selectFavoritCreatFolder.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				d.dismiss();
				AlertDialog.Builder adb = new AlertDialog.Builder(mContext);
				AlertDialog g = adb.create();
				g.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
				g.show();
				g.setCanceledOnTouchOutside(true);
				// let the dialog take focus and show the soft keyboard
				g.getWindow().clearFlags(
						LayoutParams.FLAG_NOT_FOCUSABLE
								| LayoutParams.FLAG_ALT_FOCUSABLE_IM);

				Display display = getWindowManager().getDefaultDisplay();
				@SuppressWarnings("unused")
				int D_width = display.getWidth();
				@SuppressWarnings("unused")
				int D_height = display.getHeight();
				g.setContentView(inflater.inflate(R.layout.add_favorit_creat_folder, null));

				WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
				lp.copyFrom(g.getWindow().getAttributes());
				lp.width = 650;
				lp.height = 1000;
				lp.gravity = Gravity.TOP | Gravity.RIGHT;
				lp.x = -10;
				lp.y = 100;
				lp.dimAmount = (float) 0.1;
				g.getWindow().setAttributes(lp);

				TextView favoritBack = (TextView) g
						.findViewById(R.id.tvadd_favorit_zurueck);
				TextView favoritCreatFolder = (TextView) g
						.findViewById(R.id.tvadd_favorit_sichern);
				final EditText etFolderName = (EditText) g
						.findViewById(R.id.etadd_favorit_creat_folder_name);
				final EditText etFolderDescription = (EditText) g
						.findViewById(R.id.etadd_favort_creat_folder_description);

				favoritCreatFolder.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						final MasterDatabaseHelper mdh = AccountManager
								.getInstance().getDatabaseHelper();

						Integer hoechstenummer = 0;
						String SEL_FAV_HOECHSTE_NUMMER = "SELECT nr FROM favoritendirectories ORDER BY nr asc;";
						Cursor cur_fav_nr = mdh.getRawData(SEL_FAV_HOECHSTE_NUMMER,
								null);
						if (cur_fav_nr.moveToFirst()) {
							do {
								hoechstenummer = cur_fav_nr.getInt(0) + 1;
							} while (cur_fav_nr.moveToNext());
						}
						cur_fav_nr.close();

						String INS_FAVFOLDERLISTE_PERSON_ORDNER = "INSERT INTO favoritendirectories (nr,name,description,selected)VALUES('"
								+ hoechstenummer
								+ "',"
								+ DatabaseUtils.sqlEscapeString(etFolderName.getText().toString())
								+ ","
								+ DatabaseUtils.sqlEscapeString(etFolderDescription.getText().toString())
								+ ",'0');";
						mdh.executeSql(INS_FAVFOLDERLISTE_PERSON_ORDNER);
						g.dismiss();
						actionFavoritOpenFolderlist(v);
					}
				});

				favoritBack.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						g.dismiss();
						actionFavoritOpenFolderlist(v);
					}
				});
			}
		});

		WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
		lp.copyFrom(d.getWindow().getAttributes());
		lp.width = 650;
		lp.height = 1000;
		lp.gravity = Gravity.TOP | Gravity.RIGHT;
		lp.x = -10;
		lp.y = 100;
		lp.dimAmount = (float) 0.1;
		d.getWindow().setAttributes(lp);
		d.getWindow().addFlags( LayoutParams.FLAG_DIM_BEHIND | LayoutParams.FLAG_BLUR_BEHIND );
	}

	public void showAllFavoritFoldersSelector(final AlertDialog myFavoroitFolderView) {
		mlvFavoritFolder = (ListView) myFavoroitFolderView.findViewById(R.id.list_select_favorit_folderlist_folder);
		mFavoritFolderList = new ArrayList<String>();
		mFavoritFolderListDiscription = new ArrayList<String>();
		final MasterDatabaseHelper mdh = AccountManager.getInstance().getDatabaseHelper();
		String SEL_FAV_FOLDER = "SELECT name,description FROM favoritendirectories ORDER BY nr asc;";
		Cursor cur_fav_folder = mdh.getRawData(SEL_FAV_FOLDER, null);
		if (cur_fav_folder.moveToFirst()) {
			do {
				mFavoritFolderListDiscription.add(cur_fav_folder.getString(1));
				mFavoritFolderList.add(cur_fav_folder.getString(0));
			} while (cur_fav_folder.moveToNext());
		}
		cur_fav_folder.close();
		mFavortFolderAdapter = new SelectFavoritFolderResultAdapter(MainActivity.this, mFavoritFolderList, mFavoritFolderListDiscription);
		mlvFavoritFolder.setOnItemLongClickListener(new longItemClickedFavFolderMain());
		mLocalOnClickListener = new LocalOnClickListenerDeleteFavFolderMain();
		mlvFavoritFolder.setAdapter(mFavortFolderAdapter);
		mlvFavoritFolder.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				myFavoroitFolderView.dismiss();
				String UPD_FAVORIT_FOLDER_SELECTED_NR_OLD = "UPDATE favoritendirectories SET selected = 0 WHERE selected = 1;";
				mdh.executeSql(UPD_FAVORIT_FOLDER_SELECTED_NR_OLD);
				String UPD_FAVORIT_FOLDER_SELECTED_NR = "UPDATE favoritendirectories SET selected = 1 WHERE nr = " + arg2 + ";";
				mdh.executeSql(UPD_FAVORIT_FOLDER_SELECTED_NR);
				View v = new View(mContext);
				actionFavoritOpenDocumentList(v);
			}
		});
	}

	public class LocalOnClickListenerDeleteFavDocMain implements
			View.OnClickListener {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.delete_fav_doc:
				final MasterDatabaseHelper mdh = AccountManager.getInstance()
						.getDatabaseHelper();
				String PDFid = mFavoritDocumentListPDFid.remove(mLongClickedPosition);
				
				mFavortDocumentAdapter.remove(mLongClickedPosition);
				mFavortDocumentAdapter.notifyDataSetChanged();
				mlvFavoritDocument.getChildAt(mCurrPosition)
						.findViewById(R.id.delete_fav_doc)
						.setVisibility(View.GONE);
				String DEL_FAVORIT_DOC_SELECTED = "DELETE FROM favoritenfiles WHERE identifier = ? AND diridentifier = ?;";
				mdh.getWritableDatabase().execSQL(DEL_FAVORIT_DOC_SELECTED, new Object[] { PDFid, FavselectedFolder });
				break;
			}
		}
	}

	public class longItemClickedFavDocMain implements
			OnItemLongClickListener {
		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view,
				final int position, long id) {
			mLongClickedPosition = position;
			int first = parent.getFirstVisiblePosition();
			int last = parent.getLastVisiblePosition();
			for (int i = first; i <= last; i++) {
				Log.d(TAG, "onItemLongClick" + i);
				if (i == position) {
					mlvFavoritDocument.getChildAt(i - first)
							.findViewById(R.id.delete_fav_doc)
							.setVisibility(View.VISIBLE);
					mlvFavoritDocument.getChildAt(i - first)
							.findViewById(R.id.delete_fav_doc)
							.setOnClickListener(mLocalOnClickListenerDoc);
					mCurrPosition = i - first;

					if ((position == last)) {
						mlvFavoritDocument.post(new Runnable() {
							@Override
							public void run() {
								mlvFavoritDocument
										.smoothScrollToPosition(position);
							}
						});
					}

				} else {
					mlvFavoritDocument.getChildAt(i - first)
							.findViewById(R.id.delete_fav_doc)
							.setVisibility(View.GONE);
					// hide delete button
				}
			}
			return true;
		}
	}

	public class longItemClickedFavFolderMain implements
			OnItemLongClickListener {
		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view,
				final int position, long id) {
			mLongClickedPosition = position;
			int first = parent.getFirstVisiblePosition();
			int last = parent.getLastVisiblePosition();
			for (int i = first; i <= last; i++) {
				Log.d(TAG, "onItemLongClick" + i);
				if (i == position && position > 2) {
					mlvFavoritFolder.getChildAt(i - first)
							.findViewById(R.id.delete_fav_folder)
							.setVisibility(View.VISIBLE);
					mlvFavoritFolder.getChildAt(i - first)
							.findViewById(R.id.delete_fav_folder)
							.setOnClickListener(mLocalOnClickListener);
					mCurrPosition = i - first;

					if ((position == last)) {
						mlvFavoritFolder.post(new Runnable() {
							@Override
							public void run() {
								mlvFavoritFolder
										.smoothScrollToPosition(position);
							}
						});
					}

				} else {
					mlvFavoritFolder.getChildAt(i - first)
							.findViewById(R.id.delete_fav_folder)
							.setVisibility(View.GONE);
					// hide delete button
				}
			}
			return true;
		}
	}

	public class LocalOnClickListenerDeleteFavFolderMain implements
			View.OnClickListener {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.delete_fav_folder:
				final MasterDatabaseHelper mdh = AccountManager.getInstance()
						.getDatabaseHelper();
				String DEL_FAVORIT_FOLDER_SELECTED = "DELETE FROM favoritendirectories WHERE nr = "
						+ mLongClickedPosition + ";";
				mdh.executeSql(DEL_FAVORIT_FOLDER_SELECTED);
				String DEL_FAVORIT_DOCS_SELECTED = "DELETE FROM favoritenfiles WHERE diridentifier = "
						+ mLongClickedPosition + ";";
				mdh.executeSql(DEL_FAVORIT_DOCS_SELECTED);
				String UPD_NR_FAV_FOLDER = "UPDATE favoritendirectories SET nr = nr - 1 WHERE nr > "
						+ mLongClickedPosition + ";";
				mdh.executeSql(UPD_NR_FAV_FOLDER);
				String UPD_NR_FAV_DOC_FOLDER = "UPDATE favoritenfiles SET diridentifier = diridentifier - 1 WHERE diridentifier > "
						+ mLongClickedPosition + ";";
				mdh.executeSql(UPD_NR_FAV_DOC_FOLDER);
				String UPD_SELECTOR_FAV_DOC_FOLDER = "UPDATE favoritendirectories SET selected = 1 WHERE nr = "
						+ mLongClickedPosition + " - 1;";
				mdh.executeSql(UPD_SELECTOR_FAV_DOC_FOLDER);
				mFavortFolderAdapter.remove(mLongClickedPosition);
				mFavortFolderAdapter.notifyDataSetChanged();
				break;
			}
		}
	}

	@SuppressLint("InflateParams")
	@SuppressWarnings("deprecation")
	private void actionNotizenMainMy(View v,MenuItem item) {
		Display display = getWindowManager().getDefaultDisplay();
		@SuppressWarnings("unused")
		int D_width = display.getWidth();
		@SuppressWarnings("unused")
		int D_height = display.getHeight();

		AlertDialog.Builder adb = new AlertDialog.Builder(this);
		final AlertDialog d = adb.create();
		d.show();

		LayoutInflater inflater = getLayoutInflater();
		d.setContentView(inflater.inflate(R.layout.notizen_main_my, null));

		actionNotizenMainMyListSelectorPerson(d);

		personImage = (ImageView) d.findViewById(R.id.notizen_main_my_person_imageView);
		gruppeImage = (ImageView) d.findViewById(R.id.notizen_main_my_gruppe_imageView);
		gruppePersonImage = (ImageView) d.findViewById(R.id.notizen_main_my_person_gruppe_imageView);
		personText = (TextView) d.findViewById(R.id.notizen_main_my_tv_person);
		gruppeText = (TextView) d.findViewById(R.id.notizen_main_my_tv_gruppe);
		gruppePersonText = (TextView) d.findViewById(R.id.notizen_main_my_tv_person_gruppe);

		Drawable myIcon = getResources().getDrawable(R.drawable.person32x32);
		ColorFilter filter = new LightingColorFilter(Color.BLUE, Color.BLUE);
		myIcon.setColorFilter(filter);
		personText.setTextColor(Color.BLUE);

		WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
		lp.copyFrom(d.getWindow().getAttributes());
		lp.width = 750;
		lp.height = 1100;
		lp.gravity = Gravity.TOP | Gravity.RIGHT;
		lp.x = -10;
		lp.y = 100;
		lp.dimAmount = (float) 0.1;
		d.getWindow().setAttributes(lp);
		d.setCanceledOnTouchOutside(true);
		d.getWindow().addFlags( LayoutParams.FLAG_DIM_BEHIND | LayoutParams.FLAG_BLUR_BEHIND );

		personImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				changeColorIconsText("1");
				actionNotizenMainMyListSelectorPerson(d);
			}
		});
		gruppeImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				changeColorIconsText("2");
				actionNotizenMainMyListSelectorGruppe(d);
			}
		});
		gruppePersonImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				changeColorIconsText("3");
				actionNotizenMainMyListSelectorPersonGruppe(d);
			}
		});
	}

	public void actionNotizenMainMyListSelectorPerson(final AlertDialog notizenDialog) {

		uploadNotizen();
		downloadNotizen();

		mlvNotizenMainMyDocument = (ListView) notizenDialog
				.findViewById(R.id.notizen_main_my_list);

		mNotizenMainMyDocumentList = new ArrayList<String>();
		mNotizenMainMyDocumentListDiscription = new ArrayList<String>();
		mNotizenMainMyDocumentListPDFid = new ArrayList<String>();
		registerNotizenSQL = "1";
		sqlNotizenMain();
		mNotizenMainMyDocumentAdapter = new NotizenMainMyDocumentResultAdapter(
				this, mNotizenMainMyDocumentList,
				mNotizenMainMyDocumentListDiscription);
		mlvNotizenMainMyDocument.setAdapter(mNotizenMainMyDocumentAdapter);
		mlvNotizenMainMyDocument.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				String PDFnr = mNotizenMainMyDocumentListPDFid.get(arg2);
				String pdfDocName =  PDFnr + ".pdf";
				startActivityPDFActivity(pdfDocName);
			}
		});
	}

	public void actionNotizenMainMyListSelectorGruppe(final AlertDialog notizenDialog) {

		uploadNotizen();
		downloadNotizen();

		mlvNotizenMainMyDocument = (ListView) notizenDialog
				.findViewById(R.id.notizen_main_my_list);

		mNotizenMainMyDocumentList = new ArrayList<String>();
		mNotizenMainMyDocumentListDiscription = new ArrayList<String>();
		mNotizenMainMyDocumentListPDFid = new ArrayList<String>();
		registerNotizenSQL = "2";
		sqlNotizenMain();
		mNotizenMainMyDocumentAdapter = new NotizenMainMyDocumentResultAdapter(
				this, mNotizenMainMyDocumentList,
				mNotizenMainMyDocumentListDiscription);
		mlvNotizenMainMyDocument.setAdapter(mNotizenMainMyDocumentAdapter);
		mlvNotizenMainMyDocument.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				String PDFnr = mNotizenMainMyDocumentListPDFid.get(arg2);
				String pdfDocName =  PDFnr + ".pdf";
				startActivityPDFActivity(pdfDocName);
			}
		});
	}

	public void actionNotizenMainMyListSelectorPersonGruppe(final AlertDialog notizenDialog) {

		uploadNotizen();
		downloadNotizen();

		mlvNotizenMainMyDocument = (ListView) notizenDialog
				.findViewById(R.id.notizen_main_my_list);

		mNotizenMainMyDocumentList = new ArrayList<String>();
		mNotizenMainMyDocumentListDiscription = new ArrayList<String>();
		mNotizenMainMyDocumentListPDFid = new ArrayList<String>();
		registerNotizenSQL = "3";
		sqlNotizenMainPersonGruppe();
		mNotizenMainMyDocumentAdapter = new NotizenMainMyDocumentResultAdapter(this, mNotizenMainMyDocumentList, mNotizenMainMyDocumentListDiscription);
		mlvNotizenMainMyDocument.setAdapter(mNotizenMainMyDocumentAdapter);
		mlvNotizenMainMyDocument.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				String PDFnr = mNotizenMainMyDocumentListPDFid.get(arg2);
				String pdfDocName =  PDFnr + ".pdf";
				startActivityPDFActivity(pdfDocName);
			}
		});
	}

	/** Change the Color of the Icons and Text **/
	public void changeColorIconsText(String nummerIcon){
		if(nummerIcon.equals("1")){
			personImage.setColorFilter(Color.BLUE);
			personText.setTextColor(Color.BLUE);
			gruppeText.setTextColor(Color.GRAY);
			gruppeImage.setColorFilter(Color.GRAY);
			gruppePersonImage.setColorFilter(Color.GRAY);
			gruppePersonText.setTextColor(Color.GRAY);
		} else if(nummerIcon.equals("2")){
			personImage.setColorFilter(Color.GRAY);
			personText.setTextColor(Color.GRAY);
			gruppeText.setTextColor(Color.BLUE);
			gruppeImage.setColorFilter(Color.BLUE);
			gruppePersonImage.setColorFilter(Color.GRAY);
			gruppePersonText.setTextColor(Color.GRAY);
		} else if(nummerIcon.equals("3")){
			personImage.setColorFilter(Color.GRAY);
			personText.setTextColor(Color.GRAY);
			gruppeText.setTextColor(Color.GRAY);
			gruppeImage.setColorFilter(Color.GRAY);
			gruppePersonImage.setColorFilter(Color.BLUE);
			gruppePersonText.setTextColor(Color.BLUE);
		}
	}

	/** Show the Notizen to the User **/
	public void sqlNotizenMain (){
		final MasterDatabaseHelper mdh = AccountManager.getInstance().getDatabaseHelper();
		String SEL_NOTIZEN_DOC = "SELECT DISTINCT sitzungName, documentName, timestamp, sitzungText,id FROM documents,notizen WHERE documents.id = notizen.documentid AND notizen.herkunft = " +registerNotizenSQL + " ORDER BY notizen.speicherdatum desc;";
		Cursor cur_notiz_doc_list = mdh.getRawData(SEL_NOTIZEN_DOC, null);

		if (cur_notiz_doc_list.moveToFirst()) {
			do {
				mNotizenMainMyDocumentListPDFid.add(cur_notiz_doc_list.getString(4));
				if ("N/A".equals(cur_notiz_doc_list.getString(0))) {
					mNotizenMainMyDocumentList.add("" + cur_notiz_doc_list.getString(1));	
				} else {
					mNotizenMainMyDocumentList.add(cur_notiz_doc_list.getString(0) + ": " + cur_notiz_doc_list.getString(1));		
				}
				String dbDatum =  cur_notiz_doc_list.getString(2);
				String datum = dbDatum.substring(0, dbDatum.length() - 9);
				String[] segs = datum.split(Pattern.quote("-"));
				String datumDE = segs[2] + "." + segs[1] + "." + segs[0];

				if ("N/A".equals(cur_notiz_doc_list.getString(3))) {
					mNotizenMainMyDocumentListDiscription.add("" + datumDE);
				} else {
					mNotizenMainMyDocumentListDiscription.add(datumDE + ": " + cur_notiz_doc_list.getString(3));
				}	
			} while (cur_notiz_doc_list.moveToNext());
		} 
		cur_notiz_doc_list.close();
	}

	/** Show the Notizen for persons and groups **/
	public void sqlNotizenMainPersonGruppe (){
		final MasterDatabaseHelper mdh = AccountManager.getInstance().getDatabaseHelper();
		String SEL_NOTIZEN_DOC = "SELECT DISTINCT sitzungName, documentName, timestamp, sitzungText,id FROM documents,notizen WHERE documents.id = notizen.documentid AND notizen.herkunft = " +registerNotizenSQL + " ORDER BY notizen.speicherdatum desc;";
		Cursor cur_notiz_doc_list = mdh.getRawData(SEL_NOTIZEN_DOC, null);

		if (cur_notiz_doc_list.moveToFirst()) {
			do {
				mNotizenMainMyDocumentListPDFid.add(cur_notiz_doc_list.getString(4));
				if ("N/A".equals(cur_notiz_doc_list.getString(0))) {
					mNotizenMainMyDocumentList.add("" + cur_notiz_doc_list.getString(1));	
				} else {
					mNotizenMainMyDocumentList.add(cur_notiz_doc_list.getString(0) + ": " + cur_notiz_doc_list.getString(1));		
				}
				String dbDatum =  cur_notiz_doc_list.getString(2);
				String datum = dbDatum.substring(0, dbDatum.length() - 9);
				String[] segs = datum.split(Pattern.quote("-"));
				String datumDE = segs[2] + "." + segs[1] + "." + segs[0];

				if ("N/A".equals(cur_notiz_doc_list.getString(3))) {
					mNotizenMainMyDocumentListDiscription.add("" + datumDE);
				} else {
					mNotizenMainMyDocumentListDiscription.add(datumDE + ": " + cur_notiz_doc_list.getString(3));
				}	
			} while (cur_notiz_doc_list.moveToNext());
		} 
		cur_notiz_doc_list.close();
	}

	/** Download the Notizen from Webserver **/
	public void downloadNotizen (){
		final MasterDatabaseHelper mdh = AccountManager.getInstance().getDatabaseHelper();
		String SEL_NOTIZEN_DOWNLOAD = "SELECT abfragedatum, externkey FROM notizen ORDER BY abfragedatum desc;";
		Cursor cur_notiz_download_doc = mdh.getRawData(SEL_NOTIZEN_DOWNLOAD, null);

		String nnwtime = "19700101000000000";
		String smcknnnr = "0";

		String testUrl;
		if (cur_notiz_download_doc.moveToFirst()) {
			if (cur_notiz_download_doc.getString(0).equals("0")){
				nnwtime = "19700101000000000";
			}else {
				nnwtime = cur_notiz_download_doc.getString(0);
			}
			smcknnnr = cur_notiz_download_doc.getString(1);
		} 
		cur_notiz_download_doc.close();

		testUrl = "smcknnnr_gt="+smcknnnr+"&smcznnwtime="+nnwtime;

		Intent intent = new Intent (mContext, NotizenXmlDownloadService.class);
		intent.putExtra("datum", nnwtime);
		intent.putExtra("testurl",testUrl);

		mContext.startService(intent);
	}

	/** Upload the Notizen to Webserver **/
	public void uploadNotizen (){
		final MasterDatabaseHelper mdh = AccountManager.getInstance().getDatabaseHelper();
		String SEL_NOTIZEN_UPLOAD_DOC = "SELECT documentid,herkunft,externkey,text,speicherdatum FROM notizen WHERE gesendet = 0;";
		Cursor cur_notiz_upload_doc_list = mdh.getRawData(SEL_NOTIZEN_UPLOAD_DOC, null);

		String testUrl;
		if (cur_notiz_upload_doc_list.moveToFirst()) {
			do {

				String herkunft = cur_notiz_upload_doc_list.getString(1);
				String wwwstatus = "0";
				if (herkunft.equals("1")) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.putExtra("text", "4");
					broadcastIntent.setAction(NotizChangeIconReceiver.ICON_ID);
					sendBroadcast(broadcastIntent);
					wwwstatus = "8";
				} else if (herkunft.equals("2")){
					Intent broadcastIntent = new Intent();
					broadcastIntent.putExtra("text", "6");
					broadcastIntent.setAction(NotizChangeIconReceiver.ICON_ID);
					sendBroadcast(broadcastIntent);
					wwwstatus = "4";
				}

				sUnndonr = cur_notiz_upload_doc_list.getString(0);
				sUnnwww = wwwstatus;
				sUnnnr = cur_notiz_upload_doc_list.getString(2);
				sUnntext = cur_notiz_upload_doc_list.getString(3);
				sUnnutime = cur_notiz_upload_doc_list.getString(4);

				testUrl = "nnp01.";

				Intent intent = new Intent (mContext, NotizenXmlUploadService.class);
				intent.putExtra("testurl",testUrl);
				intent.putExtra("nndonr", sUnndonr);
				intent.putExtra("nnwww", sUnnwww);
				intent.putExtra("nnnr", sUnnnr);
				intent.putExtra("nntext", sUnntext);
				intent.putExtra("nnutime", sUnnutime);

				mContext.startService(intent);
			} while (cur_notiz_upload_doc_list.moveToNext());
		} 
		cur_notiz_upload_doc_list.close();
	}
}
