/*
 * Shows a full-screen alarm over the lock screen and dismisses it only after the user has walked
 * the configured number of steps, counted from accelerometer readings. onCreate reads the step
 * count, sensitivity and shake limits from preferences, builds the layout and starts the sensor
 * listener. The listener treats each reading as either a walking step, which calls takeStep so
 * that stepRunnable animates the bar and increments steps, or a shake, which after repeated
 * detections takes steps away as a penalty. refreshValues shows the remaining count and calls
 * dismiss once steps reaches totalSteps; snooze reschedules instead.
 */
package com.privofen.alarmclock;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;

import de.madvertise.android.sdk.MadvertiseView;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;

/**
 * Full screen alarm alert which shows over the lock screen. The alarm is
 * dismissed by taking the configured number of steps.
 */
public class AlarmAlertFullScreen extends Activity implements
		TextToSpeech.OnInitListener {

	private static final String DEFAULT_SNOOZE = "10";
	protected static final String SCREEN_OFF = "screen_off";

	protected Alarm mAlarm;
	private MadvertiseView mMadView;
	private AdView adView;
	boolean madFail = false;
	private long timeLast = Calendar.getInstance().getTimeInMillis();
	private int SENSOR_DELAY = 200;
	private int SENSOR_DELAY_ON_SHAKE = 1000;
	private static final int SENSOR_START_DELAY = 3000;
	private final float NOISE = 0.3f;
	private float maxDelta = 8;
	private int cheatCount = 0;
	private int maxCheat = 4;
	private int cheatDecrement = maxCheat / 2;
	private int decrementCount = 0;
	private int decrement = 5;

	private float minAccel = 1.2f;
	private float maxAccel = 5.5f;
	private float mLastX;
	private float mLastY;
	private float mLastZ;
	private boolean isSpeech = false;
	TextToSpeech tts;

	private int steps = 0;
	private int totalSteps = 20;

	private final int window = 3;
	int X = 0, Y = 1, Z = 2;
	private float mAccel;
	private float mAccelCurrent;
	private float mAccelLast;
	float[][] val = new float[3][3];
	float[] max = new float[]{0,0,0};
	int index = 0;
	ProgressBar progressBar;

	/**
	 * Fills max with the largest of the three samples held for each axis; each row of val is one
	 * axis and each column one sample.
	 */
	void getMax() {
		for (int i = X; i <= Z; ++i) {
			max[i] = val[i][0];
			for (int j = 1; j < 3; ++j) {
				if (max[i] < val[i][j])
					max[i] = val[i][j];
			}
		}

	}

    /**
     * count holds the pending progress ticks; each takeStep adds countPerStep ticks, and
     * stepRunnable spends one tick every countDelay milliseconds.
     */
    int count = 0;
    int countPerStep = 5;
    int countDelay = 3;
    // Advances the progress bar one tick at a time; every countPerStep ticks counts as one step.
    private Runnable stepRunnable = new Runnable(){

      @Override
      public void run() {
        // Trace from count 0: takeStep makes it 5, the runs see 4, 3, 2, 1 and only advance the
        // bar, the run at 0 also counts one step, and the next run sees -1, resets to 0 and stops
        // reposting.
        count--;
        if(count>=0){
          if(count%countPerStep==0) {

            steps++;
            if(isSpeech) {
              if (steps < totalSteps)
                tts.speak(String.valueOf(totalSteps - steps), TextToSpeech.QUEUE_FLUSH, null);
              else if(steps==totalSteps){
                tts.speak(getString(R.string.alarm_dismissed),TextToSpeech.QUEUE_FLUSH, null);
              }
            }
            // Refreshing stops once steps passes totalSteps, and refreshValues dismisses exactly
            // at equality.
            if(steps<=totalSteps)
              refreshValues();
          }
          progressBar.incrementProgressBy(1);
          stepHandler.postDelayed(this, countDelay);
        }else{
          count = 0;
          refreshValues();
        }

      }
    };
    private Handler stepHandler = new Handler();


      void takeStep() {

        count += countPerStep;

        stepHandler.postDelayed(stepRunnable,countDelay);



      }

  private SensorManager mSensorManager;
	
	final SensorEventListener mSensorListener = new SensorEventListener() {
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}

		public void onSensorChanged(SensorEvent event) {
			float x=event.values[SensorManager.DATA_X];
			float y=event.values[SensorManager.DATA_Y];
			float z=event.values[SensorManager.DATA_Z];
			mAccelLast = mAccelCurrent;
			// The magnitude of the acceleration vector sits near gravity at rest; mAccel sums its
			// changes with a 0.9 decay, so constant gravity fades out and only movement remains.
			mAccelCurrent =(float) Math.sqrt(x * x + y * y + z * z);
			float delta = mAccelCurrent - mAccelLast;
			mAccel = mAccel * 0.9f + delta; // perform low-cut filter
			long timeCurrent = Calendar.getInstance().getTimeInMillis();
			
			float deltaX = Math.abs(mLastX - x);
			float deltaY = Math.abs(mLastY - y);
			float deltaZ = Math.abs(mLastZ - z);
			// Per-axis changes below NOISE (0.3) are zeroed so sensor jitter never counts as a
			// jerk.
			if (deltaX < NOISE)
				deltaX = 0f;
			if (deltaY < NOISE)
				deltaY = 0f;
			if (deltaZ < NOISE)
				deltaZ = 0f;

			mLastX = x;
			mLastY = y;
			mLastZ = z;
			// A single-axis jump above maxDelta marks the reading as jerky, which feeds the shake
			// test below.
			boolean isMaxDelta = (deltaX > maxDelta || deltaY > maxDelta
					|| deltaZ > maxDelta);
			// walk distinction
			if (timeCurrent - timeLast > SENSOR_DELAY) {
				// Walking is checked at most once per SENSOR_DELAY (200 ms); a filtered value in
				// (minAccel, maxAccel] is a step, and a jerky step forgives cheatDecrement shake
				// counts, floored at 0.
				timeLast = timeCurrent;
				if (mAccel > minAccel && mAccel <= maxAccel) {
						if (isMaxDelta) {
							cheatCount -= cheatDecrement;
							if(cheatCount<0)
								cheatCount = 0;
						}
						// The step itself is counted later by stepRunnable; refreshValues here
						// only redraws with the current total.
						takeStep();
						refreshValues();
				}
			}

			// shake distinction
			if ((isMaxDelta || (mAccel>maxAccel))) {
					// Unlike walking, shake detection runs on every reading, so quick jerks build
					// cheatCount fast.
					cheatCount++;
				if (cheatCount == maxCheat) {
					// On the maxCheat-th shake, walking detection pauses for
					// SENSOR_DELAY_ON_SHAKE, decrement steps are removed (for example 20 total
					// steps gives 10) and the counter restarts.
					timeLast = timeCurrent + SENSOR_DELAY_ON_SHAKE;

					steps -= decrement;
          progressBar.setProgress(steps*countPerStep);
					decrementCount++;
					if (steps < 0)
						steps = 0;
					cheatCount = 0;
					String message;
					// Says how many steps were lost, or says the count is back to the full total
					// when nothing is left.
					if(steps > 0)
						message = getString( R.string.voice_shake,decrement);
					else
						message = getString( R.string.voice_shake_empty, totalSteps);
					if (isSpeech) {
						
						tts.speak(message, TextToSpeech.QUEUE_FLUSH, null);

					}
					Toast.makeText(AlarmAlertFullScreen.this, message,
							2000).show();

					refreshValues();
				}
			}

		}

		
	};


	/**
	 * An "alarm_killed" broadcast for this same alarm id closes the alert through dismiss(true),
	 * which leaves the notification and service alone.
	 */
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Alarm alarm = intent
					.getParcelableExtra("intent.extra.alarm");
			if (alarm != null && mAlarm.id == alarm.id) {
				dismiss(true);
			}
		}
	};

	@Override
	protected void onResume() {
	    super.onResume();		
	    // Pairs with onPause so the listener only runs while the activity is in the foreground.
	    mSensorManager.registerListener(mSensorListener, 
	    		mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
	    		SensorManager.SENSOR_DELAY_NORMAL);
	}

	@Override
	protected void onPause() {
		mSensorManager.unregisterListener(mSensorListener);
		super.onPause();
	}

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		mAlarm = getIntent().getParcelableExtra("intent.extra.alarm");
		 // Preference values are stored as strings and parsed here; a non-numeric value throws,
		 // except maxCheat, which falls back to 4.
		 totalSteps = Integer.parseInt(PreferenceManager
					.getDefaultSharedPreferences(this).getString(
							"number_of_steps",getString(R.string.number_of_steps_default)));
		minAccel = Float.parseFloat(PreferenceManager
				.getDefaultSharedPreferences(this).getString(
						"sensitivity_setting",
						getString(R.string.sensitivity_default)));
		maxDelta = Float.parseFloat(getString(R.string.maxDelta));
		try{
		maxCheat = Integer.parseInt(PreferenceManager
				.getDefaultSharedPreferences(this).getString(
						 "maxCheat",
						getString(R.string.shake_default)));
		}catch(Exception e) {
			maxCheat = 4;
		}
		
		// Choosing the first shake_values entry lowers the per-axis jump threshold to 5.
		if (maxCheat == Integer
				.parseInt(getResources().getStringArray(R.array.shake_values)[0])) {
			maxDelta = 5;
		}
		// Integer halves: maxCheat 4 forgives 2 shakes per jerky step, and totalSteps 20 costs 10
		// steps per shake penalty.
		cheatDecrement = maxCheat / 2;
		decrement = totalSteps / 2;

		final Window win = getWindow();

		// Turn on the screen unless we are being launched from the AlarmAlert
		// subclass as a result of the screen turning off.
		win.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
				| WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		// SCREEN_OFF launches keep the screen in its current state instead of waking it.
		if (!getIntent().getBooleanExtra(SCREEN_OFF, false)) {
			win.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
					| WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
		}
		
		// Must come before setContentView in updateLayout, or the window feature cannot be
		// requested.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		 steps = 0;
		updateLayout();

		// Register to get the alarm killed intent.
		IntentFilter filter = new IntentFilter("alarm_killed");
		registerReceiver(mReceiver, filter);
	}

	private void setTitle() {
		String label = mAlarm.getLabelOrDefault(this);
		TextView title = (TextView) findViewById(R.id.alertTitle);
		title.setText(label);
	}

	private void updateLayout() {
		LayoutInflater inflater = LayoutInflater.from(this);
		setContentView(inflater.inflate(R.layout.alarm_alert, null));
		// An out-of-range stored face falls back to 0 so indexing CLOCKS cannot fail.
		int face = getSharedPreferences("AlarmClock", Context.MODE_PRIVATE).getInt(
				"face", 0);
		if (face < 0 || face >= AlarmClock.CLOCKS.length) {
			face = 0;
		}
		ViewGroup clockView = (ViewGroup) findViewById(R.id.clockView);
		inflater.inflate(AlarmClock.CLOCKS[face], clockView);

		// With evil_mode on, the snooze button only announces the refusal and never snoozes.
		final boolean evil_mode = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("evil_mode", false);
		Button snooze = (Button) findViewById(R.id.snoozeButton);
		snooze.requestFocus();
		snooze.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
                if(!evil_mode)
				snooze();
                else{
                    if (isSpeech) {

                        tts.speak(getString(R.string.voice_evil_mode),
                                TextToSpeech.QUEUE_FLUSH, null);
                    }
                    Toast.makeText(AlarmAlertFullScreen.this,
                            getString( R.string.voice_evil_mode), Toast.LENGTH_SHORT).show();

                }
			}
		});




		// Any exception while setting up the ad view is swallowed so the alert still works without
		// ads.
		try {
			mMadView = (MadvertiseView) findViewById(R.id.madad);
			mMadView
					.setMadvertiseViewCallbackListener(new MadvertiseView.MadvertiseViewCallbackListener() {

						@Override
						public void onAdClicked() {
						}

						@Override
						public void onApplicationPause() {
						}

						@Override
						public void onApplicationResume() {
						}

						@Override
						public void onIllegalHttpStatusCode(
								int httpStatusCodeNumber, String url) {
							// madFail ensures the fallback AdMob banner is added at most once, and
							// not once an ad has loaded.
							if(!madFail){
								// Marks the failure first, then adds the fallback banner on the UI
								// thread because this callback may arrive off it.
								madFail = true;
								mMadView
								.onWindowFocusChanged(false);
								
								runOnUiThread(new Runnable(){

									@Override
									public void run() {
										LinearLayout layout = (LinearLayout) findViewById(R.id.adContainer);
									    // Create the adView
									     adView = new AdView(AlarmAlertFullScreen.this, AdSize.BANNER, "YOUR_ADMOB_PUBLISHER_ID");
									    // Add the adView to it
									    layout.addView(adView);
									    // Initiate a generic request to load it with an ad
									    adView.loadAd(new AdRequest());
									}	
								});
							}
						}

						@Override
						public void onError(Exception exception) {
						}

						@Override
						public void onLoaded(boolean successfully,
								MadvertiseView madView) {
							// A successful load sets madFail too, which blocks any later fallback
							// banner.
							LinearLayout layout = (LinearLayout) findViewById(R.id.adContainer);
							if(successfully){
								madFail = true;}
							else if(!madFail){
								madFail = true;
								 // Create the adView
							     adView = new AdView(AlarmAlertFullScreen.this, AdSize.BANNER, "YOUR_ADMOB_PUBLISHER_ID");
							    // Add the adView to it
							    layout.addView(adView);
							    // Initiate a generic request to load it with an ad
							    adView.loadAd(new AdRequest());
							}
						}
					});
		}catch(Exception e){
			
		}


		// Must be assigned before refreshValues runs below, which writes to it.
		stepsLeftTextView = (TextView) findViewById(R.id.stepsLeft);

		TextView digitalClock = (TextView) findViewById(R.id.timeDisplay);

		 Typeface tf = Typeface.createFromAsset(getAssets(),
				  "fonts/rexlia.ttf");
		 stepsLeftTextView.setTypeface(tf);
		 snooze.setTypeface(tf);
		 digitalClock.setTypeface(tf);
		 ((TextView) findViewById(R.id.alertTitle)).setTypeface(tf);
		 
		 progressBar = (ProgressBar)findViewById(R.id.ProgressBar01);
		 // Each step is worth countPerStep ticks, so 20 steps give a bar of 100.
		 progressBar.setMax(totalSteps*countPerStep);
		 progressBar.setProgress(steps*countPerStep);
		 
		// isSpeech stays false until onInit succeeds, so early steps are silent.
		tts = new TextToSpeech(this, this);

	
		refreshValues();
		// Readings in the first SENSOR_START_DELAY (3 s) cannot count as steps.
		timeLast = Calendar.getInstance().getTimeInMillis() + SENSOR_START_DELAY;
	    mSensorManager = (SensorManager)getSystemService(Context.SENSOR_SERVICE);
	    mSensorManager.registerListener(mSensorListener, mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),SensorManager.SENSOR_DELAY_NORMAL);
		mAccel = 0.00f;
	     // Seeding both magnitudes at gravity keeps the first delta small instead of a jump of
	     // about 9.8.
	     mAccelCurrent = SensorManager.GRAVITY_EARTH;
	     mAccelLast = SensorManager.GRAVITY_EARTH;
	     
		setTitle();
	}

	private TextView stepsLeftTextView;
	/**
	 * Called from the sensor listener, stepRunnable and onCreate; the text is still set after
	 * dismiss because finish does not return early.
	 */
	private void refreshValues() {
		if (totalSteps == steps) {
			dismiss(false);
		}
		
		stepsLeftTextView.setText(
				String.valueOf(totalSteps - steps));
		
	}

	// Attempt to snooze this alert.
	private void snooze() {
		final String snooze = PreferenceManager
				.getDefaultSharedPreferences(this).getString("snooze_duration",
						DEFAULT_SNOOZE);
		// For example 10 minutes puts the snooze at now plus 600000 ms.
		int snoozeMinutes = Integer.parseInt(snooze);

		final long snoozeTime = System.currentTimeMillis()
				+ (1000 * 60 * snoozeMinutes);
		Alarms.saveSnoozeAlert(this, mAlarm.id, snoozeTime);

		// Get the display time for the snooze and update the notification.
		final Calendar c = Calendar.getInstance();
		c.setTimeInMillis(snoozeTime);

		// Append (snoozed) to the label.
		String label = mAlarm.getLabelOrDefault(this);
		label = getString(R.string.alarm_notify_snooze_label, label);

		// Notify the user that the alarm has been snoozed.
		Intent cancelSnooze = new Intent(this, AlarmReceiver.class);
		cancelSnooze.setAction("nothing");
		cancelSnooze.putExtra("alarm_id", mAlarm.id);
        cancelSnooze.putExtra("snooze_count", 100);
		// The request code is the alarm id, giving each alarm its own pending intent.
		PendingIntent broadcast = PendingIntent.getBroadcast(this, mAlarm.id,
				cancelSnooze, 0);
		NotificationManager nm = getNotificationManager();
		Notification n = new Notification(R.drawable.stat_notify_alarm, label,
				0);
		n.setLatestEventInfo(this, label, getString(
				R.string.alarm_notify_snooze_text, Alarms.formatTime(this, c)),
				broadcast);
		// The notification cannot be swiped away, and it is posted under the alarm id so dismiss
		// can cancel it by that id.
		n.flags |= Notification.FLAG_ONGOING_EVENT;
		nm.notify(mAlarm.id, n);

		String displayTime = getString(R.string.alarm_alert_snooze_set,
				snoozeMinutes);
		// Log the snooze time.
		Log.v(displayTime);

		// Display the snooze minutes in a toast.
		Toast.makeText(this, displayTime, Toast.LENGTH_SHORT).show();
		stopService(new Intent("com.privofen.alarmclock.ALARM_ALERT").setPackage(getPackageName()));

		finish();
	}

	private NotificationManager getNotificationManager() {
		return (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
	}

	// Dismiss the alarm.
	private void dismiss(boolean killed) {
		// killed skips cancelling, deleting and stopping, and only closes the window.
		if (!killed) {
			// Cancel the notification.
			NotificationManager nm = getNotificationManager();
			nm.cancel(mAlarm.id);

			// Delete the alarm if it was a quick alarm.
			String quickLabel = getString(R.string.quick_alarm);
			// Quick alarms are recognised only by their label matching the quick_alarm string.
			if (quickLabel.equals(mAlarm.label)) {
				Alarms.deleteAlarm(this, mAlarm.id);
			}
			// Stop the service.
			stopService(new Intent("com.privofen.alarmclock.ALARM_ALERT").setPackage(getPackageName()));
		}

		// Close the alert window if we have not close it yet.
		finish();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		mAlarm = intent.getParcelableExtra("intent.extra.alarm");
		setTitle();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// Leaving the foreground closes the alert window.
		if (!isFinishing())
			finish();
	}

	@Override
	public void onDestroy() {
		
		if (tts != null) {
			
			tts.stop();
			tts.shutdown();
			
		}
		super.onDestroy();
		
		// Unregister the receiver.
		unregisterReceiver(mReceiver);

	}

	@Override
	public void onBackPressed() {
		// Don't let the user dismiss the alarm by hitting the BACK
		// button.
	}

	/**
	 * Its public signature with a View argument fits a layout click handler; it performs a full
	 * dismiss without walking.
	 */
	public void emergencyDismiss(View v) {
		dismiss(false);
	}

	@Override
	public void onInit(int status) {
		if (status == TextToSpeech.SUCCESS) {
			Locale locDefault = Locale.getDefault();
			int result;
			// Only Portuguese, English and Spanish device languages are kept, all others use US
			// English; if US English is also unavailable the method returns and speech stays off.
			if (Arrays.asList("prt", "eng", "spa").contains(
					locDefault.getISO3Language())) {
				result = tts.setLanguage(locDefault);
			} else
				result = tts.setLanguage(Locale.US);

			if (result == TextToSpeech.LANG_MISSING_DATA
					|| result == TextToSpeech.LANG_NOT_SUPPORTED) {
				// Language data is missing or the language is not supported
				result = tts.setLanguage(Locale.US);
				if (result == TextToSpeech.LANG_MISSING_DATA
						|| result == TextToSpeech.LANG_NOT_SUPPORTED) {

					return;
				}
			}

			if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean(
					"voice_assistance", false)) {
				isSpeech = true;
				String reply = mAlarm.getLabelOrDefault(this)
						+ ". "
						+ getString(R.string.voice_start, totalSteps);
				tts.speak(reply, TextToSpeech.QUEUE_FLUSH, null);
			}
		}
	}

}
