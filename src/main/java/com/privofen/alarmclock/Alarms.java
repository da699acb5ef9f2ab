/*
 * Links the alarm table to the AlarmManager. addAlarm makes an empty row, setAlarm fills it and
 * schedules or cancels its broadcast, and deleteAlarm cancels first and then removes the row.
 * saveSnoozeAlert schedules a later broadcast without touching the row. Each broadcast carries
 * only the alarm id, which AlarmReceiver looks up again when it fires. If the row is gone by then,
 * the receiver does nothing.
 */
package com.privofen.alarmclock;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.text.format.DateFormat;

import java.util.Calendar;

/**
 * Stores alarms through the alarm provider and schedules their alerts with the AlarmManager.
 */
public class Alarms {

	public static final String ALARM_ALERT_ACTION = "com.privofen.alarmclock.ALARM_ALERT";
	public static final String ALARM_INTENT_EXTRA = "intent.extra.alarm";
	public static final String ALARM_ID = "alarm_id";
	public static final Uri CONTENT_URI = Uri.parse("content://com.privofen.alarmclock/alarm");

	public static Uri addAlarm(ContentResolver contentResolver) {
		return contentResolver.insert(CONTENT_URI, new ContentValues());
	}

	public static Alarm getAlarm(ContentResolver contentResolver, int alarmId) {
		Cursor cursor = contentResolver.query(ContentUris.withAppendedId(CONTENT_URI, alarmId),
				Alarm.COLUMNS, null, null, null);
		try {
			// An unknown or deleted id gives no row and so null; the cursor is closed on every
			// path.
			return cursor.moveToFirst() ? new Alarm(cursor) : null;
		} finally {
			cursor.close();
		}
	}

	/**
	 * Stores the alarm and schedules its alert at the next time hour:minute comes, or cancels it
	 * when disabled. An hour of 24 or more lands on a following day.
	 */
	public static void setAlarm(Context context, int id, boolean enabled, int hour, int minute,
			Alarm.DaysOfWeek daysOfWeek, boolean vibrate, String label, String alert) {
		// Starts from now, so the date is today. The lenient calendar carries an hour of 31 over
		// to 07:00 tomorrow.
		Calendar c = Calendar.getInstance();
		c.set(Calendar.HOUR_OF_DAY, hour);
		c.set(Calendar.MINUTE, minute);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		// The <= test also moves on a time equal to now. Example: at 10:00, hour 7 gives today
		// 07:00, which has passed, so it becomes tomorrow 07:00. Hour 31 already lands tomorrow
		// and is kept as it is.
		if (c.getTimeInMillis() <= System.currentTimeMillis()) {
			c.add(Calendar.DAY_OF_YEAR, 1);
		}
		// A disabled alarm stores 0 as its time. daysOfWeek is stored but plays no part in
		// computing this time.
		long time = enabled ? c.getTimeInMillis() : 0;

		ContentValues values = new ContentValues();
		values.put(Alarm.ENABLED, enabled ? 1 : 0);
		values.put(Alarm.HOUR, hour);
		values.put(Alarm.MINUTES, minute);
		values.put(Alarm.DAYS_OF_WEEK, daysOfWeek.getCoded());
		values.put(Alarm.ALARM_TIME, time);
		values.put(Alarm.VIBRATE, vibrate ? 1 : 0);
		values.put(Alarm.MESSAGE, label);
		values.put(Alarm.ALERT, alert);
		// Only updates, so the row must already exist, as addAlarm makes it.
		context.getContentResolver().update(ContentUris.withAppendedId(CONTENT_URI, id),
				values, null, null);

		if (enabled) {
			enableAlert(context, id, time);
		} else {
			disableAlert(context, id);
		}
	}

	public static void deleteAlarm(Context context, int alarmId) {
		// The broadcast is cancelled before the row is deleted.
		disableAlert(context, alarmId);
		context.getContentResolver().delete(ContentUris.withAppendedId(CONTENT_URI, alarmId),
				null, null);
	}

	/**
	 * Schedules the alarm's alert at the given time.
	 */
	public static void saveSnoozeAlert(Context context, int id, long time) {
		enableAlert(context, id, time);
	}

	private static void enableAlert(Context context, int id, long time) {
		// RTC_WAKEUP takes wall-clock milliseconds and wakes the device. Setting again with the
		// same id replaces the earlier schedule, because the PendingIntent matches.
		getAlarmManager(context).set(AlarmManager.RTC_WAKEUP, time, alertIntent(context, id));
	}

	private static void disableAlert(Context context, int id) {
		getAlarmManager(context).cancel(alertIntent(context, id));
	}

	private static PendingIntent alertIntent(Context context, int id) {
		Intent intent = new Intent(ALARM_ALERT_ACTION, null, context, AlarmReceiver.class);
		intent.putExtra(ALARM_ID, id);
		// Using the id as the request code gives each alarm its own PendingIntent. The same id
		// always yields an equal one, which is how cancel finds what set scheduled.
		// FLAG_UPDATE_CURRENT rewrites the extras of one that already exists.
		return PendingIntent.getBroadcast(context, id, intent,
				PendingIntent.FLAG_UPDATE_CURRENT);
	}

	private static AlarmManager getAlarmManager(Context context) {
		return (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
	}

	public static String formatTime(Context context, Calendar c) {
		// Picks the 24-hour pattern or the 12-hour pattern with AM/PM from the device's setting.
		return DateFormat.format(DateFormat.is24HourFormat(context) ? "kk:mm" : "h:mm aa", c)
				.toString();
	}
}
