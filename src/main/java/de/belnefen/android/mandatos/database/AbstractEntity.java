package de.belnefen.android.mandatos.database;

import android.annotation.SuppressLint;
import android.content.ContentValues;

import java.util.Locale;

/**
 * Base for rows persisted by AbstractDatabaseHelper. Table and key names come from the simple
 * class name.
 */
public abstract class AbstractEntity {

    private static final String SQL_DROP_TABLE_IF_EXISTS = "DROP TABLE IF EXISTS ";

    /**
     * An id of 0 means the entity has not been persisted yet; persist relies on this.
     */
    protected long id;

    /**
     * @return name of table in DB
     */
    @SuppressLint("DefaultLocale")
    public String getTableName() {
        // A fixed English locale keeps lowercasing independent of the device language. For
        // example, Annotation becomes "annotations".
        return getClass().getSimpleName().toLowerCase(Locale.ENGLISH)
                + "s";
    }

    /**
     * @return name of the key column in DB table: SQLite's rowid, which persist stores as id and
     *         which an INTEGER PRIMARY KEY column such as "id" stands for
     */
    @SuppressLint("DefaultLocale")
    public String getIdColumnName() {
        return "rowid";
    }

    /**
     * @return the drop statement for this entity
     */
    public String getDropTableStatement() {
        return SQL_DROP_TABLE_IF_EXISTS + getTableName();
    }

    /**
     * @return the internal id of this entity
     */
    public long getId() {
        return this.id;
    }

    /**
     * Sets the new internal id for this entity.
     *
     * @param newId the new id
     */
    public void setId(long newId) {
        this.id = newId;
    }

    /**
     * Entity must implement this method for database operations.
     *
     * @return an entity representation
     */
    public abstract ContentValues getContentValues();

    /**
     * Entity must implement this 'SQL' create statement.
     *
     * @return an SQL create table statement
     */
    public abstract String getCreateTableStatement();

}
