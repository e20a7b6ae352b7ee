/*
 * Holds one record of fourteen plain fields with getters and setters, and turns it into SQLite
 * values. getContentValues maps each field to its column constant for insert or update.
 * getCreateTableStatement fills the table-name placeholder of CREATE_TABLE_SITZUNGEN with
 * getTableName() from AbstractEntity, so the same schema is created under whatever name the entity
 * reports. The id column is declared in the schema but is not written by this class.
 */
package de.belnefen.android.mandatos.database;

import android.content.ContentValues;

public class Sitzung extends AbstractEntity {

  protected static final String TAB_SITZUNGEN = "SITZUNGEN";
  protected static final String COL_SITZUNGEN_ID = "id";
  protected static final String COL_SINR = "sinr";
  protected static final String COL_SIDAY = "siday";
  protected static final String COL_DAY = "day";
  protected static final String COL_MONTH = "month";
  protected static final String COL_YEAR = "year";
  protected static final String COL_TIME = "time";
  protected static final String COL_DAYNAME = "dayname";
  protected static final String COL_NAME = "name";
  protected static final String COL_DESC = "description";
  protected static final String COL_MANDANT = "mandant";
  protected static final String COL_ORT = "ort";
  protected static final String COL_DOWNLOADABLE = "downloadable";
  protected static final String COL_FILENAME = "filename";
  protected static final String COL_DELETED = "deleted";

  /**
   * Schema template: the quoted ${TABLE_NAME} token is swapped for the real name in
   * getCreateTableStatement. Every COL_ constant used here must match the keys used in
   * getContentValues, or inserts fail on an unknown column. The BOOLEAN columns hold the 0 or 1
   * that ContentValues stores for a Java boolean, and deleted defaults to 0 when an insert leaves
   * it out.
   */
  protected static final String CREATE_TABLE_SITZUNGEN =

  "create table \"${TABLE_NAME}\" (\n" + COL_SITZUNGEN_ID
      + " INTEGER PRIMARY KEY NOT NULL UNIQUE DEFAULT 0,\n" +
      COL_SINR + " INTEGER,\n" +
      COL_SIDAY + " TEXT,\n" +
      COL_DAY + " INTEGER,\n" +
      COL_MONTH + " INTEGER,\n" +
      COL_YEAR + " INTEGER,\n" +
      COL_TIME + " TEXT,\n" +
      COL_DAYNAME + " TEXT,\n" +
      COL_NAME + " TEXT,\n" +
      COL_DESC + " TEXT,\n" +
      COL_MANDANT + " TEXT,\n" +
      COL_ORT + " TEXT,\n" +
      COL_DOWNLOADABLE + " BOOLEAN,\n" +
      COL_FILENAME + " TEXT,\n" +
      COL_DELETED + " BOOLEAN NOT NULL DEFAULT 0);\n";

  private int sinr;
  private String siday;
  private int day;
  private int month;
  private int year;
  private String time;
  private String dayname;
  private String name;
  private String desc;
  private String mandant;
  private String ort;
  private boolean downloadable;
  private String filename;
  private boolean deleted;

  public Sitzung() {
    super();
  }

  /**
   * The arguments run name, mandant, desc, while the fields and columns run name, desc, mandant.
   * Callers must therefore pass the mandant text before the description; swapping them stores each
   * value in the other's column without any error.
   */
  public Sitzung(int sinr, String siday, int day, int month, int year, String time, String dayname,
      String name, String mandant, String desc, String ort, boolean downloadable, String filename,
      boolean deleted) {

    super();
    this.sinr = sinr;
    this.siday = siday;
    this.day = day;
    this.month = month;
    this.year = year;
    this.time = time;
    this.dayname = dayname;
    this.name = name;
    this.desc = desc;
    this.mandant = mandant;
    this.ort = ort;
    this.downloadable = downloadable;
    this.filename = filename;
    this.deleted = deleted;

  }

  public int getSinr() {
    return sinr;
  }

  public void setSinr(int sinr_) {
    sinr = sinr_;
  }

  public String getSiDay() {
    return siday;
  }

  public void setSiDay(String siday_) {
    siday = siday_;
  }

  public int getDay() {
    return day;
  }

  public void setDay(int day_) {
    day = day_;
  }

  public int getMonth() {
    return month;
  }

  public void setMonth(int month_) {
    month = month_;
  }

  public int getYear() {
    return year;
  }

  public void setYear(int year_) {
    year = year_;
  }

  public String getTime() {
    return time;
  }

  public void setTime(String time_) {
    time = time_;
  }

  public String getDayName() {
    return dayname;
  }

  public void setDayName(String dayname_) {
    dayname = dayname_;
  }

  public String getName() {
    return name;
  }

  public void setName(String name_) {
    name = name_;
  }

  public String getDesc() {
    return desc;
  }

  public void setDesc(String desc_) {
    desc = desc_;
  }

  public String getMandant() {
    return mandant;
  }

  public void setMandant(String mandant_) {
    mandant = mandant_;
  }

  public String getOrt() {
    return ort;
  }

  public void setOrt(String ort_) {
    ort = ort_;
  }

  public boolean getDownloadable() {
    return downloadable;
  }

  public void setDownloadable(boolean downloadable_) {
    downloadable = downloadable_;
  }

  public String getFileName() {
    return filename;
  }

  public void setFileName(String filename_) {
    filename = filename_;
  }

  public boolean getDeleted() {
    return deleted;
  }

  public void setDeleted(boolean deleted_) {
    deleted = deleted_;
  }

  /**
   * Puts every field except the id under its column name, so an insert lets the table supply the
   * id. String fields that are null are put as SQL NULL, and the two booleans go in as 0 or 1.
   */
  @Override
  public ContentValues getContentValues() {
    final ContentValues cv = new ContentValues();
    cv.put(COL_SINR, sinr);
    cv.put(COL_SIDAY, siday);
    cv.put(COL_DAY, day);
    cv.put(COL_MONTH, month);
    cv.put(COL_YEAR, year);
    cv.put(COL_TIME, time);
    cv.put(COL_DAYNAME, dayname);
    cv.put(COL_NAME, name);
    cv.put(COL_DESC, desc);
    cv.put(COL_MANDANT, mandant);
    cv.put(COL_ORT, ort);
    cv.put(COL_DOWNLOADABLE, downloadable);
    cv.put(COL_FILENAME, filename);
    cv.put(COL_DELETED, deleted);

    return cv;
  }

  /**
   * String.replace swaps every occurrence of the placeholder for getTableName(); the template
   * holds it once, inside double quotes.
   */
  @Override
  public String getCreateTableStatement() {
    return CREATE_TABLE_SITZUNGEN.replace("${TABLE_NAME}", getTableName());
  }

}
