/*
 * Manages the app's active profile as one shared singleton. createProfile makes a profile
 * directory with its own SQLite database, seeds its tables and records the profile in the master
 * database. openProfile, reached directly or through activateLastProfile, loads the profile row,
 * builds the base URL, attaches the profile database as MandatosDB and starts cleanup services.
 * readDecrypted, saveEncrypted and updateProfile rely on the mProfileHome and mProfileName that
 * openProfile sets. A background task fetches an integer print/mail permission value into a field
 * that getPrintMailPermissions and the main menu read.
 */
package de.belnefen.android.mandatos.profile;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.util.Log;
import android.view.Menu;

import de.belnefen.android.mandatos.MainActivity;
import de.belnefen.android.mandatos.Mandatos;
import de.belnefen.android.mandatos.account.AccountManager;
import de.belnefen.android.mandatos.database.MandatosDatabaseHelper;
import de.belnefen.android.mandatos.database.MasterDatabaseHelper;
import de.belnefen.android.mandatos.database.Profile;
import de.belnefen.android.mandatos.service.ClearAppDataService;
import de.belnefen.android.mandatos.service.DeleteTempFilesService;
import de.belnefen.android.mandatos.util.AndroidUtil;
import de.belnefen.android.mandatos.util.EncryptionUtil;
import de.belnefen.android.mandatos.util.HttpClientUtil;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;

/**
 * Silences the lint warning for SimpleDateFormat built without an explicit Locale, as done in
 * createProfile, openProfile and both cleanup methods.
 */
@SuppressLint("SimpleDateFormat")
public class ProfileManager {
	private static final String TAG = ProfileManager.class.getSimpleName();

	public static final String PROFILE_DATABASE_FILENAME = "mandatos.db";

	/**
	 * Created eagerly, so every caller of getInstance shares the same profile fields.
	 */
	private final static ProfileManager instance = new ProfileManager();
	private File mProfileHome;
	/**
	 * Holds the base URL despite its name: the profile URL with a trailing slash, or the bundled
	 * error page when offline. It is null until a profile is created or opened, and createProfile
	 * treats null as "no active profile".
	 */
	private String mCurrentProfile;
	private String mProfileName;
	private String mExtension;
	private String mUsername;
	private String mPassword;
	/**
	 * Set from the server's reply; reset to 0 when the URL is malformed or the request or parse
	 * fails.
	 */
	private int mPrintMailPermissions = 0;
	private Menu menu;

	private boolean mSavePassword;
	
	/**
	 * Set by openProfile and used there to start services; it is null before the first openProfile
	 * call.
	 */
	private Context mContext;

	public static ProfileManager getInstance() {
		return instance;
	}

	// Doubles single quotes so the value can be embedded in an SQL string literal
	private static String escapeSql(String value) {
		// Example: O'Brien becomes O''Brien; null passes through as null.
		return value == null ? null : value.replace("'", "''");
	}

	/**
	 * Steps run in a fixed order: directory, profile database, master row, and then, only if no
	 * profile is active yet, making the new one current. A failure after the directory exists
	 * leaves the directory in place.
	 */
	public void createProfile(Context context, String profileName, String sessionNetUrl, String extension,
			boolean saveCredentials) throws ProfileExistsException, CreateProfileFailedException {
		File profileHome = null;
		// Create profileHome
		try {
			// Any exception while building the path is logged and rethrown wrapped in
			// CreateProfileFailedException.
			profileHome = new File(AccountManager.getInstance().getAccountHome(), profileName);
		} catch (Exception e) {
			Log.i(TAG, "Could not create profileHome: \"" + profileName + "\"!");
			throw new CreateProfileFailedException("Could not create profileHome: \"" + profileName + "\"!", e);
		}

		// mkdirs returns false both when the directory already exists and when it cannot be
		// created; both cases are reported as ProfileExistsException.
		if (!profileHome.mkdirs()) {
			throw new ProfileExistsException("The profile \"" + profileName + "\" does already exist!");
		}
		File dbFile;
		// Create profile database
		try {
			dbFile = new File(profileHome, PROFILE_DATABASE_FILENAME);
			// The helper is opened on the new file before any table is created in it.
			MandatosDatabaseHelper mandatosDatabaseHelper = new MandatosDatabaseHelper(context, dbFile.toString());
			mandatosDatabaseHelper.open();

			Log.i(TAG, "Mandatos database successfully created.");

			final String CRE_TABLE_NOTIZEN = "CREATE TABLE \"notizen\" (documentid BIGINT DEFAULT (0), "
					+ "benutzername STRING (200) DEFAULT Unbekannt, text BLOB DEFAULT ('kein Text'), "
					+ "speicherdatum BIGINT DEFAULT (0), abfragedatum BIGINT DEFAULT (19700101000000), "
					+ "lesedatum BIGINT DEFAULT (0), herkunft INT DEFAULT (0), externkey BIGINT DEFAULT (0), "
					+ "gesendet INT DEFAULT (0), penr BIGINT DEFAULT (0));";
			mandatosDatabaseHelper.executeSql(CRE_TABLE_NOTIZEN);

			final String CRE_TABLE_LESELISTE = " CREATE TABLE \"leseliste\" (nr SMALLINT NOT NULL DEFAULT 0, "
					+ "identifier INTEGER, fallbackname TEXT NOT NULL DEFAULT Dateibeschreibung);";

			mandatosDatabaseHelper.executeSql(CRE_TABLE_LESELISTE);

			final String CRE_TABLE_FAVFOLDERLISTE = " CREATE TABLE \"favoritendirectories\" (nr INTEGER NOT NULL DEFAULT 0, "
					+ "name VARCHAR NOT NULL DEFAULT 'Verzeichnisname', description TEXT, selected BOOLEAN NOT NULL DEFAULT 0);";

			mandatosDatabaseHelper.executeSql(CRE_TABLE_FAVFOLDERLISTE);

			final String CRE_TABLE_FAVDOCUMENTLIST = " CREATE TABLE \"favoritenfiles\" (nr INTEGER NOT NULL DEFAULT 0, "
					+ "identifier INTEGER NOT NULL DEFAULT 0, diridentifier INTEGER NOT NULL DEFAULT 0, fallbackname TEXT NOT NULL DEFAULT 'Dateibeschreibung');";

			mandatosDatabaseHelper.executeSql(CRE_TABLE_FAVDOCUMENTLIST);

			// Three folder rows are seeded with nr 0, 1 and 2; only nr 0 has selected = 1, so the
			// personal folder starts out selected.
			final String INS_FAVFOLDERLISTE_PERSON_ORDNER = "INSERT INTO favoritendirectories "
					+ "(nr,name,description,selected)VALUES('0','Persönliche Dokumente',' ','1');";

			mandatosDatabaseHelper.executeSql(INS_FAVFOLDERLISTE_PERSON_ORDNER);

			final String INS_FAVFOLDERLISTE_MANDANT_ORDNER = "INSERT INTO favoritendirectories "
					+ "(nr,name,description,selected)VALUES('1','Mandanten Dokumente',' ','0');";

			mandatosDatabaseHelper.executeSql(INS_FAVFOLDERLISTE_MANDANT_ORDNER);

			final String INS_FAVFOLDERLISTE_GREMIEN_ORDNER = "INSERT INTO favoritendirectories "
					+ "(nr,name,description,selected)VALUES('2','Gremien Dokumente',' ','0');";

			mandatosDatabaseHelper.executeSql(INS_FAVFOLDERLISTE_GREMIEN_ORDNER);

			// The helper is closed before the same file is attached to the master connection
			// below.
			mandatosDatabaseHelper.close();
		} catch (Exception e) {
			Log.e(TAG, "Could not create mandatos database for profile : \"" + profileName + "\"!");
			throw new CreateProfileFailedException("Could not create mandatos database for profile : \"" + profileName
					+ "\"!", e);
		}

		// Store profile data in master database
		MasterDatabaseHelper mdh = AccountManager.getInstance().getDatabaseHelper();
		// Timestamps use the pattern yyyy-MM-dd HH:mm:ss in the device's default time zone, the
		// same format openProfile writes to lastactive.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String lastActive = sdf.format(Calendar.getInstance().getTime());

		Profile profile = new Profile(profileName, sessionNetUrl, extension, null, null, lastActive, saveCredentials);
		// The master row is written for every new profile, whether or not it becomes the current
		// one.
		mdh.persist(profile);

		// If a profile is already active, the new profile is only stored, and the current state
		// stays unchanged.
		if (mCurrentProfile == null) {
			
			// The alias MandatosDB lets the master connection query the profile tables, for
			// example MandatosDB.documents.
			mdh.executeSql("ATTACH DATABASE '" + escapeSql(dbFile.toString()) + "' AS MandatosDB");
			mProfileHome=profileHome;
			mProfileName = profileName;
			mExtension=extension;
			mSavePassword=saveCredentials;
			if (AndroidUtil.checkConnectivity(context)) {

				// Normalizes the URL so that file names can be appended: a/b becomes a/b/, and
				// a/b/ stays unchanged.
				if (!sessionNetUrl.endsWith("/"))
					mCurrentProfile = sessionNetUrl + "/";
				else
					mCurrentProfile = sessionNetUrl;
			} else
			{
				// Without connectivity, the base URL points at a page bundled in the app's assets.
				mCurrentProfile = "file:///android_asset/SiteError.html";
			}
			final String INS_ACTIVE_PROFILE_APPS = " INSERT INTO apps "
					+ " (lastactiveprofile, profiledirectory) " + " VALUES ('" + escapeSql(mProfileName) + "','"
					+ escapeSql(mProfileHome.toString()) + "');";

			// apps holds the one last active profile, which activateLastProfile reads
			mdh.executeSql("DELETE FROM apps;");
			// The delete runs first, so apps never holds more than this one row.
			mdh.executeSql(INS_ACTIVE_PROFILE_APPS);

		}
	}
	
	/**
	 * Switches the shared state to profileName. It resets the in-memory credentials when the
	 * profile changes, loads the profile row and sets the base URL, and starts the permission
	 * fetch. It then raises the master schema version, stamps lastactive, re-attaches MandatosDB
	 * and starts cleanup, which must follow the attach because its queries read MandatosDB.
	 */
	public void openProfile(Context context, String profileName) {
		mContext=context;
		MasterDatabaseHelper mdh = AccountManager.getInstance().getDatabaseHelper();
		if (!new File(AccountManager.getInstance().getAccountHome(), profileName).equals(mProfileHome)) {
			// the SessionNet credentials of the profile open before are not used for another profile
			mUsername = null;
			mPassword = null;
		}
		mProfileHome = new File(AccountManager.getInstance().getAccountHome(), profileName);
		mProfileName = profileName;
		Log.i(TAG, "Current Profile is :" + mProfileHome);
	
		final String selectQuery = "SELECT url, extension, onlineuser, onlinepwd, savepassword FROM profiles WHERE name = ?;";
		// This lookup binds the name as a parameter, so no escaping is needed.
		Cursor cursor = mdh.getRawData(selectQuery, new String[] { profileName });
		// If no profile row matches, mExtension and mCurrentProfile keep their previous values, but
		// the home directory and name still switch to the new profile.
		if (cursor.moveToFirst()) {
			String sessionNetUrl = cursor.getString(0);
			mExtension = cursor.getString(1);
			String username = cursor.getString(2);
			String password = cursor.getString(3);
			// savepassword is stored as an integer, and only the value 1 counts as true.
			mSavePassword = cursor.getInt(4) == 1;
	

			if (AndroidUtil.checkConnectivity(context)) {
				if (!sessionNetUrl.endsWith("/")) {
					mCurrentProfile = sessionNetUrl + "/";
				} else {
					mCurrentProfile = sessionNetUrl;
				}
				// Example: base a/ and extension x give a/getmandatosipadfeatures.x.
				final String printmailurl = mCurrentProfile + "getmandatosipadfeatures." + mExtension;
				try {
					URL url = new URL(printmailurl);
					// Runs asynchronously, so mPrintMailPermissions keeps its previous value until
					// the task finishes.
					new getPrintMailAccessPermissions().execute(url);
				} catch (MalformedURLException e) {
					mPrintMailPermissions = 0;
				}
			} else {
				mCurrentProfile = "file:///android_asset/SiteError.html";
			}
			if (username != null)
			{
				// Credentials are stored encrypted as hex strings; they are decrypted only when a
				// value is present, so a profile without saved credentials keeps the username and
				// password entered for it in this session.
				mUsername = getInstance().decryptString(username);
							}
			if (password != null)
			{
				mPassword = getInstance().decryptString(password);

			}
		}
		cursor.close();
		final String SEL_MYSYS = " SELECT version FROM main.mysyss WHERE id=1;";
		
		// Reads the schema version row of the master database's main schema.
		Cursor cur_mysys = mdh.getRawData(SEL_MYSYS, null);
		// A null cursor leads to inserting version 130. Otherwise only a row holding 120 is raised
		// to 130: a row with 120 becomes 130, while a row already at 130 matches nothing and
		// stays.
		if (cur_mysys == null) {
			Integer version = 130;
			final String UPD_MYSYS = " INSERT INTO main.mysyss "
					+ " ( version) " + " VALUES ('"
					+ version + "');";
			
			mdh.executeSql(UPD_MYSYS);
		} else {
			Integer version= 130;
			Integer oldVersion =120;
			final String UPD_MYSYS = " UPDATE main.mysyss "
					+ "   SET version = '" + version + "'"
					+ " WHERE version = '" + oldVersion + "';";

			mdh.executeSql(UPD_MYSYS);
			cur_mysys.close();
		}
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String lastActive = sdf.format(Calendar.getInstance().getTime());

		// Records the open time so that the profile's lastactive reflects its most recent use.
		final String UPD_PROFILE_LASTACTIVE = " UPDATE profiles "
				+ "   SET lastactive = '" + lastActive + "'"
				+ " WHERE name = '" + escapeSql(mProfileName) + "';";

		
		mdh.executeSql(UPD_PROFILE_LASTACTIVE);

		// Attach profile data-database
		String profileDbPath = mProfileHome.getAbsolutePath() + "/" + PROFILE_DATABASE_FILENAME;
		// A profile database still attached, e.g. by createProfile, is detached first.
		mdh.detachIfAttached("MandatosDB");
		mdh.executeSql("ATTACH DATABASE '" + escapeSql(profileDbPath) + "' AS MandatosDB");		
		
		// The cutoff dates come from static fields on Mandatos.
		DeleteDocDataAppSettings(Mandatos.DeleteOldDocDate);
		DeleteComDataAppSettings(Mandatos.DeleteOldComDate);
		
		// The temp-file cleanup service is started on every open and receives the profile name as
		// an extra.
		Intent delIntent = new Intent(mContext, DeleteTempFilesService.class);
		delIntent.putExtra("PROFILE_NAME", mProfileName);		
		mContext.startService(delIntent);		

	}
	
	 /**
	  * Collects ids of documents not marked deleted whose downloadDate falls on or before the
	  * cutoff day, comparing at day granularity through strftime. Because of <=, a document
	  * downloaded on the cutoff day itself is included. The ids go to ClearAppDataService under
	  * TITLE DOCS, and no service starts when the list is empty.
	  */
	 private void DeleteDocDataAppSettings(Date cutoffDate)
		{			
			SimpleDateFormat dayFormat = new SimpleDateFormat("yyyy-MM-dd");			
			String formatedDate = dayFormat.format(cutoffDate);
			
			Log.i(TAG, formatedDate);
			
			ArrayList<String> DocumentIds = new ArrayList<String>();
			MasterDatabaseHelper mdh = AccountManager.getInstance().getDatabaseHelper();
			
			// Both sides are zero-padded yyyy-MM-dd strings, so comparing them as strings orders
			// them by date.
			String selectData = "Select id from MandatosDB.documents where strftime('%Y-%m-%d',downloadDate) <= '" + formatedDate + "' and deleted = 0;";
			Log.i(TAG, selectData);
			Cursor documentCursor = mdh.getRawData(selectData, null);
			if (documentCursor.moveToFirst()) {
				do {					
					DocumentIds.add(documentCursor.getString(0));
				}while (documentCursor.moveToNext());
			}
			documentCursor.close();
			if(DocumentIds.size() > 0)
			{
				Intent intent = new Intent(mContext, ClearAppDataService.class);
				intent.putExtra("TITLE", "DOCS");				
				intent.putExtra("OldDocuments", DocumentIds);
				mContext.startService(intent);
			}
		}
	 /**
	  * Works like the document cleanup, but for annotations by timestamp and with no deleted
	  * filter. A document with several old annotations appears once per annotation, because the
	  * list keeps duplicates. The ids are sent with TITLE ANOTS.
	  */
	 private void DeleteComDataAppSettings(Date cutoffDate)
		{	 		        
	        SimpleDateFormat dayFormat = new SimpleDateFormat("yyyy-MM-dd");	        
	        String formatedDate = dayFormat.format(cutoffDate);
	        
	        Log.i(TAG, formatedDate);
	        
	        ArrayList<String> DocumentIds = new ArrayList<String>();
			MasterDatabaseHelper mdh = AccountManager.getInstance().getDatabaseHelper();
			
			String selectData = "Select documentid from MandatosDB.annotations where strftime('%Y-%m-%d',timestamp) <= '" + formatedDate + "';";
			Log.i(TAG, selectData);
			Cursor commentCursor = mdh.getRawData(selectData, null);
			if (commentCursor.moveToFirst()) {
				do {					
					DocumentIds.add(commentCursor.getString(0));
				}while (commentCursor.moveToNext());
			}
			commentCursor.close();
			if(DocumentIds.size() > 0)
			{
				Intent intent = new Intent(mContext, ClearAppDataService.class);
				intent.putExtra("TITLE", "ANOTS");				
				intent.putExtra("OldComments", DocumentIds);				
				mContext.startService(intent);
			}
		}
	/**
	 * Reads the name that createProfile stored in apps and opens that profile through openProfile.
	 */
	public void activateLastProfile(Context context) {
		MasterDatabaseHelper mdh = AccountManager.getInstance().getDatabaseHelper();
		final String selectQuery = "SELECT lastactiveprofile FROM apps ;";
		Cursor cursor = mdh.getRawData(selectQuery, new String[] {});
		cursor.moveToFirst();
		String lastActiveProfile = cursor.getString(0);
	
		Log.i(TAG, "Last Active Profile is :" + lastActiveProfile);
		cursor.close();
		openProfile(context,lastActiveProfile);
	}

	/**
	 * Returns true as soon as one subdirectory of the account home contains the profile database
	 * file. A directory without that file, or a missing account home, does not count.
	 */
	public boolean existsAnyProfile() {
		if (AccountManager.getInstance().getAccountHome().exists()) {
			File[] profileHomes = AccountManager.getInstance().getAccountHome().listFiles(new FileFilter() {
				@Override
				public boolean accept(File pathname) {
					return pathname.isDirectory();
				}
			});
			for (File profileHome : profileHomes) {
				File profileDbFile = new File(profileHome, PROFILE_DATABASE_FILENAME);
				if (profileDbFile.exists()) {
					return true;
				}
			}
		}
		return false;
	}

	@SuppressLint("DefaultLocale")
	private class getPrintMailAccessPermissions extends AsyncTask<URL, Void, Void> {
		@SuppressLint("DefaultLocale")
		@Override
		protected Void doInBackground(URL... url) {
			
			try {
				HttpClient httpclient = HttpClientUtil.createDefaultHttpClient(url[0].toURI().toString());

				HttpGet request = new HttpGet(url[0].toURI());
				request.setHeader("User-Agent", "belnefen.mandatos.android.2");

				HttpResponse response = httpclient.execute(request);
				String retVal = EntityUtils.toString(response.getEntity(), "UTF-8");
				// This is written on the background thread and read by getPrintMailPermissions
				// from other threads.
				mPrintMailPermissions = Integer.parseInt(retVal);

			} catch (Exception e) {
				mPrintMailPermissions = 0;
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Void v) {
	
			// This runs on the UI thread after the request, whether or not it succeeded. Before the
			// main screen's menu exists, its onCreateOptionsMenu applies the permissions itself.
			if (MainActivity.mMainMenu != null) {
				MainActivity.hideOption();
			}
		}
	}

	public String getCurrentProfileName() {
		return mProfileName;
	}

	/**
	 * @return the currentProfile
	 */
	public String getCurrentProfile() {
		// getCurrentProfile and getBaseURL return the same field: the normalized URL or the
		// offline error page.
		return mCurrentProfile;
	}

	public File getProfileHome() {
		return mProfileHome;
	}

	public String getBaseURL() {
		return mCurrentProfile;
	}

	/**
	 * This overwrites the base URL that openProfile and createProfile normally set.
	 */
	public void setBaseURL(String currentProfile) {
		this.mCurrentProfile = currentProfile;
	}

	public String getUsername() {
		return mUsername;
	}

	public void setUsername(String username) {
		this.mUsername = username;
	}

	public String getPassword() {
		return mPassword;
	}

	public void setPassword(String password) {
		this.mPassword = password;
	}

	public boolean getSavePassword() {
		return mSavePassword;
	}

	public void setSavePassword(boolean savePassword) {
		this.mSavePassword = savePassword;
	}

	public String getExtension() {
		return mExtension;
	}

	public void setExtension(String extension) {
		this.mExtension = extension;
	}

	public int getPrintMailPermissions() {
		return mPrintMailPermissions;
	}

	
	/**
	 * With mSavePassword set, it stores encrypted username and password along with the extension.
	 * Otherwise it updates only the extension and leaves any stored credentials untouched. When
	 * the device is online, it then fetches the permissions again for the current base URL.
	 */
	public void updateProfile(Context context) {

		MasterDatabaseHelper mdh = AccountManager.getInstance().getDatabaseHelper();
		final String UPD_PROFILE;
		if (mSavePassword)
		{
			// The credentials are written through encryptString, the form that openProfile reads
			// back with decryptString.
			UPD_PROFILE = " UPDATE main.profiles "
					+ "   SET onlineuser = '" + getInstance().encryptString(mUsername)
					+ "',  \t  onlinepwd = '" + getInstance().encryptString(mPassword)
					+ "',\t\t  extension = '" + escapeSql(mExtension)
					+ "' WHERE name = '" + escapeSql(mProfileName) + "';";
	     }else 
         {
			 UPD_PROFILE = " UPDATE main.profiles "
					+ "   SET extension = '" + escapeSql(mExtension)
					+ "' WHERE name = '" + escapeSql(mProfileName) + "';";
		 }
		
		mdh.executeSql(UPD_PROFILE);
		if (AndroidUtil.checkConnectivity(context)) {

			final String printmailurl = mCurrentProfile + "getmandatosipadfeatures." + mExtension;
			try {
				URL url = new URL(printmailurl);
				new getPrintMailAccessPermissions().execute(url);
			} catch (MalformedURLException e) {
				mPrintMailPermissions = 0;
			}
		}
	}
	
	/**
	 * Resolves the file name against the current profile home. It returns null on a missing file
	 * or on any failure while opening or decrypting, so callers must check for null.
	 */
	public InputStream readDecrypted(String localFilename) {
		File file = new File(mProfileHome, localFilename);
		InputStream in = null;
		try {
			try {
				in = AccountManager.getInstance().decryptStream(new FileInputStream(file));
			} catch (FileNotFoundException e) {
				// This rethrow is caught by the outer catch and never reaches the caller.
				throw new EncryptionUtil.EncryptionFailedException("Error decrypting data: " + e.getMessage(), e);
			}
		} catch (Throwable e) {
			// Any failure while opening or decrypting yields null
		}

		return in;
	}

	/**
	 * Copies the stream in 4096-byte chunks into an encrypting stream over the profile file;
	 * FileOutputStream replaces any existing content. EncryptionFailedException needs no throws
	 * clause here, so it is unchecked, and callers are not forced to handle it.
	 */
	public void saveEncrypted(InputStream in, String localFilename) {
		File file = new File(mProfileHome, localFilename);
		OutputStream out = null;
		try {
			out = AccountManager.getInstance().encryptStream(new FileOutputStream(file));
			byte[] data = new byte[4096];
			int nRead;
			while ((nRead = in.read(data, 0, data.length)) != -1) {
				out.write(data, 0, nRead);
			}

			out.flush();
			out.close();
		} catch (FileNotFoundException e) {
			throw new EncryptionUtil.EncryptionFailedException("Error encrypting data: " + e.getMessage(), e);
		} catch (IOException e) {
			throw new EncryptionUtil.EncryptionFailedException("Error encrypting data: " + e.getMessage(), e);
		}
	}

	/**
	 * Returns the encrypted bytes as a hex string, the form stored in the onlineuser and onlinepwd
	 * columns.
	 */
	public String encryptString(String plainString) {
		return EncryptionUtil.bytes2hex(AccountManager.getInstance().encryptString(plainString));
	}

	/**
	 * The decrypted bytes are decoded as UTF-8.
	 */
	public String decryptString(String encryptedString) {
		try {
			return new String(AccountManager.getInstance().decryptString(encryptedString), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new EncryptionUtil.EncryptionFailedException("Error decrypting data: " + e.getMessage(), e);
		}
	}

	/**
	 * createProfile passes its whole error text as profileKey, so getProfileKey returns that text
	 * and the message wraps it a second time.
	 */
	public static class CreateProfileFailedException extends Exception {
		private final String mProfileKey;

		public CreateProfileFailedException(String profileKey, Throwable t) {
			super("Could not create account \"" + profileKey + "\"!", t);
			mProfileKey = profileKey;
		}

		public String getProfileKey() {
			return mProfileKey;
		}
	}

	/**
	 * Thrown by createProfile when mkdirs fails; there, too, profileKey carries a full sentence.
	 */
	public static class ProfileExistsException extends Exception {
		private final String mProfileKey;

		public ProfileExistsException(String profileKey) {
			super("Profile \"" + profileKey + "\" exists!");
			mProfileKey = profileKey;
		}

		public String getProfileKey() {
			return mProfileKey;
		}
	}

}
