/*
 * Supplies the rows of the search result list. The constructor runs the database search at once
 * and keeps the matches in a static list. getView fills each row with name, description and id
 * and, when the PDF exists in the profile folder, sets an icon chosen from the document's download
 * status. Because the list is static, a newly built adapter replaces the data seen by every
 * existing adapter, and remove edits that same list. The file check and the status lookup run on
 * every getView call, on the calling thread.
 */
package de.belnefen.android.mandatos.search;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import de.belnefen.android.mandatos.R;
import de.belnefen.android.mandatos.database.Document;
import de.belnefen.android.mandatos.profile.ProfileManager;
import de.belnefen.android.mandatos.service.SessionNetJSConnector;

import java.io.File;
import java.util.List;

public class SearchResultAdapter extends BaseAdapter {
	/**
	 * Shared by all instances; it is null when the search was given a null keyword.
	 */
	public static List<Document> mSearchList;
	private LayoutInflater mInflater;

	public SearchResultAdapter(Context context, LayoutInflater inflater,
			String find) {

		mInflater = inflater;
		// The search runs synchronously here, so construction blocks until the query finishes.
		mSearchList = DBAccessManager.search(find);

	}

	@Override
	public int getCount() {
		// A null list counts as empty, so the list view shows no rows instead of failing.
		return mSearchList != null ? mSearchList.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return mSearchList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Row ids are positions, so an item's id changes once items before it are removed.
		return position;
	}

	@SuppressLint("InflateParams")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		Document doc = (Document) getItem(position);
		File profileHome = ProfileManager.getInstance().getProfileHome();

		// The local copy is looked up by id: id 4711 maps to 4711.pdf in the profile home.
		String pdfFileName = doc.getId() + ".pdf";

		File f = new File(profileHome.toString(), pdfFileName);
		
		// A recycled row is reused only when it is a TextView. Anything else triggers a fresh
		// inflation of the row layout with no parent attached.
		View view = (convertView instanceof TextView) ? convertView : mInflater
				.inflate(R.layout.searchresult_document, null);

            ((TextView) view.findViewById(R.id.filename)).setText(doc
                    .getDocumentName());

            ((TextView) view.findViewById(R.id.description)).setText(doc
                    .getVorlageDescr());

            ((TextView) view.findViewById(R.id.pdfid)).setText(Long
                    .toString(doc.getId()));

		// Rows whose PDF is not in the profile folder keep the icon they were inflated with.
		if (f.exists())
        {
            // The status is queried for each row by document id, narrowed to int for the call.
            int downloadStatus = SessionNetJSConnector
                    .getDocumentDownloadStatus((int) doc.getId());

            ImageView pdfStatusImage = (ImageView) view
                    .findViewById(R.id.pdfIcon);

            // Statuses 1 to 4 select the four standalone icons. The ranges 5–11, 12–18, 19–25 and
            // 26–32 each select a group of seven drawables: pdf_local_notiz_, pdf_local_favorit_,
            // pdf_local_version_ and pdf_local_version_favorit_. Within each group the suffixes
            // run in the same order: person, gruppe, persongruppe, person_gruppe,
            // person_persongruppe, gruppe_persongruppe, person_gruppe_persongruppe. So status 23
            // is 19 plus 4, the fifth suffix, giving pdf_local_version_person_persongruppe.
            if (downloadStatus == 1) {
                pdfStatusImage.setImageResource(R.drawable.pdf_local_neu);

            } else if (downloadStatus == 2) {
                pdfStatusImage.setImageResource(R.drawable.pdf_version_neu);

            } else if (downloadStatus == 3) {
                pdfStatusImage
                        .setImageResource(R.drawable.pdf_version_favorit_neu);

            } else if (downloadStatus == 4) {
                pdfStatusImage
                        .setImageResource(R.drawable.pdf_local_favorit_neu);

            } else if (downloadStatus == 5) {
                // First status of the pdf_local_notiz_ group, which runs from 5 to 11.
                pdfStatusImage
                        .setImageResource(R.drawable.pdf_local_notiz_person);

            } else if (downloadStatus == 6) {
                pdfStatusImage
                        .setImageResource(R.drawable.pdf_local_notiz_gruppe);

            } else if (downloadStatus == 7) {
                pdfStatusImage
                        .setImageResource(R.drawable.pdf_local_notiz_persongruppe);

            } else if (downloadStatus == 8) {
                pdfStatusImage
                        .setImageResource(R.drawable.pdf_local_notiz_person_gruppe);

            } else if (downloadStatus == 9) {
                pdfStatusImage
                        .setImageResource(R.drawable.pdf_local_notiz_person_persongruppe);

            } else if (downloadStatus == 10) {
                pdfStatusImage
                        .setImageResource(R.drawable.pdf_local_notiz_gruppe_persongruppe);

            } else if (downloadStatus == 11) {
                pdfStatusImage
                        .setImageResource(R.drawable.pdf_local_notiz_person_gruppe_persongruppe);

            } else if (downloadStatus == 12) {
                // First status of the pdf_local_favorit_ group, which runs from 12 to 18.
                pdfStatusImage
                        .setImageResource(R.drawable.pdf_local_favorit_person);

            } else if (downloadStatus == 13) {
                pdfStatusImage
                        .setImageResource(R.drawable.pdf_local_favorit_gruppe);

            } else if (downloadStatus == 14) {
                pdfStatusImage
                        .setImageResource(R.drawable.pdf_local_favorit_persongruppe);

            } else if (downloadStatus == 15) {
                pdfStatusImage
                        .setImageResource(R.drawable.pdf_local_favorit_person_gruppe);

            } else if (downloadStatus == 16) {
                pdfStatusImage
                        .setImageResource(R.drawable.pdf_local_favorit_person_persongruppe);

            } else if (downloadStatus == 17) {
                pdfStatusImage
                        .setImageResource(R.drawable.pdf_local_favorit_gruppe_persongruppe);

            } else if (downloadStatus == 18) {
                pdfStatusImage
                        .setImageResource(R.drawable.pdf_local_favorit_person_gruppe_persongruppe);

            } else if (downloadStatus == 19) {
                // First status of the pdf_local_version_ group, which runs from 19 to 25.
                pdfStatusImage
                        .setImageResource(R.drawable.pdf_local_version_person);

            } else if (downloadStatus == 20) {
                pdfStatusImage
                        .setImageResource(R.drawable.pdf_local_version_gruppe);

            } else if (downloadStatus == 21) {
                pdfStatusImage
                        .setImageResource(R.drawable.pdf_local_version_persongruppe);

            } else if (downloadStatus == 22) {
                pdfStatusImage
                        .setImageResource(R.drawable.pdf_local_version_person_gruppe);

            } else if (downloadStatus == 23) {
                pdfStatusImage
                        .setImageResource(R.drawable.pdf_local_version_person_persongruppe);

            } else if (downloadStatus == 24) {
                pdfStatusImage
                        .setImageResource(R.drawable.pdf_local_version_gruppe_persongruppe);

            } else if (downloadStatus == 25) {
                pdfStatusImage
                        .setImageResource(R.drawable.pdf_local_version_person_gruppe_persongruppe);

            } else if (downloadStatus == 26) {
                // First status of the pdf_local_version_favorit_ group, which runs from 26 to 32.
                pdfStatusImage
                        .setImageResource(R.drawable.pdf_local_version_favorit_person);

            } else if (downloadStatus == 27) {
                pdfStatusImage
                        .setImageResource(R.drawable.pdf_local_version_favorit_gruppe);

            } else if (downloadStatus == 28) {
                pdfStatusImage
                        .setImageResource(R.drawable.pdf_local_version_favorit_persongruppe);

            } else if (downloadStatus == 29) {
                pdfStatusImage
                        .setImageResource(R.drawable.pdf_local_version_favorit_person_gruppe);

            } else if (downloadStatus == 30) {
                pdfStatusImage
                        .setImageResource(R.drawable.pdf_local_version_favorit_person_persongruppe);

            } else if (downloadStatus == 31) {
                pdfStatusImage
                        .setImageResource(R.drawable.pdf_local_version_favorit_gruppe_persongruppe);

            } else if (downloadStatus == 32) {
                // Last status handled; any value below 1 or above 32 sets no image.
                pdfStatusImage
                        .setImageResource(R.drawable.pdf_local_version_favorit_person_gruppe_persongruppe);

            }

        }
		
		// The same view is returned whether or not its icon was updated.
		return view;
	}

	/**
	 * Removes the document from the shared static list using List.remove(Object), so matching
	 * relies on Document's equals. The adapter is not notified, so the caller must call
	 * notifyDataSetChanged to refresh the list view.
	 */
	public void remove(Document doc) {
		mSearchList.remove(doc);
	}

}
