package de.belnefen.android.mandatos.service;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import de.belnefen.android.mandatos.account.AccountManager;
import de.belnefen.android.mandatos.database.MasterDatabaseHelper;
import de.belnefen.android.mandatos.profile.ProfileManager;

import java.io.File;

/**
 * Removes one document. onHandleIntent reads the id and the "YES"/"NO" KEEP_ANNOTATIONS flag, then
 * DeleteDocumentData updates the database and broadcasts "Session Deleted", and only after that
 * are the PDF and, for "NO", the FDF file deleted from the profile home. With "YES" the annotation
 * row stays, flagged as belonging to a deleted document and as not indexed.
 */
public class DeleteDocumentService extends IntentService {
	private static final String TAG = DeleteDocumentService.class
			.getSimpleName();
	/**
	 * Resolved once, when the class is loaded, and shared by every instance.
	 */
	private static ProfileManager profileM = ProfileManager.getInstance();
	/**
	 * Nothing in this class changes it, so DeleteDocumentData always reports success.
	 */
	private boolean SUCCESS = true;

	public DeleteDocumentService() {
		super("DeleteDocumentService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Log.i(TAG, "DeleteDocument service");
		Long docId = intent.getExtras().getLong("ID_TO_BE_DELETE");
		String keepAnnotations = intent.getExtras().getString("KEEP_ANNOTATIONS");
		if (DeleteDocumentData(docId, keepAnnotations)) {
			String pdfFile = docId + ".pdf";
			File f = new File(profileM.getProfileHome(), pdfFile);
			f.delete();
			if(keepAnnotations.equals("NO")){
				File annoFile = new File(profileM.getProfileHome() + "/" + docId + ".fdf");
				annoFile.delete();
			}
		}
	}
	

	private boolean DeleteDocumentData(Long documentId, String keepAnnotations) {
		MasterDatabaseHelper mdh = AccountManager.getInstance().getDatabaseHelper();
		
		String updateQuery = "UPDATE MandatosDB.documents SET deleted = 1 WHERE id = "+ documentId;
		mdh.executeSql(updateQuery);
		
		String deleteQuery="";
		// Any value other than "NO" keeps the annotations.
		if(keepAnnotations.equals("NO")){
			deleteQuery = "DELETE FROM MandatosDB.annotations WHERE documentid = "+ documentId;
			mdh.executeSql(deleteQuery);
		}else{
			updateQuery = "UPDATE MandatosDB.annotations SET docdeleted = 1, annoindexed = 0 WHERE documentid = "+ documentId;
			mdh.executeSql(updateQuery);
		}
		
		// Delete related jobs
		deleteQuery = " DELETE FROM main.jobs "+
				" WHERE profile = '"+ProfileManager.getInstance().getCurrentProfileName().replace("'", "''")+
				"'  AND documentid = "+ documentId;
		
		// Apostrophes in the profile name are doubled so the name stays one SQL string literal;
		// for example a'b becomes 'a''b'.
		mdh.executeSql(deleteQuery);
		
		// delete from wordarchive  table
		 deleteQuery = " DELETE FROM main.wordarchives  "+
				  "  WHERE id IN  ( SELECT wordid "+ 
				  "					FROM MandatosDB.searchindexs sr" +
				  "                    WHERE  sr.documentid = "+documentId+")"+
				  "                  AND main.wordarchives.counter = 1";
		
		// Words used only by this document (counter 1) must go first; if the decrement ran first,
		// it would take counter 2 down to 1 and this delete would then remove a word another
		// document still uses.
		mdh.executeSql(deleteQuery);
		
		// update the counter by deleting -1
		updateQuery = " UPDATE main.wordarchives "+
				   " SET counter = counter - 1"+
				   "  WHERE  id IN  ( SELECT wordid "+ 
				  "					FROM MandatosDB.searchindexs sr" +
				  "                    WHERE  sr.documentid = "+documentId+")"+
				   "                   AND main.wordarchives.counter > 1";
		
		// Both statements read word ids from searchindexs, so those rows may be deleted only after
		// this; a word listed more than once for the document is still decremented once, because
		// IN matches each archive row once.
		mdh.executeSql(updateQuery);
		
		 deleteQuery = "delete from MandatosDB.searchindexs where documentid = "
				+ documentId;
		mdh.executeSql(deleteQuery);
		
		// Sent whichever way the flag is set.
		Intent broadcastIntent = new Intent();
	    broadcastIntent.setAction("Session Deleted");
	    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    sendBroadcast(broadcastIntent);
		return SUCCESS;
	}
	}
