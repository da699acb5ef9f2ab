/*
 * Robolectric tests for the launcher screen QuickAlarm and for scheduling in Alarms. A tap on a
 * preset stores a labelled alarm and schedules it. setAlarm picks the next occurrence and replaces
 * its own earlier schedule, and deleteAlarm cancels it. The settings opened from the menu set the
 * step count that a new alert screen starts from.
 */
package com.privofen.alarmclock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.preference.EditTextPreference;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class QuickAlarmTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private final ShadowAlarmManager alarmManager =
			shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));

	@Test
	public void launcherOpensQuickAlarmAndATapSetsAnAlarm() {
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		assertEquals(QuickAlarm.class.getName(), launch.getComponent().getClassName());
		QuickAlarm quickAlarm = Robolectric.buildActivity(QuickAlarm.class, launch).setup().get();
		ListView list = (ListView) quickAlarm.findViewById(android.R.id.list);
		// Eight presets, with five minutes at position 1.
		assertEquals(8, list.getCount());
		assertEquals("5 minutes", list.getItemAtPosition(1));

		long now = System.currentTimeMillis();
		list.performItemClick(null, 1, 1);

		ShadowAlarmManager.ScheduledAlarm scheduled = alarmManager.getNextScheduledAlarm();
		// The row id travels only in the scheduled intent's extra, so it is read back from there.
		int id = shadowOf(scheduled.operation).getSavedIntent().getIntExtra(Alarms.ALARM_ID, -1);
		Alarm alarm = Alarms.getAlarm(app.getContentResolver(), id);
		assertEquals("Quick Alarm", alarm.label);
		// With no sound chosen, the default alarm ringtone URI is stored.
		assertEquals(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM).toString(), alarm.alert);
		assertEquals(alarm.time, scheduled.triggerAtTime);
		Calendar at = Calendar.getInstance();
		at.setTimeInMillis(scheduled.triggerAtTime);
		// The hour is taken modulo 24, since a stored hour can run past 23 and setAlarm lets the
		// calendar carry it into the next day.
		assertEquals(at.get(Calendar.HOUR_OF_DAY), alarm.hour % 24);
		assertEquals(at.get(Calendar.MINUTE), alarm.minutes);
		// The trigger has no seconds, so a whole minute five on lies more than four and at most
		// five minutes ahead. For instance, at 10:03:40 it would be 10:08:00, 4 min 20 s later.
		assertTrue(scheduled.triggerAtTime - now > 4 * 60 * 1000);
		assertTrue(scheduled.triggerAtTime - now <= 5 * 60 * 1000);
		assertEquals("Quick Alarm set 5 minutes from now", ShadowToast.getTextOfLatestToast());
		assertTrue(quickAlarm.isFinishing());
	}

	@Test
	public void alarmsComeAtTheNextTimeAndDeleteCancelsThem() {
		int id = Integer.parseInt(Alarms.addAlarm(app.getContentResolver()).getLastPathSegment());
		Calendar expected = Calendar.getInstance();
		int hour = expected.get(Calendar.HOUR_OF_DAY);
		int minute = expected.get(Calendar.MINUTE);
		// Zeroed like setAlarm's calendar, so expected is the start of the current minute.
		expected.set(Calendar.SECOND, 0);
		expected.set(Calendar.MILLISECOND, 0);

		// This minute has begun, so the alarm comes tomorrow.
		Alarms.setAlarm(app, id, true, hour, minute, new Alarm.DaysOfWeek(0), false, "", null);
		// That time is at or before now, so setAlarm moves it a day on, and expected follows.
		expected.add(Calendar.DAY_OF_YEAR, 1);
		assertEquals(expected.getTimeInMillis(), alarmManager.peekNextScheduledAlarm().triggerAtTime);

		// An hour of 24 or more counts on into the next day.
		Alarms.setAlarm(app, id, true, hour + 25, minute, new Alarm.DaysOfWeek(0), false, "", null);
		// hour + 25 is tomorrow at hour + 1, which is already later than now, so no extra day is
		// added and expected gains just the hour.
		expected.add(Calendar.HOUR_OF_DAY, 1);
		assertEquals(expected.getTimeInMillis(), alarmManager.peekNextScheduledAlarm().triggerAtTime);
		// Both calls used the same id, so the second schedule replaced the first.
		assertEquals(1, alarmManager.getScheduledAlarms().size());

		Alarms.deleteAlarm(app, id);
		assertNull(Alarms.getAlarm(app.getContentResolver(), id));
		// Deleting cancels the pending broadcast as well as removing the row.
		assertTrue(alarmManager.getScheduledAlarms().isEmpty());
	}

	@Test
	public void settingsFromTheMenuSetTheStepsTheAlertStartsFrom() {
		QuickAlarm quickAlarm = Robolectric.buildActivity(QuickAlarm.class).setup().get();
		shadowOf(quickAlarm).clickMenuItem(R.id.menu_settings);
		Intent intent = shadowOf(quickAlarm).getNextStartedActivity();
		assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());

		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent)
				.setup().get();
		((EditTextPreference) settings.findPreference("number_of_steps")).setText("7");
		AlarmAlertFullScreen screen = AlarmAlertFullScreenTest
				.show(AlarmAlertFullScreenTest.addAlarm("Wake up")).get();
		assertEquals("7", ((TextView) screen.findViewById(R.id.stepsLeft)).getText().toString());
	}
}
