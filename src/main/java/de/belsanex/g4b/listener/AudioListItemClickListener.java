/*
 * Toggles audio playback for rows of an audio list, where each clicked row view carries its Media
 * item as its tag. A click on a playing row marks it stopped and tells the host activity to stop.
 * A click on any other row first stops and releases whatever the previous row started. The static
 * lastRow is shared by every instance of this listener.
 */
package de.belsanex.g4b.listener;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import de.belsanex.g4b.IAudioPlayable;
import de.belsanex.g4b.R;
import de.belsanex.g4b.adapter.ListAudioAdapter;
import de.belsanex.g4b.pojo.Media;

public class AudioListItemClickListener implements View.OnClickListener {
	
	/**
	 * Null until the first play; after that it holds the most recently started row.
	 */
	private static View lastRow = null;
	private static final String TAG = AudioListItemClickListener.class.getSimpleName();
	private final Activity activity;
	ListAudioAdapter listAudioAdapter;
	
	public AudioListItemClickListener(ListAudioAdapter listAudioAdapter, Activity activity) {
		this.activity = activity;
		this.listAudioAdapter = listAudioAdapter;
	}
	
	@Override
	public void onClick(View v) {
		Log.d(TAG, "onClick(View v)");
		// Clicks do nothing unless the host activity implements IAudioPlayable.
		if (activity instanceof IAudioPlayable) {
			Media media = (Media) v.getTag();
			if (media.isPlaying()) {
				Log.d(TAG, "Audio Stop");
				setStopIcon(v);
				((IAudioPlayable) activity).stopAudio();
			}
			else {
				Log.d(TAG, "Audio Play");
				// Stopping and releasing the old player first keeps only one row in the playing
				// state.
				if (lastRow != null) {
					Log.d(TAG, "Reset lastRow");
					setStopIcon(lastRow);
					((IAudioPlayable) activity).stopAudio();
					((IAudioPlayable) activity).releaseMediaPlayer();
				}
				setPlayIcon(v);
				lastRow = v;
				((IAudioPlayable) activity).playAudio(v);
			}
		}
		else {
			Log.d(TAG, "onClick(View v) -- Activity is not Instance of IAudioPlayable");
		}
	}
	
	/**
	 * Only flips the Media flag and calls notifyDataSetChanged, so the adapter redraws the icon.
	 */
	private void setStopIcon(View v) {
		final Media media = (Media) v.getTag();
		media.setPlaying(false);
		listAudioAdapter.notifyDataSetChanged();
	}
	
	private void setPlayIcon(View v) {
		final Media media = (Media) v.getTag();
		media.setPlaying(true);
		listAudioAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Needs lastRow to be set by an earlier play.
	 */
	public static void setLastAudioIconPlay() {
		Log.d(TAG, "setLastAudioIconPlay()");
		ImageView imgviewAudioLine = (ImageView) lastRow.findViewById(R.id.listIcon);
		imgviewAudioLine.setImageResource(R.drawable.list_icon_audio);
	}

	/**
	 * Passes the last played row through onClick, so the same play and stop toggle applies.
	 */
	public void stopPlay() {
		onClick(lastRow);
	}
}
