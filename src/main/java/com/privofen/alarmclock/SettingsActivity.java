package com.privofen.alarmclock;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Settings for the alarm sound and the alert screen, opened from QuickAlarm's menu.
 */
public class SettingsActivity extends PreferenceActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The alert screen reads these values, such as number_of_steps.
		addPreferencesFromResource(R.xml.alarm_prefs);
	}
}
