/*
 * Finds the activity that the package registers for the launcher and builds it through
 * Robolectric. It then prints the activity's title and each entry of its android.R.id.list, so the
 * first screen can be seen from the command line.
 */
package com.privofen.alarmclock;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app as a launcher does and prints what its first screen shows:
 * mvn -B test -Dtest=Launch
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

	@Test
	public void start() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(app.getPackageName());
		// Nothing is asserted, so the test fails only on errors such as no launcher activity
		// resolving here or a screen that lacks that list.
		ResolveInfo info = app.getPackageManager().queryIntentActivities(launch, 0).get(0);
		Activity screen = Robolectric.buildActivity(
				Class.forName(info.activityInfo.name).asSubclass(Activity.class), launch).setup().get();
		System.out.println("== " + screen.getTitle());
		ListView list = (ListView) screen.findViewById(android.R.id.list);
		for (int i = 0; i < list.getCount(); i++) {
			System.out.println("   " + list.getItemAtPosition(i));
		}
	}
}
