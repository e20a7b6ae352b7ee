/*
 * Shows each stored profile name as a list row with a select button and a delete button, and
 * drives profile switching and editing from those rows. Selecting a row logs the web view out of
 * the old profile, detaches the old profile's database, opens the chosen profile and records it in
 * main.apps. It then reloads the web view and rebuilds the search and calendar lists. Delete opens
 * a full-screen dialog showing the profile's name and URL; from there the profile can be deleted
 * or its URL changed. A new URL is saved only after ValidateSessionNetUrl fetches it in the
 * background and finds a SessionNet marker in its head. The dialog fields, Done button and old URL
 * are kept in instance fields that the Done handler sets before urlProfileChange and onPostExecute
 * read them.
 */
package de.belnefen.android.mandatos.profile;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import de.belnefen.android.mandatos.CalendarFragment;
import de.belnefen.android.mandatos.R;
import de.belnefen.android.mandatos.SearchFragment;
import de.belnefen.android.mandatos.SessionNetFragment;
import de.belnefen.android.mandatos.account.AccountManager;
import de.belnefen.android.mandatos.calendar.CalendarManager;
import de.belnefen.android.mandatos.calendar.CalendarResultAdapter;
import de.belnefen.android.mandatos.database.MasterDatabaseHelper;
import de.belnefen.android.mandatos.search.SearchResultAdapter;
import de.belnefen.android.mandatos.service.ProfileDeleteService;
import de.belnefen.android.mandatos.service.SessionNetWebViewClient;
import de.belnefen.android.mandatos.util.AndroidUtil;
import de.belnefen.android.mandatos.util.ErrorHelper;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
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
 * 
 * ListAdapter for managing data used by adapter for list view
 * 
 */
public class ProfileResultAdapter extends ArrayAdapter<String> {

	/**
	 * The constructor replaces this with the same list object given to super, so clearing and
	 * refilling it in the click handlers changes the rows shown once notifyDataSetChanged runs.
	 */
	ArrayList<String> profileArray = new ArrayList<String>();
	Context mContext;
	/**
	 * These three fields are assigned only inside the Done handler of the delete dialog;
	 * urlProfileChange and onPostExecute read them, so they are null until Done has been pressed
	 * once.
	 */
	private EditText mEditProfileName;
	private EditText mEditSessionNetUrl;
	private Button mBtnDone;
	/**
	 * URL stored for the profile when the dialog opened; the Done handler compares the edited text
	 * against it and does nothing when they match.
	 */
	private String sessionnetUrlalt;
	
	
	
	public ProfileResultAdapter(Context context, ArrayList<String> values) {
		super(context, R.layout.profile_list, values);
		mContext = context;
		profileArray = values;
	}

	// Doubles single quotes so values can be embedded in SQL string literals
	private static String escapeSql(String value) {
		// Example: "O'Brien" becomes "O''Brien", so the quote cannot end the literal; null passes
		// through unchanged.
		return value == null ? null : value.replace("'", "''");
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// A new row is inflated on every call and convertView is never reused, so no state carries
		// over between rows.
		LayoutInflater inflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		// Get reference to row View to update data of TextView and Button Control
		final View profileView = inflater.inflate(R.layout.profile_list, parent, false);
		
		final Button btProfileSelect = (Button) profileView.findViewById(R.id.btProfileSelect);
		ImageButton btProfileDelete = (ImageButton) profileView.findViewById(R.id.btProfileDelete);
		final ImageView imgView = (ImageView) profileView.findViewById(R.id.imgTick);
										
		// Assign row Text value
		btProfileSelect.setText(profileArray.get(position));
		
			// Because the row is always freshly inflated, only the visible case needs setting;
			// other rows keep the layout's default tick visibility.
			if (profileArray.get(position).equals(ProfileManager.getInstance().getCurrentProfileName())) {
				imgView.setVisibility(View.VISIBLE);
			} 
		
		// Manage button event for selecting profile
		btProfileSelect.setOnClickListener(new View.OnClickListener() {
							
				public void onClick(View view) {
					MasterDatabaseHelper mdh = AccountManager.getInstance().getDatabaseHelper();
					String profileName = profileArray.get(position);
					
					// The attached profile database is detached before openProfile switches to
					// another profile.
					mdh.executeSql("DETACH DATABASE 'MandatosDb'");
					ProfileManager.getInstance().setUsername(null);
					ProfileManager.getInstance().setPassword(null);
					WebView mywebview = SessionNetFragment.mWebView;
					mywebview.loadUrl(ProfileManager.getInstance().getCurrentProfile() + "ylogoff." + ProfileManager.getInstance().getExtension());
					
					// After this call getCurrentProfile and getProfileHome refer to the chosen
					// profile, which the update and the reload below depend on.
					ProfileManager.getInstance().openProfile(view.getContext(), profileName);
					
					// The UPDATE has no WHERE clause, so every row of main.apps gets the new name
					// and directory.
					final String UPD_LAST_ACTIVE_PROFILE = " UPDATE main.apps " +
																    "    SET lastactiveprofile = '" + escapeSql(profileName) + "' ," +
																    "\t\t  profiledirectory = '" + escapeSql(ProfileManager.getInstance().getProfileHome().toString()) + "';"; 															
					mdh.executeSql(UPD_LAST_ACTIVE_PROFILE);
		
					// History and cache are cleared so pages of the previous profile are not shown
					// or reused under the new one.
					mywebview.clearHistory();
					mywebview.clearCache(true);
					mywebview.setWebViewClient(new SessionNetWebViewClient(mContext));
					mywebview.loadUrl(ProfileManager.getInstance().getCurrentProfile());
				    
					// Refilled from the database in lastactive order rather than reordered in
					// memory.
					profileArray.clear();
					profileArray.addAll(getRefreshProfileList());
					
					notifyDataSetChanged();
					
					// Search results are rebuilt only if a search has been run; otherwise there is
					// no keyword list to rebuild from.
					if (SearchFragment.keywords != null) {
						SearchResultAdapter mSearchResultAdapter = new SearchResultAdapter(mContext, SearchFragment.minflater, SearchFragment.keywords);
						SearchFragment.mListView.setAdapter(mSearchResultAdapter);
						mSearchResultAdapter.notifyDataSetChanged();
					}
					
					// The calendar list is always rebuilt for the month already selected, now
					// filled with the new profile's events.
					CalendarResultAdapter calendarResultAdapter = new CalendarResultAdapter(mContext , CalendarFragment.inflater, CalendarManager.getInstance().getEventsForMonth(CalendarFragment.mSelectedMonth), CalendarFragment.mSelectedMonth);
					CalendarFragment.mEventListView.setAdapter(calendarResultAdapter);
					calendarResultAdapter.notifyDataSetChanged();	
					
				}
			});
			
		// Manage button event for deleting profile
		btProfileDelete.setOnClickListener(new View.OnClickListener() {
							
			public void onClick(View view) {
				// position was captured when the row was bound, so the name is read from the list
				// as it stands when the button is pressed.
				String profilename = profileArray.get(position);
				deleteProfile(view, profilename);
			}
		});
		
		return profileView;
	}
	
	/**
	 * Builds the profile dialog: the name is read-only and the URL is editable. The Done button
	 * stays hidden until the URL field is tapped. Delete is disabled while only one profile
	 * exists.
	 */
	public void deleteProfile(final View view, final String profilename){
		MasterDatabaseHelper mdh = AccountManager.getInstance().getDatabaseHelper();
		final Dialog deleteProfileDialog = new Dialog(view.getContext(),
				android.R.style.Theme_DeviceDefault_Light_NoActionBar_Fullscreen);
		deleteProfileDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

		LayoutInflater inflator = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View profileDeleteView = inflator.inflate(
				R.layout.create_delete_profile, null);

		final EditText profileName = (EditText) profileDeleteView
				.findViewById(R.id.etProfileName);
		final EditText sessionNetUrl = (EditText) profileDeleteView
				.findViewById(R.id.etSessionNetUrl);
		LinearLayout llSaveCredentials = (LinearLayout) profileDeleteView
				.findViewById(R.id.llSaveCredentials);
		llSaveCredentials.setVisibility(LinearLayout.INVISIBLE);
		
		final String SEL_PROFILE_URL = " SELECT url FROM main.profiles WHERE name = ? ;"; 
		final String[] SEL_ARGS = {profilename};
		// moveToFirst is not checked, so a profile row with this name must exist before the dialog
		// opens.
		final Cursor cur_url = mdh.getRawData(SEL_PROFILE_URL, SEL_ARGS);
		cur_url.moveToFirst();
		final String sessionneturl = cur_url.getString(0);
		cur_url.close();
		
		profileName.setText(profilename);
		sessionNetUrl.setText(sessionneturl);
		sessionnetUrlalt = sessionneturl;
		// The profile name cannot be edited, so the name read back by the Done handler is always
		// the one shown here.
		profileName.setFocusable(false);
		sessionNetUrl.setFocusable(true);
		
		deleteProfileDialog.setContentView(profileDeleteView);

		deleteProfileDialog.show();

		// Get reference of the dialog buttons
		final Button btBack = (Button) profileDeleteView
				.findViewById(R.id.btBack);
		final Button btDone = (Button) profileDeleteView
				.findViewById(R.id.btDone);
		// Hidden until the URL field is tapped (see the click listener at the end of this method).
		btDone.setVisibility(LinearLayout.INVISIBLE);
		final Button btDeleteProfile = (Button) profileDeleteView.findViewById(R.id.btDeleteProfile);
		
		final String CHK_PROFILE_CNT = " SELECT * FROM main.profiles ;"; 
		final Cursor cur_cnt = mdh.getRawData(CHK_PROFILE_CNT, null);
		// Every profile row is fetched only to count them; with exactly one left, delete is
		// disabled, so the last profile cannot be removed here.
		if (cur_cnt.getCount() == 1){
			btDeleteProfile.setEnabled(false);
		}
		cur_cnt.close();
		/**
		 * Set onClickListener for back button
		 * */
		btBack.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				deleteProfileDialog.dismiss();
			}
		});
		
		btDone.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// Assigns the shared fields before urlProfileChange runs, because that method
				// reads the name, URL and button only through them.
				mEditSessionNetUrl = (EditText) profileDeleteView.findViewById(R.id.etSessionNetUrl);
				mEditProfileName = (EditText) profileDeleteView.findViewById(R.id.etProfileName);
			    mBtnDone = (Button) profileDeleteView.findViewById(R.id.btDone);
			    String profileName = mEditProfileName.getText().toString();
			    String sessionNetUrl =  mEditSessionNetUrl.getText().toString();
			    // An unchanged URL returns early and leaves the button enabled, so no network
			    // check is started.
			    if (sessionnetUrlalt.equals(sessionNetUrl)) {
			        return;
			    }
			    mBtnDone.setEnabled(false);
				// Black text while the button is disabled; the paths below restore it to white
				// when they re-enable it.
				mBtnDone.setTextColor(Color.BLACK);
				urlProfileChange(v);
			}
		});
		
		btDeleteProfile.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				final String DEL_PROFILE = " DELETE FROM main.profiles WHERE name = '" + escapeSql(profilename) + "';"; 
				mdh.executeSql(DEL_PROFILE);	
				
				// If the deleted profile was the active one, the most recently active remaining
				// profile becomes current.
				if (profilename.equals(ProfileManager.getInstance().getCurrentProfileName())) {
					//Select last active profile for update app database infos
					final String selectQuery = "SELECT name , url FROM main.profiles ORDER BY lastactive desc LIMIT 1 ;";
				    final String[] selectArgs = {};
				    final Cursor cursor = mdh.getRawData(selectQuery, selectArgs);
					cursor.moveToFirst();
					
					final String UPD_LAST_ACTIVE_PROFILE = " UPDATE main.apps " +
																"    SET lastactiveprofile = '" + escapeSql(cursor.getString(0)) + "' ," +
																"\t\t  profiledirectory = '" + escapeSql(new File(AccountManager.getInstance().getAccountHome(), cursor.getString(0)).toString()) + "';"; 															
					mdh.executeSql(UPD_LAST_ACTIVE_PROFILE);
					cursor.close();
					mdh.executeSql("DETACH DATABASE 'MandatosDb'");
					WebView mywebview = SessionNetFragment.mWebView;
					// The logoff still targets the deleted profile's server, because
					// activateLastProfile has not run yet.
					mywebview.loadUrl(ProfileManager.getInstance().getCurrentProfile() + "ylogoff." + ProfileManager.getInstance().getExtension());
					
					mywebview.clearHistory();
					mywebview.clearCache(true);
				    ProfileManager.getInstance().setUsername(null);
					ProfileManager.getInstance().setPassword(null);
					// Only after this call does getCurrentProfile return the newly activated
					// profile, which the next loadUrl uses.
					ProfileManager.getInstance().activateLastProfile(v.getContext());
					mywebview.setWebViewClient(new SessionNetWebViewClient(mContext));
					mywebview.loadUrl(ProfileManager.getInstance().getCurrentProfile());
				}
				
				profileArray.clear();
				profileArray.addAll(getRefreshProfileList());
				
				notifyDataSetChanged();
				
				// Start profile delete service
				Intent delProfileIntent = new Intent(mContext, ProfileDeleteService.class);
				delProfileIntent.putExtra("DELETE_PROFILE", profilename);
				mContext.startService(delProfileIntent);
				
				deleteProfileDialog.dismiss();
			}
		});
					
		// Tapping the URL field relabels Done and makes it visible, so saving is only offered once
		// the user has started editing.
		sessionNetUrl.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				btDone.setText("Speichern");
				btDone.setVisibility(LinearLayout.VISIBLE);
			}
		});
	}
	
	/**
	 * Reads every profile name, most recently active first; with no rows the returned list is
	 * empty, since moveToFirst is false.
	 */
	public ArrayList<String> getRefreshProfileList () {
		MasterDatabaseHelper mdh = AccountManager.getInstance().getDatabaseHelper();
		final String SEL_ALL_PROFILES = " SELECT name FROM main.profiles ORDER BY lastactive desc;"; 
		final Cursor cur_prof = mdh.getRawData(SEL_ALL_PROFILES, null);
		ArrayList<String> profileList = new ArrayList<String>();
		
		if (cur_prof.moveToFirst()) {
			do {
				profileList.add(cur_prof.getString(0));
			} while (cur_prof.moveToNext());
		}
		cur_prof.close();
		return profileList;
	}

    
    /**
     * Expects the Done handler to have set mEditProfileName, mEditSessionNetUrl and mBtnDone. Each
     * failure path shows an alert and re-enables Done in white. Success is handled asynchronously
     * by the listener.
     */
    public void urlProfileChange(View v){
        final String profileName = mEditProfileName.getText().toString();
        final String sessionNetUrl =  mEditSessionNetUrl.getText().toString();
        
        // An empty name stops here without touching the URL or the network.
        if ( profileName.isEmpty() ) {
			ErrorHelper.showAlertBox(mContext, null, "Profilname leer");
	        mBtnDone.setEnabled(true);
	        mBtnDone.setTextColor(Color.WHITE);
        } else {
 	        try {
 	            // Throws MalformedURLException for text without a known protocol, e.g. "host/sn",
 	            // which is handled by the catch below.
 	            URL url = new URL(sessionNetUrl);
 	     
 	            // Connectivity is checked before starting the background task, so an offline
 	            // device gets a direct message instead of a failed fetch.
 	            if (!AndroidUtil.checkConnectivity(mContext)) { 
 	    			ErrorHelper.showAlertBox(mContext, null, "Keine Internetverbindnung");
 	    	        mBtnDone.setEnabled(true);
 	    	        mBtnDone.setTextColor(Color.WHITE);
 	    	        return; 
 	    		}
 	            
 	            // The listener is called from onPostExecute on the UI thread and only with true,
 	            // so the false branch is not reached through this task.
 	            ValidateSessionNetUrl task = new ValidateSessionNetUrl(new UrlValidationListener() {
 	                @Override
 	                public void onUrlValidated(boolean result) {
 	                	if (result == true) {
 							MasterDatabaseHelper mdh = AccountManager.getInstance().getDatabaseHelper();
 							// Both values pass through escapeSql before being placed in the string
 							// literals.
 							String UPD_PROFILE=" UPDATE  main.profiles SET url = '" + escapeSql(sessionNetUrl) + "' WHERE name = '" + escapeSql(profileName) + "';";
 							mdh.executeSql(UPD_PROFILE);
 							ErrorHelper.showAlertBox(mContext, null, "URL geändert!");
 	 				        mBtnDone.setEnabled(true);
 	 				        mBtnDone.setTextColor(Color.WHITE);
 						} else {
 							ErrorHelper.showAlertBox(mContext, null, "Falsche URL");
 	 				        mBtnDone.setEnabled(true);
 	 				        mBtnDone.setTextColor(Color.WHITE);
 	 	 				    return;
 						}                	
 	                }
 	            });
 	            task.execute(url);
 	        } catch (MalformedURLException e) {
 	        	ErrorHelper.showAlertBox(mContext, null, "Fehlerhafte SessionNET Url1");
 		        mBtnDone.setEnabled(true);
 		        mBtnDone.setTextColor(Color.WHITE);
 				    return;
 	        }	    
         }	    
    }
    
	/**
	 * Callback by which ValidateSessionNetUrl reports a positive check back to urlProfileChange.
	 */
	public interface UrlValidationListener{
        public void onUrlValidated(boolean result);
		
	}
	
	
	/**
	 * Fetches the given URL off the UI thread and returns true only if the page head contains the
	 * SessionNet marker. It falls back to a second client if the first attempt throws. Any failure
	 * yields false.
	 */
	private class ValidateSessionNetUrl extends AsyncTask<URL, Void, Boolean> {
		String sessionNetUrl;
		private UrlValidationListener mListener;
		/**
		 * Set to true only at the end of checkSessionNet, so it is false whenever both attempts
		 * threw.
		 */
		private boolean appLicenseAvailable;
		 
	    public ValidateSessionNetUrl(UrlValidationListener mListener){
	        this.mListener = mListener;
	    }
	
	    protected Boolean doInBackground(URL... urls) {
			sessionNetUrl = urls[0].toString();
			
			if (!sessionNetUrl.endsWith("/")) {
				sessionNetUrl += "/";

			}
			boolean validUrl;
			try {
				// Try first with the default client
				DefaultHttpClient httpClient = new DefaultHttpClient();
				validUrl = checkSessionNet(httpClient);

			} catch (Exception e) {
				// Retry with the TlsSniSocketFactory registered for https
				try {
					// The second client's registry has only https on port 443 through
					// TlsSniSocketFactory, so this attempt covers https URLs only.
					HostnameVerifier hostnameVerifier = SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER;

					DefaultHttpClient client = new DefaultHttpClient();
					SchemeRegistry registry = new SchemeRegistry();
					SSLSocketFactory socketFactory = SSLSocketFactory
							.getSocketFactory();
					socketFactory.setHostnameVerifier((X509HostnameVerifier) hostnameVerifier);
					registry.register(new Scheme("https", new TlsSniSocketFactory(), 443));
					SingleClientConnManager mgr = new SingleClientConnManager(
							client.getParams(), registry);
					DefaultHttpClient httpClient = new DefaultHttpClient(mgr,
							client.getParams());
					
					// Set the specified host name verifier for HTTPS
					// connections
					HttpsURLConnection.setDefaultHostnameVerifier(hostnameVerifier);
					validUrl = checkSessionNet(httpClient);

				} catch (Exception e1) {
					// A failure of the second attempt is reported as an invalid URL rather than an
					// error.
					validUrl = false;
				}
			}
			return validUrl;
		}

			// Loads the page and checks its head for the SessionNet marker
			private boolean checkSessionNet(final DefaultHttpClient httpClient)
					throws IOException {
				HttpParams params = httpClient.getParams();
				// Redirects are turned off so the Location header of the first response can be
				// inspected.
				HttpClientParams.setRedirecting(params, false);

				HttpGet request = new HttpGet(sessionNetUrl);
				request.setHeader("User-Agent", "belnefen.mandatos.android.2");

				HttpResponse response = httpClient.execute(request);
				HttpEntity entity = response.getEntity();

				Header header = response.getLastHeader("Location");
	
			    
			    if (header != null) {
					String location = header.getValue();
			
					// Only a redirect to a ylogon.asp or ylogon.php login page is followed, by
					// repeating the request with redirects on; any other redirect leaves the
					// original response body in use.
					if (location.contains("ylogon.asp") || location.contains("ylogon.php")) {
						// The first body is consumed before the second request.
						entity.consumeContent();
						HttpClientParams.setRedirecting(params, true);
						entity = httpClient.execute(request).getEntity();
						
					}
				}
			    
			    String responseString = EntityUtils.toString(entity, "UTF-8");
			
				// Example: "<head>" at index 10 and "</head>" at 200 give substring(10, 207),
				// including the 7-character closing tag. If the head tag is missing, indexOf gives
				// -1 and substring throws, which doInBackground treats as a failed attempt.
				int headStart = responseString.toLowerCase().indexOf("<head>");
				int headEnd = responseString.toLowerCase().indexOf("</head>");
				String relString = responseString.substring(headStart, headEnd + 7);
				
				boolean validUrl;
				// The page counts as SessionNet when the lower-cased head contains
				// name="sessionnet", in any letter case in the source.
				if (relString.toLowerCase().contains("name=\"sessionnet\"")) {
					validUrl = true;
				}  else {
					validUrl = false;
				}
			     
			    appLicenseAvailable = true;
			    
				return validUrl;
			}
	    
	    /**
	     * Runs on the UI thread: a null or false result shows the generic alert and re-enables
	     * Done; true goes to the listener.
	     */
	    protected void onPostExecute(Boolean result) {
			if (result != null && result.booleanValue()) {
				if (!appLicenseAvailable) {
					ErrorHelper.showAlertBox(mContext,
							R.string.title_error,
							R.string.msg_not_licensed);
			        mBtnDone.setEnabled(true);
			        mBtnDone.setTextColor(Color.WHITE);
				} else {
					 mListener.onUrlValidated(result);
				}
			} else {
				ErrorHelper.showAlertBox(mContext, null, "Fehlerhafte Vorgaben. Bitte überprüfen Sie Ihre Vorgaben");
		        mBtnDone.setEnabled(true);
		        mBtnDone.setTextColor(Color.WHITE);
			}
		}
	}
	
	
	
}
