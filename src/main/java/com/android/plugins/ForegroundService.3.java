package com.android.plugins;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.util.Log;

import com.torrovo.sme.myportaltogo.AudioFocusManager;
import com.torrovo.sme.myportaltogo.OssoHfaPlugin;
import com.torrovo.sme.myportaltogo.VoipAudioManager;
import com.torrovo.sme.myportaltogo.myPortalMobile;

import java.io.IOException;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ScheduledFuture;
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

public class ForegroundService extends BackgroundService{

    public static final String TAG;

    public static Context myForegroundContext;

    public static AtomicBoolean executedDoWork;

    private static OssoHfaPlugin myHfaPlugin;

    public static int notifId;

    private final OkHttpClient client = UnsafeOkHttp.getUnsafeOkHttpClient();

    private String cnum = null;

    private String voipHfaDevice = null;

    private boolean isSilentRingingActive = false;

    public static AtomicBoolean isStopped;

    private ScheduledFuture<?> myfuture;

    private String savedSessionID;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(TAG, "onStartCommand");

        super.onStartCommand(intent, flags, startId);

        String action;

        Log.i(TAG, "intent" + intent);

        if (intent != null) {
            action = intent.getAction();
            Log.i(TAG, "intent Action is :" + action);

            if ("ANSWER_CALL".equals(action)) {
                Log.i(TAG, "Got an answer call action");
                Bundle extras = intent.getExtras();
                String getCallIDRef = new String();

                if (extras == null) {
                    Log.d(TAG, "extras are null");
                } else {
                    getCallIDRef = extras.getString("getCallIDRef");
                    Log.d(TAG, "getCallIDRef: " + getCallIDRef);
                }

                handleActionAnswerCall(getCallIDRef);
            } else if ("REJECT_CALL".equals(action)) {
                Log.i(TAG, "Got an reject call action");
                Bundle extras = intent.getExtras();
                String getCallIDRef = new String();

                if (extras == null) {
                    Log.d(TAG, "extras are null");
                } else {
                    getCallIDRef = extras.getString("getCallIDRef");
                    Log.d(TAG, "getCallIDRef: " + getCallIDRef);
                }

                handleActionRejectCall(getCallIDRef);
            } else if ("HANDLE_CALL".equals(action)) {
                Log.i(TAG, "Got an handle call action");
                handleActionHandleCall();
            }
        }

        Log.d(TAG, "onStartCommand setting isStopped = false for foreground service");
        isStopped.set(false);

        String pgr_title = "myPortal to go Service";
        String pgr_text = "Active";
        String language = getLanguage();
        switch (language) {
            case "nl":
                pgr_text = "Actief";
                break;
            case "en":
                pgr_text = "Active";
                break;
            case "fr":
                pgr_title = "myPortal to go service";
                pgr_text = "Actif";
                break;
            case "es":
                pgr_title = "myPortal to go servicio";
                pgr_text = "Activado";
                break;
            case "de":
                pgr_title = "myPortal to go Dienst";
                pgr_text = "Aktiv";
                break;
            default:
                pgr_title = "myPortal to go ";
                pgr_text = "Active";
                break;
        }

        startForeground(notifId, getActivityNotification(pgr_title, pgr_text, ""));

        return START_NOT_STICKY;
    }

    private void bringToForegroundAndroid10(){
        Thread thread = new Thread(() -> {
            try {
                // short delay before handling the audio state
                Thread.sleep(1000);

                Log.i(TAG, "bringToForegroundAndroid10 Handling VoIP audio Manager before bringing to foreground  for android 10");
                if (myHfaPlugin != null && myHfaPlugin.voipAudioManager != null ) {
                    Log.i(TAG, "bringToForegroundAndroid10 setting callstate to IDLE");
                    myHfaPlugin.voipAudioManager.setCallState(VoipAudioManager.CallState.IDLE, isSilentRingingActive);
                } else {
                    Log.i(TAG, "bringToForegroundAndroid10 cannot set callstate myHfaPlugin,myHfaPlugin.voipAudioManager null ");
                }

                Log.i(TAG, "Getting to audioManager...");
                AudioManager audioManager = (AudioManager) myForegroundContext.getSystemService(Context.AUDIO_SERVICE);

                if (myHfaPlugin != null && myHfaPlugin.voipAudioManager != null && myHfaPlugin.voipAudioManager.audioFocusManager == null) {
                    myHfaPlugin.voipAudioManager.audioFocusManager =  new AudioFocusManager();
                    Log.i(TAG, "bringToForegroundAndroid10 new Audio focus manager ");
                } else {
                    Log.i(TAG, "bringToForegroundAndroid10 not making Audio focus manager ");
                }

                if (myHfaPlugin != null && myHfaPlugin.voipAudioManager != null) {
                    myHfaPlugin.voipAudioManager.audioFocusManager.abandonAudioFocus(audioManager);
                    Log.i(TAG, "bringToForegroundAndroid10 abandoning audio focus. ");
                } else {
                    Log.i(TAG, "bringToForegroundAndroid10 cannot abandon focus myHfaPlugin,myHfaPlugin.voipAudioManager null. ");
                }

                if (null!=audioManager && audioManager.getMode() != AudioManager.MODE_NORMAL) {
                    audioManager.setMode(AudioManager.MODE_NORMAL);
                    Log.i(TAG, "bringToForegroundAndroid10 audioManager setMode to Normal ");
                } else {
                    Log.i(TAG, "bringToForegroundAndroid10 audioManager is null ");
                }

                // Create the intent to bring the app to foreground
                Log.i(TAG, "Bringing app to foregreground user has pressed handle call for android 10");
                Intent launchIntent = new Intent(this, myPortalMobile.class);

                // set the Intent flags
                launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                        Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

                // Start the launcher activity
                Log.i(TAG, "Starting launcher activity for android 10");

                Log.d(TAG, "bringToForegroundAndroid10 setting isStopped = true for foreground service");
                isStopped.set(true);
                executedDoWork.set(false);

                startActivity(launchIntent);
            } catch (Exception e) {
                Log.e(TAG, "bringToForegroundAndroid10 caught exception : " + e);
            }
        });
        thread.start();
    }

    private void handleActionAnswerCall(String getCallIDRef) {
        Log.e(TAG, "-------------handleActionAnswerCall----------------------------");
        bringToForegroundAndroid10();
    }

    private void handleActionHandleCall() {
        Log.e(TAG, "-------------handleActionHandleCall----------------------------");

        Log.i(TAG, "Handle Call button pressed for android 10....");

        if(myHfaPlugin!=null) {
            Log.i(TAG, "Stopping ringtone player from button action for android 10....");
            myHfaPlugin.stopPlayer(myForegroundContext);
        }

        Log.i(TAG, "Canceling incoming call notification in handleActionHandleCall for android 10....");
        cancelIncomingCallNotification();

        if(myHfaPlugin != null && myHfaPlugin.voipAudioManager != null ){
            myHfaPlugin.voipAudioManager.setCallState(VoipAudioManager.CallState.IDLE,isSilentRingingActive);
        }

        bringToForegroundAndroid10();
    }

    private void handleActionRejectCall(String getCallIDRef) {
        Log.e(TAG, "-------------handleActionRejectCall----------------------------");
        if(myHfaPlugin!=null) {
            myHfaPlugin.stopPlayer(myForegroundContext);
        }
        ClearConnectionAsync(constructClearConnectionParameters(getCallIDRef));

        Log.i(TAG, "Canceling incoming call notification in handleActionRejectCall for android 10....");
        cancelIncomingCallNotification();
    }

    private JSONArray constructLogoutParameters() {
        JSONObject jsonBody = new JSONObject();
        JSONArray jsonbodyarray = new JSONArray();

        try {
            jsonBody.put("gsSession", savedSessionID);
            jsonbodyarray.put(jsonBody);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonbodyarray;

    }

    private void LogoutAsync(JSONArray jsonBody) {
        //  get url always from lan and if not reachable proceed from wan.
        try {
            Map<String, Object> responseMap = JsonUtils.jsonToMap(jsonBody.getJSONObject(0));
            Object gsSession = responseMap.get("gsSession");

            Object schemaLan, hostLan, portLan;

            if (getLanReachable()) {
                schemaLan = getLanSvrSchema();
                hostLan = getLanSvrAddress();
                portLan = getLanSvrPort();
            } else if (getWanReachable()){
                schemaLan = getWanSvrSchema();
                hostLan = getWanSvrAddress();
                portLan = getWanSvrPort();
            } else {
                schemaLan = null;
                hostLan = "";
                portLan = null;
            }

            HttpUrl url = new HttpUrl.Builder()
                    .scheme(String.valueOf(schemaLan))
                    .host(String.valueOf(hostLan))
                    .port(Integer.valueOf((String) (portLan == null ? 8802 : portLan)))
                    .addPathSegment("cgi-bin").addPathSegment("gadgetapi")
                    .addQueryParameter("cmd", "Logout")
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

                        if (responseBody != null) {

                            String responseBodyString = responseBody.string();

                            Log.i(TAG, "Got an Logout Response : " + responseBodyString);
                        }
                    }
                }
            });
        }catch (Exception e) {
                Log.d(TAG, "LogoutAsync failed", e);
            }
    }

    private JSONArray constructClearConnectionParameters(String getCallIDRef) {
        JSONObject jsonBody = new JSONObject();
        JSONArray jsonbodyarray = new JSONArray();

        try {
            jsonBody.put("gsSession", savedSessionID);
            if(!isNullOrBlank(voipHfaDevice)) {
                jsonBody.put("device", voipHfaDevice);
            }
            else  {
                jsonBody.put("device", cnum);
            }

            // add the callid to the Json body
            // convert the callID from String to Integer
            if (null != getCallIDRef && !getCallIDRef.isEmpty()) {
                    jsonBody.put("callId", Integer.parseInt(getCallIDRef, 16));
            }

            jsonbodyarray.put(jsonBody);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonbodyarray;

    }

    private void ClearConnectionAsync(JSONArray jsonBody) {
        try {
            Map<String, Object> responseMap = JsonUtils.jsonToMap(jsonBody.getJSONObject(0));
            Object gsSession = responseMap.get("gsSession");
            Object device = responseMap.get("device");
            Object callId = responseMap.get("callId");

            Object schemaLan, hostLan, portLan;

            if (getLanReachable()) {
                schemaLan = getLanSvrSchema();
                hostLan = getLanSvrAddress();
                portLan = getLanSvrPort();
            } else if (getWanReachable()){
                schemaLan = getWanSvrSchema();
                hostLan = getWanSvrAddress();
                portLan = getWanSvrPort();
            } else {
                schemaLan = null;
                hostLan = "";
                portLan = null;
            }

            HttpUrl url = new HttpUrl.Builder()
                    .scheme(String.valueOf(schemaLan))
                    .host(String.valueOf(hostLan))
                    .port(Integer.valueOf((String) (portLan == null ? 8802 : portLan)))
                    .addPathSegment("cgi-bin").addPathSegment("gadgetapi")
                    .addQueryParameter("cmd", "ClearConnection")
                    .addQueryParameter("gsSession", Objects.requireNonNull(gsSession).toString())
                    .addQueryParameter("deviceID", Objects.requireNonNull(device).toString())
                    .addQueryParameter("callId", Objects.requireNonNull(callId).toString())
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
        }catch (Exception e) {
                Log.d(TAG, "ClearConnection failed", e);
            }
    }

    private void EventStopAsync(JSONArray jsonBody) {
        //  get url always from lan and if not reachable proceed from wan.
        try {
            Map<String, Object> responseMap = JsonUtils.jsonToMap(jsonBody.getJSONObject(0));
            Object gsSession = responseMap.get("gsSession");
            Object device = responseMap.get("device");
            Object filter = responseMap.get("filter");
            Object refID = responseMap.get("refID");

            Object schemaLan, hostLan, portLan;

            if (getLanReachable()) {
                schemaLan = getLanSvrSchema();
                hostLan = getLanSvrAddress();
                portLan = getLanSvrPort();
            } else if (getWanReachable()){
                schemaLan = getWanSvrSchema();
                hostLan = getWanSvrAddress();
                portLan = getWanSvrPort();
            } else {
                schemaLan = null;
                hostLan = "";
                portLan = null;
            }

            HttpUrl url = new HttpUrl.Builder()
                    .scheme(String.valueOf(schemaLan))
                    .host(String.valueOf(hostLan))
                    .port(Integer.valueOf((String) (portLan == null ? "8802" : portLan)))
                    .addPathSegment("cgi-bin").addPathSegment("gadgetapi")
                    .addQueryParameter("cmd", "EventStop")
                    .addQueryParameter("device", Objects.requireNonNull(device).toString())
                    .addQueryParameter("filter", Objects.requireNonNull(filter).toString())
                    .addQueryParameter("refID", Objects.requireNonNull(refID).toString())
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

                        Log.i(TAG,"Got an EventStop Response");

                        if (responseBody!=null) {
                            String responseBodyString = responseBody.string();
                            if (responseBodyString.contains("NOT_LOGGED_IN")) {
                                if(myfuture!=null) {
                                    myfuture.cancel(true);
                                    Log.e(TAG,
                                            "Cancel the reconnect timer from the EventStopResponse response reason Not Logged in");
                                }
                            }

                        }

                    }
                }
            });
        } catch (Exception e) {
            Log.d(TAG, "EventStopAsync failed", e);
        }
    }

    private void HFAPUnRegisterAsync(JSONArray jsonBody) {
        //  get url always from lan and if not reachable proceed from wan.
        try {
            Map<String, Object> responseMap = JsonUtils.jsonToMap(jsonBody.getJSONObject(0));
            Object gsSession = responseMap.get("gsSession");
            Object dev = responseMap.get("dev");
            Object refID = responseMap.get("refID");

            Object schemaLan, hostLan, portLan;

            if (getLanReachable()) {
                schemaLan = getLanSvrSchema();
                hostLan = getLanSvrAddress();
                portLan = getLanSvrPort();
            } else if (getWanReachable()){
                schemaLan = getWanSvrSchema();
                hostLan = getWanSvrAddress();
                portLan = getWanSvrPort();
            } else {
                schemaLan = null;
                hostLan = "";
                portLan = null;
            }

            HttpUrl url = new HttpUrl.Builder()
                    .scheme(String.valueOf(schemaLan))
                    .host(String.valueOf(hostLan))
                    .port(Integer.valueOf((String) (portLan == null ? "8802" : portLan)))
                    .addPathSegment("cgi-bin").addPathSegment("gadgetapi")
                    .addQueryParameter("cmd", "HFAPUnregister")
                    .addQueryParameter("gsSession", Objects.requireNonNull(gsSession).toString())
                    .addQueryParameter("dev", Objects.requireNonNull(dev).toString())
                    .addQueryParameter("refID", Objects.requireNonNull(refID).toString())
                    .build();

            Request request = new Request.Builder()
                    .header("Connection", "close")
                    .url(url)
                    .build();

            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(okhttp3.Call call, IOException e) {
                    Log.e(TAG, "HFAPUnRegister onFailure", e);
                    // perform reconnection
                    performReconnectionOnResponseFailure();
                    drawRedTelIconStatusBar();
                }

                @Override
                public void onResponse(okhttp3.Call call, Response response) throws IOException {
                    try (ResponseBody responseBody = response.body()) {
                        if (!response.isSuccessful()) {
                            Log.e(TAG, "HFAPUnRegister !response.isSuccessful()");
                            // perform reconnection
                            performReconnection();
                            drawRedTelIconStatusBar();
                        }

                        Log.i(TAG, "Got an HFAPUnRegisterAsync Response");
                        if (responseBody!=null) {
                            String responseBodyString = responseBody.string();
                            if (responseBodyString.contains("NOT_LOGGED_IN")) {
                                if(myfuture!=null) {
                                    myfuture.cancel(true);
                                    Log.e(TAG,
                                            "Cancel the reconnect timer from the HFAPUnRegisterAsync response reason Not Logged in");
                                }
                                drawRedTelIconStatusBar();
                            }

                        }

                    }
                }
            });
        }catch (Exception e) {
            Log.d(TAG, "HFAPUnregister failed", e);
            // perform reconnection
            performReconnectionOnException();
            // draw the red icon
            drawRedTelIconStatusBar();
            }
    }
}
