/*
 * Cordova bridge that turns the page's "start" and "stop" actions into Android calls for
 * ForegroundService. The config argument travels as a JSON string extra under EXTRA_CONFIG.
 */
package com.android.plugins;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * Starts ForegroundService from the page: "start" [config] starts it, or hands a new config to the
 * running service, and "stop" stops it.
 */
public class ForegroundServicePlugin extends CordovaPlugin {

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        Activity activity = cordova.getActivity();
        Intent intent = new Intent(activity, ForegroundService.class);

        if ("start".equals(action)) {
            // getJSONObject(0) throws JSONException when the first argument is missing or not an
            // object. That ends execute before the service is started or the callback is answered.
            intent.putExtra(BackgroundService.EXTRA_CONFIG, args.getJSONObject(0).toString());
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // From Android O on, a service started this way must call startForeground soon, or
                // the system stops it.
                activity.startForegroundService(intent);
            } else {
                activity.startService(intent);
            }
        } else if ("stop".equals(action)) {
            activity.stopService(intent);
        } else {
            // Returning false tells Cordova the action is unknown, and no callback is sent.
            return false;
        }
        callbackContext.success();
        return true;
    }
}
