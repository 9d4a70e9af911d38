/*
 * Runs a first-run flow of fragments in one container. It starts with the games suggestion, then
 * swaps to the next step when a String event arrives over the default EventBus. Registration in
 * onCreate and unregistration in onDestroy bound the time events are received.
 */
package com.ralbetec.onclan;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;

import com.ralbetec.onclan.fragment.ClansSuggestionFragment;
import com.ralbetec.onclan.fragment.GamersSuggestionFragment;
import com.ralbetec.onclan.fragment.GamesSuggestionFragment;
import com.ralbetec.onclan.fragment.UpdateProfileFragment;

import org.simple.eventbus.EventBus;
import org.simple.eventbus.Subcriber;

/**
 * The first-run welcome flow that a new registration opens: games, then gamers, then clans to
 * follow, then the profile, each step swapped in on the event its "continue" posts.
 */
public class WelcomeActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_welcome);
		setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
		// Must precede any step's continue post, or onContinue never receives it.
		EventBus.getDefault().register(this);
		// After recreation the fragment manager restores the current step, so the first step is
		// added only on a fresh start.
		if (savedInstanceState == null) {
			show(GamesSuggestionFragment.newInstance());
		}
	}

	@Subcriber
	private void onContinue(String step) {
		// Strings other than these three are ignored.
		if (step.equals("ContinueToFriendsSuggest")) {
			show(GamersSuggestionFragment.newInstance());
		} else if (step.equals("ContinueToClansSuggest")) {
			show(ClansSuggestionFragment.newInstance());
		} else if (step.equals("UpdateProfile")) {
			show(UpdateProfileFragment.newInstance());
		}
	}

	private void show(Fragment fragment) {
		// replace keeps one step on screen; with no back stack entry, Back leaves the activity
		// instead of returning to an earlier step.
		getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
	}

	@Override
	protected void onDestroy() {
		EventBus.getDefault().unregister(this);
		super.onDestroy();
	}
}
