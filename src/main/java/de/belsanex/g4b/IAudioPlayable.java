package de.belsanex.g4b;

import android.view.View;

import de.belsanex.g4b.pojo.Media;

/**
 * This interface defines all methods that are used to play a audio file.
 * */
public interface IAudioPlayable {

    /**
     * Method to handle in one class playing of an audio file.
     * @param view {@link View}
     * */
    void playAudio(View view);

    /**
     * Method to stop a playing audio file.
     * */
    void stopAudio();

    /**
     * Release the audio player.
     * */
    void releaseMediaPlayer();

    /**
     * Prepare the audio file to play.
     * @param media {@link Media} This media contains all information about the audio file.
     * */
    void prepareAndPlayAudio(Media media);

}
