package com.privofen.alarmclock;

/**
 * The clock faces that the alert screen can show, chosen by the "face" setting.
 */
public class AlarmClock {

	/**
	 * Holds one layout, so 0 is the only valid index.
	 */
	static final int[] CLOCKS = { R.layout.clock_digital };
}
