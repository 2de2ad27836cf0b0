/*
 * Turns a Route into an expandable list of up to four sections (length with description, course,
 * requirement, approach), each a group title with exactly one child text. createElements fills two
 * parallel lists in the same order and copies them into arrays, so the title groups[i] belongs to
 * the text children[i][0]. The BaseExpandableListAdapter callbacks only read those arrays and
 * build a new TextView on every call, ignoring convertView. The activity passed in supplies
 * strings, colours and the context for each view.
 */
package de.belsanex.g4b.adapter;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import de.belsanex.g4b.R;
import de.belsanex.g4b.RouteDetailDescriptionActivity;
import de.belsanex.g4b.config.Config;
import de.belsanex.g4b.pojo.Route;

import java.util.ArrayList;

/**
 * Adapter for create an ExandableListView
 */
public class RouteExandableListAdapter extends BaseExpandableListAdapter {

	private String[][] children = null;
	private String[] groups = null;
	private RouteDetailDescriptionActivity expandableList = null;

	public RouteExandableListAdapter(RouteDetailDescriptionActivity expandableList, Route route) {
		this.expandableList = expandableList;
		
		createElements(route);
	}

	public void createElements(Route route) {
		
		ArrayList<String> ch = new ArrayList<String>();
		ArrayList<String> gr = new ArrayList<String>();
		
		// The route description is shown only inside this section, so a route whose length fails
		// hasValue shows no description at all.
		if (hasValue(route.getLength())) {			
			gr.add(expandableList.getString(R.string.description_of_route));
			String lengthAndDescription = expandableList.getString(R.string.length) + ": "  + route.getLength()+ " km" +  "\n\n" + route.getDescription();
			ch.add(lengthAndDescription);
		}		
		if (hasValue(route.getDescriptionRunning())){
			ch.add(route.getDescriptionRunning());
			gr.add(expandableList.getString(R.string.description_of_course));
		}
		if (hasValue(route.getRequirement())){
			ch.add(route.getRequirement());
			gr.add(expandableList.getString(R.string.requirement));
		}
		if (hasValue(route.getApproach())){
			ch.add(route.getApproach());
			gr.add(expandableList.getString(R.string.direction));
		}
	
		// Every group has exactly one child, so getChildrenCount returns 1 and childPosition is 0;
		// when no field qualifies both arrays are empty and getGroupCount returns 0.
		children = new String[ch.size()][1];
		groups = new String[gr.size()];
		
		// ch and gr always grow together, so using ch.size() to index groups stays in bounds.
		for (int i = 0; i<ch.size(); i++) {
			children[i][0] = ch.get(i);
			groups[i] = gr.get(i);
		}

	}

	/**
	 * Needs more than one character: null, "" and a one-character value such as "5" count as
	 * empty, while "12" counts as a value.
	 */
	public boolean hasValue(String x) {
		if (x != null && x.length() > 1) {
			return true;
		}

		return false;
	}

	public Object getChild(int groupPosition, int childPosition) {
		return children[groupPosition][childPosition];
	}

	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	public int getChildrenCount(int groupPosition) {
		return children[groupPosition].length;
	}

	/**
	 * Used for group headers: title text size, a fixed height of 64 pixels and 60 pixels of left
	 * padding.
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

	public TextView getBiggerTextView() {

		TextView textView = new TextView(expandableList);
		textView.setTextSize(Config.EXPANDABLE_LIST_TEXT);
		textView.setTextColor(expandableList.getResources().getColor(R.color.textcolor));		
		textView.setPadding(10, 10, 20, 10);
		generalLook(textView);
		return textView;
	}

	public void generalLook(TextView textView) {
		textView.setClickable(false);
		textView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
	}

	/**
	 * Only childPosition 0 occurs with the arrays built by createElements, so the bigger text view
	 * is the one used for content.
	 */
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {

		TextView textView;
		
		if(childPosition == 0) {
			textView =  this.getBiggerTextView();
		} else {
			textView = this.getGenericView();
		}
		Object child = getChild(groupPosition, childPosition);
		// Falls back to the no-data string when the stored entry is null.
		if (child != null) {
			textView.setText(getChild(groupPosition, childPosition).toString());
		}else {
			textView.setText(expandableList.getString(R.string.exandable_list_adapter_no_data));
		}
		
		return textView;
	}

	public Object getGroup(int groupPosition) {
		return groups[groupPosition];
	}

	public int getGroupCount() {
		return groups.length;
	}

	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		TextView textView = getGenericView();
		textView.setText(getGroup(groupPosition).toString());
		return textView;
	}

	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	/**
	 * Ids are the positions themselves, which stay tied to the same entries as long as
	 * createElements is not run again.
	 */
	public boolean hasStableIds() {
		return true;
	}

}
