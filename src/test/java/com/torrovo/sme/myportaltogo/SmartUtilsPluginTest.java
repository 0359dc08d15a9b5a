package com.torrovo.sme.myportaltogo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.PowerManager;
import android.telephony.TelephonyManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Phone.MovingActivityManager.class)
public class SmartUtilsPluginTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private myPortalMobile activity;
    private Phone.Page page;

    @Before
    public void launch() {
        Phone.MovingActivityManager.movedToFront = null;
        activity = Phone.launch();
        page = new Phone.Page(activity);
    }

    @Test
    public void offhookAfterTheExpectedStateBringsTheAppForwardExceptOnMobileData() {
        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);

        assertTrue(page.exec("SmartUtilsPlugin", "bringToFront", "[\"offhook\"]").contains("S01 "));
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(Phone.MovingActivityManager.movedToFront);

        Phone.appView(activity).handlePause(false);
        Phone.useWifi();
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);
        page.exec("SmartUtilsPlugin", "bringToFront", "[\"offhook\", \"outgoing\"]");
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Integer.valueOf(activity.getTaskId()), Phone.MovingActivityManager.movedToFront);
    }

    @Test
    public void bringToFrontNowMovesTheAppForwardAndBringToBackMovesItBack() {
        assertTrue(page.exec("SmartUtilsPlugin", "bringToFront", "[\"now\"]").contains("F09 "));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Integer.valueOf(activity.getTaskId()), Phone.MovingActivityManager.movedToFront);

        assertTrue(page.exec("SmartUtilsPlugin", "bringToBack", "[]").contains("S01 "));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(activity).isTaskMovedToBack());
    }

    @Test
    public void orientationAndLocksFollowTheirSettings() {
        page.exec("SmartUtilsPlugin", "allowOrientationChange", "[true]");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_USER, activity.getRequestedOrientation());
        page.exec("SmartUtilsPlugin", "allowOrientationChange", "[false]");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());

        page.exec("SmartUtilsPlugin", "setKeepPowerOn", "[true]");
        PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(wakeLock.isHeld());
        page.exec("SmartUtilsPlugin", "setKeepPowerOn", "[false]");
        assertFalse(wakeLock.isHeld());

        page.exec("SmartUtilsPlugin", "setKeepWifiOn", "[true]");
        WifiManager.WifiLock wifiLock = ReflectionHelpers.getField(plugin(), "wmFullLock");
        assertTrue(wifiLock.isHeld());
        page.exec("SmartUtilsPlugin", "setKeepWifiOn", "[false]");
        assertFalse(wifiLock.isHeld());
    }

    @Test
    public void unknownActionAndMissingArgumentsAreAnsweredAsErrors() {
        assertTrue(page.exec("SmartUtilsPlugin", "makeCoffee", "[]").contains("F07 "));
        assertTrue(page.exec("SmartUtilsPlugin", "bringToFront", "[]").contains("F08 "));
    }

    @Test
    public void notificationIsPostedUnderItsIdAndItsTapHandsTheOptionsToThePage() throws Exception {
        String options = "{\"id\":7,\"title\":\"Missed call\",\"text\":\"Alice\",\"visibility\":1,"
                + "\"inbox\":[\"l1\",\"l2\",\"l3\",\"l4\",\"l5\",\"l6\",\"7 missed calls\"]}";
        page.exec("SmartUtilsPlugin", "updateNotification", "[" + options + "]");
        assertTrue(page.await("S01 SmartUtilsPlugin1 ").contains("Missed call"));

        Notification notification = shadowOf(notifications()).getNotification(7);
        assertEquals("Missed call", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(5, notification.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES).length);
        assertEquals("7 missed calls", notification.extras.getString(Notification.EXTRA_SUMMARY_TEXT));
        assertEquals(Notification.VISIBILITY_PUBLIC, notification.visibility);
        assertNotNull(notification.publicVersion);

        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        ClickActivity click = Robolectric.buildActivity(ClickActivity.class, tap).setup().get();
        assertNotNull(Phone.nextStarted(myPortalMobile.class));
        assertTrue(page.await("notificationclick").contains("Missed call"));
        assertTrue(click.isFinishing());
    }

    @Test
    public void serviceNotificationRunsNotificationServiceUntilItIsCancelled() throws Exception {
        page.exec("SmartUtilsPlugin", "updateNotification", "[{\"service\":true,\"title\":\"VoIP registered\"}]");
        page.await("S01 SmartUtilsPlugin1 ");
        Intent start = shadowOf(app).getNextStartedService();
        NotificationService service = Robolectric.buildService(NotificationService.class, start).create().startCommand(0, 1).get();
        assertEquals(1701, shadowOf(service).getLastForegroundNotificationId());

        page.exec("SmartUtilsPlugin", "cancelNotification", "[[1701]]");
        page.await("S01 SmartUtilsPlugin2 ");
        assertEquals(NotificationService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void dtelLinkIsDialledWhenCallPhoneIsGrantedAndAsksForItOtherwise() {
        WebView webView = (WebView) Phone.appView(activity).getEngine().getView();
        WebViewClient client = shadowOf(webView).getWebViewClient();

        assertTrue(client.shouldOverrideUrlLoading(webView, "dtel:+498912345"));
        assertEquals(Manifest.permission.CALL_PHONE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        for (Intent started; (started = shadowOf(app).getNextStartedActivity()) != null; ) {
            assertNotEquals(Intent.ACTION_CALL, started.getAction());
        }

        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
        assertTrue(client.shouldOverrideUrlLoading(webView, "dtel:+498912345"));
        Intent call = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:+498912345", call.getDataString());
    }

    private SmartUtilsPlugin plugin() {
        return (SmartUtilsPlugin) Phone.appView(activity).getPluginManager().getPlugin("SmartUtilsPlugin");
    }

    private NotificationManager notifications() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }
}
