package com.torrovo.sme.myportaltogo;

import org.apache.cordova.engine.SystemWebViewClient;
import org.apache.cordova.engine.SystemWebViewEngine;

/**
 * The web view client of the main activity, built on Cordova's engine.
 */
public class MyWebViewClient extends SystemWebViewClient {

	public MyWebViewClient(SystemWebViewEngine parentEngine) {
		super(parentEngine);
	}
}
