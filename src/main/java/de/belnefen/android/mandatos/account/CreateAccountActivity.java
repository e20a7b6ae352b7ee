/*
 * Collects a username and two matching passwords, then either creates a full local account through
 * AccountManager and closes, or, on the import path, creates only the account folder and
 * properties file and opens a fullscreen form for the WebDAV name, password and URL. The restore
 * then runs through BackupRestoreHelper.loadRestore, with this activity as its BackupListener.
 * onTaskStarted shows a spinner, and onTaskFinished dismisses it, prunes the restored databases
 * and shows a dialog that leads to MainActivity. The isImport flag is the shared state that steers
 * createAccount between the two paths.
 */
package de.belnefen.android.mandatos.account;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;

import de.belnefen.android.mandatos.MainActivity;
import de.belnefen.android.mandatos.Mandatos;
import de.belnefen.android.mandatos.R;
import de.belnefen.android.mandatos.database.MasterDatabaseHelper;
import de.belnefen.android.mandatos.util.BackupRestoreHelper;
import de.belnefen.android.mandatos.util.ErrorHelper;

import java.io.File;

/**
 * Allows the creation of a new account.
 * 
 */
public class CreateAccountActivity extends Activity implements BackupRestoreHelper.BackupListener{
	/**
	 * These three fields are bound in onCreate, and every other method reads them through these
	 * members.
	 */
	private EditText mEditUsername;
	private EditText mEditPassword1st;
	private EditText mEditPassword2nd;

	/**
	 * Assigned only when the import button in the WebDAV dialog is clicked, so they are null until
	 * then; startBackupTask reads them afterwards.
	 */
	private EditText mEditWebDavPasswortImport;
	private EditText mEditWebDavNameImport;
	private EditText mEditWebDavURLImport;
	ProgressDialog progressDialog;
	/**
	 * When true, createAccount calls createAccountWebDavImport and returns without finishing, so
	 * the WebDAV dialog can follow.
	 */
	public boolean isImport = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_create_account);

		mEditUsername = (EditText) findViewById(R.id.edit_username);
		mEditPassword1st = (EditText) findViewById(R.id.edit_password_1st);
		mEditPassword2nd = (EditText) findViewById(R.id.edit_password_2nd);

	}

	@SuppressLint("InflateParams")
	public void CreateAccountAndImportProfile(View v) {

		// Set before createAccount runs so that it takes the import branch. The checks below
		// mirror createAccount's own, so an empty field or a mismatch stops here and createAccount
		// is never reached.
		isImport = true;
		boolean error = false;
		final String password1st = mEditPassword1st.getText().toString();
		final String password2nd = mEditPassword2nd.getText().toString();

		final EditText[] editTexts = { mEditUsername, mEditPassword1st,
				mEditPassword2nd };
		for (EditText editText : editTexts) {
			if (editText.getText() == null
					|| "".equals(editText.getText().toString())) {
				editText.setError(ErrorHelper.formatErrorMessage(this,
						R.string.title_error));
				// Only the first empty field in array order takes focus; later empty fields just
				// get the error marker.
				if (error == false) {
					editText.requestFocus();
				}
				error = true;
			} else {
				editText.setError(null);
			}
		}

		if (!error) {
			// The value comes from toString and is never null in practice; for example, "abc"
			// against "abd" shows the alert and creates nothing.
			if (password1st == null || !password1st.equals(password2nd)) {

				ErrorHelper.showAlertBox(this, R.string.title_error,
						R.string.msg_passwords_must_match);

			} else {
				/* Create Account */
				if (createAccount(v)) {

					/* Import */
					importProfile(v);
				}

			}
		}
		// a later plain "create account" does not take the import path
		isImport = false;

	}

	/**
	 * Called from onTaskFinished once the restore and pruning are done. The dialog is not
	 * cancelable, so OK is the only way out; it starts MainActivity and finishes this activity.
	 */
	public void loginAfterImport() {

		AlertDialog.Builder alertBoxBuilder = new AlertDialog.Builder(this)
				.setMessage(
						"Der Import wurde erfolgreich abgeschlossen.\n"
								+ "Es gibt kommentierte Dokumente zum Download. "
								+ "Bitte konfigurieren Sie vor der Anmeldung die Dokumentenautomatik und die max. Downloadgröße.\n"
								+ "\n" + "Aktuelle Einstellungen:\n" + "\n"
								+ "automatischer Download: AN\n"
								+ "über SIM: 1 MB\n" + "über WLAN: 5 MB ")
				.setCancelable(false)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
						startMainActivityAfterImport();
						finish();
					}
				});

		String message = "Profil importiert";
		if (message != null) {
			alertBoxBuilder.setTitle("   Profil importiert");
		}

		alertBoxBuilder.create().show();
	}

	public void startMainActivityAfterImport() {

		Intent intent = new Intent(this, MainActivity.class);
		startActivity(intent);
	}

	@SuppressLint("InflateParams")
	public void importProfile(View v) {

		// The WebDAV form is a separate fullscreen dialog; only its back button dismisses it.
		final Dialog createImportWebdavDialog = new Dialog(this,
				android.R.style.Theme_DeviceDefault_Light_NoActionBar_Fullscreen);

		createImportWebdavDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

		LayoutInflater inflater = (LayoutInflater) this
				.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		final View WebDavImportView = inflater.inflate(
				R.layout.webdav_import, null);

		final Button btWebDavImportBack = (Button) WebDavImportView
				.findViewById(R.id.btWebDavImportBack);
		final Button btImportWebdav = (Button) WebDavImportView
				.findViewById(R.id.btImportWebdav);

		createImportWebdavDialog.setContentView(WebDavImportView);
		createImportWebdavDialog.show();
		// The fields are looked up on each click and stored in members, because startBackupTask
		// reads them from there rather than from parameters.
		btImportWebdav.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				/* Eingaben für WebDAV */

				mEditWebDavNameImport = (EditText) WebDavImportView
						.findViewById(R.id.etWebdavNameImport);
				mEditWebDavPasswortImport = (EditText) WebDavImportView
						.findViewById(R.id.etWebdavPasswortImport);
				mEditWebDavURLImport = (EditText) WebDavImportView
						.findViewById(R.id.etWebDavUrlImport);

				boolean error = false;
				final EditText[] editTexts = { mEditWebDavNameImport,
						mEditWebDavPasswortImport, mEditWebDavURLImport };
				// Same rule as the account form: all three fields must be non-empty, and only the
				// first empty one takes focus.
				for (EditText editText : editTexts) {
					if ((editText.getText() == null)
							|| ("".equals(editText.getText().toString()))) {
						editText.setError("Text eingeben!");
						if (error == false) {
							editText.requestFocus();
						}
						error = true;
					} else {
						editText.setError(null);
					}
				}

				if (!error) {

					// Reached only when all three fields are filled; by then
					// createAccountWebDavImport has already written the account folder.
					startBackupTask();

				}

			}

		});

		btWebDavImportBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				createImportWebdavDialog.dismiss();

			}

		});

	}

	/**
	 * Hands the WebDAV credentials to a new BackupRestoreHelper, but loadRestore receives the
	 * account username and password typed in the first form, not the WebDAV ones.
	 */
	private void startBackupTask() {

		final String WebDavNameImport = mEditWebDavNameImport.getText()
				.toString();
		final String WebDavPasswortImport = mEditWebDavPasswortImport.getText()
				.toString();
		final String WebDavURLImport = mEditWebDavURLImport.getText()
				.toString();
		BackupRestoreHelper backupRestoreHelper = new BackupRestoreHelper();
		// The listener is set before loadRestore so that the start and finish callbacks reach this
		// activity.
		backupRestoreHelper.setListener(this);
		backupRestoreHelper.setWebDavEnvironment(WebDavNameImport, WebDavPasswortImport, WebDavURLImport);
		final String username = mEditUsername.getText().toString();
		final String password = mEditPassword1st.getText().toString();

		backupRestoreHelper.loadRestore(username, password);

	}

	// doubles single quotes so the value can be used inside a SQL string literal
	private static String escapeSql(String value) {
		// For example, O'Neil becomes O''Neil; null passes through unchanged.
		return value == null ? null : value.replace("'", "''");
	}

	/**
	 * Opens the account's master.db and empties its jobs table. For each profile name (most
	 * recently active first), it then opens that profile's mandatos.db, deletes documents that
	 * have no annotation row, and queues one master job for each remaining document.
	 */
	private void deleteDocAfterImport(String username) {
		File dbFileMaster = new File(Mandatos.getMandatosHome() + "/" + username,
			AccountManager.ACCOUNT_DATABASE_FILENAME);
		final MasterDatabaseHelper mdh = new MasterDatabaseHelper(this, dbFileMaster.toString());
		mdh.open();
		final String SEL_ALL_PROFILES = " SELECT name FROM main.profiles ORDER BY lastactive desc;";

		Cursor cur_prof = mdh.getRawData(SEL_ALL_PROFILES, null);
		// Jobs are cleared before the profile loop, so afterwards the master table holds only the
		// rows inserted below.
		final String DEL_ALL_JOBS = "DELETE FROM jobs;";
		mdh.executeSql(DEL_ALL_JOBS);
		
		// Column 0 of each profile row serves both as the subfolder name for that profile's
		// database and as the job's profile value.
		if (cur_prof.moveToFirst()){
			do {
		// delete documents without anntotations from db
		File dbFileMandatos = new File(Mandatos.getMandatosHome() + "/" + username +"/" + cur_prof.getString(0),
				"mandatos.db");
		Log.i("CreatACC", "Mandatos:>>>>> " + Mandatos.getMandatosHome() + "/" + username +"/" + cur_prof.getString(0)
				+"mandatos.db");
		// A second helper is opened per profile while the master helper stays open; it is closed
		// at the end of each iteration.
		final MasterDatabaseHelper mdhA = new MasterDatabaseHelper(this, dbFileMandatos.toString());
		mdhA.open();
		

		final String DEL_ALL_DOC_WITHOUT_ANNOTATIONS = "DELETE FROM "
				+ "documents "
				+ "WHERE " + "NOT EXISTS (SELECT * FROM annotations WHERE documents.id = annotations.documentid);";
		// A document survives if at least one annotation references it. With documents 1, 2 and 3
		// and annotations only on 2, documents 1 and 3 are removed.
		mdhA.executeSql(DEL_ALL_DOC_WITHOUT_ANNOTATIONS);

		final String ALL_DOC_WITH_ANNOTATIONS = "SELECT id FROM "
				+ "documents "
				+ "WHERE " + "EXISTS (SELECT * FROM annotations WHERE documents.id = annotations.documentid);";

		// This selects the documents that have annotations. It runs after the delete, so it
		// returns every document still in the table.
		Cursor cur_doc = mdhA.getRawData(ALL_DOC_WITH_ANNOTATIONS, null);
		if (cur_doc.moveToFirst()) {
			do {

				final int documentId = cur_doc.getInt(0);
				Log.i("CreatACC", "MasterDB:>>>>> " + Mandatos.getMandatosHome() + "/" + username +"/" + cur_prof.getString(0)
				+ "mandatos.db");
				// Each job gets handlerid 2 and status and priority 0. The profile name goes into
				// a quoted SQL literal, so escapeSql doubles its quotes; documentId is an int and
				// needs none. In the example above, only document 2 gets a row.
				final String RE_DOWNLOAD_DEL_DOC = " INSERT INTO jobs "
						+ " ( profile, handlerid, documentid, status, priority, timestamp) "
						+ " VALUES " + "( '" + escapeSql(cur_prof.getString(0)) + "',2," + documentId
						+ ",0,0,'2000-08-19 15:28:09');";
				// Inserted through the master helper mdh, not the profile database being read.
				mdh.executeSql(RE_DOWNLOAD_DEL_DOC);
			
			} while (cur_doc.moveToNext());
		}
		cur_doc.close();
		mdhA.close();
			} while (cur_prof.moveToNext());
		}
		// Both cursors are closed before their helpers.
		cur_prof.close();
		mdh.close();

	}
	

	/**
	 * Every field must be non-empty and both passwords must match; the first empty field gets the
	 * focus. With isImport set, AccountExistsException and CreateAccountFailedException are shown
	 * as alerts and the activity stays open. Returns true if the account was created.
	 */
	public boolean createAccount(View v) {

		boolean error = false;
		/* Create Account */
		final String username = mEditUsername.getText().toString();
		final String password1st = mEditPassword1st.getText().toString();
		final String password2nd = mEditPassword2nd.getText().toString();

		final EditText[] editTexts = { mEditUsername, mEditPassword1st,
				mEditPassword2nd };
		for (EditText editText : editTexts) {
			if (editText.getText() == null
					|| "".equals(editText.getText().toString())) {
				editText.setError(ErrorHelper.formatErrorMessage(this,
						R.string.title_error));
				if (error == false) {
					editText.requestFocus();
				}
				error = true;
			} else {
				editText.setError(null);
			}
		}

		if (!error) {
			if (password1st == null || !password1st.equals(password2nd)) {

				ErrorHelper.showAlertBox(this, R.string.title_error,
						R.string.msg_passwords_must_match);

			} else {

				try {
					/* Import */
					if (isImport) {

						// Import path: only the folder and properties file are written and no
						// database is opened; the activity stays open for the WebDAV dialog.
						AccountManager.getInstance().createAccountWebDavImport(
								this, username, password1st);
						return true;

					}
					/* Create Account */
					else {
						// Creates the folder, properties file and master database and keeps it
						// open in AccountManager; RESULT_OK and finish then return to the caller.
						AccountManager.getInstance().createAccount(this,
								username, password1st);
						setResult(RESULT_OK);

						finish();
						return true;

					}

				} catch (AccountManager.AccountExistsException e) {
					ErrorHelper.showAlertBox(this, R.string.title_error,
							R.string.msg_account_exists);
				} catch (AccountManager.CreateAccountFailedException e) {
					// The alert joins the inner exception's message and its cause, each on its own
					// line; a missing cause prints as "null".
					String text = getResources().getString(
							R.string.msg_account_creation_failed)
							+ "\n"
							+ e.getInnerThrowable().getMessage()
							+ "\n"
							+ e.getInnerThrowable().getCause();

					String title = getResources().getString(
							R.string.title_error);
					ErrorHelper.showAlertBox(this, title, text);

				}
			}
		}
		return false;
	}

	@Override
	public void onResume() {
		super.onResume();

	}

	@Override
	public void onPause() {
		super.onPause();

	}

	@Override
	public void onTaskStarted() {
		// A new spinner is built on each start; touching outside does not dismiss it.
		progressDialog = new ProgressDialog(this);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

		progressDialog.setMessage("Profil wird geladen...");
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.show();

	}

	@Override
	public void onTaskFinished() {
		// The guard covers a finish callback that arrives without an earlier start, when no dialog
		// exists.
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
		// Pruning runs on the callback's thread before the success dialog and reads the username
		// again from the first form.
		deleteDocAfterImport(mEditUsername.getText().toString());
		loginAfterImport();
	}

}
