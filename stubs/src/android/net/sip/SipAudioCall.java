/*
 * Stand-in for android.net.sip.SipAudioCall: the phone's own SIP stack, which Android 15 no longer
 * has (see SipManager). A call is attached to an incoming session, then answered, held, muted and
 * ended. Like the phone's stack, it tells its listener of each change afterwards, from the main
 * looper, not from inside the call that made it. There is no audio device behind it.
 */
package android.net.sip;

import android.content.Context;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;

import java.util.function.BiConsumer;

public class SipAudioCall {
    private final Context context;
    private final SipProfile localProfile;
    private final Handler stack = new Handler(Looper.getMainLooper());
    private SipSession session;
    private Listener listener;
    private boolean inCall;
    private boolean onHold;
    private boolean muted;

    public SipAudioCall(Context context, SipProfile localProfile) {
        this.context = context;
        this.localProfile = localProfile;
    }

    public void attachCall(SipSession session, String sessionDescription) throws SipException {
        if (session == null || session.isEnded()) {
            throw new SipException("no session to attach");
        }
        this.session = session;
    }

    private void tell(BiConsumer<Listener, SipAudioCall> event) {
        Listener told = listener;
        if (told != null) {
            stack.post(() -> event.accept(told, this));
        }
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public SipProfile getPeerProfile() {
        return session == null ? null : session.getPeerProfile();
    }

    public void answerCall(int timeout) throws SipException {
        if (session == null || session.isEnded()) {
            throw new SipException("no call to answer");
        }
        inCall = true;
        tell(Listener::onCallEstablished);
    }

    public void holdCall(int timeout) throws SipException {
        if (!inCall) {
            throw new SipException("not in a call");
        }
        onHold = true;
        tell(Listener::onCallHeld);
    }

    public void endCall() throws SipException {
        if (session == null) {
            throw new SipException("no call to end");
        }
        session.endCall();
        inCall = false;
        tell(Listener::onCallEnded);
    }

    /** Releases the call; a session still open is ended without telling the listener. */
    public void close() {
        if (session != null) {
            session.endCall();
        }
        inCall = false;
    }

    public boolean isInCall() {
        return inCall;
    }

    public boolean isOnHold() {
        return onHold;
    }

    public boolean isMuted() {
        return muted;
    }

    public void toggleMute() {
        muted = !muted;
    }

    public void setSpeakerMode(boolean speakerMode) {
        ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).setSpeakerphoneOn(speakerMode);
    }

    /** The stand-in carries no media, so there is no audio stream to start. */
    public void startAudio() {
    }

    public static class Listener {
        public void onCallEstablished(SipAudioCall call) {
        }

        public void onCallHeld(SipAudioCall call) {
        }

        public void onCallEnded(SipAudioCall call) {
        }
    }
}
