/*
 * Runs as an Android foreground service that logs in to a gadgetapi HTTP server at a LAN or WAN
 * address, keeps a long-poll event channel open and registers the device for VoIP through
 * OssoHfaPlugin. Control enters through doWork or the reconnect timer and reaches connectToLas,
 * which reapplies the static storedConfig, probes each server with a blocking Getversion call and
 * then calls LoginAsync. A successful login starts GetEventsAsync, whose callback re-issues the
 * poll and sends HFAPRegister, HFAPUnregister and GetDeviceState requests based on the events it
 * receives. Failures call one of the performReconnection variants, which replace myfuture with a
 * fixed-rate run of the reconnect task on a single-thread scheduler. Static AtomicBoolean flags
 * are shared by the OkHttp callback threads, the scheduler thread and the lifecycle callbacks, and
 * they decide whether each step goes on.
 */
package com.android.plugins;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.Log;
import androidx.core.app.NotificationCompat;
import com.torrovo.sme.myportaltogo.AudioFocusManager;
import com.torrovo.sme.myportaltogo.MyApplication;
import com.torrovo.sme.myportaltogo.OssoHfaPlugin;
import com.torrovo.sme.myportaltogo.SmartUtilsPlugin;
import com.torrovo.sme.myportaltogo.VoipAudioManager;
import com.torrovo.sme.myportaltogo.dhcpInfo;
import com.torrovo.sme.myportaltogo.myPortalMobile;
import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import okhttp3.Callback;
import okhttp3.Headers;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.jetbrains.annotations.NotNull;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Background service that keeps the connection to the LAS server alive,
 * reconnects on a timer and shows the VoIP status in the android status bar.
 *
 * Foreground variant of BackgroundService. Its config and context are static, so every instance
 * reads and replaces the same stored config. The connection and feature fields are per instance
 * and only change through setConfig.
 */

public class ForegroundService extends BackgroundService {
    /**
     * Application context stored by onCreate. The static status-bar helpers, the OkHttp callbacks
     * and the preference writes all use it, so it stays null until the first instance has been
     * created.
     */
    public static Context myForegroundContext;
    /**
     * Gates the reconnect task, which probes and logs in only while this is true. Each
     * performReconnection variant sets it, and so does a successful login; this class only ever
     * sets it to true.
     */
    public static AtomicBoolean reconnectToLas = new AtomicBoolean(false);
    /**
     * Raised by each performReconnection variant and cleared by a successful login. This class
     * writes it but never reads it.
     */
    public static AtomicBoolean notConnected = new AtomicBoolean(false);
    /**
     * Shared client for every enqueued request. The Getversion probes derive a copy with shorter
     * timeouts through newBuilder, and that copy shares this client's connection pool and
     * dispatcher.
     */
    private final OkHttpClient client = UnsafeOkHttp.getUnsafeOkHttpClient();
    /**
     * Single worker thread that runs only the reconnect task. The cast holds because the private
     * newScheduledThreadPool below returns a ScheduledThreadPoolExecutor, and the concrete type is
     * needed for setRemoveOnCancelPolicy.
     */
    private final ScheduledThreadPoolExecutor scheduler = (ScheduledThreadPoolExecutor) newScheduledThreadPool(1);
    /**
     * Receiver for connectivity broadcasts. registerBroadcastReceiver and
     * unRegisterBroadcastReceiver add and remove it, and the static flag below tracks whether it
     * is registered.
     */
    private final ConnectionReceiver broadcastReceiver = new ConnectionReceiver();
    private static final String NAME = "com.android.plugins.ForegroundService";
    public static final String TAG = "ForegroundService";
    /**
     * Session ID from the latest login answer. It stays null until a login answer arrives and is
     * "0" after a failed login. Every later request puts it into its gsSession parameter, and
     * onTaskRemoved sends nothing while it is null.
     */
    private String savedSessionID;
    /**
     * Static, so doWork and the login callback share one answer to "already registered?" and do
     * not register the receiver a second time.
     */
    private static boolean isBroadcastReceiverRegistered = false;
    public static final String English = "en";
    public static final String Spanish = "es";
    public static final String French = "fr";
    public static final String German = "de";
    public static final String Dutch = "nl";
    /**
     * Null until a config carries a language key. getLanguage turns null or blank into English,
     * and any other code outside the five constants falls to each switch's default.
     */
    private static String language = null;

    /**
     * Handle to the current reconnect schedule. Each performReconnection variant cancels it before
     * storing a new one, so only one schedule runs at a time. Successful register or login answers
     * and NOT_LOGGED_IN answers cancel it.
     */
    private ScheduledFuture<?> myfuture;
    /**
     * SDP text returned by handleGetCapabilities2 and sent as the cap parameter of HFAPRegister.
     * When the register event answers with the warning "Unknown", the port and IP are parsed back
     * out of it.
     */
    private String capabilities;
    /**
     * Local IPv4 address stored at the last successful login. The reconnect task compares it with
     * the current address to decide pendingHFAUnregister, and it stays null until a login has
     * succeeded.
     */
    private String localIpAddress;
    /**
     * Reassigned before each preference write. Every write in this class uses the same preferences
     * name.
     */
    private SharedPreferences pref;
    public static final int DEVSTATE_INVALID = -1;   // only for internal use
    /**
     * hfapluginDevState is compared only with the literals -1 and 0, which equal DEVSTATE_INVALID
     * and DEVSTATE_IDLE. Any other value counts as a call in progress and skips HFAPRegister.
     */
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
    /**
     * Notification ID used both by startForeground and by the notify in setConfig, so a language
     * change replaces the running service notification in place.
     */
    public static int notifId = 100; // start with 100


    /**
     * Static and replaced by a new instance just before each registration is built, so calls made
     * before the first registration see null. Most call sites check for that first.
     */
    private static OssoHfaPlugin myHfaPlugin = null;
    /**
     * Static, so every instance parses the same config. connectToLas feeds it back through
     * setConfig on each attempt.
     */
    private static JSONObject storedConfig = null;


    /**
     * Cleared by onStartCommand and set by onDestroy, onTaskRemoved and
     * bringToForegroundAndroid10. While it is set, event polling stops, the login callback skips
     * polling and registration, and the reconnect task cancels its timer.
     */
    public static AtomicBoolean isStopped = new AtomicBoolean(false);
    /**
     * Set when connectToLas finds no reachable server and cleared when an HFAPUnregister success
     * event (refID 26) arrives. While it is set, the reconnect task forces pendingHFAUnregister to
     * true.
     */
    public static AtomicBoolean forceHFAUnregisterOnNextLogin = new AtomicBoolean(false);

    /**
     * Device number. It is the dev and device fallback when voipHfaDevice is blank, the
     * deviceObject of GetEvents, the device of EventStop and the user of KickSessions.
     */
    private String cnum=null;
    /**
     * Login credentials from the config. user is also sent as the device of GetDeviceState.
     */
    private String user=null;
    private String password=null;
    /**
     * When not blank, this device is used in place of cnum in HFA register, unregister and payload
     * requests.
     */
    private String voipHfaDevice=null;
    /**
     * Gates all HFA registration after login and after an unregister success event. KickSessions
     * also needs it.
     */
    private boolean voipHfaEnabled=false;
    /**
     * With mobility on, VoIP off and a mobile connection, GetDeviceState does not raise the
     * ringing UI.
     */
    private boolean mobility=false;

    /**
     * Typed as Object, but setConfig stores only Strings via valueToStringOrEmpty. The request
     * builders cast the ports to String.
     */
    private Object wansvrSchema = null;
    private Object wansvrAddress = null;
    private Object wansvrPort = null;
    private boolean wansvrActive = false;
    private Object lansvrSchema = null;
    private Object lansvrAddress = null;
    private Object lansvrPort = null;
    private boolean lansvrActive = false;
    /**
     * Set to true only by a successful Getversion probe. A probe that throws, or the reconnect
     * task seeing no network, sets them back to false. connectToLas does not clear them before
     * probing, so a true value from an earlier attempt stays in place.
     */
    private boolean isLanReachable = false;
    private boolean isWanReachable = false;
    /**
     * Reset by connectToLas and set again by the login callback only when WAN is reachable and LAN
     * is not. It selects remote=yes for HFAPRegister and takes part in the HFA-at-home checks.
     */
    private boolean isWanActive = false;
    /**
     * When set, this address goes to handleGetCapabilities2 in place of a locally read IPv4
     * address.
     */
    private Object remoteAddress = null;

    /**
     * Whether HFA may register over Wi-Fi while connected through WAN. Without it, a Wi-Fi WAN
     * login skips registration.
     */
    private boolean isHfaAtHomeSupported = false;
    private boolean isHfaAtHomeCellAllowed = false;
    /**
     * Holds whatever type the config supplies. The (int) casts where it is read need it to be an
     * Integer.
     */
    private Object hfapluginDevState =  -1; // initial state is invalid

    /**
     * Passed to every setCallState call. When it is true, a ringing call does not raise the
     * ringing UI.
     */
    private boolean isSilentRingingActive = false;
    /**
     * When true, doWork does not connect. The reconnect task does not check it.
     */
    private boolean isOffline = false;

    /**
     * Set by the reconnect task before it calls connectToLas. The login callback then sends
     * HFAPUnregister (refID 26) instead of HFAPRegister, and the unregister success event triggers
     * the register.
     */
    private boolean pendingHFAUnregister = false;
    /**
     * "never" maps to DISABLED, "manual" to MANUELL, and any other value, null included, keeps
     * AUTOMATIC in setBluetoothModeInBackground.
     */
    private String bluetooth = null;
    private boolean forceLoudspeakerRinger = false;

    /**
     * Channel for the incoming-call notification, created by setNotificationChannel with high
     * importance.
     */
    public static final String INCOMING_CALLS_CHANNEL_ID = "incoming_calls_channel";
    public static final String INCOMING_CALLS_CHANNEL_NAME  = "incoming calls";
    /**
     * Intent actions that onStartCommand matches. The handle action is attached to the
     * incoming-call notification by getServiceNotificationAction.
     */
    public static final String ACTION_ANSWER_CALL = "ANSWER_CALL";
    public static final String ACTION_REJECT_CALL = "REJECT_CALL";
    public static final String ACTION_HANDLE_CALL = "HANDLE_CALL";
    /**
     * action_handle_call_id is the request code of the notification action's PendingIntent.
     */
    public static int action_answer_call_id = 9353;
    public static int action_reject_call_id = 9354;
    public static int action_handle_call_id = 9355;
    /**
     * The tag and ID together identify the incoming-call notification, so notifyIncomingCall and
     * cancelIncomingCallNotification must use the same pair.
     */
    public static int notify_call_id = 9999;

    public static String incoming_call_notification_tag = "incoming_call_notification_tag";
    public static String background_notification_tag = "background_notification_tag";
    /**
     * Set to true by every event-channel failure. It is cleared before polling starts after login,
     * and the event callback re-polls only while it is false.
     */
    public static AtomicBoolean isEventChannelStopped = new AtomicBoolean(false);
    /**
     * Set when an event answer comes back as XML and cleared when it comes back as JSON. Together
     * with isEventChannelStopped it blocks (un)registering after login.
     */
    public static AtomicBoolean isLoggedOut = new AtomicBoolean(false);
    /**
     * The compareAndSet in doWork lets only the first call connect. onTaskRemoved, onDestroy and
     * bringToForegroundAndroid10 reset it.
     */
    public static AtomicBoolean executedDoWork = new AtomicBoolean(false);
    /**
     * Set by onTaskRemoved. A login answer that arrives while the service is stopped and this is
     * set runs the unregister, EventStop and Logout teardown.
     */
    public static AtomicBoolean onTaskRemoved = new AtomicBoolean(false);
    public static AtomicBoolean executedReconnect = new AtomicBoolean(false);

    /**
     * Starts at 1 and the reconnect task runs while it is at most totalCountToRun, so there are
     * 1000 attempts in all. This class never resets it, so the limit covers every timer in the
     * process. Example: at 1000 the task still connects and the counter becomes 1001, and the next
     * run cancels the timer.
     */
    static AtomicInteger runTimeCounter = new AtomicInteger(1);
    static int totalCountToRun = 1000;



    /**
     * Body of every scheduled reconnect run. It first updates reachability from the current
     * network, may cancel its own timer, and then, while reconnectToLas holds and the service
     * runs, recomputes pendingHFAUnregister and calls connectToLas within the retry limit.
     */
    private final Runnable reconnect = new Runnable() {
        @Override
        public void run() {

            Log.i(TAG, "-------------Foreground Service RECONNECT TO LAS----------------------------");

            // No network at all clears both reachability flags and shows the red icon. The login
            // step below can still run, and its probes then fail.
            if (!ConnectionReceiver.isConnected(myForegroundContext) && !ConnectionReceiver.isConnectedWifi(myForegroundContext) && !ConnectionReceiver.isConnectedMobile(myForegroundContext)) {
                Log.d(TAG, "No network available will update voip status");
                setLanReachable(false);
                setWanReachable(false);
                drawRedTelIconStatusBar();
            }

            // Mobile data without Wi-Fi clears only LAN reachability. WAN keeps its value until
            // the next probe.
            if(ConnectionReceiver.isConnected(myForegroundContext) && !ConnectionReceiver.isConnectedWifi(myForegroundContext) && ConnectionReceiver.isConnectedMobile(myForegroundContext)){
                Log.d(TAG, "Mobile only network available will update voip status");
                setLanReachable(false);
                drawRedTelIconStatusBar();
            }

            // The timer is cancelled when the service is stopped or when isEventChannelStopped is
            // false. Cancelling from inside the running task stops later runs, but this run
            // carries on with the steps below.
            if(isStopped.get() || !isEventChannelStopped.get()) {

                if(myfuture != null) {
                    myfuture.cancel(true);
                    Log.w(TAG, "Cancel the reconnect timer because service or event channel is stopped!");
                    Log.w(TAG, "Cancelling the timer isStopped: " + isStopped.get() );
                    Log.w(TAG, "Cancelling the timer isEventChannelStopped: " + isEventChannelStopped.get() );

                }
            }

            // Both conditions are read again after the cancel above, so a stopped service skips
            // the login even in the run that cancelled the timer.
            if ((reconnectToLas.get()) && (!isStopped.get())) {

                String localIp ="";
                if(ConnectionReceiver.isConnectedWifi(myForegroundContext)) {
                    // Wi-Fi uses getIpAddress2, which checks the interface state. Mobile uses
                    // getLocalIpAddress, which returns the first non-loopback IPv4 address. With
                    // neither, localIp stays "".
                    localIp = getIpAddress2();
                }else if(ConnectionReceiver.isConnectedMobile(myForegroundContext)){
                    localIp = getLocalIpAddress();
                }

                Log.e(TAG, "Saved ip address from previous login:" + ForegroundService.this.localIpAddress);
                Log.e(TAG, "Current  ip address:" + localIp);

                // An unchanged address and no forced unregister lead to a plain register after
                // login.
                if(ForegroundService.this.localIpAddress.equals(localIp) && !forceHFAUnregisterOnNextLogin.get()){

                    pendingHFAUnregister = false;
                }else {

                    Log.e(TAG, "The ip address has changed since last login" );
                    if(!ForegroundService.this.localIpAddress.equals(localIp)) {
                        Log.e(TAG, "The local ip address has changed since last login setting pendingHFAUnregister to true! ");
                    }else if(forceHFAUnregisterOnNextLogin.get()){
                        Log.e(TAG, "forceHFAUnregisterOnNextLogin is true setting pendingHFAUnregister to true! ");
                    }

                    // Example: the address changed while on Wi-Fi, so the flag becomes true. The
                    // address changed on mobile with isHfaAtHomeCellAllowed false and no force, so
                    // it stays false. A forced unregister always sets it.
                    if((ConnectionReceiver.isConnectedWifi(myForegroundContext) || (ConnectionReceiver.isConnectedMobile(myForegroundContext) && isHfaAtHomeCellAllowed)) || forceHFAUnregisterOnNextLogin.get()) {
                        pendingHFAUnregister = true;
                    }else{
                        pendingHFAUnregister = false;
                    }
                }

                // connectToLas returns once the login is enqueued, so this counts attempts, not
                // completed logins.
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

    /**
     * getAndIncrement returns the old value, so the log shows the count before the increment.
     * Example: it logs 1 while the counter becomes 2.
     */
    static void incrementRunTimeCounter(){

        Log.e(TAG,Thread.currentThread().getName()+" incrementing it to: "+runTimeCounter.getAndIncrement());
    }

    // Do the long-running work in here
    @Override
    protected JSONObject doWork() {

        // Registers the connectivity receiver if needed, then connects only when a network is up,
        // the config is not offline, the service is not stopped and no earlier doWork has
        // connected. The returned object is always empty.
        Log.v(TAG, "-------------Foreground Service doWork----------------------------");
        JSONObject result = new JSONObject(); //can include some result data

        if(!isBroadcastReceiverRegistered){
            Log.i(TAG, "Registering broacast receiver for network connectivity...");
            registerBroadcastReceiver();

        }

        // Cancelled reconnect futures then leave the scheduler queue at once. The
        // performReconnection variants set the same policy again before scheduling.
        scheduler.setRemoveOnCancelPolicy(true);

        if (ConnectionReceiver.isConnected(myForegroundContext) && (ConnectionReceiver.isConnectedWifi(myForegroundContext) || ConnectionReceiver.isConnectedMobile(myForegroundContext))) {
            Log.v(TAG, "-------------Foreground Service CONNECT TO LAS----------------------------");

            if ((isOffline == false) && (isStopped.get() == false)) {

                // Only the first doWork after a reset connects. Later calls log and return,
                // leaving retries to the reconnect timer.
                if (executedDoWork.compareAndSet(false, true)) {

                    connectToLas();
                } else{
                    Log.e(TAG, "Not connecting to LAS on doWork executedDoWork is : " + executedDoWork.get());
                }

            }
        }
        return result;
    }



    /**
     * Static so callbacks and the reconnect task can call it. It sends a JSON description of the
     * error notification, with title, text, icon name, colour, priority 0 and category "err", to
     * SmartUtilsPlugin with the shared context.
     */
    private static void drawRedTelIconStatusBar() {
        String title = "VoIP registration not possible";
        String desc = "VoIP is currently not available";
        // The English texts are also the defaults, so a language outside these cases shows
        // English.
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
            // Priority 0 here against -1 for the green icon, so the error notification ranks
            // higher.
            message.put("priority", 0);
            message.put("category", "err");
            SmartUtilsPlugin.UpdateNotificationFromBackgroundService(message,myForegroundContext);
        } catch (JSONException e) {
            Log.d(TAG, "UpdateNotificationFromBackgroundService voiperr failed", e);

        }
    }

    /**
     * Builds the "registered" notification the same way as the red variant, with priority -1 and
     * category "status". French and Spanish set only the title and keep the initial text, and
     * English or any unlisted language sets the English text.
     */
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


    /**
     * Private static method that returns the concrete executor, so the cast in the scheduler field
     * succeeds.
     */
    private static ScheduledExecutorService newScheduledThreadPool(int i) {
        return new ScheduledThreadPoolExecutor(i);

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
        // Only null counts as missing. A server object that has all three keys with empty values
        // sets the stored flag to true.
        return getLanSvrSchema() != null && getLanSvrAddress() != null && getLanSvrPort() != null && getWanSvrSchema() != null && getWanSvrAddress() != null && getWanSvrPort() != null;
    }

    /**
     * Wraps the LAN fields in a one-element array because GetVersionSyncLan reads index 0.
     * connectToLas calls it only after checking that all three fields are non-null.
     */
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

    /**
     * A null user or password leaves that key out, because org.json's put removes a key when given
     * null. LoginAsync then fails at requireNonNull and only logs the failure.
     */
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
        // Null or whitespace-only language values give English, so each switch on the result never
        // sees null.
        if (isNullOrBlank(language)) {
            return English;
        }
        return language;
    }

    /**
     * Reapplies storedConfig before doing anything else, so the fields below reflect the last
     * config passed in. A parse failure is caught inside setConfig, and this method then carries
     * on with whatever fields were set before. Relies on onCreate having set myForegroundContext.
     */
    private void connectToLas(){
    	setConfig(storedConfig);
    	
        //Check if we have both WAN and LAN configurations. Save the status to shared preferences.
        pref = myForegroundContext.getSharedPreferences("com.torrovo.sme.myportaltogo", Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
        // The same editor is reused in the no-connection branch below to clear
        // previousServiceConnection.
        SharedPreferences.Editor editor = pref.edit();
        if (areBothAddressesConfigured())
        {
            Log.i(TAG, "Before connecting to LAS saving bothLanWanConfigured to 'true' to shared preferences");
            editor.putBoolean("bothLanWanConfigured", true);
        } else {
            Log.i(TAG, "Before connecting to LAS saving bothLanWanConfigured to 'false' to shared preferences");
            editor.putBoolean("bothLanWanConfigured", false);
        }
        // commit() writes synchronously, so the flag is stored before any probing starts.
        editor.commit();
        
        //Setup networking - LAN, WAN
    	Log.i(TAG, "connectToLas checking LAN: " + getLanSvrActive());
    	// Discards any isWanActive value that setConfig just read from the config.
    	isWanActive = false;
    	// Each stage has its own try block. A failed LAN probe marks LAN unreachable and still
    	// lets the WAN probe and the login run.
    	try {
            if (getLanSvrActive()) {
                // Only null is rejected here. A key that is present but null has already become ""
                // in setConfig and passes this check.
                if (getLanSvrSchema() != null && getLanSvrAddress() != null && getLanSvrPort() != null) {
                    Log.i(TAG, "connectToLas via LAN (valid)");

                    // The stop flag is only logged. The call below runs even while the service is
                    // stopping.
                    if (isStopped.get()) {
                        Log.e(TAG, "Foreground Service is stopping....");
                    }
                    // Blocks this thread for up to the five-second connect and read timeouts.
                    // Success sets isLanReachable, and any failure is thrown into the catch below.
                    GetVersionSyncLan(constructGetVersionLanParameters());
                } else {
                    Log.e(TAG, "connectToLas LAN config invalid");
                }
            } else {
            	Log.e(TAG, "connectToLas LAN not active");
            }
        } catch (Exception exception) {
            Log.d(TAG, "doWork GetVersionSyncLan Failed", exception);
            setLanReachable(false);
        }

        try {
            Log.i(TAG, "connectToLas checking WAN: " + getWanSvrActive());

            if (getWanSvrActive()) {
                if (getWanSvrSchema() != null && getWanSvrAddress() != null && getWanSvrPort() != null) { 
                    Log.i(TAG, "connectToLas via WAN (valid)");

                    if (isStopped.get()) {
                        Log.e(TAG, "Foreground Service is stopping....");
                    }
                    // Runs even when the LAN probe succeeded, so both flags can be true before the
                    // login step.
                    GetVersionSyncWan(constructGetVersionWanParameters());
                } else {
                	Log.e(TAG, "connectToLas WAN config invalid");
                }
            } else {
            	Log.e(TAG, "connectToLas WAN not active");
            }
        } catch (Exception exception) {
            Log.d(TAG, "doWork GetVersionSyncWan Failed", exception);
            setWanReachable(false);
        }
        //Setup networking - LAN, WAN end

        //Login
        try {
            // Both reachability flags are read only after both probes. LAN wins when both are
            // reachable. Both branches send the same login parameters, so the branch choice only
            // changes the log line.
            if (getLanReachable()) {
                Log.d(TAG, "LAN is Reachable");
                if (isStopped.get()) {
                    Log.e(TAG, "Foreground Service is stopping....");
                }
                // LoginAsync only enqueues the request. The answer is handled on an OkHttp thread
                // after connectToLas has returned.
                LoginAsync(constructLoginParameters());
            } else if(getWanReachable()) {
                Log.d(TAG, "WAN is Reachable");
                if (isStopped.get()) {
                    Log.e(TAG, "Foreground Service is stopping....");
                }
                LoginAsync(constructLoginParameters());
            } else {
                // With neither LAN nor WAN reachable, the stored previous connection is cleared
                // and the red status icon is drawn. forceHFAUnregisterOnNextLogin is also raised
                // for the next login.
                Log.e(TAG, "No connection possible saving '' to shared preferences");
                
                editor.putString("previousServiceConnection", "");
                editor.commit();
                
                drawRedTelIconStatusBar();
                Log.e(TAG, "No connection possible");
                
                Log.e(TAG, "Setting forceHFAUnregisterOnNextLogin to true because no No connection possible from connectToLas!");
                forceHFAUnregisterOnNextLogin.set(true);
            }
        } catch (Exception exception) {
            // A login failure is only logged. Preferences and reachability flags stay as they are.
            Log.d(TAG, "doWork Login Failed", exception);
        }
    }
     
    @Override
    public void onCreate() {
        // Stored before super.onCreate, so it is already set while the base class initialises.
        myForegroundContext = getApplicationContext();
        super.onCreate();
    }

    @Override
    protected JSONObject getConfig() {
        // Returns the static stored config, which is null until setConfig has run.
        Log.d(TAG, "Foreground service getConfig called");
        return storedConfig;
    }

    @Override
    @SuppressWarnings({"unchecked"})
    protected void setConfig(JSONObject config) {
        try {
            // Stored before parsing, so even a config that fails halfway replaces the previous
            // one.
            storedConfig = config;
            Map<String, Object> configMap = null;
            
            Log.d(TAG, "-----------Foreground service configuration----------------");
            Log.d(TAG, "Foreground service setConfig called...");
            Log.d(TAG, "-----------Foreground service configuration----------------");

            configMap = JsonUtils.jsonToMap(config);
            if (configMap.containsKey("remoteAddress")) {
                // requireNonNull throws on a null map value. The catch at the end then skips every
                // key after this one and leaves those fields as they were.
                remoteAddress = Objects.requireNonNull(configMap.get("remoteAddress")).toString();
                Log.d(TAG, "remoteAddress: " + remoteAddress);
            }
            if (configMap.containsKey("isWanActive")) {
                // Only a Boolean true counts. The string "true" or a number leaves the flag false.
                if (Boolean.TRUE.equals(configMap.get("isWanActive"))) {
                    isWanActive = true;
                    Log.d(TAG, "isWanActive: true");
                } else {
                    isWanActive = false;
                }
            }
            if (configMap.containsKey("cdevice")) {
                Log.d(TAG, "cdevice: " + Objects.requireNonNull(configMap.get("cdevice")).toString());
            }
            if (configMap.containsKey("idx")) {
                Log.d(TAG, "idx: " + Objects.requireNonNull(configMap.get("idx")).toString());
            }
            if (configMap.containsKey("cdevice")) {
                Log.d(TAG, "cdevice: " + Objects.requireNonNull(configMap.get("cdevice")).toString());
            }
            if (configMap.containsKey("cnum")) {
                cnum = Objects.requireNonNull(configMap.get("cnum")).toString();
                Log.d(TAG, "cnum: " + cnum);
            }
            if (configMap.containsKey("user")) {
                user = Objects.requireNonNull(configMap.get("user")).toString();
                Log.d(TAG, "user: " + user);
            }
            if (configMap.containsKey("password")) {
                // The password is stored but never logged, unlike the other fields.
                password = Objects.requireNonNull(configMap.get("password")).toString();
            }
            if (configMap.containsKey("dialmode")) {
                Log.d(TAG, "dialmode: " + Objects.requireNonNull(configMap.get("dialmode")).toString());
            }
            if (configMap.containsKey("active")) {
                if (Boolean.TRUE.equals(configMap.get("active"))) {
                    Log.d(TAG, "account active: true");
                } else {
                    Log.d(TAG, "account active: false");
                }
            }

            // VoIP HFA Parameter aus der Config auslesen (komplexes Object)
            if (configMap.containsKey("voiphfa")) {
                // Assumes jsonToMap turns nested objects into HashMap. Any other type throws
                // ClassCastException, which is caught below and skips the remaining keys.
                HashMap<String, Object> voipHfaMap = (HashMap<String, Object>) configMap.get("voiphfa");
                if (Objects.requireNonNull(voipHfaMap).containsKey("device")) {
                    // A null value becomes "" rather than null, so the presence checks in
                    // connectToLas treat it as configured.
                    voipHfaDevice = valueToStringOrEmpty(voipHfaMap, "device");
                    Log.d(TAG, "voipHfaDevice: " + voipHfaDevice);
                }
                if (voipHfaMap.containsKey("enabled")) {
                    if (Boolean.TRUE.equals(voipHfaMap.get("enabled"))) {
                        voipHfaEnabled = true;
                        Log.d(TAG, "voipHfaEnabled: true");
                    } else {
                        voipHfaEnabled = false;
                        Log.d(TAG, "voipHfaEnabled: false");
                    }
                }
            }

            // Mobile Device Plugin Parameter aus der Config auslesen
            if (configMap.containsKey("mobility")) {
                if (Boolean.TRUE.equals(configMap.get("mobility"))) {
                    mobility = true;
                    Log.d(TAG, "mobility: true");
                } else {
                    mobility = false;
                    Log.d(TAG, "mobility: false");
                }
            }
            // LAN Server Parameter aus der Config auslesen (komplexes Object)
            if (configMap.containsKey("lansvr")) {
                HashMap<String, Object> lanMap = (HashMap<String, Object>) configMap.get("lansvr");
                if (Objects.requireNonNull(lanMap).containsKey("schema")) {
                    lansvrSchema = valueToStringOrEmpty(lanMap, "schema");
                    Log.d(TAG, "lansvrSchema: " + lansvrSchema);
                }
                if(lanMap.containsKey("address")) {
                    lansvrAddress = valueToStringOrEmpty(lanMap, "address");
                    Log.d(TAG, "lansvrAddress: " + lansvrAddress);
                }
                if(lanMap.containsKey("port")) {
                    lansvrPort = valueToStringOrEmpty(lanMap, "port");
                    Log.d(TAG, "lansvrPort: " + lansvrPort);
                }
                // A missing active key leaves lansvrActive at its previous value, false on first
                // use. connectToLas probes LAN only when this flag is true.
                if (lanMap.containsKey("active")) {
                    if (Boolean.TRUE.equals(lanMap.get("active"))) {
                        lansvrActive = true;
                        Log.d(TAG, "lansvrActive: true");
                    } else {
                        lansvrActive = false;
                        Log.d(TAG, "lansvrActive: false");
                    }
                }
                if (lanMap.containsKey("url")) {
                    Log.d(TAG, "lansvrUrl: " + lanMap.get("url"));
                }
            }
            // WAN Server Parameter aus der Config auslesen (komplexes Object)
            if (configMap.containsKey("wansvr")) {
                HashMap<String, Object> wanMap = (HashMap<String, Object>) configMap.get("wansvr");
                if (Objects.requireNonNull(wanMap).containsKey("schema")) {
                    wansvrSchema = valueToStringOrEmpty(wanMap, "schema");
                    Log.d(TAG, "wansvrSchema: " + wansvrSchema);
                }
                if (wanMap.containsKey("address")) {
                    wansvrAddress =  valueToStringOrEmpty(wanMap, "address");
                    Log.d(TAG, "wansvrAddress: " + wansvrAddress);
                }
                if(wanMap.containsKey("port")) {
                    wansvrPort = valueToStringOrEmpty(wanMap, "port");
                    Log.d(TAG, "wansvrPort: " + wansvrPort);
                }
                if (wanMap.containsKey("active")) {
                    if (Boolean.TRUE.equals(wanMap.get("active"))) {
                        wansvrActive = true;
                        Log.d(TAG, "wansvrActive: true");
                    } else {
                        wansvrActive = false;
                        Log.d(TAG, "wansvrActive: false");
                    }
                }
                if (wanMap.containsKey("url")) {
                    Log.d(TAG, "wansvrUrl: " +  wanMap.get("url"));
                }
            }
            
            if (configMap.containsKey("isHfaAtHomeSupported")) {
                if (Boolean.TRUE.equals(configMap.get("isHfaAtHomeSupported"))) {
                    isHfaAtHomeSupported = true;
                    Log.d(TAG, "isHfaAtHomeSupported: true");
                } else {
                    isHfaAtHomeSupported = false;
                    Log.d(TAG, "isHfaAtHomeSupported: false");
                }
            }
            if (configMap.containsKey("isHfaAtHomeCellAllowed")) {
                if (Boolean.TRUE.equals(configMap.get("isHfaAtHomeCellAllowed"))) {
                    isHfaAtHomeCellAllowed = true;
                    Log.d(TAG, "isHfaAtHomeCellAllowed: true");
                } else {
                    isHfaAtHomeCellAllowed = false;
                    Log.d(TAG, "isHfaAtHomeCellAllowed: false");
                }
            }

            if (configMap.containsKey("hfapluginDevState")) {
                // Kept as whatever type the map holds, unlike the string fields. The initial value
                // is the Integer -1.
                hfapluginDevState = configMap.get("hfapluginDevState");
                Log.d(TAG, "hfapluginDevState: " + hfapluginDevState);
            }
            
            if (configMap.containsKey("isSilentRingingActive")) {
                if (Boolean.TRUE.equals(configMap.get("isSilentRingingActive"))) {
                    isSilentRingingActive = true;
                    Log.d(TAG, "isSilentRingingActive: true");
                } else {
                    isSilentRingingActive = false;
                    Log.d(TAG, "isSilentRingingActive: false");
                }
            }
            
            if (configMap.containsKey("offline")) {
                if (Boolean.TRUE.equals(configMap.get("offline"))) {
                    isOffline = true;
                    Log.d(TAG, "isOffline: true");
                } else {
                    isOffline = false;
                    Log.d(TAG, "isOffline: false");
                }
            }
            if (configMap.containsKey("forceLoudspeakerRinger")) {
                if (Boolean.TRUE.equals(configMap.get("forceLoudspeakerRinger"))) {
                    forceLoudspeakerRinger = true;
                    Log.d(TAG, "forceLoudspeakerRinger: true");
                } else {
                    forceLoudspeakerRinger = false;
                    Log.d(TAG, "forceLoudspeakerRinger: false");
                }
            }

            if(configMap.containsKey("bluetooth")) {
                // Null becomes "", which setBluetoothModeInBackground maps to AUTOMATIC.
                bluetooth = valueToStringOrEmpty(configMap, "bluetooth");
                Log.d(TAG, "bluetooth: " + bluetooth);
            } 

            //Setup language
            if(configMap.containsKey("language")) {
                // The notification is redrawn only when the config carries a language key.
                language = valueToStringOrEmpty(configMap, "language");

                //Update notification
                
                String contentTitle = "myPortal to go ";
                String contentText = "Active";
                // getSystemService may return null, so the notification is posted only when the
                // manager exists.
                NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE); 
                       
                // A language missing from this switch, such as "it", keeps the default title and
                // text set above.
                switch(getLanguage()) { //? ---------------------- Translations applied here!
                    //English
                    case English:
                        contentTitle = "myPortal to go Service";
                        contentText = "Active";
                        break;
                    
                    //Spanish
                    case Spanish:
                        contentTitle = "myPortal to go servicio";
                        contentText = "Activado";
                        break;
                    
                    //French
                    case French:
                        contentTitle = "myPortal to go service";
                        contentText = "Actif";
                        break;
                    
                    //German
                    case German:
                        contentTitle = "myPortal to go Dienst";
                        contentText = "Aktiv";
                        break;
                    
                    //Dutch
                    case Dutch:
                        contentTitle = "myPortal to go Service";
                        contentText = "Actief";
                        break;
                    
                    default:
                        break;
                }

                if(mNotificationManager != null) {
                    Log.v(TAG, "background service notification updated in the corect language: "+getLanguage());
                    // Posting with the same notifId replaces the existing notification instead of
                    // adding another. The empty indicator selects the app icon.
                    mNotificationManager.notify(notifId, getActivityNotification(contentTitle, contentText, ""));
                }
            }

        } catch (Exception exception) {
            Log.d(TAG, "Parsing config setConfig failed", exception);
        }
    }

    /**
     * Returns "" for a missing key or a null value. Any other value becomes its toString(), for
     * example the number 8443 becomes "8443".
     */
    private String valueToStringOrEmpty(Map<String, ?> map, String key) {
        Object value = map.get(key);
        return value == null ? "" : value.toString();
    }

    /**
     * Builds the ongoing service notification. Tapping it opens the app's launch activity.
     */
    private Notification getActivityNotification(String contentTitle, String contentText, String connectionIndicator) {
        PendingIntent pendingIntent;

        // Android 12 and later require PendingIntents to state their mutability, so FLAG_IMMUTABLE
        // is always set.
        int pendingFlags = PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT;

        // The mask keeps the low 28 bits of the clock, so the request code is a non-negative int
        // no larger than 268435455. Each call therefore usually gets its own request code.
        // requireNonNull throws if the package has no launch activity.
        pendingIntent = PendingIntent.getActivity(
                this, (int) (System.currentTimeMillis() & 0xfffffff),
                Objects.requireNonNull(getPackageManager().getLaunchIntentForPackage(getPackageName())).setPackage(null)
                        .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | 
                            Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED), 
                pendingFlags);

        // Both lookups ask for the same drawable name, so both IDs are equal. When it exists the
        // first branch keeps it, otherwise the built-in star icon is used.
        int notificationIconId = getResources().getIdentifier("appnotify", "drawable", getPackageName());
        int fallback = getResources().getIdentifier("appnotify", "drawable", getPackageName());
        if (fallback != 0) {
           Log.d("ONSTARTCOMMAND", "Found Custom Notification Icon!");
           notificationIconId = fallback;
        }else if (notificationIconId != 0) {
            Log.d("ONSTARTCOMMAND", "Found normal Notification Icon!");
        } else {
            //   Use any icon, just to prevent a crash
            notificationIconId = android.R.drawable.star_big_on;
        }

        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) { // @TargetApi(Build.VERSION_CODES.O)
            // create android channel
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // The channel is created only once. Android keeps a channel's importance after
            // creation, so changing IMPORTANCE_LOW here only affects devices where the channel
            // does not exist yet.
            if (notificationManager != null && notificationManager.getNotificationChannel("background_channel") == null) {
                NotificationChannel channel = new NotificationChannel("background_channel", "Background", NotificationManager.IMPORTANCE_LOW);
                channel.setLightColor(Color.BLUE);
                channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                notificationManager.createNotificationChannel(channel);
            }

            builder = new Notification.Builder(this, "background_channel");
            // Asks Android 12 and later to show the service notification at once instead of
            // letting the system delay it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                builder.setForegroundServiceBehavior(Notification.FOREGROUND_SERVICE_IMMEDIATE);
            }
        } else {
            builder = new Notification.Builder(this);
        }

        builder.setContentTitle(contentTitle);
        builder.setContentText(contentText);
        int indicatorIconId;
        // "OK" and "ERROR" map to their own drawables, and a blank indicator uses the app icon.
        // Any other text gives 0.
        if(connectionIndicator.equals("OK")) {
            indicatorIconId = getResources().getIdentifier("voipok_notify", "drawable", getPackageName());
        } else if(connectionIndicator.equals("ERROR")) {
            indicatorIconId = getResources().getIdentifier("voipok_error", "drawable", getPackageName());
        } else if(isNullOrBlank(connectionIndicator)) {
            indicatorIconId = notificationIconId;
        } else {
            indicatorIconId = 0;
        }
        
        builder.setSmallIcon(indicatorIconId);
        builder.setColor(getResources().getColor(android.R.color.transparent));
        builder.setSmallIcon(notificationIconId);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Groups the service notification apart from the incoming-call group used in
            // createNotificationBuilder.
            builder.setGroup("com.torrovo.sme.myportaltogo.BACKGROUND_GROUP");
        }
        builder.setContentIntent(pendingIntent);

        // buildForegroundNotification is a plain Builder.build call.
        Notification notification = buildForegroundNotification(builder);
        // Set on the built notification, so the user cannot clear it and it stays marked as
        // ongoing while the service runs.
        notification.flags |= Notification.FLAG_NO_CLEAR |
                Notification.FLAG_FOREGROUND_SERVICE |
                Notification.FLAG_ONGOING_EVENT;

        return notification;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Lets the base class handle the start first, then dispatches the notification actions. It
        // clears isStopped and calls startForeground with a localized notification.
        // START_NOT_STICKY keeps the system from recreating the service after it kills it.
        Log.i(TAG, "onStartCommand");

        super.onStartCommand(intent, flags, startId);

        String action;

        Log.i(TAG, "intent" + intent);

        // A null intent skips the action handling, and the service is still marked running and
        // brought to the foreground.
        if (intent != null) {
            action = intent.getAction();
            Log.i(TAG, "intent Action is :" + action);

            if (ACTION_ANSWER_CALL.equals(action)) {
                Log.i(TAG, "Got an answer call action");
                Bundle extras = intent.getExtras();
                // Stays "" when the intent has no extras. Bundle.getString returns null when the
                // key is absent.
                String callIDRef = "";

                if (extras == null) {
                    Log.d(TAG, "extras are null");
                } else {
                    callIDRef = extras.getString("getCallIDRef");
                    Log.d(TAG, "getCallIDRef: " + callIDRef);
                }

                handleActionAnswerCall(callIDRef);
            } else if (ACTION_REJECT_CALL.equals(action)) {
                Log.i(TAG, "Got an reject call action");
                Bundle extras = intent.getExtras();
                String callIDRef = "";

                if (extras == null) {
                    Log.d(TAG, "extras are null");
                } else {
                    callIDRef = extras.getString("getCallIDRef");
                    Log.d(TAG, "getCallIDRef: " + callIDRef);
                }

                // Without a call reference ClearConnection is not sent.
                // constructClearConnectionParameters omits callId, and ClearConnectionAsync then
                // fails at requireNonNull and only logs.
                handleActionRejectCall(callIDRef);
            } else if (ACTION_HANDLE_CALL.equals(action)) {
                Log.i(TAG, "Got an handle call action");
                handleActionHandleCall();
            }
        }

        Log.d(TAG, "onStartCommand setting isStopped = false for foreground service");
        // Cleared before startForeground, so polling and registration work again after a
        // foregrounding set the flag.
        isStopped.set(false);

        String contentTitle = "myPortal to go Service";
        String contentText = "Active";
        // French, Spanish and German change both title and text, Dutch only the text, and English
        // keeps the initial pair.
        switch (getLanguage()) {
            case Dutch:
                contentText = "Actief";
                break;
            case English:
                contentText = "Active";
                break;
            case French:
                contentTitle = "myPortal to go service";
                contentText = "Actif";
                break;
            case Spanish:
                contentTitle = "myPortal to go servicio";
                contentText = "Activado";
                break;
            case German:
                contentTitle = "myPortal to go Dienst";
                contentText = "Aktiv";
                break;
            default:
                contentTitle = "myPortal to go ";
                contentText = "Active";
                break;
        }

        startForeground(notifId, getActivityNotification(contentTitle, contentText, ""));

        return START_NOT_STICKY;
    }

    private void bringToForegroundAndroid10(){
        // Runs off the calling thread because of the one-second sleep and the audio calls.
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

                // Creates the focus manager if it is missing, so the abandonAudioFocus call below
                // never sees null when voipAudioManager exists.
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

                // The else branch also runs when the mode is already normal, not only when
                // audioManager is null.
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
                // Stops the service loops before the activity starts. The event callback stops
                // re-polling, the reconnect task cancels its timer, and the next doWork may
                // connect again.
                isStopped.set(true);
                executedDoWork.set(false);

                startActivity(launchIntent);
            } catch (Exception e) {
                Log.e(TAG, "bringToForegroundAndroid10 caught exception : " + e);
            }
        });
        thread.start();
    }

    /**
     * The call reference is not used. Answering only resets audio and brings the app to the
     * foreground.
     */
    private void handleActionAnswerCall(String callIDRef) {
        Log.e(TAG, "-------------handleActionAnswerCall----------------------------");
        bringToForegroundAndroid10();
    }

    /**
     * Silences the ringtone and removes the call notification before resetting the call state,
     * then hands the rest to bringToForegroundAndroid10.
     */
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

    /**
     * Stops the ringtone, asks the server to clear the call and removes the notification. The
     * request is async, so the notification goes away without waiting for the answer.
     */
    private void handleActionRejectCall(String callIDRef) {
        Log.e(TAG, "-------------handleActionRejectCall----------------------------");
        if(myHfaPlugin!=null) {
            myHfaPlugin.stopPlayer(myForegroundContext);
        }
        ClearConnectionAsync(constructClearConnectionParameters(callIDRef));

        Log.i(TAG, "Canceling incoming call notification in handleActionRejectCall for android 10....");
        cancelIncomingCallNotification();
    }

    /**
     * One-element array read by LogoutAsync. A null session ID leaves the key out, and LogoutAsync
     * then fails at requireNonNull.
     */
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

    /**
     * Sends a Logout for the stored session to the LAN server when it is reachable, otherwise to
     * the WAN server. The answer is only logged.
     */
    private void LogoutAsync(JSONArray jsonBody) {
        //  get url always from lan and if not reachable proceed from wan.
        try {
            Map<String, Object> responseMap = JsonUtils.jsonToMap(jsonBody.getJSONObject(0));
            Object gsSession = responseMap.get("gsSession");

            Object svrSchema, svrAddress, svrPort;

            if (getLanReachable()) {
                svrSchema = getLanSvrSchema();
                svrAddress = getLanSvrAddress();
                svrPort = getLanSvrPort();
            } else if (getWanReachable()){
                svrSchema = getWanSvrSchema();
                svrAddress = getWanSvrAddress();
                svrPort = getWanSvrPort();
            } else {
                svrSchema = null;
                svrAddress = "";
                svrPort = null;
            }

            // With neither server reachable the scheme becomes the text "null", which
            // HttpUrl.Builder rejects. The request is then not sent and the catch logs it. The
            // same holds for every request builder below.
            HttpUrl url = new HttpUrl.Builder()
                    .scheme(String.valueOf(svrSchema))
                    .host(String.valueOf(svrAddress))
                    .port(Integer.valueOf((String) (svrPort == null ? 8802 : svrPort)))
                    .addPathSegment("cgi-bin").addPathSegment("gadgetapi")
                    .addQueryParameter("cmd", "Logout")
                    .addQueryParameter("gsSession", Objects.requireNonNull(gsSession).toString())
                    .build();

            Request request = new Request.Builder()
                    .header("Connection", "close")
                    .url(url)
                    .build();

            // enqueue returns at once, and the callbacks run later on an OkHttp thread.
            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(okhttp3.Call call, IOException e) {
                    e.printStackTrace();
                }

                @Override
                public void onResponse(okhttp3.Call call, Response response) throws IOException {
                    // try-with-resources closes the body on every path, including the throw for a
                    // non-success status.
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

    /**
     * The call reference is parsed as hexadecimal. Example: "1a" becomes callId 26. An empty or
     * null reference leaves callId out.
     */
    private JSONArray constructClearConnectionParameters(String callIDRef) {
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
            if (null != callIDRef && !callIDRef.isEmpty()) {
                    jsonBody.put("callId", Integer.parseInt(callIDRef, 16));
            }

            jsonbodyarray.put(jsonBody);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonbodyarray;

    }

    /**
     * Sends ClearConnection for the given device and call ID. Only the status of the answer is
     * checked.
     */
    private void ClearConnectionAsync(JSONArray jsonBody) {
        try {
            Map<String, Object> responseMap = JsonUtils.jsonToMap(jsonBody.getJSONObject(0));
            Object gsSession = responseMap.get("gsSession");
            Object device = responseMap.get("device");
            Object callId = responseMap.get("callId");

            Object svrSchema, svrAddress, svrPort;

            if (getLanReachable()) {
                svrSchema = getLanSvrSchema();
                svrAddress = getLanSvrAddress();
                svrPort = getLanSvrPort();
            } else if (getWanReachable()){
                svrSchema = getWanSvrSchema();
                svrAddress = getWanSvrAddress();
                svrPort = getWanSvrPort();
            } else {
                svrSchema = null;
                svrAddress = "";
                svrPort = null;
            }

            HttpUrl url = new HttpUrl.Builder()
                    .scheme(String.valueOf(svrSchema))
                    .host(String.valueOf(svrAddress))
                    .port(Integer.valueOf((String) (svrPort == null ? 8802 : svrPort)))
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

    /**
     * Stops event delivery for the filter and refID given by the caller. The only effect of the
     * answer is the timer cancel below.
     */
    private void EventStopAsync(JSONArray jsonBody) {
        //  get url always from lan and if not reachable proceed from wan.
        try {
            Map<String, Object> responseMap = JsonUtils.jsonToMap(jsonBody.getJSONObject(0));
            Object gsSession = responseMap.get("gsSession");
            Object device = responseMap.get("device");
            Object filter = responseMap.get("filter");
            Object refID = responseMap.get("refID");

            Object svrSchema, svrAddress, svrPort;

            if (getLanReachable()) {
                svrSchema = getLanSvrSchema();
                svrAddress = getLanSvrAddress();
                svrPort = getLanSvrPort();
            } else if (getWanReachable()){
                svrSchema = getWanSvrSchema();
                svrAddress = getWanSvrAddress();
                svrPort = getWanSvrPort();
            } else {
                svrSchema = null;
                svrAddress = "";
                svrPort = null;
            }

            HttpUrl url = new HttpUrl.Builder()
                    .scheme(String.valueOf(svrSchema))
                    .host(String.valueOf(svrAddress))
                    .port(Integer.valueOf((String) (svrPort == null ? "8802" : svrPort)))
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
                            // Not being logged in makes a reconnect pointless here, so the running
                            // reconnect timer is cancelled.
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

    /**
     * Unregisters the HFA device. Failures start a reconnect: a network failure and a build
     * exception give the 30-second schedule, a non-success status the 5-second one.
     */
    private void HFAPUnRegisterAsync(JSONArray jsonBody) {
        //  get url always from lan and if not reachable proceed from wan.
        try {
            Map<String, Object> responseMap = JsonUtils.jsonToMap(jsonBody.getJSONObject(0));
            Object gsSession = responseMap.get("gsSession");
            Object dev = responseMap.get("dev");
            Object refID = responseMap.get("refID");

            Object svrSchema, svrAddress, svrPort;

            if (getLanReachable()) {
                svrSchema = getLanSvrSchema();
                svrAddress = getLanSvrAddress();
                svrPort = getLanSvrPort();
            } else if (getWanReachable()){
                svrSchema = getWanSvrSchema();
                svrAddress = getWanSvrAddress();
                svrPort = getWanSvrPort();
            } else {
                svrSchema = null;
                svrAddress = "";
                svrPort = null;
            }

            HttpUrl url = new HttpUrl.Builder()
                    .scheme(String.valueOf(svrSchema))
                    .host(String.valueOf(svrAddress))
                    .port(Integer.valueOf((String) (svrPort == null ? "8802" : svrPort)))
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
                        // No return follows, so after starting the 5-second reconnect the body is
                        // still read and checked for NOT_LOGGED_IN.
                        if (!response.isSuccessful()) {
                            Log.e(TAG, "HFAPUnRegister !response.isSuccessful()");
                            // perform reconnection
                            performReconnection();
                            drawRedTelIconStatusBar();
                        }

                        Log.i(TAG, "Got an HFAPUnRegisterAsync Response");
                        if (responseBody!=null) {
                            String responseBodyString = responseBody.string();
                            // A NOT_LOGGED_IN answer stops the timer started above. The red icon
                            // stays.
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
            // Reached when the request cannot be built, for example with no reachable server.
            Log.d(TAG, "HFAPUnregister failed", e);
            // perform reconnection
            performReconnectionOnException();
            // draw the red icon
            drawRedTelIconStatusBar();
            }
    }

    /**
     * Applies the ringer and Bluetooth settings from the config to the audio manager of the
     * current plugin. It expects myHfaPlugin and its voipAudioManager to exist and is called right
     * after startHfa2.
     */
    private void setBluetoothModeInBackground() {
        Log.i(TAG, "setBluetoothModeBackground in background");
        Log.i(TAG, "setting forceLoudspeakerRinger in background");
        myHfaPlugin.voipAudioManager.setForceLoudspeakerRinger(forceLoudspeakerRinger);

        VoipAudioManager.BluetoothMode bluetoothMode = VoipAudioManager.BluetoothMode.AUTOMATIC;
        // Example: "never" gives DISABLED, "manual" gives MANUELL, and "auto" or null keeps
        // AUTOMATIC.
        if ("never".equals(bluetooth))
            bluetoothMode = VoipAudioManager.BluetoothMode.DISABLED;
        else if ("manual".equals(bluetooth))
            bluetoothMode = VoipAudioManager.BluetoothMode.MANUELL;
        Log.i(TAG, "Getting BluetoothMode in background");
        Log.i(TAG, "Initializing voipAudioManager with bluetooth mode in background");
        myHfaPlugin.voipAudioManager.init2(bluetoothMode);

    }

    /**
     * First run after 30 seconds, then every 30 seconds. Fixed-rate runs on this executor never
     * overlap, so a slow run only delays the next one.
     */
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

    /**
     * Same timing as the exception variant: first run after 30 seconds, then every 30 seconds.
     */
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

    /**
     * Runs at once and then every 5 seconds. It is used for non-success HTTP statuses.
     */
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

    /**
     * Runs at once and then every 30 seconds.
     */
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

    /**
     * Runs at once and then every 10 seconds. GetEventsAsync uses it when the event answer comes
     * back as XML.
     */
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

    /**
     * Registers the HFA device with the SDP capabilities. A plain success starts the plugin,
     * applies audio settings and cancels the reconnect timer. NOT_LOGGED_IN cancels the timer and
     * shows red. A non-success status or exception marks the event channel stopped and schedules a
     * reconnect.
     */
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

            // The 8802 default applies only when no server was chosen, and then the "null" scheme
            // already rejects the URL.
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
                            // Marking the channel stopped also makes the event callback stop
                            // re-polling.
                            isEventChannelStopped.set(true);
                            Log.e(TAG, "HFAPRegister !response.isSuccessful()");
                            performReconnection();
                            return;
                        }
                        try {
                            Log.i(TAG, "Got HFAPRegister Response");
                            // string() reads and consumes the body, so the answer is read only
                            // once.
                            boolean loginHttpResponse = responseBody != null && responseBody.string().contains("NOT_LOGGED_IN");
                            if (!loginHttpResponse) {
                                drawGreenTelIconStatusBar();

                                Log.i(TAG, "Starting HFA plugin after HFAPRegisterAsync in background");
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                                    // On Android 12 and later the plugin is started and stopped
                                    // with the context from MyApplication, otherwise with the
                                    // service context.
                                    myHfaPlugin.startHfa2(MyApplication.getWebViewContext());
                                } else {
                                    myHfaPlugin.startHfa2(myForegroundContext);
                                }

                                setBluetoothModeInBackground();

                                // A ringing call keeps its state. Otherwise the audio manager is
                                // reset to IDLE.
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
                                // A successful registration ends the retry loop.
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

    /**
     * Asynchronous Getversion against the chosen server. Only the status of the answer is checked.
     */
    private void GetVersionAsync(JSONArray params) {
        try {

            // Only checks that the array holds an object at index 0. Otherwise a JSONException
            // goes to the catch.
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

    /**
     * Listens for the connectivity broadcast. The static flag lets doWork and the login callback
     * skip a second registration.
     */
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

    /**
     * Blocking LAN probe. It builds the Getversion URL from the array built by
     * constructGetVersionLanParameters, waits up to five seconds each to connect and read, and
     * marks LAN reachable on success. Every failure reaches connectToLas, which then marks LAN
     * unreachable.
     */
    private void GetVersionSyncLan(JSONArray params) throws IOException, JSONException {

        try {
            JSONObject jsonObject = params.getJSONObject(0);
            Map<String, Object> map = JsonUtils.jsonToMap(jsonObject);

            Object svrSchema = map.get("lansvrSchema");
            Object svrAddress = map.get("lansvrAddress");
            Object svrPort = map.get("lansvrPort");
            // Example: a port of "" or null becomes "8802". A non-numeric port makes
            // Integer.valueOf throw NumberFormatException, which connectToLas catches.
            if (svrPort != null) {
                if (svrPort.toString().isEmpty()) {
                    svrPort = "8802";
                }
            } else {
                svrPort = "8802";
            }
            // The derived client shares the pool and dispatcher of client, so only the timeouts
            // differ.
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

            // execute blocks the calling thread, either the scheduler worker or the doWork caller.
            // Closing the response in try-with-resources releases the connection.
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

    /**
     * WAN counterpart of GetVersionSyncLan, with the same port default and timeouts. Success sets
     * isWanReachable.
     */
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


    /**
     * Parameters for one long poll. The value 50 is passed as evttout unchanged.
     */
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

    /**
     * KickSessions parameters for the cnum user and the "smartmobile" session type, sent with the
     * current session.
     */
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

    /**
     * Sends KickSessions. A NOT_LOGGED_IN answer is only logged and changes no state.
     */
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

    /**
     * Logs in at the reachable server. On success the callback stores the session, records network
     * details, cancels the reconnect timer and starts event polling. It then unregisters or
     * registers HFA according to the flags. While the service is stopped it either tears the
     * session down or does nothing more.
     */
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

            // The 8802 default is used only when no server was chosen, and then the "null" scheme
            // already rejects the URL.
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

                        // Only the first parsed answer is used. An empty list makes get(0) throw
                        // inside the callback.
                        List<LoginAnswerXml> loginAnswers = LoginAnswerProvider.parse(responseBody.string());
                        LoginAnswerXml loginAnswer = loginAnswers.get(0);

                        Log.i(TAG, "Got login response: " + loginAnswers);

                        // connectToLas cleared isWanActive, so it ends up true only when WAN is
                        // reachable and LAN is not.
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

                        // Example: LAN reachable gives "lan". WAN-only gives "wan". With neither
                        // flag set, the key keeps its old value.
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
                        // The address details are written whichever branch ran, so the LAN
                        // branch's identical writes change nothing.
                        editor.putString("ipAddress", myIpAddress);
                        editor.putString("Dns", myDns);
                        editor.putString("DefaultGateway", myDefaultGateway);
                        editor.commit();


                        // A receiver unregistered in onDestroy of an earlier instance is
                        // registered again here on the next login.
                        if (!isBroadcastReceiverRegistered) {
                            Log.i(TAG, "Registering broacast receiver for network connectivity...");
                            registerBroadcastReceiver();
                        }


                        savedSessionID = loginAnswer.getID();
                        // "0" is stored as the session ID, and the reconnect timer keeps running,
                        // so the next run tries again.
                        if (savedSessionID.equals("0")) {
                            String errorNo = loginAnswer.getERROR();
                            Log.i(TAG, "LOGIN Failed with error: " + errorNo);
                        } else {
                            Log.i(TAG, "LOGIN SUCCESSFULL");
                            notConnected.set(false);
                            // Keeps the reconnect task active for later failures.
                            reconnectToLas.set(true);
                            String ipAddressFromWifi="";
                            // The stored address is what the next reconnect compares against.
                            // Without Wi-Fi or mobile it keeps its old value.
                            if (ConnectionReceiver.isConnectedWifi(myForegroundContext)) {
                                ipAddressFromWifi = getIpAddress2();
                                localIpAddress=ipAddressFromWifi;
                            } else {
                                if (ConnectionReceiver.isConnectedMobile(myForegroundContext)) {
                                    localIpAddress=getLocalIpAddress();
                                }
                            }

                                // && binds tighter than ||, so this reads (enabled and Wi-Fi) or
                                // (enabled and mobile and cell allowed).
                                if(voipHfaEnabled && ConnectionReceiver.isConnectedWifi(myForegroundContext) || voipHfaEnabled && ConnectionReceiver.isConnectedMobile(myForegroundContext) && isHfaAtHomeCellAllowed) {
                                    KickSessionAsync(constructKickSessionParameters());
                                }

                            // isEventChannelStopped is cleared here only when a timer existed, and
                            // it is cleared again just before polling.
                            if (myfuture != null) {
                                myfuture.cancel(true);
                                Log.d(TAG, "Cancel the reconnect timer From the Login command");
                                isEventChannelStopped.set(false);
                            }
                            // A stopped service never starts polling. It sends the teardown only
                            // when the task was removed, and returns either way.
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
                                        // Each request is only enqueued, so the sleeps space out
                                        // when the requests start but do not make one wait for
                                        // another's answer.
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
                                // Must be false before the first poll, or the callback would not
                                // re-poll.
                                isEventChannelStopped.set(false);


                                GetEventsAsync(constructGetEventsParameters());
                                Thread.sleep(300);

                                if (voipHfaEnabled) {
                                    Log.i(TAG, "HFA VoIP enabled - mobile connection: " + ConnectionReceiver.isConnectedMobile(myForegroundContext));
                                    Log.i(TAG, "HFA VoIP enabled - wifi connection: " + ConnectionReceiver.isConnectedWifi(myForegroundContext));
                                    Log.i(TAG, "HFA VoIP enabled - isHfaAtHomeCellAllowed: " + isHfaAtHomeCellAllowed);
                                    Log.i(TAG, "HFA VoIP enabled - isWanActive: " + isWanActive);

                                    // WAN over Wi-Fi without HFA-at-home support registers
                                    // nothing. If cellular HFA is allowed the device is
                                    // unregistered (refID 27). The method then returns.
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

                                    // WAN over mobile without cellular permission shows red and
                                    // registers nothing.
                                    if (!isHfaAtHomeCellAllowed && isWanActive && ConnectionReceiver.isConnectedMobile(myForegroundContext) ) {
                                        Log.i(TAG, "HFA Voip enabled, mobile connection but isHfaAtHomeCellAllowed is disabled ");

                                        Log.e(TAG, "drawRedTelIconStatusBar");
                                        drawRedTelIconStatusBar();
                                        return;
                                    }


                                    if (pendingHFAUnregister) {
                                        // The GetEvents callback that sets the flags checked next
                                        // may answer during this one-second pause.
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
                                                // refID 25 is what the AsyncMsg handling in
                                                // GetEventsAsync matches to recognise the register
                                                // answer.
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
                                                // remoteAddress wins. Otherwise the address comes
                                                // from getLocalIpAddress here, while the
                                                // unregister-event path uses getIpAddress2.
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
                                                // Example: a state of 2 (established) starts the
                                                // plugin without HFAPRegister and shows green, and
                                                // -1 or 0 registers.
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

    /**
     * Scans every interface, including ones that are down, and returns the first non-loopback IPv4
     * address. It returns null when there is none or the scan throws.
     */
    private static String getLocalIpAddress() {
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            while (interfaces.hasMoreElements()) {
                NetworkInterface iface = interfaces.nextElement();
                Enumeration<InetAddress> addresses = iface.getInetAddresses();
                while (addresses.hasMoreElements()) {
                    InetAddress address = addresses.nextElement();
                    // IPv6 addresses are skipped, so an interface with only IPv6 contributes
                    // nothing.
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

  // Returns the first IPv4 address of an active interface, preferring any interface over eth0.
  private String getIpAddress2() {
    try {
      Enumeration<NetworkInterface> networkInterfaces = NetworkInterface.getNetworkInterfaces();
      String ip4addr = "";
      String ip4addrEth0 = "";
      while (networkInterfaces.hasMoreElements()) {
        NetworkInterface networkInterface = networkInterfaces.nextElement();
        if (!networkInterface.isLoopback() && networkInterface.isUp() && !networkInterface.isPointToPoint()) {
          Enumeration<InetAddress> inetAddresses = networkInterface.getInetAddresses();
          while (inetAddresses.hasMoreElements()) {
            InetAddress address = inetAddresses.nextElement();
            if (!(address instanceof Inet4Address)) {
              continue;
            }
            // Only the first IPv4 address of each interface is kept. A later eth0 address
            // overwrites an earlier one, and the scan stops at the first other interface that has
            // one.
            if (networkInterface.getName().equals("eth0")) {
              ip4addrEth0 = address.getHostAddress();
            } else {
              ip4addr = address.getHostAddress();
            }
            break;
          }
          if (!ip4addr.isEmpty()) {
            break;
          }
        }
      }

      boolean ok = !ip4addr.isEmpty();
      if (!ok) {
        ok = !ip4addrEth0.isEmpty();
        if (ok) {
          ip4addr = ip4addrEth0;
        }
      }
      if (!ok) {
        Log.e(TAG, "no ip4 address found!!! getIpAddress2");
      }
      return ip4addr;
    } catch (Throwable e) {
      Log.e(TAG, "handleGetNetworkAddress", e);
      return "";
    }
  }
  
  /**
   * trim removes whitespace, so "  " counts as blank.
   */
  private static boolean isNullOrBlank(String s) {
    return s == null || s.trim().equals("");
  }
  
  private String getIPFromSdpString(String sdp) {
    String remoteHost = "";
    String q = sdp + '\r';
    int firstC = q.indexOf("c=IN IP4 ");
    remoteHost = q.substring(firstC + 9, q.indexOf("\n",firstC)).trim();
    Log.i(TAG, "remoteHost from getPortFromSdpString:" + remoteHost);
    return remoteHost;
  }

  /**
   * Reads the host only for the log. The port is the text between "m=audio" and "RTP/AVP ".
   * Example: "m=audio 4000 RTP/AVP 0 8" gives 4000. Text that is not numeric leaves -1.
   */
  private int getPortFromSdpString(String sdp) {
    String remoteHost = "";
    int portNumber = -1;  // audio port, if it was found
    String q = sdp + '\r';
    int firstC = q.indexOf("c=IN IP4 ");
    remoteHost = q.substring(firstC + 9, q.indexOf("\r",firstC)).trim();
    Log.i(TAG, "remoteHost from getPortFromSdpString:" + remoteHost);
    // The cut starts 7 characters after "m=audio", which keeps the leading space, and trim drops
    // it before parsing.
    q = q.substring(q.indexOf("m=audio") + 7);
    String format = q.substring(0, q.indexOf("RTP/AVP ")).trim();
    try {
      portNumber = Integer.parseInt(format);
    } catch (NumberFormatException e) {
    }
    return portNumber;
  }

  
  

  
  /**
   * An empty callID leaves the key out, and AnswerCallAsync then fails at requireNonNull.
   */
  private JSONArray constructAnswerCallParameters(String callID) {
    JSONObject jsonObject = new JSONObject();
    JSONArray args = new JSONArray();
    try {
      jsonObject.put("gsSession", savedSessionID);
      jsonObject.put("deviceID", cnum);
      if (callID != null && !callID.isEmpty()) {
        jsonObject.put("callID", callID);
      }
      args.put(jsonObject);
    } catch (JSONException e) {
      e.printStackTrace();
    }
    return args;
  }

  /**
   * Sends AnswerCall with ssl=yes to the chosen server. Only the status of the answer is checked.
   */
  private void AnswerCallAsync(JSONArray parameters) {
    try {
      Map<String, Object> jsonObject = JsonUtils.jsonToMap(parameters.getJSONObject(0));
      Object sessionID = jsonObject.get("gsSession");
      Object callID = jsonObject.get("callID");
      Object deviceID = jsonObject.get("deviceID");
      Object svrSchema = null;
      Object svrAddress = "";
      Object svrPort = null;
      if (getLanReachable()) {
        svrSchema = getLanSvrSchema();
        svrAddress = getLanSvrAddress();
        svrPort = getLanSvrPort();
      }
      else if (getWanReachable()) {
        svrSchema = getWanSvrSchema();
        svrAddress = getWanSvrAddress();
        svrPort = getWanSvrPort();
      }
      HttpUrl httpUrl = new HttpUrl.Builder()
          .scheme(String.valueOf(svrSchema))
          .host(String.valueOf(svrAddress))
          .port(Integer.valueOf((String) (svrPort == null ? "8802" : svrPort)))
          .addPathSegment("cgi-bin")
          .addPathSegment("gadgetapi")
          .addQueryParameter("cmd", "AnswerCall")
          .addQueryParameter("deviceID", Objects.requireNonNull(deviceID).toString())
          .addQueryParameter("callID", Objects.requireNonNull(callID).toString())
          .addQueryParameter("gsSession", Objects.requireNonNull(sessionID).toString())
          .addQueryParameter("ssl", "yes")
          .build();

      Request request = new Request.Builder()
          .header("Connection", "close")
          .url(httpUrl)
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
                throw new IOException("Unexpected code " + response);
              }
            }
          }
        });
      } catch (Exception e) {
        Log.d(TAG, "AnswerCallAsync failed", e);
      }
  }

  /**
   * Drops parameters from the media type. Example: "application/json; charset=utf-8" gives
   * "application/json", and a missing type gives "".
   */
  private static String ctype(ResponseBody resp) {
    MediaType ctype = resp.contentType();
    return ctype == null ? "" : ctype.type() + "/" + ctype.subtype();
  }

    /**
     * One long poll on the event channel. The callback handles the answer and immediately enqueues
     * the next poll while the service runs and the channel is open, so there is one poll in flight
     * at a time. Every failure marks the channel stopped and schedules a reconnect.
     */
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
            // GetEvents is a path segment here, not a cmd query value as in the other requests.
            HttpUrl url = new HttpUrl.Builder().scheme(String.valueOf(svrSchema)).host(String.valueOf(svrAddress)).port(Integer.valueOf((String) (svrPort == null ? "8802" : svrPort))).addPathSegment("cgi-bin").addPathSegment("gadgetapi").addPathSegment("GetEvents").addQueryParameter("gsSession", Objects.requireNonNull(gsSession).toString()).addQueryParameter("deviceObject", Objects.requireNonNull(deviceObject).toString()).addQueryParameter("evttout", Objects.requireNonNull(evttout).toString()).build();
            Request request = new Request.Builder().header("Connection", "close").url(url).build();
            this.client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(okhttp3.Call call, IOException e) {
                    // Network failure: the channel is marked stopped and the first retry comes
                    // after 30 seconds.
                    isEventChannelStopped.set(true);
                    Log.e(TAG, "Get Events onFailure ", e);
                    performReconnectionOnResponseFailure();
                }

                @Override
                public void onResponse(okhttp3.Call call, Response response) {
                    try (ResponseBody responseBody = response.body()) {
                        // A non-success status retries every 5 seconds unless the service has been
                        // stopped.
                        if (!response.isSuccessful()) {
                            isEventChannelStopped.set(true);
                            if (!isStopped.get()) {
                                Log.e(TAG, "Get Events !response.isSuccessful() ");
                                performReconnection();
                                return;
                            }
                            Log.e(TAG, "Get Events !response.isSuccessful() but ForegroundService.isStopped will skip reconnection.. ");
                            return;
                        }
                        try {
                            Log.i(TAG, "Got Events onResponse");
                            String result = responseBody.string();
                            // An answer that arrives after a stop or channel failure is dropped
                            // without re-polling.
                            if (!isStopped.get() && !isEventChannelStopped.get() && response.isSuccessful()) {
                                // An empty body means no events arrived: poll again right away
                                if (result != null && result.isEmpty()) {
                                    try {
                                        GetEventsAsync(constructGetEventsParameters());
                                    } catch (Exception e) {
                                        isEventChannelStopped.set(true);
                                        Log.d(TAG, "GetEventsAsync1 failed", e);
                                        performReconnectionOnException();
                                    }
                                    return;
                                }
                                String ctval = ctype(responseBody);
                                Log.i(TAG, "Get Events Response ctype : " + ctval);
                                // The != checks compare references. ctype returns the literal ""
                                // for a missing type, so that case fails the check. An XML answer
                                // is handled as "not logged in" and retried every 10 seconds.
                                if (ctval != "" && ctval.contains("xml")) {
                                    Log.e(TAG, "Get Events Response ctype : " + ctval);
                                    Log.e(TAG, "Get Events NOT Logged in error");
                                    isEventChannelStopped.set(true);
                                    isLoggedOut.set(true);
                                    performReconnectionNotLoggedIn();
                                    return;
                                }
                                if (ctval != "" && ctval.contains("json")) {
                                    isLoggedOut.set(false);
                                    Log.i(TAG, "Parsing the get events response ");
                                    JSONObject obj = new JSONObject(result);
                                    // Throws when the response has no "error" field
                                    obj.getString("error");
                                    JSONArray events = obj.getJSONArray("events");
                                    // Events without type or jsonEvent are skipped. Others are
                                    // handled by type, and unknown types are ignored.
                                    for (int i = 0; i < events.length(); i++) {
                                        JSONObject eventObject = events.getJSONObject(i);
                                        Log.i(TAG, "jsonobject object: " + eventObject.toString());
                                        if (!eventObject.has("type")) {
                                            Log.w(TAG, "jsonobject object: " + eventObject.toString() + " has no type field will skip parsing");
                                            continue;
                                        }
                                        String type = eventObject.getString("type");
                                        if (!eventObject.has("jsonEvent")) {
                                            Log.w(TAG, "jsonobject object: " + eventObject.toString() + " has not jsonEvent field will skip parsing");
                                            continue;
                                        }
                                        String jsonEvent = eventObject.getString("jsonEvent");
                                        // Example: a delta containing "Call" or "call" sends
                                        // GetDeviceState with user as the device.
                                        if (type.equals("DevStateChange")) {
                                            try {
                                                String devStatString = new JSONObject(jsonEvent).getString("DevStateChange");
                                                Log.d(TAG, "DevState delta: " + devStatString);
                                                if (devStatString.toLowerCase().contains("call")) {
                                                    Log.d(TAG, "We have a call");
                                                    JSONObject devStateParams = new JSONObject();
                                                    devStateParams.put("device", user);
                                                    devStateParams.put("gsSession", savedSessionID);
                                                    Log.d(TAG, "Session id GetDeviceState set");
                                                    JSONArray devArray = new JSONArray();
                                                    devArray.put(devStateParams);
                                                    GetDeviceStateAsync(devArray);
                                                }
                                            } catch (Exception e) {
                                                Log.d(TAG, "GetEventsAsync2 failed", e);
                                                isEventChannelStopped.set(true);
                                                performReconnectionOnException();
                                            }
                                        }
                                        // status, refID and reqName are required. A missing one
                                        // throws into the catch below, which schedules a
                                        // reconnect, and the loop then goes on with the next
                                        // event.
                                        if (type.equals("AsyncMsg")) {
                                            try {
                                                JSONObject asyncObj = new JSONObject(jsonEvent).getJSONObject("AsyncMsg");
                                                String status = asyncObj.getString("status");
                                                String request_entity_id = asyncObj.getString("refID");
                                                String name = asyncObj.getString("reqName");
                                                boolean answerexists = asyncObj.has("answer");
                                                String warning = "";
                                                String ip = "";
                                                // answer is optional. When present, both ip and
                                                // warning are required, and without it warning stays
                                                // "", so none of the HFAPRegister cases match.
                                                if (answerexists) {
                                                    JSONObject answer = asyncObj.getJSONObject("answer");
                                                    ip = answer.getString("ip");
                                                    warning = answer.getString("warning");
                                                    Log.e(TAG, "HFAPRegister Response: " + status + " " + request_entity_id + " " + answer + " " + ip + " " + warning);
                                                }
                                                // A confirmed registration clears the stored port
                                                // and IP (-1 and "") and shows green.
                                                if (status.equals("success") && request_entity_id.equals("25") && name.equals("HFAPRegister") && warning.equals("Registered")) {
                                                    Log.e(TAG, "Setting registeredHfaPortInBackground to : -1");
                                                    Log.e(TAG, "Setting registeredHfaIPInBackground to empty");
                                                    pref = myForegroundContext.getSharedPreferences("com.torrovo.sme.myportaltogo", Context.MODE_MULTI_PROCESS);
                                                    SharedPreferences.Editor prefsEditor = pref.edit();
                                                    prefsEditor.putInt("registeredHfaPortInBackground", -1);
                                                    prefsEditor.putString("registeredHfaIPInBackground", "");
                                                    prefsEditor.commit();
                                                    drawGreenTelIconStatusBar();
                                                    continue;
                                                }
                                                // With the warning "Unknown" the port and IP are
                                                // taken from the sent SDP. Example: "m=audio 4000"
                                                // stores 4000.
                                                if (status.equals("success") && request_entity_id.equals("25") && name.equals("HFAPRegister") && warning.equals("Unknown")) {
                                                    Log.e(TAG, "Get registeredHfaPortInBackground from caps: " + capabilities);
                                                    int registeredHfaPortInBackground = getPortFromSdpString(capabilities);
                                                    String registerdHfaIpInBackground = getIPFromSdpString(capabilities);
                                                    pref = myForegroundContext.getSharedPreferences("com.torrovo.sme.myportaltogo", Context.MODE_MULTI_PROCESS);
                                                    SharedPreferences.Editor prefsEditor = pref.edit();
                                                    prefsEditor.putInt("registeredHfaPortInBackground", registeredHfaPortInBackground);
                                                    prefsEditor.putString("registeredHfaIPInBackground", registerdHfaIpInBackground);
                                                    prefsEditor.commit();
                                                    continue;
                                                }
                                                // Already registered: unregister with refID 26. The
                                                // success event for that unregister registers again.
                                                if (status.equals("success") && request_entity_id.equals("25") && name.equals("HFAPRegister") && warning.equals("Already Registered")) {
                                                    Log.e(TAG, "Got Already Registered from HFA");
                                                    Log.e(TAG, "Will Unregister and register");
                                                    JSONObject unregisterParams = new JSONObject();
                                                    unregisterParams.put("gsSession", savedSessionID);
                                                    if (!isNullOrBlank(voipHfaDevice)) {
                                                        unregisterParams.put("dev", voipHfaDevice);
                                                    } else {
                                                        unregisterParams.put("dev", cnum);
                                                    }
                                                    unregisterParams.put("refID", 26);
                                                    JSONArray unregisterArray = new JSONArray();
                                                    unregisterArray.put(unregisterParams);
                                                    HFAPUnRegisterAsync(unregisterArray);
                                                    continue;
                                                }
                                                // Unregister success clears the forced unregister
                                                // and registers again under the same Wi-Fi and
                                                // mobile rules that apply after login.
                                                if (status.equals("success") && request_entity_id.equals("26") && name.equals("HFAPUnregister")) {
                                                    Log.e(TAG, "Unregistering HFA client was successfull");
                                                    Log.e(TAG, "Will HFA register");
                                                    Log.e(TAG, "Setting forceHFAUnregisterOnNextLogin to false from HFAUnregister response!");
                                                    forceHFAUnregisterOnNextLogin.set(false);
                                                    if (voipHfaEnabled) {
                                                        Log.i(TAG, "HFA VoIP enabled - mobile connection: " + ConnectionReceiver.isConnectedMobile(myForegroundContext));
                                                        Log.i(TAG, "HFA VoIP enabled - wifi connection: " + ConnectionReceiver.isConnectedWifi(myForegroundContext));
                                                        // Example: WAN over Wi-Fi without HFA-at-home
                                                        // support fails here and logs. WAN over mobile
                                                        // without cellular permission fails the next check
                                                        // and logs.
                                                        if (isHfaAtHomeSupported || !ConnectionReceiver.isConnectedWifi(myForegroundContext) || !isWanActive) {
                                                            if (isHfaAtHomeCellAllowed || !isWanActive || !ConnectionReceiver.isConnectedMobile(myForegroundContext)) {
                                                                JSONObject registerParams = new JSONObject();
                                                                registerParams.put("gsSession", savedSessionID);
                                                                if (!isNullOrBlank(voipHfaDevice)) {
                                                                    registerParams.put("dev", voipHfaDevice);
                                                                } else {
                                                                    registerParams.put("dev", cnum);
                                                                }
                                                                registerParams.put("refID", 25);
                                                                if (isWanActive) {
                                                                    registerParams.put("remote", "yes");
                                                                    Log.i(TAG, "HFA VoIP WAN active");
                                                                } else {
                                                                    registerParams.put("remote", "no");
                                                                    Log.i(TAG, "HFA VoIP WAN inactive");
                                                                }
                                                                myHfaPlugin = new OssoHfaPlugin();
                                                                String localAddress;
                                                                if (remoteAddress == null) {
                                                                    Log.i(TAG, "HFA Voip remoteAddress null");
                                                                    localAddress = getIpAddress2();
                                                                } else {
                                                                    Log.i(TAG, "HFA Voip remoteAddress:" + remoteAddress.toString());
                                                                    localAddress = remoteAddress.toString();
                                                                }
                                                                capabilities = myHfaPlugin.handleGetCapabilities2(localAddress, isWanActive, myForegroundContext);
                                                                Log.i(TAG, "----------------------------------------");
                                                                Log.i(TAG, "\n" + capabilities);
                                                                Log.i(TAG, "----------------------------------------");
                                                                registerParams.put("cap", capabilities);
                                                                JSONArray registerArray = new JSONArray();
                                                                registerArray.put(registerParams);
                                                                Log.i(TAG, "-----HFAPLUGIN DEVSTATE-------\n");
                                                                Log.i(TAG, " " + ((int) hfapluginDevState));
                                                                Log.i(TAG, "-----HFAPLUGIN DEVSTATE-------");
                                                                // As after login, a state other than -1 or 0 skips
                                                                // registration. Here the plugin is not started
                                                                // either.
                                                                if (((int) hfapluginDevState) != -1 && ((int) hfapluginDevState) != 0) {
                                                                    drawGreenTelIconStatusBar();
                                                                    Log.e(TAG, "-----NOT calling HFAPRegister! hfapluginDevState is not idle------");
                                                                } else {
                                                                    Log.i(TAG, "Calling HFAPRegister DEVSTATE_IDLE");
                                                                    Thread.sleep(500L);
                                                                    HFAPRegisterAsync(registerArray);
                                                                }
                                                                continue;
                                                            }
                                                            Log.i(TAG, "HFA Voip enabled, mobile connection but isHfaAtHomeCellAllowed is disabled ");
                                                            continue;
                                                        }
                                                        Log.i(TAG, "HFA VoIP enabled,wifi connection but use remote Wifi networks is disabled");
                                                        continue;
                                                    }
                                                }
                                            } catch (Exception e) {
                                                Log.d(TAG, "GetEventsAsync Parsing HFAPRegister response failed", e);
                                                isEventChannelStopped.set(true);
                                                performReconnectionOnException();
                                            }
                                        }
                                    }
                                }
                                // Poll for the next batch of events
                                try {
                                    // Enqueues the next poll after all events of this answer,
                                    // including non-JSON answers that matched neither branch.
                                    GetEventsAsync(constructGetEventsParameters());
                                } catch (Exception e) {
                                    Log.d(TAG, "GetEventsAsync3 failed", e);
                                    isEventChannelStopped.set(true);
                                    performReconnectionOnException();
                                }
                                return;
                            }
                            // Stopped service or closed channel: no new poll is enqueued, so the
                            // loop ends here.
                            Log.w(TAG, "Got  an getEventsResponse after stopping or event channel had already stopped ");
                            Log.w(TAG, "returning");
                            return;
                        } catch (Exception e) {
                            // Reading the body or parsing the JSON failed: the channel is marked
                            // stopped and a reconnect is scheduled.
                            Log.d(TAG, "GetEventsAsync4 failed", e);
                            isEventChannelStopped.set(true);
                            performReconnectionOnException();
                        }
                    } catch (Exception e) {
                        Log.d(TAG, "GetEventsAsync5 failed", e);
                        isEventChannelStopped.set(true);
                        performReconnectionOnException();
                    }
                }
            });
        } catch (Exception e) {
            isEventChannelStopped.set(true);
            Log.d(TAG, "GetEventsAsync failed", e);
            performReconnectionOnException();
        }
    }

  /**
   * Works on the text of the flags. Example: "Incoming" with state "Ringing" and no "Campon"
   * matches.
   */
  private boolean isIncomingRingingCall(Call call) {
    return (
      call.getFlags().toString().contains("Incoming") &&
      call.getState().equals("Ringing") &&
      !call.getFlags().toString().contains("Campon")
    );
  }

  /**
   * Needs "Incoming", "Campon" and "Queued" in the flags and state "Ringing".
   */
  private boolean isIncomingRingingCamponCall(Call call) {
    return (
      call.getFlags().toString().contains("Incoming") &&
      call.getState().equals("Ringing") &&
      call.getFlags().toString().contains("Campon") &&
      call.getFlags().toString().contains("Queued")
    );
  }

  /**
   * Creates the high-importance incoming-call channel once, and only on API 29 and later.
   */
  public void setNotificationChannel() {
    if (isRunningOnAndroid10()) {
      NotificationManager notificationManager = (NotificationManager) getSystemService(
        Context.NOTIFICATION_SERVICE
      );
      if (notificationManager != null) {
        if (
          notificationManager.getNotificationChannel(
            INCOMING_CALLS_CHANNEL_ID
          ) ==
          null
        ) {
          NotificationChannel channel = new NotificationChannel(
            INCOMING_CALLS_CHANNEL_ID,
            INCOMING_CALLS_CHANNEL_NAME,
            NotificationManager.IMPORTANCE_HIGH
          );
          channel.setImportance(NotificationManager.IMPORTANCE_HIGH);
          channel.setLightColor(Color.BLUE);
          channel.setLockscreenVisibility(
            Notification.VISIBILITY_PUBLIC
          );
          notificationManager.createNotificationChannel(channel);
        }
        notificationManager
          .getNotificationChannel(INCOMING_CALLS_CHANNEL_ID)
          .setImportance(NotificationManager.IMPORTANCE_HIGH);
      }
    }
  }

  /**
   * True on API 29 and every later version, not only on 10.
   */
  public static boolean isRunningOnAndroid10() {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q; // Build.VERSION_CODES.Q = 29
  }

  /**
   * Posts with the shared tag and ID, so a new call notification replaces the previous one.
   */
  public void notifyIncomingCall(
    NotificationCompat.Builder builder
  ) {
    if (isRunningOnAndroid10()) {
      NotificationManager notificationManager = (NotificationManager) getSystemService(
        Context.NOTIFICATION_SERVICE
      );
      if (notificationManager != null) {
        notificationManager.notify(
          incoming_call_notification_tag,
          notify_call_id,
          builder.build()
        );

        Log.i(TAG, "Notification posted for android 10....");
      }
    }
  }

  /**
   * Builds the incoming-call notification with a localized title, a full-screen intent and one
   * "handle call" action. The action's intent is the same launch intent used for the content
   * intent.
   */
  private NotificationCompat.Builder createNotificationBuilder(
    Bundle extras,
    PendingIntent pendingHandleIntent,
    Call ringingCall,
    Intent intent
  ) {

    String notificationCallerInfo = "";

    String incoming_string = "Incoming call";
    String unknown_string = "Unknown";

    int notify_icon = getResources()
      .getIdentifier(
        "ic_phone_grey600_32dp",
        "drawable",
        getPackageName()
      );
    String lang = getLanguage();
    switch (lang) {
      case German:
        incoming_string = "Kommender Anruf";
        unknown_string = "Unbekannt";
        break;
      case Dutch:
        incoming_string = "Inkomend gesprek";
        unknown_string = "Onbekend";
        break;
      case French:
        incoming_string = "Appel entrant";
        unknown_string = "Inconnu";
        break;
      case Spanish:
        incoming_string = " Llamada entrante";
        unknown_string = "Desconocido";
        break;
    }

    // Example: calling name "Reception" and number "201" give "Incoming call: Reception 201". With
    // both blank the title becomes "Incoming call: Unknown".
    if (
      isNullOrBlank(ringingCall.getCallingName()) &&
      isNullOrBlank(ringingCall.getCalling())
    ) {
      notificationCallerInfo =
        incoming_string + ": " + unknown_string;
    } else {
      notificationCallerInfo =
        incoming_string +
        ": " +
        ringingCall.getCallingName() +
        " " +
        ringingCall.getCalling();
    }
    // setOngoing keeps the notification from being swiped away, and it is removed by
    // cancelIncomingCallNotification.
    NotificationCompat.Builder builder = new NotificationCompat.Builder(
      this,
      INCOMING_CALLS_CHANNEL_ID
    )
      .setSmallIcon(notify_icon)
      .setContentIntent(pendingHandleIntent)
      .setExtras(extras)
      .setOngoing(true)
      .setDefaults(Notification.DEFAULT_ALL)
      .setAutoCancel(true)
      .setContentTitle(notificationCallerInfo);

    // The same PendingIntent serves as the full-screen intent, so a locked device shows the launch
    // activity directly.
    builder.setFullScreenIntent(pendingHandleIntent, true);
    builder.setPriority(NotificationCompat.PRIORITY_MAX);
    builder.setCategory(NotificationCompat.CATEGORY_CALL);

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      builder.setGroup(
        "com.torrovo.sme.myportaltogo.INCOMING_CALLS_GROUP"
      );
    }

    String action_handle_call_str = "handle call";
    switch (lang) {
      case German:
        action_handle_call_str = "Anruf bearbeiten";
        break;
      case Dutch:
        action_handle_call_str = "oproep afhandelen";
        break;
      case French:
        action_handle_call_str = "gérer l'appel";
        break;
      case Spanish:
        action_handle_call_str = "manejar llamada";
        break;
    }

    // getServiceNotificationAction sets the action and extras on the passed intent, which is the
    // same object behind pendingHandleIntent.
    NotificationCompat.Action action_handle_call =
      getServiceNotificationAction(
        this,
        action_handle_call_id,
        ACTION_HANDLE_CALL,
        notify_icon,
        action_handle_call_str,
        extras,
        intent
      );

    builder.addAction(action_handle_call);
    return builder;
  }

  /**
   * FLAG_UPDATE_CURRENT replaces the extras of a PendingIntent with the same request code, and
   * FLAG_IMMUTABLE is required from Android 12.
   */
  private PendingIntent createPendingIntent(
    Intent intent,
    int requestCodePendingIntent
  ) {
    return PendingIntent.getActivity(
      this,
      requestCodePendingIntent,
      intent,
      PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
    );
  }

  /**
   * The app's launch intent with the package cleared, started as a new task.
   */
  private Intent createIntent() {
    return getPackageManager()
      .getLaunchIntentForPackage(getPackageName())
      .setPackage(null)
      .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
  }

  /**
   * With two calls the second call's reference is used, with one the ringing call's. Any other
   * count gives an empty bundle, and onStartCommand then finds no getCallIDRef.
   */
  private Bundle createBundle(
    List<Call> myCalls,
    Call ringingCall
  ) {
    Bundle extras = new Bundle();
    if (myCalls.size() == 2) {
      Call camponCall = myCalls.get(1);
      Log.i(
        TAG,
        "Found getCallIDRef for Incoming campon ringing call : " +
        camponCall.getCallIDRef()
      );
      extras.putString("getCallIDRef", camponCall.getCallIDRef());
    } else if (myCalls.size() == 1) {
      Log.i(
        TAG,
        "Found getCallIDRef for Incoming ringing call : " +
        ringingCall.getCallIDRef()
      );
      extras.putString("getCallIDRef", ringingCall.getCallIDRef());
    }
    return extras;
  }

  /**
   * Asks the server for the user's calls and drives the ringtone, call state and incoming-call
   * notification from the answer.
   */
  private void GetDeviceStateAsync(JSONArray deviceStateParams) {
    try {
      JSONObject jGetDeviceState = deviceStateParams
        .getJSONObject(0);

      Map<String, Object> deviceMap = JsonUtils.jsonToMap(
        jGetDeviceState
      );
      Object gsSession = deviceMap.get("gsSession");
      Object device = deviceMap.get("device");

      Object svrSchema = null;
      Object svrAddress = "";
      Object svrPort = null;
      // Always sent as hfa_reg=true.
      String tmpHFARegisterValue = "true";

      if (getLanReachable()) {
        svrSchema = getLanSvrSchema();
        svrAddress = getLanSvrAddress();
        svrPort = getLanSvrPort();
      } else if (getWanReachable()) {
        svrSchema = getWanSvrSchema();
        svrAddress = getWanSvrAddress();
        svrPort = getWanSvrPort();
      }

      if (svrPort == null) {
        svrPort = "8802";
      }

      HttpUrl url = new HttpUrl.Builder()
        .scheme(String.valueOf(svrSchema))
        .host(String.valueOf(svrAddress))
        .port(Integer.valueOf((String) svrPort))
        .addPathSegment("cgi-bin")
        .addPathSegment("gadgetapi")
        .addQueryParameter("cmd", "GetDeviceState")
        .addQueryParameter(
          "device",
          Objects.requireNonNull(device).toString()
        )
        .addQueryParameter(
          "gsSession",
          Objects.requireNonNull(gsSession).toString()
        )
        .addQueryParameter("hfa_reg", tmpHFARegisterValue)
        .build();

      Request request = new Request.Builder()
        .header("Connection", "close")
        .url(url)
        .build();

      this.client
        .newCall(request)
        .enqueue(
          new Callback() {
            @Override
            public void onFailure(
              okhttp3.Call call,
              IOException e
            ) {
              Log.d(TAG, "GetDeviceState onFailure");
              e.printStackTrace();
            }

            @Override
            public void onResponse(
              okhttp3.Call call,
              Response response
            ) throws IOException {
              try (ResponseBody responseBody = response.body()) {
                if (!response.isSuccessful()) {
                  throw new IOException(
                    "Unexpected code " + response
                  );
                }
                String answerGetDeviceState = responseBody
                  .string();
                // A NOT_LOGGED_IN answer is only logged and changes no state.
                if (
                  answerGetDeviceState.contains(
                    "NOT_LOGGED_IN"
                  )
                ) {
                  Log.e(
                    TAG,
                    "error in GetDeviceStateAnswer returned NOT_LOGGED_IN"
                  );
                  return;
                }
                List<GetDeviceStateAnswerXml> deviceAnswer = GetDeviceStateAnswerProvider.parse(
                  answerGetDeviceState
                );
                if (
                  deviceAnswer != null &&
                  deviceAnswer.size() >= 1
                ) {
                  GetDeviceStateAnswerXml deviceStateAnswer = deviceAnswer.get(
                    0
                  );
                  List<Call> myCalls = deviceStateAnswer.getCalls();
                  Log.d(
                    TAG,
                    "GetDeviceState found :" +
                    myCalls.size() +
                    " calls"
                  );
                  // No calls: the ringtone is stopped. On API 29 and later the call state returns
                  // to IDLE, sounds are recreated and the call notification is removed.
                  if (myCalls.size() == 0) {
                    if (myHfaPlugin != null) {
                      myHfaPlugin.stopPlayer(
                        myForegroundContext
                      );
                    }
                    if (isRunningOnAndroid10()) {
                      if (
                        myHfaPlugin !=
                        null &&
                        myHfaPlugin.voipAudioManager !=
                        null
                      ) {
                        Log.i(
                          TAG,
                          "Setting call state to IDLE android 10"
                        );
                        myHfaPlugin.voipAudioManager.setCallState(
                          VoipAudioManager.CallState.IDLE,
                          isSilentRingingActive
                        );
                      }
                      if (myHfaPlugin != null) {
                        Log.i(
                          TAG,
                          "Stopping ringtone player from GetDeviceState calls.size()==0"
                        );
                        myHfaPlugin.stopPlayer(
                          myForegroundContext
                        );
                        Log.e(
                          TAG,
                          "Calling voipAudioManager createSounds"
                        );
                        if (
                          myHfaPlugin.voipAudioManager !=
                          null
                        ) myHfaPlugin.voipAudioManager.createSounds();
                      }
                      Log.i(
                        TAG,
                        "Canceling incoming call notification in  GetDeviceStateAsync callsize 0 for android 10...."
                      );
                      cancelIncomingCallNotification();
                    }

                    return;
                  }
                  // The ringing branch does not return, so with two calls each one that matches
                  // can raise the UI.
                  for (Call ringingCall : myCalls) {
                    if (ringingCall != null) {
                      Log.d(
                        TAG,
                        "Call:" +
                        ringingCall.toString()
                      );

                      // A single plain incoming ringing call, or a queued camp-on call while
                      // another exists, raises the UI unless silent ringing is on.
                      if (
                        (isIncomingRingingCall(
                          ringingCall
                        ) &&
                          myCalls.size() == 1 &&
                          !isSilentRingingActive) ||
                        (isIncomingRingingCamponCall(
                          ringingCall
                        ) &&
                          myCalls.size() == 2 &&
                          !isSilentRingingActive)
                      ) {
                        // Mobile data with mobility on and VoIP off leaves the call to the
                        // mobility path, and the method returns.
                        if (
                          ConnectionReceiver.isConnectedMobile(
                            myForegroundContext
                          ) &&
                          mobility &&
                          !voipHfaEnabled
                        ) {
                          Log.i(
                            TAG,
                            "Will not bring to app to foregreground because isConnectedMobile, voip is disabled and mobility is true"
                          );
                          return;
                        }

                        Log.i(
                          TAG,
                          "Checking keyguard manager"
                        );
                        KeyguardManager keyguardManager = (KeyguardManager) myForegroundContext.getSystemService(
                          Context.KEYGUARD_SERVICE
                        );
                        Log.i(
                          TAG,
                          "Keyguard Details:"
                        );
                        if (keyguardManager != null) {
                          Log.i(
                            TAG,
                            "Keyguard isKeyguardLocked:" +
                            keyguardManager.isKeyguardLocked()
                          );
                          Log.i(
                            TAG,
                            "Keyguard isDeviceLocked:" +
                            keyguardManager.isDeviceLocked()
                          );
                          Log.i(
                            TAG,
                            "Keyguard isDeviceSecure:" +
                            keyguardManager.isDeviceSecure()
                          );
                          Log.i(
                            TAG,
                            "Keyguard isKeyguardSecure:" +
                            keyguardManager.isKeyguardSecure()
                          );
                        }
                        Log.i(
                          TAG,
                          "Disable keyguard"
                        );
                        // Disables the keyguard through the deprecated KeyguardLock API before
                        // showing the call.
                        keyguardManager =
                          (KeyguardManager) myForegroundContext.getSystemService(
                            Context.KEYGUARD_SERVICE
                          );
                        if (keyguardManager != null) {
                          KeyguardManager.KeyguardLock keyguardLock = keyguardManager.newKeyguardLock(
                            "abc"
                          );
                          keyguardLock.disableKeyguard();
                        }
                        PowerManager pm = null;
                        PowerManager.WakeLock wl = null;

                        pm =
                          (PowerManager) myForegroundContext.getSystemService(
                            Context.POWER_SERVICE
                          );
                        // The wake lock is used only before API 29. Its 5-second timeout releases
                        // it even if the later release does not run.
                        if (pm != null) {
                          if (
                            !isRunningOnAndroid10()
                          ) {
                            wl =
                              pm.newWakeLock(
                                PowerManager.SCREEN_BRIGHT_WAKE_LOCK |
                                PowerManager.FULL_WAKE_LOCK |
                                PowerManager.ACQUIRE_CAUSES_WAKEUP,
                                ForegroundService.class.getName() +
                                ":"
                              );
                            Log.i(
                              TAG,
                              "Acquiring power manager wakelock for 5 seconds"
                            );
                            wl.acquire(5000);
                          } else {
                            Log.i(
                              TAG,
                              "Not Acquiring a wakelock android 10 "
                            );
                          }
                        }
                        Log.i(
                          TAG,
                          "Current version is : " +
                          ForegroundService.currentVersion()
                        );

                        // API 29 and later post a notification. Older versions start the activity
                        // directly.
                        if (
                          ForegroundService.isRunningOnAndroid10()
                        ) {
                          Log.i(
                            TAG,
                            "Will create notification for android 10...."
                          );

                          try {
                            // The ringtone starts only for a single call. A second call relies on
                            // the notification's sound.
                            if (myCalls.size() > 1) {
                              Log.e(
                                TAG,
                                "Not starting ringtone for second call.The sound notification is enough...."
                              );
                            } else {
                              if (
                                myHfaPlugin !=
                                null &&
                                myHfaPlugin.voipAudioManager !=
                                null
                              ) {
                                Log.i(
                                  TAG,
                                  "Setting call state to RINGING android 10"
                                );
                                myHfaPlugin.voipAudioManager.setCallState(
                                  VoipAudioManager.CallState.RINGING,
                                  isSilentRingingActive
                                );
                              }
                            }
                            if (
                              myHfaPlugin !=
                              null &&
                              myHfaPlugin.voipAudioManager !=
                              null
                            ) {
                              if (
                                myHfaPlugin.voipAudioManager.getBluetoothMode() ==
                                VoipAudioManager.BluetoothMode.AUTOMATIC &&
                                !myHfaPlugin.voipAudioManager.getForceLoudspeakerRinger()
                              ) {
                                Log.e(
                                  TAG,
                                  "VoipAudioManager automatic mode and not forceloudspeakerRinger"
                                );
                                Log.e(
                                  TAG,
                                  "Checking BluetoothHeadsetDevice"
                                );
                              }
                            }

                            Log.i(
                              TAG,
                              "Setting notification channel for android 10...."
                            );
                            setNotificationChannel();
                            Log.i(
                              TAG,
                              "Creating intents for android 10...."
                            );
                            Intent launchActivity = createIntent();
                            // The low 28 bits of the clock give a non-negative request code that
                            // differs per call.
                            int requestCodePendingIntent =
                              (int) (System.currentTimeMillis() &
                              0xfffffff);
                            Bundle extras = createBundle(
                              myCalls,
                              ringingCall
                            );
                            PendingIntent pendingHandleIntent = createPendingIntent(
                              launchActivity,
                              requestCodePendingIntent
                            );
                            NotificationCompat.Builder builder = createNotificationBuilder(
                              extras,
                              pendingHandleIntent,
                              ringingCall,
                              launchActivity
                            );
                            Log.i(
                              TAG,
                              "Posting notification for android 10...."
                            );
                            notifyIncomingCall(builder);
                          } catch (Exception e) {
                            Log.e(
                              TAG,
                              "Exception in creating notification for android 10",
                              e
                            );
                            Log.i(
                              TAG,
                              "Possible null object reference in setCallState"
                            );
                          }
                        } else {
                          // Starts the activity through an explicit component, then releases the
                          // wake lock taken above.
                          Log.i(
                            TAG,
                            "Bringing app to foregreground legacy...."
                          );
                          Log.i(
                            TAG,
                            "constructing intent"
                          );
                          Intent launchIntent = new Intent(
                            "intent.myportal.bringtoforeground"
                          );
                          launchIntent.addCategory(
                            Intent.CATEGORY_LAUNCHER
                          );
                          launchIntent.setComponent(
                            new ComponentName(
                              "com.torrovo.sme.myportaltogo",
                              myPortalMobile.class.getName()
                            )
                          );
                          launchIntent.setFlags(
                            Intent.FLAG_ACTIVITY_NEW_TASK |
                            Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
                          );
                          Log.i(
                            TAG,
                            "starting activity"
                          );
                          startActivity(launchIntent);
                          if (pm != null && wl != null) {
                            Log.i(
                              TAG,
                              "Releasing  power manager wakelock"
                            );
                            wl.release();
                          }
                        }
                      } else if (
                        ringingCall
                          .getFlags()
                          .toString()
                          .contains("Incoming") &&
                        ringingCall
                          .getState()
                          .equals("Established") &&
                        myCalls.size() == 1
                      ) {
                        // An established single incoming call stops the ringtone, removes the call
                        // notification on API 29 and later, and ends the handling.
                        Log.i(
                          TAG,
                          "established call stop the ringtone player"
                        );
                        if (myHfaPlugin != null) {
                          myHfaPlugin.stopPlayer(
                            myForegroundContext
                          );
                        }
                        if (
                          ForegroundService.isRunningOnAndroid10()
                        ) {
                          Log.i(
                            TAG,
                            "Canceling incoming call notification in GetDeviceStateAsync Established for android 10...."
                          );
                          cancelIncomingCallNotification();
                        }
                        return;
                      } else {
                        Log.i(
                          TAG,
                          "Will not bring to app to foregreground because isSilentRingingActive is true"
                        );
                      }
                    }
                  }
                } else {
                  Log.e(
                    TAG,
                    "error in GetDeviceStateAnswerProvider returned empty arrayList"
                  );
                }
              }
            }
          }
        );
    } catch (Exception e) {
      Log.d(TAG, "GetDeviceStateAsync Async failed", e);
    }
  }

  /**
   * Uses the same tag and ID as notifyIncomingCall.
   */
  private void cancelIncomingCallNotification() {
    NotificationManager notificationManager = (NotificationManager) getSystemService(
      Context.NOTIFICATION_SERVICE
    );
    if (notificationManager != null)
      notificationManager.cancel(
        incoming_call_notification_tag,
        notify_call_id
      );
  }

  /**
   * Wraps the first SDP entry with the session and the device, falling back to cnum, for
   * handlePayloadAsync.
   */
  private JSONArray constructHandlePayloadParameters(
    JSONArray sdpParams
  ) {
    JSONObject jHandleRequest = new JSONObject();
    JSONArray jHandleMessages = new JSONArray();

    try {
      jHandleRequest.put("gsSession", this.savedSessionID);
      if (!isNullOrBlank(voipHfaDevice)) {
        jHandleRequest.put("device", this.voipHfaDevice);
      } else {
        jHandleRequest.put("device", this.cnum);
      }
      jHandleRequest.put("sdp", sdpParams.get(0));
      jHandleMessages.put(jHandleRequest);
    } catch (JSONException e) {
      e.printStackTrace();
    }

    return jHandleMessages;
  }

    /**
     * Sends HFAPHandlePayload with refID 19 and ssl=yes. Only the status of the answer is checked.
     */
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
            // The default only matters when no server was chosen, and then the "null" scheme
            // already rejects the URL.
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

    /**
     * Session and device for HFAPStopPayload, with the same device fallback to cnum.
     */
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

    /**
     * Sends HFAPStopPayload with refID 19 and ssl=yes. Only the status of the answer is checked.
     */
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
        // The regex keeps "major.minor". Example: "4.4.2" gives 4.4, shown as "Kit Kat". "13" has
        // no dot, is parsed whole as 13.0 and shown as "13".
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

    /**
     * actionTitle is used as the action's icon ID. The passed intent is changed in place, so its
     * action and extras stay set on that object.
     */
    private static NotificationCompat.Action getServiceNotificationAction(Context appContext, int notificationID, String actionName, int actionTitle, String actionText, Bundle extras, Intent dstIntent) {
        NotificationCompat.Action action;
        int flags = PendingIntent.FLAG_UPDATE_CURRENT
                | PendingIntent.FLAG_IMMUTABLE;

        // PendingIntent.getActivity with the fixed request code and FLAG_UPDATE_CURRENT replaces
        // the extras of an earlier action intent.
        dstIntent.setAction(actionName);
        dstIntent.putExtras(extras);
        PendingIntent pIntent = PendingIntent.getActivity(appContext, notificationID, dstIntent, flags);
        action = new NotificationCompat.Action(actionTitle, actionText, pIntent);

        return action;
    }

    /**
     * Prints headers and body to standard output. string() consumes the body, so it cannot be read
     * again.
     */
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
        // getMyMemoryState fills in the importance of this process. Foreground or visible gives
        // true, otherwise the result depends on whether the keyguard restricts input.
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

    /**
     * Looks only at the first running process in the list and compares its name with the app
     * package.
     */
    private boolean applicationInForeground() {
        ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> services;
        if (activityManager != null) {
            services = activityManager.getRunningAppProcesses();
        } else {
            services = null;
        }
        // requireNonNull throws when the activity manager is missing.
        ActivityManager.RunningAppProcessInfo runningProcessInfo = Objects.requireNonNull(services).get(0);
        boolean isActivityFound = runningProcessInfo.processName.equalsIgnoreCase("com.torrovo.sme.myportaltogo");
        return isActivityFound;
    }

    /**
     * Builds with Notification.Builder.build, which getActivityNotification uses.
     */
    @SuppressLint("NewApi")
    public static Notification buildForegroundNotification(Notification.Builder b) {
        return (b.build());
    }

    /**
     * Same as above through the deprecated getNotification.
     */
    @SuppressWarnings("deprecation")
    @SuppressLint("NewApi")
    public static Notification buildForegroundNotificationCompat(Notification.Builder b) {
        return (b.getNotification());
    }

    /**
     * No initial result. Callers of the base class get null.
     */
    @Override
    protected JSONObject initialiseLatestResult() {
        Log.d(TAG, "Foreground Service initialiseLatestResult called");
        return null;
    }

    /**
     * Timer changes in the base class need no action here.
     */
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

    /**
     * Marks the service stopped and removed, shuts the plugin payload and profile, and with a
     * session sends unregister (refID 99), EventStop (refID 109) and Logout. It then removes the
     * status notification and stops itself.
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        Log.i(TAG, "Foreground Service onTaskRemoved called");
        isStopped.set(true);
        onTaskRemoved.set(true);
        executedDoWork.set(false);
        Log.i(TAG, "Foreground Service onTaskRemoved myHfaPlugin : " + myHfaPlugin);
        if(myHfaPlugin != null) {
            Log.v(TAG, "Foreground Service onTaskRemoved Calling stopPayload(true,null) from onDestroy");
            myHfaPlugin.stopPayload(true, null);
            Log.v(TAG, "Foreground Service onTaskRemoved Calling  setProfile(null,null)from onDestroy");
            myHfaPlugin.setProfile(null, null);
        }
        try {
            JSONObject evenstOptions = new JSONObject();
            JSONObject options = new JSONObject();
            // Without a session nothing is sent, since every request needs gsSession.
            if (this.savedSessionID != null) {
                options.put("gsSession", this.savedSessionID);
                Log.w(TAG, "Will Unregister from onTaskRemoved since we have a savedSessionID");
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
                HFAPUnRegisterAsync(arr);
                // The sleeps space out when the requests are enqueued on this thread and do not
                // wait for their answers.
                Thread.sleep(50);
                evenstOptions.put("gsSession", this.savedSessionID);
                evenstOptions.put("device", this.cnum);
                evenstOptions.put("filter", "EVM,VMS,PRESENCE,DIALPARAM,CRE,DEVSTATE,JOURNAL,PHBOOK,USERCONF,ASYNCMSG,HOOKSTATE");
                evenstOptions.put("refID", 109);
                JSONArray arrOptions = new JSONArray();
                arrOptions.put(evenstOptions);
                Log.w(TAG, "Will EventStop from onTaskRemoved since we have a savedSessionID");
                EventStopAsync(arrOptions);
                Thread.sleep(300);
                Log.w(TAG, "Will Logout from onTaskRemoved since we have a savedSessionID");
                LogoutAsync(constructLogoutParameters());
                Log.w(TAG, "Will remove stale notification");
                SmartUtilsPlugin.RemoveNotificationFromBackgroundService(myForegroundContext);
            } else {
                Log.e(TAG, "Foreground Service onTaskRemoved HFAPUnRegisterAsync,EventStop,Logoff cannot be called because savedSessionID is null");
            }
        } catch (Exception e) {
            Log.e(TAG, "Exception on task removed with network requests: " + e);
            e.printStackTrace();
        }
        // stopSelf comes last, after the requests have been enqueued.
        super.onTaskRemoved(rootIntent);
        stopSelf();
    }

    /**
     * getSystemService may return null, in which case getAdapter throws.
     */
    public BluetoothAdapter getBluetoothAdapter() {
        Log.e(TAG, "getBluetoothAdapter getAdapter");
        final BluetoothManager bluetoothManager = (BluetoothManager) myForegroundContext.getSystemService(Context.BLUETOOTH_SERVICE);
        return bluetoothManager.getAdapter();
    }


    @Override
    public void onDestroy() {

        Log.i(TAG, "Foreground Service destroying");
        Log.d(TAG, "onDestroy setting isStopped = true for foreground service");

        // Marks the service stopped and resets doWork before releasing resources, so callbacks
        // still in flight stop polling and registering.
        try {
            isStopped.set(true);
            executedDoWork.set(false);
            if(myHfaPlugin != null) {
                if (myHfaPlugin.voipAudioManager != null) {
                    // The audio manager is closed and dropped only in automatic Bluetooth mode
                    // without a forced loudspeaker ringer on API 29 and later. Otherwise it stays
                    // attached to the plugin.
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
            // The static flag lets a later login register the receiver again.
            if (isBroadcastReceiverRegistered) {
                unRegisterBroadcastReceiver();
            }

            // true removes the service notification along with leaving the foreground state.
            stopForeground(true);
            if (isRunningOnAndroid10()) {

                // Sent on API 29 and later after the call notification has been cancelled.
                final Intent i = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);

                myForegroundContext.sendBroadcast(i);
            }
        } catch (Exception e) {
            Log.i(TAG, "Exception on destroy: " + e);
        }
        super.onDestroy();
    }
}
