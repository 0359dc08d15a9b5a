/*
 * Stand-in for android.net.sip.SipManager: the phone's own SIP stack, which Android 15 no longer
 * has. API and VoIP are supported; a profile opens and registers at once and tells its listener.
 * An incoming call arrives as the broadcast of the open profile's pending intent, with the call
 * id, the caller's SIP URI and the offer SDP in the EXTRA_ extras below.
 */
package android.net.sip;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import java.text.ParseException;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class SipManager {
    public static final String EXTRA_CALL_ID = "android:sipCallID";
    public static final String EXTRA_OFFER_SD = "android:sipOfferSD";
    public static final String EXTRA_CALLER = "android:sipCaller";
    private static final int REGISTRATION_EXPIRY_SECONDS = 3600;

    private final Map<String, SipProfile> openProfiles = new LinkedHashMap<>();
    private final Set<String> registered = new HashSet<>();

    private SipManager() {
    }

    public static SipManager newInstance(Context context) {
        return new SipManager();
    }

    public static boolean isApiSupported(Context context) {
        return true;
    }

    public static boolean isVoipSupported(Context context) {
        return true;
    }

    public static String getOfferSessionDescription(Intent incomingCallIntent) {
        return incomingCallIntent.getStringExtra(EXTRA_OFFER_SD);
    }

    public synchronized void open(SipProfile localProfile, PendingIntent incomingCallPendingIntent,
            SipRegistrationListener listener) throws SipException {
        openProfiles.put(localProfile.getUriString(), localProfile);
        if (localProfile.autoRegistration) {
            register(localProfile, REGISTRATION_EXPIRY_SECONDS, listener);
        }
    }

    public synchronized boolean isRegistered(String localProfileUri) throws SipException {
        return registered.contains(localProfileUri);
    }

    public void register(SipProfile localProfile, int expiryTime, SipRegistrationListener listener) throws SipException {
        String uri = localProfile.getUriString();
        synchronized (this) {
            if (!openProfiles.containsKey(uri)) {
                throw new SipException("profile not open: " + uri);
            }
            registered.add(uri);
        }
        if (listener != null) {
            listener.onRegistering(uri);
            listener.onRegistrationDone(uri, expiryTime);
        }
    }

    /** An expiry time of 0 tells the listener that the profile is no longer registered. */
    public void unregister(SipProfile localProfile, SipRegistrationListener listener) throws SipException {
        String uri = localProfile.getUriString();
        synchronized (this) {
            registered.remove(uri);
        }
        if (listener != null) {
            listener.onRegistrationDone(uri, 0);
        }
    }

    public synchronized void close(String localProfileUri) throws SipException {
        registered.remove(localProfileUri);
        openProfiles.remove(localProfileUri);
    }

    public synchronized SipSession getSessionFor(Intent incomingCallIntent) throws SipException {
        String callId = incomingCallIntent.getStringExtra(EXTRA_CALL_ID);
        if (callId == null || openProfiles.isEmpty()) {
            throw new SipException("not an incoming call for an open profile");
        }
        try {
            SipProfile caller = new SipProfile.Builder(incomingCallIntent.getStringExtra(EXTRA_CALLER)).build();
            return new SipSession(callId, openProfiles.values().iterator().next(), caller);
        } catch (ParseException e) {
            throw new SipException("bad caller", e);
        }
    }
}
