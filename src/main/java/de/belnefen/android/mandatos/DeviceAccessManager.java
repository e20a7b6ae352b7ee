package de.belnefen.android.mandatos;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Calendars;
import android.provider.CalendarContract.Events;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.RawContacts;
import android.widget.Toast;

import java.util.ArrayList;

public class DeviceAccessManager
{
	private Context mContext;
	
	public DeviceAccessManager(Context context)
	{
		mContext = context;
	}
	/**
	 * Creates a new Contact in the default account
	 *
	 * @param lastName
	 *            the family name of the new Contact
	 * @param firstName
	 *            the given name of the new Contact
	 * @param phoneNumber
	 *            the mobile number of the new Contact
	 */

	public void createContact(String lastName, String firstName, String phoneNumber)
	{
		// Add new Data records
		ArrayList<ContentProviderOperation> cpo = new ArrayList<ContentProviderOperation>();
		// The raw contact insert is always the first operation, so index 0 is what the later rows
		// back-reference to get the new raw contact id.
		int contactIndex = cpo.size();
		// Null account type and name put the raw contact in the device-local account rather than a
		// synced one.
		cpo.add(ContentProviderOperation
				.newInsert(RawContacts.CONTENT_URI)
				.withValue(RawContacts.ACCOUNT_TYPE, null)
				.withValue(RawContacts.ACCOUNT_NAME, null).build());

		// The name row is added when at least one part is given; the other part is stored as null.
		if (firstName != null || lastName != null)
		{
			cpo.add(ContentProviderOperation
					.newInsert(
							android.provider.ContactsContract.Data.CONTENT_URI)
					.withValueBackReference(StructuredName.RAW_CONTACT_ID, contactIndex)
					.withValue(
							android.provider.ContactsContract.Data.MIMETYPE,
							StructuredName.CONTENT_ITEM_TYPE)
					.withValue(StructuredName.GIVEN_NAME, firstName)
					.withValue(StructuredName.FAMILY_NAME, lastName).build());
		}
		// Without a number no phone row is written, so the contact can end up with only a raw
		// contact and a name.
		if (phoneNumber != null)
		{
			cpo.add(ContentProviderOperation
					.newInsert(
							android.provider.ContactsContract.Data.CONTENT_URI)
					.withValueBackReference(Phone.RAW_CONTACT_ID, contactIndex)
					.withValue(
							android.provider.ContactsContract.Data.MIMETYPE,
							Phone.CONTENT_ITEM_TYPE)
					.withValue(Phone.NUMBER, phoneNumber)
					.withValue(Phone.TYPE, Phone.TYPE_MOBILE).build());
		}

		// Ask the Contact provider to create a new contact
		try
		{
			// applyBatch runs all rows together; if any insert fails, the exception is reported
			// here and nothing is rethrown to the caller.
			mContext.getContentResolver().applyBatch(
					ContactsContract.AUTHORITY, cpo);
		} catch (Exception e)
		{
			e.printStackTrace();
			Toast.makeText(
					mContext,"Exception: " + e.getMessage(),
					Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Create a new Appointment in the calender
	 *
	 * @param subject
	 *            the title of the new Appointment
	 * @param location
	 *            the location of the new Appointment
	 * @param start
	 *            the start time in milliseconds
	 * @param end
	 *            the end time in milliseconds
	 */

	public void createAppointment(String subject, String location, long start, long end) {
		String calenderName = "Mandatos Calendar";
		String[] projection = new String[] { 
			       Calendars._ID, 
			       Calendars.NAME, 
			       Calendars.ACCOUNT_NAME, 
			       Calendars.ACCOUNT_TYPE};
		Cursor calCursor = mContext.getContentResolver().query(
				Calendars.CONTENT_URI,
				projection,
			    Calendars.NAME + " =?",
				 new String[]{calenderName},
				null);
		// Looked up before the existence check; if the calendar is missing this is -1 and gets
		// replaced after creation.
		long calenderId=getCalendarId();
		if (calCursor.moveToFirst())
		{
			insertEvent(calenderId, subject, location, start, end);

		} else{
			// Creates the calendar when no row named "Mandatos Calendar" exists, then reads its id
			// again so the event goes into the new calendar.
			createCalender();
			calenderId=getCalendarId();
			insertEvent(calenderId, subject, location, start, end);
		}
			
		calCursor.close();
	}

	public void createCalender() {
		ContentValues values = new ContentValues();
		values.put(Calendars.ACCOUNT_NAME, "Mandatos");
		values.put(Calendars.ACCOUNT_TYPE, "LOCAL");
		values.put(Calendars.NAME, "Mandatos Calendar");
		values.put(Calendars.CALENDAR_DISPLAY_NAME, "Mandatos Calendar");
		values.put(Calendars.CALENDAR_COLOR, 0xFFFF0000);
		values.put(Calendars.CALENDAR_ACCESS_LEVEL,
				Calendars.CAL_ACCESS_OWNER);
		values.put(Calendars.OWNER_ACCOUNT,"examplevendor");
		values.put(Calendars.CALENDAR_TIME_ZONE, "Europe/Berlin");
		Uri.Builder builder = Calendars.CONTENT_URI.buildUpon();
		builder.appendQueryParameter(Calendars.ACCOUNT_NAME,
				"Mandatos");
		builder.appendQueryParameter(Calendars.ACCOUNT_TYPE,
				"LOCAL");
		// Inserting a calendar needs the sync-adapter flag with matching account name and type, or
		// the provider rejects the row.
		builder.appendQueryParameter(
				CalendarContract.CALLER_IS_SYNCADAPTER,
				"true");

		mContext.getContentResolver().insert(builder.build(),
				values);

	}
	public void insertEvent(long calID, String subject, String location, long start, long end){
		// An id of -1 means the calendar lookup found nothing; the event is then silently dropped.
		if (calID != -1)
		{
			ContentValues values = new ContentValues();
			values.put(Events.DTSTART, start);
			values.put(Events.DTEND, end);        
			values.put(Events.TITLE, subject);
			values.put(Events.EVENT_LOCATION, location);
			values.put(Events.CALENDAR_ID, calID);
			values.put(Events.EVENT_TIMEZONE, "GMT");

			// Update a matching event, insert a new one if none exists
			String Selection = Events.DTSTART + "=? AND " + Events.DTEND + "=? AND " + Events.TITLE +
							"=? AND " + Events.CALENDAR_ID + "=?";
			// Matching on start, end, title and this calendar makes repeated calls with the same
			// appointment update the existing event instead of adding a duplicate.
			String SelArgs[] = { String.valueOf(start), 
					String.valueOf(end),subject, String.valueOf(calID) };
			int UpdEventCnt = mContext.getContentResolver().update(
					Events.CONTENT_URI, values, Selection,
					SelArgs);
			if(UpdEventCnt==0){
				mContext.getContentResolver().insert(
						Events.CONTENT_URI, values);
			}
		}

	}
	
	/**
	 * Returns the id of the first calendar named "Mandatos Calendar", or -1 when none exists.
	 */
	private long getCalendarId() {		

		String calendars[] =  {Calendars._ID};

		String where = Calendars.NAME + " = ? ";
		String[] args = new String[]{"Mandatos Calendar"};

			Cursor calendarCursor = mContext.getContentResolver().
					query(Calendars.CONTENT_URI, calendars, where, args, null);
			long calendarID = 0;
			if (calendarCursor.moveToFirst()) {
				calendarID = calendarCursor.getLong(0);
				calendarCursor.close();
			} else {
				calendarCursor.close();
				calendarID=-1;
			}
			return calendarID;
}
}
