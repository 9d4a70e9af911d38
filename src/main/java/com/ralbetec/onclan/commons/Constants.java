package com.ralbetec.onclan.commons;

import android.os.Build;

/** Values of the running platform. */
public class Constants {
	public static final int API = Build.VERSION.SDK_INT;
	public static final String OS_VERSION = Build.VERSION.RELEASE;
}
