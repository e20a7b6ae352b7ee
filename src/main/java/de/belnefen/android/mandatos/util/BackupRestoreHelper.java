/*
 * Packs the account database, each profile's database and its .fdf files, plus the account AES key
 * encrypted with the WebDAV password, into one zip and uploads it by WebDAV. It can also download
 * that zip into a new account folder. setWebDavEnvironment must be called before either run, and
 * both runs go through BackupTask on an AsyncTask. A null user name selects backup and
 * mWebDavListener, otherwise restore and mListener. Restore decrypts the key with the WebDAV
 * password and writes the new account's properties with it re-encrypted under the local password.
 */
package de.belnefen.android.mandatos.util;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import de.belnefen.android.mandatos.Mandatos;
import de.belnefen.android.mandatos.account.AccountManager;
import de.belnefen.android.mandatos.profile.ProfileManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Sichert das Konto (master.db, je Profil mandatos.db und die .fdf Anmerkungen) als eine Zip-Datei
 * auf einen WebDAV Server und spielt sie in ein neues Konto zurück. Die Zip-Datei enthält außerdem
 * den AES Schlüssel des Kontos, verschlüsselt mit dem WebDAV Passwort, damit die verschlüsselten
 * Zugangsdaten der Profile nach dem Import lesbar bleiben.
 */
public class BackupRestoreHelper {
	private static final String TAG = "BackupRestoreHelper";
	/**
	 * The same name is used for the temporary local zip and the remote file.
	 */
	private static final String BACKUP_FILENAME = "mandatos_backup.zip";
	/**
	 * This entry holds the encrypted key bytes; restore collects it in memory instead of writing a
	 * file.
	 */
	private static final String KEY_ENTRY = "mandatos.key";

	public interface BackupListener {
		void onTaskStarted();
		void onTaskFinished();
	}

	public interface WebdavBackupListener {
		void onTaskBackupStarted();
		void onTaskBackupFinished();
	}

	private BackupListener mListener;
	private WebdavBackupListener mWebDavListener;
	private String mWebDavUser;
	private String mWebDavPassword;
	private String mWebDavUrl;

	public void setListener(BackupListener listener) {
		mListener = listener;
	}

	public void setWebDavListener(WebdavBackupListener listener) {
		mWebDavListener = listener;
	}

	public void setWebDavEnvironment(String webDavUser, String webDavPassword, String webDavUrl) {
		mWebDavUser = webDavUser;
		mWebDavPassword = webDavPassword;
		mWebDavUrl = webDavUrl;
	}

	/**
	 * The profile manager is used only for the log line; the backup always covers every profile
	 * folder of the account.
	 */
	public void createBackup(ProfileManager pm) {
		Log.i(TAG, "Backup von Profil " + pm.getCurrentProfileName());
		new BackupTask(null, null).execute();
	}

	/**
	 * localUsername names the new account folder under the Mandatos home, and localPassword
	 * becomes its local password.
	 */
	public void loadRestore(String localUsername, String localPassword) {
		new BackupTask(localUsername, localPassword).execute();
	}

	/** Ohne Benutzername eine Sicherung, sonst ein Import in das Konto dieses Benutzers. */
	private class BackupTask extends AsyncTask<Void, Void, Boolean> {
		private final String mUsername;
		private final String mPassword;

		BackupTask(String username, String password) {
			mUsername = username;
			mPassword = password;
		}

		@Override
		protected void onPreExecute() {
			// The listener for the chosen mode must be set before execute, because it is called
			// without a check.
			if (mUsername == null) {
				mWebDavListener.onTaskBackupStarted();
			} else {
				mListener.onTaskStarted();
			}
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			WebDavHelper webDav = new WebDavHelper();
			webDav.initialize(mWebDavUrl, mWebDavUser, mWebDavPassword);
			try {
				if (mUsername == null) {
					backup(webDav);
				} else {
					restore(webDav);
				}
				return true;
			} catch (Exception e) {
				Log.e(TAG, "WebDAV " + (mUsername == null ? "Export" : "Import") + " fehlgeschlagen: " + e);
				return false;
			}
		}

		@Override
		protected void onPostExecute(Boolean ok) {
			Object listener = mUsername == null ? mWebDavListener : mListener;
			if (!ok) {
				// Failure is shown only when the listener is a Context; in that case no finished
				// callback follows.
				if (listener instanceof Context) {
					ErrorHelper.showAlertBox((Context) listener, "Fehler", "Der " + (mUsername == null ? "Export" : "Import")
							+ " ist fehlgeschlagen. Bitte prüfen Sie URL, Benutzer und Passwort des WebDAV Servers.");
				}
			} else if (mUsername == null) {
				mWebDavListener.onTaskBackupFinished();
			} else {
				mListener.onTaskFinished();
			}
		}

		private void backup(WebDavHelper webDav) throws IOException {
			final File home = AccountManager.getInstance().getAccountHome();
			final File zipFile = new File(home, BACKUP_FILENAME);
			final ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(zipFile));
			try {
				// Entry order does not matter to restore, which decrypts the key only after
				// reading all entries.
				zip.putNextEntry(new ZipEntry(KEY_ENTRY));
				zip.write(EncryptionUtil.encryptAESKey(AccountManager.getInstance().getAESKey(), mWebDavPassword).toByteArray());
				addFile(zip, new File(home, AccountManager.ACCOUNT_DATABASE_FILENAME), AccountManager.ACCOUNT_DATABASE_FILENAME);
				for (File profileHome : home.listFiles()) {
					// Only folders containing a profile database count as profiles; plain files
					// fail this test too, so listFiles is only called on folders.
					if (!new File(profileHome, ProfileManager.PROFILE_DATABASE_FILENAME).exists()) {
						continue;
					}
					for (File file : profileHome.listFiles()) {
						if (file.getName().equals(ProfileManager.PROFILE_DATABASE_FILENAME) || file.getName().endsWith(".fdf")) {
							addFile(zip, file, profileHome.getName() + "/" + file.getName());
						}
					}
				}
			} finally {
				// The zip must be closed before upload so its central directory is written.
				zip.close();
			}
			final boolean uploaded = webDav.uploadFile(BACKUP_FILENAME, zipFile.getPath());
			// The local zip is deleted whether or not the upload worked.
			zipFile.delete();
			if (!uploaded) {
				throw new IOException("Upload von " + BACKUP_FILENAME + " fehlgeschlagen");
			}
			Log.i(TAG, "Backup nach " + mWebDavUrl + "/" + BACKUP_FILENAME + " hochgeladen.");
		}

		private void restore(WebDavHelper webDav) throws IOException {
			final File home = new File(Mandatos.getMandatosHome(), mUsername);
			final File zipFile = new File(home, BACKUP_FILENAME);
			if (!webDav.downloadFile(BACKUP_FILENAME, zipFile.getPath())) {
				zipFile.delete();
				throw new IOException("Download von " + BACKUP_FILENAME + " fehlgeschlagen");
			}
			final ByteArrayOutputStream key = new ByteArrayOutputStream();
			final ZipInputStream zip = new ZipInputStream(new FileInputStream(zipFile));
			try {
				// Every entry other than the key is written below home using its stored path, with
				// parent folders created first.
				for (ZipEntry entry; (entry = zip.getNextEntry()) != null;) {
					if (KEY_ENTRY.equals(entry.getName())) {
						copy(zip, key);
						continue;
					}
					final File file = new File(home, entry.getName());
					file.getParentFile().mkdirs();
					final OutputStream out = new FileOutputStream(file);
					copy(zip, out);
					out.close();
				}
			} finally {
				zip.close();
				zipFile.delete();
			}
			// Der alte Schlüssel bleibt, neu verschlüsselt mit dem lokalen Passwort des neuen Kontos.
			final EncryptionUtil.AESKey aesKey = EncryptionUtil.decryptAESKey(
					new EncryptionUtil.EncryptedAESKey(key.toByteArray()), mWebDavPassword);
			// The CreateAccountFailedException is wrapped so doInBackground reports it as a failed
			// import.
			try {
				AccountManager.writeMandatosProperties(mUsername, EncryptionUtil.hashPassword(mPassword), home,
						EncryptionUtil.encryptAESKey(aesKey, mPassword), false);
			} catch (AccountManager.CreateAccountFailedException e) {
				throw new IOException(e);
			}
			Log.i(TAG, "Backup von " + mWebDavUrl + " nach " + home + " importiert.");
		}
	}

	private static void addFile(ZipOutputStream zip, File file, String name) throws IOException {
		zip.putNextEntry(new ZipEntry(name));
		final InputStream in = new FileInputStream(file);
		try {
			// Copies into the entry just opened; the next putNextEntry closes it.
			copy(in, zip);
		} finally {
			in.close();
		}
	}

	/**
	 * Reads until -1 and closes neither stream. On a ZipInputStream, -1 marks the end of the
	 * current entry, so one call copies exactly one entry.
	 */
	private static void copy(InputStream in, OutputStream out) throws IOException {
		final byte[] buffer = new byte[4096];
		int bytesRead;
		while ((bytesRead = in.read(buffer)) != -1) {
			out.write(buffer, 0, bytesRead);
		}
	}
}
