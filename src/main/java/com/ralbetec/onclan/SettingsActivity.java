/*
 * Shows a toolbar with an up button and fills the container with either the app settings or the
 * account settings fragment, chosen by the "setting" intent extra.
 */
package com.ralbetec.onclan;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;

import com.ralbetec.onclan.commons.OnClanUtil;
import com.ralbetec.onclan.fragment.AccountSettingsFragment;
import com.ralbetec.onclan.fragment.AppSettingsFragment;

public class SettingsActivity extends BaseActivity {

	String setting;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		OnClanUtil.sendGAScreenView((OnClanApplication) getApplication(), "Settings");
		setContentView(R.layout.activity_settings);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		toolbar.setBackgroundColor(getResources().getColor(R.color.action_bar_color));
		toolbar.setTitleTextColor(getResources().getColor(R.color.white));
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// The extra is required: if it is missing, getStringExtra returns null and equals throws.
		// Any value other than "AppSettings" opens account settings.
		setting = getIntent().getStringExtra("setting");
		if (setting.equals("AppSettings")) {
			getSupportActionBar().setTitle(R.string.app_settings);
			// replace, not add, so the container holds only the chosen fragment.
			getSupportFragmentManager().beginTransaction().replace(R.id.container, new AppSettingsFragment()).commit();
		} else {
			getSupportActionBar().setTitle(R.string.account_settings);
			getSupportFragmentManager().beginTransaction().replace(R.id.container, new AccountSettingsFragment()).commit();
		}

	}

}
