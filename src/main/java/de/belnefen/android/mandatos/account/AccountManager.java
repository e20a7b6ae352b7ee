package de.belnefen.android.mandatos.account;

import android.content.Context;
import android.database.Cursor;
import android.util.Base64;
import android.util.Log;

import de.belnefen.android.mandatos.Mandatos;
import de.belnefen.android.mandatos.database.MasterDatabaseHelper;
import de.belnefen.android.mandatos.util.EncryptionUtil;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

public class AccountManager {
	private static final String TAG = "AccountManager";
	private static final AccountManager instance = new AccountManager();
	private static final String PROPNAME_USERNAME = "username";
	public static final String PROPNAME_PASSWORD = "password";
	public static final String PROPNAME_KEY = "secret";
	public static final String ACCOUNT_PROPERTIES_FILENAME = "mandatos.properties";
	public static final String ACCOUNT_DATABASE_FILENAME = "master.db";

	public static class AccountExistsException extends Exception {
		private final String mAccountKey;

		public AccountExistsException(String accountKey) {
			super("Account \"" + accountKey + "\" exists!");
			mAccountKey = accountKey;
		}

		public String getAccountKey() {
			return mAccountKey;
		}
	}

	public static class CreateAccountFailedException extends Exception {
		private final String mUsername;

		private final Throwable innerThrowable;

		public CreateAccountFailedException(String username, Throwable t) {
			super("Could not create account for user \"" + username + "\"!", t);
			mUsername = username;
			this.innerThrowable = t;
		}

		public String getUsername() {
			return mUsername;
		}

		public Throwable getInnerThrowable() {
			return this.innerThrowable;
		}

	}

	private File mAccountHome;
	
	private File mAccountHomeWebDav;

	private MasterDatabaseHelper mAccountDatabaseHelper;
	private EncryptionUtil.AESKey mAESKey;

	private AccountManager() {
	}

	public static AccountManager getInstance() {
		return instance;
	}

	

	/**
	 * Returns true if there exist accounts.
	 * 
	 * @return true if any account folder contains a properties file
	 */
	public boolean existsAnyAccount() {
		if (Mandatos.getMandatosHome().exists() == false) {
			return false;
		}

		File[] accountDirectories = Mandatos.getMandatosHome().listFiles(
				new FileFilter() {

					@Override
					public boolean accept(File pathname) {
						return pathname.isDirectory();
					}
				});
		for (File accountDirectory : accountDirectories) {
			final File propertyFile = new File(accountDirectory,
					ACCOUNT_PROPERTIES_FILENAME);
			if (propertyFile.exists()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Creates a new local account (folder and properties file) for importing
	 * a profile via WebDav. The account database is not opened.
	 * 
	 * @param c
	 * @param username
	 * @param password
	 * @throws AccountExistsException
	 * @throws CreateAccountFailedException
	 */
	public void createAccountWebDavImport(Context c, String username,
			String password) throws AccountExistsException,
			CreateAccountFailedException {
		final File accountHome = new File(Mandatos.getMandatosHome(), username);
		if (accountHome.exists()) {
			throw new AccountExistsException(username);
		}
		if (accountHome.mkdirs() == false) {
			Log.w(TAG, "Account \"" + username + "\" exists!");
			throw new AccountExistsException(username);
		}

		final String hashPassword = EncryptionUtil.hashPassword(password);
		final EncryptionUtil.AESKey aesKey = EncryptionUtil.generateAESKey();
		final EncryptionUtil.EncryptedAESKey encryptedAESKey = EncryptionUtil
				.encryptAESKey(aesKey, password);

		writeMandatosProperties(username, hashPassword, accountHome,
				encryptedAESKey, false);
		
		mAccountHomeWebDav = accountHome ;

	}

	/**
	 * Creates a new account. Creates a new subfolder under the mandatos home
	 * folder. Also creates and opens the master database file for the
	 * current account.
	 * 
	 * @param username
	 *            Name of account
	 * @param password
	 *            Password of account.
	 * @throws AccountExistsException
	 *             Thrown if the account already exists.
	 * @throws CreateAccountFailedException
	 *             Thrown if the account could not be created.
	 */
	public void createAccount(Context c, String username, String password)
			throws AccountExistsException, CreateAccountFailedException {
		final File accountHome = new File(Mandatos.getMandatosHome(), username);
		if (accountHome.exists()) {
			throw new AccountExistsException(username);
		}
		if (accountHome.mkdirs() == false) {
			Log.w(TAG, "Account \"" + username + "\" exists!");
			throw new AccountExistsException(username);
		}

		final String hashPassword = EncryptionUtil.hashPassword(password);
		final EncryptionUtil.AESKey aesKey = EncryptionUtil.generateAESKey();
		final EncryptionUtil.EncryptedAESKey encryptedAESKey = EncryptionUtil
				.encryptAESKey(aesKey, password);

		writeMandatosProperties(username, hashPassword, accountHome,
				encryptedAESKey, false);
		final MasterDatabaseHelper accountDatabaseHelper;

		try {
			accountDatabaseHelper = new MasterDatabaseHelper(c, new File(
					accountHome.getCanonicalFile(), ACCOUNT_DATABASE_FILENAME)
					.toString());
			accountDatabaseHelper.open();

			// store the initial version in table mysyss if it is missing
			final String SEL_MYSYS = " SELECT version FROM main.mysyss WHERE id=1;";
			Cursor cur_mysys = accountDatabaseHelper.getRawData(SEL_MYSYS, null);
			if (!cur_mysys.moveToFirst()) {
				final Integer version = 130;

				final String UPD_MYSYS = " INSERT INTO main.mysyss "
						+ " ( version)" + " VALUES " + "('" + version + "');";
				accountDatabaseHelper.executeSql(UPD_MYSYS);
			}
			cur_mysys.close();
			Log.i(TAG, "Account \"" + username + "\" successfully created.");

		} catch (Exception e) {
			Log.e(TAG, "Could not create account \"" + username + "\"!");
			throw new CreateAccountFailedException(username, e);
		}

		mAESKey = aesKey;
		mAccountHome = accountHome;
		mAccountDatabaseHelper = accountDatabaseHelper;
	}

	// partial accessible for tests.
	public static void writeMandatosProperties(String username,
			String hashPassword, File accountHome,
			EncryptionUtil.EncryptedAESKey encryptedAESKey,
			final boolean isForTest) throws CreateAccountFailedException {
		FileOutputStream fos = null;
		try {
			final Properties props = new Properties();
			props.setProperty(PROPNAME_USERNAME, username);
			props.setProperty(PROPNAME_PASSWORD, hashPassword);
			props.setProperty(PROPNAME_KEY,
					Base64.encodeToString(encryptedAESKey.toByteArray(), Base64.DEFAULT));
			final File accountPropertiesPath;
			if (isForTest) {
				accountPropertiesPath = new File(accountHome + "");
				if (!accountPropertiesPath.exists()) {
					accountPropertiesPath.mkdir();
				}
			} else {
				accountPropertiesPath = accountHome;
			}
			fos = new FileOutputStream(new File(accountPropertiesPath,
					ACCOUNT_PROPERTIES_FILENAME));
			props.store(fos, "Mandatos property file. DO NOT EDIT!");
		} catch (FileNotFoundException e) {
			Log.e(TAG, "Could not create account \"" + username + "\"!");
			throw new CreateAccountFailedException(username, e);
		} catch (IOException e) {
			Log.e(TAG, "Could not create account \"" + username + "\"!");
			throw new CreateAccountFailedException(username, e);
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					Log.w(TAG,
							"Could not close outputstream for properties file.");
				}
			}
		}
	}


	/**
	 * @return the mAccountDatabaseHelper
	 */
	public MasterDatabaseHelper getDatabaseHelper() {
		return mAccountDatabaseHelper;
	}
	
	private MasterDatabaseHelper mAccountDatabaseHelperSQLlite;
	
	public MasterDatabaseHelper getDatabaseHelperSQLlite() {
		return mAccountDatabaseHelperSQLlite;
	}

	public File getAccountHome() {
		return mAccountHome;
	}
	
	public File getAccountHomeWebDav() {
		return mAccountHomeWebDav;
	}

	public EncryptionUtil.AESKey getAESKey() {
		return mAESKey;
	}

	public void setAESKey(EncryptionUtil.AESKey aesKey) {
		mAESKey = aesKey;
	}

	public void close() {
		try {
			mAccountDatabaseHelper.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Try to login with given account name and password
	 * 
	 * @param username
	 * @param password
	 * @return true -> logged in else false
	 */
	public boolean login(Context c, String username, String password) {
		
		final File accountHome = new File(Mandatos.getMandatosHome(), username);
		if (accountHome.exists() == false) {
			return false;
		}

		final String mandatosPropFile = Mandatos.getMandatosHome() + "/"
				+ username + "/" + ACCOUNT_PROPERTIES_FILENAME;

		Properties prop = new Properties();

		EncryptionUtil.AESKey aesKey;
		try {
			FileInputStream propIn = new FileInputStream(mandatosPropFile);
			prop.load(propIn);
			propIn.close();

			final String propHashPassword = prop.getProperty(PROPNAME_PASSWORD);

			if (EncryptionUtil.validatePassword(password, propHashPassword) == false) {
				Log.w(TAG, "Invaid password for decrypting files for user : \"" + username + "\"!");
				return false;
			}

			final byte[] encryptedAESKeyBytes = Base64.decode(
					prop.getProperty(PROPNAME_KEY), Base64.DEFAULT);

			EncryptionUtil.EncryptedAESKey encryptedAesKey = new EncryptionUtil.EncryptedAESKey(
					encryptedAESKeyBytes);

			aesKey = EncryptionUtil.decryptAESKey(encryptedAesKey, password);

			// open databases; the database of another account is closed first
			final String accountDatabase = new File(accountHome.getCanonicalFile(),
					ACCOUNT_DATABASE_FILENAME).toString();
			if (getInstance().getDatabaseHelper() != null
					&& !accountDatabase.equals(getInstance().getDatabaseHelper().getDatabaseName())) {
				close();
				mAccountDatabaseHelper = null;
			}
			if (getInstance().getDatabaseHelper() == null) {
				final MasterDatabaseHelper accountDatabaseHelper = new MasterDatabaseHelper(
						c, accountDatabase);
				accountDatabaseHelper.open();
				mAccountDatabaseHelper = accountDatabaseHelper;
			} else
			{
				// detach the profile database, if one is attached
				getInstance().getDatabaseHelper().detachIfAttached("MandatosDb");
			}
		} catch (Exception e) {
			Log.e(TAG, "Could not open account \"" + username + "\"!");
			return false;
		}

		mAESKey = aesKey;
		mAccountHome = accountHome;

		return true;
	}

	public boolean isLoggedIn() {
		return mAccountHome != null;
	}

	/**
	 * Returns the stream wrapping the given stream for encrypting the contents
	 * with the AESKey (used when the stream is written).
	 * 
	 * @param fos
	 *            OutputStream
	 * @return FilterOutputStream to write unencrypted data and write to fos
	 *         stream.
	 */
	public OutputStream encryptStream(OutputStream fos) {
		return EncryptionUtil.encrypt(fos, mAESKey);
	}

	/**
	 * Returns a stream wrapping the input stream for decrypting the contents
	 * with the AESKey.
	 * 
	 * @param fis
	 *            InputStream
	 * @return the decrypted stream.
	 */
	public InputStream decryptStream(InputStream fis) {
		return EncryptionUtil.decrypt(fis, mAESKey);
	}

	public void saveEncrypted(String path, InputStream inputStream) {
		saveEncrypted(new File(path), inputStream);
	}

	public void saveEncrypted(File path, InputStream inputStream) {
		try {
			OutputStream out = encryptStream(new FileOutputStream(path));
			byte[] data = new byte[4096];
			int byteCountRead;

			while ((byteCountRead = inputStream.read(data, 0, data.length)) != -1) {
				out.write(data, 0, byteCountRead);
			}

			inputStream.close();
			out.close();
		} catch (Exception e) {
			throw new EncryptionUtil.EncryptionFailedException(
					"Error encrypting data: " + e.getMessage(), e);
		}
	}

	public byte[] encryptString(String plain) {
		final byte[] plainBytes = plain.getBytes();
		return EncryptionUtil.encrypt(plainBytes, mAESKey);
	}

	public byte[] decryptString(String encryptedHex) {
		final byte[] encrypted = EncryptionUtil.hex2bytes(encryptedHex);
		return EncryptionUtil.decrypt(encrypted, mAESKey);
	}
}
