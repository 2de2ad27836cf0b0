/*
 * Shows a route's pictures in a grid once a de.belsanex.g4b.new_route broadcast delivers the route
 * in its "route" extra. The receiver is registered in onCreate and unregistered in onDestroy, so
 * it stays active even while the activity is paused. Each broadcast stores the route and starts an
 * ImageLoaderThread that fills the grid from position 0. It also installs a click listener that
 * starts a loader for the tapped position. All loaders share bigImgList and the one
 * GridViewAdapter. Back presses are handed to the parent TabHostRouteDetail.
 */
package de.belsanex.g4b;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import de.belsanex.g4b.adapter.GridViewAdapter;
import de.belsanex.g4b.pojo.GeoObject;
import de.belsanex.g4b.pojo.ImageHolder;
import de.belsanex.g4b.pojo.Route;
import de.belsanex.g4b.threads.ImageLoaderThread;

import java.util.ArrayList;

public class RouteDetailPictureActivity extends Activity
{	
  	/**
  	 * Typed as GeoObject for ImageLoaderThread. Each broadcast sets it, and the click listener
  	 * reads it at tap time, so clicks always use the latest route.
  	 */
  	private GeoObject route;
 
	private GridViewAdapter gridAdapter;
 
	private ArrayList<ImageHolder> bigImgList= new ArrayList<ImageHolder>();

	private BroadcastReceiver broadcastReceiver;
		
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
		setContentView(R.layout.grid_view_route);
		gridAdapter = new GridViewAdapter(this);
		
        broadcastReceiver = new BroadcastReceiver() {

	        public void onReceive(Context context, Intent intent) {
	      	  Log.i("RouteDetailDescriptionActivity", "Broadcast received");
	      	  
	      	  route = (Route) intent.getSerializableExtra("route");

	      	  	// Looked up on each broadcast, since the activity keeps no field for the grid.
	      	  	GridView gridView = (GridView) findViewById(R.id.GridView);			
	      	  	ImageLoaderThread imt = new ImageLoaderThread(RouteDetailPictureActivity.this, route, gridView, gridAdapter, 0, bigImgList);
	      	  	imt.execute(new Context[]{RouteDetailPictureActivity.this});
	      		AdapterView.OnItemClickListener click;
	     
	      		click = new AdapterView.OnItemClickListener() {
	     
	      			public void onItemClick(AdapterView<?> parent, View view, 
	      					int position, long id) {
	      							
	      				new ImageLoaderThread(RouteDetailPictureActivity.this, route, null, null, position, bigImgList).execute(new Context[]{RouteDetailPictureActivity.this});
	      			}
	      		};
	     
	      		// The listener is replaced on every broadcast, so only the newest one stays
	      		// attached.
	      		gridView.setOnItemClickListener(click);		
	      	  
	        }

	     };
	     IntentFilter intentFilter = new IntentFilter();
	     intentFilter.addAction("de.belsanex.g4b.new_route");
	     registerReceiver(broadcastReceiver, intentFilter);
	     
    }	    

	@Override
	protected void onDestroy() {
		// registered in onCreate
		unregisterReceiver(broadcastReceiver);
		super.onDestroy();
	}
	
	@Override
	public void onBackPressed() {

		final Activity parent = getParent();

		if (parent.getClass().getSimpleName().equals(TabHostRouteDetail.class.getSimpleName())) {
			TabHostRouteDetail host = (TabHostRouteDetail) parent;
			host.createOnBackPressedDialogs();
		}
	}
}
