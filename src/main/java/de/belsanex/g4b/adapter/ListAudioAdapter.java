/*
 * Builds the rows of an audio Media list: each shows the item's name and description, carries its
 * Media as the view tag and gets a click listener tied to this adapter and the activity. The row
 * icon turns orange for any item whose isPlaying flag is set, so a notifyDataSetChanged after a
 * play-state change recolours the rows. The listener field holds the listener of the row built
 * most recently, and callers can read or replace it.
 */
package de.belsanex.g4b.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import de.belsanex.g4b.POIDetailAudioActivity;
import de.belsanex.g4b.R;
import de.belsanex.g4b.listener.AudioListItemClickListener;
import de.belsanex.g4b.pojo.Media;

import java.util.ArrayList;

public class ListAudioAdapter extends ArrayAdapter<Media> {
	protected static final String TAG = ListAudioAdapter.class.getSimpleName();
	private final Activity activity;
	private final ArrayList<Media> media;
	private LayoutInflater inflater;
	/**
	 * Overwritten by every getView call, so it holds the last row's listener rather than one
	 * shared by all rows.
	 */
	private AudioListItemClickListener audioListItemClickListener;

	public ListAudioAdapter(POIDetailAudioActivity activity,
			int textViewResourceId, ArrayList<Media> media,
			LayoutInflater layoutInflater) {
		super(activity, textViewResourceId, media);
		this.activity = activity;
		this.media = media;
		this.inflater = layoutInflater;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ImageView imageView;
		
		// A new row is inflated on every call, and convertView is not used.
		View row = inflater.inflate(R.layout.row_audio, null);
        // The tag and getItem read the same entry, because the super constructor was given this
        // same list.
        row.setTag(media.get(position));
		audioListItemClickListener =  new AudioListItemClickListener(this, activity);
		row.setOnClickListener(audioListItemClickListener);
		Media m = getItem(position);
		// Each Media's playing flag chooses the icon, and orange marks an item that is playing.
		if (m.isPlaying()) {
			imageView = (ImageView) row.findViewById(R.id.listIcon);
			imageView.setImageResource(R.drawable.list_icon_audio_orange);
		} else {
			imageView = (ImageView) row.findViewById(R.id.listIcon);
			imageView.setImageResource(R.drawable.list_icon_audio);
		}
		TextView firstLineTextView = (TextView) row
				.findViewById(R.id.firstLine);
		firstLineTextView.setText(m.getName());
		TextView secondLineTextView = (TextView) row
				.findViewById(R.id.secondLine);
		secondLineTextView.setText(m.getDescription());

		return row;
	}

	public ArrayList<Media> getMedia() {
		return media;
	}

	public void setAudioListItemClickListener(
			AudioListItemClickListener audioListItemClickListener) {
		this.audioListItemClickListener = audioListItemClickListener;
	}

	public AudioListItemClickListener getAudioListItemClickListener() {
		return audioListItemClickListener;
	}

}
