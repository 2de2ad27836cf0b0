/*
 * Lists video Media for the video detail activity and shares one MediaPlayer, supplied by the
 * caller, with the click listener of every row. stop, reset and release pass straight through to
 * that player, and reset also redraws the list. Each row is tagged with its Media and shows the
 * item's name and description beside a fixed media icon. The listener field holds the listener of
 * the row built most recently.
 */
package de.belsanex.g4b.adapter;

import android.media.MediaPlayer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import de.belsanex.g4b.POIDetailVideoActivity;
import de.belsanex.g4b.R;
import de.belsanex.g4b.listener.VideoOnClickListener;
import de.belsanex.g4b.pojo.Media;

import java.util.ArrayList;

public class MediaAdapter extends ArrayAdapter<Media> {
	private final ArrayList<Media> media;
	private final POIDetailVideoActivity activity;
	private final LayoutInflater inflater;
	/**
	 * The same player is handed to every row's listener; this adapter does not create it.
	 */
	private final MediaPlayer mediaPlayer;
	private VideoOnClickListener videoOnClickListener;

	public MediaAdapter(POIDetailVideoActivity activity, int rowMedia, ArrayList<Media> media, LayoutInflater layoutInflater, MediaPlayer mediaPlayer) {
		super(activity, rowMedia, media);
		this.activity = activity;
		this.media = media;
		this.inflater = layoutInflater;
		this.mediaPlayer = mediaPlayer;
	}

	public void stop() {
		mediaPlayer.stop();
	}
	
	public void reset() {
		mediaPlayer.reset();
		// The redraw after the player returns to idle builds new rows, and each new row gets a
		// fresh listener bound to the same player.
		this.notifyDataSetChanged();
	}
	
	public void release() {
		mediaPlayer.release();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = inflater.inflate(R.layout.row_media, null);
		ImageView imageView = (ImageView) row.findViewById(R.id.listIcon);
		imageView.setImageDrawable(activity.getResources().getDrawable(R.drawable.list_icon_media));
        row.setTag(media.get(position));
        // Overwrites the field for each row, so getVideoOnClickListener returns the listener of
        // the last row built.
        videoOnClickListener = new VideoOnClickListener(mediaPlayer, activity);
        row.setOnClickListener(videoOnClickListener);
		Media m = getItem(position);
		String name = m.getName();

		TextView firstLineTextView = (TextView) row.findViewById(R.id.firstLine);
		firstLineTextView.setText(name);
		TextView secondLineTextView = (TextView) row.findViewById(R.id.secondLine);
		secondLineTextView.setText(m.getDescription());

		return row;
	}

	public void setVideoOnClickListener(VideoOnClickListener videoOnClickListener) {
		this.videoOnClickListener = videoOnClickListener;
	}

	public VideoOnClickListener getVideoOnClickListener() {
		return videoOnClickListener;
	}

}
