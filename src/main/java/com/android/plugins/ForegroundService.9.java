package com.android.plugins;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import com.torrovo.sme.myportaltogo.OssoHfaPlugin;
import com.torrovo.sme.myportaltogo.SmartUtilsPlugin;
import com.torrovo.sme.myportaltogo.VoipAudioManager;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.Callback;
import okhttp3.Headers;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.jetbrains.annotations.NotNull;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ForegroundService extends BackgroundService {

    public static AtomicBoolean isStopped;
    public static AtomicBoolean executedDoWork;
    public static AtomicBoolean onTaskRemoved;
    public static Context myForegroundContext;
    public static final String TAG;
    private String savedSessionID;
    private static boolean isBroadcastReceiverRegistered;
    private static OssoHfaPlugin myHfaPlugin;
    private final OkHttpClient client = UnsafeOkHttp.getUnsafeOkHttpClient();
    private String cnum = null;
    private String voipHfaDevice = null;


    private void handlePayloadAsync(JSONArray options) {
        try {
            Map<String, Object> o = JsonUtils.jsonToMap(options.getJSONObject(0));
            Object gsSession = o.get("gsSession");
            Object dev = o.get("device");
            Object sdp = o.get("sdp");
            Object ssl = "yes";
            Object schema;
            Object addr;
            Object port;
            if (getLanReachable()) {
                schema = this.getLanSvrSchema();
                addr = this.getLanSvrAddress();
                port = this.getLanSvrPort();
            } else if (getWanReachable()) {
                schema = this.getWanSvrSchema();
                addr = this.getWanSvrAddress();
                port = this.getWanSvrPort();
            } else {
                schema = null;
                addr = "";
                port = null;
            }
            if (port == null) port = "8802";
            HttpUrl httpURL = new HttpUrl.Builder()
                    .scheme(String.valueOf(schema))
                    .host(String.valueOf(addr))
                    .port(Integer.valueOf((String) port))
                    .addPathSegment("cgi-bin")
                    .addPathSegment("gadgetapi")
                    .addQueryParameter("cmd", "HFAPHandlePayload")
                    .addQueryParameter("dev", Objects.requireNonNull(dev).toString())
                    .addQueryParameter("sdp", Objects.requireNonNull(sdp).toString())
                    .addQueryParameter("refID", "19")
                    .addQueryParameter("gsSession", Objects.requireNonNull(gsSession).toString())
                    .addQueryParameter("ssl", Objects.requireNonNull(ssl).toString())
                    .build();
            Request request = new Request.Builder()
                    .header("Connection", "close")
                    .url(httpURL)
                    .build();
            this.client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(@NotNull okhttp3.Call call, @NotNull IOException e) {

                    Log.d(TAG, "GetDeviceState onFailure");
                    e.printStackTrace();

                }

                @Override
                public void onResponse(@NotNull okhttp3.Call call, @NotNull Response response) throws IOException {
                    try (ResponseBody responseBody = response.body()) {
                        if (!response.isSuccessful())
                            throw new IOException("Unexpected code " + response);
                    }
                }
            });
        } catch (Exception e) {
            Log.d(TAG, "handlePayloadAsync failed", e);
        }
    }

    private JSONArray constructStopPayloadParameters() {
        JSONObject options = new JSONObject();
        JSONArray arr = new JSONArray();
        try {
            options.put("gsSession", this.savedSessionID);
            if (!isNullOrBlank(voipHfaDevice)) {
                options.put("device", voipHfaDevice);
            }
            else {
                options.put("device", this.cnum);
            }
            arr.put(options);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return arr;
    }

    private void stopPayloadAsync(JSONArray options) {
        try {
            Map<String, Object> o = JsonUtils.jsonToMap(options.getJSONObject(0));
            Object gsSession = o.get("gsSession");
            Object dev = o.get("device");
            Object ssl = "yes";
            Object schema;
            Object addr;
            Object port;
            if (getLanReachable()) {
                schema = this.getLanSvrSchema();
                addr = this.getLanSvrAddress();
                port = this.getLanSvrPort();
            } else if (getWanReachable()) {
                schema = this.getWanSvrSchema();
                addr = this.getWanSvrAddress();
                port = this.getWanSvrPort();
            } else {
                schema = null;
                addr = "";
                port = null;
            }
            if (port == null) port = "8802";
            HttpUrl httpURL = new HttpUrl.Builder()
                    .scheme(String.valueOf(schema))
                    .host(String.valueOf(addr))
                    .port(Integer.valueOf((String) port))
                    .addPathSegment("cgi-bin")
                    .addPathSegment("gadgetapi")
                    .addQueryParameter("cmd", "HFAPStopPayload")
                    .addQueryParameter("dev", Objects.requireNonNull(dev).toString())
                    .addQueryParameter("refID", "19")
                    .addQueryParameter("gsSession", Objects.requireNonNull(gsSession).toString())
                    .addQueryParameter("ssl", Objects.requireNonNull(ssl).toString())
                    .build();
            Request request = new Request.Builder()
                    .header("Connection", "close")
                    .url(httpURL)
                    .build();
            this.client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(@NotNull okhttp3.Call call, @NotNull IOException e) {

                    Log.d(TAG, "GetDeviceState onFailure");
                    e.printStackTrace();

                }

                @Override
                public void onResponse(@NotNull okhttp3.Call call, @NotNull Response response) throws IOException {
                    try (ResponseBody responseBody = response.body()) {
                        if (!response.isSuccessful())
                            throw new IOException("Unexpected code " + response);
                    }
                }
            });
        } catch (Exception e) {
            Log.d(TAG, "handlePayloadAsync failed", e);
        }
    }

    public static String currentVersion() {
        double release = Double.parseDouble(Build.VERSION.RELEASE.replaceAll("(\\d+[.]\\d+)(.*)", "$1"));
        String codeName;
        if (release >= 4.1 && release < 4.4) codeName = "Jelly Bean";
        else if (release < 5) codeName = "Kit Kat";
        else if (release < 6) codeName = "Lollipop";
        else if (release < 7) codeName = "Marshmallow";
        else if (release < 8) codeName = "Nougat";
        else if (release < 9) codeName = "Oreo";
        else
        if (release < 10) codeName = "Pie";
        else
        if (release < 11) codeName = "10";
        else
        if (release < 12) codeName = "11";
        else
        if (release < 13) codeName = "12";
        else
        if (release < 14) codeName = "13";
        else if (release < 15) codeName = "14";
        else codeName = "Unsupported";
        return codeName + " v" + release + ", API Level: " + android.os.Build.VERSION.SDK_INT;
    }

    private static NotificationCompat.Action getServiceNotificationAction(Context appContext, int notificationID, String actionName, int actionTitle, String actionText, Bundle extras, Intent dstIntent) {
        NotificationCompat.Action action;
        int flags = PendingIntent.FLAG_UPDATE_CURRENT
                | PendingIntent.FLAG_IMMUTABLE;

        dstIntent.setAction(actionName);
        dstIntent.putExtras(extras);
        PendingIntent pIntent = PendingIntent.getActivity(appContext, notificationID, dstIntent, flags);
        action = new NotificationCompat.Action(actionTitle, actionText, pIntent);

        return action;
    }

    private void printResponse(Response response) {
        Headers responseHeaders = response.headers();
        for (int i = 0, size = responseHeaders.size(); i < size; i++) {
            System.out.println(responseHeaders.name(i) + ": " + responseHeaders.value(i));
        }
        ResponseBody responseBody = response.body();
        try {
            System.out.println(responseBody.string());
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    @SuppressLint({"NewApi", "MissingPermission"})

    private boolean isAppInForeground(Context appContext) {
        ActivityManager.RunningAppProcessInfo appProcessInfo = new ActivityManager.RunningAppProcessInfo();
        ActivityManager.getMyMemoryState(appProcessInfo);

        if ((appProcessInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) || (appProcessInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE)) {
            return true;
        }

        KeyguardManager myKeyguardManager = (KeyguardManager) appContext.getSystemService(KEYGUARD_SERVICE);
        if(myKeyguardManager != null) {
            return myKeyguardManager.inKeyguardRestrictedInputMode();
        }

        return false;
    }

    private boolean applicationInForeground() {
        ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> services;
        if (activityManager != null) {
            services = activityManager.getRunningAppProcesses();
        } else {
            services = null;
        }
        ActivityManager.RunningAppProcessInfo runningProcessInfo = Objects.requireNonNull(services).get(0);
        boolean isActivityFound = runningProcessInfo.processName.equalsIgnoreCase("com.torrovo.sme.myportaltogo");
        return isActivityFound;
    }

    @SuppressLint("NewApi")
    public static Notification buildForegroundNotification(Notification.Builder b) {
        return (b.build());
    }

    @SuppressWarnings("deprecation")
    @SuppressLint("NewApi")
    public static Notification buildForegroundNotificationCompat(Notification.Builder b) {
        return (b.getNotification());
    }

    @Override
    protected JSONObject initialiseLatestResult() {
        Log.d(TAG, "Foreground Service initialiseLatestResult called");
        return null;
    }

    @Override
    protected void onTimerEnabled() {
        /* Nothing to do */
        Log.d(TAG, "Foreground Service onTimerEnabled called");
    }

    @Override
    protected void onTimerDisabled() {
        /* Nothing to do */
        Log.d(TAG, "Foreground Service onTimerEnabled called");
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        Log.i(TAG, "Foreground Service onTaskRemoved called");
        isStopped.set(true);
        onTaskRemoved.set(true);
        executedDoWork.set(false);
        Log.i(ForegroundService.TAG, "Foreground Service onTaskRemoved myHfaPlugin : " + myHfaPlugin);
        if(myHfaPlugin != null) {
            Log.v(ForegroundService.TAG, "Foreground Service onTaskRemoved Calling stopPayload(true,null) from onDestroy");
            myHfaPlugin.stopPayload(true, null);
            Log.v(ForegroundService.TAG, "Foreground Service onTaskRemoved Calling  setProfile(null,null)from onDestroy");
            myHfaPlugin.setProfile(null, null);
        }
        try {
            JSONObject evenstOptions = new JSONObject();
            JSONObject options = new JSONObject();
            if (this.savedSessionID != null) {
                options.put("gsSession", this.savedSessionID);
                Log.w(ForegroundService.TAG, "Will Unregister from onTaskRemoved since we have a savedSessionID");
                options.put("gsSession", this.savedSessionID);
                if (!isNullOrBlank(voipHfaDevice)) {
                    options.put("dev", voipHfaDevice);
                }
                else {
                    options.put("dev", this.cnum);
                }
                options.put("refID", 99);
                JSONArray arr = new JSONArray();
                arr.put(options);
                JSONArray UnregArr = arr;
                HFAPUnRegisterAsync(UnregArr);
                Thread.sleep(50);
                evenstOptions.put("gsSession", this.savedSessionID);
                evenstOptions.put("device", this.cnum);
                evenstOptions.put("filter", "EVM,VMS,PRESENCE,DIALPARAM,CRE,DEVSTATE,JOURNAL,PHBOOK,USERCONF,ASYNCMSG,HOOKSTATE");
                evenstOptions.put("refID", 109);
                JSONArray arrOptions = new JSONArray();
                arrOptions.put(evenstOptions);
                Log.w(ForegroundService.TAG, "Will EventStop from onTaskRemoved since we have a savedSessionID");
                EventStopAsync(arrOptions);
                Thread.sleep(300);
                Log.w(ForegroundService.TAG, "Will Logout from onTaskRemoved since we have a savedSessionID");
                LogoutAsync(constructLogoutParameters());
                Log.w(ForegroundService.TAG, "Will remove stale notification");
                SmartUtilsPlugin.RemoveNotificationFromBackgroundService(myForegroundContext);
            } else {
                Log.e(ForegroundService.TAG, "Foreground Service onTaskRemoved HFAPUnRegisterAsync,EventStop,Logoff cannot be called because savedSessionID is null");
            }
        } catch (Exception e) {
            Log.e(TAG, "Exception on task removed with network requests: " + e);
            e.printStackTrace();
        }
        super.onTaskRemoved(rootIntent);
        stopSelf();
    }

    public BluetoothAdapter getBluetoothAdapter() {
        Log.e(TAG, "getBluetoothAdapter getAdapter");
        final BluetoothManager bluetoothManager = (BluetoothManager) myForegroundContext.getSystemService(Context.BLUETOOTH_SERVICE);
        return bluetoothManager.getAdapter();
    }


    @Override
    public void onDestroy() {

        Log.i(TAG, "Foreground Service destroying");
        Log.d(TAG, "onDestroy setting isStopped = true for foreground service");

        try {
            isStopped.set(true);
            executedDoWork.set(false);
            if(myHfaPlugin != null) {
                if (myHfaPlugin.voipAudioManager != null) {
                    if ((myHfaPlugin.voipAudioManager.bluetoothMode == VoipAudioManager.BluetoothMode.AUTOMATIC) && (!myHfaPlugin.voipAudioManager.getForceLoudspeakerRinger() && isRunningOnAndroid10())) {
                        Log.e(TAG, "VoipAudioManager onDestroy automatic mode and not forceloudspeakerRinger and running on android 10 ");
                        myHfaPlugin.voipAudioManager.setShuttingDown(true);
                        myHfaPlugin.voipAudioManager.close();
                        myHfaPlugin.voipAudioManager.deletePlayer();
                        myHfaPlugin.voipAudioManager.deletePlayer();
                        myHfaPlugin.voipAudioManager.deletePlayer();
                        myHfaPlugin.voipAudioManager = null;
                    }
                }
            }
            if (isRunningOnAndroid10()) {
                cancelIncomingCallNotification();
            }
            if (isBroadcastReceiverRegistered) {
                unRegisterBroadcastReceiver();
            }

            stopForeground(true);
            if (isRunningOnAndroid10()) {

                final Intent i = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);

                myForegroundContext.sendBroadcast(i);
            }
        } catch (Exception e) {
            Log.i(TAG, "Exception on destroy: " + e);
        }
        super.onDestroy();
    }

}
