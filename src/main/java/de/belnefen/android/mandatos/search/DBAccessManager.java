/*
 * Runs a keyword search over the document index and returns the matches as lightweight Document
 * objects. search lowercases and quote-escapes the keyword, then builds one SQL query across the
 * search index, documents and word archive tables. It runs that query through the current
 * account's database helper and turns each result row into a Document carrying id, name, type,
 * deleted flag and a description. The singleton instance holds no state, and search is static, so
 * it can be called without it.
 */
package de.belnefen.android.mandatos.search;

import android.annotation.SuppressLint;
import android.database.Cursor;
import android.util.Log;

import de.belnefen.android.mandatos.account.AccountManager;
import de.belnefen.android.mandatos.database.Document;
import de.belnefen.android.mandatos.database.MasterDatabaseHelper;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("DefaultLocale")
public class DBAccessManager {

	private static final String TAG = "DBAccessManager";
	
	private static final DBAccessManager instance = new DBAccessManager(); 
	
	public static DBAccessManager getInstance()
	{
		return instance;
	}
	
	public static List<Document> search(String keywords) {
		
        MasterDatabaseHelper masterDB = AccountManager.getInstance().getDatabaseHelper();
		
		// A null keyword yields null rather than an empty list; SearchResultAdapter counts that as
		// zero rows.
		if (keywords == null){
			return null;
		}
		
	    Log.w(TAG, "Search Keyword is : "+keywords);
		
		ArrayList<Document> result = new ArrayList<Document>();

		// Escape single quotes so the keyword stays inside the SQL string literals
		String keyword = keywords.toLowerCase().replace("'", "''");

		// Every condition is a prefix match: the keyword haus becomes like 'haus%', which matches
		// hausbau but not rathaus. A match can come from an index word, the document name, or the
		// sitzung or vorlage fields chosen by documentType. DISTINCT collapses the duplicate rows
		// produced when several index words of one document match. In SQLite, || yields NULL if
		// either part is NULL, so sitzung_info can be null.
		String getListDatas = "SELECT DISTINCT a.documentid, b.documentName, b.deleted,"
                + " CASE WHEN documentType = 1 THEN b.sitzungName || ' ' || b.sitzungText"
                + " ELSE  b.vorlageName || ' ' || b.vorlageDescr"
                + " END as sitzung_info,  documentType "
                + "FROM MandatosDB.searchindexs a, MandatosDB.documents b, main.wordarchives c WHERE a.documentid = b.id AND"
                + " a.wordid = c.id AND  (c.word like '"
				+ keyword 
				+ "%'  OR LOWER(b.documentName) like '"
                + keyword 
                + "%'  OR "
                + "(documenttype = 1 AND (" 
                + "LOWER(b.sitzungName) like '" 
				+ keyword
				+ "%' OR LOWER(b.sitzungText) like '" 
				+ keyword 
				+ "%' )"
                + ") OR "
                + "(documenttype != 1 AND (LOWER(b.vorlageName) like '"
                + keyword
                + "%' OR LOWER(b.vorlageDescr) like '" 
				+ keyword
                + "%' )" + ")" + ")";
		
		 Log.w("DBAccessManager Sql ::", getListDatas);
		 
         Cursor getListDatasCur = masterDB.getRawData(getListDatas, null);
		 try {

		 getListDatasCur.moveToFirst();

		 // moveToFirst on an empty result leaves the cursor after the last row, so the loop body
		 // never runs and an empty list is returned.
		 while (!getListDatasCur.isAfterLast()) {
			 
			 Object[] tableRow = new Object[getListDatasCur.getColumnCount()];
				
			for (int i = 0; i < getListDatasCur.getColumnNames().length; i++) 
			{ 
			 int columnIndex = getListDatasCur.getColumnIndex(getListDatasCur.getColumnName(i)); 
			 String columnValue =  getListDatasCur.getString(columnIndex); // this gives column value..
			 tableRow[i] = columnValue;
			 Log.i("DBAccessManager","The value of "+ getListDatasCur.getColumnName(i) + " is " +columnValue); 
			
			 // The last selected column has been read: build the document from the row
			 if (i == 4) {
				 // tableRow holds the five selected columns in query order: documentid,
				 // documentName, deleted, sitzung_info, documentType.
				 String pdfName = tableRow[1].toString();
				 String desc = pdfName + ": ";
				 
				 String deleted = tableRow[2].toString();
				 
				 // parseBoolean returns true only for the text true, in any letter case; a stored
				 // 1 or 0 gives false.
				 boolean isDeleted = Boolean.parseBoolean(deleted);
				 
				 String documenttype = tableRow[4].toString();
				 
				 int docType = Integer.parseInt(documenttype);
				 
				 // Without sitzung_info the description is just the name followed by a colon, for
				 // example "Plan.pdf: ".
				 if (tableRow[3] != null) {

                      desc = desc + tableRow[3].toString();
                 }

				Log.i("DBAccessManager", "@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@");
				
				Document SearchData = new Document(Long.parseLong(tableRow[0].toString()), 
								"", pdfName, docType,
								"", "", "", "", "", "", 
								desc, "", "", isDeleted);
				result.add(SearchData);
			  } 
			}
		  	// The cursor advances once per row, after all of that row's columns have been read.
		  	getListDatasCur.moveToNext();
		 }
		 } finally {
		 // The cursor is closed even if a parse throws, though the exception still reaches the
		 // caller.
		 getListDatasCur.close();
		 }
		
		return result;
	}
	
}
