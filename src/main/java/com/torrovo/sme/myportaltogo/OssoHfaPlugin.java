package com.torrovo.sme.myportaltogo;

import android.content.Context;
import android.util.Log;
import android.view.KeyEvent;

import com.android.plugins.ForegroundService;

import java.net.DatagramSocket;
import java.net.SocketException;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONObject;

/**
 * The HFA VoIP side of the app: offers the call audio to the communication server, rings for
 * incoming calls through its VoipAudioManager and tells the activity the device state.
 */
public class OssoHfaPlugin extends CordovaPlugin {
	private static final String TAG = "OssoHfaPlugin";

	public VoipAudioManager voipAudioManager = null;
	private DatagramSocket audioSocket = null;
	private JSONObject profile = null;

	@Override
	public void initialize(CordovaInterface cordova, CordovaWebView webView) {
		super.initialize(cordova, webView);
		startHfa2(cordova.getActivity());
		((myPortalMobile) cordova.getActivity()).setVoipPlugin(this);
	}

	public void startHfa2(Context context) {
		Log.i(TAG, "startHfa2");
		if (voipAudioManager == null) {
			voipAudioManager = new VoipAudioManager(context);
		}
		voipAudioManager.createSounds();
	}

	public void stopPlayer(Context context) {
		if (voipAudioManager != null) {
			voipAudioManager.deletePlayer();
		}
	}

	/**
	 * Reserves a local UDP port for the call audio and returns the SDP offer for it.
	 */
	public synchronized String handleGetCapabilities2(String address, boolean isWanActive, Context context) {
		Log.i(TAG, "handleGetCapabilities2 address: " + address + " wan: " + isWanActive);
		try {
			if (audioSocket == null) {
				audioSocket = new DatagramSocket(0);
			}
		} catch (SocketException e) {
			Log.e(TAG, "no local port for the call audio", e);
			return null;
		}
		long session = System.currentTimeMillis() / 1000;
		return "v=0\r\n"
				+ "o=- " + session + " " + session + " IN IP4 " + address + "\r\n"
				+ "s=-\r\n"
				+ "c=IN IP4 " + address + "\r\n"
				+ "t=0 0\r\n"
				+ "m=audio " + audioSocket.getLocalPort() + " RTP/AVP 8 0 101\r\n"
				+ "a=rtpmap:8 PCMA/8000\r\n"
				+ "a=rtpmap:0 PCMU/8000\r\n"
				+ "a=rtpmap:101 telephone-event/8000\r\n"
				+ "a=sendrecv\r\n";
	}

	/**
	 * Releases the reserved audio port and returns to idle.
	 */
	public synchronized void stopPayload(boolean silent, CallbackContext callbackContext) {
		if (audioSocket != null) {
			audioSocket.close();
			audioSocket = null;
		}
		if (voipAudioManager != null) {
			voipAudioManager.setCallState(VoipAudioManager.CallState.IDLE, silent);
		}
		if (callbackContext != null) {
			callbackContext.success();
		}
	}

	public void setProfile(JSONObject profile, CallbackContext callbackContext) {
		this.profile = profile;
		if (callbackContext != null) {
			callbackContext.success();
		}
	}

	public int getDevstate() {
		if (voipAudioManager != null && voipAudioManager.isCallStateRinging(voipAudioManager.getCallState())) {
			return ForegroundService.DEVSTATE_IN_RINGING;
		}
		return ForegroundService.DEVSTATE_IDLE;
	}

	public void onUserInteraction() {
		if (getDevstate() == ForegroundService.DEVSTATE_IN_RINGING) {
			stopPlayer(cordova.getActivity());
		}
	}

	/**
	 * The headset key silences the ring while ringing; answers whether it handled the key.
	 */
	public boolean handleKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_HEADSETHOOK && getDevstate() == ForegroundService.DEVSTATE_IN_RINGING) {
			stopPlayer(cordova.getActivity());
			return true;
		}
		return false;
	}
}
