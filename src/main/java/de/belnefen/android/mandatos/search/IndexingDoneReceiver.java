package de.belnefen.android.mandatos.search;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import de.belnefen.android.mandatos.SearchFragment;

/**
 * On the indexing-done broadcast, reruns the search for SearchFragment's current keywords and
 * installs a fresh result adapter on its list view. It relies on SearchFragment's static
 * minflater, keywords and mListView already being set.
 */
public class IndexingDoneReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		SearchResultAdapter mSearchResultAdapter = new SearchResultAdapter(context, SearchFragment.minflater, SearchFragment.keywords);
		SearchFragment.mListView.setAdapter(mSearchResultAdapter);
		mSearchResultAdapter.notifyDataSetChanged();
	}
}
