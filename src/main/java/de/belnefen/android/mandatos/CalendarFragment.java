/*
 * Shows one month of sessions in a list, lets the user step by month or year, open a session's
 * stored HTML copy, and delete a session after a long press. A tap reads the session's deleted
 * flag and filename from the database. If a local copy exists it is decrypted and opened in
 * OfflineBrowserActivity. Otherwise an AsyncTask downloads the page again with Apache HttpClient,
 * adds two script tags before </head>, stores it encrypted, and on success clears the deleted flag
 * and opens it. Deletion is handed to DeleteSessionService, and receivers active between onResume
 * and onPause rebuild the lists when it finishes. The inflater, list view and selected month are
 * static, so all instances and both receivers share them.
 */
package de.belnefen.android.mandatos;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import de.belnefen.android.mandatos.account.AccountManager;
import de.belnefen.android.mandatos.calendar.CalendarManager;
import de.belnefen.android.mandatos.calendar.CalendarResultAdapter;
import de.belnefen.android.mandatos.database.MasterDatabaseHelper;
import de.belnefen.android.mandatos.database.Sitzung;
import de.belnefen.android.mandatos.offlineviewer.OfflineBrowserActivity;
import de.belnefen.android.mandatos.profile.ProfileManager;
import de.belnefen.android.mandatos.search.SearchResultAdapter;
import de.belnefen.android.mandatos.service.DeleteSessionService;
import de.belnefen.android.mandatos.service.SessionNetWebViewClient;
import de.belnefen.android.mandatos.util.AndroidUtil;
import de.belnefen.android.mandatos.util.EncryptionUtil;
import de.belnefen.android.mandatos.util.ErrorHelper;
import de.belnefen.android.mandatos.util.HttpClientUtil;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.CookieStore;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

public class CalendarFragment extends Fragment
{

	/**
	 * Tap handler attached by FillCalendarEvents. A tap either hides a delete button that is
	 * showing or opens the tapped session, downloading it again first when needed.
	 */
	public class CalitemClicked implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
			View curView = view;
			// A tap while a delete button is shown only hides it; mCurrPosition is the child index
			// relative to the first visible row, set by the long-click handler; after a month change
			// that row may no longer exist.
			if(mEventListView.getChildAt(mCurrPosition) != null && mEventListView.getChildAt(mCurrPosition).findViewById(R.id.cal_delete).getVisibility() == View.VISIBLE)
			{
				mEventListView.getChildAt(mCurrPosition).findViewById(R.id.cal_delete).setVisibility(View.GONE);
			}
			else
			{
				// Overwrites the selection shared with the long-click and delete handlers.
				mSelectedSession = (Sitzung) parent.getItemAtPosition(position);
				final int sessionID = mSelectedSession.getSinr();
				final MasterDatabaseHelper mdh = AccountManager.getInstance().getDatabaseHelper();
				int sessiondeleted = 0;
				Log.i(TAG,"Data Document ID is :: -> "+Long.toString(sessionID)+" Clicked from Calendar view.");
				// The id is concatenated into the SQL as an integer. The session must have a row
				// in sitzungs, because moveToFirst's result is not checked before getInt reads
				// column 0.
				String SEL_DELETED_STAT = " SELECT deleted,filename FROM MandatosDB.sitzungs where sinr = "+sessionID;
				Cursor cur = mdh.getRawData(SEL_DELETED_STAT, null);
				cur.moveToFirst();
				sessiondeleted = cur.getInt(0);
				String sessionIsReleased = cur.getString(1); // documents that are released have filenames
				cur.close();
				final File profileHome = ProfileManager.getInstance().getProfileHome();
				final String HTMLfile = sessionID + ".htm";
				final File f = new File(profileHome.toString(),HTMLfile);

				// A null filename marks an unreleased session, and a tap on it does nothing at
				// all.
				if ( sessionIsReleased != null )
				{
					// session is released and can be viewed
					if ( sessiondeleted != 1 && f.exists() )
					{
						// session is not deleted and available
						if( mSelectedSession.getFileName().equals("") && sessionID <=0 )
						{
							// Stops only when the item's filename is empty and the id is zero or
							// negative. Either condition alone still goes on to decrypt.
							return;
						}
						else
						{

							// Opens the viewer only when a non-empty name comes back and that file
							// exists under the profile home; otherwise the tap ends silently.
							String htmlFileName = EncryptionUtil.getDecryptHtmlFile(sessionID, ProfileManager.getInstance());
							if ( htmlFileName != "" )
							{
								File file = new File(ProfileManager.getInstance().getProfileHome(), htmlFileName);
								if (file.exists())
								{
									startOfflineBrowserActivity(Uri.fromFile(file).toString());
								}
							}
						}
					}
					else
					{
						// session is deleted or missing, re-download it
						try
						{
							// Downloads again only with connectivity and when the static login
							// flag equals 1. Otherwise, or if starting the task throws, the same
							// connectivity alert is shown.
							if(AndroidUtil.checkConnectivity(curView.getContext()) &&  ( SessionNetWebViewClient.isLoggedInSessionNet == 1 ))
							{
								ReDownloadLocalSession task = new ReDownloadLocalSession(
										new SessionReDownloadInterface() {

											@Override
											public void downloadCompleteMethod(
													boolean result) {
												// Runs on the UI thread from onPostExecute. A false
												// result ends here with no message.
												if (result)
												{
													// Resets the deleted flag so later taps open the
													// local file directly, then rebuilds the list for
													// the selected month before opening the page.
													String UPD_DELETED_STAT = " update MandatosDB.Sitzungs SET deleted = 0 where sinr = "+sessionID;
													mdh.executeSql(UPD_DELETED_STAT);
													CalendarResultAdapter  calendarResultAdapter = new CalendarResultAdapter(curView.getContext(), inflater,
															CalendarManager.getInstance().getEventsForMonth(mSelectedMonth), mSelectedMonth);
													mEventListView.setAdapter(calendarResultAdapter);
													calendarResultAdapter.notifyDataSetChanged();
													String htmlFileName = EncryptionUtil.getDecryptHtmlFile(sessionID, ProfileManager.getInstance());
													if ( htmlFileName != "" )
													{
														File file = new File(ProfileManager.getInstance().getProfileHome(), htmlFileName);
														if (file.exists())
														{
															startOfflineBrowserActivity(Uri.fromFile(file).toString());
														}
													}
												}
											}
										});
								// The id is the task's only parameter; doInBackground reads just
								// sessionIds[0].
								task.execute(sessionID);
							}
							else
							{
								ErrorHelper.showAlertBox(getActivity(), null,getActivity().getResources().getString(R.string.redownload_session_pdf_connectivity_check));
							}
						}
						catch(Exception e)
						{
							ErrorHelper.showAlertBox(getActivity(), null,getActivity().getResources().getString(R.string.redownload_session_pdf_connectivity_check));
						}
					}
				}
			}
		}
	}

	/**
	 * Long-press handler that shows the delete button on the pressed row. Returning true consumes
	 * the press, so no tap is delivered for it.
	 */
	public class longItemClicked implements AdapterView.OnItemLongClickListener
	{

		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view, int position,long id) {
			MasterDatabaseHelper mdh = AccountManager.getInstance().getDatabaseHelper();
			// Child views exist only for visible rows, so a child index is position minus first.
			// Example: first visible 5, pressed 7, gives child 2.
			int first = parent.getFirstVisiblePosition();
			int last = parent.getLastVisiblePosition();

			mSelectedSession = (Sitzung) parent.getItemAtPosition(position);
			int sessiondeleted = 0;
			final String SEL_DELETED_STAT = " SELECT deleted FROM MandatosDB.sitzungs where sinr = "+mSelectedSession.getSinr();
			Cursor cur = mdh.getRawData(SEL_DELETED_STAT, null);
			if (cur.moveToFirst())
			{
				sessiondeleted = cur.getInt(0);
			}
			cur.close();

			// Rows with an empty filename or a deleted flag of 1 get no button, but the press is
			// still consumed.
			if(mSelectedSession.getFileName().length() == 0 || sessiondeleted == 1)
			{
				// do nothing
			}
			else
			{
				// Hides the button on every other visible row, so at most one shows at a time.
				for(int i=first;i<=last;i++)
				{
					if(i == position)
					{
						mEventListView.getChildAt(i-first).findViewById(R.id.cal_delete).setVisibility(View.VISIBLE);
						mEventListView.getChildAt(i-first).findViewById(R.id.cal_delete).setOnClickListener(mLocalOnClickListener);
						// Stores the child index that the tap and dialog handlers use to find the
						// shown button.
						mCurrPosition = i - first;
					}
					else
					{
						mEventListView.getChildAt(i-first).findViewById(R.id.cal_delete).setVisibility(View.GONE);
					}
				}
			}
			return true;
		}

	}
	/**
	 * One listener shared by the four navigation buttons and by each delete button shown; it
	 * dispatches on view id.
	 */
	public class LocalOnClickListener implements View.OnClickListener
	{
		@Override
		public void onClick(View v)
		{
			switch (v.getId())
			{

				case R.id.cal_delete:
					// Deletion needs confirmation. Yes passes the id to DeleteSessionService under
					// "ID_TO_BE_DELETE" and removes the item from the adapter at once, without
					// waiting for the service. No only hides the button.
					AlertDialog.Builder alertDialogBuilder =
					new AlertDialog.Builder(getActivity())
					.setTitle(getActivity().getResources().getString(R.string.delete_dialog_title)).setMessage(getActivity().getResources().getString(R.string.delete_dialog_msg_cal))
					.setPositiveButton(getActivity().getResources().getString(R.string.yes), new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							Log.i(TAG, "Your click on Delete Button of the Session Id :: "+mSelectedSession.getSinr());

							Intent intent = new Intent(getActivity(),DeleteSessionService.class);
							intent.putExtra("ID_TO_BE_DELETE", mSelectedSession.getSinr());
							getActivity().startService(intent);
							calendarResultAdapter.remove(mSelectedSession);

							calendarResultAdapter.notifyDataSetChanged();
							mEventListView.getChildAt(mCurrPosition).findViewById(R.id.cal_delete).setVisibility(View.GONE);
						}
					})
					.setNegativeButton(getActivity().getResources().getString(R.string.no),new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							mEventListView.getChildAt(mCurrPosition).findViewById(R.id.cal_delete).setVisibility(View.GONE);
						}
					});
					AlertDialog alertDialog = alertDialogBuilder.create();
					alertDialog.show();
					break;

				case R.id.previousYear:
					Log.w(TAG, "R.id.previousYear");
					// Calendar.add carries across boundaries; for example, minus one month from
					// January gives December of the previous year. The list is refilled before the
					// labels are updated.
					mSelectedMonth.add(Calendar.YEAR, -1);
					FillCalendarEvents(view,inflater);
					updateSelectedMonth();
					break;
				case R.id.previous:
					Log.w(TAG, "R.id.previous");
					mSelectedMonth.add(Calendar.MONTH, -1);
					FillCalendarEvents(view,inflater);
					updateSelectedMonth();
					break;
				case R.id.next:
					Log.w(TAG, "R.id.next");
					mSelectedMonth.add(Calendar.MONTH, +1);
					FillCalendarEvents(view,inflater);
					updateSelectedMonth();
					break;

				case R.id.nextYear:
					Log.w(TAG, "R.id.nextYear");
					mSelectedMonth.add(Calendar.YEAR, +1);
					FillCalendarEvents(view,inflater);
					updateSelectedMonth();
					break;

				default:
					Log.w(TAG, "Your click on Button "+ v.getId() + " was not handled. Most likely you forgot to add your button to the switch statement of the LocalOnClickListener.");
					break;
			}
		}
	}

	/**
	 * On the delete-complete broadcast, sets a fresh adapter on SearchFragment's static list,
	 * built from its static inflater and keywords and this fragment's view context.
	 */
	public class SearchResponseReceiver extends BroadcastReceiver
	{
		/**
		 * Both receivers use this same action string, so one broadcast with it reaches both.
		 */
		public static final String DELETE_COMPLETE = "Session Deleted";

		@Override
		public void onReceive(Context context, Intent intent) {
			ListView msearchlistview = SearchFragment.mListView;
			SearchResultAdapter mSearchResultAdapter = new SearchResultAdapter(view.getContext(),SearchFragment.minflater,SearchFragment.keywords);
			msearchlistview.setAdapter(mSearchResultAdapter);
			mSearchResultAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * On the delete-complete broadcast, rebuilds the calendar list for the selected month and runs
	 * a script in SessionNetFragment's static WebView.
	 */
	public class SessionResponseReceiver extends BroadcastReceiver
	{
		public static final String DELETE_COMPLETE = "Session Deleted";
		@Override
		public void onReceive(Context context, Intent intent)
		{
			CalendarResultAdapter  mCalendarResultAdapter = new CalendarResultAdapter(context, inflater,
					CalendarManager.getInstance().getEventsForMonth(mSelectedMonth), mSelectedMonth);
			mEventListView.setAdapter(mCalendarResultAdapter);
			mCalendarResultAdapter.notifyDataSetChanged();
			WebView webview = SessionNetFragment.mWebView;
			// When the document is ready, the jQuery script finds links whose href starts with
			// mandatos:id and contains ext=pdf. For each visible img inside them, it sets src to
			// the value the page's SessionNetApp.getDocumentIconURL returns for that link.
			String changeIconRealTime = "javascript:"
					+ "$(document).ready(function() "
					+ "{ "
					+ " $( \"a[href^='mandatos:id']\")"
					+ ".each( "
					+ " function( intIndex ) "
					+ "{ "
					+ " var documentURL =  $(this).attr( \"href\" ); "
					+ " console.log(documentURL); "
					+ " if(documentURL.lastIndexOf(\"ext=pdf\") != -1){ "
					+ " var img = $(this).children( \"img\" ).filter(function() { "
					+ " return $(this).css('display') != 'none'; "
					+ " }); "
					+ " img.each( "
					+ " function( intIndex )"
					+ "{ "
					+ " var imgsrc = SessionNetApp.getDocumentIconURL( documentURL ); "
					+ " $(this).attr(\"src\", imgsrc); "
					+ " }); "
					+ " } "
					+ " } "
					+ " ); "
					+ " }); ";
			// Loading a javascript: URL runs the script in the page currently loaded, without
			// navigating away.
			webview.loadUrl(changeIconRealTime);
		} // end onReceive

	}

	public static final String TAG = "CalendarFragment";
	/**
	 * Created when the class loads. Its constructor also resets the static selected month.
	 */
	private static final CalendarFragment Calfragment = new CalendarFragment();
	public static LayoutInflater inflater;
	public static ListView mEventListView;
	public static Calendar mSelectedMonth;

	private static SearchResponseReceiver receiver;
	private static SessionResponseReceiver sessionreceiver;
	View view;
	TextView mTextViewSelectedMonth;
	Button mPrevMnt,mNextMnt,mPrevYear,mNextYear;

	CalendarResultAdapter  calendarResultAdapter;
	private LocalOnClickListener mLocalOnClickListener;
	int mCurrPosition;
	Sitzung mSelectedSession;
	/**
	 * Each construction, including the shared one, sets the static selected month to the current
	 * time.
	 */
	public CalendarFragment()
	{
		mSelectedMonth = Calendar.getInstance();
	}

	public static CalendarFragment newInstance()
	{
		// Returns the same instance on every call.
		return Calfragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}
	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Writes the static field; FillCalendarEvents reads CalendarFragment.inflater, not its
		// parameter.
		this.inflater = inflater;
		view = inflater.inflate(R.layout.fragment_calendar,container, false);
		mTextViewSelectedMonth = (TextView) view.findViewById(R.id.textSelectedMonth);

		mLocalOnClickListener = new LocalOnClickListener();
		mPrevYear = (Button) view.findViewById(R.id.previousYear);
		mPrevYear.setOnClickListener(mLocalOnClickListener);

		mPrevMnt = (Button) view.findViewById(R.id.previous);
		mPrevMnt.setOnClickListener(mLocalOnClickListener);

		mNextYear = (Button) view.findViewById(R.id.nextYear);
		mNextYear.setOnClickListener(mLocalOnClickListener);

		mNextMnt = (Button) view.findViewById(R.id.next);
		mNextMnt.setOnClickListener(mLocalOnClickListener);

		mEventListView = (ListView) view.findViewById(R.id.CalEvet);
		// Without a current profile the list stays empty and the labels keep their layout text.
		if(ProfileManager.getInstance().getCurrentProfile()!=null)
		{
			FillCalendarEvents(view,inflater);
			updateSelectedMonth();
		}
		return view;
	}

	@SuppressLint("SimpleDateFormat")
	private void updateSelectedMonth() {
		// Formats with the default locale as the full month name and year.
		SimpleDateFormat monthAndYearFormat = new SimpleDateFormat("MMMM yyyy");
		mTextViewSelectedMonth.setText(monthAndYearFormat.format(mSelectedMonth
				.getTime()));
		// For selected year N, the year buttons read N+1 and N-1.
		mNextYear.setText(Integer.toString(mSelectedMonth.get(Calendar.YEAR) + 1));
		mPrevYear.setText(Integer.toString(mSelectedMonth.get(Calendar.YEAR) - 1));
	}

	private void startOfflineBrowserActivity(String filename)
	{
		Intent i = new Intent(getActivity(), OfflineBrowserActivity.class);
		// The extra carries a file URI string built with Uri.fromFile, not a bare path.
		i.putExtra("HTML_FILENAME", filename);
		startActivity(i);
	}

	/**
	 * Replaces the adapter with CalendarManager's events for mSelectedMonth and attaches new tap
	 * and long-press listeners. It runs on view creation and after every month or year step.
	 */
	private void FillCalendarEvents(View view, LayoutInflater inflater)
	{
		calendarResultAdapter = new CalendarResultAdapter(view.getContext(), CalendarFragment.inflater,
									CalendarManager.getInstance().getEventsForMonth(mSelectedMonth), mSelectedMonth);
		mEventListView.setAdapter(calendarResultAdapter);
		mEventListView.setOnItemClickListener(new CalitemClicked());
		mEventListView.setOnItemLongClickListener(new longItemClicked());
		calendarResultAdapter.notifyDataSetChanged();
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// Both receivers are created and registered on each resume and unregistered on each pause,
		// so they react only while the fragment is resumed.
		IntentFilter WaitingForDeleteCompeletion = new IntentFilter(SearchResponseReceiver.DELETE_COMPLETE);
		WaitingForDeleteCompeletion.addCategory(Intent.CATEGORY_DEFAULT);
		receiver =  new SearchResponseReceiver();
		getActivity().registerReceiver(receiver, WaitingForDeleteCompeletion);

		IntentFilter sesiondeletion = new IntentFilter(SessionResponseReceiver.DELETE_COMPLETE);
		sesiondeletion.addCategory(Intent.CATEGORY_DEFAULT);
		sessionreceiver = new SessionResponseReceiver();
		getActivity().registerReceiver(sessionreceiver, sesiondeletion );
	}

	@Override
	public void onPause()
	{
		super.onPause();
		getActivity().unregisterReceiver(receiver);
		getActivity().unregisterReceiver(sessionreceiver);
	}



	private static final String USER_AGENT_HEADER = "User-Agent";

	/**
	 * Fields shared by DownloadHTML and executeHttpRequest for the download in progress; each
	 * DownloadHTML call replaces them.
	 */
	private DefaultHttpClient mLocalClient = null;
	private CookieStore mLocalSessionCookieStore;
	private HttpContext mLocalHttpContext = null;
	/**
	 * Set by executeHttpRequest only for a 200 text/html response; DownloadHTML reads it
	 * afterward.
	 */
	private InputStream mReadHtmlStream = null;

	/**
	 * Runs on the AsyncTask worker thread. A new cookie store, context and client are made per
	 * call, so no cookies carry over between downloads.
	 */
	private boolean DownloadHTML(final int htmlId)
	{
		boolean ret = false;

		mLocalSessionCookieStore = new BasicCookieStore();
		mLocalHttpContext = new BasicHttpContext(); // reset context

		mLocalClient = HttpClientUtil.createDefaultHttpClient(
				ProfileManager.getInstance().getCurrentProfile());

		mReadHtmlStream = null;

		// Example: id 42 gives the profile string followed by gethtml.<extension>?id=42&type=si.
		final String htmlLink = ProfileManager.getInstance().getCurrentProfile()+"gethtml."+
		ProfileManager.getInstance().getExtension()+"?"+"id="+htmlId+"&type=si";

		retrieveStream(htmlLink);

		try
		{
			// True only when a stream was captured and saving it encrypted succeeds. Any
			// exception, including from close or shutdown, gives false.
			ret = mReadHtmlStream != null && EncryptionUtil.saveEncryptHtmlFile(mReadHtmlStream,htmlId,ProfileManager.getInstance());
			mReadHtmlStream.close();
			mLocalClient.getConnectionManager().shutdown();
		} catch (Exception e)
		{
			e.printStackTrace();
			ret = false;
		}

		return ret;
	}

	@SuppressLint("DefaultLocale")
	private void retrieveStream(String htmlLink)
	{
		// Sends a GET with the fixed User-Agent. The return value is dropped; the page arrives
		// through mReadHtmlStream.
		final HttpGet request = new HttpGet(htmlLink);

		request.setHeader(USER_AGENT_HEADER, "belnefen.mandatos.android.2");
		executeHttpRequest(request,htmlLink);
	}

	/**
	 * Posts the username, password and extension as URL-encoded UTF-8 form fields to url. It is
	 * reached from executeHttpRequest when a request ends on the logon page.
	 */
	public WebResourceResponse login(String url, final String username, final String password, final String extension, String htmlLink) {

		final HttpPost request = new HttpPost(url);
		request.setHeader(USER_AGENT_HEADER, "belnefen.mandatos.android.2");

		// Attach LoginForm
		final List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("pesch", username));
		params.add(new BasicNameValuePair("pepwd", password));
		params.add(new BasicNameValuePair("smcsdasessionnettype", extension));
		params.add(new BasicNameValuePair("submit", "Anmeldung"));

		try
		{
			final UrlEncodedFormEntity entity = new UrlEncodedFormEntity(params, "UTF-8");
			request.setEntity(entity);
			// consume the stream
			if (entity != null) {
				InputStream stream = entity.getContent();
				stream.close();
			}
		}
		catch (Exception e)
		{
			// Wraps any failure as unchecked. When called from executeHttpRequest, that method's
			// catch absorbs it.
			throw new RuntimeException(e.getMessage(), e);
		}

		// The login response's handling includes the ?smclogonstart=2 branch, which re-issues the
		// GET for htmlLink.
		return executeHttpRequest(request,htmlLink,false); // to avoid login loop
	}

	/**
	 * doInBackground runs on a worker thread and onPostExecute on the UI thread, so the listener
	 * may update views.
	 */
	private class ReDownloadLocalSession extends AsyncTask<Integer, Void, Boolean>
	{
		private SessionReDownloadInterface mListener;

		public ReDownloadLocalSession(SessionReDownloadInterface listener)
		{
			super();
			mListener = listener;
		}

		protected Boolean doInBackground(Integer... sessionIds)
		{
			// Do all the downloading in one worker thread
			boolean downloadSuccess = false;
			if (DownloadHTML(sessionIds[0]))
			{
				downloadSuccess = true;
			}
			return downloadSuccess;
		}

		protected void onPostExecute(Boolean result)
		{
			mListener.downloadCompleteMethod(result);
		}
	}

	public interface SessionReDownloadInterface
	{
		public void downloadCompleteMethod(boolean result);
	}


	private WebResourceResponse executeHttpRequest(HttpRequestBase request,String htmlLink)
	{
		return executeHttpRequest(request, htmlLink, true);
	}

	private WebResourceResponse executeHttpRequest(HttpRequestBase request,String htmlLink,boolean allowRetryAfterLogin)
	{

		WebResourceResponse ret = null;
		try
		{
			// Binds the cookie store to the context, so cookies set by the login POST go with the
			// repeated GET in the same download.
			mLocalHttpContext.setAttribute("http.cookie-store", mLocalSessionCookieStore);
			HttpResponse response = mLocalClient.execute(request,mLocalHttpContext);

			// check if we need to login to the session server
			HttpUriRequest currentReq = (HttpUriRequest) mLocalHttpContext.getAttribute("http.request");
			// The context's "http.request" is the last request sent after the client followed
			// redirects, so its URI shows where the server redirected.
			String pathReceived = currentReq.getURI().toString();

			// redirect to login requester
			if (pathReceived.contains("/ylogon.") && allowRetryAfterLogin && ProfileManager.getInstance().getUsername()!=null && ProfileManager.getInstance().getPassword()!=null)
			{
				// Consuming the body releases the connection before the client sends another
				// request.
				response.getEntity().consumeContent(); // consume content
				// Taken only when retry is allowed and both credentials are non-null, so the login
				// POST (retry false) cannot loop back into login.
				return login(ProfileManager.getInstance().getBaseURL()+"ylogon2."+ProfileManager.getInstance().getExtension(), ProfileManager.getInstance().getUsername(),ProfileManager.getInstance().getPassword(),ProfileManager.getInstance().getExtension(),htmlLink);
			}

			// Not guarded by the retry flag; the repeated GET goes through the two-argument
			// overload and may trigger login again.
			if (pathReceived.contains("?smclogonstart=2")) {
				response.getEntity().consumeContent(); // consume content
				final HttpGet httpRequest = new HttpGet(htmlLink);
				httpRequest.setHeader(USER_AGENT_HEADER, "belnefen.mandatos.android.2");

				return executeHttpRequest(httpRequest,htmlLink);
			}

			// Reached for any final URI that matched neither branch above.
			final int statusCode = response.getStatusLine().getStatusCode();
			if (statusCode != HttpStatus.SC_OK)
			{
				Log.e(getClass().getSimpleName(), "Error: " + statusCode + " URL: " + htmlLink);
				// On any status other than 200, mReadHtmlStream keeps the null set in
				// DownloadHTML, so DownloadHTML saves nothing and the download counts as
				// failed.
				return null;
			}
			// Keeps only the media type; for example, "text/html; charset=UTF-8" gives
			// "text/html".
			final String mimeType = response.getEntity().getContentType().getValue().split(";")[0].trim();
			final String contentCharset = EntityUtils.getContentCharSet(response.getEntity());
			final String encoding;
			if (contentCharset != null) {
				encoding = contentCharset;
			} else {
				// Without a charset in the Content-Type header the page bytes are read and written
				// as ISO-8859-1.
				encoding = "iso-8859-1";
			}
			// Ensures only the first closing head tag gets the script tags.
			boolean headTagFound = false;
			// Keep transformed source for saving
			if ("text/html".equals(mimeType))
			{
				final StringBuilder downloadedContent = new StringBuilder();
				final BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), encoding));
				String buffer;
				// readLine drops line endings and each line is re-added with "\n", so CRLF endings
				// are saved as LF.
				while ((buffer = reader.readLine()) != null)
				{
					// insert javascript
					if(!headTagFound && buffer.toLowerCase(Locale.getDefault()).matches(".*</head\\s*>.*"))
					{
						// The test runs on the lowercased line and the replacement is
						// case-insensitive, so </HEAD > also matches. The scripts are referenced
						// through raw: URLs.
						buffer = buffer.replaceFirst("(?i)</head\\s*>", "<script type=\"text/javascript\" src=\"raw:jquery_2_0_3_min.js\"></script>\n<script type=\"text/javascript\" src=\"raw:localdocs.js\" ></script>\n</head>");
						headTagFound = true;
					}
					downloadedContent.append(buffer);
					downloadedContent.append("\n");
				}

				// Re-encodes the rewritten page in the same charset used to decode it.
				mReadHtmlStream = new ByteArrayInputStream(downloadedContent.toString().getBytes(encoding));
				// Every path returns null; the only result is the stream field.
				ret = null; // empty response
			}
			else
			{
				// A 200 response that is not HTML leaves the stream null, so the download counts
				// as failed.
				ret = null; // empty response
			}
		}
		catch (Exception e)
		{
			// Logs the exception and returns null, leaving mReadHtmlStream as it was.
			e.printStackTrace();
		}
		return ret;
	}


}
