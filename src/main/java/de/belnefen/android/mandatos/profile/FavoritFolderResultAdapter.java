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
 * Adapter anhand dessen die persoenliche Mappe in einer Liste angezeigt wird
 *
 */
public class FavoritFolderResultAdapter extends ArrayAdapter<String> {

	/**
	 * The context.
	 */
	Context mContext;

	/**
	 * The favorite folder names.
	 */
	ArrayList<String> folderArray = new ArrayList<String>();

	/**
	 * The favorite folder conditions.
	 */
	ArrayList<String> folderArrayDiscription = new ArrayList<String>();

	/**
	 * Constructor.
	 * 
	 * @param context
	 *            the context
	 * @param values
	 *            the values
	 * @param valuesDiscrition
	 *            the values discrition
	 */
	public FavoritFolderResultAdapter(Context context,
			ArrayList<String> values, ArrayList<String> valuesDiscrition) {
		// The same list object is handed to ArrayAdapter and kept in folderArray, so remove() also
		// changes what the adapter counts.
		super(context, R.layout.list_row, values);

		this.mContext = context;

		this.folderArray = values;

		// Descriptions are paired with names by index, so both lists must have the same length and
		// order.
		this.folderArrayDiscription = valuesDiscrition;
	}

	/**
	 * Gets the view.
	 * 
	 * @param position
	 *            the position
	 * @param convertView
	 *            the convert view
	 * @param parent
	 *            the parent
	 * @return the view
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		LayoutInflater layoutInflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		View rowView = layoutInflater
				.inflate(R.layout.list_row, parent, false);

		TextView tvFolderName = (TextView) rowView
				.findViewById(R.id.tvFolderName);

		TextView tvFolderConditions = (TextView) rowView
				.findViewById(R.id.tvFolderCondition);

		tvFolderName.setText(folderArray.get(position));

		tvFolderConditions.setText(folderArrayDiscription.get(position));

		return rowView;
	}

	/**
	 * Removes the entry at the given position.
	 * 
	 * @param position
	 *            the position where the list entry should be removed.
	 */
	public void remove(int position) {

		// Both lists lose the same index to keep names and descriptions aligned;
		// notifyDataSetChanged is not called here, so the caller refreshes the list.
		folderArray.remove(position);

		folderArrayDiscription.remove(position);

	}

}
