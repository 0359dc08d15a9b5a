package com.android.plugins;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;
import com.torrovo.sme.myportaltogo.MyApplication;
import com.torrovo.sme.myportaltogo.OssoHfaPlugin;
import com.torrovo.sme.myportaltogo.SmartUtilsPlugin;
import com.torrovo.sme.myportaltogo.dhcpInfo;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.List;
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
import org.json.JSONObject;

public class ForegroundService extends BackgroundService {
    public static final String TAG;
    public static Context myForegroundContext;
    private static boolean isBroadcastReceiverRegistered;
    public static AtomicBoolean reconnectToLas;
    public static AtomicBoolean notConnected;
    public static AtomicBoolean isStopped;
    public static AtomicBoolean isEventChannelStopped;
    public static AtomicBoolean isLoggedOut;
    public static AtomicBoolean onTaskRemoved;
    private static OssoHfaPlugin myHfaPlugin;
    private SharedPreferences pref;
    private boolean isWanReachable = false;
    private boolean isLanReachable = false;
    private String savedSessionID;
    private String localIpAddress;
    private final OkHttpClient client = UnsafeOkHttp.getUnsafeOkHttpClient();
    private ScheduledFuture<?> myfuture;
    private String cnum=null;
    private String capabilities;
    private String voipHfaDevice=null;
    private boolean voipHfaEnabled=false;
    private boolean isWanActive=false;
    private Object remoteAddress=null;
    private boolean isHfaAtHomeSupported=false;
    private boolean isHfaAtHomeCellAllowed=false;
    private Object hfapluginDevState = (int)-1;
    private boolean pendingHFAUnregister=false;

    private void LoginAsync(JSONArray args) {
        try {
            Map<String, Object> argObject = JsonUtils.jsonToMap(args.getJSONObject(0));

            final Object userName = argObject.get("gsUser");
            final Object password = argObject.get("gsPass");
            final Object loginTypeId = argObject.get("ctype");
            final Object applicationId = argObject.get("agent");

            // Prefer the LAN server, fall back to the WAN server
            Object scheme = null;
            Object address = "";
            Object port = null;
            if (getLanReachable()) {
                scheme = getLanSvrSchema();
                address = getLanSvrAddress();
                port = getLanSvrPort();
            } else {
                if (getWanReachable()) {
                    scheme = getWanSvrSchema();
                    address = getWanSvrAddress();
                    port = getWanSvrPort();
                }
            }

            HttpUrl url = new HttpUrl.Builder()
                    .scheme(String.valueOf(scheme))
                    .host(String.valueOf(address))
                    .port(Integer.valueOf(port == null ? "8802" : (String) port))
                    .addPathSegment("cgi-bin")
                    .addPathSegment("gadgetapi")
                    .addQueryParameter("cmd", "Login")
                    .addQueryParameter("gsUser", Objects.requireNonNull(userName).toString())
                    .addQueryParameter("gsPass", Objects.requireNonNull(password).toString())
                    .addQueryParameter("ctype", Objects.requireNonNull(loginTypeId).toString())
                    .addQueryParameter("agent", Objects.requireNonNull(applicationId).toString())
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
                        if (!response.isSuccessful()) {
                            throw new IOException("Unexpected code " + response.code());
                        }

                        List loginAnswers = LoginAnswerProvider.parse(responseBody.string());
                        LoginAnswerXml loginAnswer;
                        loginAnswer = (LoginAnswerXml) loginAnswers.get(0);

                        Log.i(TAG, "Got login response: " + loginAnswers);

                        if (getWanReachable() && !getLanReachable() && !isWanActive) {
                            isWanActive=true;
                        }


                        // obtain the current network addresses
                        dhcpInfo d = new dhcpInfo();
                        String myIpAddress = d.GetFormattedIpAddress();
                        String myDns = d.GetFormattedDns1();
                        String myDefaultGateway = d.GetFormattedDefaultGateway();


                        pref = myForegroundContext.getSharedPreferences("com.torrovo.sme.myportaltogo", Context.MODE_MULTI_PROCESS);
                        SharedPreferences.Editor editor = pref.edit();

                        if (isWanActive && isWanReachable) {
                            Log.i(TAG, "After Login isWanActive and isWanReachable saving 'wan' to shared preferences");
                            editor.putString("previousServiceConnection", "wan");

                        } else {
                            if (isLanReachable) {
                                Log.i(TAG, "After Login !isWanActive isLanReachable saving 'lan' to shared preferences");
                                editor.putString("previousServiceConnection", "lan");
                                editor.putString("ipAddress", myIpAddress);
                                editor.putString("Dns", myDns);
                                editor.putString("DefaultGateway", myDefaultGateway);
                            }
                        }

                        Log.i(TAG, "After Login saving ipAddress: " + myIpAddress + " Dns: " + myDns + " Default Gateway: " + myDefaultGateway);
                        editor.putString("ipAddress", myIpAddress);
                        editor.putString("Dns", myDns);
                        editor.putString("DefaultGateway", myDefaultGateway);
                        editor.commit();


                        if (!isBroadcastReceiverRegistered) {
                            Log.i(TAG, "Registering broacast receiver for network connectivity...");
                            registerBroadcastReceiver();
                        }


                        savedSessionID = loginAnswer.getID();
                        if (savedSessionID.equals("0")) {
                            String errorNo = loginAnswer.getERROR();
                            Log.i(TAG, "LOGIN Failed with error: " + errorNo);
                        } else {
                            Log.i(TAG, "LOGIN SUCCESSFULL");
                            notConnected.set(false);
                            reconnectToLas.set(true);
                            String ipAddressFromWifi="";
                            if (ConnectionReceiver.isConnectedWifi(myForegroundContext)) {
                                ipAddressFromWifi = getIpAddress2(myForegroundContext);
                                localIpAddress=ipAddressFromWifi;
                            } else {
                                if (ConnectionReceiver.isConnectedMobile(myForegroundContext)) {
                                    localIpAddress=getLocalIpAddress();
                                }
                            }

                                if(voipHfaEnabled && ConnectionReceiver.isConnectedWifi(myForegroundContext) || voipHfaEnabled && ConnectionReceiver.isConnectedMobile(myForegroundContext) && isHfaAtHomeCellAllowed) {
                                    KickSessionAsync(constructKickSessionParameters());
                                }

                            if (myfuture != null) {
                                myfuture.cancel(true);
                                Log.d(TAG, "Cancel the reconnect timer From the Login command");
                                isEventChannelStopped.set(false);
                            }
                            if (isStopped.get()) {
                                Log.w(TAG, "GetEventsAsync will not be executed after Login because ForegroundService isStopped");
                                try {
                                    Thread.sleep(100);
                                    if (onTaskRemoved.get()) {
                                        JSONObject argObjectVM = new JSONObject();
                                        argObjectVM.put("gsSession", savedSessionID);
                                        if (!isNullOrBlank(voipHfaDevice)) {
                                            argObjectVM.put("dev", voipHfaDevice);
                                        } else {
                                            argObjectVM.put("dev", cnum);
                                        }
                                        argObjectVM.put("refID", 99);
                                        JSONArray parameters = new JSONArray();
                                        parameters.put(argObjectVM);
                                        Log.w(TAG, "Unregistering After Login because ForegroundService onTask Removed");
                                        HFAPUnRegisterAsync(parameters);
                                        Thread.sleep(50);

                                        JSONObject argObjectEventStop = new JSONObject();
                                        argObjectEventStop.put("gsSession", savedSessionID);
                                        argObjectEventStop.put("device", cnum);
                                        argObjectEventStop.put("filter", "EVM,VMS,PRESENCE,DIALPARAM,CRE,DEVSTATE,JOURNAL,PHBOOK,USERCONF,ASYNCMSG,HOOKSTATE");
                                        argObjectEventStop.put("refID", 109);
                                        JSONArray parameters2 = new JSONArray();
                                        parameters2.put(argObjectEventStop);
                                        Log.w(TAG, "Will EventStopAfter Login because ForegroundService onTask Removed");
                                        EventStopAsync(parameters2);
                                        Thread.sleep(300);
                                        Log.w(TAG, "Will Logout After Login because ForegroundService onTask Removed");
                                        LogoutAsync(constructLogoutParameters());
                                        Log.w(TAG, "Will remove stale notification because ForegroundService onTask Removed");
                                        SmartUtilsPlugin.RemoveNotificationFromBackgroundService(myForegroundContext);
                                    }
                                    return;

                                } catch (Exception ex) {
                                    Log.e(TAG, "Exception with network requests after Login on ForegroundService isStopped: " + ex);
                                    ex.printStackTrace();
                                    return;
                                }
                            }


                            try {
                                isEventChannelStopped.set(false);


                                GetEventsAsync(constructGetEventsParameters());
                                Thread.sleep(300);

                                if (voipHfaEnabled) {
                                    Log.i(TAG, "HFA VoIP enabled - mobile connection: " + ConnectionReceiver.isConnectedMobile(myForegroundContext));
                                    Log.i(TAG, "HFA VoIP enabled - wifi connection: " + ConnectionReceiver.isConnectedWifi(myForegroundContext));
                                    Log.i(TAG, "HFA VoIP enabled - isHfaAtHomeCellAllowed: " + isHfaAtHomeCellAllowed);
                                    Log.i(TAG, "HFA VoIP enabled - isWanActive: " + isWanActive);

                                    if (!isHfaAtHomeSupported && isWanActive && ConnectionReceiver.isConnectedWifi(myForegroundContext)) {
                                        Log.i(TAG, "HFA Voip enabled,wifi connection but use remote Wifi networks is disabled");
                                        if(isHfaAtHomeCellAllowed) {
                                            JSONObject argObjectUnReg = new JSONObject();
                                            argObjectUnReg.put("gsSession", savedSessionID);
                                            if (!isNullOrBlank(voipHfaDevice)) {
                                                argObjectUnReg.put("dev", voipHfaDevice);
                                            } else {
                                                argObjectUnReg.put("dev", cnum);
                                            }
                                            argObjectUnReg.put("refID", 27);
                                            JSONArray parametersUnreg = new JSONArray();
                                            parametersUnreg.put(argObjectUnReg);
                                            HFAPUnRegisterAsync(parametersUnreg);
                                        }
                                        return;

                                    }

                                    if (!isHfaAtHomeCellAllowed && isWanActive && ConnectionReceiver.isConnectedMobile(myForegroundContext) ) {
                                        Log.i(TAG, "HFA Voip enabled, mobile connection but isHfaAtHomeCellAllowed is disabled ");

                                        Log.e(TAG, "drawRedTelIconStatusBar");
                                        drawRedTelIconStatusBar();
                                        return;
                                    }


                                    if (pendingHFAUnregister) {
                                        Thread.sleep(1000);

                                        if (isEventChannelStopped.get() && isLoggedOut.get()) {
                                            Log.e(TAG, "Will not unregister since the GetEvents Response returned a NOT_LOGGED_IN error");
                                        } else {
                                            if (isStopped.get()) {
                                                Log.e(TAG, "Will not unregister since the the Foreground Service is stopped");
                                            } else {
                                                Log.i(TAG, "Will Unregister");
                                                JSONObject argObjectUnReg = new JSONObject();
                                                argObjectUnReg.put("gsSession", savedSessionID);
                                                if (!isNullOrBlank(voipHfaDevice)) {
                                                    argObjectUnReg.put("dev", voipHfaDevice);
                                                } else {
                                                    argObjectUnReg.put("dev", cnum);
                                                }
                                                argObjectUnReg.put("refID", 26);
                                                JSONArray parametersUnreg = new JSONArray();
                                                parametersUnreg.put(argObjectUnReg);
                                                HFAPUnRegisterAsync(parametersUnreg);

                                            }
                                        }
                                    } else {
                                        Thread.sleep(1000);

                                        if (isEventChannelStopped.get() && isLoggedOut.get()) {
                                            Log.e(TAG, "Will not register since the GetEvents Response returned a NOT_LOGGED_IN error");
                                        } else {
                                            if (isStopped.get()) {
                                                Log.e(TAG, "Will not register since the the Foreground Service is stopped");
                                            } else {
                                                JSONObject argObject = new JSONObject();
                                                argObject.put("gsSession", savedSessionID);
                                                if (!isNullOrBlank(voipHfaDevice)) {
                                                    argObject.put("dev", voipHfaDevice);
                                                } else {
                                                    argObject.put("dev", cnum);
                                                }
                                                argObject.put("refID", 25);
                                                if (isWanActive) {
                                                    argObject.put("remote", "yes");
                                                    Log.i(TAG, "HFA VoIP WAN active");
                                                } else {
                                                    argObject.put("remote", "no");
                                                    Log.i(TAG, "HFA VoIP WAN inactive");
                                                }
                                            /* Plugin Hfa capabilities */
                                                myHfaPlugin = new OssoHfaPlugin();
                                                String lanhttpIpPort;
                                                if (remoteAddress == null) {
                                                    Log.i(TAG, "HFA VoIP remoteAddress null");
                                                    lanhttpIpPort = getLocalIpAddress();
                                                } else {
                                                    Log.i(TAG, "HFA VoIP remoteAddress:"+remoteAddress.toString());
                                                    lanhttpIpPort = remoteAddress.toString();
                                                }
                                                capabilities = myHfaPlugin.handleGetCapabilities2(lanhttpIpPort, isWanActive, myForegroundContext);
                                                Log.i(TAG, "~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~");
                                                Log.i(TAG, "HFA VoIP capabilities: " + capabilities);
                                                Log.i(TAG, "~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~");
                                                argObject.put("cap", capabilities);
                                                JSONArray parameters = new JSONArray();
                                                parameters.put(argObject);

                                                Log.i(TAG, "HFAP Plugin dev state : " + ((int) hfapluginDevState));
                                                if (((int) hfapluginDevState) != -1 && ((int) hfapluginDevState) != 0) {
                                                    drawGreenTelIconStatusBar();
                                                    Log.w(TAG, "Starting HFAPlugin after LoginAsync in background");
                                                    Log.w(TAG, "There is an active call skipping HFAPRegisterAsync");
                                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                                                        myHfaPlugin.startHfa2(MyApplication.getWebViewContext());
                                                    } else {
                                                        myHfaPlugin.startHfa2(myForegroundContext);
                                                    }
                                                } else {
                                                    Log.i(TAG, ">>>> Calling HFAPRegister HFAPlugin DevState is idle <<<<");
                                                    // Start VoIP via HFA
                                                    HFAPRegisterAsync(parameters);
                                                }
                                            }

                                        }
                                    }
                                }

                            } catch (Exception ex) {
                                Log.d(TAG, "handleGetCapabilities2 failed", ex);
                            }

                        }
                    }
                }
            });
        } catch (Exception ex) {
            Log.d(TAG, "Login Async failed", ex);
        }
    }

    private static String getLocalIpAddress() {
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            while (interfaces.hasMoreElements()) {
                NetworkInterface iface = interfaces.nextElement();
                Enumeration<InetAddress> addresses = iface.getInetAddresses();
                while (addresses.hasMoreElements()) {
                    InetAddress address = addresses.nextElement();
                    if (!address.isLoopbackAddress() && address instanceof Inet4Address) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (SocketException ex) {
            ex.printStackTrace();
        }
        return null;
    }

}
