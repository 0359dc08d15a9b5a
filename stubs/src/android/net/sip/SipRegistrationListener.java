/*
 * Stand-in for android.net.sip.SipRegistrationListener: the phone's own SIP stack, which Android 15
 * no longer has (see SipManager).
 */
package android.net.sip;

public interface SipRegistrationListener {

    void onRegistering(String localProfileUri);

    void onRegistrationDone(String localProfileUri, long expiryTime);

    void onRegistrationFailed(String localProfileUri, int errorCode, String errorMessage);
}
