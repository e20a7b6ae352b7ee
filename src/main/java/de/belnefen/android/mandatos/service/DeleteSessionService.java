package de.belnefen.android.mandatos.service;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import de.belnefen.android.mandatos.account.AccountManager;
import de.belnefen.android.mandatos.database.MasterDatabaseHelper;
import de.belnefen.android.mandatos.profile.ProfileManager;
import de.belnefen.android.mandatos.util.EncryptionUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

/**
 * Removes one session. onHandleIntent gets a file name in the profile home from the session id
 * through EncryptionUtil, DeleteSessionPDF reads that file and starts DeleteDocumentService,
 * keeping annotations, for each document id it finds, and DeleteSessionData flags the session row
 * deleted and broadcasts. Because of the &&, the database step runs only when the file could be
 * read, and only then are that file and the session's .html and .htm files deleted.
 */
public class DeleteSessionService extends IntentService {
	private static final String TAG = DeleteSessionService.class
			.getSimpleName();
	private static ProfileManager profileM = ProfileManager.getInstance();
	/**
	 * Set by DeleteSessionPDF and returned again by DeleteSessionData, so the second step reports
	 * the outcome of the first.
	 */
	private boolean SUCCESS = true;

	public DeleteSessionService() {
		super("DeleteSessionService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		int sessionId = intent.getExtras().getInt("ID_TO_BE_DELETE");
		Log.i(TAG, "\"DeleteSession Service Session Number " +sessionId);
		String htmlFileName = profileM.getProfileHome() +"/"+EncryptionUtil.getDecryptHtmlFile(sessionId, profileM);
		if (DeleteSessionPDF(htmlFileName) && DeleteSessionData(sessionId)) {
		
			Log.i(TAG, "Deleting PDF File from path : "+htmlFileName);
			
			File f = new File(htmlFileName);
			f.delete();
			// Delete HTML File related to Session
				
			File htmlFile = new File(profileM.getProfileHome()+"/"+sessionId+".html");
			htmlFile.delete();
			
			File htmFile = new File(profileM.getProfileHome()+"/"+sessionId+".htm");
			htmFile.delete();
			Log.i(TAG, "Deleted "+htmlFileName.substring(htmlFileName.lastIndexOf('/')+1, htmlFileName.length())+" HTML File.");
			
		}
	}
	
	private boolean DeleteSessionPDF(String filename){
	    
		// try-with-resources closes the reader even when reading fails; a missing or unreadable
		// file yields false, so nothing is deleted.
		try (FileReader fr = new FileReader(filename)) {

		     BufferedReader br = new BufferedReader(fr);

	        String s;
	        StringBuilder content = new StringBuilder(1024);
	        while((s=br.readLine())!=null){
	            // Each matching line starts its own DeleteDocumentService, so a document linked on
	            // several lines is sent for deletion more than once.
	            if(s.contains("mandatos:id=")){
                  content.append(s);
      			  int ind =s.indexOf("mandatos:id=");
				  // The id is the digits that follow the marker; in "…mandatos:id=42&…" or
				  // "…mandatos:id=42\"…" it is 42. Only one id is taken per line.
  				  Long id = Long.valueOf(s.substring(ind+"mandatos:id=".length()).split("\\D", 2)[0]);
				  Log.i(TAG, "Deleting PDF File "+ id);
				  		
				  Intent intent = new Intent(getApplicationContext(), DeleteDocumentService.class);
		    	  intent.putExtra("ID_TO_BE_DELETE", id);
		    	  intent.putExtra("KEEP_ANNOTATIONS", "YES");
          		  startService(intent);
	            }
	        }
	        SUCCESS = true;    //success
		} catch (FileNotFoundException e) {
			SUCCESS = false;   //failure
		} catch (IOException e) {
			SUCCESS = false;
		}
		return SUCCESS;
	}	

	private boolean DeleteSessionData(int sessionId) {
		MasterDatabaseHelper mdh = AccountManager.getInstance().getDatabaseHelper();
		
		String updateQuery = " update MandatosDB.Sitzungs SET deleted = 1 " +
				" where sinr = "+sessionId;
		// The session row is only flagged, not removed; sinr is matched against the id from the
		// intent.
		mdh.executeSql(updateQuery);
		Intent broadcastIntent = new Intent();
	    broadcastIntent.setAction("Session Deleted");
	    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    sendBroadcast(broadcastIntent);
		return SUCCESS;
	}
}
