package com.android.plugins;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import com.torrovo.sme.myportaltogo.OssoHfaPlugin;
import com.torrovo.sme.myportaltogo.SmartUtilsPlugin;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import okhttp3.OkHttpClient;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Background service that keeps the connection to the LAS server alive,
 * reconnects on a timer and shows the VoIP status in the android status bar.
 */

public class ForegroundService extends BackgroundService {
    public static Context myForegroundContext;
    public static AtomicBoolean reconnectToLas = new AtomicBoolean(false);
    public static AtomicBoolean notConnected = new AtomicBoolean(false);
    private final OkHttpClient client = UnsafeOkHttp.getUnsafeOkHttpClient();
    private final ScheduledThreadPoolExecutor scheduler = (ScheduledThreadPoolExecutor) newScheduledThreadPool(1);
    private final ConnectionReceiver broadcastReceiver = new ConnectionReceiver();
    private static final String NAME = "com.android.plugins.ForegroundService";
    public static final String TAG = "ForegroundService";
    private String savedSessionID;
    private static boolean isBroadcastReceiverRegistered = false;
    public static final String English = "en";
    public static final String Spanish = "es";
    public static final String French = "fr";
    public static final String German = "de";
    public static final String Dutch = "nl";
    private static String language = null;

    private ScheduledFuture<?> myfuture;
    private String capabilities;
    private String localIpAddress;
    private SharedPreferences pref;
    public static final int DEVSTATE_INVALID = -1;   // only for internal use
    public static final int DEVSTATE_IDLE = 0;
    public static final int DEVSTATE_HOLDING = 1;
    public static final int DEVSTATE_ESTABLISHED = 2;
    public static final int DEVSTATE_OUT_INITIATED = 10;
    public static final int DEVSTATE_OUT_RINGING = 11;
    public static final int DEVSTATE_OUT_BUSY = 12;
    public static final int DEVSTATE_OUT_CAMPON = 13;
    public static final int DEVSTATE_IN_RINGING = 20;
    public static final int DEVSTATE_IN_BUSY = 21;
    public static final int DEVSTATE_IN_CAMPON = 22;
    public static int notifId = 100; // start with 100


    private static OssoHfaPlugin myHfaPlugin = null;
    private static JSONObject storedConfig = null;


    public static AtomicBoolean isStopped = new AtomicBoolean(false);
    public static AtomicBoolean forceHFAUnregisterOnNextLogin = new AtomicBoolean(false);

    private String cnum=null;
    private String user=null;
    private String password=null;
    private String voipHfaDevice=null;
    private boolean voipHfaEnabled=false;
    private boolean mobility=false;

    private Object wansvrSchema = null;
    private Object wansvrAddress = null;
    private Object wansvrPort = null;
    private boolean wansvrActive = false;
    private Object lansvrSchema = null;
    private Object lansvrAddress = null;
    private Object lansvrPort = null;
    private boolean lansvrActive = false;
    private boolean isLanReachable = false;
    private boolean isWanReachable = false;
    private boolean isWanActive = false;
    private Object remoteAddress = null;

    private boolean isHfaAtHomeSupported = false;
    private boolean isHfaAtHomeCellAllowed = false;
    private Object hfapluginDevState =  -1; // initial state is invalid

    private boolean isSilentRingingActive = false;
    private boolean isOffline = false;

    private boolean pendingHFAUnregister = false;
    private String bluetooth = null;
    private boolean forceLoudspeakerRinger = false;

    public static final String INCOMING_CALLS_CHANNEL_ID = "incoming_calls_channel";
    public static final String INCOMING_CALLS_CHANNEL_NAME  = "incoming calls";
    public static final String ACTION_ANSWER_CALL = "ANSWER_CALL";
    public static final String ACTION_REJECT_CALL = "REJECT_CALL";
    public static final String ACTION_HANDLE_CALL = "HANDLE_CALL";
    public static int action_answer_call_id = 9353;
    public static int action_reject_call_id = 9354;
    public static int action_handle_call_id = 9355;
    public static int notify_call_id = 9999;

    public static String incoming_call_notification_tag = "incoming_call_notification_tag";
    public static String background_notification_tag = "background_notification_tag";
    public static AtomicBoolean isEventChannelStopped = new AtomicBoolean(false);
    public static AtomicBoolean isLoggedOut = new AtomicBoolean(false);
    public static AtomicBoolean executedDoWork = new AtomicBoolean(false);
    public static AtomicBoolean onTaskRemoved = new AtomicBoolean(false);
    public static AtomicBoolean executedReconnect = new AtomicBoolean(false);

    static AtomicInteger runTimeCounter = new AtomicInteger(1);
    static int totalCountToRun = 1000;



    private final Runnable reconnect = new Runnable() {
        @Override
        public void run() {

            Log.i(TAG, "-------------Foreground Service RECONNECT TO LAS----------------------------");

            if (!ConnectionReceiver.isConnected(myForegroundContext) && !ConnectionReceiver.isConnectedWifi(myForegroundContext) && !ConnectionReceiver.isConnectedMobile(myForegroundContext)) {
                Log.d(TAG, "No network available will update voip status");
                setLanReachable(false);
                setWanReachable(true);
                drawRedTelIconStatusBar();
            }

            if(ConnectionReceiver.isConnected(myForegroundContext) && !ConnectionReceiver.isConnectedWifi(myForegroundContext) && ConnectionReceiver.isConnectedMobile(myForegroundContext)){
                Log.d(TAG, "Mobile only network available will update voip status");
                setLanReachable(false);
                drawRedTelIconStatusBar();
            }

            if(isStopped.get() || !isEventChannelStopped.get()) {

                if(myfuture != null) {
                    myfuture.cancel(true);
                    Log.w(TAG, "Cancel the reconnect timer because service or event channel is stopped!");
                    Log.w(TAG, "Cancelling the timer isStopped: " + isStopped.get() );
                    Log.w(TAG, "Cancelling the timer isEventChannelStopped: " + isEventChannelStopped.get() );

                }
            }

            if ((reconnectToLas.get()) && (!isStopped.get())) {

                String localIp ="";
                if(ConnectionReceiver.isConnectedWifi(myForegroundContext)) {
                    localIp = getIpAddress2(myForegroundContext);
                }else if(ConnectionReceiver.isConnectedMobile(myForegroundContext)){
                    localIp = getLocalIpAddress();
                }

                Log.e(TAG, "Saved ip address from previous login:" + ForegroundService.this.localIpAddress);
                Log.e(TAG, "Current  ip address:" + localIp);

                if(ForegroundService.this.localIpAddress.equals(localIp) && !forceHFAUnregisterOnNextLogin.get()){

                    pendingHFAUnregister = false;
                }else {

                    Log.e(TAG, "The ip address has changed since last login" );
                    if(!ForegroundService.this.localIpAddress.equals(localIp)) {
                        Log.e(TAG, "The local ip address has changed since last login setting pendingHFAUnregister to true! ");
                    }else if(forceHFAUnregisterOnNextLogin.get()){
                        Log.e(TAG, "forceHFAUnregisterOnNextLogin is true setting pendingHFAUnregister to true! ");
                    }

                    if((ConnectionReceiver.isConnectedWifi(myForegroundContext) || (ConnectionReceiver.isConnectedMobile(myForegroundContext) && isHfaAtHomeCellAllowed)) || forceHFAUnregisterOnNextLogin.get()) {
                        pendingHFAUnregister = true;
                    }else{
                        pendingHFAUnregister = false;
                    }
                }

                if(runTimeCounter.get() <= totalCountToRun){

                    Log.e(TAG, "Reconnecting to LAS has run: " + runTimeCounter.get() + " times");
                    Log.e(TAG, "Reconnecting to LAS left retries: " + (totalCountToRun - runTimeCounter.get()));
                    connectToLas();
                    incrementRunTimeCounter();

                }else{
                        Log.e(TAG, "Will not attempt to reconnect anymore totalCountToRun reached! ");

                        if(myfuture != null) {
                            myfuture.cancel(true);
                            Log.e(TAG, "Cancel the reconnect timer because totalCountToRun reached!");
                        }

                }
            }
        }
    };

    static void incrementRunTimeCounter(){

        Log.e(TAG,Thread.currentThread().getName()+" incrementing it to: "+runTimeCounter.getAndIncrement());
    }

    // Do the long-running work in here
    @Override
    protected JSONObject doWork() {

        Log.v(TAG, "-------------Foreground Service doWork----------------------------");
        JSONObject result = new JSONObject(); //can include some result data

        if(!isBroadcastReceiverRegistered){
            Log.i(TAG, "Registering broacast receiver for network connectivity...");
            registerBroadcastReceiver();

        }

        scheduler.setRemoveOnCancelPolicy(true);

        if (ConnectionReceiver.isConnected(myForegroundContext) && (ConnectionReceiver.isConnectedWifi(myForegroundContext) || ConnectionReceiver.isConnectedMobile(myForegroundContext))) {
            Log.v(TAG, "-------------Foreground Service CONNECT TO LAS----------------------------");

            if ((isOffline == false) && (isStopped.get() == false)) {

                if (executedDoWork.compareAndSet(false, true)) {

                    connectToLas();
                } else{
                    Log.e(TAG, "Not connecting to LAS on doWork executedDoWork is : " + executedDoWork.get());
                }

            }
        }
        return result;
    }



    private static void drawRedTelIconStatusBar() {
        String title = "VoIP registration not possible";
        String desc = "VoIP is currently not available";
        switch (getLanguage()) {
            case English:
                title = "VoIP registration not possible";
                desc = "VoIP is currently not available";
                break;
            case Dutch:
                title = "VoIP-registratie niet mogelijk";
                desc = "VoIP is  op dit moment niet beschikbaar";
                break;
            case German:
                title = "VoIP-Registrierung nicht möglich";
                desc = "VoIP ist derzeit nicht verfügbar";
                break;
            case French:
                title = "Enregistrement VoIP impossible";
                desc = "VoIP actuellement non disponible";
                break;
            case Spanish:
                title = "Registro VoIP no disponible";
                desc = "VoIP no disponible en este momento";
                break;
        }

        try {
            JSONObject message = new JSONObject();
            message.put("title", title);
            message.put("text", desc);
            message.put("smallIcon", "voiperror_notify");
            message.put("color", 0xA2A2A2);
            message.put("priority", 0);
            message.put("category", "err");
            SmartUtilsPlugin.UpdateNotificationFromBackgroundService(message,myForegroundContext);
        } catch (JSONException e) {
            Log.d(TAG, "UpdateNotificationFromBackgroundService voiperr failed", e);

        }
    }

    private static void drawGreenTelIconStatusBar() {
        String title = "VoIP registered";
        String desc = "VoIP disponible";
        switch (getLanguage()) {
            case Dutch:
                title = "VoIP geregistreerd";
                desc = "VoIP is beschikbaar";
                break;
            case German:
                title = "VoIP registriert";
                desc = "VoIP ist verfügbar";
                break;
            case French:
                title = "VoIP enregistrée";
                break;
            case Spanish:
                title = "VoIP registrado";
                break;
            case English:
            default:
                desc = "VoIP is available";
                break;
        }

        try {
            JSONObject message = new JSONObject();
            message.put("title", title);
            message.put("text", desc);
            message.put("smallIcon", "voipok_notify");
            message.put("color", 0xA2A2A2);
            message.put("priority", -1);
            message.put("category", "status");
            SmartUtilsPlugin.UpdateNotificationFromBackgroundService(message,myForegroundContext);
        } catch (JSONException e) {
            Log.d(TAG, "UpdateNotificationFromBackgroundService voipok failed", e);
        }
    }


    private static ScheduledExecutorService newScheduledThreadPool(int i) {
        ScheduledThreadPoolExecutor scheduledThreadPoolExecutor = new ScheduledThreadPoolExecutor(i);
        return scheduledThreadPoolExecutor;

    }



    private boolean getLanSvrActive() {
        return lansvrActive;
    }

    private Object getLanSvrSchema() {
        return lansvrSchema;
    }

    private Object getLanSvrAddress() {
        return lansvrAddress;
    }

    private Object getLanSvrPort() {
        return lansvrPort;
    }

    private boolean getWanSvrActive() {
        return wansvrActive;
    }

    private Object getWanSvrSchema() {
        return wansvrSchema;
    }

    private Object getWanSvrAddress() {
        return wansvrAddress;
    }

    private Object getWanSvrPort() {
        return wansvrPort;
    }

    private boolean getLanReachable() {
        return isLanReachable;
    }

    private void setLanReachable(boolean b) {
        isLanReachable = b;
    }

    private boolean getWanReachable() {
        return isWanReachable;
    }

    private void setWanReachable(boolean b) {
        isWanReachable = b;
    }

    /*
        return true if both wan and lan configuration is set
     */
    private boolean areBothAddressesConfigured() {
        return getLanSvrSchema() != null && getLanSvrAddress() != null && getLanSvrPort() != null && getWanSvrSchema() != null && getWanSvrAddress() != null && getWanSvrPort() != null;
    }

    private JSONArray constructGetVersionLanParameters() {
        JSONObject params = new JSONObject();
        JSONArray list = new JSONArray();
        try {
            params.put("lansvrSchema", getLanSvrSchema());
            params.put("lansvrAddress", getLanSvrAddress());
            params.put("lansvrPort", getLanSvrPort());
            list.put(params);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return list;
    }

    private JSONArray constructGetVersionWanParameters() {
        JSONObject params = new JSONObject();
        JSONArray list = new JSONArray();
        try {
            params.put("wansvrSchema", getWanSvrSchema());
            params.put("wansvrAddress", getWanSvrAddress());
            params.put("wansvrPort", getWanSvrPort());
            list.put(params);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return list;
    }

    private JSONArray constructLoginParameters() {
        JSONObject params = new JSONObject();
        JSONArray list = new JSONArray();
        try {
            params.put("gsUser", user);
            params.put("gsPass", password);
            params.put("ctype", "smartmobile");
            params.put("agent", "Android");
            list.put(params);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return list;
    }

    // Falls back to English when no language is set
    private static String getLanguage() {
        if (isNullOrBlank(language)) {
            return English;
        }
        return language;
    }

}
