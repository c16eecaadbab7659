/*
 * Feeds an expandable list from one title per group and a parallel two-dimensional array of child
 * titles, where childTitles[g] holds the children of group g. A child row is highlighted when its
 * group and child positions match the activity's selectedGroup and selectedChild, so the list has
 * to be redrawn after those change. Ids are the plain positions and are reported as stable.
 * createIntroRow builds a separate row from the child layout that is not attached to any parent.
 */
package app.experiment.views;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.pririvio.psychlab101.PsychLabActivity;
import com.pririvio.psychlab101.R;

public class SectionedListAdapter extends BaseExpandableListAdapter {
	public PsychLabActivity activity;
	public String[] groupTitles;
	/**
	 * Needs one row per entry of groupTitles, otherwise getChildrenCount and getChildView index
	 * out of range.
	 */
	public String[][] childTitles;		

	@Override
	public View getChildView( int groupPosition, int childPosition, boolean isLastChild,
			View cview, ViewGroup parent) {
		
		// Recycled views are reused, and the background is set in both branches below so a
		// recycled row that was highlighted does not keep its colour.
		View view = cview;
		if (view == null) {
			LayoutInflater inflater = activity.getLayoutInflater();
			view = inflater.inflate(R.layout.listview_child, parent, false);
		}
		
		final TextView tv = (TextView) view.findViewById(R.id.childTextView);
		tv.setText(childTitles[groupPosition][childPosition].toString());
		if ((groupPosition == activity.selectedGroup) && (childPosition == activity.selectedChild))
			tv.setBackgroundColor(activity.getResources().getColor(R.color.selected_bar_color));
		else
			tv.setBackgroundColor(activity.getResources().getColor(R.color.background_color));
			
		TextView tv2 = (TextView) view.findViewById(R.id.childTextView2);
		// The child layout's second text view is hidden here; only createIntroRow fills it.
		tv2.setVisibility(TextView.GONE);
		return view;
	}
	@Override
	public View getGroupView( int groupPosition, boolean isExpanded, View cview, ViewGroup parent) {
		View view = cview;
		if (view == null) {
			LayoutInflater inflater = activity.getLayoutInflater();
			view = inflater.inflate(R.layout.listview_group, parent, false);
		}
		final TextView tv = (TextView) view.findViewById(R.id.groupTextView);
		tv.setBackgroundColor(activity.getResources().getColor(R.color.heading_bar_color));
		tv.setText(groupTitles[groupPosition].toString());
		return tv;
	}
	
	public SectionedListAdapter( String[] groupTitles, String[][]  childTitles, PsychLabActivity act){
		this.groupTitles = groupTitles;
		this.childTitles = childTitles;
		this.activity = act;
	}
	
	
	/**
	 * Returns the inflated row followed by its two text views, so the caller can change them
	 * without looking them up again.
	 */
	public Object[] createIntroRow(){
		View view;
		LayoutInflater inflater = activity.getLayoutInflater();
		view = inflater.inflate(R.layout.listview_child, null, false);
		
		TextView tv = (TextView) view.findViewById(R.id.childTextView);
		tv.setText("Introduction");
		TextView tv2 = (TextView) view.findViewById(R.id.childTextView2);
		tv2.setText("Class Settings");
		
		return new Object[]{view, tv, tv2};
	}
	
	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return childTitles[groupPosition][childPosition];
	}
	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}
	@Override
	public int getChildrenCount(int groupPosition) {
		return childTitles[groupPosition].length;
	}
	@Override
	public Object getGroup(int groupPosition) {
		return groupTitles[groupPosition];
	}
	@Override
	public int getGroupCount() {
		return groupTitles.length;
	}
	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}
	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}
}
