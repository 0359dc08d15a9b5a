package com.torrovo.sme.myportaltogo;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import java.util.Collections;

import org.apache.cordova.CordovaBridge;
import org.apache.cordova.CordovaWebView;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/** Test helper: the phone the app runs on, and the page's end of the Cordova bridge. */
public final class Phone {
    static final String ORIGIN = "file:///android_asset/www/index.html";

    /** Launches the app on a locked phone, the app's task running. */
    public static myPortalMobile launch(Intent intent) {
        Context context = RuntimeEnvironment.getApplication();
        shadowOf((KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE)).setKeyguardLocked(true);
        myPortalMobile activity = Robolectric.buildActivity(myPortalMobile.class, intent).setup().get();
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.baseActivity = new ComponentName(context, myPortalMobile.class);
        task.id = activity.getTaskId();
        shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
        return activity;
    }

    public static myPortalMobile launch() {
        return launch(new Intent(RuntimeEnvironment.getApplication(), myPortalMobile.class));
    }

    /** The phone's network becomes Wi-Fi (Robolectric's default is mobile data). */
    public static void useWifi() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** The phone has a ringtone set. */
    public static void installRingtone() {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(),
                RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)), new ShadowMediaPlayer.MediaInfo(30000, 0));
    }

    public static boolean isRinging(VoipAudioManager voip) {
        MediaPlayer player = ReflectionHelpers.getField(voip, "ringtonePlayer");
        return player != null && player.isPlaying();
    }

    /** The next activity of that class that was started, passing over the others. */
    public static Intent nextStarted(Class<?> activityClass) {
        Intent intent;
        do {
            intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        } while (intent != null && (intent.getComponent() == null || !intent.getComponent().getClassName().equals(activityClass.getName())));
        return intent;
    }

    public static CordovaWebView appView(myPortalMobile activity) {
        return ReflectionHelpers.getField(activity, "appView");
    }

    /** Records the task that ActivityManager was asked to bring to the front. */
    @Implements(ActivityManager.class)
    public static class MovingActivityManager extends ShadowActivityManager {
        public static Integer movedToFront;

        @Implementation
        protected void moveTaskToFront(int taskId, int flags) {
            movedToFront = taskId;
        }
    }

    /** The page: enables the bridge as cordova.js does and calls plugins through it. */
    public static final class Page {
        private final CordovaBridge bridge;
        private final int secret;
        private int calls;

        public Page(myPortalMobile activity) {
            bridge = ReflectionHelpers.getField(appView(activity).getEngine(), "bridge");
            secret = Integer.parseInt(bridge.promptOnJsPrompt(ORIGIN, "", "gap_init:0"));
        }

        /** Calls service.action(args) and answers what the page receives at once. */
        public String exec(String service, String action, String args) {
            String callbackId = service + (++calls);
            return bridge.promptOnJsPrompt(ORIGIN, args, "gap:[" + secret + ",\"" + service + "\",\"" + action + "\",\"" + callbackId + "\"]");
        }

        /** Answers what reaches the page until it holds the text, or after ten seconds. */
        public String await(String text) throws InterruptedException {
            StringBuilder received = new StringBuilder();
            long end = System.currentTimeMillis() + 10000;
            while (!received.toString().contains(text) && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                received.append(bridge.promptOnJsPrompt(ORIGIN, "", "gap_poll:" + secret));
                Thread.sleep(20);
            }
            return received.toString();
        }
    }
}
