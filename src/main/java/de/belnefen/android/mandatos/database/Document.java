/*
 * Holds one row of the documents table as a plain bean whose fields mirror its columns one to one.
 * getCreateTableStatement puts the name from getTableName into the CREATE TABLE template, and
 * getContentValues turns the fields back into a column map for an insert or update. Unlike the
 * other entities here, the id comes from the object and is written with the row, since the id
 * column has no AUTOINCREMENT.
 */
package de.belnefen.android.mandatos.database;

import android.content.ContentValues;

public class Document extends AbstractEntity {
	
	private String filename;
	private String documentName;
	/**
	 * An int code stored in an INTEGER column that defaults to 0; the shown code gives its values
	 * no meaning.
	 */
	private int documentType;
	private String name;
	/**
	 * Session dates and the timestamp are kept as text exactly as given; nothing here parses or
	 * checks their format.
	 */
	private String sitzungDate;
	private String sitzungName;
	private String sitzungText;
	private String timestamp;
	private String vorlageName;
	private String vorlageDescr;
	private String status;
	private String downloadDate;
	/**
	 * The Java default false matches the column default 0.
	 */
	private boolean deleted;
	
	/**
	 * Column names are protected constants so that code in this package queries the same names the
	 * CREATE template uses.
	 */
	protected static final String COL_DOC_ID = "id";
	protected static final String COL_FILENAME = "filename";
	protected static final String COL_DOCUMENTNAME = "documentName";
	protected static final String COL_DOCUMENTTYPE = "documentType";
	protected static final String COL_NAME = "name";
	protected static final String COL_SITZUNGDATE = "sitzungDate";
	protected static final String COL_SITZUNGNAME = "sitzungName";
	protected static final String COL_SITZUNGTEXT = "sitzungText";
	protected static final String COL_TIMESTAMP = "timestamp";
	protected static final String COL_VORLAGENAME = "vorlageName";
	protected static final String COL_VORLAGEDESCR = "vorlageDescr";
	protected static final String COL_STATUS = "status";
	protected static final String COL_DOWNLOAD_DATE = "downloadDate";
	protected static final String COL_DELETED = "deleted";
	
	/**
	 * The CREATE template does not use this constant; it takes whatever getTableName returns.
	 */
	protected static final String TAB_DOCUMENTS = "DOCUMENTS";
	
	/**
	 * Template with a ${TABLE_NAME} placeholder in place of a fixed name. The id column has no
	 * AUTOINCREMENT, and downloadDate falls back to the local current time when the column is left
	 * out.
	 */
	protected static final String CREATE_TABLE_DOCUMENTS = 
			"create table \"${TABLE_NAME}\" ("
					+ "\n" +COL_DOC_ID+" INTEGER PRIMARY KEY NOT NULL DEFAULT 0," 
					+ "\n" +COL_FILENAME+" TEXT NOT NULL DEFAULT 'do0.pdf'," 
					+ "\n" +COL_DOCUMENTNAME+" TEXT NOT NULL DEFAULT Bezeichnung,"
					+ "\n" +COL_DOCUMENTTYPE+" INTEGER NOT NULL DEFAULT 0,"
					+ "\n" +COL_NAME+" TEXT NOT NULL DEFAULT 'realerDocumentName.pdf',"
					+ "\n" +COL_SITZUNGDATE+" TEXT DEFAULT 0,"
					+ "\n" +COL_SITZUNGNAME+" TEXT DEFAULT 'TEST/001/2013',"
					+ "\n" +COL_SITZUNGTEXT+" TEXT DEFAULT 'Sitzung von Testausschuss',"
					+ "\n" +COL_TIMESTAMP+" TEXT NOT NULL DEFAULT 0," 
					+ "\n" +COL_VORLAGENAME+" TEXT,"
					+ "\n" +COL_VORLAGEDESCR+" TEXT,"
					+ "\n" +COL_STATUS+" TEXT NOT NULL DEFAULT 0,"
					+ "\n" +COL_DOWNLOAD_DATE+"   TIMESTAMP DEFAULT (datetime('now','localtime')) NOT NULL,"
					+ "\n" +COL_DELETED+" BOOLEAN DEFAULT 0);" 
					+ "\n";
	
	@Override
	public String getIdColumnName() {
		return COL_DOC_ID;
	}
	
	/**
	 * Leaves every field at its Java default: null strings, type 0 and deleted false. Set the NOT
	 * NULL text fields before getContentValues is used.
	 */
	public Document() {
		super();
	}
	
	/**
	 * Takes every column value in table order, id first. The id goes into the inherited field that
	 * getContentValues writes to the id column.
	 */
	public Document(long id, String filename, String documentName,
			int documentType, String name, String sitzungDate,
			String sitzungName, String sitzungText, String timestamp,
			String vorlageName, String vorlageDescr, String status, String downloadDate, boolean deleted) {
		super();
		this.id = id;
		this.filename = filename;
		this.documentName = documentName;
		this.documentType = documentType;
		this.name = name;
		this.sitzungDate = sitzungDate;
		this.sitzungName = sitzungName;
		this.sitzungText = sitzungText;
		this.timestamp = timestamp;
		this.vorlageName = vorlageName;
		this.vorlageDescr = vorlageDescr;
		this.status = status;
		this.downloadDate = downloadDate;
		this.deleted = deleted;
	}
	
	public String getFileName() {
		return filename;
	}
	public void setFileName(String fileName) {
		this.filename = fileName;
	}
	public String getDocumentName() {
		return documentName;
	}
	public void setDocumentName(String documentName) {
		this.documentName = documentName;
	}
	public int getDocumentType() {
		return documentType;
	}
	public void setDocumentType(int documentType) {
		this.documentType = documentType;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getSitzungDate() {
		return sitzungDate;
	}
	public void setSitzungDate(String sitzungDate) {
		this.sitzungDate = sitzungDate;
	}
	public String getSitzungName() {
		return sitzungName;
	}
	public void setSitzungName(String sitzungName) {
		this.sitzungName = sitzungName;
	}
	public String getSitzungText() {
		return sitzungText;
	}
	public void setSitzungText(String sitzungText) {
		this.sitzungText = sitzungText;
	}
	public String getTimestamp() {
		return timestamp;
	}
	public void setTimestamp(String timestamp) {
		this.timestamp = timestamp;
	}
	public String getVorlageName() {
		return vorlageName;
	}
	public void setVorlageName(String vorlageName) {
		this.vorlageName = vorlageName;
	}
	public String getVorlageDescr() {
		return vorlageDescr;
	}
	public void setVorlageDescr(String vorlageDescr) {
		this.vorlageDescr = vorlageDescr;
	}
	public void setStatus(String status) {
		this.status = status;
	}
	public String getStatus() {
		return status;
	}
	public void setDownloadDate(String downloadDate) {
		this.downloadDate = downloadDate;
	}
	public String getDownloadDate() {
		return downloadDate;
	}
	public boolean getDeleted() {
		return deleted;
	}
	public void setDeleted(boolean deleted) {
		this.deleted = deleted;
	}

	/**
	 * Maps every field to its column, including id, so the row keeps the server-side id. Null Java
	 * fields other than downloadDate are put as explicit NULLs, which bypass column defaults and
	 * fail on NOT NULL columns such as filename, name, timestamp or status.
	 */
	@Override
	public ContentValues getContentValues() {
		ContentValues contentValues = new ContentValues();
		// Because the caller's id is written, inserting two Documents with the same id clashes on
		// the primary key.
		contentValues.put(COL_DOC_ID, id);
		contentValues.put(COL_FILENAME, filename);
		contentValues.put(COL_DOCUMENTNAME, documentName);
		contentValues.put(COL_DOCUMENTTYPE, documentType);
		contentValues.put(COL_NAME, name);
		contentValues.put(COL_SITZUNGDATE, sitzungDate);
		contentValues.put(COL_SITZUNGNAME, sitzungName);
		contentValues.put(COL_SITZUNGTEXT, sitzungText);
		contentValues.put(COL_TIMESTAMP, timestamp);
		contentValues.put(COL_VORLAGENAME, vorlageName);
		contentValues.put(COL_VORLAGEDESCR, vorlageDescr);
		contentValues.put(COL_STATUS, status);
		// a null download date is left out, so the column takes the current-time default
		if (downloadDate != null) {
			contentValues.put(COL_DOWNLOAD_DATE, downloadDate);
		}
		// Android binds the Boolean as 1 or 0.
		contentValues.put(COL_DELETED, deleted);
		return contentValues;
	}

	@Override
	public String getCreateTableStatement() {
		// String.replace matches literal text, so the $ and braces need no escaping. Every
		// occurrence of the placeholder is replaced; for example, a table name of DOCUMENTS yields
		// create table "DOCUMENTS" (.
		return CREATE_TABLE_DOCUMENTS.replace("${TABLE_NAME}", getTableName());
	}

};
