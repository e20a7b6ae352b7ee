/*
 * Holds one log entry: a number, a text, a time and an owner, mapped to the columns of a table
 * named by getTableName. getContentValues builds the insert values, and getCreateTableStatement
 * builds the CREATE TABLE from the template below.
 */
package de.belnefen.android.mandatos.database;

import android.content.ContentValues;

public class Log extends AbstractEntity {
	
	private int number;
	private String text;
	private String time;
	private String owner;
	
	protected static final String COL_LOG_ID = "id";
	protected static final String COL_NUMBER = "number";
	protected static final String COL_TEXT = "text";
	protected static final String COL_TIME = "time";
	protected static final String COL_OWNER = "owner";
	
	protected static final String TAB_LOG = "LOG";
	
	/**
	 * The id is AUTOINCREMENT and time defaults to the local current time, so neither has to come
	 * from the caller.
	 */
	protected static final String CREATE_TABLE_LOG = 
			"create table \"${TABLE_NAME}\" ("
					+ "\n" +COL_LOG_ID+" INTEGER PRIMARY KEY AUTOINCREMENT," 
					+ "\n" +COL_NUMBER+" INTEGER NOT NULL DEFAULT 0,"
					+ "\n" +COL_TEXT+" TEXT NOT NULL DEFAULT NULL,"
					+ "\n" +COL_TIME+" TIMESTAMP NOT NULL DEFAULT (datetime('now','localtime')),"
					+ "\n" +COL_OWNER+" TEXT NOT NULL DEFAULT Unknow);"
					+ "\n";

	public Log() {
		super();
	}

	/**
	 * Although super() is not written, Java still runs the base no-arg constructor. No id is set
	 * here; the database assigns it.
	 */
	public Log(int number, String text, String time, String owner) {
		this.number = number;
		this.text = text;
		this.time = time;
		this.owner = owner;
	}

	public int getNumber() {
		return number;
	}

	public void setNumber(int number) {
		this.number = number;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public String getOwner() {
		return owner;
	}

	public void setOwner(String owner) {
		this.owner = owner;
	}

	/**
	 * Omits id so that AUTOINCREMENT assigns it. A null time is left out, so the column takes the
	 * current-time default.
	 */
	@Override
	public ContentValues getContentValues() {
		ContentValues contentValues = new ContentValues();
		contentValues.put(COL_NUMBER, number);
		contentValues.put(COL_TEXT, text);
		if (time != null) {
			contentValues.put(COL_TIME, time);
		}
		contentValues.put(COL_OWNER, owner);
		return contentValues;
	}

	@Override
	public String getCreateTableStatement() {
		// Replaces the literal ${TABLE_NAME} placeholder with getTableName(), as the other
		// entities do.
		return CREATE_TABLE_LOG.replace("${TABLE_NAME}", getTableName());
	}
	

};
