/*
 * Runs a keyword search over local documents and lets the user open or delete the results. The
 * search button reads the trimmed text and binds a new SearchResultAdapter to the ListView, and
 * emptying the text field clears the list. Tapping a row opens it as a local PDF with the keywords
 * passed on for highlighting. Long-pressing a row shows its delete button; confirming starts
 * DeleteDocumentService, removes the row and reruns an icon script in SessionNetFragment's
 * WebView. mSelectedDocument and mCurrPosition carry the pressed row from the long press to the
 * delete dialogs, so the long press has to come first.
 */
package de.belnefen.android.mandatos;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import de.belnefen.android.mandatos.account.AccountManager;
import de.belnefen.android.mandatos.database.Document;
import de.belnefen.android.mandatos.database.MasterDatabaseHelper;
import de.belnefen.android.mandatos.qoppa.QPDFNotesActivity;
import de.belnefen.android.mandatos.search.SearchResultAdapter;
import de.belnefen.android.mandatos.service.DeleteDocumentService;

/**
 * Static fields below (list, inflater, root view, keywords) belong to the class, so they hold
 * whatever the most recent onCreateView or search stored.
 */
public class SearchFragment extends Fragment {

    public static final String TAG = "SearchFragment";

    /**
     * One listener is shared by the search button and by the delete button of whichever row was
     * long-pressed; onClick tells them apart by view id.
     */
    private LocalOnClickListener mLocalOnClickListener;

    /**
     * Built when the class loads and handed out by newInstance, so every caller gets this same
     * object.
     */
    private static final SearchFragment fragment = new SearchFragment();

    // declare static object
    public static ListView mListView;

    /**
     * Last submitted search text. It is set to null when the field is emptied and is passed to the
     * PDF viewer as the word to highlight.
     */
    public static String keywords = null;

    static View Searchview;

    Button Searchbutton;

    SearchResultAdapter mSearchResultAdapter;

    public static LayoutInflater minflater;

    ViewGroup mcontainer;

    /**
     * Document of the row last tapped or long-pressed. The delete handlers read its id and remove
     * it from the adapter.
     */
    Document mSelectedDocument;

    private EditText editView;

    /**
     * Index among the ListView's current child views, not the adapter position, of the row whose
     * delete button is showing. For example, with row 10 first on screen, a long press on row 12
     * stores 2. It is reset to 0 after a delete or a cancel.
     */
    int mCurrPosition;

    Button mDelete;

    int mDeleteButtonVisible = 0;

    /**
     * Returns the single static instance rather than building a new one.
     */
    public static SearchFragment newInstance() {

        return fragment;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

    }

    @Override
    public void onResume() {
        super.onResume();
        // Focus is set again on resume so the field takes focus with its focus listener in place,
        // which shows the keyboard.
        setEditTextFocus(true);

    }

    @Override
    public void onPause() {
        super.onPause();

    }

    /**
     * Turns the cursor and both kinds of focusability on or off together; focus is requested only
     * when enabling. editView must already be set by onCreateView, or this call fails.
     */
    public void setEditTextFocus(boolean isFocused) {
        editView.setCursorVisible(isFocused);
        editView.setFocusable(isFocused);
        editView.setFocusableInTouchMode(isFocused);

        if (isFocused) {
            editView.requestFocus();
        }

    }

    @Override
    @SuppressLint("SetJavaScriptEnabled")
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

        // With no parent container no view is built, and none of the view fields below are
        // assigned.
        if (container == null) {

            return null;
        }
        else {

            // The inflater is kept statically so search() can hand it to each new
            // SearchResultAdapter.
            minflater = inflater;
            mcontainer = container;
            // Inflated with attachToRoot false, since the fragment framework attaches the returned
            // view to the container.
            Searchview = inflater.inflate(R.layout.fragment_search, container, false);

            mLocalOnClickListener = new LocalOnClickListener();

            Searchbutton = (Button)Searchview.findViewById(R.id.search_button);

            // Register the OnClickListener with the implementation above
            Searchbutton.setOnClickListener(mLocalOnClickListener);

            mListView = (ListView)Searchview.findViewById(R.id.search_result_data);

            // Search Edittext listener init
            editView = (EditText)Searchview.findViewById(R.id.search_textfield);
            editView.addTextChangedListener(new EditViewWatcher());
            // Focus is requested here before the focus listener below exists; onResume requests it
            // again afterwards.
            setEditTextFocus(true);

            // Ties the soft keyboard to the field's focus: it is forced open when the field gains
            // focus and hidden when it loses it.
            editView.setOnFocusChangeListener(new View.OnFocusChangeListener() {

                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (v == editView) {
                        if (hasFocus) {
                            // Open keyboard
                            InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(
                                    Context.INPUT_METHOD_SERVICE);
                            imm.showSoftInput(editView, InputMethodManager.SHOW_FORCED);
                        }
                        else {
                            // Close keyboard
                            InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(
                                    Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(editView.getWindowToken(), 0);
                        }
                    }
                }
            });

            return Searchview;

        }

    }

    /**
     * Each call builds a fresh adapter from the keywords, replacing the previous results. When
     * there are hits, the click and long-click listeners are attached. When there are none, the
     * keyboard is reopened so the user can retype, and the empty adapter is still bound so old
     * results disappear.
     */
    public void search(View view, String keywords) {

        mSearchResultAdapter = new SearchResultAdapter(view.getContext(), minflater, keywords);
        if (mSearchResultAdapter.getCount() > 0) {
            mListView.setAdapter(mSearchResultAdapter);
            mSearchResultAdapter.notifyDataSetChanged();
            mListView.setOnItemClickListener(new itemClicked());
            mListView.setOnItemLongClickListener(new longItemClicked());
        }
        else {
            // Open keyboard
            InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(
                    Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(editView, InputMethodManager.SHOW_FORCED);
            mListView.setAdapter(mSearchResultAdapter);
            mSearchResultAdapter.notifyDataSetChanged();
        }

    }

    /**
     * Counts the rows in the annotations table whose documentid equals pdfID and reports true when
     * there is at least one. The cursor is closed before returning either way.
     */
    private boolean annotationsExistsForDoc(long pdfID) {
        MasterDatabaseHelper mdh = AccountManager.getInstance().getDatabaseHelper();
        boolean retVal = false;
        String CHK_FOR_ANNOTATIONS = " SELECT * FROM MandatosDb.annotations WHERE documentid = " + pdfID;
        Cursor cr_anno = mdh.getRawData(CHK_FOR_ANNOTATIONS, null);
        if (cr_anno.getCount() > 0) {
            retVal = true;
        }
        cr_anno.close();
        return retVal;
    }

    /**
     * Dispatches on the clicked view's id: the search button runs a search, and a row's delete
     * button starts the delete confirmation.
     */
    public class LocalOnClickListener implements View.OnClickListener {

        @Override
        public void onClick(final View v) {

            Log.i(TAG, "Button was clicked!");

            switch (v.getId()) {

                case R.id.search_button:

                    // Close keyboard
                    InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(
                            Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

                    // Input is trimmed, so "  tax " searches for "tax", and input that is only
                    // whitespace clears the list instead of searching.
                    keywords = editView.getText().toString().trim();
                    if (keywords.equals("")) {
                        mListView.setAdapter(null);
                    }
                    else {
                        search(v, keywords);
                    }
                    break;

                // The first dialog confirms the delete. If the document has annotations, a second
                // dialog asks whether to keep them. Its yes sends KEEP_ANNOTATIONS "YES" and its
                // no sends "NO"; without annotations "NO" is sent directly.
                case R.id.delete:

                    new AlertDialog.Builder(getActivity())
                            .setTitle(getActivity().getResources().getString(R.string.delete_dialog_title))
                            .setMessage(getActivity().getResources().getString(R.string.delete_dialog_msg))
                            .setPositiveButton(getActivity().getResources().getString(R.string.yes),
                                    new DialogInterface.OnClickListener() {

                                        public void onClick(DialogInterface dialog, int which) {

                                            if (annotationsExistsForDoc(mSelectedDocument.getId())) {
                                                new AlertDialog.Builder(getActivity())
                                                        .setTitle(getActivity().getResources().getString(
                                                                R.string.delete_dialog_title))
                                                        .setMessage(getActivity().getResources().getString(
                                                                R.string.delete_annotation_msg))
                                                        .setPositiveButton(
                                                                getActivity().getResources().getString(R.string.yes),
                                                                new DialogInterface.OnClickListener() {

                                                                    public void onClick(DialogInterface dialog,
                                                                            int which) {

                                                                        Intent intent = new Intent(getActivity(),
                                                                                DeleteDocumentService.class);
                                                                        // The service receives the document id and the keep
                                                                        // flag; the list is updated right away without
                                                                        // waiting for the service.
                                                                        intent.putExtra("ID_TO_BE_DELETE", mSelectedDocument.getId());
                                                                        intent.putExtra("KEEP_ANNOTATIONS", "YES");
                                                                        getActivity().startService(intent);

                                                                        // Remove the item from the list and refresh it
                                                                        mSearchResultAdapter.remove(mSelectedDocument);
                                                                        mSearchResultAdapter.notifyDataSetChanged();
                                                                        // After the adapter drops the item, the child view
                                                                        // at mCurrPosition is still on screen, so its delete
                                                                        // button is hidden here.
                                                                        mListView.getChildAt(mCurrPosition)
                                                                                .findViewById(R.id.delete)
                                                                                .setVisibility(View.GONE);

                                                                    }
                                                                })
                                                        .setNegativeButton(
                                                                getActivity().getResources().getString(R.string.no),
                                                                new DialogInterface.OnClickListener() {

                                                                    public void onClick(DialogInterface dialog,
                                                                            int which) {

                                                                        Intent intent = new Intent(getActivity(),
                                                                                DeleteDocumentService.class);
                                                                        intent.putExtra("ID_TO_BE_DELETE", mSelectedDocument.getId());
                                                                        intent.putExtra("KEEP_ANNOTATIONS", "NO");
                                                                        getActivity().startService(intent);

                                                                        // Remove the item from the list and refresh it
                                                                        mSearchResultAdapter.remove(mSelectedDocument);
                                                                        mSearchResultAdapter.notifyDataSetChanged();
                                                                        mListView.getChildAt(mCurrPosition)
                                                                                .findViewById(R.id.delete)
                                                                                .setVisibility(View.GONE);

                                                                    }
                                                                }).create().show();
                                            }
                                            else {
                                                Intent intent = new Intent(getActivity(),
                                                        DeleteDocumentService.class);
                                                intent.putExtra("ID_TO_BE_DELETE", mSelectedDocument.getId());
                                                intent.putExtra("KEEP_ANNOTATIONS", "NO");
                                                getActivity().startService(intent);

                                                // Remove the item from the list and refresh it
                                                mSearchResultAdapter.remove(mSelectedDocument);
                                                // Removing the item and notifying the adapter
                                                // redraws the list without the deleted document.
                                                mSearchResultAdapter.notifyDataSetChanged();
                                                mListView.getChildAt(mCurrPosition).findViewById(R.id.delete)
                                                        .setVisibility(View.GONE);

                                            }
                                            mCurrPosition = 0;

                                            // Reruns the icon script in SessionNetFragment's
                                            // static WebView, which must have been created
                                            // already. When the page is ready, for each link whose
                                            // href starts with mandatos:id and contains ext=pdf,
                                            // it sets the src of the link's visible images to
                                            // whatever the SessionNetApp bridge's
                                            // getDocumentIconURL returns for that href.
                                            WebView webview = SessionNetFragment.mWebView;
                                            String changeIconRealTime = "javascript:$(document).ready(function() {  $( \"a[href^='mandatos:id']\").each(  function( intIndex ) {  var documentURL =  $(this).attr( \"href\" );  console.log(documentURL);  if(documentURL.lastIndexOf(\"ext=pdf\") != -1){  var img = $(this).children( \"img\" ).filter(function() {  return $(this).css('display') != 'none';  });  img.each(  function( intIndex ){  var imgsrc = SessionNetApp.getDocumentIconURL( documentURL );  $(this).attr(\"src\", imgsrc);  });  }  }  );  }); ";
                                            webview.loadUrl(changeIconRealTime);

                                        }

                                    }).setNegativeButton(getActivity().getResources().getString(R.string.no),
                                    new DialogInterface.OnClickListener() {
                                        // On cancel, the document stays, the row's delete button
                                        // is hidden and the stored row index is reset.
                                        public void onClick(final DialogInterface dialog, final int id) {
                                            // Deletion cancelled, hide the delete button again
                                            mListView.getChildAt(mCurrPosition).findViewById(R.id.delete)
                                                    .setVisibility(View.GONE);
                                            mCurrPosition = 0;
                                        }
                                    }).create().show();
                    break;

                // Ids without a case are only logged.
                default:
                    Log
                            .w(TAG,
                                    "Your click on Button "
                                            + v.getId()
                                            + " was not handled. Most likely you forgot to add your button to the switch statement of the LocalOnClickListener.");
                    break;
            }

        }

    }

    /**
     * If a delete button is showing, the first tap just hides it and opens nothing. Otherwise the
     * tapped document opens in the PDF notes activity as a local file named after its id: id 42
     * gives "42.pdf".
     */
    public class itemClicked implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
            // Close keyboard
            InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);

            if (mListView.getChildAt(mCurrPosition) != null
                    && mListView.getChildAt(mCurrPosition).findViewById(R.id.delete).getVisibility() == View.VISIBLE) {
                mListView.getChildAt(mCurrPosition).findViewById(R.id.delete).setVisibility(View.GONE);
                mCurrPosition = 0;
            }
            else {

                mSelectedDocument = (Document)parent.getItemAtPosition(position);

                Log.i(TAG, "Pdf Document ID is :: -> " + Long.toString(mSelectedDocument.getId()) + " Clicked from Search Listdata.");

                String filename = Long.toString(mSelectedDocument.getId()) + ".pdf";

                Log.w(TAG, "Pdf Document NAME is :: -> " + filename);

                Intent intent = new Intent(view.getContext(), QPDFNotesActivity.class);

                intent.putExtra("PDF_FILENAME", filename);

                intent.putExtra("PDF_OPEN", "LocalDocument");

                // Passes the current keywords, which may be null after the field was cleared, for
                // highlighting in the opened PDF.
                intent.putExtra("HIGHLIGHT_SEARCH_WORD", keywords);

                view.getContext().startActivity(intent);
            }

        }

    }

    /**
     * Walks the visible positions and maps each to its child index, position minus first visible.
     * For example, with first 5, last 9 and a press on 7, child 2 shows its delete button and gets
     * the shared listener, children 0, 1, 3 and 4 hide theirs, and mCurrPosition becomes 2.
     */
    public class longItemClicked implements AdapterView.OnItemLongClickListener {

        @Override
        public boolean onItemLongClick(final AdapterView<?> parent, final View view, final int position, final long id) {
            // Close keyboard
            InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);

            mSelectedDocument = (Document)parent.getItemAtPosition(position);
            // getting firstVisible position
            int first = parent.getFirstVisiblePosition();
            int last = parent.getLastVisiblePosition();

            for (int i = first; i <= last; i++) {
                Log.d(TAG, "onItemLongClick" + i);

                if (i == position) {
                    // Show the delete button of the pressed row
                    mListView.getChildAt(i - first).findViewById(R.id.delete).setVisibility(View.VISIBLE);

                    mListView.getChildAt(i - first).findViewById(R.id.delete).setOnClickListener(mLocalOnClickListener);

                    mCurrPosition = i - first;

                }
                else {
                    // Hide the delete button of all other rows
                    mListView.getChildAt(i - first).findViewById(R.id.delete).setVisibility(View.GONE);
                }
            }

            // Returning true consumes the long press, so no item click follows it.
            return true;
        }

    }

    /**
     * Only afterTextChanged acts. Typing text does not search, since that waits for the button,
     * but emptying the field clears the results and the keywords.
     */
    class EditViewWatcher implements TextWatcher {

        @Override
        public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
        }

        @Override
        public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
        }

        @Override
        public void afterTextChanged(final Editable s) {
            if (s.length() == 0) {
                // Clear the search results
                keywords = null;
                mListView.setAdapter(null);
            }
        }

    }

    /**
     * Hides the keyboard for the given view's window and returns whether the input method reports
     * that it was hidden.
     */
    public boolean hideSoftInput(final View view) {
        InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        return imm.hideSoftInputFromWindow(view.getWindowToken(), 0);

    }

}
