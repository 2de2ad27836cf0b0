/*
 * Lists the video media of a POI taken from the intent extra "poi". Playback goes through one
 * MediaPlayer that this activity owns and hands to MediaAdapter. onCreate keeps only media whose
 * type name contains "video" in any letter case, and skips media without a type or a type name.
 * The lifecycle methods drive the adapter in order: reset on resume, stop on pause and on stop,
 * and release on destroy. A list click is forwarded, together with the clicked row view, to the
 * adapter's video click listener.
 */
package de.belsanex.g4b;

import android.app.ListActivity;
import android.content.Context;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;

import de.belsanex.g4b.adapter.MediaAdapter;
import de.belsanex.g4b.pojo.Media;
import de.belsanex.g4b.pojo.MediaType;
import de.belsanex.g4b.pojo.POI;

import java.util.ArrayList;

public class POIDetailVideoActivity extends ListActivity {
	
	protected static final String TAG = POIDetailVideoActivity.class.getSimpleName();

	private POI currentPOI;    	
    private LayoutInflater inflater;
	private MediaAdapter mediaAdapter;
	/**
	 * Created once per activity and passed into the adapter, which the lifecycle methods below
	 * then drive.
	 */
	private MediaPlayer mediaPlayer = new MediaPlayer();

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		currentPOI = (POI) getIntent().getSerializableExtra("poi");
		inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		// The adapter starts with an empty list, so only the media that pass the filter below are
		// added.
		this.mediaAdapter= new MediaAdapter(this, R.layout.row_media, new ArrayList<Media>(), inflater, mediaPlayer);
		
 		// Without a POI the list stays empty, but the screen is still built.
 		if (currentPOI != null) {
			for (Media medium : currentPOI.getMedia()) {
				if (medium.getMediaType() != null){
					MediaType mediaType = medium.getMediaType();
					if (mediaType.getName() != null){
						String mediaTypeName = mediaType.getName(); 
						// Lowercasing makes the test case-insensitive: a type named "Video/MP4"
						// becomes "video/mp4" and contains "video".
						String mediaTypeInLowerCase = mediaTypeName.toLowerCase(); 
						
						Log.d(TAG,mediaTypeInLowerCase);
						Log.d(TAG,mediaTypeName);
						if (mediaTypeInLowerCase.contains("video")){
							mediaAdapter.add(medium);
						}
					}
				}
					
			}
		}
    
 		// Set listview
        ListView listView = getListView();
        listView.setSelector(R.drawable.poi_item_selector);
        listView.setBackgroundResource(R.drawable.row_background_poi);
        listView.setDivider(getResources().getDrawable(R.drawable.divider));
        listView.setFadingEdgeLength(0);
        listView.setScrollingCacheEnabled(false);
        
        this.setListAdapter(mediaAdapter);
  		
    		    	
	}
    
    	@Override
	protected void onResume() {
		super.onResume();
		this.mediaAdapter.reset();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// onPause and onStop both call stop, so in a normal shutdown the adapter receives stop
		// twice in a row.
		this.mediaAdapter.stop();
	}

	@Override
	protected void onStop() {
		super.onStop();
	    this.mediaAdapter.stop();
	}

	@Override
	protected void onDestroy() {
	    super.onDestroy();
	    // Release comes last, after the stop calls from onPause and onStop.
	    this.mediaAdapter.release();
	}

	// Forwards a click on a list item to the adapter's video click listener
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		mediaAdapter.getVideoOnClickListener().onClick(v);
	}

    	
}
