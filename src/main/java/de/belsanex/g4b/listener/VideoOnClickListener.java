/*
 * Opens a video when a media row is tapped. It marks the row's icon orange, then starts
 * VideoActivity with the row's Media object serialized into the intent extras under the key
 * "media".
 */
package de.belsanex.g4b.listener;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import de.belsanex.g4b.POIDetailVideoActivity;
import de.belsanex.g4b.R;
import de.belsanex.g4b.VideoActivity;
import de.belsanex.g4b.pojo.Media;

public class VideoOnClickListener implements View.OnClickListener {
	protected static final String TAG = VideoOnClickListener.class
			.getSimpleName();

	private final POIDetailVideoActivity activity;

	public VideoOnClickListener(MediaPlayer mediaPlayer,
			POIDetailVideoActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		// The icon is looked up inside the clicked view, so the row layout must contain an
		// ImageView with this id.
		ImageView imageView = (ImageView) v.findViewById(R.id.listIcon);
		imageView.setImageDrawable(activity.getResources().getDrawable(
				R.drawable.list_icon_media_orange));

		// The row's tag has to hold a Media, which must be Serializable for putSerializable below.
		Media media = (Media) v.getTag();

		Intent intent = new Intent(activity, VideoActivity.class);
		Bundle bundle = new Bundle();
		bundle.putSerializable("media", media);
		intent.putExtras(bundle);
		activity.startActivity(intent);
	}
}
