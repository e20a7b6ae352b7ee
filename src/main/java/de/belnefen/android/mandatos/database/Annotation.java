/*
 * Describes one row of the annotations table: a named piece of data tied to a document id and a
 * page, plus a uid, an index flag, a timestamp and a document-deleted flag. getContentValues maps
 * the fields to columns for the database helper's persist and merge. getCreateTableStatement fills
 * the table template with the name derived by AbstractEntity, here "annotations". The id column is
 * not written: as INTEGER PRIMARY KEY it is SQLite's rowid, which insert generates and persist
 * stores on the entity.
 */
package de.belnefen.android.mandatos.database;

import android.content.ContentValues;

public class Annotation extends AbstractEntity {

	// annotations table
	protected static final String TAB_ANNOTATIONS = "ANNOTATIONS";
	/**
	 * This column is the INTEGER PRIMARY KEY, so it is the rowid that merge matches against
	 * getId().
	 */
	protected static final String COL_ANNOTATIONS_ID = "id";
	protected static final String COL_NAME = "name";
	protected static final String COL_DOCUMENTID = "documentid";
	protected static final String COL_PAGE = "page";
	protected static final String COL_DATA = "data";
	protected static final String COL_UID = "uid";
	protected static final String COL_ANNOINDEXED = "annoindexed";
	protected static final String COL_TIMESTAMP = "timestamp";
	protected static final String COL_DOCDELETED = "docdeleted";


	private String name;
	private int documentid;
	private int page;
	private String data;
	private String uid;
	private int annoindexed;
	private boolean docdeleted;
	private String timestamp;

	/**
	 * AUTOINCREMENT keeps SQLite from reusing the id of a deleted row. The timestamp defaults to
	 * the current local time, which getContentValues relies on when no timestamp is set.
	 */
	protected static final String CREATE_TABLE_ANNOTATIONS =
			"create table \"${TABLE_NAME}\" (\n" +
					"id INTEGER PRIMARY KEY AUTOINCREMENT,\n" +
					"name VARCHAR(50) NOT NULL,\n" +
					"documentid INTEGER NOT NULL DEFAULT 0,\n" +
					"page INTEGER NOT NULL DEFAULT 0,\n" +
					"data VARCHAR2(4000),\n" +
					"uid TEXT,\n" +
					"annoindexed INTEGER NOT NULL DEFAULT 0,\n" +
					"timestamp   TIMESTAMP DEFAULT (datetime('now','localtime')) NOT NULL,\n" +
					"docdeleted BOOLEAN NOT NULL DEFAULT 0);\n";

	public Annotation() {
		super();
	}

	/**
	 * The id is left at 0, so persist accepts the new entity.
	 */
	public Annotation(String name, int documentid, int page, String data, String uid, int annoindexed, boolean docdeleted, String timestamp) {
		super();
		this.name = name;
		this.documentid = documentid;
		this.page = page;
		this.data = data;
		this.uid = uid;
		this.annoindexed = annoindexed;
		this.docdeleted = docdeleted;
		this.timestamp = timestamp;
	}

	public String getName() {
		return this.name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * The stored int is widened to long.
	 */
	public long getDocumentId() {
		return this.documentid;
	}

	public void setDocumentId(int documentid) {
		this.documentid = documentid;
	}

	public int getPage() {
		return this.page;
	}

	public void setPage(int page) {
		this.page = page;
	}

	public String getData() {
		return this.data;
	}

	public void setData(String data) {
		this.data = data;
	}

	public String getUid() {
		return this.uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public int getAnnoIndexed() {
		return this.annoindexed;
	}

	public void setAnnoIndexed(int annoindexed) {
		this.annoindexed = annoindexed;
	}

	public boolean getDocDeleted() {
		return this.docdeleted;
	}

	public void setDocDeleted(boolean docdeleted) {
		this.docdeleted = docdeleted;
	}

	public String getTimestamp() {
		return this.timestamp;
	}

	public void setTimestamp(String timestamp) {
		this.timestamp = timestamp;
	}


	@Override
	public ContentValues getContentValues() {
		ContentValues contentValues = new ContentValues();
		contentValues.put(COL_NAME, this.name);
		contentValues.put(COL_DOCUMENTID, this.documentid);
		contentValues.put(COL_PAGE, this.page);
		contentValues.put(COL_DATA, this.data);
		contentValues.put(COL_UID, this.uid);
		contentValues.put(COL_ANNOINDEXED, this.annoindexed);
		contentValues.put(COL_DOCDELETED, this.docdeleted);
		// a null timestamp is left out, so the column takes the current-time default
		if (this.timestamp != null) {
			contentValues.put(COL_TIMESTAMP, this.timestamp);
		}
		return contentValues;
	}

	@Override
	public String getCreateTableStatement() {
		// The ${TABLE_NAME} placeholder becomes "annotations": the class's simple name in lower
		// case plus "s".
		return CREATE_TABLE_ANNOTATIONS.replace("${TABLE_NAME}", getTableName());
	}
}
