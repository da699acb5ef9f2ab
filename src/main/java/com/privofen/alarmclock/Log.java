package com.privofen.alarmclock;

/**
 * The alarm clock's log, under one tag.
 */
class Log {

	/**
	 * Every message goes out under this tag at verbose level.
	 */
	static final String TAG = "AlarmClock";

	static void v(String message) {
		android.util.Log.v(TAG, message);
	}
}
