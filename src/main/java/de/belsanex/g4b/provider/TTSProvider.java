/*
 * Keeps one TextToSpeech object in a process-wide single instance, so code that runs later can
 * fetch the engine after it has been created and stored.
 */
package de.belsanex.g4b.provider;

import android.speech.tts.TextToSpeech;

/**
 * Deise Klasse verwaltet das TTS Objekt, damit das Hinzufuegen der Sprachausgabe noch nach dem intialisieren des TTS Services erfolgen kann.
 */
public class TTSProvider {

	
	//=======================================
	//           Properties
	//=======================================
	private static TTSProvider ttsprovider = null;
	/**
	 * Null until setTts is called; callers of getTts must handle that case.
	 */
	private TextToSpeech tts; 

	//=======================================
	//          Akzessor Methoden
	//=======================================
	/**
	 * Singleton Methode um das TTSProvider Objekt zu erzeugen bzw. zurueckzugeben.
	 * @return
	 * 		TTSProvider Objekt.
	 */
	public static TTSProvider getTTSProvider()
	{
		// The first call creates the instance, and later calls return the same one with the stored
		// engine.
		if (ttsprovider == null)
		{
			ttsprovider = new TTSProvider();
		} // end if
		return ttsprovider;
	} // end getTTSProvider

	/**
	 * @param tts the tts to set
	 */
	public void setTts(TextToSpeech tts) {
		this.tts = tts;
	}

	/**
	 * @return the tts
	 */
	public TextToSpeech getTts() {
		return tts;
	}
	
}
