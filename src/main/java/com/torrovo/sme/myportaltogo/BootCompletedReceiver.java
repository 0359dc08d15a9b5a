package com.torrovo.sme.myportaltogo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Starts myPortalMobile after boot with the AUTOSTART extra when SmartUtilsPlugin's setAutoStart
 * has switched that setting on.
 */
public class BootCompletedReceiver extends BroadcastReceiver {
	private static final String TAG = "BootCompletedReceiver";

	@Override
	public void onReceive(Context context, Intent intent) {
		boolean autoStart = context.getSharedPreferences(myPortalMobile.PREF, Context.MODE_PRIVATE).getBoolean("AUTOSTART", false);
		Log.i(TAG, "boot completed, AUTOSTART: " + autoStart);
		if (autoStart) {
			context.startActivity(new Intent(context, myPortalMobile.class)
					.putExtra("AUTOSTART", true)
					.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		}
	}
}
