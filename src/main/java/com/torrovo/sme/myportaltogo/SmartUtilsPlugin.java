/*
 * Bridges the Cordova web layer to native Android features: bringing the activity forward when a
 * phone call goes off hook, dialing "dtel:" links, orientation control, wake and Wi-Fi locks, an
 * autostart preference and status-bar notifications. Web calls arrive through execute, which
 * dispatches on the action name. Notification work goes to the Cordova thread pool and is built by
 * buildNotification, with buildFallbackNotification used when that throws. The call-state listener
 * is armed by bringToFront("offhook") and removed on the first pause or resume after it fires, or
 * on destroy; mLastPhoneState and lastPhoneState carry that state between these methods. The
 * static webView lets sendJavascript and the listener reach the page; it is set in initialize and
 * cleared in onDestroy.
 */
package com.torrovo.sme.myportaltogo;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.PowerManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;

import com.android.plugins.ConnectionReceiver;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.LOG;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SmartUtilsPlugin extends CordovaPlugin {
	
	private final static String TAG = "SmartUtilsPlugin";

    /**
     * Static so the static sendJavascript can reach the page; it holds the view of the latest
     * initialized instance and is null before initialize and after onDestroy.
     */
    private static CordovaWebView webView;
	
	/**
	 * Last call state reported to the listener; -1 means nothing has been reported since
	 * bringToFront armed it, so the first report (such as the current state delivered on
	 * registration) can never match and only records a baseline.
	 */
	private int lastPhoneState = -1;
	
	/**
	 * Arming state: -2 means not listening; 0 (CALL_STATE_IDLE) or 1 (CALL_STATE_RINGING) is the
	 * state that must directly precede OFFHOOK for the app to come forward; -1 means the trigger
	 * has fired and the listener awaits removal on the next pause, resume or destroy.
	 */
	private int mLastPhoneState = -2;

	private PhoneStateListener phoneStateListener = null;

    private TelephonyManager telephonyManager = null;

	/**
	 * Held from setKeepPowerOn(true) until setKeepPowerOn(false) or onDestroy; null means not
	 * held, which keeps a repeated true from acquiring a second lock.
	 */
	private PowerManager.WakeLock pmWakeLock = null;
	
	/**
	 * Held from setKeepWifiOn(true) until setKeepWifiOn(false) or onDestroy; null means not held.
	 */
	private WifiManager.WifiLock wmFullLock = null;

    public SmartUtilsPlugin() {
        phoneStateListener = new PhoneStateListener() {
			
			@Override
			public void onCallStateChanged(int state, String incomingNumber) {
				LOG.d(TAG, "onCallStateChanged: " + state + ", " + incomingNumber);
				
				// Fires once per arming. With an incoming call armed (mLastPhoneState 1), a
				// RINGING report stores lastPhoneState 1 and the following OFFHOOK (2) matches. An
				// outgoing arming (0) needs IDLE and then OFFHOOK instead.
				if ((lastPhoneState == mLastPhoneState) && (state == TelephonyManager.CALL_STATE_OFFHOOK)) {
					LOG.i(TAG, "BRINGING MYPORTAL TO FRONT !!!!");
					
					// Setting -1 disarms further matches, because lastPhoneState is only reset to
					// -1 when bringToFront re-arms from -2. It also marks the listener for removal
					// by onPause, onResume or onDestroy.
					mLastPhoneState = -1;

                    // On a mobile data connection the app stays where it is; the early return also
                    // skips recording this state in lastPhoneState.
                    if (isConnectedMobile(MyApplication.getContext())) {
                        LOG.d(TAG, "onCallStateChanged onCallStateChanged isConnectedMobile will not move to front");
                        return ;
                    }
					
					myPortalMobile.moveToFront(webView, cordova);
				}

				// Written under the plugin's lock, the same one bringToFront holds when it resets
				// this field.
				synchronized (SmartUtilsPlugin.this) {
					lastPhoneState = state;
				}
			}
        };
    }
	
	@Override
	public void initialize(CordovaInterface cordova, CordovaWebView webView) {
		super.initialize(cordova, webView);
		
		// super.webView is the view Cordova just stored; it is published statically for
		// sendJavascript and moveToFront.
		SmartUtilsPlugin.webView = super.webView;
		
		// Used to arm and disarm the listener; bringToFront will not arm while this is null.
		telephonyManager = (TelephonyManager) cordova.getActivity().getSystemService(Context.TELEPHONY_SERVICE);
	}
	
    @Override
    public synchronized void onPause(boolean multitasking) {
        LOG.d(TAG, "onPause: " + mLastPhoneState);

        // Only a listener that has already fired is removed. One still waiting for OFFHOOK (state
        // 0 or 1) survives pauses and resumes.
        if (mLastPhoneState == -1) {
        	mLastPhoneState = -2;

            telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
        }
    }

    public boolean isConnectedMobile(Context context) {
        NetworkInfo info = ConnectionReceiver.getNetworkInfo(context);

        return (info != null && info.isConnected()
                && info.getType() == ConnectivityManager.TYPE_MOBILE);
    }


    @Override
    public synchronized void onResume(boolean multitasking) {
        // Same disarm rule as onPause, so whichever lifecycle event comes first after the trigger
        // removes the listener.
        LOG.d(TAG, "onResume: " + mLastPhoneState);

        if (mLastPhoneState == -1) {
        	mLastPhoneState = -2;

            telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
        }
    }
    
    @Override
    public synchronized void onDestroy() {
    	LOG.d(TAG, "onDestroy: " + mLastPhoneState);

    	SmartUtilsPlugin.webView = null;

    	// Unlike pause and resume, destroy also removes a listener that is still waiting for its
    	// trigger.
    	if (mLastPhoneState != -2) {
        	mLastPhoneState = -2;

            telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
    	}
    	
    	// Both locks are released here so they do not outlive the plugin.
    	if (pmWakeLock != null) {
        	pmWakeLock.release();
        	pmWakeLock = null;
    	}
    	
    	if (wmFullLock != null) {
        	wmFullLock.release();
        	wmFullLock = null;
    	}
    }
	
	@Override
	public boolean onOverrideUrlLoading(String url) {
        // A "dtel:" link is dialed instead of loaded: dropping the first character turns
        // "dtel:123" into "tel:123" for ACTION_CALL.
        if (url != null && url.startsWith("dtel:")) {
            try {
                Intent intent = new Intent(Intent.ACTION_CALL);
                intent.setData(Uri.parse(url.substring(1)));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                Context context = cordova.getActivity().getApplicationContext();

                // Without CALL_PHONE, the permission is requested with request code 1 and this
                // link is not dialed; nothing here retries it after the permission is granted.
                if (ActivityCompat.checkSelfPermission(cordova.getActivity().getApplicationContext(), Manifest.permission.CALL_PHONE)
                        != PackageManager.PERMISSION_GRANTED) {
                    LOG.e(TAG, "Permission CALL_PHONE has not been granted. Mobility Call Through (MCT) requires this to work! ");

                    ActivityCompat.requestPermissions(
                            cordova.getActivity(),
                            new String[]{Manifest.permission.CALL_PHONE},
                            1);

                } else {

                    // start the activity
                    context.startActivity(intent);
                }

            } catch (android.content.ActivityNotFoundException e) {
                LOG.e(TAG, "Error dialing " + url.substring(1) + ": " + e.toString());
            }

            // Every dtel: URL is consumed, including after a denied permission or a missing
            // dialer, so the WebView never tries to load it.
            return true;
        }

        return super.onOverrideUrlLoading(url);
    }
	
	@Override
	public boolean execute(String action, JSONArray data, final CallbackContext callbackContext) throws JSONException {
		// Actions that fall through end with one synchronous result. Only the notification actions
		// return early and answer from the worker thread.
		PluginResult.Status status = PluginResult.Status.OK;
		
		// A null action becomes empty, so the chain ends at INVALID_ACTION instead of throwing.
		if (action == null) {
			action = "";
		}

		try {
			if (action.equals("bringToFront")) {
				// Index 0 is required and throws JSONException when absent; the optional call
				// state and connection default to empty strings.
				status = bringToFront(data.getString(0), data.optString(1), data.optString(2));
			} else if (action.equals("bringToBack")) {
				
				// The task move must run on the UI thread; OK is reported before it happens.
				cordova.getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        cordova.getActivity().moveTaskToBack(true);
                    }
                });
			} else if (action.equals("allowOrientationChange")) {
				// Real tablets are left alone. On phones, TABLET records the web layer's choice,
				// with true allowing user rotation and false forcing portrait. The orientation is
				// only reset when that choice changes.
				if (!myPortalMobile.ISTABLET) {
	
					if (myPortalMobile.TABLET != data.optBoolean(0, false)) {
						myPortalMobile.TABLET = data.optBoolean(0, false);
	
				        cordova.getActivity().setRequestedOrientation(myPortalMobile.TABLET ? ActivityInfo.SCREEN_ORIENTATION_USER : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
					}
				}
			} else if (action.equals("updateNotification")) {
				final JSONObject options = data.getJSONObject(0);
				
				// Runs off the WebView thread. The callback is answered inside updateNotification,
				// hence the early return with no result here.
				cordova.getThreadPool().execute(new Runnable() {
                    public void run() {
                		updateNotification(options, callbackContext);
                    }
				});
				
				return true;
			} else if (action.equals("cancelNotification")) {
				final JSONArray options = data.getJSONArray(0);
				
				// Same hand-off as updateNotification: cancelNotification answers the callback
				// itself.
				cordova.getThreadPool().execute(new Runnable() {
                    public void run() {
                    	cancelNotification(options, callbackContext);
                    }
				});
				
				return true;
			} else if (action.equals("setAutoStart")) {
				boolean boolStart = data.optBoolean(0, false);
				
		        // The value is written only when it differs from the stored one.
		        SharedPreferences settings = cordova.getActivity().getSharedPreferences(myPortalMobile.PREF, Context.MODE_PRIVATE);
		        
				if (settings.getBoolean("AUTOSTART", false) != boolStart) {
					SharedPreferences.Editor editor = settings.edit();
			        
					editor.putBoolean("AUTOSTART", boolStart);
			        editor.apply();
				}
			} else if (action.equals("setKeepPowerOn")) {
				boolean boolKeep = data.optBoolean(0, false);
				
				// Shares the instance lock with onDestroy, so acquiring and releasing cannot
				// interleave; a second true is a no-op while a lock is held.
				synchronized (this) {
					if (boolKeep && pmWakeLock == null) {
						PowerManager pm = (PowerManager) cordova.getActivity().getSystemService(Context.POWER_SERVICE);
						
						pmWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "togosmartutils:");
						pmWakeLock.acquire();
					} else if (!boolKeep) {
				        if (pmWakeLock != null) {
				        	pmWakeLock.release();
				        	pmWakeLock = null;
				        }
					}
				}
			} else if (action.equals("setKeepWifiOn")) {
				boolean boolKeep = data.optBoolean(0, false);
				
				synchronized (this) {
					// Same pattern as the wake lock: a high-performance full Wi-Fi lock is created
					// once and held until false or onDestroy.
					if (boolKeep && wmFullLock == null) {
						WifiManager wm = (WifiManager) cordova.getActivity().getApplicationContext().getSystemService(Context.WIFI_SERVICE);

						wmFullLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "togosmartutils");
						wmFullLock.acquire();
					} else if (!boolKeep) {
				        if (wmFullLock != null) {
				        	wmFullLock.release();
				        	wmFullLock = null;
				        }
					}
				}
			} else {
				status = PluginResult.Status.INVALID_ACTION;
			}
		} catch (JSONException e) {
			// A malformed or missing argument ends the call with a JSON_EXCEPTION result and
			// false.
			callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.JSON_EXCEPTION));
			
			return false;
		}
		
		callbackContext.sendPluginResult(new PluginResult(status));
		
		// INVALID_ACTION and ERROR both make execute return false after their result has already
		// been sent.
		return status == PluginResult.Status.OK;
	}
	
	/**
	 * With "offhook" it arms the call-state listener unless it is already armed or fired. The
	 * expected prior state comes from call_state: "incoming" expects RINGING, anything else
	 * expects IDLE. Only "offhook" reports OK; "now" moves the app forward at once and then falls
	 * through to ERROR like any other value.
	 */
	private synchronized PluginResult.Status bringToFront(final String action, String call_state, String call_conn) {
		if ((action != null) && action.equals("offhook")) {
			if ((mLastPhoneState == -2) && (telephonyManager != null)) {
				mLastPhoneState = call_state.equals("incoming") ? TelephonyManager.CALL_STATE_RINGING : TelephonyManager.CALL_STATE_IDLE;
				// -1 guarantees the first call-state report after arming only records a baseline.
				lastPhoneState = -1;

	            telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
			}

			return PluginResult.Status.OK;
		} else if ((action != null) && action.equals("now")) {
			myPortalMobile.moveToFront(webView, cordova);
		}
		
		return PluginResult.Status.ERROR;
	}
	
	/**
	 * Cancels notification 1701, the fixed id shared by both background-service helpers; does
	 * nothing without a context.
	 */
	public static void RemoveNotificationFromBackgroundService(Context context) {
		if (context != null) {
			NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
	        
	        mNotificationManager.cancel(1701);
	    }
	}
	
	public static void UpdateNotificationFromBackgroundService(JSONObject options, Context context) {
		if (context != null) {
	        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
	        
	        // Cancelling before notifying re-posts 1701 as a new notification instead of updating
	        // the existing one in place.
	        mNotificationManager.cancel(1701);
	        
        	mNotificationManager.notify(1701, SmartUtilsPlugin.buildNotification(context, options));
		}
	}
	
	/**
	 * With "service" true, the options go as a JSON string to NotificationService; otherwise they
	 * are posted directly under their "id", which is 0 when absent. Either way the callback
	 * receives the options object.
	 */
	private synchronized void updateNotification(JSONObject options, final CallbackContext callbackContext) {
		Context mContext = cordova.getActivity();
		
		if (options.optBoolean("service", false)) {
			mContext.startService(new Intent(mContext, NotificationService.class).putExtra("NOTIFICATION_OPTIONS", options.toString()));
		} else {
	        NotificationManager mNotificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        
        	mNotificationManager.notify(options.optInt("id", 0), SmartUtilsPlugin.buildNotification(mContext, options));
		}
		
		if (callbackContext != null) {
			callbackContext.success(options);
		}
	}
	
	/**
	 * Builds the full notification and, unless visibility is VISIBILITY_SECRET (-1), attaches a
	 * lock-screen public version built without inbox lines or a tap action. A missing visibility
	 * reads as 0 here, so it still gets the public version. Any Throwable switches to the minimal
	 * fallback.
	 */
	static Notification buildNotification(Context mContext, JSONObject options) {
        Notification mNotification = null;
        
    	try {
			if (options.optInt("visibility", 0) != NotificationCompat.VISIBILITY_SECRET) {
				mNotification = SmartUtilsPlugin.buildNotification(mContext, options, false).setPublicVersion(SmartUtilsPlugin.buildNotification(mContext, options, true).build()).build();
			} else {
				mNotification = SmartUtilsPlugin.buildNotification(mContext, options, false).build();
			}
    	} catch (Throwable t) {
    		Log.e(TAG, "creating compat notification failed, using fallback!", t);
    		
    		mNotification = SmartUtilsPlugin.buildFallbackNotification(mContext, options);
    	}
		
		return mNotification;
	}
	
	/**
	 * Minimal notification used when the full builder throws. Title, text and ticker are blank;
	 * only the small icon, the tap intent, auto-cancel or no-clear, and "when" are carried over.
	 */
	private static Notification buildFallbackNotification(Context mContext, JSONObject options) {
		String packageName = mContext.getPackageName();
		
		Notification mNotification = new Notification();

    	try {
			if (!options.optString("smallIcon", "").isEmpty()) {
				// This Notification only holds the resolved icon id until the builder output
				// replaces it; without "smallIcon" the id stays 0.
				mNotification.icon = mContext.getResources().getIdentifier(options.optString("smallIcon",""), "drawable", packageName);
			}
        } catch (Throwable t) {
			LOG.e(TAG, "buildFallbackNotification ", t);
    	}
    	
        Intent notificationIntent = new Intent(mContext, ClickActivity.class).putExtra("NOTIFICATION_OPTIONS", options.toString()).setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);

        NotificationCompat.Builder mBuilder;
        
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        	NotificationManager mNotificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        	// The channel is created only when missing, with low importance; an existing
        	// "default_channel" is reused without touching its settings.
        	NotificationChannel mChannel = (mNotificationManager.getNotificationChannel("default_channel") == null) ? new NotificationChannel("default_channel", "Default", NotificationManager.IMPORTANCE_LOW) : null;

            if (mChannel != null) {
                mChannel.setLightColor(Color.BLUE);
                mChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
    
                mNotificationManager.createNotificationChannel(mChannel);
            }

            mBuilder = new NotificationCompat.Builder(mContext, "default_channel");
        } else {
            mBuilder = new NotificationCompat.Builder(mContext);
        }
        
        long timenow = System.currentTimeMillis();

        // NO_HISTORY keeps ClickActivity off the back stack; the options travel to it as a JSON
        // string extra.
        mBuilder.setContentIntent(PendingIntent.getActivity(mContext, 0, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_MUTABLE))
            .setSmallIcon(mNotification.icon)
            .setTicker("")
            .setWhen(timenow)
            .setAutoCancel(true)
            .setContentTitle("")
            .setContentText("");

        // all done
        mNotification = mBuilder.build();
        
        // These flags are added to the built object after build, on top of what the builder's
        // auto-cancel already set.
        if (options.optBoolean("ongoing", false)) {
        	mNotification.flags |= Notification.FLAG_NO_CLEAR;
        } else {
        	mNotification.flags |= Notification.FLAG_AUTO_CANCEL;
        }
        
        if (options.optLong("when", 0) > 0) {
        	mNotification.when = options.optLong("when", 0);
        }
        
        return mNotification;
	}
	
	/**
	 * Builds the configurable notification. flag_public true produces the lock-screen copy, which
	 * omits the inbox style and the tap intent. Each option is applied only when it is present and
	 * not at its sentinel value.
	 */
	private static NotificationCompat.Builder buildNotification(Context mContext, JSONObject options, boolean flag_public) {
		NotificationCompat.Builder mBuilder;
		
		String packageName = mContext.getPackageName();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        	NotificationManager mNotificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        	NotificationChannel mChannel = (mNotificationManager.getNotificationChannel("default_channel") == null) ? new NotificationChannel("default_channel", "Default", NotificationManager.IMPORTANCE_LOW) : null;
            
            if (mChannel != null) {
                mChannel.setLightColor(Color.BLUE);
                mChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
    
                mNotificationManager.createNotificationChannel(mChannel);
            }

            mBuilder = new NotificationCompat.Builder(mContext, "default_channel");
        } else {
            mBuilder = new NotificationCompat.Builder(mContext);
        }
        
    	// Failures while resolving or decoding either icon are caught and logged, so the rest of
    	// the notification is still built.
    	try {
			if (!options.optString("icon", "").isEmpty()) {
				mBuilder.setLargeIcon(BitmapFactory.decodeResource(mContext.getResources(), mContext.getResources().getIdentifier(options.optString("icon",""), "drawable", packageName)));
			}
        } catch (Throwable t) {
			LOG.e(TAG, "buildNotification 1", t);
    	}
    	
    	try {
			if (!options.optString("smallIcon", "").isEmpty()) {
				mBuilder.setSmallIcon(mContext.getResources().getIdentifier(options.optString("smallIcon",""), "drawable", packageName));
			}
		} catch (Throwable t) {
			LOG.e(TAG, "buildNotification 2", t);
		}
    	
    	mBuilder.setContentTitle(options.optString("title", ""));
		mBuilder.setContentText(options.optString("text", ""));

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        	mBuilder.setGroup("com.torrovo.sme.myportaltogo.DEFAULT_GROUP");
        }
        
        // Ongoing notifications are neither auto-cancelled nor dismissable by swipe; others are
        // removed when tapped.
        if (options.optBoolean("ongoing", false)) {
			mBuilder.setAutoCancel(false);
			mBuilder.setOngoing(true);
        } else {
			mBuilder.setAutoCancel(true);
        }
        
        // -1 is the unset sentinel, so a color whose int value is -1 (opaque white, 0xFFFFFFFF) is
        // treated as unset.
        if (options.optInt("color", -1) != -1) {
        	mBuilder.setColor(options.optInt("color", -1));
        }

        // 65535 marks an unset priority
        if (options.optInt("priority", 65535) != 65535) {
        	mBuilder.setPriority(options.optInt("priority", 65535));
        }

        if (!options.optString("category", "").isEmpty()) {
        	mBuilder.setCategory(options.optString("category", ""));
        }

        JSONArray inbox = options.optJSONArray("inbox");

        if ((inbox != null) && (inbox.length() > 0) && !flag_public) {
        	NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();

        	for (int i = 0; i < Math.min(inbox.length(), 5); i++) {
        		inboxStyle.addLine(inbox.optString(i, ""));
        	}
 
        	if (inbox.length() > 5) {
        		inboxStyle.setSummaryText(inbox.optString(inbox.length() - 1, ""));
        	}

        	mBuilder.setStyle(inboxStyle);
        }
        
        // A positive "when" replaces the builder's default timestamp.
        if (options.optLong("when", 0) > 0) {
        	mBuilder.setWhen(options.optLong("when", 0));
        }
        
        if (options.optBoolean("localOnly", false)) {
        	mBuilder.setLocalOnly(true);
        }
        
        // 65535 marks an unset visibility
        if (options.optInt("visibility", 65535) != 65535) {
        	mBuilder.setVisibility(options.optInt("visibility", NotificationCompat.VISIBILITY_PRIVATE));
        }
        
        // Only the private version gets a tap action, opening ClickActivity with the options as a
        // JSON string extra.
        if (!flag_public) {
	        Intent notificationIntent = new Intent(mContext, ClickActivity.class).putExtra("NOTIFICATION_OPTIONS", options.toString()).setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
	
	        mBuilder.setContentIntent(PendingIntent.getActivity(mContext, 0, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_MUTABLE));
        }
        
        return mBuilder;
	}
	
	/**
	 * Cancels each id in the array. Ids of 0 or below, including entries that are not numbers, are
	 * skipped. Failures are logged, and the callback still reports success with the original
	 * array.
	 */
	private synchronized void cancelNotification(JSONArray options, final CallbackContext callbackContext) {
		try {
			Context mContext = cordova.getActivity();
			NotificationManager mNotificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
	        
	        for (int i = 0; i < options.length(); i++) {
	        	int id = options.optInt(i, 0);
	        	
	        	// 1701 is the notification owned by NotificationService
	        	if (id == 1701) {
	    	        cordova.getActivity().stopService(new Intent(cordova.getActivity(), NotificationService.class));
	        	}
	        	
	        	if (id > 0) {
	        		mNotificationManager.cancel(id);
	        	}
	        }
		} catch (Throwable t) {
			LOG.e(TAG, "cancelNotification ", t);
		}
		
		if (callbackContext != null) {
			callbackContext.success(options);
		}
	}
    
    /**
     * Posts the script onto the WebView's own thread. While webView is null, the outer catch logs
     * the failure and nothing runs.
     */
    static synchronized void sendJavascript(final String js) {
        try {
        	SmartUtilsPlugin.webView.getView().post(new Runnable() {
	        	@Override
	        	public void run() {
	        		try {
				        SmartUtilsPlugin.webView.sendJavascript(js);
	        		} catch (Throwable t) {
	    				LOG.e(TAG, "sendJavascript 1", t);
	        		}
	        	}
            });
        } catch (Throwable t) {
			LOG.e(TAG, "sendJavascript 2", t);
        }
    }
}
