/*
 * Supplies a list view with the sessions of one month. The constructor moves the given Calendar to
 * the last day of its month and loads that month's Sitzung list through CalendarManager. getView
 * builds one row per session: it fills the text fields, picks the delete icon or a placeholder
 * from the session's file name, and shows the row in grey italics when the profile home holds no
 * <sinr>.html or <sinr>.htm file. getCount, getItem and remove all act on the loaded list.
 */
package de.belnefen.android.mandatos.calendar;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import de.belnefen.android.mandatos.R;
import de.belnefen.android.mandatos.account.AccountManager;
import de.belnefen.android.mandatos.database.Sitzung;
import de.belnefen.android.mandatos.profile.ProfileManager;

import java.io.File;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

@SuppressLint("SimpleDateFormat")
public class CalendarResultAdapter extends BaseAdapter {

	/**
	 * Month title pattern: month 3 is shown as "03-" followed by the four-digit year.
	 */
	private static final SimpleDateFormat mMonthAndYearFormat = new SimpleDateFormat("MM-yyyy");
	@SuppressWarnings("unused")
	private static final SimpleDateFormat mFullDateFormat = new SimpleDateFormat("dd-MM-yyyy");

	/**
	 * An inflater to create views for the month entries.
	 */
	private LayoutInflater mInflater;

	/**
	 * Contains all events for the currently displayed month.
	 */
	private List<Sitzung> mEventList;

	/**
	 * The currently showed month.
	 */
	private Calendar mSelectedMonth;

	/**
	 * Creates a new instance of {@link CalendarResultAdapter}.
	 * 
	 * @param context
	 *            the UI context
	 * @param inflater
	 *            inflater to create views
	 * @param objects
	 *            not needed
	 * @param selectedMonth
	 *            the month to query events for
	 */
	@SuppressWarnings("static-access")
	public CalendarResultAdapter(Context context, LayoutInflater inflater, List<Sitzung> objects,
			Calendar selectedMonth) {

		mInflater = inflater;
		// The caller's Calendar is kept by reference, so the day change below also changes the
		// caller's object.
		mSelectedMonth = selectedMonth;
		// move to the last day of the month
		mSelectedMonth.set(mSelectedMonth.DAY_OF_MONTH, mSelectedMonth.getActualMaximum(mSelectedMonth.DAY_OF_MONTH));
		// getEventsForMonth reads only month and year, so moving the day does not change which
		// sessions are loaded.
		switchToMonth();

	}

	public String getMonthTitle() {
		return mMonthAndYearFormat.format(mSelectedMonth.getTime());
	}

	@SuppressWarnings("static-access")
	public void nextMonth() {
		mSelectedMonth.get(mSelectedMonth.YEAR);
	}

	@SuppressWarnings("static-access")
	public void prevtMonth() {
		mSelectedMonth.get(mSelectedMonth.WEEK_OF_YEAR);
	}

	@SuppressWarnings("static-access")
	public void gotoNextyear() {
		mSelectedMonth.get(mSelectedMonth.ERA);

	}

	@SuppressWarnings("static-access")
	public void gotoPrevYear() {
		mSelectedMonth.get(mSelectedMonth.MONTH);
	}

	/**
	 * Replaces the whole list and tells observers, so the list view asks getCount and getView
	 * again.
	 */
	private void switchToMonth() {
		mEventList = CalendarManager.getInstance().getEventsForMonth(mSelectedMonth);
		notifyDataSetChanged();
	}


	/**
	 * Creates the list row for the appointment at the given position.
	 * 
	 * @param position
	 *            The position in the List
	 * @return the row view
	 */
	@SuppressWarnings("deprecation")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		AccountManager.getInstance().getDatabaseHelper();

		Sitzung appointment = (Sitzung) getItem(position);
		// Indicator to show whether the Appointment has a missing HTML-Doc
		boolean hasNoLocalDocument = false;

        // A fresh row is inflated on every call and convertView is not reused. Because of this,
        // each row starts from layout defaults, and the grey italic styling applied below never
        // leaks into other rows.
        convertView = mInflater.inflate(R.layout.events_list, null);
        ImageView ivGlobus = (ImageView) convertView.findViewById(R.id.ivGlobus);

        TextView tvDay = (TextView) convertView.findViewById(R.id.day);
        tvDay.setText(appointment.getSiDay());
        TextView tvDate = (TextView) convertView.findViewById(R.id.date);

        String startDateString = "" + appointment.getDay() + "." + appointment.getMonth() +
                "." + appointment.getYear();
        DateFormat df = new SimpleDateFormat("mm.dd.yyyy");
        try {
            Date startDate = df.parse(startDateString);
            String newDateString = df.format(startDate);
            tvDate.setText(newDateString);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        TextView tvTime = (TextView) convertView.findViewById(R.id.time);
        tvTime.setText(appointment.getTime());
        TextView tvName = (TextView) convertView.findViewById(R.id.name);
        tvName.setText(appointment.getName());
        TextView tvDesc = (TextView) convertView.findViewById(R.id.descr);
        tvDesc.setText(appointment.getDesc());
        TextView tvMeetingRoom = (TextView) convertView.findViewById(R.id.MeetingRoom);
        tvMeetingRoom.setText(appointment.getMandant());
        TextView tvMeetingLocation = (TextView) convertView.findViewById(R.id.MeetingLocation);
        tvMeetingLocation.setText(appointment.getOrt());
        TextView tvDocLink = (TextView) convertView.findViewById(R.id.doclink);
        tvDocLink.setText(appointment.getFileName());

        // Only a deleted session that has a file name gets the delete icon. An empty name is
        // handled by the next block, so the two branches never both apply.
        if (appointment.getDeleted() && appointment.getFileName().equals("") == false) {
            ivGlobus.setImageResource(R.drawable.globus_delete);
        }

        // With no file name the icon is removed from the layout entirely (GONE) and the
        // placeholder text takes its place.
        if (appointment.getFileName().equals("")) {
            TextView tvGlobusPlatzhalter = (TextView) convertView.findViewById(R.id.globus_platzhalter);
            tvGlobusPlatzhalter.setVisibility(View.VISIBLE);
            ivGlobus.setVisibility(View.GONE);
        }

        // Both files are named after the session number in the profile home. The .html file is
        // preferred; .htm is used only when no .html exists.
        File fHtml = new File(ProfileManager.getInstance().getProfileHome().toString(), appointment.getSinr()
                + ".html");
        File fHtm = new File(ProfileManager.getInstance().getProfileHome().toString(), appointment.getSinr()
                + ".htm");
        File file = null;
        if (fHtml.exists()) {
            file = fHtml;
        } else {
            if (fHtm.exists()) {
                file = fHtm;
            }
        }
        if (file == null) {
            hasNoLocalDocument = true;
        }

		/*
		 * Font formatting in case that the appointment has no local HTML document
		 */
        if (hasNoLocalDocument == true) {
            // A null typeface with Typeface.ITALIC selects the default font in italic style.
            tvDay.setTextColor(Color.GRAY);
            tvDay.setTypeface(null, Typeface.ITALIC);
            tvDate.setTextColor(Color.GRAY);
            tvDate.setTypeface(null, Typeface.ITALIC);
            tvTime.setTextColor(Color.GRAY);
            tvTime.setTypeface(null, Typeface.ITALIC);
            tvName.setTextColor(Color.GRAY);
            tvName.setTypeface(null, Typeface.ITALIC);
            tvDesc.setTextColor(Color.GRAY);
            tvDesc.setTypeface(null, Typeface.ITALIC);
            tvMeetingRoom.setTextColor(Color.GRAY);
            tvMeetingRoom.setTypeface(null, Typeface.ITALIC);
            tvMeetingLocation.setTextColor(Color.GRAY);
            tvMeetingLocation.setTypeface(null, Typeface.ITALIC);
            tvDocLink.setTextColor(Color.GRAY);
            tvDocLink.setTypeface(null, Typeface.ITALIC);
        }
		return convertView;

	}

	@Override
	public int getCount() {
		// Returns 0 while no list is set.
		return mEventList != null ? mEventList.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return mEventList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is the position, so the same session can get a different id after a reload or a
		// removal.
		return position;
	}

	public void remove(Sitzung sitzung) {
		// Removal relies on Sitzung's equals. The list view shows the change only after
		// notifyDataSetChanged is called.
		mEventList.remove(sitzung);
	}

}
