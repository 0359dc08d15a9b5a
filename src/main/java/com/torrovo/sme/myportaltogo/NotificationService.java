/*
 * Foreground service whose notification comes from SmartUtilsPlugin.buildNotification with the
 * options of its start intent. The static instance field holds the live service from onCreate
 * until onDestroy and is null otherwise.
 */
package com.torrovo.sme.myportaltogo;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs in the foreground under the notification 1701 built from the NOTIFICATION_OPTIONS of its
 * start intent.
 */
public class NotificationService extends Service {
	private static final String TAG = "NotificationService";

	static NotificationService instance = null;

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A start without NOTIFICATION_OPTIONS, or with a null intent, never reaches
		// startForeground.
		String options = intent == null ? null : intent.getStringExtra("NOTIFICATION_OPTIONS");
		if (options != null) {
			try {
				startForeground(1701, SmartUtilsPlugin.buildNotification(this, new JSONObject(options)));
			} catch (JSONException e) {
				// With invalid JSON the service keeps running without a foreground notification.
				Log.e(TAG, "NOTIFICATION_OPTIONS are not valid JSON", e);
			}
		}
		// START_NOT_STICKY means a killed service is not recreated by the system.
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		instance = null;
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
