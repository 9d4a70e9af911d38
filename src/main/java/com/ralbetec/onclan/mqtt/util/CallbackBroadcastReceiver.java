/*
 * Abstract BroadcastReceiver that forwards every received broadcast unchanged to gotBroadcast,
 * which subclasses implement to handle the context and intent.
 */
package com.ralbetec.onclan.mqtt.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public abstract class CallbackBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        gotBroadcast(context, intent);
    }

    abstract public void gotBroadcast(Context context, Intent intent);
}
