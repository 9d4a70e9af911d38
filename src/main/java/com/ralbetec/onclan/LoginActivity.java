package com.ralbetec.onclan;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.ralbetec.onclan.fragment.LoginFragment;
import com.ralbetec.onclan.fragment.Register2Fragment;

import org.simple.eventbus.EventBus;

/**
 * Hosts the sign-in and registration screens in R.id.container. Started with the extra "fromSDK"
 * by a game, it returns the access token as its result instead of opening the main screen.
 */
public class LoginActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		if (savedInstanceState == null) {
			boolean isFromSDK = getIntent().getBooleanExtra("fromSDK", false);
			getSupportFragmentManager().beginTransaction()
					.add(R.id.container, LoginFragment.newInstance(isFromSDK))
					.commit();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Facebook's result reaches the activity; LoginFragment takes it from the "Login" tag.
		EventBus.getDefault().post(new ActivityResultEvent(requestCode, resultCode, data), "Login");
	}

	@Override
	public void onBackPressed() {
		Fragment current = getSupportFragmentManager().findFragmentById(R.id.container);
		if (current instanceof Register2Fragment) {
			// The account exists already: Register2Fragment asks whether to skip its step.
			EventBus.getDefault().post("back", "Register2");
		} else {
			super.onBackPressed();
		}
	}

	public static class ActivityResultEvent {

		private int requestCode;

		private int resultCode;

		private Intent intent;

		public ActivityResultEvent(int requestCode, int resultCode, Intent intent) {
			this.requestCode = requestCode;
			this.resultCode = resultCode;
			this.intent = intent;
		}

		public int getRequestCode() {
			return requestCode;
		}

		public int getResultCode() {
			return resultCode;
		}

		public Intent getIntent() {
			return intent;
		}
	}
}
