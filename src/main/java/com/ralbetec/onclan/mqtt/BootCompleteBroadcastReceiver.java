/*
 * Starts ChatService with the start action on every broadcast it receives; the incoming intent's
 * action is never checked.
 */
package com.ralbetec.onclan.mqtt;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BootCompleteBroadcastReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Intent startMQTT = new Intent(context, ChatService.class);
		startMQTT.setAction("com.ralbetec.onclan.ACTION_START");
		context.startService(startMQTT);
	}
}
