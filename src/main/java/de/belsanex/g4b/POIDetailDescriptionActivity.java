/*
 * Shows one POI, passed in the launching intent under "poi", as an expandable list whose groups
 * and children come from POIExandableListAdapter. Before that adapter is built, onCreate makes
 * sure TTSProvider already holds a TextToSpeech engine, so the rows find one ready when they need
 * it. A child click is routed by the title of its group. Only children of the website group open a
 * browser, using the child's text as the URL. Every other click passes through untouched.
 */
package de.belsanex.g4b;

import android.app.ExpandableListActivity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

import de.belsanex.g4b.adapter.POIExandableListAdapter;
import de.belsanex.g4b.listener.TextToSpeechListener;
import de.belsanex.g4b.pojo.POI;
import de.belsanex.g4b.provider.TTSProvider;

public class POIDetailDescriptionActivity extends ExpandableListActivity { 		

	protected static final String DETAIL_ACTIVITY = POIDetailDescriptionActivity.class.getSimpleName();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {		
	    super.onCreate(savedInstanceState);	      
	    // Callers must store the POI under the key "poi"; the picture and video tabs read the same
	    // key.
	    final POI currrentPOI = (POI) getIntent().getSerializableExtra("poi");	
	    // The rows speak their texts through the shared engine, made once for the app.
	    if (TTSProvider.getTTSProvider().getTts() == null)
	    	TTSProvider.getTTSProvider().setTts(new TextToSpeech(getApplicationContext(), new TextToSpeechListener()));
	   
	    final ExpandableListAdapter adapter = new POIExandableListAdapter(this, currrentPOI);
			
	    final ExpandableListView expandableListView = getExpandableListView();
	    expandableListView.setScrollingCacheEnabled(false);
	    expandableListView.setSelector(R.drawable.poi_item_selector);
	    expandableListView.setBackgroundResource(R.drawable.row_background_poi);
	    expandableListView.setDivider(getResources().getDrawable(R.drawable.divider));
	    expandableListView.setFadingEdgeLength(0);
	    
	    expandableListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener(){
			@Override
			public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
				// Groups are matched by their localized title, so this test follows
				// R.string.website_of_poi in whatever language is active.
				String groupName= (String) adapter.getGroup(groupPosition);

				// Children of the website group hold URLs that are opened in the browser
				if (groupName.equals(getString(R.string.website_of_poi))) {
		
					Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse((String) adapter
							.getChild(groupPosition, childPosition)));
					
					startActivity(browserIntent);
				}
				
				// Returning false reports the click as unhandled, so the list's default child
				// handling still runs, even after a browser was started.
				return false;
			}	   	
	    });
	    
	    // The adapter is installed last, after the styling and the click listener are in place.
	    setListAdapter(adapter);  		
    }	    	
}
