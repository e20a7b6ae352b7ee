/*
 * Lists favorite folders as rows of list_row, filling name and condition text from two parallel
 * lists by index. The first three rows get a distinct background. remove(int) deletes the same
 * index from both lists so they stay aligned.
 */
package de.belnefen.android.mandatos.profile;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import de.belnefen.android.mandatos.R;

import java.util.ArrayList;

/**
 * 
 * ListAdapter for creating and managing favorite folder list used by adapter
 * for list view
 * 
 */
public class SelectFavoritFolderResultAdapter extends ArrayAdapter<String> {

	/**
	 * Replaced in the constructor by the caller's lists, which are expected to be the same length.
	 */
	ArrayList<String> folderArray = new ArrayList<String>();
	ArrayList<String> folderArraydiscription = new ArrayList<String>();
	Context mContext;
	
	public SelectFavoritFolderResultAdapter(Context context,
			ArrayList<String> values, ArrayList<String> valuesDescription) {

		super(context, R.layout.list_row, values);
		mContext = context;
		folderArray = values;
		folderArraydiscription = valuesDescription;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		// A new row is inflated for every position; convertView is not reused.
		LayoutInflater inflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
 
		// Get reference to row View to update data of TextView and Button Control
		View rowView = inflater
				.inflate(R.layout.list_row, parent, false);
		

		RelativeLayout rlListViewRow = (RelativeLayout) rowView.findViewById(R.id.rlRowListview);
		// Folder name TextView
		TextView tvFolderName = (TextView) rowView.findViewById(R.id.tvFolderName);
		
		// Folder Conditions TextView
		TextView tvFolderConditions = (TextView) rowView
				.findViewById(R.id.tvFolderCondition);
		
		// Positions 0, 1 and 2 use list_selector_advanced; since each row is freshly inflated,
		// later rows keep the layout's default background.
		if (position<=2){
			rlListViewRow.setBackgroundResource(R.drawable.list_selector_advanced);
		}
		
		tvFolderName.setText(folderArray.get(position));
		tvFolderConditions.setText(folderArraydiscription.get(position));
		
		return rowView;
	}
	
	/**
	 * Removes from both lists without calling notifyDataSetChanged, so the caller must refresh the
	 * list itself.
	 */
	public void remove(int row){
		folderArray.remove(row);
		folderArraydiscription.remove(row);
	}
	
}
