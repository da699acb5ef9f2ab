package com.privofen.alarmclock;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives a due alarm: starts the alert service and opens the alert screen. Other actions, such
 * as the snooze notification's "nothing", are ignored.
 */
public class AlarmReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// Other actions, such as the snooze notification's, are ignored.
		if (!Alarms.ALARM_ALERT_ACTION.equals(intent.getAction())) {
			return;
		}
		// A missing extra gives -1, and a deleted alarm gives null; either way nothing starts.
		Alarm alarm = Alarms.getAlarm(context.getContentResolver(),
				intent.getIntExtra(Alarms.ALARM_ID, -1));
		if (alarm == null) {
			return;
		}

		// The tests identify this service as stopped by the ALARM_ALERT_ACTION it carries.
		Intent playAlarm = new Intent(Alarms.ALARM_ALERT_ACTION, null, context, AlarmKlaxon.class);
		playAlarm.putExtra(Alarms.ALARM_INTENT_EXTRA, alarm);
		context.startService(playAlarm);

		Intent alert = new Intent(context, AlarmAlertFullScreen.class);
		alert.putExtra(Alarms.ALARM_INTENT_EXTRA, alarm);
		// Required when starting an activity from a receiver's context.
		alert.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(alert);
	}
}
