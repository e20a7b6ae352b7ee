/*
 * Hosts the interactive WebView. onCreateView enables JavaScript and zoom, sets a custom user
 * agent, WebViewClient and SessionNetApp JavaScript bridge, loads the current profile's URL and
 * routes console messages and alerts to the log and native dialogs. The WebView and the options
 * menu are kept in static fields, so other code, such as SearchFragment's delete path, can run
 * scripts in the page. The toolbar reloads the page or moves through its history, switching a
 * button to a dark icon when that move is not possible. Each resume clears the download counter
 * text and reruns the PDF icon script.
 */
package de.belnefen.android.mandatos;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.TextView;

import de.belnefen.android.mandatos.profile.ProfileManager;
import de.belnefen.android.mandatos.service.SessionNetJSConnector;
import de.belnefen.android.mandatos.service.SessionNetWebViewClient;
import de.belnefen.android.mandatos.util.ErrorHelper;

/**
 * Fragment that contains the interactive SessionNet WebView
 */
public class SessionNetFragment extends Fragment {

    /**
     * Argument keys under which newInstance stores the credentials in the fragment's Bundle.
     */
    private static final String ARG_SESSIONNET_USERNAME = "sessionnet_username";

    private static final String ARG_SESSIONNET_PASSWORD = "sessionnet_password";

    public static Menu mWebviewMenu;

    public static WebView mWebView;

    /**
     * Stores username and password in the arguments Bundle, which the framework keeps with the
     * fragment.
     */
    public static SessionNetFragment newInstance(final String username, final String password) {
        SessionNetFragment fragment = new SessionNetFragment();
        Bundle args = new Bundle();
        args.putString(ARG_SESSIONNET_USERNAME, username);
        args.putString(ARG_SESSIONNET_PASSWORD, password);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so the framework calls onCreateOptionsMenu and routes toolbar item clicks here.
        setHasOptionsMenu(true);
        if (getArguments() != null) {

            getArguments().getString(ARG_SESSIONNET_USERNAME);
            getArguments().getString(ARG_SESSIONNET_PASSWORD);
        }
    }

    // SessionNet tool bar
    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        inflater.inflate(R.menu.sessionnet_toolbar, menu);
        // The menu is kept so the back and forward handlers can change other items' icons by
        // index; they treat item 0 as back and item 1 as forward.
        mWebviewMenu = menu;

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {

        boolean handled = true;

        switch (item.getItemId()) {

            case R.id.sessionnet_refresh:
                mWebView.reload();
                break;

            // When forward history exists, both arrows get their normal icons and the page moves
            // forward. Otherwise only the pressed button turns dark.
            case R.id.sessionnet_forward:
                if (mWebView.canGoForward()) {
                    mWebviewMenu.getItem(0).setIcon(getResources().getDrawable(R.drawable.double_back));
                    item.setIcon(getResources().getDrawable(R.drawable.double_forward));
                    mWebView.goForward();
                }
                else {
                    item.setIcon(getResources().getDrawable(R.drawable.double_forward_dark));
                }
                break;

            // Mirrors forward: with history, both icons are restored before going back; without
            // it, the back button is darkened.
            case R.id.sessionnet_back:
                if (mWebView.canGoBack()) {
                    mWebviewMenu.getItem(0).setIcon(getResources().getDrawable(R.drawable.double_back));
                    mWebviewMenu.getItem(1).setIcon(getResources().getDrawable(R.drawable.double_forward));
                    mWebView.goBack();
                }
                else {
                    item.setIcon(getResources().getDrawable(R.drawable.double_back_dark));
                }
                break;

            default:
                // Items not handled here go to the superclass, and its result is returned.
                handled = super.onOptionsItemSelected(item);
                break;
        }

        return handled;
    }

    @Override
    @SuppressLint("SetJavaScriptEnabled")
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

        // The WebView is stored statically before setup, so scripts elsewhere in the app reach
        // this same instance.
        View view = inflater.inflate(R.layout.fragment_session_net, container, false);

        // Get the WebView
        mWebView = (WebView)view.findViewById(R.id.webView);

        // Activate javascript
        mWebView.getSettings().setJavaScriptEnabled(true);

        // Activate Zooming
        mWebView.setInitialScale(1);
        // Initial scale 1 with overview mode and a wide viewport starts the page zoomed out to fit
        // the screen. Built-in zoom is on, with the on-screen controls hidden, so pinch zoom still
        // works.
        mWebView.getSettings().setLoadWithOverviewMode(true);
        mWebView.getSettings().setUseWideViewPort(true);
        mWebView.getSettings().supportZoom();
        mWebView.getSettings().setBuiltInZoomControls(true);
        mWebView.getSettings().setDisplayZoomControls(false);

        // Set a custom User Agent.
        mWebView.getSettings().setUserAgentString("belnefen.mandatos.android.2");

        // Use our custom WebViewClient:
        mWebView.setWebViewClient(new SessionNetWebViewClient(getActivity()));
        // Load initial profile
        mWebView.loadUrl(ProfileManager.getInstance().getCurrentProfile());

        // Add Javascript-Java-interface
        mWebView.addJavascriptInterface(new SessionNetJSConnector(getActivity()), "SessionNetApp");

        // Setup Logging on website
        mWebView.setWebChromeClient(new WebChromeClient() {

            // Every page console message goes to the log with its line and source; returning true
            // marks it handled.
            @Override
            public boolean onConsoleMessage(final ConsoleMessage consoleMessage) {
                // Log all messages
                Log.d("SessionNetWebView", consoleMessage.message() + " -- From line " + consoleMessage.lineNumber()
                        + " of " + consoleMessage.sourceId());
                return true;
            }

            @Override
            public boolean onJsAlert(final WebView view, final String url, final String message, final JsResult result) {
                // Show JS alerts in a native alert box
                ErrorHelper.showAlertBox(getActivity(), "Alert!", message);
                // Confirming the JsResult lets the page's script continue after the native box is
                // shown, and returning true keeps the WebView from showing its own dialog.
                result.confirm();
                return true;
            }

        });

        // Return view
        return view;
    }

    @SuppressWarnings("static-method")
    @Override
    public void onResume() {
        super.onResume();
        // The counter view is found in the activity's layout, so this assumes the activity shows
        // it; its text is cleared on every resume.
        TextView textView = (TextView)getActivity().findViewById(R.id.tvDownloadCnt);
        textView.setText("");

        // The WebView is looked up through the activity rather than the static field and must
        // already be in the layout.
        WebView mywebview = (WebView)getActivity().findViewById(R.id.webView);
        // Same icon script as after a delete in SearchFragment. It replaces the visible images of
        // PDF links with the URL that the SessionNetApp bridge returns for each link.
        String changeIconRealTime = "javascript:$(document).ready(function() {  $( \"a[href^='mandatos:id']\").each(  function( intIndex ) {  var documentURL =  $(this).attr( \"href\" );  console.log(documentURL);  if(documentURL.lastIndexOf(\"ext=pdf\") != -1){  var img = $(this).children( \"img\" ).filter(function() {  return $(this).css('display') != 'none';  });  img.each(  function( intIndex ){  var imgsrc = SessionNetApp.getDocumentIconURL( documentURL );  $(this).attr(\"src\", imgsrc);  });  }  }  );  }); ";
        mywebview.loadUrl(changeIconRealTime);

    }

    /**
     * Only the superclass runs on pause; the page keeps its state.
     */
    @SuppressWarnings("static-method")
    @Override
    public void onPause() {
        super.onPause();

    }

}
