/*
 * Receives broadcasts without acting on them; the three public static strings are action names
 * that other code can read or reassign.
 */
package com.valvania.mobile.guarder.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class FragmentUpdateReceiver extends BroadcastReceiver{

	public static String fragmentAction = "fragmentreceiver";
	public static String realtimeAction = "realtime";
	public static String dailyAction = "daily";
	
	@Override
	public void onReceive(Context context, Intent intent) {
	}
}
