/*
 * Keeps a subclass's periodic job alive as a started service. onCreate seeds latestResult, and
 * every onStartCommand first passes any config extra to setConfig. Only the first start creates
 * the timer, which then calls doWork repeatedly and keeps its non-null results. onDestroy cancels
 * the timer, so a start after that schedules a fresh one and calls onTimerEnabled again.
 */
package com.android.plugins;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Service that runs doWork() on a timer thread: shortly after the first start and then at a fixed
 * interval until it is destroyed. A config carried by the start intent goes to setConfig.
 */
public abstract class BackgroundService extends Service {
    private static final String TAG = "BackgroundService";
    public static final String EXTRA_CONFIG = "config";
    /**
     * doWork first runs 1 s after the timer starts, then every 60 s. Timer.schedule with a period
     * uses fixed delay, so a slow doWork pushes every later run back.
     */
    private static final long FIRST_RUN_DELAY_MS = 1000;
    private static final long INTERVAL_MS = 60000;

    /**
     * Null before the first start and again after onDestroy. The null check in onStartCommand
     * relies on this so that repeated starts never schedule a second timer.
     */
    private Timer timer = null;
    private JSONObject latestResult = null;

    protected abstract JSONObject doWork();

    protected abstract JSONObject getConfig();

    protected abstract void setConfig(JSONObject config);

    protected abstract JSONObject initialiseLatestResult();

    protected void onTimerEnabled() {
    }

    protected void onTimerDisabled() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null makes the service start-only: nothing can bind to it.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        latestResult = initialiseLatestResult();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && intent.hasExtra(EXTRA_CONFIG)) {
            try {
                // A repeated start with a config still reaches setConfig while the timer keeps
                // running. For malformed JSON, setConfig is not called and only the error is
                // logged.
                setConfig(new JSONObject(intent.getStringExtra(EXTRA_CONFIG)));
            } catch (JSONException e) {
                Log.e(TAG, "config of the start intent is not valid JSON", e);
            }
        }

        if (timer == null) {
            timer = new Timer(TAG);
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    JSONObject result = doWork();
                    // A null result leaves the previous latestResult in place, including the one
                    // from initialiseLatestResult.
                    if (result != null) {
                        latestResult = result;
                    }
                }
            }, FIRST_RUN_DELAY_MS, INTERVAL_MS);
            onTimerEnabled();
        }
        // START_STICKY lets Android recreate a killed service and deliver a null intent, which the
        // null check at the top accepts.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        if (timer != null) {
            timer.cancel();
            timer = null;
            onTimerDisabled();
        }
        super.onDestroy();
    }
}
