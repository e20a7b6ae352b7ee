package de.belnefen.android.mandatos.service;

import android.annotation.SuppressLint;
import android.app.IntentService;
import android.content.Intent;
import android.database.Cursor;
import android.util.Log;

import de.belnefen.android.mandatos.Mandatos;
import de.belnefen.android.mandatos.account.AccountManager;
import de.belnefen.android.mandatos.database.MasterDatabaseHelper;
import de.belnefen.android.mandatos.profile.ProfileManager;
import de.belnefen.android.mandatos.util.AndroidUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.regex.Pattern;

/**
 * Runs on the IntentService worker thread; intents are handled one at a time, so the clean-ups
 * below never overlap within this service.
 */
public class ClearAppDataService extends IntentService
{
  private static final String TAG = ClearAppDataService.class.getSimpleName();

  public ClearAppDataService()
  {
    super("Clear Document Comments Service");
  }
  /**
   * Method to check whether the word consists only of letters (including umlauts)
   * and has at least 4 characters
   *
   * @param str, String value that needs to be checked
   */
  
  private static boolean isWord(final String str)
  {
	  
	  // Requires the whole token to be at least 4 letters; "Haus" matches, "Tag" and "abc1" do
	  // not. Shorter words are neither counted nor uncounted here.
	  Pattern WORD_CHECKER = Pattern.compile("^[A-Za-zÄÖÜäöüß]{4,}$");
	  return str != null && WORD_CHECKER.matcher(str).matches();

  }
  /**
   * Method to 
   * 1) Get the annotation data of the document
   * 2) look up each word in the wordarchives table
   * 3) delete the searchindexs entry of the word for this document
   * 4) delete the word from wordarchives if the counter is 1
   * 5) otherwise decrement the counter
   *
   * @param PDFId, document id
   */
  @SuppressLint("DefaultLocale")
  private void maintainIndexing(int PDFId) {
	  MasterDatabaseHelper mdh = AccountManager.getInstance().getDatabaseHelper();
	  
       // Get the max date count for deleting the Documents and Comments
       Mandatos.DeleteOldDocDate = AndroidUtil.getMaxDate(Mandatos.pref_keepDocMax);
  	   Log.i(TAG,"Date for Deleting Document :: "+Mandatos.DeleteOldDocDate.toString());
  	 
  	   Mandatos.DeleteOldComDate = AndroidUtil.getMaxDate(Mandatos.pref_keepComMax);
  	   Log.i(TAG,"Date for Deleting Commnets :: "+Mandatos.DeleteOldComDate.toString());
 	 
	  String getData = "Select data from MandatosDB.annotations where documentid = "+ PDFId;
	  Cursor crdata= mdh.getRawData(getData, null);
	  // An empty result means the document has no annotation row, so nothing is uncounted.
	  if (crdata.moveToFirst()) {
		  String anotedData = crdata.getString(0);
		  if(!anotedData.isEmpty()){
			  for (String word : anotedData.split("[^\\p{L}\\p{N}]"))  { //splitting the words based the non-characters 

					  if(isWord(word)){
						  int wordid;
						  String deleteQuery = "";
						  
						  // Look up the word in the word archive table
						  String SEL_WORDARCHIVE = " SELECT id FROM main.wordarchives   WHERE word = '"+word.toLowerCase()+"';";

						  Cursor cr_wd = mdh.getRawData(SEL_WORDARCHIVE, null);
						  if(cr_wd.moveToFirst())
						  {
							  wordid = cr_wd.getInt(0);
							  
							   // The search index entry goes first; the archive counter is then
							   // reduced once for each matching word.
							   deleteQuery = " DELETE FROM MandatosDB.searchindexs "+
								  " WHERE documentid = "+PDFId+
								  "  AND wordid = "+wordid+";";
							  
							  mdh.executeSql(deleteQuery);
							  
							  // delete the wordid if the counter is 1   in wordarchive  table
							   deleteQuery = " DELETE FROM main.wordarchives "+
									  " WHERE id = "+wordid+ "  AND counter = 1 ";
							    
							   // The delete must run before the decrement: a counter of 2 drops to
							   // 1 in the update, and running the delete afterwards would remove
							   // that still-used word.
							   mdh.executeSql(deleteQuery);
							
							   // update the counter with -1
							   String updateQuery = " UPDATE main.wordarchives "+
									   " SET counter = counter - 1"+
									   "  WHERE id = "+wordid+
									   "   AND counter > 1 ";
							   
							   // A word that occurs several times in the annotation is decremented
							   // once per occurrence.
							   mdh.executeSql(updateQuery);
							  
						  }
						  cr_wd.close();   
					  }
				  }
			  }
		  }
	     crdata.close();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
	  MasterDatabaseHelper mdh = AccountManager.getInstance().getDatabaseHelper();
	  
	  /* Getting Document ids from the intent */
	  String sTitle =intent.getExtras().getString("TITLE");
	  Log.i(TAG,sTitle);
	  	// Any title other than "DOCS" is treated as a request to clear old comments.
	  	if(sTitle.equals("DOCS"))
		{
		  ArrayList<String> DocumentIds = intent.getExtras().getStringArrayList("OldDocuments");
		  for (int i = 0; i < DocumentIds.size(); i++)
		  {
			  Log.i(TAG, TAG + " Deleting PDF File " + Long.toString(Long.valueOf(DocumentIds.get(i))) + ".pdf" );
			
			  // Document Deleting Service
			  Intent DDSintent = new Intent(getApplicationContext(), DeleteDocumentService.class);
			  DDSintent.putExtra("ID_TO_BE_DELETE", Long.valueOf(DocumentIds.get(i)));
			  // The PDF goes but annotations are kept, so only the document row is marked deleted.
			  DDSintent.putExtra("KEEP_ANNOTATIONS", "YES");
			  startService(DDSintent);
		  }
		   DocumentIds.clear();
		}
		else
		{
			ArrayList<String> DocumentIds = intent.getExtras().getStringArrayList("OldComments");
		 
			for (int i = 0; i < DocumentIds.size(); i++)
			{
				String FDFFilename = ProfileManager.getInstance().getProfileHome() + "/" + Integer.valueOf(DocumentIds.get(i)) + ".fdf";
				Log.i(TAG, "Deleting FDF File from path : "+FDFFilename);
			 	File fdfExt = new File(FDFFilename);
			 	Log.i(TAG,"--------------------------------------------");
			 	
			 	// Indexing has to be reduced before the annotation row is deleted, because
			 	// maintainIndexing reads the words from that row.
			 	maintainIndexing(Integer.valueOf(DocumentIds.get(i)));

			 	String deleteQuery = "delete from MandatosDB.annotations where documentid = "+Integer.valueOf(DocumentIds.get(i));
				mdh.executeSql(deleteQuery);
				
				if(fdfExt.exists())
				fdfExt.delete();
			} 
		   DocumentIds.clear();
		}
	}
}
