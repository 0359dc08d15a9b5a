package com.torrovo.sme.myportaltogo;

import android.app.Application;
import android.content.Context;

/**
 * Keeps the application context for the classes that have none of their own.
 */
public class MyApplication extends Application {
	private static Context context;

	@Override
	public void onCreate() {
		super.onCreate();
		context = getApplicationContext();
	}

	public static Context getContext() {
		return context;
	}

	/**
	 * The main activity's web view context while there is one, else the application context.
	 */
	public static Context getWebViewContext() {
		if (myPortalMobile.webView != null) {
			return myPortalMobile.webView.getContext();
		}
		return context;
	}
}
