/*
 * Drives OssoSipPlugin through the page's exec bridge and checks the answer strings. Before each
 * test a fresh activity is launched, with a shadow activity manager that records the task moved to
 * the front. An incoming call is simulated by broadcasting the plugin's incoming-call intent with
 * a call id, caller and SDP offer, then idling the main looper. State is read back from the JSON
 * that getPhoneState returns. Most tests must call start and then setProfile before any call
 * arrives.
 */
package com.torrovo.sme.myportaltogo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.sip.SipManager;
import android.os.Looper;
import android.os.Vibrator;
import android.telephony.TelephonyManager;
import android.view.WindowManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Phone.MovingActivityManager.class)
public class OssoSipPluginTest {
    private static final String PROFILE = "{\"name\":\"100\",\"domain\":\"pbx.example\",\"password\":\"secret\",\"protocol\":\"UDP\",\"port\":5060}";
    private final Application app = RuntimeEnvironment.getApplication();
    private myPortalMobile activity;
    private Phone.Page page;

    @Before
    public void launch() {
        // The recorded task id is static, so it is cleared here to keep an earlier test's value
        // from leaking in.
        Phone.MovingActivityManager.movedToFront = null;
        activity = Phone.launch();
        page = new Phone.Page(activity);
    }

    @Test
    public void isSupportedAndStartAndStopAnswerOnTheEventCallback() {
        assertTrue(page.exec("OssoSipPlugin", "isSupported", "[]").contains("S01 OssoSipPlugin1 n1"));
        // Start and stop report through the event callback, with onStart and onStop event objects.
        assertTrue(page.exec("OssoSipPlugin", "start", "[]").contains("S11 OssoSipPlugin2 {\"event\":\"onStart\""));
        assertTrue(page.exec("OssoSipPlugin", "stop", "[]").contains("S01 OssoSipPlugin2 {\"event\":\"onStop\""));
    }

    @Test
    public void setProfileNeedsTheStackStartedAndANameAndDomain() throws Exception {
        // setProfile fails before start. After start, an empty name fails with a different answer.
        assertTrue(page.exec("OssoSipPlugin", "setProfile", "[" + PROFILE + "]").contains("F09 OssoSipPlugin1 n-2"));
        page.exec("OssoSipPlugin", "start", "[]");
        assertTrue(page.exec("OssoSipPlugin", "setProfile", "[{\"name\":\"\",\"domain\":\"pbx.example\"}]").contains("F09 OssoSipPlugin3 n-1"));

        assertTrue(page.exec("OssoSipPlugin", "setProfile", "[" + PROFILE + "]").contains("S01 OssoSipPlugin4 "));
        // A second profile with another port replaces the first one. The plain URI is no longer
        // registered, and the new URI carries ":5070".
        page.exec("OssoSipPlugin", "setProfile", "[" + PROFILE.replace("5060", "5070") + "]");
        SipManager sip = ReflectionHelpers.getField(plugin(), "sipManager");
        assertFalse(sip.isRegistered("sip:100@pbx.example"));
        assertTrue(sip.isRegistered("sip:100@pbx.example:5070"));
    }

    @Test
    public void registerProfileTellsThePageAndRemoveProfileUnregisters() throws Exception {
        page.exec("OssoSipPlugin", "start", "[]");

        String events = page.exec("OssoSipPlugin", "setProfile", "[" + PROFILE + "]")
                + page.exec("OssoSipPlugin", "registerProfile", "[]");
        String registering = "{\"event\":\"onRegistering\",\"args\":[{\"name\":\"100\",\"domain\":\"pbx.example\"}]}";
        String done = "{\"event\":\"onRegistrationDone\",\"args\":[{\"name\":\"100\",\"domain\":\"pbx.example\"}";
        // The answers are joined so that their order can be checked: onRegistering must come
        // before onRegistrationDone.
        assertTrue(events.indexOf(registering) >= 0 && events.indexOf(done) > events.indexOf(registering));
        assertTrue(events.contains("S01 OssoSipPlugin3 "));

        SipManager sip = ReflectionHelpers.getField(plugin(), "sipManager");
        // removeProfile unregisters the profile's URI.
        page.exec("OssoSipPlugin", "removeProfile", "[]");
        assertFalse(sip.isRegistered("sip:100@pbx.example"));
    }

    @Test
    public void incomingCallRingsAndBringsTheAppForward() {
        // A ringtone and a ring volume of 5 are set up so the ringtone player actually plays.
        Phone.installRingtone();
        ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_RING, 5, 0);
        page.exec("OssoSipPlugin", "start", "[]");
        page.exec("OssoSipPlugin", "setProfile", "[" + PROFILE + "]");

        call("call-1", "sip:200@pbx.example");

        MediaPlayer ringtone = ReflectionHelpers.getField(plugin(), "ringtonePlayer");
        assertTrue(ringtone.isPlaying());
        // The incoming call moves this activity's task to the front and adds the show-when-locked
        // and turn-screen-on flags.
        assertEquals(Integer.valueOf(activity.getTaskId()), Phone.MovingActivityManager.movedToFront);
        int shown = WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON;
        assertEquals(shown, activity.getWindow().getAttributes().flags & shown);
        // The call is counted but not yet established.
        assertTrue(phoneState().contains("\"calls\":1,\"established\":false"));
    }

    @Test
    public void ctiAndAutoAnswerCallsAreAnsweredAtOnceAndClearAutoAnswerCallsEndsThem() {
        page.exec("OssoSipPlugin", "start", "[]");
        page.exec("OssoSipPlugin", "setProfile", "[" + PROFILE + "]");

        // A call id ending in "CTI" is answered at once, so the state shows one established call.
        call("call-1CTI", "sip:300@pbx.example");
        assertTrue(phoneState().contains("\"calls\":1,\"established\":true"));

        call("call-2", "sip:200@pbx.example");
        // A second ordinary call while one is established vibrates, and the count becomes 2.
        assertTrue(shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
        assertTrue(phoneState().contains("\"calls\":2,\"established\":true"));

        // setAutoAnswerForCall without a number fails. With "400", a call from 400 is answered
        // straight away.
        assertTrue(page.exec("OssoSipPlugin", "setAutoAnswerForCall", "[]").contains("F09 OssoSipPlugin5 n-1"));
        page.exec("OssoSipPlugin", "setAutoAnswerForCall", "[\"400\"]");
        call("call-3", "sip:400@pbx.example");
        assertTrue(phoneState().contains("\"calls\":3,\"established\":true"));

        // Clearing the auto-answer calls leaves zero calls and stops the vibration.
        page.exec("OssoSipPlugin", "clearAutoAnswerCalls", "[]");
        assertTrue(phoneState().contains("\"calls\":0,\"established\":false"));
        assertFalse(shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
    }

    @Test
    public void callWhileThePhoneIsBusyIsEnded() {
        page.exec("OssoSipPlugin", "start", "[]");
        page.exec("OssoSipPlugin", "setProfile", "[" + PROFILE + "]");
        // With the telephony state off-hook, an incoming SIP call is ended straight away.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);

        call("call-1", "sip:200@pbx.example");

        assertTrue(phoneState().contains("\"calls\":0"));
    }

    @Test
    public void holdSpeakerAndMuteActOnTheActiveCall() {
        page.exec("OssoSipPlugin", "start", "[]");
        page.exec("OssoSipPlugin", "setProfile", "[" + PROFILE + "]");
        // Without a call, hold and mute each answer that no call exists.
        assertTrue(page.exec("OssoSipPlugin", "holdActiveCall", "[]").contains("sCallNotFound"));
        assertTrue(page.exec("OssoSipPlugin", "setMuteMode", "[1]").contains("sno active call!!!"));

        call("call-1CTI", "sip:300@pbx.example");
        page.exec("OssoSipPlugin", "setSpeakerMode", "[1]");
        assertTrue(page.exec("OssoSipPlugin", "setMuteMode", "[1]").contains("S01 "));
        // Speaker and mute settings are reported in the phone state alongside the call count.
        assertTrue(phoneState().contains("{\"isSpeakerOn\":true,\"isMuted\":true,\"calls\":1,\"established\":true}"));

        assertTrue(page.exec("OssoSipPlugin", "holdActiveCall", "[]").contains("S01 "));
        // Holding the active call makes it no longer established.
        assertTrue(phoneState().contains("\"established\":false"));
    }

    private void call(String callId, String caller) {
        // The action string must match the one the plugin listens for. The offer carries one audio
        // media line.
        app.sendBroadcast(new Intent("com.sen.sme.ucsmart.myportal.OssoSipPlugin.INCOMING_CALL")
                .putExtra(SipManager.EXTRA_CALL_ID, callId)
                .putExtra(SipManager.EXTRA_CALLER, caller)
                .putExtra(SipManager.EXTRA_OFFER_SD, "v=0\r\nc=IN IP4 192.0.2.10\r\nm=audio 40000 RTP/AVP 8\r\n"));
        // Idling lets the broadcast reach the plugin before the test checks anything.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String phoneState() {
        // Idling first runs any queued callbacks, so the state read reflects them.
        shadowOf(Looper.getMainLooper()).idle();
        return page.exec("OssoSipPlugin", "getPhoneState", "[]");
    }

    private OssoSipPlugin plugin() {
        OssoSipPlugin plugin = (OssoSipPlugin) Phone.appView(activity).getPluginManager().getPlugin("OssoSipPlugin");
        // Fails the test at once if no OssoSipPlugin is registered, rather than failing later on a
        // null.
        assertNotNull(plugin);
        return plugin;
    }
}
