// Stands in for the Facebook SDK's AppEventsLogger: app events are written to the log instead of being sent to Facebook.
package com.facebook.appevents;

import android.content.Context;
import android.util.Log;

public class AppEventsLogger {

    private static final String TAG = "AppEventsLogger";

    private final String mPackageName;

    private AppEventsLogger(Context context) {
        mPackageName = context.getPackageName();
    }

    public static AppEventsLogger newLogger(Context context) {
        return new AppEventsLogger(context);
    }

    public void logEvent(String eventName) {
        Log.i(TAG, mPackageName + ": " + eventName);
    }
}
