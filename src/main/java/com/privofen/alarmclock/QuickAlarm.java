/*
 * Lists fixed delays and, on a tap, creates a new alarm that fires that far from now with no
 * repeat days and the label "Quick Alarm", then closes. The alert value comes from an
 * AlarmPreference loaded from alarm_prefs on demand. The options menu opens the settings screen.
 */
package com.privofen.alarmclock;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import java.util.Calendar;

public class QuickAlarm extends PreferenceActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_quick_alarm);
		
		final ListView lv = (ListView) findViewById(android.R.id.list);
		final String[] labels = {"1 minute", "5 minutes","10 minutes","30 minutes", "1 hour","2 hours", "3 hours", "6 hours"};
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, labels);
		lv.setAdapter(adapter);
		// Parallel to labels by index, so position picks both the text and the delay.
		final int[] minutes = {1,5,10,30,60,120,180, 360};
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				Calendar c = Calendar.getInstance();
				c.setTimeInMillis(System.currentTimeMillis());
				
				int minutesFromNow = minutes[position];
				
				int hours = minutesFromNow / 60;
				int remainder = minutesFromNow % 60;
				int nowHour = c.get(Calendar.HOUR_OF_DAY);
				int nowMinute = c.get(Calendar.MINUTE);
				
				// Example: at 14:45 with 30 minutes, minute is 75 % 60 = 15, the carry is 1 and
				// hour becomes 15.
				int minute = (nowMinute + remainder) % 60;
				int hourCarry = (nowMinute + remainder) / 60;
				int hour = nowHour + hours + hourCarry;
				
				Uri uri = Alarms.addAlarm(getContentResolver());
				// The new alarm's id is read from the second path segment of the returned uri.
				int newId = Integer.parseInt(uri.getPathSegments().get(1));
	            
	            // Loads the preference screen only to reach the alarm preference and read its
	            // alert string.
	            addPreferencesFromResource(R.xml.alarm_prefs);
	            
	            
				AlarmPreference alarmPref = (AlarmPreference) findPreference("alarm");
				String alert = alarmPref.getAlertString();
				
				Alarms.setAlarm(getApplicationContext(), newId, true, hour, minute, new Alarm.DaysOfWeek(0), false, "Quick Alarm", alert);
				
				Toast.makeText(getApplicationContext(), "Quick Alarm set " + labels[position]  + " from now", Toast.LENGTH_SHORT).show();
				finish();
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_quick_alarm, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.menu_settings) {
			startActivity(new Intent(this, SettingsActivity.class));
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

}
