/*
 * Holds one profile: a unique name, a url, an extension limited to asp or php, optional online
 * user and password, a last-active time and a save-password flag. getContentValues maps these
 * fields to columns and leaves out profile_id, so AUTOINCREMENT assigns it.
 * getCreateTableStatement puts the table name into the template.
 */
package de.belnefen.android.mandatos.database;

import android.content.ContentValues;

public class Profile extends AbstractEntity {
	
	private String name;
	private String url;
	private String extension;
	private String onlineuser;
	private String onlinepwd;
	private String lastactive;
	private boolean savepassword;
	
	/**
	 * Here the key column is named profile_id rather than id.
	 */
	protected static final String COL_PROFILE_ID = "profile_id";
	protected static final String COL_NAME = "name";
	protected static final String COL_URL = "url";
	protected static final String COL_EXTENSION = "extension";
	protected static final String COL_ONLINEUSER = "onlineuser";
	protected static final String COL_ONLINEPWD = "onlinepwd";
	protected static final String COL_LASTACTIVE = "lastactive";
	protected static final String COL_SAVEPASSWORD = "savepassword";
	
	protected static final String TAB_PROFILES = "PROFILES";
	
	/**
	 * The CHECK rejects any extension other than exactly 'asp' or 'php', compared
	 * case-sensitively, so 'PHP' fails the insert. Because name is UNIQUE, a second profile with
	 * the same name is rejected.
	 */
	protected static final String CREATE_TABLE_PROFILES = 
			"create table \"${TABLE_NAME}\" ("
					+ "\n" +COL_PROFILE_ID+"   INTEGER PRIMARY KEY AUTOINCREMENT,"
					+ "\n" +COL_NAME+"         TEXT UNIQUE NOT NULL,"
					+ "\n" +COL_URL+"          TEXT NOT NULL,"
					+ "\n" +COL_EXTENSION+"    TEXT NOT NULL CHECK (extension IN ('asp', 'php')),"
					+ "\n" +COL_ONLINEUSER+"   TEXT,"
					+ "\n" +COL_ONLINEPWD+"    TEXT,"
					+ "\n" +COL_LASTACTIVE+"   TIMESTAMP DEFAULT (datetime('now','localtime')) NOT NULL,"
					+ "\n" +COL_SAVEPASSWORD+" BOOLEAN NOT NULL DEFAULT 0);"
					+ "\n";

	/**
	 * Leaves name, url and extension null. Set them before getContentValues is used, because their
	 * columns are NOT NULL.
	 */
	public Profile() {
		super();
	}
	
	public Profile(String name, String url, String extension,
			String onlineuser, String onlinepwd, String lastactive,
			boolean savepassword) {
		super();
		this.name = name;
		this.url = url;
		this.extension = extension;
		this.onlineuser = onlineuser;
		this.onlinepwd = onlinepwd;
		this.lastactive = lastactive;
		this.savepassword = savepassword;
	}
	
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getUrl() {
		return url;
	}
	public void setUrl(String url) {
		this.url = url;
	}
	public String getExtension() {
		return extension;
	}
	public void setExtension(String extension) {
		this.extension = extension;
	}
	public String getOnlineuser() {
		return onlineuser;
	}
	public void setOnlineuser(String onlineuser) {
		this.onlineuser = onlineuser;
	}
	public String getOnlinepwd() {
		return onlinepwd;
	}
	public void setLastActive(String lastActive) {
		this.lastactive = lastActive;
	}
	public String getlastactive() {
		return lastactive;
	}
	public void setOnlinepwd(String onlinepwd) {
		this.onlinepwd = onlinepwd;
	}
	public boolean isSavepassword() {
		return savepassword;
	}
	public void setSavepassword(boolean savepassword) {
		this.savepassword = savepassword;
	}

	@Override
	public ContentValues getContentValues() {
		ContentValues contentValues = new ContentValues();
		contentValues.put(COL_NAME, name);
		contentValues.put(COL_URL, url);
		contentValues.put(COL_EXTENSION, extension);
		contentValues.put(COL_ONLINEUSER, onlineuser);
		contentValues.put(COL_ONLINEPWD, onlinepwd);
		contentValues.put(COL_LASTACTIVE, lastactive);
		// onlineuser and onlinepwd may be null, which their nullable columns accept. savepassword
		// goes in as 1 or 0.
		contentValues.put(COL_SAVEPASSWORD, savepassword);
		return contentValues;
	}

	@Override
	public String getCreateTableStatement() {
		return CREATE_TABLE_PROFILES.replace("${TABLE_NAME}", getTableName());
	}
	

};
