/*
 * Turns two parallel string lists, run data and export status, into rows of a results list, and
 * highlights the row whose position equals PsychLabActivity.selectedRun. Both lists are read at
 * the same index, so they must have the same length, while the row count comes from dataValues
 * alone.
 */
package app.experiment.views;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.pririvio.psychlab101.PsychLabActivity;
import com.pririvio.psychlab101.R;

import java.util.ArrayList;

public class ResultsListAdapter extends BaseAdapter {
	
	/**
	 * Static, so each new adapter replaces the inflater shared by all instances.
	 */
	public static LayoutInflater inflater = null;
	public ArrayList<String> dataValues = null;
	public ArrayList<String> exportStatuses = null;
	public Context context = null;
	
	public ResultsListAdapter(Activity activity, ArrayList<String> dataValues, ArrayList<String> statusValues){
		super();
		this.dataValues = dataValues;
		this.exportStatuses = statusValues;
		this.context = activity;
		inflater = (LayoutInflater)activity.
				getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		return dataValues.size();
	}

	@Override
	public Object getItem(int pos) {
		// Returns a two-element array: index 0 holds the data value and index 1 holds its export
		// status.
		String[] data = new String[2];
		data[0] = dataValues.get(pos);
		data[1] = exportStatuses.get(pos);
		return data;
	}

	@Override
	public long getItemId(int pos) {
		return pos;
	}

	@Override
	public View getView(int pos, View convertView, ViewGroup parent) {
		// A new row is inflated on every call and convertView is never reused, so the background
		// is always set from scratch.
		View vi = inflater.inflate(R.layout.results_data_row, null);
		int defaultColor = context.getResources().getColor(R.color.background_color);
		vi.setBackgroundColor((pos == PsychLabActivity.selectedRun) 
				? context.getResources().getColor(R.color.selected_bar_color) 
				: defaultColor);
		TextView dataView = (TextView) vi.findViewById(R.id.results_data_view);
		TextView exportView = (TextView) vi.findViewById(R.id.is_exported_view);
	
		dataView.setText(dataValues.get(pos));
		exportView.setText(exportStatuses.get(pos));
		return vi;
	}

}
