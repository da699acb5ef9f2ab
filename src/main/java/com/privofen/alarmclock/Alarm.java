/*
 * Holds one alarm and carries it between components. It is built from a cursor whose columns
 * follow COLUMNS, or rebuilt from a Parcel that writeToParcel filled. The two paths lay the fields
 * out in different orders, so each reader must stay paired with its own writer. DaysOfWeek only
 * wraps the stored int mask, which is handed back unchanged by getCoded for the table and for
 * parcels.
 */
package com.privofen.alarmclock;

import android.content.Context;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * One row of the alarm provider; passed between the receiver, the alert service and the alert
 * screen as "intent.extra.alarm".
 */
public final class Alarm implements Parcelable {

	// Columns of the alarms table, in the order the constructor reads them.
	static final String ID = "_id";
	static final String HOUR = "hour";
	static final String MINUTES = "minutes";
	static final String DAYS_OF_WEEK = "daysofweek";
	static final String ALARM_TIME = "alarmtime";
	static final String ENABLED = "enabled";
	static final String VIBRATE = "vibrate";
	static final String MESSAGE = "message";
	static final String ALERT = "alert";
	/**
	 * The constructor reads by position, so index 0 must stay _id and index 8 alert. A query with
	 * another projection or column order would fill the wrong fields.
	 */
	static final String[] COLUMNS = { ID, HOUR, MINUTES, DAYS_OF_WEEK,
			ALARM_TIME, ENABLED, VIBRATE, MESSAGE, ALERT };

	public int id;
	public boolean enabled;
	public int hour;
	public int minutes;
	public DaysOfWeek daysOfWeek;
	public long time;
	public boolean vibrate;
	public String label;
	public String alert;

	/**
	 * Needs a cursor already moved onto a row and projected with COLUMNS. A flag is true only for
	 * a stored 1, so any other value reads as false.
	 */
	public Alarm(Cursor c) {
		id = c.getInt(0);
		hour = c.getInt(1);
		minutes = c.getInt(2);
		daysOfWeek = new DaysOfWeek(c.getInt(3));
		time = c.getLong(4);
		enabled = c.getInt(5) == 1;
		vibrate = c.getInt(6) == 1;
		label = c.getString(7);
		alert = c.getString(8);
	}

	/**
	 * Reads in exactly the order writeToParcel writes, which is not the column order: enabled is
	 * second here but fifth in the cursor. Changing one method without the other shifts every
	 * later field.
	 */
	private Alarm(Parcel p) {
		id = p.readInt();
		enabled = p.readInt() == 1;
		hour = p.readInt();
		minutes = p.readInt();
		daysOfWeek = new DaysOfWeek(p.readInt());
		time = p.readLong();
		vibrate = p.readInt() == 1;
		label = p.readString();
		alert = p.readString();
	}

	/**
	 * A null label and an empty label both give the default_label string; the stored label itself
	 * is left as it is.
	 */
	public String getLabelOrDefault(Context context) {
		if (label == null || label.length() == 0) {
			return context.getString(R.string.default_label);
		}
		return label;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel p, int flags) {
		p.writeInt(id);
		p.writeInt(enabled ? 1 : 0);
		p.writeInt(hour);
		p.writeInt(minutes);
		p.writeInt(daysOfWeek.getCoded());
		p.writeLong(time);
		p.writeInt(vibrate ? 1 : 0);
		p.writeString(label);
		p.writeString(alert);
	}

	public static final Parcelable.Creator<Alarm> CREATOR = new Parcelable.Creator<Alarm>() {
		public Alarm createFromParcel(Parcel p) {
			return new Alarm(p);
		}

		public Alarm[] newArray(int size) {
			return new Alarm[size];
		}
	};

	/**
	 * The days an alarm repeats on, coded as a bit mask; 0 is a one-time alarm.
	 */
	public static final class DaysOfWeek {
		private final int mDays;

		public DaysOfWeek(int days) {
			mDays = days;
		}

		public int getCoded() {
			return mDays;
		}
	}
}
