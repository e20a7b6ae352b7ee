/*
 * Lists documents in rows inflated from mylistrow, showing each name in column1 and its
 * description in column3, both read at the same position from two parallel lists.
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

public class NotizenMainMyDocumentResultAdapter extends ArrayAdapter<String> {

	Context mContext;

	ArrayList<String> folderArray = new ArrayList<String>();

	ArrayList<String> folderArraydiscription = new ArrayList<String>();

	public NotizenMainMyDocumentResultAdapter(Context ctx,
			ArrayList<String> values, ArrayList<String> valuesDiscription) {
		// The superclass keeps the same names list, so its count follows removals made through
		// remove.
		super(ctx, R.layout.mylistrow, values);

		mContext = ctx;

		folderArray = values;

		folderArraydiscription = valuesDiscription;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		LayoutInflater layoutInflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// Each call inflates a new row and ignores convertView.
		View rowView = layoutInflater.inflate(R.layout.mylistrow, parent,
				false);

		TextView tvDocumentName = (TextView) rowView.findViewById(R.id.column1);

		TextView tvDocumentConditions = (TextView) rowView
				.findViewById(R.id.column3);

		tvDocumentName.setText(folderArray.get(position));
		tvDocumentConditions.setText(folderArraydiscription.get(position));

		return rowView;
	}

	public void remove(int position) {

		// Both lists lose the same index to stay aligned; no change notification is sent here.
		folderArray.remove(position);
		folderArraydiscription.remove(position);
	}

}
