/*
 * Lists favorite documents as rows of mylistrow, taking each row's name and description from two
 * parallel lists at the same index. remove(int) deletes that index from both lists, so names and
 * descriptions stay aligned.
 */
package de.belnefen.android.mandatos.profile;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import de.belnefen.android.mandatos.R;

import java.util.ArrayList;

/**
 * 
 * ListAdapter for creating and managing favorite document list used by adapter
 * for list view
 * 
 */
public class SelectFavoritDocumentResultAdapter extends ArrayAdapter<String> {

	/**
	 * Replaced in the constructor by the caller's lists; both must have the same length, or
	 * getView fails for positions beyond the shorter one.
	 */
	ArrayList<String> folderArray = new ArrayList<String>();
	ArrayList<String> folderArraydiscription = new ArrayList<String>();
	Context mContext;
	
	public SelectFavoritDocumentResultAdapter(Context context,
			ArrayList<String> values, ArrayList<String> valuesDiscription) {

		super(context, R.layout.mylistrow, values);
		mContext = context;
		folderArray = values;
		folderArraydiscription = valuesDiscription;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
	
		// A new row is inflated for every position; convertView is not reused.
		LayoutInflater inflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// Get reference to row View to update data of TextView and Button Control
		View rowView = inflater
				.inflate(R.layout.mylistrow, parent, false);

		// Name TextView
		TextView tvDocumentName = (TextView) rowView.findViewById(R.id.column1);
		
		// Conditions TextView
		TextView tvDocumentConditions = (TextView) rowView
				.findViewById(R.id.column3);
		
		// Name and description for one row come from the same index of the two lists.
		tvDocumentName.setText(folderArray.get(position));
		tvDocumentConditions.setText(folderArraydiscription.get(position));
		
		return rowView;
	}
	
	/**
	 * Removes from both lists but does not call notifyDataSetChanged, so the caller must do that
	 * for the list to redraw.
	 */
	public void remove(int row){
		folderArray.remove(row);
		folderArraydiscription.remove(row);
	}
	
}
