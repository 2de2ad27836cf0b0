/*
 * Receives the text-to-speech initialization callback and ignores the status.
 */
package de.belsanex.g4b.listener;

import android.speech.tts.TextToSpeech;

public class TextToSpeechListener implements TextToSpeech.OnInitListener {

	@Override
	public void onInit(int status) {
	}

}
