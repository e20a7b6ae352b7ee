/*
 * Stand-in for the device calendar provider (CalendarContract, authority com.android.calendar), which Robolectric
 * lacks: the tables calendars and events in an in-memory SQLite database, for DeviceAccessManager in runs under
 * Robolectric. Register it with Robolectric.setupContentProvider(DeviceCalendarProvider.class, CalendarContract.AUTHORITY).
 * As on a device, a calendar can only be added by a sync adapter (query parameter caller_is_syncadapter=true).
 */
package calendar;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.CalendarContract;

public class DeviceCalendarProvider extends ContentProvider {

	private SQLiteDatabase db;

	@Override
	public boolean onCreate() {
		db = SQLiteDatabase.create(null);
		db.execSQL("CREATE TABLE calendars (_id INTEGER PRIMARY KEY, name TEXT, calendar_displayName TEXT, account_name TEXT, account_type TEXT,"
				+ " calendar_color INTEGER, calendar_access_level INTEGER, ownerAccount TEXT, calendar_timezone TEXT)");
		db.execSQL("CREATE TABLE events (_id INTEGER PRIMARY KEY, calendar_id INTEGER NOT NULL, title TEXT, eventLocation TEXT,"
				+ " dtstart INTEGER, dtend INTEGER, eventTimezone TEXT NOT NULL)");
		return true;
	}

	/** calendars or events, from content://com.android.calendar/<table>[/<id>] */
	static String table(Uri uri) {
		// Only the first segment counts, so an id is ignored: query, update and delete act on all
		// rows the selection matches, unlike the platform provider.
		String table = uri.getPathSegments().get(0);
		if (!table.equals("calendars") && !table.equals("events")) {
			throw new IllegalArgumentException("Unbekannte URI " + uri);
		}
		return table;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return db.query(table(uri), projection, selection, selectionArgs, null, null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		String table = table(uri);
		if (table.equals("calendars") && !"true".equals(uri.getQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER))) {
			throw new IllegalArgumentException("Kalender legt nur ein Sync-Adapter an");
		}
		return ContentUris.withAppendedId(uri.buildUpon().clearQuery().build(), db.insertOrThrow(table, null, values));
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return db.update(table(uri), values, selection, selectionArgs);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return db.delete(table(uri), selection, selectionArgs);
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}
}
