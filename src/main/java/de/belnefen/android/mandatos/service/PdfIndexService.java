/*
 * Processes every index job for the current profile that is waiting to run. Each job is marked
 * Running, its PDF is decrypted, and words are collected either from the page text or from the
 * page's not-yet-indexed annotations. The words are loaded into an in-memory table attached as
 * temp_db. From there, SQL statements raise counters in main.wordarchives, add new archive words,
 * and link the document's pages to archive ids in MandatosDB.searchindexs. The job ends as OK, or
 * as Error if anything throws after decryption. temp_db is detached again on both outcomes, so the
 * next job can attach it.
 */
package de.belnefen.android.mandatos.service;

import android.annotation.SuppressLint;
import android.app.IntentService;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;
import android.os.AsyncTask;
import android.util.Log;

import com.qoppa.android.pdfProcess.PDFDocument;
import com.qoppa.android.pdfProcess.PDFPage;
import com.qoppa.android.pdfViewer.fonts.StandardFontTF;

import de.belnefen.android.mandatos.Mandatos;
import de.belnefen.android.mandatos.account.AccountManager;
import de.belnefen.android.mandatos.database.MasterDatabaseHelper;
import de.belnefen.android.mandatos.profile.ProfileManager;
import de.belnefen.android.mandatos.util.EncryptionUtil;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

@SuppressLint({ "DefaultLocale", "SimpleDateFormat" })
public class PdfIndexService extends IntentService {
    
	// Log tag shared by every log line of the service, including the timing lines.
	private static final String TAG = PdfIndexService.class.getSimpleName();
	// Extension appended to the document id to form the stored file name read by
	// ProfileManager.readDecrypted.
	private static final String FILE_EXT = "pdf";

	// Incremented once per job that reaches the end of the loop body, whether it was indexed or
	// failed. Jobs skipped by a decryption failure are not counted.
	public int Count = 0;
	
	public PdfIndexService() {
		super("PdfIndexService");
	}

	@Override
	public void onCreate() {

		super.onCreate();
		Log.i(TAG, "@@@@@@>>>>>>>>>>>>>>>>>>>>>----------PDFindexService.onCreate");
	}			
	
	
	// Runs on the IntentService worker thread, so every job is handled one after another here. The
	// database helper and profile name are fetched once and reused for all jobs of this intent.
	@SuppressLint("DefaultLocale")
    @Override
	protected void onHandleIntent(Intent intent) {
		// Hole Instanz des MasterDatabaseHelper
		MasterDatabaseHelper mdh = AccountManager.getInstance().getDatabaseHelper();

        // Start time of the whole pass, used only for the final log line.
        long serviceStart = System.currentTimeMillis();
		// Holds the summary of the most recently indexed job. It stays empty if no job succeeded
		// and is appended to both final log lines.
		String logausschrift = "";

        // Ermittle Profilname
        String profile = ProfileManager.getInstance().getCurrentProfileName();
        // Hochkommas im Profilnamen für SQL-Literale maskieren
        String profileSql = profile == null ? null : profile.replace("'", "''");

		// If the profile name is null, the concatenation writes the text null into the quoted
		// literal. Only rows whose profile is that text then match.
		String SEL_PDF_TO_INDEX = "" +
                        " SELECT jobtype, documentid " +
                        " FROM main.jobs " +
                        " WHERE profile = '" + profileSql + "'" +
                        " AND handlerid = " + Mandatos.JobHandlerIndexServer + "" +
                        " AND status = " + Mandatos.State_WaitingToRun + ";" ;

                        Log.i(TAG, "@@@@@@@@@@@@@@@----------PDFindexService.getRawData----> SEL_PDF_TO_INDEX: ");

		// Offene Indexierungsjobs laden
		Cursor cur_jobs = mdh.getRawData(SEL_PDF_TO_INDEX, null);
		// moveToFirst returns false when no job is waiting, so the loop is skipped and only the
		// cursor is closed.
		if (cur_jobs.moveToFirst()){
			do{

                long jobStart = System.currentTimeMillis();

                // Ermittle jobtype
                int jobType = cur_jobs.getInt(0);

                // Ermittle die Document ID
				int pdfDocumentId = cur_jobs.getInt(1);
		     	// For example, document id 42 gives the file name "42.pdf".
		     	String pdfDocument = pdfDocumentId + "." + FILE_EXT;

                Log.i(TAG, "@@@@@@@@@@@@@@@----------PDFindexService.PdfDownloadService----> DOCUMENT: " + pdfDocument);

                //  Den Job auf Status Indexing setzen
                String UPD_START_INDEXING = "" +
                        " UPDATE main.jobs " +
                        " SET status = " + Mandatos.State_Running + " " +
                        "WHERE profile = '" + profileSql + "'" +
                        " AND documentid = " + pdfDocumentId +
                        " AND handlerid = " + Mandatos.JobHandlerIndexServer + "" +
                        " AND jobtype = " + jobType +
                        " AND status = " + Mandatos.State_WaitingToRun + ";" ;

                Log.i(TAG, "@@@@@@@xxxxxx@@@@@@@@----------PDFindexService.getRawData----> UPD_START_INDEXING: ");

                // The status must be Running before the work starts, because both the OK and the
                // Error updates only match rows whose status is Running.
                mdh.executeSql(UPD_START_INDEXING);

 		        InputStream instream;  
                
                try {  
					// A failure here happens before any PDF or temp_db work, so nothing needs to
					// be released in the catch below.
					instream = ProfileManager.getInstance().readDecrypted(pdfDocument);
				} catch (EncryptionUtil.EncryptionFailedException e) {
					// Only a missing file removes the jobs, and then every job row of this
					// document and profile is deleted, whatever its handler or type. Other
					// decryption failures leave the job in Running and move straight to the next
					// row, without counting it.
					if (e.getCause() instanceof FileNotFoundException) {

						// Löschen des Eintrags in der Tabelle 'jobs'
						String deleteQuery = " DELETE FROM main.jobs " +
                                " WHERE profile = '" + profileSql + "'" +
							    "  AND documentid = " + pdfDocumentId + "";

                        Log.i(TAG, "@@@@@@@xxxxxx@@@@@@@@----------PDFindexService.getRawData----> deleteQuery: ");

						mdh.executeSql(deleteQuery);
					}
					// Behandlung des Fehler abgeschloßen. Gehe zurück zum ResultSet-Iterator
					continue;
				}
		        
		        // The font class's static asset manager is set from this service's assets before
		        // any PDFDocument is built.
		        StandardFontTF.mAssetMgr = this.getAssets(); 

				try {
					// Open PDF
					PDFDocument document = new PDFDocument(instream, null);
					
					// Word list
					Map<String, Integer> wordLocations = new HashMap<String, Integer>();

					// The producer is read only for the log line below.
					String producer = document.getDocumentInfo().getProducer();
					document.getDocumentInfo().getSubject();
					document.getPermissions().isChangeDocumentAllowed();
                    Log.i(TAG, "PDF erstellt mit -----> " + producer);
			
					// For each page
					for (int pageNo = document.getPageCount() - 1 ; pageNo >= 0 ; pageNo--) {											
						// Get page
						PDFPage page = document.getPage(pageNo);
						// Starts empty so the annotation branch can append each data value after a
						// space. If the page has no annotations, split yields no usable word.
						String text = "";
                        String[] words;


                        // Jobtyp 10: gesamten Seitentext indizieren, sonst nur die Annotationen
                        if (jobType == Mandatos.IndexerJobTypeDocument){

                            // Indiziere den Text im PDF
                            text = page.getAllText();
                        } else {
                            String SEL_ANNOTATIONS = "SELECT data" +
                                    " FROM MandatosDb.annotations " +
                                    " WHERE documentid = " + pdfDocumentId
                                    + "   AND page = " + pageNo
                                    + " \t AND annoindexed = 0 "
                                    + "   AND docdeleted = 0 ;";

                            Log.i(TAG, "@@@@@@@xxxxxx@@@@@@@@----------PDFindexService.getRawData----> SEL_ANNOTATIONS: ");

                            // The annotation cursor is closed right after it has been read, before
                            // the rows are marked as indexed.
                            Cursor cr = mdh.getRawData(SEL_ANNOTATIONS, null);
                            if (cr.moveToFirst()) {
                                do {
                                    text = text + " " + cr.getString(0);
                                } while (cr.moveToNext());
                            }
                            cr.close();
                            // Annotationen der Seite als indiziert markieren
                            String UPD_ANNO_INDEX_STAT = "UPDATE MandatosDb.annotations " +
                                    "    SET annoindexed = 1 " +
                                    " WHERE documentid = " + pdfDocumentId
                                    + "   AND uid IN ('Text', 'FreeText') "
                                    + "   AND page = " + pageNo
                                    + " \tAND annoindexed = 0 "
                                    + "   AND docdeleted = 0 ;";

                            Log.i(TAG, "@@@@@@@xxxxxx@@@@@@@@----------PDFindexService.getRawData----> UPD_ANNO_INDEX_STAT: ");

                            mdh.executeSql(UPD_ANNO_INDEX_STAT);
                        }

                        // Splits on every character that is neither a Unicode letter nor a digit.
                        // Tokens that mix in digits, such as "Vertrag2024", survive the split but
                        // fail isWord.
                        words = text.split("[^\\p{L}\\p{N}]");
						
						for (String s : words) {
							if ((s != null) && (!"".equals(s)) && (isWord(s))) {
								// Words are stored in lower case, so "Haus" and "HAUS" collapse to
								// one map key. The archive therefore only ever receives lower-case
								// words from here.
								String key = s.toLowerCase();
								wordLocations.put(key, pageNo);
							}
						}
					}								

					// The PDF stream is closed as soon as all pages are read. The rest of the job
					// only touches the database.
					instream.close();


                    Log.i(TAG, "@@@@@@@xxxxxx@@@@@@@@----------PDFindexService.getRawData----> ATTACH DATABASE ':memory:' AS temp_db: ");

					// Lege temporäre Datenbank im RAM an.
					mdh.executeSql("ATTACH DATABASE ':memory:' AS temp_db");
					// Erzeuge Temp-Tabelle
					final String TEMP_SEARCH_TABLE = "SEARCHWORDIDX";
					final String COL_ID = "id";
					final String COL_WORD = "word";
					final String COL_PAGENO = "pageno";
						
					// The id column is only a row key. Since the map holds each word once, the
					// table holds one row per distinct word with its page.
					String TEMP_TABLE_CREATE = "CREATE TABLE temp_db." + TEMP_SEARCH_TABLE + "( "
						+ COL_ID + " INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL , " 
						+ COL_WORD + " TEXT, " + COL_PAGENO + " INTEGER );";

                    Log.i(TAG, "@@@@@@@xxxxxx@@@@@@@@----------PDFindexService.getRawData----> TEMP_TABLE_CREATE: ");

					mdh.executeSql(TEMP_TABLE_CREATE);

					String INSERT_QUERY = "INSERT INTO temp_db.searchwordidx(word, pageno) VALUES (?,?)";

                    Log.i(TAG, "@@@@@@@xxxxxx@@@@@@@@----------PDFindexService.getRawData----> etWritableDatabase().compileStatement(INSERT_QUERY): ");

					// The insert is compiled once and reused for every word. It is closed in the
					// finally block below, after the transaction ends.
					SQLiteStatement statement = mdh.getWritableDatabase().compileStatement(INSERT_QUERY);

                    Log.i(TAG, "@@@@@@@xxxxxx@@@@@@@@----------PDFindexService.getRawData----> getWritableDatabase().beginTransaction(): ");


                    // Starte Transaktion
					mdh.getWritableDatabase().beginTransaction();
	
					long wordInsertStart = System.currentTimeMillis();

					try{	
						for (Map.Entry<String, Integer> wordEntry : wordLocations.entrySet()) {
							statement.clearBindings();
							statement.bindString(1, wordEntry.getKey());
							// The page number is bound as text. SQLite's INTEGER affinity stores
							// numeric text such as "3" as the integer 3.
							statement.bindString(2, wordEntry.getValue().toString());
							statement.execute();
						}

                        Log.i(TAG, "@@@@@@@xxxxxx@@@@@@@@----------PDFindexService.getRawData----> getWritableDatabase().setTransactionSuccessful(): ");

						// Without this call, endTransaction rolls back every inserted word. The
						// exception then reaches the outer catch and the job becomes Error.
						mdh.getWritableDatabase().setTransactionSuccessful();
					}
					finally {

                        Log.i(TAG, "@@@@@@@xxxxxx@@@@@@@@----------PDFindexService.getRawData----> getWritableDatabase().endTransaction(): ");

						mdh.getWritableDatabase().endTransaction();
						statement.close();
					} 	

					long wordInsertMillis = System.currentTimeMillis() - wordInsertStart;
							
					Log.i(TAG, "@@@@@@@xxxxxx@@@@@@@@----------SEKUNDEN TEMP_DB WORD INSERT Transaction: " + wordInsertMillis);

					// Get current datetime
					String currentDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
							 .format(Calendar.getInstance().getTime());
					
					// Zähler der bereits im Wortarchiv vorhandenen Wörter erhöhen
					String UPD_WORDARCHIVE = " UPDATE main.wordarchives " +
												" SET counter = counter + 1 , "  +
													" lastchanged = '" + currentDate + "'"
													+ " WHERE word IN ( SELECT tmp.word "
													+ " FROM  temp_db.searchwordidx tmp   "
													+ "  WHERE main.wordarchives.id NOT IN ( SELECT sr.wordid " 
													+ " FROM MandatosDB.searchindexs sr "
													+ "  WHERE sr.documentid = " + pdfDocumentId + " ));";

                    Log.i(TAG, "@@@@@@@xxxxxx@@@@@@@@----------PDFindexService.getRawData----> UPD_WORDARCHIVE: ");
								
					long archiveUpdateStart = System.currentTimeMillis();
					mdh.executeSql(UPD_WORDARCHIVE);												
					long archiveUpdateMillis = System.currentTimeMillis() - archiveUpdateStart;
					
					Log.i(TAG, "@@@@@@@xxxxxx@@@@@@@@----------SEKUNDEN UPD_WORDARCHIVE: " + archiveUpdateMillis);	
				
					// Speichere alle noch nicht vorhandenen Wörter in der Wort-Tabelle ab
					// Alle Wörter, die nicht bereits in der Wortdatenbank eingetragen sind
					// Initialer Counter für neue Wörter = 1
					String INS_WORDARCHIVE = " INSERT INTO main.wordarchives " +
											" ( word, counter ) " +
											" SELECT word,  1 FROM temp_db.searchwordidx tmp " +
											" WHERE word NOT IN  (SELECT word FROM  main.wordarchives mn);";

                    Log.i(TAG, "@@@@@@@xxxxxx@@@@@@@@----------PDFindexService.getRawData----> INS_WORDARCHIVE: ");
													
					long archiveInsertStart = System.currentTimeMillis();
					mdh.executeSql(INS_WORDARCHIVE);													
					long archiveInsertMillis = System.currentTimeMillis() - archiveInsertStart;	
					
					Log.i(TAG, "@@@@@@@xxxxxx@@@@@@@@----------SEKUNDEN INS_WORDARCHIVE: " + archiveInsertMillis);

                    // Bei Jobtyp 10 die vorhandenen Suchergebnisse löschen
                    if (jobType == Mandatos.IndexerJobTypeDocument) {

                        // Lösche vorherige Suchergebnisse für diese FileID
                        String DEL_SEARCHINDEX = " DELETE FROM MandatosDB.searchindexs " +
                                " WHERE documentid = " + pdfDocumentId +
                                ";";

                        Log.i(TAG, "@@@@@@@xxxxxx@@@@@@@@----------PDFindexService.getRawData----> DEL_SEARCHINDEX: ");

                        mdh.executeSql(DEL_SEARCHINDEX);
                    }

					// Erzeuge die Verlinkung von Dokumenten-ID in Indexdatenbank zu Wort-Tabelle
					long indexInsertStart = System.currentTimeMillis(); 
					// Joins archive and temp table on the lower-case word. This yields one row per
					// word of this job, with its lowest page and its archive id.
					String INS_SEARCHINDEX = " INSERT INTO MandatosDB.searchindexs " +
											" ( documentid, page, wordid ) " +
											" SELECT " + pdfDocumentId + ", tmp.pageno, mn.id " +
											" FROM main.wordarchives mn, temp_db.searchwordidx tmp " +
                                            " WHERE mn.word = tmp.word ;";

                    mdh.executeSql(INS_SEARCHINDEX);

					long indexInsertMillis = System.currentTimeMillis() - indexInsertStart;
					
					Log.i(TAG, "@@@@@@@xxxxxx@@@@@@@@----------FINALE INS_SEARCHINDEX::: DocumentID= "
							+ pdfDocumentId + " ::SEKUNDEN= " + indexInsertMillis);

					// Only set on success, so a failed job leaves the previous summary in place
					// for the log lines.
					logausschrift = "::: DocumentID= "
							+ pdfDocumentId + " ::SEKUNDEN= " + indexInsertMillis;

                    //  Den Job auf Status Ok/Abgeschlossen setzen
                    String UPD_INDEXING_OK = " UPDATE main.jobs " +
                            " SET status = " + Mandatos.State_OK + " " +
                            "WHERE profile = '" + profileSql + "'" +
                            " AND documentid = " + pdfDocumentId +
                            " AND handlerid = " + Mandatos.JobHandlerIndexServer + "" +
                            " AND jobtype = " + jobType +
                            " AND status = " + Mandatos.State_Running + ";" ;

                    Log.i(TAG, "@@@@@@@xxxxxx@@@@@@@@----------PDFindexService.getRawData----> UPD_INDEXING_OK: ");

					long jobUpdateStart = System.currentTimeMillis(); 
                    mdh.executeSql(UPD_INDEXING_OK);
					long jobUpdateMillis = System.currentTimeMillis() - jobUpdateStart;

					Log.i(TAG, "@@@@@@@xxxxxx@@@@@@@@----------SEKUNDEN UPD_INDEXING_OK: " + jobUpdateMillis);

					Log.i(TAG, "@@@@@@@xxxxxx@@@@@@@@----------PDFindexService.getRawData---->  mdh.executeSql(\"DETACH DATABASE 'temp_db'\"): ");

                    // Detache die privat temporäre datenbank
					mdh.executeSql("DETACH DATABASE 'temp_db'");

					// Sende Broadcast, dass die Indexierung abgeschlossen ist
					Intent broadcastIntent = new Intent();
					// Sent once for each successfully indexed job, after the job is marked OK.
					broadcastIntent.setAction("de.belnefen.android.mandatos.search.INDEXING_COMPLETED");		
					sendBroadcast(broadcastIntent);
				} 
				catch (Exception e) {
                    // Die PDF-Datei konnte nicht indexiert werden. Definiere neuen Status für diesen PDF-Job
                    // Setze Status auf 'NOK'
                    String UPD_INDEXING_FAILED = " UPDATE main.jobs " +
                            " SET status = " + Mandatos.State_Error + " " +
                            "WHERE profile = '" + profileSql + "'" +
                            " AND documentid = " + pdfDocumentId +
                            " AND handlerid = " + Mandatos.JobHandlerIndexServer + "" +
                            " AND jobtype = " + jobType +
                            " AND status = " + Mandatos.State_Running + ";" ;

                    Log.i(TAG, "@@@@@@@xxxxxx@@@@@@@@----------PDFindexService.getRawData---->  UPD_INDEXING_FAILED: ");

                    mdh.executeSql(UPD_INDEXING_FAILED);

                    // Release the stream, and temp_db if the failure came after the ATTACH: left
                    // attached, it would make the ATTACH of every following job fail.
                    try {
                        // The stream may already have been closed on a later failure. The empty
                        // catch ignores a second close that throws.
                        instream.close();
                    } catch (Exception notOpened) {
                    }
                    mdh.detachIfAttached("temp_db");
				}

				// Also reached after a caught failure, so Count counts attempted jobs rather than
				// successful ones.
				Count++;

		        // Time taken by this job alone, logged together with the running Count.
		        long jobMillis = System.currentTimeMillis() - jobStart;
		        Log.i(TAG, "@@@@@@@xxxxxx@@@@@@@@---------->>>>>>-FINALE: DO CURSOR sekunden=" + jobMillis + "Count =" + Count + ":::::" + logausschrift);
			}  
			while (cur_jobs.moveToNext());
		}
		// The jobs cursor is closed after all rows are handled, including when it had none.
		cur_jobs.close();
        long serviceMillis = System.currentTimeMillis() - serviceStart;
        Log.i(TAG, "@@@@@@@xxxxxx@@@@@@@@---------->>>>>>-FINALE: sekunden=" + serviceMillis + ":::::" + logausschrift);
    }

    // Accepts only tokens of four or more letters from A to Z, German umlauts and ß. "Haus"
    // passes, while "Tür" (three letters) and "abc1" fail. A null word returns false before the
    // matcher is used.
    private static boolean isWord(String word) {
		return ((word != null) && (WORD_CHECKER.matcher(word).matches()));
	}
		
	// Anchored by ^ and $, so matches() and find() would both require the whole token to fit the
	// pattern.
	private static final Pattern WORD_CHECKER = Pattern.compile("^[A-Za-zÄÖÜäöüß]{4,}$");

	// Runs one SQL statement given to the constructor on the AsyncTask background thread. It
	// fetches its own database helper from AccountManager.
	class AsyncInsertData extends AsyncTask<String, String, String> {

		long timeElapsed;
		String sql;
		// Hole Instanz des MasterDatabaseHelper
		MasterDatabaseHelper mdh;
				
		/**
		 * The statement is stored at construction. The String arguments passed to execute are
		 * ignored by doInBackground.
		 */
		protected AsyncInsertData(String sql) {
			this.sql = sql;
			mdh = AccountManager.getInstance().getDatabaseHelper();
		}		
		
		@Override
	     protected void onPreExecute() {
	          super.onPreExecute();
			 
	     }
		
		@Override
	     protected String doInBackground(String... aurl) {
	          // Any exception from the statement is only printed, so the caller never learns of a
	          // failure. The result is always null.
	          try {
				 mdh.executeSql(sql);
				 				
	          } catch (Exception e) {
	               e.printStackTrace();
	          }
			 
	          return null;
			 
	     }		
		
		@Override
	    protected void onPostExecute(String unused) {
			
	    }
	}	
}
