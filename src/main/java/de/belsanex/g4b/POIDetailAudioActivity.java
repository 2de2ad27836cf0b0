/*
 * Lists the audio media of the POI passed in the intent extra "poi" and plays them one at a time.
 * Row taps are handed to the adapter's AudioListItemClickListener, and playAudio takes the Media
 * from a view's tag. Each play builds a new MediaPlayer with this activity as its prepared,
 * completion and error listener. Completion and pause clear the playing flag of every listed Media
 * and release the player, and the adapter is retained across configuration changes.
 */
package de.belsanex.g4b;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import de.belsanex.g4b.adapter.ListAudioAdapter;
import de.belsanex.g4b.exceptions.ExceptionSimple;
import de.belsanex.g4b.listener.AudioListItemClickListener;
import de.belsanex.g4b.pojo.Media;
import de.belsanex.g4b.pojo.MediaType;
import de.belsanex.g4b.pojo.POI;
import de.belsanex.g4b.util.ActivityUtilities;

import java.io.IOException;
import java.util.ArrayList;

public class POIDetailAudioActivity extends ListActivity implements
		MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
		IAudioPlayable, MediaPlayer.OnErrorListener {

	private static final String TAG = POIDetailAudioActivity.class
			.getSimpleName();

	private static final String MEDIA_TYPE_AUDIO = "audio";

	private Object data;

	private Intent ownIntent;

	private POI currentPOI;

	/**
	 * The list the adapter shows; onPause and onCompletion clear the playing flags set on its
	 * entries.
	 */
	private ArrayList<Media> media = new ArrayList<Media>();

	private View audioView;

	private ListAudioAdapter listAudioAdapter;
	
	private MediaPlayer mediaPlayer;
	
	private TextView remainingTime;
	
	/**
	 * Background task that counts down the remaining play time; onCompletion cancels it when it is
	 * set.
	 */
	CountDownTime countDown;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		data = getLastNonConfigurationInstance();

		ownIntent = getIntent();
		ListView lv = getListView();

		currentPOI = (POI) ownIntent.getSerializableExtra("poi");

		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		listAudioAdapter = new ListAudioAdapter(this, R.layout.row_audio, media, inflater);

		// Without a "poi" extra the list stays empty.
		if (currentPOI != null) {
			createMediaList();
		}

		// A configuration change hands on the earlier adapter; its list is shown again through an
		// adapter of this activity, and onPause resets the flags of that list.
		if (data != null) {
			media = ((ListAudioAdapter) data).getMedia();
			listAudioAdapter = new ListAudioAdapter(this, R.layout.row_audio, media, inflater);
		}

		setListAdapter(listAudioAdapter);

		lv.setSelector(R.drawable.poi_item_selector);
		lv.setBackgroundResource(R.drawable.row_background_poi);
		lv.setDivider(getResources().getDrawable(R.drawable.divider));
		lv.setFadingEdgeLength(0);
		lv.setCacheColorHint(getResources().getColor(R.color.list_orange));
		lv.setScrollingCacheEnabled(false);

	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		// A row tap is passed on to the listener the adapter holds, with the row view as argument.
		listAudioAdapter.getAudioListItemClickListener().onClick(v);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The flags are reset and the list is redrawn so that no row still shows as playing when
		// the activity returns, and then the player is released.
		for (Media media : this.media) {
			media.setPlaying(false);
		}
		listAudioAdapter.notifyDataSetChanged();

		releaseMediaPlayer();
		
		if(audioView != null)
			audioView = null;
	}

	/**
	 * Walks the POI's media in order and keeps each one whose lower-cased type name contains
	 * "audio": a type named "Audio/MP3" becomes "audio/mp3" and is kept, while "Video" is skipped.
	 * Media with no type, or with a type that has no name, are left out.
	 */
	private void createMediaList() {
		for (Media medium : currentPOI.getMedia()) {
			if (medium.getMediaType() != null) {

				MediaType mediaType = medium.getMediaType();
				if (mediaType.getName() != null) {
					String mediaTypeName = mediaType.getName();
					String mediaTypeInLowerCase = mediaTypeName.toLowerCase();
					Log.d(TAG, mediaTypeInLowerCase);
					Log.d(TAG, mediaTypeName);
					if (mediaTypeInLowerCase.contains(MEDIA_TYPE_AUDIO)) {
						listAudioAdapter.add(medium);
					}

				}
			}
		}

	}


	@Override
	public void prepareAndPlayAudio(Media media) {
		Log.d(TAG, "playAudio()");
		// A fresh player is built on every request, with this activity as prepared, completion and
		// error listener; playback begins in onPrepared.
		initMediaPlayer();

		Log.d(TAG, "mediaURL -- " + media.getMediaURL());

		try {
			// reset puts the new player in its idle state, ActivityUtilities attaches the source
			// from the Media, and prepare blocks until the player is ready.
			mediaPlayer.reset();
			ActivityUtilities.addDataSourceForMediaPlayer(media, mediaPlayer, this);
			mediaPlayer.prepare();
		} catch (IllegalStateException iSE) {
			Log.d(TAG, "MediaPlay IllegalStateException -- " + iSE.getMessage());
			// Preparation failures reuse onError with MEDIA_ERROR_UNKNOWN, so the user gets
			// the same dialog as a playback error.
			onError(mediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		} catch (IOException iOException) {
			Log.d(TAG, "MediaPlay IOException -- " + iOException.getMessage());
			onError(mediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		}
	}

	@Override
	public void playAudio(View v) {

		// The view's tag must hold the Media that the view stands for.
		Media media = (Media) v.getTag();

		prepareAndPlayAudio(media);

	}
	
	@Override
	public void stopAudio() {
		// Does nothing when no player exists, for example after onCompletion or onPause has
		// released it.
		if(mediaPlayer != null)
			mediaPlayer.stop();
	}



	@Override
	public void onBackPressed() {
		// While audio plays, back stops playback through the adapter's listener instead of leaving
		// the screen.
		if(mediaPlayer != null && mediaPlayer.isPlaying()) {
			listAudioAdapter.getAudioListItemClickListener().stopPlay();
		} else
			super.onBackPressed();
	}

	/**
	 * Method to init a media player for playing sounds for each POI.
	 */
	private void initMediaPlayer() {
			// a player still held from an earlier track is let go first
			releaseMediaPlayer();
			mediaPlayer = new MediaPlayer();
			mediaPlayer.setOnPreparedListener(this);
			mediaPlayer.setOnCompletionListener(this);		
			mediaPlayer.setOnErrorListener(this);
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		mp.start();
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		Log.d(TAG, "onCompletion(MediaPlayer mp)");
		
		// This resets the last play icon and the playing flags, so the next tap plays again, and
		// stops the countdown before releasing; afterwards mediaPlayer is null, which stopAudio and
		// onBackPressed check.
		AudioListItemClickListener.setLastAudioIconPlay();
		for (Media media : this.media) {
			media.setPlaying(false);
		}
		listAudioAdapter.notifyDataSetChanged();

		if(countDown != null)
			countDown.cancel(true);
		
		releaseMediaPlayer();
	}

	/**
	 * Method to release the mediaPlayer.
	 */
	public void releaseMediaPlayer() {
		// The null check lets this be called repeatedly, and nulling the field marks that no
		// player exists.
		if (mediaPlayer != null) {
			mediaPlayer.release();
			mediaPlayer = null;
		}
	}

	@Override
	public Object onRetainNonConfigurationInstance() {

		// Handing on the adapter lets onCreate of the next instance reuse its media list.
		return listAudioAdapter;
	}
	
	
	private class CountDownTime extends AsyncTask<Void, String, Void> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			remainingTime.setText(calculateRemainingTime());
		}

		@Override
		protected Void doInBackground(Void... params) {
			// Polls once a second while the player plays and publishes the remaining time each
			// tick; the second check covers a player that stopped or was released during the
			// sleep.
			while(mediaPlayer.isPlaying()) {
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				if(mediaPlayer != null && mediaPlayer.isPlaying())
					publishProgress(calculateRemainingTime());
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(String... progress) {
			// Updates run on the UI thread, so the playing state is checked again before the text
			// is set.
			if(mediaPlayer != null && remainingTime != null && mediaPlayer.isPlaying())
				remainingTime.setText(progress[0]);
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			
			if(remainingTime != null)
				remainingTime.setText("0:00");
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}
		
		/**
		 * The remaining time is duration minus position in whole seconds, shown as minutes and
		 * zero-padded seconds: a 185000 ms track at 60000 ms leaves 125 s, shown as "2:05". When
		 * nothing plays, the result is "00:00".
		 */
		private String calculateRemainingTime() {
			String rTime = "00:00";
			if(mediaPlayer != null && mediaPlayer.isPlaying() ) {
				int totalSec = (mediaPlayer.getDuration() - mediaPlayer.getCurrentPosition()) / 1000;
				int min = totalSec / 60;
				int sec = totalSec % 60;
				rTime = String.format("%d:%02d", min, sec);
			}
			return rTime;
		}

	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		String errorMessage = getString(R.string.media_error_message);
		// Known MediaPlayer error codes get their own message text; any other code keeps the
		// generic message.
		switch (what) {
		case MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK:
			errorMessage = getString(R.string.media_error_not_valid_for_progressive_playback);
			break;
		case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
			errorMessage = getString(R.string.media_error_not_server_died);
			break;
		case MediaPlayer.MEDIA_ERROR_UNKNOWN:
			errorMessage = getString(R.string.media_error_unknown);
			break;
		default:
			break;
		}
		
		new ExceptionSimple(this, getString(R.string.media_error_during_playback_title), 
				getString(R.string.media_error_during_playback_message) + errorMessage, 
				getString(R.string.ok), false);
		
		// Returning true tells MediaPlayer that the error was handled, so onCompletion is not
		// called for it.
		return true;
	}

}
