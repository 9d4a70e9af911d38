/*
 * Shows the home layout, with no setup beyond what BaseActivity does.
 */
package com.ralbetec.onclan;

import android.os.Bundle;

public class HomeActivity extends BaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_home);
	}
	
}
