/*
 * Holds a word with a counter and a last-changed text, and maps them to a table whose id
 * autoincrements and whose lastchanged column defaults to the local time when an insert leaves it
 * out.
 */
package de.belnefen.android.mandatos.database;

import android.content.ContentValues;

public class WordArchive extends AbstractEntity {

  protected static final String TAB_WORDARCHIVE = "WORDARCHIVE";
  protected static final String COL_WORDARCHIVE_ID = "id";
  protected static final String COL_WORD = "word";
  protected static final String COL_COUNTER = "counter";
  protected static final String COL_LASTCHANGED = "lastchanged";

  /**
   * AUTOINCREMENT keeps SQLite from reusing the id of a deleted row. counter defaults to 0, and
   * lastchanged defaults to datetime('now','localtime'), which is text in device local time.
   */
  protected static final String CREATE_TABLE_WORDARCHIVE =

  "create table \"${TABLE_NAME}\" (\n" + COL_WORDARCHIVE_ID
      + " INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,\n" +
      COL_WORD + " TEXT NOT NULL,\n" +
      COL_COUNTER + " INTEGER NOT NULL DEFAULT 0,\n" +
      COL_LASTCHANGED + " TIMESTAMP DEFAULT (datetime('now','localtime')));\n";

  private String word;
  private int counter;
  private String lastchanged;

  public WordArchive() {
    super();
  }

  public WordArchive(String word_, int counter_, String lastchanged_) {
    super();
    word = word_;
    counter = counter_;
    lastchanged = lastchanged_;
  }

  public String getWord() {
    return word;
  }

  public void setWord(String word_) {
    word = word_;
  }

  public int getCounter() {
    return counter;
  }

  public void setCounter(int counter_) {
    counter = counter_;
  }

  public String getLastChanged() {
    return lastchanged;
  }

  public void setLastChanged(String lastchanged_) {
    lastchanged = lastchanged_;
  }

  /**
   * lastchanged is always put, even when null, and an explicit NULL overrides the column default.
   * A new WordArchive without a lastchanged value is therefore stored with NULL rather than the
   * current time. The id is never put.
   */
  @Override
  public ContentValues getContentValues() {
    final ContentValues cv = new ContentValues();
    cv.put(COL_WORD, word);
    cv.put(COL_COUNTER, counter);
    cv.put(COL_LASTCHANGED, lastchanged);

    return cv;
  }

  @Override
  public String getCreateTableStatement() {
    return CREATE_TABLE_WORDARCHIVE.replace("${TABLE_NAME}", getTableName());
  }

}
