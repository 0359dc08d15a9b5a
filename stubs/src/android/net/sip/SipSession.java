/*
 * Stand-in for android.net.sip.SipSession: the phone's own SIP stack, which Android 15 no longer
 * has (see SipManager). A session is one call's signalling between the local and the peer profile.
 */
package android.net.sip;

public class SipSession {
    private final String callId;
    private final SipProfile localProfile;
    private final SipProfile peerProfile;
    private Listener listener;
    private boolean ended;

    SipSession(String callId, SipProfile localProfile, SipProfile peerProfile) {
        this.callId = callId;
        this.localProfile = localProfile;
        this.peerProfile = peerProfile;
    }

    public String getCallId() {
        return callId;
    }

    public SipProfile getLocalProfile() {
        return localProfile;
    }

    public SipProfile getPeerProfile() {
        return peerProfile;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    boolean isEnded() {
        return ended;
    }

    public void endCall() {
        ended = true;
    }

    public static class Listener {
        public void onError(SipSession session, int errorCode, String errorMessage) {
        }

        public void onCallChangeFailed(SipSession session, int errorCode, String errorMessage) {
        }
    }
}
