/*
 * Links a word id to a document id, a page number and an optional subtarget text. getContentValues
 * writes these four values and leaves the autoincrement id to the database.
 * getCreateTableStatement puts the table name into the template.
 */
package de.belnefen.android.mandatos.database;

import android.content.ContentValues;

public class SearchIndex extends AbstractEntity {

	private long documentid;
	private String subtarget;
	private int page;
	private long wordid;
	
	protected static final String COL_SEARCH_ID = "id";
	protected static final String COL_DOCUMENTID = "documentid";
	protected static final String COL_SUBTARGET = "subtarget";
	protected static final String COL_PAGE = "page";
	protected static final String COL_WORDID = "wordid";
	
	protected static final String TAB_SEARCHINDEX = "SEARCHINDEX";
	
	/**
	 * documentid, page and wordid are NOT NULL but default to 0, and subtarget is the only
	 * nullable column. The schema declares no foreign keys, so these ids are not checked against
	 * other tables.
	 */
	protected static final String CREATE_TABLE_SEARCHINDEX = 
			"create table \"${TABLE_NAME}\" ("
					+ "\n" +COL_SEARCH_ID+" INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL UNIQUE," 
					+ "\n" +COL_DOCUMENTID+" INTEGER NOT NULL DEFAULT 0,"
					+ "\n" +COL_SUBTARGET+" TEXT,"
					+ "\n" +COL_PAGE+" INTEGER NOT NULL DEFAULT 0,"
					+ "\n" +COL_WORDID+" INTEGER NOT NULL DEFAULT 0);"
					+ "\n";
	
	
	/**
	 * Takes the values in column order. The id stays unset until the database assigns one.
	 */
	public SearchIndex(long documentid, String subtarget, int page, long wordid) {
		super();
		this.documentid = documentid;
		this.subtarget = subtarget;
		this.page = page;
		this.wordid = wordid;
	}
	public SearchIndex() {
		super();
	}
	public long getDocumentId() {
		return documentid;
	}
	public void setDocumentId(long documentid) {
		this.documentid = documentid;
	}
	public String getSubTarget() {
		return subtarget;
	}
	public void setSubTarget(String subtarget) {
		this.subtarget = subtarget;
	}
	public int getPage() {
		return page;
	}
	public void setPage(int page) {
		this.page = page;
	}
	public long getWordId() {
		return wordid;
	}
	public void setWordId(long wordid) {
		this.wordid = wordid;
	}
	
	@Override
	public ContentValues getContentValues() {
		ContentValues contentValues = new ContentValues();
		contentValues.put(COL_DOCUMENTID, documentid);
		contentValues.put(COL_SUBTARGET, subtarget);
		contentValues.put(COL_PAGE, page);
		contentValues.put(COL_WORDID, wordid);
		return contentValues;
	}
	
	@Override
	public String getCreateTableStatement() {
		return CREATE_TABLE_SEARCHINDEX.replace("${TABLE_NAME}", getTableName());
	}
	
	
};
