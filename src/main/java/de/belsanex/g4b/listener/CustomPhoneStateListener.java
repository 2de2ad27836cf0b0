/*
 * Tracks the phone's call state and records in ActivityUtilities whether a call is ringing. Only
 * the ringing state sets that flag to true; idle and off-hook both clear it. Ringing also shuts
 * down the current text-to-speech engine.
 */
package de.belsanex.g4b.listener;

import android.speech.tts.TextToSpeech;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import de.belsanex.g4b.util.ActivityUtilities;

public class CustomPhoneStateListener extends PhoneStateListener {

	private static final String TAG = CustomPhoneStateListener.class.getSimpleName();
	private TextToSpeech textToSpeech;

	public CustomPhoneStateListener(TextToSpeech textToSpeech) {
        this.textToSpeech = textToSpeech;
	}

	/** The engine can come after the listener, as the screen builds it on each start. */
	public void setTextToSpeech(TextToSpeech textToSpeech) {
		this.textToSpeech = textToSpeech;
	}

	@Override
	public void onCallStateChanged(int state, String incomingNumber) {
		// Passes the state to the base listener before handling it here.
		super.onCallStateChanged(state, incomingNumber);
		
		switch (state) {
		
			case TelephonyManager.CALL_STATE_IDLE:
				Log.i(TAG, "CALL_STATE_IDLE");
				ActivityUtilities.setPhoneCall(false);
				break;
				
			case TelephonyManager.CALL_STATE_RINGING:
				Log.i(TAG, "CALL_STATE_RINGING");
	        	ActivityUtilities.setPhoneCall(true);
	        	// The engine may still be unset, because setTextToSpeech can supply it after
	        	// construction.
	        	if (textToSpeech != null) {
	        		textToSpeech.shutdown();
	        	}
	            break;
	        	
			case TelephonyManager.CALL_STATE_OFFHOOK:
				Log.i(TAG, "CALL_STATE_OFFHOOK");
				ActivityUtilities.setPhoneCall(false);
				break;
		}
	}
}
