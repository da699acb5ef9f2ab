package com.privofen.alarmclock;

import android.content.Context;
import android.media.RingtoneManager;
import android.preference.RingtonePreference;
import android.util.AttributeSet;

/**
 * Picks the alarm sound; the chosen sound's Uri is stored under the preference's key.
 */
public class AlarmPreference extends RingtonePreference {

	public AlarmPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Gives the system default alarm sound's Uri when nothing has been stored yet.
	 */
	public String getAlertString() {
		String alert = getPersistedString(null);
		if (alert == null) {
			alert = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM).toString();
		}
		return alert;
	}
}
