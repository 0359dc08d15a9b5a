/*
 * Wraps AudioManager's focus calls around one listener instance, so that abandonAudioFocus
 * releases the same focus that requestAudioFocus took.
 */
package com.torrovo.sme.myportaltogo;

import android.media.AudioManager;
import android.util.Log;

/**
 * Requests and abandons the audio focus that the ring of an incoming call takes.
 */
public class AudioFocusManager {
	private static final String TAG = "AudioFocusManager";

	/**
	 * Abandoning focus needs the same listener object that was used for the request, which is why
	 * it is a single final field. Focus changes are only logged.
	 */
	private final AudioManager.OnAudioFocusChangeListener focusListener = new AudioManager.OnAudioFocusChangeListener() {
		@Override
		public void onAudioFocusChange(int focusChange) {
			Log.d(TAG, "onAudioFocusChange: " + focusChange);
		}
	};

	public boolean requestAudioFocus(AudioManager audioManager, int streamType) {
		int result = audioManager.requestAudioFocus(focusListener, streamType, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
		Log.i(TAG, "audio focus request result: " + result);
		// Any result other than AUDIOFOCUS_REQUEST_GRANTED returns false.
		return result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
	}

	public void abandonAudioFocus(AudioManager audioManager) {
		if (audioManager != null) {
			audioManager.abandonAudioFocus(focusListener);
		}
	}
}
