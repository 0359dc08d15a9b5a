package com.torrovo.sme.myportaltogo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Opened by a tap on a notification: brings myPortalMobile forward, hands the notification's
 * options to the page as the document event "notificationclick" and finishes. It has no layout.
 */
public class ClickActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		startActivity(new Intent(this, myPortalMobile.class)
				.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));

		String options = getIntent().getStringExtra("NOTIFICATION_OPTIONS");
		if (options != null) {
			SmartUtilsPlugin.sendJavascript("cordova.fireDocumentEvent('notificationclick', " + options + ");");
		}
		finish();
	}
}
