/*
 * Stand-in for android.net.sip.SipException: the phone's own SIP stack, which Android 15 no longer
 * has (see SipManager).
 */
package android.net.sip;

public class SipException extends Exception {

    public SipException(String message) {
        super(message);
    }

    public SipException(String message, Throwable cause) {
        super(message, cause);
    }
}
