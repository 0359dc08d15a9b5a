package com.android.plugins;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import com.torrovo.sme.myportaltogo.OssoHfaPlugin;

import java.io.IOException;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONObject;

public class ForegroundService extends BackgroundService {
    public static final String TAG;
    public static Context myForegroundContext;
    private static OssoHfaPlugin myHfaPlugin;
    public static AtomicBoolean isStopped;
    public static AtomicBoolean forceHFAUnregisterOnNextLogin;
    public static AtomicBoolean isEventChannelStopped;
    public static AtomicBoolean isLoggedOut;
    private final OkHttpClient client = UnsafeOkHttp.getUnsafeOkHttpClient();
    private SharedPreferences pref = null;
    private String savedSessionID = null;
    private String cnum = null;
    private String user = null;
    private String voipHfaDevice = null;
    private boolean voipHfaEnabled = false;
    private String capabilities = null;
    private boolean isWanActive = false;
    private Object remoteAddress = null;
    private boolean isHfaAtHomeSupported = false;
    private boolean isHfaAtHomeCellAllowed = false;
    private Object hfapluginDevState = -1;

    private void GetEventsAsync(JSONArray args) {
        Object svrSchema;
        Object svrAddress;
        Object svrPort;
        try {
            Map<String, Object> params = JsonUtils.jsonToMap(args.getJSONObject(0));
            Object gsSession = params.get("gsSession");
            Object deviceObject = params.get("deviceObject");
            Object evttout = params.get("evttout");
            if (getLanReachable()) {
                svrSchema = getLanSvrSchema();
                svrAddress = getLanSvrAddress();
                svrPort = getLanSvrPort();
            } else if (getWanReachable()) {
                svrSchema = getWanSvrSchema();
                svrAddress = getWanSvrAddress();
                svrPort = getWanSvrPort();
            } else {
                svrPort = null;
                svrAddress = "";
                svrSchema = null;
            }
            HttpUrl url = new HttpUrl.Builder().scheme(String.valueOf(svrSchema)).host(String.valueOf(svrAddress)).port(Integer.valueOf((String) (svrPort == null ? "8802" : svrPort))).addPathSegment("cgi-bin").addPathSegment("gadgetapi").addPathSegment("GetEvents").addQueryParameter("gsSession", Objects.requireNonNull(gsSession).toString()).addQueryParameter("deviceObject", Objects.requireNonNull(deviceObject).toString()).addQueryParameter("evttout", Objects.requireNonNull(evttout).toString()).build();
            Request request = new Request.Builder().header("Connection", "close").url(url).build();
            this.client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(okhttp3.Call call, IOException e) {
                    String str2 = ForegroundService.TAG;
                    ForegroundService.isEventChannelStopped.set(true);
                    Log.e(str2, "Get Events onFailure ", e);
                    ForegroundService.this.performReconnectionOnResponseFailure();
                }

                @Override
                public void onResponse(okhttp3.Call call, Response response) {
                    try (ResponseBody responseBody = response.body()) {
                        if (!response.isSuccessful()) {
                            String str2 = ForegroundService.TAG;
                            ForegroundService.isEventChannelStopped.set(true);
                            if (!ForegroundService.isStopped.get()) {
                                Log.e(str2, "Get Events !response.isSuccessful() ");
                                ForegroundService.this.performReconnection();
                                return;
                            }
                            Log.e(str2, "Get Events !response.isSuccessful() but ForegroundService.isStopped will skip reconnection.. ");
                            return;
                        }
                        try {
                            Log.i(ForegroundService.TAG, "Got Events onResponse");
                            String result = responseBody.string();
                            String TAG2 = ForegroundService.TAG;
                            if (!ForegroundService.isStopped.get() && !ForegroundService.isEventChannelStopped.get() && response.isSuccessful()) {
                                // An empty body means no events arrived: poll again right away
                                if (result != null && result.isEmpty()) {
                                    try {
                                        ForegroundService.this.GetEventsAsync(ForegroundService.this.constructGetEventsParameters());
                                    } catch (Exception e) {
                                        ForegroundService.isEventChannelStopped.set(true);
                                        Log.d(TAG2, "GetEventsAsync1 failed", e);
                                        ForegroundService.this.performReconnectionOnException();
                                    }
                                    return;
                                }
                                String ctval = ForegroundService.ctype(responseBody);
                                Log.i(TAG2, "Get Events Response ctype : " + ctval);
                                if (ctval != "" && ctval.contains("xml")) {
                                    Log.e(TAG2, "Get Events Response ctype : " + ctval);
                                    Log.e(TAG2, "Get Events NOT Logged in error");
                                    ForegroundService.isEventChannelStopped.set(true);
                                    ForegroundService.isLoggedOut.set(true);
                                    ForegroundService.this.performReconnectionNotLoggedIn();
                                    return;
                                }
                                if (ctval != "" && ctval.contains("json")) {
                                    String TAG3 = ForegroundService.TAG;
                                    ForegroundService.isLoggedOut.set(false);
                                    Log.i(TAG3, "Parsing the get events response ");
                                    JSONObject obj = new JSONObject(result);
                                    // Throws when the response has no "error" field
                                    obj.getString("error");
                                    JSONArray events = obj.getJSONArray("events");
                                    for (int i = 0; i < events.length(); i++) {
                                        JSONObject eventObject = events.getJSONObject(i);
                                        Log.i(TAG3, "jsonobject object: " + eventObject.toString());
                                        if (!eventObject.has("type")) {
                                            Log.w(TAG3, "jsonobject object: " + eventObject.toString() + " has no type field will skip parsing");
                                            continue;
                                        }
                                        String type = eventObject.getString("type");
                                        if (!eventObject.has("jsonEvent")) {
                                            Log.w(TAG3, "jsonobject object: " + eventObject.toString() + " has not jsonEvent field will skip parsing");
                                            continue;
                                        }
                                        String jsonEvent = eventObject.getString("jsonEvent");
                                        if (type.equals("DevStateChange")) {
                                            try {
                                                String devStatString = new JSONObject(jsonEvent).getString("DevStateChange");
                                                Log.d(TAG3, "DevState delta: " + devStatString);
                                                if (devStatString.toLowerCase().contains("call")) {
                                                    Log.d(TAG3, "We have a call");
                                                    JSONObject devStateParams = new JSONObject();
                                                    devStateParams.put("device", ForegroundService.this.user);
                                                    devStateParams.put("gsSession", ForegroundService.this.savedSessionID);
                                                    Log.d(TAG3, "Session id GetDeviceState set");
                                                    JSONArray devArray = new JSONArray();
                                                    devArray.put(devStateParams);
                                                    ForegroundService.this.GetDeviceStateAsync(devArray);
                                                }
                                            } catch (Exception e) {
                                                Log.d(TAG3, "GetEventsAsync2 failed", e);
                                                ForegroundService.isEventChannelStopped.set(true);
                                                ForegroundService.this.performReconnectionOnException();
                                            }
                                        }
                                        if (type.equals("AsyncMsg")) {
                                            try {
                                                JSONObject asyncObj = new JSONObject(jsonEvent).getJSONObject("AsyncMsg");
                                                String status = asyncObj.getString("status");
                                                String request_entity_id = asyncObj.getString("refID");
                                                String name = asyncObj.getString("reqName");
                                                boolean answerexists = asyncObj.has("answer");
                                                String warning = "";
                                                String ip = "";
                                                if (answerexists) {
                                                    JSONObject answer = asyncObj.getJSONObject("answer");
                                                    ip = answer.getString("ip");
                                                    warning = answer.getString("warning");
                                                    Log.e(TAG3, "HFAPRegister Response: " + status + " " + request_entity_id + " " + answer + " " + ip + " " + warning);
                                                }
                                                if (status.equals("success") && request_entity_id.equals("25") && name.equals("HFAPRegister") && warning.equals("Registered")) {
                                                    Log.e(TAG3, "Setting registeredHfaPortInBackground to : -1");
                                                    Log.e(TAG3, "Setting registeredHfaIPInBackground to empty");
                                                    ForegroundService.this.pref = ForegroundService.myForegroundContext.getSharedPreferences("com.torrovo.sme.myportaltogo", 4);
                                                    SharedPreferences.Editor prefsEditor = ForegroundService.this.pref.edit();
                                                    prefsEditor.putInt("registeredHfaPortInBackground", -1);
                                                    prefsEditor.putString("registeredHfaIPInBackground", "");
                                                    prefsEditor.commit();
                                                    ForegroundService.drawGreenTelIconStatusBar();
                                                    continue;
                                                }
                                                if (status.equals("success") && request_entity_id.equals("25") && name.equals("HFAPRegister") && warning.equals("Unknown")) {
                                                    Log.e(TAG3, "Get registeredHfaPortInBackground from caps: " + ForegroundService.this.capabilities);
                                                    int registeredHfaPortInBackground = ForegroundService.this.getPortFromSdpString(ForegroundService.this.capabilities);
                                                    String registerdHfaIpInBackground = ForegroundService.this.getIPFromSdpString(ForegroundService.this.capabilities);
                                                    ForegroundService.this.pref = ForegroundService.myForegroundContext.getSharedPreferences("com.torrovo.sme.myportaltogo", 4);
                                                    SharedPreferences.Editor prefsEditor2 = ForegroundService.this.pref.edit();
                                                    prefsEditor2.putInt("registeredHfaPortInBackground", registeredHfaPortInBackground);
                                                    prefsEditor2.putString("registeredHfaIPInBackground", registerdHfaIpInBackground);
                                                    prefsEditor2.commit();
                                                    continue;
                                                }
                                                if (status.equals("success") && request_entity_id.equals("25") && name.equals("HFAPRegister") && warning.equals("Already Registered")) {
                                                    Log.e(TAG3, "Got Already Registered from HFA");
                                                    Log.e(TAG3, "Will Unregister and register");
                                                    JSONObject unregisterParams = new JSONObject();
                                                    unregisterParams.put("gsSession", ForegroundService.this.savedSessionID);
                                                    if (!ForegroundService.isNullOrBlank(ForegroundService.this.voipHfaDevice)) {
                                                        unregisterParams.put("dev", ForegroundService.this.voipHfaDevice);
                                                    } else {
                                                        unregisterParams.put("dev", ForegroundService.this.cnum);
                                                    }
                                                    unregisterParams.put("refID", 26);
                                                    JSONArray devArray2 = new JSONArray();
                                                    devArray2.put(unregisterParams);
                                                    ForegroundService.this.HFAPUnRegisterAsync(devArray2);
                                                    continue;
                                                }
                                                if (status.equals("success") && request_entity_id.equals("26") && name.equals("HFAPUnregister")) {
                                                    Log.e(TAG3, "Unregistering HFA client was successfull");
                                                    Log.e(TAG3, "Will HFA register");
                                                    Log.e(TAG3, "Setting forceHFAUnregisterOnNextLogin to false from HFAUnregister response!");
                                                    ForegroundService.forceHFAUnregisterOnNextLogin.set(false);
                                                    if (ForegroundService.this.voipHfaEnabled) {
                                                        Log.i(TAG3, "HFA VoIP enabled - mobile connection: " + ConnectionReceiver.isConnectedMobile(ForegroundService.myForegroundContext));
                                                        Log.i(TAG3, "HFA VoIP enabled - wifi connection: " + ConnectionReceiver.isConnectedWifi(ForegroundService.myForegroundContext));
                                                        if (ForegroundService.this.isHfaAtHomeSupported || !ConnectionReceiver.isConnectedWifi(ForegroundService.myForegroundContext) || !ForegroundService.this.isWanActive) {
                                                            if (ForegroundService.this.isHfaAtHomeCellAllowed || !ForegroundService.this.isWanActive || !ConnectionReceiver.isConnectedMobile(ForegroundService.myForegroundContext)) {
                                                                JSONObject registerParams = new JSONObject();
                                                                registerParams.put("gsSession", ForegroundService.this.savedSessionID);
                                                                if (!ForegroundService.isNullOrBlank(ForegroundService.this.voipHfaDevice)) {
                                                                    registerParams.put("dev", ForegroundService.this.voipHfaDevice);
                                                                } else {
                                                                    registerParams.put("dev", ForegroundService.this.cnum);
                                                                }
                                                                registerParams.put("refID", 25);
                                                                if (ForegroundService.this.isWanActive) {
                                                                    registerParams.put("remote", "yes");
                                                                    Log.i(TAG3, "HFA VoIP WAN active");
                                                                } else {
                                                                    registerParams.put("remote", "no");
                                                                    Log.i(TAG3, "HFA VoIP WAN inactive");
                                                                }
                                                                ForegroundService.myHfaPlugin = new OssoHfaPlugin();
                                                                String localAddress;
                                                                if (ForegroundService.this.remoteAddress == null) {
                                                                    Log.i(TAG3, "HFA Voip remoteAddress null");
                                                                    localAddress = ForegroundService.this.getIpAddress2(ForegroundService.myForegroundContext);
                                                                } else {
                                                                    Log.i(TAG3, "HFA Voip remoteAddress:" + ForegroundService.this.remoteAddress.toString());
                                                                    localAddress = ForegroundService.this.remoteAddress.toString();
                                                                }
                                                                ForegroundService.this.capabilities = ForegroundService.myHfaPlugin.handleGetCapabilities2(localAddress, ForegroundService.this.isWanActive, ForegroundService.myForegroundContext);
                                                                Log.i(TAG3, "----------------------------------------");
                                                                Log.i(TAG3, "\n" + ForegroundService.this.capabilities);
                                                                Log.i(TAG3, "----------------------------------------");
                                                                registerParams.put("cap", ForegroundService.this.capabilities);
                                                                JSONArray devArray3 = new JSONArray();
                                                                devArray3.put(registerParams);
                                                                Log.i(TAG3, "-----HFAPLUGIN DEVSTATE-------\n");
                                                                Log.i(TAG3, " " + ((Integer) ForegroundService.this.hfapluginDevState).intValue());
                                                                Log.i(TAG3, "-----HFAPLUGIN DEVSTATE-------");
                                                                if (((Integer) ForegroundService.this.hfapluginDevState).intValue() != -1 && ((Integer) ForegroundService.this.hfapluginDevState).intValue() != 0) {
                                                                    ForegroundService.drawGreenTelIconStatusBar();
                                                                    Log.e(TAG3, "-----NOT calling HFAPRegister! hfapluginDevState is not idle------");
                                                                } else {
                                                                    Log.i(TAG3, "Calling HFAPRegister DEVSTATE_IDLE");
                                                                    Thread.sleep(500L);
                                                                    ForegroundService.this.HFAPRegisterAsync(devArray3);
                                                                }
                                                                continue;
                                                            }
                                                            Log.i(TAG3, "HFA Voip enabled, mobile connection but isHfaAtHomeCellAllowed is disabled ");
                                                            return;
                                                        }
                                                        Log.i(TAG3, "HFA VoIP enabled,wifi connection but use remote Wifi networks is disabled");
                                                        return;
                                                    }
                                                }
                                            } catch (Exception e3) {
                                                Log.d(TAG3, "GetEventsAsync Parsing HFAPRegister response failed", e3);
                                                ForegroundService.isEventChannelStopped.set(true);
                                                ForegroundService.this.performReconnectionOnException();
                                            }
                                        }
                                    }
                                }
                                // Poll for the next batch of events
                                try {
                                    ForegroundService.this.GetEventsAsync(ForegroundService.this.constructGetEventsParameters());
                                } catch (Exception e) {
                                    Log.d(TAG2, "GetEventsAsync3 failed", e);
                                    ForegroundService.isEventChannelStopped.set(true);
                                    ForegroundService.this.performReconnectionOnException();
                                }
                                return;
                            }
                            Log.w(TAG2, "Got  an getEventsResponse after stopping or event channel had already stopped ");
                            Log.w(TAG2, "returning");
                            return;
                        } catch (Exception e4) {
                            Log.d(ForegroundService.TAG, "GetEventsAsync4 failed", e4);
                            ForegroundService.isEventChannelStopped.set(true);
                            ForegroundService.this.performReconnectionOnException();
                        }
                    } catch (Exception e5) {
                        Log.d(ForegroundService.TAG, "GetEventsAsync5 failed", e5);
                        ForegroundService.isEventChannelStopped.set(true);
                        ForegroundService.this.performReconnectionOnException();
                    }
                }
            });
        } catch (Exception e) {
            isEventChannelStopped.set(true);
            Log.d(TAG, "GetEventsAsync failed", e);
            performReconnectionOnException();
        }
    }
}
