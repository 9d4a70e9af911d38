package com.ralbetec.onclan;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start (see README): launches the manifest's launcher activity under Robolectric as
 * Android would, follows the activities it starts and prints each screen with its visible texts.
 * Not part of the test suite (no Test in its name): run it with -Dtest=AppStart.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

	@Test
	public void start() throws Exception {
		android.content.Context context = RuntimeEnvironment.getApplication();
		TestEnv.start(context);
		TestEnv.startBroker(context);
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		for (int screen = 0; intent != null && screen < 5; screen++) {
			ComponentName component = intent.getComponent();
			Class<? extends Activity> type = Class.forName(component.getClassName()).asSubclass(Activity.class);
			final Activity activity = Robolectric.buildActivity(type, intent).setup().get();
			TestEnv.idleUntil(new TestEnv.Condition() {
				@Override
				public boolean holds() {
					return false;
				}
			}, 1500);
			System.out.println("== Screen: " + type.getSimpleName());
			for (String text : TestEnv.visibleTexts(activity)) {
				System.out.println("   " + text);
			}
			intent = shadowOf(activity).getNextStartedActivity();
			while (intent != null && intent.getComponent() == null) {
				intent = shadowOf(activity).getNextStartedActivity();
			}
		}
		System.out.println("== End of the start");
	}
}
