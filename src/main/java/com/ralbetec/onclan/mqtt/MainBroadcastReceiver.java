/*
 * Redeclares gotBroadcast as abstract, so every concrete subclass must supply its own broadcast
 * handling.
 */
package com.ralbetec.onclan.mqtt;

import android.content.Context;
import android.content.Intent;

import com.ralbetec.onclan.mqtt.util.CallbackBroadcastReceiver;

public abstract class MainBroadcastReceiver extends CallbackBroadcastReceiver {
	@Override
	public abstract void gotBroadcast(Context context, Intent intent);
}
