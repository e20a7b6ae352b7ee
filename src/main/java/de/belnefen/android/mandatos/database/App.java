/*
 * Describes the single app-level row holding the last active profile, a username, a hash and a
 * profile directory. getContentValues writes all four columns, and the create statement is built
 * from the template with the name "apps". The text primary key is not an INTEGER PRIMARY KEY, so
 * the rowid that merge updates by stays a separate, generated value.
 */
package de.belnefen.android.mandatos.database;

import android.content.ContentValues;

public class App extends AbstractEntity {

	// app database table
	protected static final String TAB_APP = "APP";
	protected static final String COL_LASTACTIVEPROFILE = "lastactiveprofile";
	protected static final String COL_USERNAME = "username";
	protected static final String COL_HASH = "hash";
	protected static final String COL_PROFILEDIRECTORY = "profiledirectory";

	private String lastactiveprofile;
	private String username;
	private String hash;
	private String profiledirectory;

	/**
	 * lastactiveprofile is both PRIMARY KEY and UNIQUE, so inserting a second row with the same
	 * profile name breaks the constraint, and insertOrThrow in persist throws. All four columns
	 * are NOT NULL.
	 */
	protected static final String CREATE_TABLE_APP =
			"create table \"${TABLE_NAME}\" (\n" +
					"lastactiveprofile TEXT PRIMARY KEY NOT NULL UNIQUE DEFAULT Standard,\n" +
					"username TEXT NOT NULL DEFAULT hash,\n" +
					"hash TEXT NOT NULL DEFAULT hash,\n" +
					"profiledirectory TEXT NOT NULL DEFAULT hash);\n";

	public App() {
		super();
	}

	/**
	 * The id stays 0 until persist stores the generated rowid.
	 */
	public App(String lastactiveprofile, String username, String hash, String profiledirectory) {
		super();
		this.lastactiveprofile = lastactiveprofile;
		this.username = username;
		this.hash = hash;
		this.profiledirectory = profiledirectory;
	}

	public String getLastActiveProfile() {
		return this.lastactiveprofile;
	}

	public void setLastActiveProfile(String lastactiveprofile) {
		this.lastactiveprofile = lastactiveprofile;
	}

	public String getUsername() {
		return this.username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getHash() {
		return this.hash;
	}

	public void setHash(String hash) {
		this.hash = hash;
	}

	public String getProfileDirectory() {
		return this.profiledirectory;
	}

	public void setProfileDirectory(String profiledirectory) {
		this.profiledirectory = profiledirectory;
	}


	@Override
	public ContentValues getContentValues() {
		// Every field is put, even when it is null, and an explicit NULL does not fall back to the
		// column default. A null field therefore breaks the NOT NULL constraint on insert or
		// update.
		ContentValues contentValues = new ContentValues();
		contentValues.put(COL_LASTACTIVEPROFILE, this.lastactiveprofile);
		contentValues.put(COL_USERNAME, this.username);
		contentValues.put(COL_HASH, this.hash);
		contentValues.put(COL_PROFILEDIRECTORY, this.profiledirectory);
		return contentValues;
	}

	@Override
	public String getCreateTableStatement() {
		return CREATE_TABLE_APP.replace("${TABLE_NAME}", getTableName());
	}
}
