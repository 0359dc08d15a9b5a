/*
 * Connects the Android SIP stack to a Cordova web view so script code can set up a SIP account,
 * take incoming calls and control call audio. `execute` turns each action into a call on the
 * plugin. The "start" action keeps its callback open for pushed events and creates the SIP and
 * audio managers. "setProfile" then opens the account with a broadcast intent. Incoming calls come
 * back through the receiver into `handleIncomingCall`, which rings or answers, while
 * `CallListener` switches audio on and off. The call set, audio focus level and speaker flag are
 * shared state, mostly changed while holding the plugin's monitor.
 */
package com.torrovo.sme.myportaltogo;

import android.app.KeyguardManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.sip.SipAudioCall;
import android.net.sip.SipException;
import android.net.sip.SipManager;
import android.net.sip.SipProfile;
import android.net.sip.SipRegistrationListener;
import android.net.sip.SipSession;
import android.os.Vibrator;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.WindowManager;

import java.text.ParseException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.LOG;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registered as the SIP registration listener, so `registerProfile` and `sipManager.open` report
 * progress back here as pushed events.
 */
public class OssoSipPlugin extends CordovaPlugin implements SipRegistrationListener { 
	private final static String TAG = "OssoSipPlugin";
	private AudioManager audioManager = null;
    private SipManager sipManager = null;
    private SipProfile sipProfile = null;
    private MediaPlayer ringtonePlayer = null;
    private IncomingCallReceiver callReceiver = null;
    private CallbackContext evtCallbackContext = null;
    /**
     * Peer user name that the next incoming call must match to be answered without ringing; it is
     * cleared after each incoming call that is not rejected.
     */
    private String autoAnswerCall = null;
    /**
     * Every call attached by `answerCall` and not yet ended; "active" means in a call and not on
     * hold.
     */
    private Set<SipAudioCall> audioCalls = Collections.synchronizedSet(new HashSet<SipAudioCall>());
    private SipAudioCall.Listener audioCallListener = new CallListener();
    private SipSession.Listener sessionListener = new SessionListener();
    private PhoneStateListener phoneStateListener = null;
    private AudioFocusListener audioFocusListener = null;
    /**
     * Updated by the phone state listener and read by `handleIncomingCall`, so SIP calls are
     * refused while a cellular call is ringing or in progress.
     */
    int currPhoneState = TelephonyManager.CALL_STATE_IDLE;
    /**
     * When false, a second incoming call is refused as long as any call exists; it is set from the
     * "allowCampOn" entry of the profile parameters.
     */
    private boolean allowCampOn = true;
    private int hasAudioFocus = 0; // AudioManager.AUDIOFOCUS_REQUEST_FAILED

	@Override
	public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
		// Unknown actions return false, which Cordova reports to the script as an invalid action;
		// every handled action returns true.
		Log.v(TAG, "execute: " + action + " p=" + (args == null ? -1 : args.length()));
        if ("isSupported".equals(action)) {
            handleIsSipSupported(callbackContext);
        }
        else if ("start".equals(action)) {
			// This callback is kept open by `fireEvent`, and all later registration and start/stop
			// events go through it.
			this.evtCallbackContext = callbackContext;
            startSip();
        }
        else if ("stop".equals(action)) {
            // The final "onStop" event is still sent through the stored callback, because the
            // callback is cleared only after `stopSip` fires it.
            stopSip();
			this.evtCallbackContext = null;
        }
        else if ("setProfile".equals(action)) {
            Log.d(TAG, "setProfile");
            setSipProfile(args.optJSONObject(0), callbackContext);
            // Runs after every setProfile call, whatever its result; it does nothing once a player
            // already exists.
            createRingtonePlayer();
        }
        else if ("registerProfile".equals(action)) {
            Log.d(TAG, "registerProfile");
            try {
                // Reports success even when no profile is set or the profile is already
                // registered; the registration lasts 120 seconds, and its progress comes to the
                // `onRegistering`/`onRegistrationDone`/`onRegistrationFailed` callbacks below.
                if (sipProfile != null && !sipManager.isRegistered(sipProfile.getUriString()))
                    sipManager.register(sipProfile, 120, this);
                callbackContext.success();
            } 
            catch (Throwable ex) {
            	Log.w(TAG, "sipManager.register failed!!!", ex);
                callbackContext.error(ex.getMessage());
            }
        }
        else if ("removeProfile".equals(action)) {
            Log.d(TAG, "removeProfile");
            closeProfile();
            callbackContext.success();
        }
        else if ("setAutoAnswerForCall".equals(action)) {
            try {
            	// `getString` throws when the first argument is missing, which is reported as
            	// ERR_INVALID_PARAMETER.
            	autoAnswerCall = args.getString(0);
            	Log.d(TAG, "setAutoAnswerForCall: " + autoAnswerCall);
                callbackContext.success();
            } 
            catch (Throwable ex) {
                callbackContext.error(ERR_INVALID_PARAMETER);
            }
        }
        else if ("clearAutoAnswerCalls".equals(action)) {
        	Log.d(TAG, "clearAutoAnswerCalls");
        	autoAnswerCall = null;
            // Besides clearing the auto-answer peer, this ends and closes every tracked call.
            clearAudioCall();
            callbackContext.success();
        }
        else if ("holdActiveCall".equals(action)) {
            Log.d(TAG, "holdActiveCall");
            holdActiveCall(callbackContext);
        }
        else if ("setSpeakerMode".equals(action)) {
            Log.d(TAG, "setSpeakerMode: " + args.optInt(0));
            handleSetSpeakerMode(args.optInt(0), callbackContext);
        }
        else if ("setMuteMode".equals(action)) {
            Log.d(TAG, "setMuteMode: " + args.optInt(0));
            handleSetMuteMode(args.optInt(0), callbackContext);
        }
        else if ("getPhoneState".equals(action)) {
        	Log.d(TAG, "getPhoneState");
        	handleGetPhoneState(callbackContext);
        }
        else {
			Log.w(TAG, "unknown action: " + action);
            return false;
        }
        return true;
	}
	
	private void handleIsSipSupported(CallbackContext callbackContext) {
		// Reports 1 only when both the SIP API and VoIP are available on the device, otherwise 0.
		boolean supported = SipManager.isApiSupported(webView.getContext()) && SipManager.isVoipSupported(webView.getContext());
		callbackContext.success(supported ? 1 : 0);
	}
	
	private void handleSetSpeakerMode(int mode, CallbackContext callbackContext) {
        synchronized (this) {
	        SipAudioCall call = getActiveCall();
	        // With no active call the system speakerphone is switched directly; during a call the
	        // call's own speaker mode is used.
	        if (call == null)
	        	audioManager.setSpeakerphoneOn(mode == 1);
	        else
	        	  call.setSpeakerMode(mode == 1);
	        // Records whether the speaker was turned on here, so `clearAudioCall` can switch it
	        // off again once all calls are gone.
	        clearSpeaker = mode == 1;
            if (callbackContext != null)
                callbackContext.success();
            else
                Log.i(TAG, "setSpeakerMode: " + mode);
        }
	}
	
	private void handleSetMuteMode(int mode, CallbackContext callbackContext) {
        synchronized (this) {
    		SipAudioCall call = getActiveCall();
    		if (call != null) {
    			// `toggleMute` only flips the state, so it is called only when the current state
    			// differs from the one asked for. For example, a muted call with mode 0 gives
    			// toggle = true and is unmuted.
    			boolean toggle = call.isMuted() != (mode == 1);
    			if (toggle)
    				call.toggleMute();
    			callbackContext.success();
    		}
    		else 
    			callbackContext.error("no active call!!!");
        }
	}
	
	private void handleGetPhoneState(CallbackContext callbackContext) {
		try {
            synchronized (this) {
	            // Reply shape: isSpeakerOn, isMuted of the active call (false without one), calls
	            // as the number of tracked calls, and established as whether an active call
	            // exists.
	            JSONObject phoneState = new JSONObject();
                SipAudioCall call = getActiveCall();
    			phoneState.put("isSpeakerOn", isSpeakerOn());
    			phoneState.put("isMuted", call == null ? false : call.isMuted());
    			phoneState.put("calls", audioCalls.size());
    			phoneState.put("established",  call == null ? false : true);
                callbackContext.success(phoneState);
            }
		} 
		catch (Throwable e) { 
			Log.e(TAG, "handleGetPhoneState()", e); 
			callbackContext.error(e.toString());
		}
	}
	
	private boolean isSpeakerOn() {
	    return audioManager.isSpeakerphoneOn();
    }
	
	private void handleIncomingCall(Intent intent) {
		try {
			// The session listener only logs session errors; call state changes come through the
			// `CallListener` set in `answerCall`.
			SipSession session = sipManager.getSessionFor(intent);
			Log.d(TAG, "handleIncomingCall: " + session.getCallId());
			session.setListener(sessionListener);
			SipProfile peerProfile = session.getPeerProfile();
			
			// CTI calls and calls matching the auto-answer peer are answered directly; all others ring
			if (! session.getCallId().endsWith("CTI") && (autoAnswerCall == null || (autoAnswerCall.isEmpty() == false && autoAnswerCall.equals(peerProfile.getUserName()) == false))) {
                synchronized (this) {
                	// A call is accepted only when the cellular phone is idle and there are either
                	// no calls or, with camp-on allowed, an unheld call already running. For
                	// example, a single held call with no active one causes the new call to be
                	// refused.
                	boolean isValidCall = currPhoneState == TelephonyManager.CALL_STATE_IDLE && 
    					(audioCalls.size() == 0 || allowCampOn && hasActiveCall());
                    if (! isValidCall) {
                        // The refused call returns before the auto-answer value is reset, so that
                        // value stays set for a later call.
                        session.endCall();
                        return;
                    }
                    else {
            			// The call is attached but not answered here; it only rings locally until
            			// it is answered elsewhere or ended.
            			SipAudioCall audioCall = answerCall(intent, session);
            			if (audioCall != null) {
            				audioCalls.add(audioCall);
            			}
            			
	                    int ringerMode = audioManager.getRingerMode();
	                    boolean ringerOn = audioCall != null && ringerMode == AudioManager.RINGER_MODE_NORMAL;
	                    // The ringtone plays only in normal ringer mode, when the call was
	                    // attached and there is no active call. When a call is waiting during
	                    // another call, only the vibration below signals it.
	                    if (ringerOn && ringtonePlayer != null && ! hasActiveCall()) {
	                        if (audioManager.getStreamVolume(AudioManager.STREAM_RING) > 0) {
	                        	// Transient focus for the ring stream is recorded as level 1, so
	                        	// `onCallEstablished` still asks for full focus later. The
	                        	// ringtone plays even if focus is refused.
	                        	int result = audioManager.requestAudioFocus(audioFocusListener, AudioManager.STREAM_RING, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK);
	                            if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
	                            	hasAudioFocus = 1;
	                                Log.i(TAG, "audio ring focus granted");
	                            }
	                            else {
	                            	Log.w(TAG, "requesting audio ring focus rejected");
	                            }
	
		    					Log.d(TAG, "playing ringtone");
		                        try {
									// The player loops and is only paused elsewhere, so it is
									// rewound to start the ringtone from the beginning.
									ringtonePlayer.seekTo(0);
			                        ringtonePlayer.start();
		                        }
		                        catch (Throwable e) {
		                        }
	                        }
	                    }
	                    
                        // Vibrates when the ringer settings ask for it, or always when another
                        // call is active. A repeat index of 0 loops the pattern until
                        // `onCallEnded` cancels the vibrator.
                        if (audioManager.shouldVibrate(AudioManager.VIBRATE_TYPE_RINGER) || hasActiveCall()) {
                        	Vibrator vibrator = (Vibrator)webView.getContext().getSystemService(Context.VIBRATOR_SERVICE);
                            if (vibrator != null) {
	                            long[] pattern = {50, 500, 200,  500,200, 500, 500};
	                            vibrator.vibrate(pattern, 0);
                            }
                        }
                    }
                }
    			// Window flags may only be changed on the UI thread. These flags let the call
    			// screen show over the lock screen and turn the display on, and `onCallEnded`
    			// clears them again.
    			cordova.getActivity().runOnUiThread(new Runnable() {
    	        	@Override
    				public void run() {
                  		myPortalMobile.moveToFrontOnUi(webView, cordova, WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | 
              				WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
              				WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
         				
    	            }
    			});
            }
            else {
    			SipAudioCall audioCall = answerCall(intent, session);
    			if (audioCall != null) {
    				// For a first call, remember whether the speaker was off so that it is
    				// switched off again once all calls are cleared. For any later call, the
    				// current active call is put on hold before the new one is answered.
    				if (audioCalls.size() == 0)
    		        	clearSpeaker = isSpeakerOn() == false;
    				else
    					holdActiveCall(null);
    				
    				audioCalls.add(audioCall);
    				// Answers with a 30-second timeout. `onCallEstablished` then starts the audio.
    				audioCall.answerCall(30);
    			}
            }
			// The auto-answer setting applies to a single incoming call only.
			autoAnswerCall = null;
		} 
		catch (SipException e) {
			Log.w(TAG, "handleIncomingCall: " + e);
		}
	}
	
	/**
	 * True when the speaker must be turned off by `clearAudioCall`; `handleSetSpeakerMode(0,
	 * null)` resets it to false.
	 */
	private boolean clearSpeaker = false;
	private SipAudioCall answerCall(Intent intent, SipSession session) throws SipException {
		try {
			// An incoming call may carry no SDP offer; an empty description is passed to
			// `attachCall` instead of null.
			String sessionDescription = SipManager.getOfferSessionDescription(intent);
			if (sessionDescription == null)
				sessionDescription = "";
			
			SipAudioCall audioCall = new SipAudioCallEx(webView.getContext(), session.getLocalProfile());
			SipProfile peerProfile = session.getPeerProfile();
			Log.d(TAG, "remote peer: " + peerProfile.getUriString());
			audioCall.attachCall(session, sessionDescription);
			audioCall.setListener(audioCallListener);
			return audioCall;
		} 
		catch (Throwable e) {
			Log.e(TAG, "answerCall", e);
			// Every failure, including runtime errors from attaching, is turned into a
			// `SipException`, which `handleIncomingCall` catches and logs.
			throw new SipException("answerCall()", e);
		}
	}

	@Override
	public void initialize(CordovaInterface cordova, CordovaWebView webView) {
		super.initialize(cordova, webView);
        Log.i(TAG, "initialize");
        
        // On devices without SIP or VoIP support, neither the receiver nor the phone listener is
        // registered, and `onDestroy` then skips both.
        if (SipManager.isApiSupported(webView.getContext()) && SipManager.isVoipSupported(webView.getContext())) {
	        IntentFilter filter = new IntentFilter();
	        // The action must match the one set on the PendingIntent in `setSipProfile`, because
	        // SIP incoming-call broadcasts reach the plugin only through this filter.
	        filter.addAction(INCOMING_CALL_RECEIVED);
	        callReceiver = new IncomingCallReceiver(this);
	        webView.getContext().registerReceiver(callReceiver, filter);	        
	
	        //listen to phone state changed!!!        
	        TelephonyManager telMgr = (TelephonyManager)cordova.getActivity().getSystemService(Context.TELEPHONY_SERVICE);
	        if (telMgr != null) {
	        	phoneStateListener = new PhoneStateListener() {
	                @Override
	                public void onCallStateChanged(int state, String phoneNumber) {
	                    LOG.d(TAG, "onCallStateChanged: " + state);
	                    currPhoneState = state;
	                }
	              };
	              telMgr.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
	        }
        }
	}

	@Override
	public void onPause(boolean multitasking) {
		super.onPause(multitasking);
	}

	@Override
	public void onResume(boolean multitasking) {
		super.onResume(multitasking);
	}

	@Override
	public void onDestroy() {
        Log.i(TAG, "onDestroy");
        if (callReceiver != null) {
            webView.getContext().unregisterReceiver(callReceiver);
            callReceiver = null;
        }
        
        if (phoneStateListener != null) {
          TelephonyManager telMgr = 
                  (TelephonyManager)cordova.getActivity().getSystemService(Context.TELEPHONY_SERVICE);
          telMgr.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
          phoneStateListener = null;
        }

        // The event callback is cleared first, so no "onStop" event is sent while the plugin is
        // being destroyed.
        evtCallbackContext = null;
		stopSip();
		super.onDestroy();
	}

	@Override
	public void onReset() {
    	Log.w(TAG, "onReset");
		super.onReset();
	}

	/**
	 * Ends every call still in progress, closes all of them and empties the set. It then silences
	 * the ringtone, gives up audio focus and turns the speaker off if this plugin turned it on.
	 * With no calls, only the audio cleanup runs.
	 */
	private synchronized void clearAudioCall() {
        if (audioCalls.isEmpty()) {
            releaseAudioFocus();
            if (clearSpeaker)
            	handleSetSpeakerMode(0, null);
			return;
        }

		for (SipAudioCall call : audioCalls) {
            if (call.isInCall()) {
                try {
                    // A failure to end one call is ignored, so the remaining calls are still
                    // closed.
                    call.endCall();
                } 
                catch (SipException ex) {}
            }
            call.close();
		}
		audioCalls.clear();
        
        try {
            if (ringtonePlayer != null && ringtonePlayer.isPlaying())
                ringtonePlayer.pause();
        }
        catch (Throwable e) {   
        }

        releaseAudioFocus();
        if (clearSpeaker)
        	handleSetSpeakerMode(0, null);
	}
	
	/**
	 * An active call is one that is in a call and not on hold.
	 */
	private synchronized boolean hasActiveCall() {
		for (SipAudioCall call : audioCalls) {
            if (call.isInCall() && call.isOnHold() == false)
                return true;
		}
        return false;
	}
	
	/**
	 * Returns the first active call found, or null if there is none.
	 */
	private synchronized SipAudioCall getActiveCall() {
		for (SipAudioCall call : audioCalls) {
            if (call.isInCall() && call.isOnHold() == false)
                return call;
		}
        return null;
	}

	/**
	 * Takes a null callback when used internally from `handleIncomingCall`. "CallNotFound" is
	 * reported both when no active call exists and when holding fails.
	 */
	private synchronized void holdActiveCall(final CallbackContext callbackContext) {
	    SipAudioCall call = null;
        for (final SipAudioCall next : audioCalls) {
            if (next.isInCall() && next.isOnHold() == false) {
                call = next;
                break;
            }
        }
        if (call != null) {
            try {
                // Holds the call with a 5-second timeout. Completion is reported later through
                // `CallListener.onCallHeld`.
                call.holdCall(5);
    			if (callbackContext != null)
    				callbackContext.success();
    			return;
		    } 
		    catch (SipException e) {
		        Log.w("holdActiveCall()", e);
		    }
        }
        
        if (callbackContext != null)
        	callbackContext.error("CallNotFound");
	}
	
	@Override
	public void onRegistering(String localProfileUri) {
        try {
        	// The listener gets only a URI, so a profile is rebuilt from it to report name and
        	// domain. Parse or JSON errors drop the event without notice.
        	SipProfile localProfile = new SipProfile.Builder(localProfileUri).build();
			JSONArray args = new JSONArray();
			args.put(toJSON(localProfile));
			fireEvent("onRegistering", args);
		} 
		catch (Throwable e) {
		}
	}

	@Override
	public void onRegistrationDone(String localProfileUri, long expiryTime) {
        try {
        	SipProfile localProfile = new SipProfile.Builder(localProfileUri).build();
			JSONArray args = new JSONArray();
			args.put(toJSON(localProfile));
			// Event arguments are [profile, expiryTime]. The failure event below uses [profile,
			// errorCode, errorMessage].
			args.put(expiryTime);
			fireEvent("onRegistrationDone", args);
		} 
		catch (Throwable e) {
		}
	}

	@Override
	public void onRegistrationFailed(String localProfileUri, int errorCode, String errorMessage) {
        try {
        	SipProfile localProfile = new SipProfile.Builder(localProfileUri).build();
			JSONArray args = new JSONArray();
			args.put(toJSON(localProfile));
			args.put(errorCode);
			args.put(errorMessage);
			fireEvent("onRegistrationFailed", args);
		} 
		catch (Throwable e) {
		}
	}
	
	private JSONObject toJSON(SipProfile profile) throws JSONException {
		JSONObject ret = new JSONObject();
	    ret.put("name", profile.getUserName());
	    ret.put("domain", profile.getSipDomain());
	    return ret;
	}
	
	/**
	 * Events are sent only while a "start" callback is stored, as {event, args}; missing args
	 * become an empty array.
	 */
	private void fireEvent(String eventName, JSONArray argv) {
		if (evtCallbackContext == null)
			return;
			
		try {
			JSONObject evt = new JSONObject();
		    evt.put("event", eventName);
		    evt.put("args", argv == null ? new JSONArray() : argv);
			PluginResult result = new PluginResult(PluginResult.Status.OK, evt);
			// Each event except "onStop" keeps the callback alive, so "onStop" is the last result
			// the script receives.
			if (eventName.equals("onStop") == false)
				result.setKeepCallback(true);
			evtCallbackContext.sendPluginResult(result);
		} 
		catch (Throwable e) {
		}
	}

    private void startSip() {
        synchronized (this) {
	        Log.i(TAG, "sip started");
	        audioFocusListener = new AudioFocusListener();
	        // Must run before "setProfile". Without a manager, `setSipProfile` reports
	        // ERR_INVALID_STATE.
	        sipManager = SipManager.newInstance(webView.getContext());
	        audioManager = (AudioManager)webView.getContext().getSystemService(Context.AUDIO_SERVICE);
        }
        fireEvent("onStart", null);
    }

    private void stopSip() {
        synchronized (this) {
	        //remove profile
            Log.i(TAG, "sip stopped");
            // Must run before `sipManager` is cleared, because closing the profile unregisters it
            // through the manager.
            closeProfile();
            sipManager = null;
            audioFocusListener = null;
            audioManager = null;
        }
        fireEvent("onStop", null);
    }
    
    /**
     * Builds a looping player for the default ringtone on the ring stream and prepares it once. It
     * is reused for every incoming call until the profile is closed.
     */
    private synchronized void createRingtonePlayer() {
        if (ringtonePlayer != null)
            return;
        
        try {
			ringtonePlayer = new MediaPlayer();
	        ringtonePlayer.setDataSource(webView.getContext(), RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE));
	        ringtonePlayer.setAudioStreamType(AudioManager.STREAM_RING);
	        ringtonePlayer.setLooping(true);
	        ringtonePlayer.prepare();
        }
        catch (Throwable e) {
        	LOG.e(TAG, "create ringtone player failed: " + e);
        }
    }
    
    private synchronized void deleteRingtonePlayer() {
        if (ringtonePlayer != null) {
            try {
                // Stopping can throw in some player states; reset and release still run afterward.
                ringtonePlayer.stop();
            }
            catch (Throwable ex) {};
            ringtonePlayer.reset();
            ringtonePlayer.release();
            ringtonePlayer = null;
        }
    }
    
    private void closeProfile() {
    	if (sipProfile != null) {
    		// Calls are ended before the profile is unregistered or closed.
    		clearAudioCall();
            try {
    	        if (sipManager.isRegistered(sipProfile.getUriString())) {
    	        	// The manager is copied into a local so the unregister listener can still
    	        	// close the profile after `stopSip` clears the field.
    	        	final SipManager manager = sipManager;
    	        	SipRegistrationListener listener = new SipRegistrationListener() {
    	        		public void onRegistrationDone(String localProfileUri, long expiryTime) {
    	        			close(localProfileUri);
    			        }

    			        public void onRegistrationFailed(String localProfileUri, int errorCode, String errorMessage) {
    			        	close(localProfileUri);
    			        }
    			        
    			        private void close(String localProfileUri) {
    		                try {
                        		if (manager != null)
                        			manager.close(localProfileUri);
                            } 
                            catch (Throwable e) {
    				        	Log.e(TAG, "sip close profile failed: " + e);
                            }
    			        }

    			        public void onRegistering(String localProfileUri) {
    			        }
    	        	};
    	        	
    	        	// Unregistration finishes asynchronously. The listener closes the profile when
    	        	// unregistration is done and also when it fails.
    	        	sipManager.unregister(sipProfile, listener);
    	    	}
            	else
            		sipManager.close(sipProfile.getUriString());
            } 
            catch (SipException e) {
            	LOG.e(TAG, "sip close profile failed: " + e);
            }
            // The profile and ringtone player are dropped even when unregistering or closing
            // threw.
            sipProfile = null;
            deleteRingtonePlayer();
    	}
    }
    
    private void setSipProfile(JSONObject profileParam, CallbackContext callbackContext) {
        int error = NO_ERROR;
        if (sipManager == null)
            error = ERR_INVALID_STATE;
        
        SipProfile profile = null;
        if (error == NO_ERROR && profileParam != null) {
        	String sipName = profileParam.optString("name");
        	String domain = profileParam.optString("domain");
        	String password = profileParam.optString("password");
            // Name and domain are required. The password may be empty, because `optString` returns
            // an empty string for missing keys.
            if (sipName.isEmpty() || domain.isEmpty()) {
                error = ERR_INVALID_PARAMETER;
            }
            else {
                try {
                    SipProfile.Builder builder = new SipProfile.Builder(sipName, domain);
                    builder.setPassword(password);
                    builder.setAutoRegistration(true);
                    
                    String protocol = profileParam.optString("protocol");
	                // Only "UDP" or "TCP" are set on the builder; any other value keeps the
	                // builder's default protocol.
	                if (protocol.equals("UDP") || protocol.equals("TCP"))
	                	builder.setProtocol(protocol);
                    
                    int port = profileParam.optInt("port");
                    // Only ports from 1 to 65535 are used; 0, a missing value or larger numbers
                    // keep the default.
                    if (port > 0 && port <= 0xffff)
                        builder.setPort(port);
                    
                    if (! profileParam.optString("authname").isEmpty())
                        builder.setAuthUserName(profileParam.optString("authname"));
                    profile = builder.build();
                }
                catch (ParseException ex) {
                    //ignore 
                }
            }
        }

        // Also covers a null parameter object and a `ParseException` from the builder; both leave
        // the profile null.
        if (error == NO_ERROR && profile == null)
            error = ERR_INVALID_PARAMETER;
        
        //检测是否变更了sipProfile, 注销之前的
        if (error == NO_ERROR && sipProfile != null && (
                sipProfile.getUriString().equals(profile.getUriString()) == false ||
                sipProfile.getPort() != profile.getPort() ||
                sipProfile.getProtocol().equals(profile.getProtocol()) == false ||
                (sipProfile.getAuthUserName() == null && profile.getAuthUserName() != null) ||
                (sipProfile.getAuthUserName() != null && profile.getAuthUserName() == null) ||
                (sipProfile.getAuthUserName() != null && profile.getAuthUserName() != null && 
                	sipProfile.getAuthUserName().equals(profile.getAuthUserName()) == false)))
            closeProfile();
        
        //open SIP profile
        if (error == NO_ERROR && sipProfile == null) {
            // Incoming-call broadcasts carry this action, which the receiver set up in
            // `initialize` listens for.
            Intent intent = new Intent();
            intent.setAction(INCOMING_CALL_RECEIVED);
            PendingIntent pendingIntent = PendingIntent.getBroadcast(webView.getContext(), 0, intent, 2);
	        // The field is set before opening so it reflects the open profile, and it is reset to
	        // null if opening fails.
	        sipProfile = profile;
	        try {
	            sipManager.open(sipProfile, pendingIntent, this);
	        }
			catch (SipException e) {
				Log.w(TAG, "sipManager.open failed!!!", e);
				sipProfile = null;
				error = ERR_OPERATION_FAILED;
			}
        }
        
        if (error == NO_ERROR) {
            // A profile equal to the one already open is not reopened. Even then, success is
            // reported and camp-on is updated. For example, changing only the port from 5060 to
            // 5061 closes and reopens the profile.
            allowCampOn = profileParam.optBoolean("allowCampOn", true);
            callbackContext.success();
        }
        else
            callbackContext.error(error);
    }
    
    /**
     * Reaches the call's audio group through reflection and sets it to hold mode, so only the
     * newly established call carries audio. Any failure is only logged.
     */
    private void holdAudioGroup(SipAudioCall call) {
    	try {
		    Object audioGroup = call.getClass().getMethod("getAudioGroup").invoke(call);
		    audioGroup.getClass().getMethod("setMode", int.class).invoke(audioGroup, /*AudioGroup.MODE_ON_HOLD=*/0);
    	}
    	catch (Throwable ex) {
    		Log.w(TAG, "holdAudioGroup failed!!!", ex);
    	}
    }
    
    /**
     * Sets the focus level: 2 after a full gain, 0 after a permanent loss, and 1 for transient
     * changes.
     */
    private class AudioFocusListener implements AudioManager.OnAudioFocusChangeListener {        
        @Override
        public void onAudioFocusChange(int focusChange) {
            Log.d(TAG, "onAudioFocusChange: " + focusChange);
            if (focusChange == AudioManager.AUDIOFOCUS_GAIN)
                hasAudioFocus = 2;
            else if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
                hasAudioFocus = 0;
                // A permanent loss gives up the request, so `releaseAudioFocus` later finds level
                // 0 and does not abandon it twice.
                audioManager.abandonAudioFocus(audioFocusListener);
            }
            else
                hasAudioFocus = 1;
        }
    }
	
    /**
     * Returns audio to its normal state after the last call: it gives up focus, leaves
     * communication mode and points the volume keys back at the ring stream. It does nothing after
     * `stopSip` has cleared the audio manager.
     */
    private synchronized void releaseAudioFocus() {
    	if (audioManager == null)
    		return;
    	
        if (hasAudioFocus > 0) {
            Log.i(TAG, "audio focus released");
            hasAudioFocus = 0;
            audioManager.abandonAudioFocus(audioFocusListener);
        }
            
        if (audioManager.getMode() == AudioManager.MODE_IN_COMMUNICATION) {
            Log.i(TAG, "audio: mode_normal");
            audioManager.setMode(AudioManager.MODE_NORMAL);
        }
        
        Log.i(TAG, "audio: stream_ring");
        cordova.getActivity().setVolumeControlStream(AudioManager.STREAM_RING);
    }
    
    private class SessionListener extends SipSession.Listener {
		@Override
		public void onError(SipSession session, int errorCode, String message) {
			Log.w(TAG, "onError: " + session.getCallId() + ", " + errorCode + ", " + message);
		}

		@Override
		public void onCallChangeFailed(SipSession session, int errorCode, String message) {
			Log.w(TAG, "onError: " + session.getCallId() + ", " + errorCode + ", " + message);
		}
    }

    private class CallListener extends SipAudioCall.Listener {
		public void onReadyToCall(SipAudioCall call) {
			Log.d(TAG, "onReadyToCall");
		}

		public void onCalling(SipAudioCall call) {
			Log.d(TAG, "onCalling: " + call.getPeerProfile().getUriString());
		}

		public void onRinging(SipAudioCall call, SipProfile caller) {
			Log.d(TAG, "onRinging: " + call.getPeerProfile().getUriString());
		}

		public void onRingingBack(SipAudioCall call) {
			Log.d(TAG, "onRingingBack: " + call.getPeerProfile().getUriString());
		}

		// Pauses the ring tone, puts the audio group of any other active
		// call on hold and starts audio for the established call.
		public void onCallEstablished(SipAudioCall call) {
  			Log.d(TAG, "onCallEstablished: " + call.getPeerProfile().getUriString());
            try {
                synchronized (OssoSipPlugin.this) {
                    if (ringtonePlayer != null && ringtonePlayer.isPlaying())
                        ringtonePlayer.pause();
                }
            }
            catch (Throwable e) {   
            }
            
            // Other unheld calls lose audio through their audio group; no SIP hold request is sent
            // to them.
            for (SipAudioCall anotherCall : audioCalls) {
                if (anotherCall != call && anotherCall.isInCall() && anotherCall.isOnHold() == false)
                    holdAudioGroup(anotherCall);
            }
            
			call.startAudio();
			// A new call always starts unmuted, whatever state the call object had before.
			if (call.isMuted())
				call.toggleMute();
				
			// Only the first call switches the audio mode, the volume keys and full focus to
			// voice; further calls reuse that setup.
			if (audioCalls.size() == 1) {
	            Log.i(TAG, "audio mode in communication");
	            audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
	        	cordova.getActivity().setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
			 
	            if (hasAudioFocus != 2) {
	        		int result = audioManager.requestAudioFocus(audioFocusListener, AudioManager.STREAM_VOICE_CALL, 
	        				AudioManager.AUDIOFOCUS_GAIN);
	                if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
	                    hasAudioFocus = 2;
	                    Log.i(TAG, "audio focus granted");
	                }
	                else {
	                	Log.w(TAG, "requesting audio focus rejected");
	                }
	            }
			}
		}

		public void onCallEnded(SipAudioCall call) {
  			Log.d(TAG, "onCallEnded");
            try {
                synchronized (OssoSipPlugin.this) {
                    // While an auto-answer peer is still set, the ringtone is left playing.
                    if (ringtonePlayer != null && autoAnswerCall == null && ringtonePlayer.isPlaying())
                        ringtonePlayer.pause();
                }
            }
            catch (Throwable e) {   
            }
            
            synchronized (OssoSipPlugin.this) {
                audioCalls.remove(call);
                // Audio focus is released only when the last call ends.
                if (audioCalls.size() == 0)
                    releaseAudioFocus();
            }
            
            cordova.getActivity().runOnUiThread(new Runnable() {
                @Override
				public void run() {
                  	Vibrator vibrator = (Vibrator)webView.getContext().getSystemService(Context.VIBRATOR_SERVICE);
                    if (vibrator != null)
                      	vibrator.cancel();
                      	
                    cordova.getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
                    cordova.getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
                    cordova.getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
                    KeyguardManager km = (KeyguardManager)webView.getContext().getSystemService(Context.KEYGUARD_SERVICE);
                    // If the device is still locked once the call ends, the app is sent to the
                    // background so the lock screen shows again.
                    if (km.inKeyguardRestrictedInputMode())
                        cordova.getActivity().moveTaskToBack(true);
                }
			});
		}

		public void onCallBusy(SipAudioCall call) {
  			Log.d(TAG, "onCallBusy: " + call.getPeerProfile().getUriString());
		}

		public void onCallHeld(SipAudioCall call) {
  			Log.d(TAG, "onCallHeld: " + call.getPeerProfile().getUriString());
		}
		
        public void onError(SipAudioCall call, int errorCode, String errorMessage) {
        	Log.w(TAG, "onError: " + errorCode + ", " + errorMessage);
        }
    }

    /**
     * Static receiver with an explicit plugin reference, registered in `initialize` for the
     * incoming-call action and removed in `onDestroy`.
     */
    private static class IncomingCallReceiver extends BroadcastReceiver {
        private OssoSipPlugin plugin;
        public IncomingCallReceiver(OssoSipPlugin plugin) {
        	this.plugin = plugin;
        }
        
       /**
         * Hands the incoming call over to the plugin.
         * @param context The context under which the receiver is running.
         * @param intent The intent being received.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
        	plugin.handleIncomingCall(intent);
        }
    }
    
	/************************************************
	 * error codes reported to the callback
	 */
	private static final int NO_ERROR = 0;
	private static final int ERR_INVALID_PARAMETER = -1;
	private static final int ERR_INVALID_STATE = -2;
	private final static int ERR_OPERATION_FAILED = -1000;

    /**
     * Shared by the intent filter in `initialize` and the PendingIntent in `setSipProfile`; both
     * must use this same string.
     */
    private final static String INCOMING_CALL_RECEIVED = "com.sen.sme.ucsmart.myportal.OssoSipPlugin.INCOMING_CALL";
}
