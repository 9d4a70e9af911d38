/*
 * Checks a first launch without a saved session. The splash screen, opened from the app's launcher
 * intent, must start LoginActivity next, and that activity must show a LoginFragment in its
 * container. tearDown's TestEnv.end closes every activity that TestEnv.open started.
 */
package com.ralbetec.onclan;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;

import com.ralbetec.onclan.fragment.LoginFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@After
	public void tearDown() throws Exception {
		TestEnv.end();
	}

	private Intent launch(Context context) {
		// The package manager's launcher intent opens the splash screen as a home-screen tap
		// would. Robolectric records the activity the splash asks to start without starting it, so
		// the test reads it from the shadow.
		Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		SplashActivity splash = TestEnv.open(SplashActivity.class, launcher);
		return shadowOf(splash).getNextStartedActivity();
	}

	@Test
	public void newUserReachesTheLoginScreen() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		TestEnv.start(context);
		Intent next = launch(context);
		assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());

		LoginActivity login = TestEnv.open(LoginActivity.class, next);
		// An empty container gives null, which also fails the instanceof check.
		Fragment shown = login.getSupportFragmentManager().findFragmentById(R.id.container);
		assertTrue(shown instanceof LoginFragment);
	}

}
