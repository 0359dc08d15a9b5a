package com.android.plugins;
import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Build;
import android.util.Log;
import com.torrovo.sme.myportaltogo.MyApplication;
import com.torrovo.sme.myportaltogo.OssoHfaPlugin;
import com.torrovo.sme.myportaltogo.VoipAudioManager;

import java.io.IOException;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ForegroundService extends BackgroundService {

    public static final String TAG;

    private static OssoHfaPlugin myHfaPlugin;
    public static AtomicBoolean notConnected;
    public static AtomicBoolean reconnectToLas;
    public static AtomicBoolean isEventChannelStopped;
    private static boolean isBroadcastReceiverRegistered;
    public static Context myForegroundContext;
    private final OkHttpClient client = UnsafeOkHttp.getUnsafeOkHttpClient();
    private final ScheduledThreadPoolExecutor scheduler =
            (ScheduledThreadPoolExecutor) newScheduledThreadPool(1);
    private final ConnectionReceiver broadcastReceiver = new ConnectionReceiver();
    private String cnum = null;
    private ScheduledFuture<?> myfuture;
    private String savedSessionID;
    private boolean isSilentRingingActive = false;
    private String bluetooth = null;
    private boolean forceLoudspeakerRinger = false;

    private void setBluetoothModeInBackground() {
        Log.i(TAG, "setBluetoothModeBackground in background");
        Log.i(TAG, "setting forceLoudspeakerRinger in background");
        myHfaPlugin.voipAudioManager.setForceLoudspeakerRinger(forceLoudspeakerRinger);

        VoipAudioManager.BluetoothMode bluetoothMode = VoipAudioManager.BluetoothMode.AUTOMATIC;
        if (bluetooth.equals("never"))
            bluetoothMode = VoipAudioManager.BluetoothMode.DISABLED;
        else if (bluetooth.equals("manual"))
            bluetoothMode = VoipAudioManager.BluetoothMode.MANUELL;
        Log.i(TAG, "Getting BluetoothMode in background");
        Log.i(TAG, "Initializing voipAudioManager with bluetooth mode in background");
        myHfaPlugin.voipAudioManager.init2(bluetoothMode);

    }

    private void performReconnectionOnException() {
        Log.e(TAG, "Starting a reconnection to osbiz because of Exception after 30 seconds");
        notConnected.set(true);
        reconnectToLas.set(true);
        if (myfuture != null) {
            myfuture.cancel(true);
            Log.e(TAG, "Cancel the reconnect timer from the performReconnectionOnException");
        }
        scheduler.setRemoveOnCancelPolicy(true);
        myfuture = scheduler.scheduleAtFixedRate(reconnect, 30, 30, TimeUnit.SECONDS);
        Log.e(TAG, "drawRedTelIconStatusBar");
        drawRedTelIconStatusBar();
    }

    private void performReconnectionOnResponseFailure() {
        Log.e(TAG, "Starting a reconnection to osbiz because response Failure after 30 seconds..");
        notConnected.set(true);
        reconnectToLas.set(true);
        if (myfuture != null) {
            myfuture.cancel(true);
            Log.e(TAG, "Cancel the reconnect timer from the performReconnectionOnResponseFailure");
        }
        scheduler.setRemoveOnCancelPolicy(true);
        myfuture = scheduler.scheduleAtFixedRate(reconnect, 30, 30, TimeUnit.SECONDS);
        Log.e(TAG, "drawRedTelIconStatusBar");
        drawRedTelIconStatusBar();
    }

    private void performReconnection() {
        Log.e(TAG, "Starting a reconnection to osbiz after 5 seconds..");
        notConnected.set(true);
        reconnectToLas.set(true);
        if (myfuture != null) {
            myfuture.cancel(true);
            Log.e(TAG, "Cancel the reconnect timer from the performReconnection");
        }
        scheduler.setRemoveOnCancelPolicy(true);
        myfuture = scheduler.scheduleAtFixedRate(reconnect, 0, 5, TimeUnit.SECONDS);
        Log.e(TAG, "drawRedTelIconStatusBar");
        drawRedTelIconStatusBar();
    }

    private void performReconnectionNoConnectionPossible() {
        Log.e(TAG, "Starting a reconnection to osbiz after 30 seconds..");
        notConnected.set(true);
        reconnectToLas.set(true);
        if (myfuture != null) {
            myfuture.cancel(true);
            Log.e(TAG, "Cancel the reconnect timer from the performReconnection");
        }
        scheduler.setRemoveOnCancelPolicy(true);
        myfuture = scheduler.scheduleAtFixedRate(reconnect, 0, 30, TimeUnit.SECONDS);
        Log.e(TAG, "drawRedTelIconStatusBar");
        drawRedTelIconStatusBar();
    }

    private void performReconnectionNotLoggedIn() {
        Log.e(TAG, "Starting a reconnection to osbiz after 10 seconds..");
        notConnected.set(true);
        reconnectToLas.set(true);
        if (myfuture != null) {
            myfuture.cancel(true);
            Log.e(TAG, "Cancel the reconnect timer from the performReconnection");
        }
        scheduler.setRemoveOnCancelPolicy(true);
        myfuture = scheduler.scheduleAtFixedRate(reconnect, 0, 10, TimeUnit.SECONDS);
        Log.e(TAG, "drawRedTelIconStatusBar");
        drawRedTelIconStatusBar();
    }

    private void HFAPRegisterAsync(JSONArray params) {
        try {
            JSONObject jsonObject = params.getJSONObject(0);
            Map<String, Object> map = JsonUtils.jsonToMap(jsonObject);
            Object gsSession = map.get("gsSession");
            Object dev = map.get("dev");
            Object refID = map.get("refID");
            Object remote = map.get("remote");
            Object cap = map.get("cap");

            Object svrSchema = null;
            Object svrAddress = "";
            Object svrPort = null;

            // Prefer the LAN server, fall back to the WAN server
            if (getLanReachable()) {
                svrSchema = getLanSvrSchema();
                svrAddress = getLanSvrAddress();
                svrPort = getLanSvrPort();
            } else if (getWanReachable()) {
                svrSchema = getWanSvrSchema();
                svrAddress = getWanSvrAddress();
                svrPort = getWanSvrPort();
            }

            svrPort = (svrPort == null) ? "8802" : svrPort;

            HttpUrl url = new HttpUrl.Builder()
                    .scheme(String.valueOf(svrSchema)).host(String.valueOf(svrAddress)).port(Integer.valueOf((String) svrPort))
                    .addPathSegment("cgi-bin")
                    .addPathSegment("gadgetapi")
                    .addQueryParameter("cmd", "HFAPRegister")
                    .addQueryParameter("gsSession", Objects.requireNonNull(gsSession).toString())
                    .addQueryParameter("dev", Objects.requireNonNull(dev).toString())
                    .addQueryParameter("refID", Objects.requireNonNull(refID).toString())
                    .addQueryParameter("remote", Objects.requireNonNull(remote).toString())
                    .addQueryParameter("cap", Objects.requireNonNull(cap).toString())
                    .build();

            Request request = new Request.Builder()
                    .header("Connection", "close")
                    .url(url)
                    .build();
            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(okhttp3.Call call, IOException e) {
                    Log.e(TAG, "HFAPRegister onFailure", e);
                    performReconnectionOnResponseFailure();
                }

                @Override
                public void onResponse(okhttp3.Call call, Response response) throws IOException {
                    try (ResponseBody responseBody = response.body()) {
                        if (!response.isSuccessful()) {
                            isEventChannelStopped.set(true);
                            Log.e(TAG, "HFAPRegister !response.isSuccessful()");
                            performReconnection();

                        }
                        try {
                            Log.i(TAG, "Got HFAPRegister Response");
                            boolean loginHttpResponse = responseBody != null && responseBody.string().contains("NOT_LOGGED_IN");
                            if (!loginHttpResponse) {
                                drawGreenTelIconStatusBar();

                                Log.i(TAG, "Starting HFA plugin after HFAPRegisterAsync in background");
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                                    myHfaPlugin.startHfa2(MyApplication.getWebViewContext());
                                } else {
                                    myHfaPlugin.startHfa2(myForegroundContext);
                                }

                                setBluetoothModeInBackground();

                                if(!myHfaPlugin.voipAudioManager.isCallStateRinging(myHfaPlugin.voipAudioManager.getCallState()))
                                {
                                    myHfaPlugin.voipAudioManager.setCallState(VoipAudioManager.CallState.IDLE, isSilentRingingActive);
                                }
                                if (myHfaPlugin != null) {
                                    Log.i(TAG, "Stopping ringtone player HFAPRegisterAsync on response....");
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                                        myHfaPlugin.stopPlayer(MyApplication.getWebViewContext());
                                    } else {
                                        myHfaPlugin.stopPlayer(myForegroundContext);
                                    }
                                }
                                if (myfuture != null) {
                                    myfuture.cancel(true);
                                    Log.d(TAG, "Cancel the reconnect timer from the hfapregister command");
                                }

                            } else {
                                if (myfuture != null) {
                                    myfuture.cancel(true);
                                    Log.e(TAG, "Cancel the reconnect timer from the HFAP REGISTER RESPONSE reason Not Logged in");
                                }
                                drawRedTelIconStatusBar();
                            }
                        } catch (Exception e) {
                            Log.e(TAG, "HFAPRegister on Response succesfull exception failed", e);
                            isEventChannelStopped.set(true);
                            performReconnectionOnException();
                        }
                    }
                }
            });
        } catch (Exception e) {
            isEventChannelStopped.set(true);
            performReconnectionOnException();
            Log.d(TAG, "HFAPRegister General exception", e);
        }
    }

    private void GetVersionAsync(JSONArray params) {
        try {

            params.getJSONObject(0);

            Object svrSchema = null;
            Object svrAddress = "";
            Object svrPort = null;

            if (getLanReachable()) {
                svrSchema = getLanSvrSchema();
                svrAddress = getLanSvrAddress();
                svrPort = getLanSvrPort();
            } else if (getWanReachable()) {
                svrSchema = getWanSvrSchema();
                svrAddress = getWanSvrAddress();
                svrPort = getWanSvrPort();
            }
            svrPort = (svrPort == null) ? "8802" : svrPort;

            HttpUrl url = new HttpUrl.Builder()
                    .scheme(String.valueOf(svrSchema)).host(String.valueOf(svrAddress)).port(Integer.valueOf((String) svrPort))
                    .addPathSegment("cgi-bin")
                    .addPathSegment("gadgetapi")
                    .addQueryParameter("cmd", "Getversion")
                    .build();

            Request request = new Request.Builder()
                    .header("Connection", "close")
                    .url(url)
                    .build();

            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(okhttp3.Call call, IOException e) {
                    e.printStackTrace();
                }

                @Override
                public void onResponse(okhttp3.Call call, Response response) throws IOException {
                    try (ResponseBody responseBody = response.body()) {
                        if (!response.isSuccessful())
                            throw new IOException("Unexpected code " + response);
                    }
                }
            });
        } catch (Exception e) {
            Log.d(TAG, "Getversion Async failed", e);
        }
    }

    private void registerBroadcastReceiver() {

        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(broadcastReceiver, filter);
        isBroadcastReceiverRegistered = true;
    }

    private void unRegisterBroadcastReceiver() {
        Log.i(TAG, "Un registering broacast receiver for network connectivity...");
        unregisterReceiver(broadcastReceiver);
        isBroadcastReceiverRegistered = false;

    }

    private void GetVersionSyncLan(JSONArray params) throws IOException, JSONException {

        try {
            JSONObject jsonObject = params.getJSONObject(0);
            Map<String, Object> map = JsonUtils.jsonToMap(jsonObject);

            Object svrSchema = map.get("lansvrSchema");
            Object svrAddress = map.get("lansvrAddress");
            Object svrPort = map.get("lansvrPort");
            if (svrPort != null) {
                if (svrPort.toString().isEmpty()) {
                    svrPort = "8802";
                }
            } else {
                svrPort = "8802";
            }
            OkHttpClient timedClient = client.newBuilder()
                    .readTimeout(5000, TimeUnit.MILLISECONDS)
                    .connectTimeout(5000, TimeUnit.MILLISECONDS)
                    .build();

            HttpUrl url = new HttpUrl.Builder()
                    .scheme(String.valueOf(svrSchema)).host(String.valueOf(svrAddress)).port(Integer.valueOf((String) svrPort))
                    .addPathSegment("cgi-bin")
                    .addPathSegment("gadgetapi")
                    .addQueryParameter("cmd", "Getversion")
                    .build();

            Request request = new Request.Builder()
                    .header("Connection", "close")
                    .url(url).build();

            try (Response response = timedClient.newCall(request).execute()) {
                if (!response.isSuccessful())
                    throw new IOException("Unexpected code " + response);
                setLanReachable(true);
            }
        } catch (JSONException jsonException) {
            Log.d(TAG, "Getversion Lan Sync Json ex", jsonException);
            throw jsonException;
        } catch (IOException ioException) {
            Log.d(TAG, "Getversion Lan Sync io ex", ioException);
            throw ioException;
        }
    }

    private void GetVersionSyncWan(JSONArray params) throws IOException, JSONException {

        try {
            JSONObject jsonObject = params.getJSONObject(0);
            Map<String, Object> map = JsonUtils.jsonToMap(jsonObject);

            Object svrSchema = map.get("wansvrSchema");
            Object svrAddress = map.get("wansvrAddress");
            Object svrPort = map.get("wansvrPort");
            if (svrPort != null) {
                if (svrPort.toString().isEmpty()) {
                    svrPort = "8802";
                }
            } else {
                svrPort = "8802";
            }

            OkHttpClient timedClient = client.newBuilder()
                    .readTimeout(5000, TimeUnit.MILLISECONDS)
                    .connectTimeout(5000, TimeUnit.MILLISECONDS)
                    .build();

            HttpUrl url = new HttpUrl.Builder()
                    .scheme(String.valueOf(svrSchema)).host(String.valueOf(svrAddress)).port(Integer.valueOf((String) svrPort))
                    .addPathSegment("cgi-bin")
                    .addPathSegment("gadgetapi")
                    .addQueryParameter("cmd", "Getversion")
                    .build();

            Request request = new Request.Builder()
                    .header("Connection", "close")
                    .url(url)
                    .build();

            try (Response response = timedClient.newCall(request).execute()) {
                if (!response.isSuccessful())
                    throw new IOException("Unexpected code " + response);

                setWanReachable(true);
            }
        } catch (JSONException jsonException) {
            Log.d(TAG, "Getversion Wan Sync Json ex", jsonException);
            throw jsonException;
        } catch (IOException ioException) {
            Log.d(TAG, "Getversion Wan Sync io ex", ioException);
            throw ioException;
        }
    }


    private JSONArray constructGetEventsParameters() {
        JSONObject jsonObject;
        JSONArray jsonArray = new JSONArray();

        try {
            jsonObject = new JSONObject();


            jsonObject.put("gsSession", savedSessionID);
            jsonObject.put("deviceObject", cnum);
            jsonObject.put("evttout", 50);
            jsonArray.put(jsonObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonArray;
    }

    private JSONArray constructKickSessionParameters() {
        JSONObject jsonObject;
        JSONArray jsonArray = new JSONArray();

        try {
            jsonObject = new JSONObject();

            jsonObject.put("user", cnum);
            jsonObject.put("stype", "smartmobile");
            jsonObject.put("gsSession", savedSessionID);

            jsonArray.put(jsonObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonArray;
    }

    private void KickSessionAsync(JSONArray params) {
        try {

            JSONObject jsonObject = params.getJSONObject(0);

            Map<String, Object> map = JsonUtils.jsonToMap(jsonObject);

            Object user = map.get("user");
            Object stype = map.get("stype");
            Object gsSession = map.get("gsSession");

            Object svrSchema = null;
            Object svrAddress = "";
            Object svrPort = null;
            if (getLanReachable()) {
                svrSchema = getLanSvrSchema();
                svrAddress = getLanSvrAddress();
                svrPort = getLanSvrPort();
            } else if (getWanReachable()) {
                svrSchema = getWanSvrSchema();
                svrAddress = getWanSvrAddress();
                svrPort = getWanSvrPort();
            }
            svrPort = (svrPort == null) ? "8802" : svrPort;

            HttpUrl url = new HttpUrl.Builder()
                    .scheme(String.valueOf(svrSchema)).host(String.valueOf(svrAddress)).port(Integer.valueOf((String) svrPort))
                    .addPathSegment("cgi-bin")
                    .addPathSegment("gadgetapi")
                    .addQueryParameter("cmd", "KickSessions")
                    .addQueryParameter("user", Objects.requireNonNull(user).toString())
                    .addQueryParameter("stype", Objects.requireNonNull(stype).toString())
                    .addQueryParameter("gsSession", Objects.requireNonNull(gsSession).toString())
                    .build();

            Request request = new Request.Builder()
                    .header("Connection", "close")
                    .url(url)
                    .build();

            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(okhttp3.Call call, IOException e) {
                    e.printStackTrace();
                }

                @Override
                public void onResponse(okhttp3.Call call, Response response) throws IOException {
                    try (ResponseBody responseBody = response.body()) {
                        if (!response.isSuccessful())
                            throw new IOException("Unexpected code " + response);
                        String answer = responseBody.string();
                        if (answer.contains("NOT_LOGGED_IN")) {
                            Log.e(TAG, "error in kickSessionsAnswer returned NOT_LOGGED_IN");
                            return;
                        }
                    }
                }
            });
        } catch (Exception e) {
            Log.d(TAG, "KickSessionAsync Async failed", e);
        }
    }
}
