/*
 * Robolectric tests for the alert path. A due broadcast reaches AlarmReceiver, which starts
 * AlarmKlaxon and opens AlarmAlertFullScreen. The tests then drive that screen: walking counts
 * steps down and the last step dismisses, shaking takes steps back, snooze reschedules unless evil
 * mode is on, and the emergency button dismisses. An alarm_killed broadcast closes only its own
 * screen, back is ignored, a failed Madvertise load brings in an AdMob banner, and voice
 * assistance speaks. Each test starts from the alarm that setUp stores and schedules.
 */
package com.privofen.alarmclock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.ads.AdView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class AlarmAlertFullScreenTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private Alarm alarm;

	@Before
	public void setUp() {
		// Registered before any screen is shown so that the screen finds an accelerometer and
		// shake can reach it.
		shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE))
				.addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		alarm = addAlarm("Quick Alarm");
	}

	/**
	 * Shared with QuickAlarmTest. Creates an enabled one-time 7:30 alarm that vibrates and reads
	 * it back, so the id and fields come from the table. It also leaves a broadcast scheduled with
	 * the shadow AlarmManager.
	 */
	static Alarm addAlarm(String label) {
		Application app = RuntimeEnvironment.getApplication();
		int id = Integer.parseInt(Alarms.addAlarm(app.getContentResolver()).getLastPathSegment());
		Alarms.setAlarm(app, id, true, 7, 30, new Alarm.DaysOfWeek(0), true, label,
				"content://media/alarm");
		return Alarms.getAlarm(app.getContentResolver(), id);
	}

	/**
	 * setup() runs create, start and resume, so the screen is live when it is returned.
	 */
	static ActivityController<AlarmAlertFullScreen> show(Alarm alarm) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), AlarmAlertFullScreen.class);
		return Robolectric.buildActivity(AlarmAlertFullScreen.class,
				intent.putExtra(Alarms.ALARM_INTENT_EXTRA, alarm)).setup();
	}

	private static String stepsLeft(AlarmAlertFullScreen screen) {
		return ((TextView) screen.findViewById(R.id.stepsLeft)).getText().toString();
	}

	/**
	 * After each step, a second of main-looper time passes so that delayed work the screen posts
	 * can run between steps.
	 */
	private static void walk(AlarmAlertFullScreen screen, int steps) {
		for (int i = 0; i < steps; i++) {
			screen.takeStep();
			shadowMainLooper().idleFor(Duration.ofSeconds(1));
		}
	}

	/**
	 * Four accelerometer readings that alternate 30 and 0 on the x axis.
	 */
	private void shake() {
		SensorManager sensorManager = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
		for (int i = 0; i < 4; i++) {
			shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
					.setSensor(sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER))
					.setValues(new float[] { i % 2 == 0 ? 30 : 0, 0, 0 }).build());
		}
	}

	@Test
	public void dueAlarmStartsTheAlertServiceAndScreen() throws Exception {
		AlarmManager alarmManager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		// Fires the broadcast that setUp scheduled, as the AlarmManager would at 7:30, then lets
		// the receiver run.
		shadowOf(alarmManager).getNextScheduledAlarm().operation.send();
		ShadowLooper.idleMainLooper();

		Intent service = shadowOf(app).getNextStartedService();
		assertEquals(AlarmKlaxon.class.getName(), service.getComponent().getClassName());
		assertEquals(alarm.id, ((Alarm) service.getParcelableExtra(Alarms.ALARM_INTENT_EXTRA)).id);
		Intent screen = shadowOf(app).getNextStartedActivity();
		assertEquals(AlarmAlertFullScreen.class.getName(), screen.getComponent().getClassName());
		assertEquals("Quick Alarm",
				((Alarm) screen.getParcelableExtra(Alarms.ALARM_INTENT_EXTRA)).label);
	}

	@Test
	public void alertServicePlaysAndHandsOverToANewerAlarm() {
		// Registering the alert's URI lets the shadow player prepare and start it in play().
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse(alarm.alert)),
				new ShadowMediaPlayer.MediaInfo());
		Intent intent = new Intent(app, AlarmKlaxon.class);
		ServiceController<AlarmKlaxon> controller = Robolectric.buildService(AlarmKlaxon.class,
				intent.putExtra(Alarms.ALARM_INTENT_EXTRA, alarm)).create().startCommand(0, 1);
		assertTrue(controller.get().mMediaPlayer.isPlaying());
		assertTrue(controller.get().mMediaPlayer.isLooping());
		Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
		assertTrue(shadowOf(vibrator).isVibrating());

		Alarm newer = addAlarm("Newer");
		// A second start with another alarm must announce the first one as alarm_killed before the
		// new alarm plays.
		controller.withIntent(new Intent(intent).putExtra(Alarms.ALARM_INTENT_EXTRA, newer))
				.startCommand(0, 2);
		List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
		Intent killed = broadcasts.get(broadcasts.size() - 1);
		assertEquals("alarm_killed", killed.getAction());
		assertEquals(alarm.id, ((Alarm) killed.getParcelableExtra(Alarms.ALARM_INTENT_EXTRA)).id);

		// Destroying the service stops the player and the vibration.
		controller.destroy();
		assertFalse(shadowOf(vibrator).isVibrating());
	}

	@Test
	public void walkingCountsDownAndTheLastStepDismisses() {
		AlarmAlertFullScreen screen = show(alarm).get();
		assertEquals("20", stepsLeft(screen));
		// With the default 20 steps, 19 steps leave 1, and the bar reads 19/20 = 95 percent.
		walk(screen, 19);
		assertEquals("1", stepsLeft(screen));
		assertEquals(95, ((ProgressBar) screen.findViewById(R.id.ProgressBar01)).getProgress());
		assertFalse(screen.isFinishing());

		// The twentieth step finishes the screen, deletes the one-time alarm and stops the alert
		// service with an intent carrying ALARM_ALERT_ACTION.
		walk(screen, 1);
		assertTrue(screen.isFinishing());
		assertNull(Alarms.getAlarm(app.getContentResolver(), alarm.id));
		assertEquals(Alarms.ALARM_ALERT_ACTION, shadowOf(app).getNextStoppedService().getAction());
	}

	@Test
	public void shakingTakesHalfTheStepsBack() {
		AlarmAlertFullScreen screen = show(alarm).get();
		// Shaking before any step keeps the count at 20.
		shake();
		assertEquals("20", stepsLeft(screen));
		assertEquals("No shaking! Walk all 20 steps again", ShadowToast.getTextOfLatestToast());

		// 12 steps leave 8; the shake then adds 10, half of 20, giving 18.
		walk(screen, 12);
		shake();
		assertEquals("18", stepsLeft(screen));
		assertEquals("No shaking! 10 steps back", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void snoozeReschedulesUnlessEvilMode() throws Exception {
		AlarmAlertFullScreen screen = show(alarm).get();
		long now = System.currentTimeMillis();
		screen.findViewById(R.id.snoozeButton).performClick();

		AlarmManager alarmManager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		// The snooze falls ten minutes after the click, with one second of slack.
		assertEquals(now + 10 * 60 * 1000,
				shadowOf(alarmManager).getNextScheduledAlarm().triggerAtTime, 1000);
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = shadowOf(nm).getNotification(alarm.id);
		assertEquals("Quick Alarm (snoozed)", notification.tickerText.toString());
		assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
		assertEquals("Snoozing for 10 minutes", ShadowToast.getTextOfLatestToast());
		assertEquals(Alarms.ALARM_ALERT_ACTION, shadowOf(app).getNextStoppedService().getAction());
		assertTrue(screen.isFinishing());

		// Tapping the notification reaches the receiver, which ignores it.
		notification.contentIntent.send();
		ShadowLooper.idleMainLooper();
		assertNull(shadowOf(app).getNextStartedService());
		assertNull(shadowOf(app).getNextStartedActivity());

		// With evil_mode set, a second screen for the same alarm refuses to snooze and stays open.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("evil_mode", true).commit();
		screen = show(alarm).get();
		screen.findViewById(R.id.snoozeButton).performClick();
		assertEquals("Evil mode is on: no snoozing", ShadowToast.getTextOfLatestToast());
		assertFalse(screen.isFinishing());
	}

	@Test
	public void emergencyButtonDismisses() {
		AlarmAlertFullScreen screen = show(alarm).get();
		screen.findViewById(R.id.emergencyButton).performClick();
		assertTrue(screen.isFinishing());
		assertNull(Alarms.getAlarm(app.getContentResolver(), alarm.id));
	}

	@Test
	public void alarmKilledClosesOnlyItsOwnScreen() {
		AlarmAlertFullScreen screen = show(alarm).get();
		Intent killed = new Intent("alarm_killed");
		// A kill broadcast for another alarm leaves this screen open; only its own alarm closes
		// it.
		app.sendBroadcast(killed.putExtra(Alarms.ALARM_INTENT_EXTRA, addAlarm("Other")));
		ShadowLooper.idleMainLooper();
		assertFalse(screen.isFinishing());

		app.sendBroadcast(killed.putExtra(Alarms.ALARM_INTENT_EXTRA, alarm));
		ShadowLooper.idleMainLooper();
		assertTrue(screen.isFinishing());
		// Closing on alarm_killed leaves the service running, since it is now sounding the newer
		// alarm.
		assertNull(shadowOf(app).getNextStoppedService());
	}

	@Test
	public void backIsIgnoredAndLeavingFinishes() {
		ActivityController<AlarmAlertFullScreen> controller = show(alarm);
		// Back does nothing here; leaving the screen through pause and stop finishes it.
		controller.get().onBackPressed();
		assertFalse(controller.get().isFinishing());
		controller.pause().stop();
		assertTrue(controller.get().isFinishing());
	}

	@Test
	public void failedMadvertiseLoadAddsAnAdMobBanner() {
		AlarmAlertFullScreen screen = show(alarm).get();
		// MadvertiseView reports onLoaded(false) once attached. After the looper runs, an AdView
		// has been added as the container's second child.
		ShadowLooper.idleMainLooper();
		LinearLayout adContainer = (LinearLayout) screen.findViewById(R.id.adContainer);
		assertEquals(2, adContainer.getChildCount());
		assertTrue(adContainer.getChildAt(1) instanceof AdView);
	}

	@Test
	public void voiceAssistanceSpeaksTheStartAndTheCount() {
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putBoolean("voice_assistance", true).commit();
		ShadowTextToSpeech.addLanguageAvailability(Locale.US);
		AlarmAlertFullScreen screen = show(alarm).get();
		// The init callback is invoked by hand with SUCCESS so that speech can begin.
		shadowOf(screen.tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
		assertEquals("Quick Alarm. Walk 20 steps to dismiss the alarm",
				shadowOf(screen.tts).getLastSpokenText());
		walk(screen, 1);
		// Each step speaks the new count.
		assertEquals("19", shadowOf(screen.tts).getLastSpokenText());
	}
}
