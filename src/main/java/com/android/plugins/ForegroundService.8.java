package com.android.plugins;

import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import com.torrovo.sme.myportaltogo.OssoHfaPlugin;
import com.torrovo.sme.myportaltogo.VoipAudioManager;
import com.torrovo.sme.myportaltogo.myPortalMobile;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Objects;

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
  public static Context myForegroundContext;
  private static OssoHfaPlugin myHfaPlugin;

  private static String language;

  public static int action_handle_call_id;
  public static int notify_call_id;
  public static String incoming_call_notification_tag;
  private String savedSessionID;
  private final OkHttpClient client = UnsafeOkHttp.getUnsafeOkHttpClient();
  private String cnum = null;
  private String voipHfaDevice = null;
  private boolean voipHfaEnabled = false;
  private boolean mobility = false;
  private boolean isSilentRingingActive = false;

  private boolean isIncomingRingingCall(Call call) {
    return (
      call.getFlags().toString().contains("Incoming") &&
      call.getState().equals("Ringing") &&
      !call.getFlags().toString().contains("Campon")
    );
  }

  private boolean isIncomingRingingCamponCall(Call call) {
    return (
      call.getFlags().toString().contains("Incoming") &&
      call.getState().equals("Ringing") &&
      call.getFlags().toString().contains("Campon") &&
      call.getFlags().toString().contains("Queued")
    );
  }

  public void setNotificationChannel() {
    if (isRunningOnAndroid10()) {
      NotificationManager notificationManager = (NotificationManager) getSystemService(
        Context.NOTIFICATION_SERVICE
      );
      if (notificationManager != null) {
        if (
          notificationManager.getNotificationChannel(
            "incoming_calls_channel"
          ) ==
          null
        ) {
          NotificationChannel channel = new NotificationChannel(
            "incoming_calls_channel",
            "incoming calls",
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
          .getNotificationChannel("incoming_calls_channel")
          .setImportance(NotificationManager.IMPORTANCE_HIGH);
      }
    }
  }

  public static boolean isRunningOnAndroid10() {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q; // Build.VERSION_CODES.Q = 29
  }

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
      case "de":
        incoming_string = "Kommender Anruf";
        unknown_string = "Unbekannt";
        break;
      case "nl":
        incoming_string = "Inkomend gesprek";
        unknown_string = "Onbekend";
        break;
      case "fr":
        incoming_string = "Appel entrant";
        unknown_string = "Inconnu";
        break;
      case "es":
        incoming_string = " Llamada entrante";
        unknown_string = "Desconocido";
        break;
    }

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
    NotificationCompat.Builder builder = new NotificationCompat.Builder(
      this,
      "incoming_calls_channel"
    )
      .setSmallIcon(notify_icon)
      .setContentIntent(pendingHandleIntent)
      .setExtras(extras)
      .setOngoing(true)
      .setDefaults(Notification.DEFAULT_ALL)
      .setAutoCancel(true)
      .setContentTitle(notificationCallerInfo);

    builder.setFullScreenIntent(pendingHandleIntent, true);
    builder.setPriority(NotificationCompat.PRIORITY_MAX);
    builder.setCategory(NotificationCompat.CATEGORY_CALL);

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      builder.setGroup(
        "com.torrovo.sme.myportaltogo.INCOMING_CALLS_GROUP"
      );
    }

    String action_handle_call_str = "handle call";
    switch (language) {
      case "de":
        action_handle_call_str = "Anruf bearbeiten";
        break;
      case "nl":
        action_handle_call_str = "oproep afhandelen";
        break;
      case "fr":
        action_handle_call_str = "gérer l'appel";
        break;
      case "es":
        action_handle_call_str = "manejar llamada";
        break;
    }

    NotificationCompat.Action action_handle_call =
      getServiceNotificationAction(
        this,
        action_handle_call_id,
        "HANDLE_CALL",
        notify_icon,
        action_handle_call_str,
        extras,
        intent
      );

    builder.addAction(action_handle_call);
    return builder;
  }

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

  private Intent createIntent() {
    return getPackageManager()
      .getLaunchIntentForPackage(getPackageName())
      .setPackage(null)
      .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
  }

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

  private void GetDeviceStateAsync(JSONArray deviceAreParams) {
    try {
      JSONObject jGetDeviceState = deviceAreParams
        .getJSONObject(0);

      Map<String, Object> deviceMap = JsonUtils.jsonToMap(
        jGetDeviceState
      );
      Object gsSession = deviceMap.get("gsSession");
      Object device = deviceMap.get("device");

      Object svrSchema = null;
      Object svrAddress = "";
      Object svrPort = null;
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
                  for (Call ringingCall : myCalls) {
                    if (ringingCall != null) {
                      Log.d(
                        TAG,
                        "Call:" +
                        ringingCall.toString()
                      );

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

                        if (
                          ForegroundService.isRunningOnAndroid10()
                        ) {
                          Log.i(
                            TAG,
                            "Will create notification for android 10...."
                          );

                          try {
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
                            Log.i(
                              TAG,
                              "Exception in creating notification for android 10"
                            );
                            Log.i(
                              TAG,
                              "Possible null object reference in setCallState"
                            );
                          }
                        } else {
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

  private void cancelIncomingCallNotification() {
    getApplicationContext();
    NotificationManager notificationManager = (NotificationManager) getSystemService(
      Context.NOTIFICATION_SERVICE
    );
    if (notificationManager != null)
      notificationManager.cancel(
        incoming_call_notification_tag,
        notify_call_id
      );
  }

  private JSONArray constructHandlePayloadParameters(
    JSONArray deviceAreParams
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
      jHandleRequest.put("sdp", deviceAreParams.get(0));
      jHandleMessages.put(jHandleRequest);
    } catch (JSONException e) {
      e.printStackTrace();
    }

    return jHandleMessages;
  }
}
