/*
 * Shows the pictures of a POI, read from the intent extra "poi", in a grid. onCreate only inflates
 * the layout, creates an empty GridViewAdapter and stores the POI. Each onStart launches an
 * ImageLoaderThread that fills the grid, starting from position 0. Tapping a cell starts another
 * loader for that position, with no grid or adapter. Every loader shares bigImgList.
 */
package de.belsanex.g4b;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import de.belsanex.g4b.adapter.GridViewAdapter;
import de.belsanex.g4b.pojo.ImageHolder;
import de.belsanex.g4b.pojo.POI;
import de.belsanex.g4b.threads.ImageLoaderThread;

import java.util.ArrayList;

public class POIDetailPictureActivity extends Activity
{
  	private POI currentPOI;
	private GridView gridView;
 
	private GridViewAdapter gridAdapter;
 
	/**
	 * One list shared by the grid loader and every click loader this activity starts.
	 */
	private ArrayList<ImageHolder> bigImgList= new ArrayList<ImageHolder>();
		
	@Override
	protected void onCreate(Bundle savedInstanceState) {		
		super.onCreate(savedInstanceState);

		Intent ownIntent = getIntent();
        setContentView(R.layout.grid_view_poi);
        		
        gridView = (GridView) findViewById(R.id.GridView);			
		gridAdapter = new GridViewAdapter(this);
        
		setModelFromIntent(ownIntent);		
	}	

	@Override
	protected void onStart() {
		super.onStart();
		
		// This runs on every start, so coming back to the screen loads the pictures again and
		// re-installs the click listener.
		new ImageLoaderThread(this, currentPOI, gridView, gridAdapter, 0, bigImgList).execute(new Context[]{this});
		AdapterView.OnItemClickListener click;
 
		click = new AdapterView.OnItemClickListener() {
 
			public void onItemClick(AdapterView<?> parent, View view, 
					int position, long id) {
							
				// This loader gets no grid or adapter, only the tapped position and the shared
				// list.
				new ImageLoaderThread(POIDetailPictureActivity.this, currentPOI, null, null, position, bigImgList).execute(new Context[]{POIDetailPictureActivity.this});
			}
		};
 
		gridView.setOnItemClickListener(click);		
		
	}
	
	private void setModelFromIntent(Intent intent) {
		currentPOI = (POI) intent.getSerializableExtra("poi");
	}	
}
