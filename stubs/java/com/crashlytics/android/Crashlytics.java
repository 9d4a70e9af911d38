// Stands in for the (pre-Fabric) Crashlytics SDK: no crash reports are sent; start only records, in the log, that it was called.
package com.crashlytics.android;

import android.content.Context;
import android.util.Log;

public class Crashlytics {

    private static boolean sStarted;

    public static synchronized void start(Context context) {
        if (!sStarted) {
            sStarted = true;
            Log.i("Crashlytics", "started for " + context.getPackageName() + " (stand-in: nothing is sent)");
        }
    }
}
