/*
 * Holds the ring state of an incoming call and drives the ringtone player and audio focus from it.
 * setCallState(RINGING) takes the focus, lazily creates the looping player through createSounds
 * and starts it. setCallState(IDLE) rewinds the player, drops the focus and resets the audio mode.
 * deletePlayer releases the player entirely, so the next createSounds builds a new one. The stored
 * state also chooses which stream the volume keys adjust.
 */
package com.torrovo.sme.myportaltogo;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.util.Log;
import android.view.KeyEvent;

/**
 * Rings for an incoming HFA call and routes the volume keys to the ring or the call stream.
 */
public class VoipAudioManager {
	private static final String TAG = "VoipAudioManager";

	public enum CallState { IDLE, RINGING }

	public enum BluetoothMode { AUTOMATIC, DISABLED, MANUELL }

	public AudioFocusManager audioFocusManager = new AudioFocusManager();
	public BluetoothMode bluetoothMode = BluetoothMode.AUTOMATIC;

	private final Context context;
	private final AudioManager audioManager;
	private CallState callState = CallState.IDLE;
	/**
	 * When true, the loudspeaker is switched on for RINGING and off again on IDLE. Changing it
	 * between those two calls leaves the speaker in whatever state it had.
	 */
	private boolean forceLoudspeakerRinger = false;
	/**
	 * While true, RINGING only records the state, the same as a silent ring.
	 */
	private boolean shuttingDown = false;
	private MediaPlayer ringtonePlayer = null;

	public VoipAudioManager(Context context) {
		this.context = context;
		audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
	}

	public void init2(BluetoothMode mode) {
		Log.i(TAG, "init2 bluetooth mode: " + mode);
		bluetoothMode = mode;
	}

	public BluetoothMode getBluetoothMode() {
		return bluetoothMode;
	}

	public void setForceLoudspeakerRinger(boolean force) {
		forceLoudspeakerRinger = force;
	}

	public boolean getForceLoudspeakerRinger() {
		return forceLoudspeakerRinger;
	}

	public void setShuttingDown(boolean shuttingDown) {
		this.shuttingDown = shuttingDown;
	}

	public CallState getCallState() {
		return callState;
	}

	public boolean isCallStateRinging(CallState state) {
		return state == CallState.RINGING;
	}

	/**
	 * RINGING rings with the audio focus unless silent, on the loudspeaker when that is forced.
	 * IDLE stops the ring, abandons the focus and sets the audio mode back to normal.
	 */
	public synchronized void setCallState(CallState state, boolean silent) {
		Log.i(TAG, "setCallState: " + state + " silent: " + silent);
		// The state is stored before the silent check. A silent RINGING therefore still counts as
		// ringing for isCallStateRinging and for volume-key routing.
		callState = state;
		if (state == CallState.RINGING) {
			if (silent || shuttingDown) {
				return;
			}
			audioFocusManager.requestAudioFocus(audioManager, AudioManager.STREAM_RING);
			if (forceLoudspeakerRinger) {
				audioManager.setSpeakerphoneOn(true);
			}
			createSounds();
			// If createSounds failed, ringtonePlayer stays null and the call rings without sound.
			if (ringtonePlayer != null && !ringtonePlayer.isPlaying()) {
				ringtonePlayer.start();
			}
		} else {
			if (ringtonePlayer != null && ringtonePlayer.isPlaying()) {
				ringtonePlayer.pause();
				// Pausing and seeking to 0, rather than stopping, keeps the player prepared, so
				// the next RINGING can call start again without prepare.
				ringtonePlayer.seekTo(0);
			}
			audioFocusManager.abandonAudioFocus(audioManager);
			if (forceLoudspeakerRinger) {
				audioManager.setSpeakerphoneOn(false);
			}
			// Runs on every IDLE, including the one from close, even when nothing was ringing.
			audioManager.setMode(AudioManager.MODE_NORMAL);
		}
	}

	public synchronized void createSounds() {
		if (ringtonePlayer != null) {
			// Once created, the player is reused. Only after deletePlayer has set it back to null
			// does the next call build a new player with the current default ringtone.
			return;
		}
		try {
			MediaPlayer player = new MediaPlayer();
			player.setDataSource(context, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE));
			player.setAudioStreamType(AudioManager.STREAM_RING);
			player.setLooping(true);
			player.prepare();
			// Assigned only after prepare succeeds, so a failure anywhere above leaves
			// ringtonePlayer null.
			ringtonePlayer = player;
		} catch (Throwable e) {
			Log.e(TAG, "create ringtone player failed: " + e);
		}
	}

	public synchronized void deletePlayer() {
		if (ringtonePlayer != null) {
			try {
				ringtonePlayer.stop();
			} catch (Throwable e) {
				Log.w(TAG, "stopping the ringtone player failed: " + e);
			}
			// release runs even when stop threw, for example on a player in a state where stop is
			// not allowed.
			ringtonePlayer.release();
			ringtonePlayer = null;
		}
	}

	public void close() {
		setCallState(CallState.IDLE, true);
	}

	/**
	 * The volume keys adjust the ring stream while ringing, else the call stream.
	 */
	public boolean onKeyVolumeAdjust(int keyCode) {
		if (keyCode != KeyEvent.KEYCODE_VOLUME_UP && keyCode != KeyEvent.KEYCODE_VOLUME_DOWN) {
			return false;
		}
		// Example: volume up while the state is RINGING raises STREAM_RING with the system volume
		// UI; after IDLE, the same key raises STREAM_VOICE_CALL.
		int stream = isCallStateRinging(callState) ? AudioManager.STREAM_RING : AudioManager.STREAM_VOICE_CALL;
		audioManager.adjustStreamVolume(stream,
				keyCode == KeyEvent.KEYCODE_VOLUME_UP ? AudioManager.ADJUST_RAISE : AudioManager.ADJUST_LOWER,
				AudioManager.FLAG_SHOW_UI);
		return true;
	}
}
