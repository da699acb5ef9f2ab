/*
 * Keeps alarms in one SQLite table and serves it by row id. Every query, update and delete matches
 * only the _id in the URI's last path segment and ignores the caller's selection. Insert takes
 * whatever values it is given and returns the new row's URI. The helper built in onCreate opens
 * the database on first use.
 */
package com.privofen.alarmclock;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * The alarms table, reached as content://com.privofen.alarmclock/alarm/&lt;id&gt;.
 */
public class AlarmProvider extends ContentProvider {

	private static final String TABLE = "alarms";
	private SQLiteOpenHelper mOpenHelper;

	@Override
	public boolean onCreate() {
		// Version 1 schema. onUpgrade does nothing, so raising the version leaves the existing
		// table as it was.
		mOpenHelper = new SQLiteOpenHelper(getContext(), "alarms.db", null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				db.execSQL("CREATE TABLE alarms (_id INTEGER PRIMARY KEY, hour INTEGER, "
						+ "minutes INTEGER, daysofweek INTEGER, alarmtime INTEGER, "
						+ "enabled INTEGER, vibrate INTEGER, message TEXT, alert TEXT);");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
		return true;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// Passing MESSAGE as the null-column hack lets an empty ContentValues, as addAlarm sends,
		// still insert a row with a null message. A failed insert yields -1, which then ends the
		// returned URI.
		long rowId = mOpenHelper.getWritableDatabase().insert(TABLE, Alarm.MESSAGE, values);
		return ContentUris.withAppendedId(Alarms.CONTENT_URI, rowId);
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		return mOpenHelper.getReadableDatabase().query(TABLE, projection, "_id=?", idOf(uri),
				null, null, sortOrder);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return mOpenHelper.getWritableDatabase().update(TABLE, values, "_id=?", idOf(uri));
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return mOpenHelper.getWritableDatabase().delete(TABLE, "_id=?", idOf(uri));
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	private static String[] idOf(Uri uri) {
		return new String[] { uri.getLastPathSegment() };
	}
}
