/*
 * Sounds one alarm at a time. Each start command carries an Alarm. If one is already sounding, it
 * is broadcast as alarm_killed and its player and vibration are stopped before the new alarm
 * plays. mCurrentAlarm decides whether a handover happens, and onDestroy ends whatever is still
 * sounding.
 */
package com.privofen.alarmclock;

import android.app.Service;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.IBinder;
import android.os.Vibrator;

/**
 * The alert service: plays the ringing alarm's alert on a loop and vibrates when the alarm says
 * so. A newer alarm takes over, and the old one is announced as "alarm_killed".
 */
public class AlarmKlaxon extends Service {

	/**
	 * Off for 500 ms, then on for 500 ms; repeating from index 0 keeps it cycling until cancel.
	 */
	private static final long[] VIBRATE_PATTERN = { 500, 500 };

	/**
	 * Package-visible so tests can check that it plays and loops; set to null once stopped.
	 */
	MediaPlayer mMediaPlayer;
	private Alarm mCurrentAlarm;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Alarm alarm = intent.getParcelableExtra(Alarms.ALARM_INTENT_EXTRA);
		if (mCurrentAlarm != null) {
			Intent killed = new Intent("alarm_killed");
			killed.putExtra(Alarms.ALARM_INTENT_EXTRA, mCurrentAlarm);
			sendBroadcast(killed);
			stop();
		}
		play(alarm);
		mCurrentAlarm = alarm;
		// Not sticky: after killing the process the system does not restart the service on its
		// own.
		return START_NOT_STICKY;
	}

	private void play(Alarm alarm) {
		mMediaPlayer = new MediaPlayer();
		try {
			mMediaPlayer.setDataSource(this, Uri.parse(alarm.alert));
			mMediaPlayer.setAudioStreamType(AudioManager.STREAM_ALARM);
			mMediaPlayer.setLooping(true);
			mMediaPlayer.prepare();
			mMediaPlayer.start();
		} catch (Exception e) {
			Log.v("Cannot play alert " + alarm.alert + ": " + e);
		}
		if (alarm.vibrate) {
			getVibrator().vibrate(VIBRATE_PATTERN, 0);
		}
	}

	private void stop() {
		if (mMediaPlayer != null) {
			mMediaPlayer.release();
			mMediaPlayer = null;
		}
		// Cancelled even when the alarm did not vibrate.
		getVibrator().cancel();
	}

	private Vibrator getVibrator() {
		return (Vibrator) getSystemService(VIBRATOR_SERVICE);
	}

	@Override
	public void onDestroy() {
		stop();
		super.onDestroy();
	}
}
