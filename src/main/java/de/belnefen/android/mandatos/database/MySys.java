/*
 * Holds a single version string in a table with an autoincrement id and a version column that
 * defaults to '2.0.0'. getContentValues writes only the version and leaves the id to the database.
 * getCreateTableStatement puts the table name into the template.
 */
package de.belnefen.android.mandatos.database;

import android.content.ContentValues;

public class MySys extends AbstractEntity {

	private String version;
 
	protected static final String COL_MYSYS_ID 			= "id";
	protected static final String COL_VERSION				= "version";
	
	protected static final String TAB_MYSYS = "MYSYS";
	
	protected static final String CREATE_TABLE_MYSYS = 
			"create table \"${TABLE_NAME}\" ("
					+ "\n" +COL_MYSYS_ID+" INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,"
					+ "\n" +COL_VERSION+" TEXT DEFAULT '2.0.0');"
					+ "\n";

	public MySys() {
		super();
	}
	
	public MySys(String version) {
		super();
		this.version = version;
	}
	
	public String getVersion() {
		return version;
	}
	public void setVersion(String version) {
		this.version = version;
	}


	@Override
	public ContentValues getContentValues() {
		ContentValues contentValues = new ContentValues();
		// A null version is put as an explicit NULL, so the '2.0.0' default applies only when the
		// column is left out entirely.
		contentValues.put(COL_VERSION, version);
		return contentValues;
	}

	@Override
	public String getCreateTableStatement() {
		return CREATE_TABLE_MYSYS.replace("${TABLE_NAME}", getTableName());
	}





};
