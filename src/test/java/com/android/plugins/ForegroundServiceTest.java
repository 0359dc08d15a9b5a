/*
 * Robolectric tests that run ForegroundService against a local LasServer for device 100. setUp
 * starts the server, fakes a Wi-Fi lease and launches the page. Each test starts the service the
 * way the page does, through the ForegroundService plugin. The service works on its own threads,
 * so checks that depend on its progress poll server commands, log lines, preferences or
 * notifications through await instead of asserting right after start. tearDown destroys the
 * service, shuts down its scheduler and pending HTTP calls, then stops the server.
 */
package com.android.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;

import com.torrovo.sme.myportaltogo.OssoHfaPlugin;
import com.torrovo.sme.myportaltogo.Phone;
import com.torrovo.sme.myportaltogo.R;
import com.torrovo.sme.myportaltogo.myPortalMobile;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import las.LasServer;
import okhttp3.OkHttpClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ForegroundServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private LasServer las;
    private Phone.Page page;
    private ServiceController<ForegroundService> controller;

    @Before
    public void setUp() throws Exception {
        // language is a static field of ForegroundService, so it is reset before each test.
        // Otherwise a language set by an earlier test's config would carry into the next test's
        // notification texts.
        ReflectionHelpers.setStaticField(ForegroundService.class, "language", null);
        // Port 0 lets the server take a free port, which config, get and the reconnect test read
        // back through las.port().
        las = new LasServer(0, "100", "secret");
        Phone.useWifi();
        DhcpInfo lease = new DhcpInfo();
        lease.ipAddress = 0x1701A8C0; // 192.168.1.23
        lease.dns1 = 0x0101A8C0;
        lease.gateway = 0xFE01A8C0;   // 192.168.1.254
        // The connect test expects this lease's address and gateway to end up in the ipAddress and
        // DefaultGateway preferences.
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(lease);
        page = new Phone.Page(Phone.launch());
    }

    @After
    public void tearDown() {
        if (controller != null) {
            // The service is fetched before destroy because its scheduler and HTTP client still
            // have to be shut down afterwards, so their threads stop before the next test.
            ForegroundService service = controller.get();
            controller.destroy();
            ((ScheduledThreadPoolExecutor) ReflectionHelpers.getField(service, "scheduler")).shutdownNow();
            ((OkHttpClient) ReflectionHelpers.getField(service, "client")).dispatcher().cancelAll();
        }
        las.stop();
    }

    @Test
    public void connectLogsInPollsEventsAndRegistersHfaVoip() throws Exception {
        // The appended language makes the service texts German, which the two notification asserts
        // check.
        ForegroundService service = connect(",\"language\":\"de\"");
        Notification foreground = shadowOf(service).getLastForegroundNotification();
        assertEquals("myPortal to go Dienst", foreground.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Aktiv", foreground.extras.getString(Notification.EXTRA_TEXT));

        // Only the first two commands have a fixed order. The rest depend on the service's
        // threads, so only their presence is checked.
        assertEquals(Arrays.asList("Getversion", "Login"), las.commands().subList(0, 2));
        assertTrue(las.commands().containsAll(Arrays.asList("KickSessions", "GetEvents", "HFAPRegister")));
        assertTrue(las.registration("100").contains("\r\nm=audio "));
        assertEquals("lan", prefs().getString("previousServiceConnection", null));
        assertEquals("192.168.1.23", prefs().getString("ipAddress", null));
        assertEquals("192.168.1.254", prefs().getString("DefaultGateway", null));
        // 1701 is the id of the VoIP status notification; its title and small icon show the
        // registration result.
        Notification voip = shadowOf(notifications()).getNotification(1701);
        assertEquals("VoIP registriert", voip.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(R.drawable.voipok_notify, voip.getSmallIcon().getResId());
        assertNotNull(hfa().voipAudioManager);
    }

    @Test
    public void alreadyRegisteredDeviceIsUnregisteredAndRegisteredAgain() throws Exception {
        // Another client logs in and registers device 100 with its own audio address, so the
        // service meets a registration that is already present.
        String earlierRun = login();
        get("cmd=HFAPRegister&gsSession=" + earlierRun + "&dev=100&refID=25&remote=no&cap="
                + URLEncoder.encode("v=0\r\nc=IN IP4 10.9.9.9\r\n", StandardCharsets.UTF_8));

        start(config(""));

        // Three HFAPRegisters count the one sent above, the service's first attempt and its
        // attempt after HFAPUnregister.
        await("the second registration", () -> Collections.frequency(las.commands(), "HFAPRegister") == 3
                && las.registration("100") != null);
        assertTrue(las.commands().contains("HFAPUnregister"));
        // The registration that remains must be the service's own, not the one with the address
        // sent above.
        assertFalse(las.registration("100").contains("10.9.9.9"));
        // The flag must be cleared once the registration has succeeded again.
        assertFalse(ForegroundService.forceHFAUnregisterOnNextLogin.get());
        await("the events polled after the second registration and its HFA audio", () -> las.commands()
                .lastIndexOf("GetEvents") > las.commands().lastIndexOf("HFAPRegister") && hfa().voipAudioManager != null);
    }

    @Test
    public void withoutTheWifiServiceTheLoginStoresAnEmptyLease() throws Exception {
        ((ShadowContextImpl) Shadow.extract(app.getBaseContext())).removeSystemService(Context.WIFI_SERVICE);

        connect("");

        // With the Wi-Fi service removed, no lease can be read, and the stored address falls back
        // to 0.0.0.0.
        assertEquals("0.0.0.0", prefs().getString("ipAddress", null));
    }

    @Test
    public void failedRegistrationIsNotTakenForSuccessAndReconnects() throws Exception {
        las.fail("HFAPRegister");

        start(config(""));

        // At least two failure log lines show that a reconnect ran after the first registration
        // failed.
        await("the reconnect's registration failing too", () -> ShadowLog.getLogsForTag(ForegroundService.TAG).stream()
                .filter(log -> log.msg.equals("HFAPRegister !response.isSuccessful()")).count() >= 2);
        assertTrue(ShadowLog.getLogsForTag(ForegroundService.TAG).stream().noneMatch(log -> log.msg.equals("Got HFAPRegister Response")));
        assertEquals(R.drawable.voiperror_notify, shadowOf(notifications()).getNotification(1701).getSmallIcon().getResId());
    }

    @Test
    public void overWanOnWifiWithoutHomeUseAnUnregisterAnswerKeepsTheEventsPolled() throws Exception {
        // Points the config at the WAN entry and turns HFA at home off, so the service, on Wi-Fi,
        // unregisters after its login.
        ForegroundService service = start(config("").replace("lansvr", "wansvr").replace("\"isHfaAtHomeSupported\":true", "\"isHfaAtHomeSupported\":false"));
        BooleanSupplier polledSinceUnregister = () -> las.commands().lastIndexOf("GetEvents") > las.commands().lastIndexOf("HFAPUnregister");
        await("the unregistration of the login and the events polled since", () -> las.commands().contains("HFAPUnregister") && polledSinceUnregister.getAsBoolean());

        get("cmd=HFAPUnregister&gsSession=" + ReflectionHelpers.getField(service, "savedSessionID") + "&dev=100&refID=26");

        // The page's own HFAPUnregister is answered in between; GetEvents must follow it again,
        // showing that the answer does not end the event polling.
        await("the events polled after its answer", polledSinceUnregister);
    }

    @Test
    public void wrongPasswordIsLoggedAndGoesNoFurther() throws Exception {
        start(config("").replace("secret", "wrong"));

        await("the failed login", () -> ShadowLog.getLogsForTag(ForegroundService.TAG).stream()
                .anyMatch(log -> log.msg.equals("LOGIN Failed with error: 1")));
        // equals rather than containsAll: after the failed login, no further command may reach the
        // server.
        assertEquals(Arrays.asList("Getversion", "Login"), las.commands());
    }

    @Test
    public void unreachableServerDrawsTheRedIconAndClearsThePreviousConnection() throws Exception {
        prefs().edit().putString("previousServiceConnection", "lan").commit();
        // Opening and closing a ServerSocket yields a port that was just free, so connections to
        // it are refused.
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }

        start(config("").replace("\"port\":\"" + las.port(), "\"port\":\"" + closedPort));

        await("the red icon", () -> shadowOf(notifications()).getNotification(1701) != null);
        Notification voip = shadowOf(notifications()).getNotification(1701);
        assertEquals("VoIP registration not possible", voip.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(R.drawable.voiperror_notify, voip.getSmallIcon().getResId());
        // The lan value seeded above must be cleared to empty, and the unregister flag must be set
        // for the next login.
        assertEquals("", prefs().getString("previousServiceConnection", null));
        assertTrue(ForegroundService.forceHFAUnregisterOnNextLogin.get());
    }

    @Test
    public void eventChannelFailureStartsTheReconnectTimerWhichLogsInAgain() throws Exception {
        connect("");

        // The server is restarted on the same port with an empty command history. Any Login or
        // GetEvents seen afterwards therefore comes from the service reconnecting on its own.
        int port = las.port();
        las.stop();
        las = new LasServer(port, "100", "secret");

        await("the new login", () -> las.commands().contains("Login"));
        await("the events polled again", () -> las.commands().contains("GetEvents"));
    }

    @Test
    public void incomingCallIsNotifiedAndRingsUntilItIsAnswered() throws Exception {
        Phone.installRingtone();
        connect("");

        String ref = las.ringCall("100", "200", "Alice");

        await("the incoming-call notification", () -> incomingCall() != null);
        assertEquals("Incoming call: Alice 200", incomingCall().extras.getString(Notification.EXTRA_TITLE));
        assertEquals("handle call", incomingCall().actions[0].title.toString());
        // The notification carries the call reference under getCallIDRef, the same extra the
        // reject intent in the next test supplies.
        assertEquals(ref, incomingCall().extras.getString("getCallIDRef"));
        // The ring must be running while the notification is shown.
        assertTrue(Phone.isRinging(hfa().voipAudioManager));

        get("cmd=AnswerCall&deviceID=100&callID=" + ref + "&gsSession=" + login());

        // An answer from another client must end both the notification and the ring.
        await("the notification cancelled", () -> incomingCall() == null);
        assertFalse(Phone.isRinging(hfa().voipAudioManager));
    }

    @Test
    public void rejectClearsTheCallAndHandleAndAnswerBringTheAppForward() throws Exception {
        connect("");
        String ref = las.ringCall("100", "200", "Alice");
        await("the incoming-call notification", () -> incomingCall() != null);

        // startCommand with a new startId delivers each action intent to the service that is
        // already running.
        controller.withIntent(new Intent(ForegroundService.ACTION_REJECT_CALL).putExtra("getCallIDRef", ref)).startCommand(0, 2);
        // The notification is removed within startCommand itself, so no await is needed here,
        // unlike for the server clearing the call.
        assertNull(incomingCall());
        await("the call cleared", () -> las.callRefs("100").isEmpty());

        las.ringCall("100", "200", "Alice");
        await("the incoming-call notification", () -> incomingCall() != null);
        // HANDLE_CALL removes the notification and stops the ring synchronously. Starting the
        // activity is awaited because it may happen later.
        controller.withIntent(new Intent(ForegroundService.ACTION_HANDLE_CALL)).startCommand(0, 3);
        assertNull(incomingCall());
        assertFalse(Phone.isRinging(hfa().voipAudioManager));
        await("the app brought forward", () -> Phone.nextStarted(myPortalMobile.class) != null);

        controller.withIntent(new Intent(ForegroundService.ACTION_ANSWER_CALL)).startCommand(0, 4);
        await("the app brought forward", () -> Phone.nextStarted(myPortalMobile.class) != null);
    }

    @Test
    public void taskRemovedUnregistersStopsTheEventsLogsOutAndStops() throws Exception {
        ForegroundService service = connect("");

        // Called directly, as Android does when the app's task is removed from recents.
        service.onTaskRemoved(new Intent());

        await("the logout", () -> las.commands().contains("Logout"));
        assertTrue(las.commands().containsAll(Arrays.asList("HFAPUnregister", "EventStop")));
        // No registration for device 100 may remain on the server, and the VoIP notification must
        // be gone.
        assertNull(las.registration("100"));
        assertNull(shadowOf(notifications()).getNotification(1701));
        assertTrue(shadowOf(service).isStoppedBySelf());

        controller.destroy();
        // After destroy, no ConnectionReceiver may remain registered with the application.
        assertTrue(shadowOf(app).getRegisteredReceivers().stream().noneMatch(r -> r.broadcastReceiver instanceof ConnectionReceiver));
    }

    @Test
    public void newConfigWhileRunningRedrawsTheNotificationAndStopStopsTheService() {
        start(config(",\"language\":\"en\""));

        // A second start only records a new intent with Robolectric, so the next line feeds it to
        // the running service by hand.
        page.exec("ForegroundService", "start", "[" + config(",\"language\":\"fr\"") + "]");
        controller.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);

        // notifId is the id of the service's ongoing notification. Its text must now follow the
        // French config sent second.
        Notification notification = shadowOf(notifications()).getNotification(ForegroundService.notifId);
        assertEquals("myPortal to go service", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Actif", notification.extras.getString(Notification.EXTRA_TEXT));

        page.exec("ForegroundService", "stop", "[]");
        // stop must ask Android to stop ForegroundService itself.
        assertEquals(ForegroundService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    private String config(String more) {
        // Base config for device 100 on the server's LAN entry. The more argument is appended
        // before the closing brace, so it must start with a comma, as in
        // config(",\"language\":\"de\").
        return "{\"cnum\":\"100\",\"user\":\"100\",\"password\":\"secret\",\"hfapluginDevState\":0,"
                + "\"isHfaAtHomeSupported\":true,\"isHfaAtHomeCellAllowed\":true,\"voiphfa\":{\"device\":\"100\",\"enabled\":true},"
                + "\"lansvr\":{\"schema\":\"http\",\"address\":\"127.0.0.1\",\"port\":\"" + las.port() + "\",\"active\":true}" + more + "}";
    }

    /** Starts the service as the page does: its plugin asks Android, which then runs it. */
    private ForegroundService start(String config) {
        page.exec("ForegroundService", "start", "[" + config + "]");
        // getNextStartedService returns the intent the plugin passed to Android, so the service
        // receives the same config extra the page sent.
        controller = Robolectric.buildService(ForegroundService.class, shadowOf(app).getNextStartedService());
        return controller.create().startCommand(0, 1).get();
    }

    /** Starts the service and waits until it has handled both the registration's answer and its AsyncMsg. */
    private ForegroundService connect(String more) throws InterruptedException {
        ForegroundService service = start(config(more));
        // getInt's default of 0 keeps the wait going until the service has written -1, in addition
        // to the log line.
        await("the registration", () -> ShadowLog.getLogsForTag(ForegroundService.TAG).stream()
                .anyMatch(log -> log.msg.startsWith("Stopping ringtone player HFAPRegisterAsync on response"))
                && prefs().getInt("registeredHfaPortInBackground", 0) == -1);
        return service;
    }

    private Notification incomingCall() {
        return shadowOf(notifications()).getNotification(ForegroundService.incoming_call_notification_tag, ForegroundService.notify_call_id);
    }

    private static OssoHfaPlugin hfa() {
        return ReflectionHelpers.getStaticField(ForegroundService.class, "myHfaPlugin");
    }

    private SharedPreferences prefs() {
        return app.getSharedPreferences("com.torrovo.sme.myportaltogo", Context.MODE_PRIVATE);
    }

    private NotificationManager notifications() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** Another client of the server, as the page or an earlier run of the app is. */
    private String login() throws Exception {
        String answer = get("cmd=Login&gsUser=100&gsPass=secret&ctype=web&agent=page");
        // Cuts the session ID out of the XML answer; the + 4 skips the four characters of the
        // opening ID tag itself.
        return answer.substring(answer.indexOf("<ID>") + 4, answer.indexOf("</ID>"));
    }

    private String get(String query) throws Exception {
        // A plain GET against the server's gadgetapi path; callers must URL-encode their values,
        // as the cap argument in the re-registration test does.
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + las.port() + "/cgi-bin/gadgetapi?" + query).openConnection();
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static void await(String what, BooleanSupplier condition) throws InterruptedException {
        // Allows 45 seconds for the service's own retries and reconnects, and polls every 50 ms.
        // fail throws, which ends the loop on timeout.
        long end = System.currentTimeMillis() + 45000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            Thread.sleep(50);
        }
    }
}
