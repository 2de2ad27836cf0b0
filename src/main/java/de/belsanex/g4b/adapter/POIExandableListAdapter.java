package de.belsanex.g4b.adapter;

import android.app.Activity;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import de.belsanex.g4b.R;
import de.belsanex.g4b.config.Config;
import de.belsanex.g4b.pojo.POI;
import de.belsanex.g4b.provider.TTSProvider;

import java.util.ArrayList;

/**
 * 
 * Class which generates an {@link ExpandableListView} to display the details of
 * a POI.
 * 
 * 
 */
public class POIExandableListAdapter extends BaseExpandableListAdapter {
	private static final String TAG = POIExandableListAdapter.class.getSimpleName();
	private String[] groups = null;
	private String[][] children = null;
	private Activity expandableList;

	/**
	 * Constructor of the {@link POIExandableListAdapter}. It calls the
	 * {@link POIExandableListAdapter#createChildren(POI)} method to create the
	 * needed Strings for the Category list.
	 * 
	 * @param expList
	 *            which is the calling activity.
	 * @param poi
	 *            which all the informations are used.
	 */
	public POIExandableListAdapter(Activity expList, POI poi) {
		this.expandableList = expList;
		createChildren(poi);
	}

	/**
	 * Method which fills the string array with details of the POI.
	 * 
	 * @param poi which are needed.
	 */
	private void createChildren(POI poi) {
		// Both lists grow together, so index i in each refers to the same POI field. Only fields
		// that pass hasValue appear, always in the order below.
		ArrayList<String> childrenAsList = new ArrayList<String>();
		ArrayList<String> groupsAsList = new ArrayList<String>();
		if (hasValue(poi.getDescription())) {
			childrenAsList.add(poi.getDescription());
			groupsAsList.add(expandableList.getString(R.string.short_description_of_poi));
		}
		if (hasValue(poi.getLongDescription())) {
			childrenAsList.add(poi.getLongDescription());
			groupsAsList.add(expandableList.getString(R.string.long_description_of_poi));
		}
		if (hasValue(poi.getOpeningHours())) {
			childrenAsList.add(poi.getOpeningHours());
			groupsAsList.add(expandableList.getString(R.string.opening_hours));
		}
		if (hasValue(poi.getLinkDescription()) && hasValue(poi.getLinkurl())) {
			// This entry appears when the link description says there is a website and its URL
			// is given; the text shown is the link URL.
			childrenAsList.add(poi.getLinkurl());
			groupsAsList.add(expandableList.getString(R.string.website_of_poi));
		}
		// toString is called without a null check, so getResponsibleAuthority and getContact must
		// return objects.
		if (hasValue(poi.getResponsibleAuthority().toString())) {
			childrenAsList.add(poi.getResponsibleAuthority().toString());
			groupsAsList.add(expandableList.getString(R.string.responsible_authority));
		}
		if (hasValue(poi.getContact().toString())) {
			childrenAsList.add(poi.getContact().toString());
			groupsAsList.add(expandableList.getString(R.string.contact));
		}
		if (hasValue(poi.getAttributesAsString())) {
			childrenAsList.add(poi.getAttributesAsString());
			groupsAsList.add(expandableList.getString(R.string.attributes));
		}

		// Each group has exactly one child. For example, 3 filled fields give a String[3][1] and 3
		// groups.
		children = new String[childrenAsList.size()][1];
		groups = new String[groupsAsList.size()];
		Log.d(TAG, childrenAsList.size() + " is the size of children for the expandable list");
		for (int i = 0; i < childrenAsList.size(); i++) {
			children[i][0] = childrenAsList.get(i);
			groups[i] = groupsAsList.get(i);
		}
	}

	/**
	 * Checks whether there are informations included or not.
	 * 
	 * @param value which is the string to be checked.
	 * @return whether the string has information included or not.
	 */
	public boolean hasValue(String value) {
		// Strings of length 0 or 1 count as empty, so a one-character value is hidden.
		return value != null && value.length() > 1;
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return children[groupPosition][childPosition];
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// Child ids are unique only within a group. hasStableIds can return true because the
		// arrays never change after construction.
		return childPosition;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		// This is always 1, because of how createChildren sizes the array.
		return children[groupPosition].length;
	}

	/**
	 * Method which creates the textview for the expandable list for a certain
	 * position.
	 * 
	 * @return TextView of the expandable list group
	 */
	public TextView getGenericView() {
		TextView textView = new TextView(expandableList);
		textView.setTextSize(Config.EXPANDABLE_LIST_TITLE);
		textView.setTextColor(expandableList.getResources().getColor(R.color.textcolor));
		textView.setHeight(64);
		textView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		textView.setPadding(60, 0, 0, 0);
		generalLook(textView);
		return textView;
	}

	/**
	 * Method which creates the textview for the expandable list for a certain
	 * position.
	 * 
	 * @return TextView of the expandable list bigger childs
	 */
	public TextView getBiggerTextView() {
		TextView textView = new TextView(expandableList);
		textView.setTextSize(Config.EXPANDABLE_LIST_TEXT);
		textView.setTextColor(expandableList.getResources().getColor(R.color.textcolor));
		textView.setPadding(10, 10, 20, 10);
		generalLook(textView);
		return textView;
	}

	/**
	 * General look of the {@link TextView} of the category in the
	 * {@link ExpandableListView}.
	 * 
	 * @param textView which is the concrete {@link TextView}.
	 */
	public void generalLook(TextView textView) {
		textView.setClickable(false);
		textView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
		Log.d(TAG, "Child is here");
		TextView textView;
		// Every group has one child, so childPosition is always 0 and children always use the
		// bigger text view.
		if (childPosition == 0) {
			textView = getBiggerTextView();
		} else {
			textView = getGenericView();
		}

		Object child = getChild(groupPosition, childPosition);
		if (child != null) {
			textView.setText(child.toString());
		}
		// Each time a child row is built, its text is spoken and any speech already queued is
		// dropped. A redraw of the row speaks the text again.
		TTSProvider ttsProvider = TTSProvider.getTTSProvider();
		TextToSpeech tts = ttsProvider.getTts();
		if (tts!=null) {
			tts.speak(child.toString(),TextToSpeech.QUEUE_FLUSH,null);
		} else {
			Log.d(TAG,"No Text-To-Speech is available");
		}
		return textView;
	}

	@Override
	public Object getGroup(int groupPosition) {
		return groups[groupPosition];
	}

	@Override
	public int getGroupCount() {
		return groups.length;
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;

	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		TextView textView = getGenericView();
		textView.setText(getGroup(groupPosition).toString());
		return textView;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

}
