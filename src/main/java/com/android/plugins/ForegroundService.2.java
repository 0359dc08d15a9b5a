package com.android.plugins;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.util.Log;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;
import org.json.JSONObject;

/**
 * Foreground variant of BackgroundService. Its config and context are static, so every instance
 * reads and replaces the same stored config. The connection and feature fields are per instance
 * and only change through setConfig.
 */
public class ForegroundService extends BackgroundService {
    public static final String TAG;
    public static Context myForegroundContext;
    public static int notifId;
    private static JSONObject storedConfig;
    public static AtomicBoolean isStopped;
    public static AtomicBoolean forceHFAUnregisterOnNextLogin;
    private static String language;

    private SharedPreferences pref;

    private String cnum = null;
    private String user = null;
    private String password = null;

    private String voipHfaDevice = null;
    private boolean voipHfaEnabled = false;
    private boolean mobility = false;

    private Object wansvrSchema = null; 
    private Object wansvrAddress = null;
    private Object wansvrPort = null;
    private boolean wansvrActive = false;

    private Object lansvrSchema = null;
    private Object lansvrAddress = null;
    private Object lansvrPort = null;
    private boolean lansvrActive = false;

    private boolean isWanActive = false;
    private Object remoteAddress = null;

    private boolean isHfaAtHomeSupported = false;
    private boolean isHfaAtHomeCellAllowed = false;
    private Object hfapluginDevState = -1;

    private boolean isSilentRingingActive = false;
    private boolean isOffline = false;

    private String bluetooth = null;

    private boolean forceLoudspeakerRinger = false;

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
                if (getWanSvrSchema() != null && getWanSvrSchema() != null && getWanSvrPort() != null) { 
                    Log.i(TAG, "connectToLas via WAN (valid)");

                    if (isStopped.get()) {
                        Log.e(TAG, "Foreground Service is stopping....");
                    }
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
                remoteAddress = Objects.requireNonNull(configMap.get("remoteAddress")).toString();
                Log.d(TAG, "remoteAddress: " + remoteAddress);
            }
            if (configMap.containsKey("isWanActive")) {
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
                NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE); 
                       
                // A language missing from this switch, such as "it", keeps the default title and
                // text set above.
                switch(getLanguage()) { //? ---------------------- Translations applied here!
                    //English
                    case "en":
                        contentTitle = "myPortal to go Service";
                        contentText = "Active";
                        break;
                    
                    //Spanish
                    case "es":
                        contentTitle = "myPortal to go servicio";
                        contentText = "Activado";
                        break;
                    
                    //French
                    case "fr":
                        contentTitle = "myPortal to go service";
                        contentText = "Actif";
                        break;
                    
                    //German
                    case "de":
                        contentTitle = "myPortal to go Dienst";
                        contentText = "Aktiv";
                        break;
                    
                    //Dutch
                    case "nl":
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
        int pendingFlags = android.app.PendingIntent.FLAG_IMMUTABLE | android.app.PendingIntent.FLAG_UPDATE_CURRENT;

        // The mask keeps the low 28 bits of the clock, so the request code is a non-negative int
        // no larger than 268435455. Each call therefore usually gets its own request code.
        // requireNonNull throws if the package has no launch activity.
        pendingIntent = android.app.PendingIntent.getActivity(
                this, (int) (System.currentTimeMillis() & 0xfffffff),
                Objects.requireNonNull(getPackageManager().getLaunchIntentForPackage(getPackageName())).setPackage(null)
                        .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | 
                            Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED), 
                pendingFlags);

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
            getApplicationContext();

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
            builder.setGroup("com.torrovo.sme.myportaltogo.BACKGROUND_GROUP");
        }
        builder.setContentIntent(pendingIntent);

        Notification notification = buildForegroundNotification(builder);
        // Set on the built notification, so the user cannot clear it and it stays marked as
        // ongoing while the service runs.
        notification.flags |= Notification.FLAG_NO_CLEAR |
                Notification.FLAG_FOREGROUND_SERVICE |
                Notification.FLAG_ONGOING_EVENT;

        return notification;
    }
}
