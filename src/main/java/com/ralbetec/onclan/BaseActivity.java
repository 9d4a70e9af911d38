package com.ralbetec.onclan;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.TypedValue;

/**
 * Base of the app's screens: keeps the activity as mContext for its subclasses.
 */
public class BaseActivity extends AppCompatActivity {

	protected Context mContext;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
	}

	protected int getActionBarSize() {
		TypedValue tv = new TypedValue();
		TypedArray a = obtainStyledAttributes(tv.data, new int[]{R.attr.actionBarSize});
		int actionBarSize = a.getDimensionPixelSize(0, -1);
		a.recycle();
		return actionBarSize;
	}
}
