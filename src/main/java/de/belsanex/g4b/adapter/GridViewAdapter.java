/*
 * Feeds a grid with one fixed-height, center-cropped ImageView per drawable. setImageList replaces
 * the adapter's own copy of the list and asks the grid to redraw. The grid then calls getCount and
 * getView for each visible position, and getView reuses an ImageView that has scrolled out
 * whenever it is given one.
 */
package de.belsanex.g4b.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import java.util.ArrayList;

/**
 * One image cell per drawable, in order. A missing picture (null) keeps its empty cell, so a
 * clicked position is the index into the images.
 */
public class GridViewAdapter extends BaseAdapter {
	/** Cell height in dp. */
	private static final int CELL_HEIGHT = 120;
	private final Context context;
	/**
	 * Starts empty, so the grid shows no cells before the first setImageList.
	 */
	private ArrayList<Drawable> imageList = new ArrayList<Drawable>();

	public GridViewAdapter(Context context) {
		this.context = context;
	}

	/**
	 * The list is copied, as the loader keeps adding to it on its own thread.
	 */
	public void setImageList(ArrayList<Drawable> imageList) {
		this.imageList = new ArrayList<Drawable>(imageList);
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return imageList.size();
	}

	@Override
	public Object getItem(int position) {
		return imageList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ImageView imageView;
		if (convertView instanceof ImageView) {
			imageView = (ImageView) convertView;
		} else {
			imageView = new ImageView(context);
			// Converts dp to pixels: on a screen of density 2.0, 120 dp gives 240 pixels.
			int height = (int) (CELL_HEIGHT * context.getResources().getDisplayMetrics().density);
			imageView.setLayoutParams(new AbsListView.LayoutParams(
					AbsListView.LayoutParams.MATCH_PARENT, height));
			imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		}
		// This runs on reused views too, so a null entry clears the picture left from the view's
		// earlier position.
		imageView.setImageDrawable(imageList.get(position));
		return imageView;
	}
}
