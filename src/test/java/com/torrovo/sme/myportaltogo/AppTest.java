/*
 * Drives the main activity, myPortalMobile, through Robolectric. The tests cover launch setup, the
 * chain of runtime permission requests, starting at boot, the idle timer on the window flags, key
 * handling, and finishing. Three helpers at the bottom support them: answer fakes a permission
 * reply with one result for every requested permission, hfa reads the private telaVoipStuff field,
 * and setVolumes sets known starting volumes before a key test.
 */
package com.torrovo.sme.myportaltogo;

import static android.view.WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD;
import static android.view.WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED;
import static android.view.WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.time.Duration;
import java.util.Arrays;

import org.apache.cordova.PluginManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import pub.devrel.easypermissions.AppSettingsDialogHolderActivity;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    /**
     * These three window flags let the call screen show over the lock screen. Tests mask the
     * window flags with this value so that any other flags are ignored.
     */
    private static final int SCREEN_FLAGS = FLAG_TURN_SCREEN_ON | FLAG_SHOW_WHEN_LOCKED | FLAG_DISMISS_KEYGUARD;
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void launchLoadsPluginsAndPageAndLocksPhoneToPortrait() {
        app.getSharedPreferences(myPortalMobile.PREF, Context.MODE_PRIVATE).edit().putString("previousServiceConnection", "lan").commit();

        myPortalMobile activity = Phone.launch();

        PluginManager plugins = Phone.appView(activity).getPluginManager();
        WebView webView = (WebView) Phone.appView(activity).getEngine().getView();
        // The private telaVoipStuff field must hold the very plugin instance registered as
        // OssoHfaPlugin, not a separate copy.
        assertSame(plugins.getPlugin("OssoHfaPlugin"), ReflectionHelpers.getField(activity, "telaVoipStuff"));
        assertEquals(Phone.ORIGIN, shadowOf(webView).getLastLoadedUrl());
        assertTrue(shadowOf(webView).getWebViewClient() instanceof MyWebViewClient);
        assertFalse(webView.getSettings().supportZoom());
        // The activity requests portrait orientation.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        assertEquals("", app.getSharedPreferences(myPortalMobile.PREF, Context.MODE_PRIVATE).getString("previousServiceConnection", null));
    }

    @Test
    public void grantsWalkThePermissionChainToTheBatteryScreen() {
        myPortalMobile activity = Phone.launch();

        // Each answered request makes the activity issue the next one, so the last request seen
        // must match the next code in this order.
        for (int requestCode : new int[] {125, 126, 127, 130}) {
            ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
            assertEquals(requestCode, request.requestCode);
            // The permissions are granted in the shadow application as well as in the reply, so
            // later checks find them held.
            shadowOf(app).grantPermissions(request.requestedPermissions);
            answer(activity, request, PackageManager.PERMISSION_GRANTED);
        }

        // After the final grant, the activity opens the system screen for ignoring battery
        // optimisation, aimed at its own package.
        Intent battery = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, battery.getAction());
        assertEquals("package:" + app.getPackageName(), battery.getDataString());
    }

    @Test
    public void denialAdvancesTheChainAndOnlyAPermanentOneOpensTheAppSettingsDialog() {
        myPortalMobile activity = Phone.launch();

        // No rationale flag is set, so this denial of request 125 counts as permanent. The chain
        // still moves on to 126, and an app-settings dialog holder is started.
        answer(activity, shadowOf(activity).getLastRequestedPermission(), PackageManager.PERMISSION_DENIED);

        assertEquals(126, shadowOf(activity).getLastRequestedPermission().requestCode);
        // Building the holder from its start intent shows the dialog, whose message is the
        // read-external-storage rationale.
        AppSettingsDialogHolderActivity holder = Robolectric.buildActivity(AppSettingsDialogHolderActivity.class,
                Phone.nextStarted(AppSettingsDialogHolderActivity.class)).setup().get();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        TextView message = dialog.findViewById(android.R.id.message);
        assertEquals(activity.getString(R.string.rationale_read_external_storage), message.getText().toString());
        // Clearing the started-activity queue here means the next intent found is the one started
        // by the positive button.
        shadowOf(app).clearNextStartedActivities();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs the work that the click posted, so the settings intent exists before it is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(holder).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + app.getPackageName(), settings.getDataString());

        ShadowActivity.PermissionsRequest phone = shadowOf(activity).getLastRequestedPermission();
        // With the rationale flag set for each phone permission, the denial is not permanent. The
        // chain advances to 127 and no new settings dialog is started.
        for (String permission : phone.requestedPermissions) {
            shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(permission, true);
        }
        answer(activity, phone, PackageManager.PERMISSION_DENIED);

        assertEquals(127, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertNull(Phone.nextStarted(AppSettingsDialogHolderActivity.class));
    }

    @Test
    public void autoStartSettingStartsTheAppAtBootInTheBackground() {
        Phone.Page page = new Phone.Page(Phone.launch());

        // Autostart is toggled through the page bridge; with false, a boot broadcast starts
        // nothing.
        page.exec("SmartUtilsPlugin", "setAutoStart", "[false]");
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(Phone.nextStarted(myPortalMobile.class));

        page.exec("SmartUtilsPlugin", "setAutoStart", "[true]");
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        Intent start = Phone.nextStarted(myPortalMobile.class);
        // With true, the boot broadcast starts myPortalMobile with AUTOSTART set to true.
        assertTrue(start.getBooleanExtra("AUTOSTART", false));

        myPortalMobile started = Robolectric.buildActivity(myPortalMobile.class, start).setup().get();
        // An activity built from that intent sends its task to the back.
        assertTrue(shadowOf(started).isTaskMovedToBack());
    }

    @Test
    public void idleTimerClearsTheScreenFlagsOnlyWhileTheDeviceIsIdle() {
        myPortalMobile activity = Phone.launch();
        // After launch, all three screen flags are set.
        assertEquals(SCREEN_FLAGS, activity.getWindow().getAttributes().flags & SCREEN_FLAGS);

        // Three minutes of an idle main looper clear all three flags.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(3));
        assertEquals(0, activity.getWindow().getAttributes().flags & SCREEN_FLAGS);

        // The flags are re-added, followed by a fresh user interaction and a ringing call state.
        // Another three minutes then leave the flags in place.
        activity.getWindow().addFlags(SCREEN_FLAGS);
        activity.onUserInteraction();
        hfa(activity).voipAudioManager.setCallState(VoipAudioManager.CallState.RINGING, true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(3));
        assertEquals(SCREEN_FLAGS, activity.getWindow().getAttributes().flags & SCREEN_FLAGS);
    }

    @Test
    public void headsetKeySilencesTheRingAndVolumeKeysAdjustTheRingOrTheCallStream() {
        myPortalMobile activity = Phone.launch();
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        VoipAudioManager voip = hfa(activity).voipAudioManager;

        // Robolectric gives every stream the adjusted stream's new volume: call 3 + 1, or ring 5 - 1
        assertFalse(activity.onKeyDown(KeyEvent.KEYCODE_HEADSETHOOK, null));
        // With nothing ringing, the headset key is not consumed, and volume-up goes to the call
        // stream.
        setVolumes(audio);
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, null));
        assertEquals(4, audio.getStreamVolume(AudioManager.STREAM_VOICE_CALL));

        // Once a ringtone is installed and the call state is ringing, volume-down acts on the ring
        // stream instead.
        Phone.installRingtone();
        voip.setCallState(VoipAudioManager.CallState.RINGING, false);
        assertTrue(Phone.isRinging(voip));
        setVolumes(audio);
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, null));
        assertEquals(4, audio.getStreamVolume(AudioManager.STREAM_RING));

        // While ringing, the headset key is consumed and stops the ring.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_HEADSETHOOK, null));
        assertFalse(Phone.isRinging(voip));
    }

    @Test
    public void finishStopsTheNotificationServiceAndRemovesTheTask() {
        myPortalMobile activity = Phone.launch();
        // The service is started with notification options before the finish, so that finish has a
        // running service to stop.
        NotificationService service = Robolectric.buildService(NotificationService.class,
                new Intent(app, NotificationService.class).putExtra("NOTIFICATION_OPTIONS", "{\"title\":\"t\"}")).create().startCommand(0, 1).get();

        activity.finish();

        // Finishing stops the notification service, ends its foreground state and leaves the
        // activity finishing.
        assertEquals(NotificationService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertTrue(shadowOf(service).isForegroundStopped());
        assertTrue(activity.isFinishing());
    }

    private static void setVolumes(AudioManager audio) {
        audio.setStreamVolume(AudioManager.STREAM_VOICE_CALL, 3, 0);
        audio.setStreamVolume(AudioManager.STREAM_RING, 5, 0);
    }

    private static OssoHfaPlugin hfa(myPortalMobile activity) {
        // Reads the private field that launch fills with the OssoHfaPlugin instance.
        return ReflectionHelpers.getField(activity, "telaVoipStuff");
    }

    private static void answer(myPortalMobile activity, ShadowActivity.PermissionsRequest request, int result) {
        // One result per requested permission, all the same value, so a single call grants or
        // denies the whole request.
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, result);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
    }
}
