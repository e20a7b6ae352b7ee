/*
 * Lets the user create a profile from a name and a SessionNet address, after checking that the
 * address serves a SessionNet login page. A click on the create button disables the button, checks
 * the name, the URL syntax and connectivity, then runs ValidateSessionNetUrl off the UI thread.
 * That task fetches the page, first with HttpClientUtil's client and, if anything throws, again
 * with a client built on TlsSniSocketFactory, recording the error text in URLerror. On success the
 * profile is created through ProfileManager and MainActivity is shown. On failure, URLerror picks
 * which alert text is shown, and the button is enabled again.
 */
package de.belnefen.android.mandatos.profile;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import de.belnefen.android.mandatos.MainActivity;
import de.belnefen.android.mandatos.R;
import de.belnefen.android.mandatos.util.AndroidUtil;
import de.belnefen.android.mandatos.util.ErrorHelper;
import de.belnefen.android.mandatos.util.HttpClientUtil;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.conn.ssl.X509HostnameVerifier;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.SingleClientConnManager;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

/**
 * Activity zum Erstellen eines Profils für eine SessionNet Instanz
 *
 */

@SuppressLint("DefaultLocale")
public class CreateProfileActivity extends Activity {


	/**
	 * Debug Tag
	 */
	private static final String TAG = "CreateProfileActivity";

	/**
	 * EditText zur Angabe des Profil Namens
	 */
	private EditText mEditProfileName;

	/**
	 * EditText zur Angabe der SessionNet URL
	 */
	private EditText mEditSessionNetUrl;

	/**
	 * Button um das Profil zu erstellen
	 */
	private Button mBtnCreateProfile;

	/**
	 * Boolean Checkbox ob Kammer-Anmeldedaten zukünftig gespeichert werden sollen oder nicht
	 */
	private CheckBox mCBSaveCredentials;

	/**
	 * Context der Activity
	 */
	private Context mContext;

	/**
	 * Written by the background task and read in onPostExecute to pick the alert. It is empty when
	 * the page loaded but was not a SessionNet login page, holds an exception's toString when a
	 * request failed, or holds a German status note for 403, 404 or 500.
	 */
	private String URLerror = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_create_profile);

		mEditProfileName = (EditText) findViewById(R.id.edit_profile_name);
		mEditSessionNetUrl = (EditText) findViewById(R.id.edit_session_net_url);
		mBtnCreateProfile = (Button) findViewById(R.id.btn_create_profile);

		mCBSaveCredentials = (CheckBox) findViewById(R.id.cb_save_credentials);

		mContext = this;

	}

	/**
	 * {@Button Click Event} Erstellt ein Profil
	 *
	 * @param v
	 */
	public void createProfile(View v) {
		String profileName = mEditProfileName.getText().toString();
		String sessionNetUrl = mEditSessionNetUrl.getText().toString();
		// Disabled first so repeated clicks cannot start several validation tasks; every branch
		// that ends without finishing the activity enables it again and restores the black text.
		mBtnCreateProfile.setEnabled(false);
		mBtnCreateProfile.setTextColor(Color.GRAY);

		if (profileName.isEmpty()) {
			ErrorHelper.showAlertBox(
					this,
					null,
					getResources().getString(R.string.empty_profile_name));
			mBtnCreateProfile.setEnabled(true);
			mBtnCreateProfile.setTextColor(Color.BLACK);
		} else {
			try {

				URL url = new URL(sessionNetUrl);
				if (AndroidUtil.checkConnectivity(v.getContext())) {

					// The task captures the profile name and checkbox state when it is constructed
					// here, so later edits to the form do not affect this run.
					new ValidateSessionNetUrl().execute(url);
				} else {
					ErrorHelper.showAlertBox(
							this,
							null,
							getResources().getString(R.string.profile_creation_no_connectivity));
					mBtnCreateProfile.setEnabled(true);
					mBtnCreateProfile.setTextColor(Color.BLACK);
				}

			} catch (MalformedURLException e) {
				ErrorHelper.showAlertBox(
						this,
						null,
						getResources().getString(R.string.msg_invalid_sessionneturl));
				mBtnCreateProfile.setEnabled(true);
				mBtnCreateProfile.setTextColor(Color.BLACK);
			}
		}

	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@SuppressLint("DefaultLocale")
	private class ValidateSessionNetUrl extends AsyncTask<URL, Void, Boolean> {

		private boolean appLicenseAvailable;

		/**
		 * Field initializers run on the UI thread when the task is created, before doInBackground
		 * starts.
		 */
		String profileName = mEditProfileName.getText().toString();

		boolean saveCredentials = mCBSaveCredentials.isChecked();
		String sessionNetUrl;

		/**
		 * Prueft die Gueltigkeit der eingegebenen SessionNet URL
		 */
		@SuppressLint("DefaultLocale")
		@Override
		protected Boolean doInBackground(URL... params) {

			sessionNetUrl = params[0].toString();
			// Reset at the start of each run so a message from an earlier click does not carry
			// over.
			URLerror = "";
			if (!sessionNetUrl.endsWith("/"))
				sessionNetUrl = sessionNetUrl + "/";

			boolean valid = false;

			try {
				DefaultHttpClient httpclient = HttpClientUtil
						.createDefaultHttpClient(sessionNetUrl);

				valid = this.checkSessionNet(httpclient);
			} catch (Exception e) {
				// Second attempt with the SNI capable socket factory; the host name is still verified
				try {
					final X509HostnameVerifier hostnameVerifier = SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER;

					// Keeps the first attempt's error, so it is still reported if the second
					// attempt returns normally without finding the login page.
					URLerror = e.toString();

					DefaultHttpClient client = new DefaultHttpClient();
					SchemeRegistry registry = new SchemeRegistry();
					SSLSocketFactory socketFactory = SSLSocketFactory.getSocketFactory();
					socketFactory.setHostnameVerifier(hostnameVerifier);
					// Only https on port 443 is registered, so an http address fails in this
					// attempt with an IllegalStateException whose text onPostExecute matches to
					// show the HTTPS-only hint.
					registry.register(new Scheme("https", new TlsSniSocketFactory(), 443));
					SingleClientConnManager mgr = new SingleClientConnManager(
							client.getParams(), registry);

					DefaultHttpClient httpclient = new DefaultHttpClient(mgr, client.getParams());

					// Set verifier
					HttpsURLConnection
							.setDefaultHostnameVerifier(hostnameVerifier);

					valid = this.checkSessionNet(httpclient);
				} catch (Exception e2) {
					URLerror = e2.toString();
				}
			}
			return valid;

		}

		private boolean checkSessionNet(DefaultHttpClient httpclient)
				throws IOException {

			HttpParams params = httpclient.getParams();
			// Redirects are off for the first request so the Location header of a redirect
			// response can be inspected.
			HttpClientParams.setRedirecting(params, false);

			HttpGet httpget = new HttpGet(sessionNetUrl);

			httpget.setHeader("User-Agent", "belnefen.mandatos.android.2");

			HttpResponse response = httpclient.execute(httpget);

			HttpEntity entity = response.getEntity();

			// check if we have a 302 redirect
			Header locationHeader = response.getLastHeader("Location");
			if (locationHeader != null) {

				String location = locationHeader.getValue();

				// only if relevant
				if (location.contains("ylogon.asp") || location.contains("ylogon.php")) {
					// dump first response's entity:
					entity.consumeContent();

					// set redirects to true for this request
					HttpClientParams.setRedirecting(params, true);

					// perform redirect
					response = httpclient.execute(httpget);

					entity = response.getEntity();
				}
			}

			// possible sessionNet login page or a url is entered which returned by login page
			String content = EntityUtils.toString(entity, "UTF-8");
			// Lower-casing makes the tag search case-insensitive. If either tag is missing,
			// indexOf gives -1 and the substring below throws, which doInBackground treats like a
			// failed request.
			int startPosition = content.toLowerCase().indexOf("<head>");
			int endPosition = content.toLowerCase().indexOf("</head>");

			int responseCode = response.getStatusLine().getStatusCode();
			// These codes only set the message; validity is still decided by the page content, and
			// the message is shown only if that check fails.
			if (responseCode == HttpStatus.SC_NOT_FOUND || responseCode == HttpStatus.SC_FORBIDDEN
					|| responseCode == HttpStatus.SC_INTERNAL_SERVER_ERROR) {
				URLerror = "Es wurde der HTTP-Statuscode " + responseCode
						+ " zur\u00fcckgegeben.";
			}
			// Adding 7, the length of </head>, keeps the closing tag: with <head> at 10 and
			// </head> at 50, the head section is characters 10 to 56.
			String result = content.substring(startPosition, endPosition + 7);

			// check if result is actual sessionNet login page
			boolean valid = false;
			// The page counts as SessionNet when its head contains name="sessionnet" in any letter
			// case.
			if (result.toLowerCase().contains("name=\"sessionnet\"")) {
				valid = true;
			}
			appLicenseAvailable = true;

			return valid;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (result) {

				if (!appLicenseAvailable) {
					// Hinweis auf eine ungueltige Lizent
					ErrorHelper.showAlertBox(mContext, R.string.title_error,
							R.string.msg_not_licensed);
					mBtnCreateProfile.setEnabled(true);
					mBtnCreateProfile.setTextColor(Color.BLACK);
				} else {
					try {
						// The REMEMBER_ME preference is written only when the box is ticked; an
						// unticked box leaves any earlier value in place.
						if (saveCredentials) {
							SharedPreferences sharedPref = PreferenceManager
									.getDefaultSharedPreferences(mContext);
							SharedPreferences.Editor editor = sharedPref.edit();
							editor.putBoolean("REMEMBER_ME", saveCredentials)
									.commit();
						}

						// Versuch das Profil anzulegen
						ProfileManager.getInstance().createProfile(
								mContext, profileName, sessionNetUrl, "php",
								saveCredentials);

						mBtnCreateProfile.setEnabled(true);
						mBtnCreateProfile.setTextColor(Color.BLACK);
						// RESULT_OK tells a caller that started this screen for a result that a
						// profile was created.
						setResult(RESULT_OK);

						Intent intent = new Intent(
								CreateProfileActivity.this, MainActivity.class);
						// Request code -1 asks for no result back; finish then removes this screen
						// from the back stack.
						startActivityIfNeeded(intent, -1);
						finish();
					} catch (ProfileManager.ProfileExistsException e) {
						ErrorHelper.showAlertBox(mContext, R.string.title_error,
								R.string.msg_profile_exists);
						mBtnCreateProfile.setEnabled(true);
						mBtnCreateProfile.setTextColor(Color.BLACK);

					} catch (ProfileManager.CreateProfileFailedException e) {
						ErrorHelper
								.showAlertBox(mContext, R.string.title_error,
										R.string.msg_profile_creation_failed);
						mBtnCreateProfile.setEnabled(true);
						mBtnCreateProfile.setTextColor(Color.BLACK);
					}
				}
			} else {
				// An empty message means the page was reached but was not a SessionNet login page.
				if (URLerror == "") {
					// Hinweis auf eine ungueltige SessionNet URL
					ErrorHelper.showAlertBox(
							CreateProfileActivity.this,
							null,
							getResources().getString(
									R.string.msg_invalid_sessionneturl));
					mBtnCreateProfile.setEnabled(true);
					mBtnCreateProfile.setTextColor(Color.BLACK);
				} else if (URLerror.equals("java.lang.IllegalStateException: Scheme 'http' not registered.")) {
					ErrorHelper
							.showAlertBox(
									CreateProfileActivity.this,
									null,
									getResources()
											.getString(
													R.string.msg_invalid_sessionneturl_cert)
											+ "\n\nDie Adresse wurde per HTTP aufgerufen, ist aber nur per HTTPS erreichbar. \n\nDetails:\n"
											+ URLerror);
					mBtnCreateProfile.setEnabled(true);
					mBtnCreateProfile.setTextColor(Color.BLACK);
				} else if (URLerror.contains("HTTP-Statuscode")) {
					ErrorHelper
							.showAlertBox(
									CreateProfileActivity.this,
									null,
									getResources()
											.getString(
													R.string.msg_invalid_sessionneturl_cert)
											+ "\n\nDie Seite konnte nicht erreicht werden. \n\nDetails:\n"
											+ URLerror);
					mBtnCreateProfile.setEnabled(true);
					mBtnCreateProfile.setTextColor(Color.BLACK);
				} else if (URLerror.contains("No address associated with hostname")
						|| URLerror.contains("Cannot verify hostname:")) {
					ErrorHelper
							.showAlertBox(
									CreateProfileActivity.this,
									null,
									getResources()
											.getString(
													R.string.msg_invalid_sessionneturl_cert)
											+ "\n\nDie Seite konnte nicht erreicht werden. \n\nDetails:\n"
											+ URLerror);
					mBtnCreateProfile.setEnabled(true);
					mBtnCreateProfile.setTextColor(Color.BLACK);
				} else {
					ErrorHelper
							.showAlertBox(
									CreateProfileActivity.this,
									null,
									getResources()
											.getString(
													R.string.msg_invalid_sessionneturl_cert)
											+ "\n\nEs besteht ein Problem mit dem Zertifikat der Website. \n\nDetails:\n"
											+ URLerror);
					mBtnCreateProfile.setEnabled(true);
					mBtnCreateProfile.setTextColor(Color.BLACK);
				}

			}
		}
	}
}
