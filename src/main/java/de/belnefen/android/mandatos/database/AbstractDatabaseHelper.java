package de.belnefen.android.mandatos.database;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;
import android.util.Pair;

/**
 * Base helper that creates one table per entity class and provides insert, update-or-insert and
 * raw SQL access. open() must be called before any other operation, since mDatabase is null until
 * then.
 */
public abstract class AbstractDatabaseHelper extends SQLiteOpenHelper {

    /**
     * Latest database version. Needs to be passed to the
     * {@link SQLiteOpenHelper} constructor.
     */
    private static final int DATABASE_VERSION = 1;

    private static final String SQL_PRAGMA_FK_ON = "PRAGMA foreign_keys=ON;";

    private static final String SQL_PRAGMA_INDEX_OFF = "PRAGMA automatic_index=off;";

    private static final String TAG = AbstractDatabaseHelper.class
            .getSimpleName();

    private SQLiteDatabase mDatabase;
    private Class<? extends AbstractEntity>[] mEntityClazzes;
    public int Count = 0;

    /**
     * Creates a new instance of {@link AbstractDatabaseHelper}.
     *
     * @param context         the app context
     * @param dbLocation      can also be a full path
     * @param entityClazzArgs Which entity classes to handle
     */
    @SuppressWarnings("unchecked")
    public AbstractDatabaseHelper(Context context, String dbLocation,
                                  Class<? extends AbstractEntity>[] entityClazzArgs) {

        super(context, dbLocation, null, DATABASE_VERSION);
        mEntityClazzes = entityClazzArgs;
    }

    /**
     * Persists an entity and sets its new generated ID.
     *
     * @param abstractEntity the entity
     */
    public void persist(AbstractEntity abstractEntity) {
        // Only rows of the "documents" table may be inserted with an id that is already set; every
        // other entity must still have id 0, meaning it was never persisted.
        if (!abstractEntity.getTableName().equalsIgnoreCase("documents") && abstractEntity.getId() != 0) {
            throw new IllegalStateException("You can't persist an entity which has already persisted. " +
                    "Use merge()");
        }

        // insertOrThrow raises SQLException on a constraint failure; the -1 check below covers the
        // remaining failure return.
        long id = mDatabase.insertOrThrow(abstractEntity.getTableName(), null,
                abstractEntity.getContentValues());
        if (id == -1) {
            throw new PersistanceFailedException("Could not persist Profile \""
                    + abstractEntity.toString() + "\"");
        }

        // The new row id is stored on the entity, so a later merge updates that row.
        abstractEntity.setId(id);
    }

    /**
     * Updates the entity by its primary key, or persists it if no row was updated.
     */
    public AbstractEntity merge(AbstractEntity abstractEntity) {
        // The update matches by the entity's id column name and its current id.
        int affectedRows = mDatabase.update(abstractEntity.getTableName(),
                abstractEntity.getContentValues(), abstractEntity.getIdColumnName()
                        + "= ?", new String[]{String.valueOf(abstractEntity.getId())});

        switch (affectedRows) {
            case 1: {
                // This should happen (normally)
                break;
            }
            // No row matched, so the entity is inserted. For entities other than documents this
            // throws when the id is non-zero, because persist requires id 0.
            case 0: {
                persist(abstractEntity);
                break;
            }
            // More than one affected row means the id column does not identify a single row.
            default: {
                throw new IllegalTableDefinitionException("Update for via PK "
                        + abstractEntity.getTableName() + "."
                        + abstractEntity.getIdColumnName() + "affected "
                        + affectedRows + " rows.", abstractEntity);
            }
        }
        return abstractEntity;
    }

    /**
     * Returns null if the query throws; callers must check for null and must close a non-null
     * cursor.
     */
    public Cursor getRawData(String selectQuery, String[] selArgs) {
        Cursor selectListCur = null;
        try {
            selectListCur = mDatabase.rawQuery(selectQuery, selArgs);
        } catch (Exception e) {
            e.printStackTrace();
            // The exception is printed and null is returned instead of thrown.
            return selectListCur;
        }
        return selectListCur;
    }

    /**
     * execSQL throws SQLException for invalid statements; nothing is caught here.
     */
    public void executeSql(String executeQuery) {
        mDatabase.execSQL(executeQuery);
    }

    /**
     * Detaches the database attached under the given name, if one is.
     */
    public void detachIfAttached(String name) {
        for (Pair<String, String> attached : getWritableDatabase().getAttachedDbs()) {
            if (attached.first.equalsIgnoreCase(name)) {
                getWritableDatabase().execSQL("DETACH DATABASE ?", new Object[] { name });
            }
        }
    }

    /**
     * opens the Database for use
     */
    public synchronized void open() throws SQLException {
        Log.i(TAG, "open()");
        mDatabase = getWritableDatabase();
    }

    @Override
    public synchronized void close() throws SQLException {
        // Closing twice, or without open(), throws rather than doing nothing.
        if ((mDatabase == null) || (!mDatabase.isOpen())) {
            throw new IllegalStateException(
                    "Database has not been opened or was already closed.");
        }

        mDatabase.close();
        mDatabase = null;
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
        if (!db.isReadOnly()) {
            db.execSQL(SQL_PRAGMA_FK_ON);
            db.execSQL(SQL_PRAGMA_INDEX_OFF);
        }
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        // Tables are created in the order of mEntityClazzes, so a table that others reference must
        // come earlier. Each class needs a public no-argument constructor for newInstance().
        for (Class<? extends AbstractEntity> clazz : mEntityClazzes) {
            try {
                database.execSQL(clazz.newInstance()
                        .getCreateTableStatement());
            } catch (Exception e) {
                throw new RuntimeException("Creating table for class \""
                        + clazz.getSimpleName() + "\" failed: "
                        + e.getMessage(), e);
            }
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.w(DatabaseUtils.class.getName(), "Upgrading database from version "
                + oldVersion + " to " + newVersion
                + ", which will destroy all old data");
        // Only the Profile table is dropped before onCreate recreates every entity table.
        db.execSQL(new Profile().getDropTableStatement());
        onCreate(db);
    }

    /**
     * Thrown when the primary key column is not definded in the table or not
     * called like the PK column in the entity.
     */
    public static class IllegalTableDefinitionException extends RuntimeException {

        private static final long serialVersionUID = 6638703275969239374L;

        private AbstractEntity mEntity;

        /**
         * Creates a new instance of {@link IllegalTableDefinitionException}.
         *
         * @param msg    the error message
         * @param entity the entity
         */
        public IllegalTableDefinitionException(String msg,
                                               AbstractEntity entity) {
            super("The primary key of table " + entity.getTableName() + " must be the column " + entity.getIdColumnName() + ": " + msg);
            this.mEntity = entity;
        }

        public AbstractEntity getmEntity() {
            return mEntity;
        }
    }

    /**
     * Thrown when updating an {@link AbstractEntity} but it does not exist.
     */
    public static class EntityNotFoundException extends RuntimeException {

        private static final long serialVersionUID = 6638703275969239374L;

        private AbstractEntity mEntity;

        /**
         * Creates a new instance of {@link EntityNotFoundException}.
         *
         * @param msg    the error message
         * @param entity the entity
         */
        public EntityNotFoundException(String msg, AbstractEntity entity) {
            super("The entity of type " + entity.getClass().getSimpleName()
                    + " with id " + entity.getId() + " does not exist in table "
                    + entity.getCreateTableStatement() + ": " + msg);
            this.mEntity = entity;
        }

        public AbstractEntity getmEntity() {
            return mEntity;
        }
    }

    /**
     * Thrown when a database operation fails.
     */
    public class PersistanceFailedException extends RuntimeException {

        private static final long serialVersionUID = 6638703275969239374L;

        public PersistanceFailedException(String msg, Throwable cause) {
            super(msg, cause);
        }

        public PersistanceFailedException(String msg) {
            super(msg);
        }
    }

}
