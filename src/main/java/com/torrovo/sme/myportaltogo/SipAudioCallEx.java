package com.torrovo.sme.myportaltogo;

import android.content.Context;
import android.net.sip.SipAudioCall;
import android.net.sip.SipProfile;

/**
 * The audio call that OssoSipPlugin attaches to each incoming session.
 */
public class SipAudioCallEx extends SipAudioCall {

	public SipAudioCallEx(Context context, SipProfile localProfile) {
		super(context, localProfile);
	}
}
