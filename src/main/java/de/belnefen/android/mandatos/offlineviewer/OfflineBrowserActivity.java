/*
 * Shows the page named by the HTML_FILENAME intent extra in a WebView with JavaScript on. It
 * publishes that WebView in a static field so DownloadDeletedPdfReceiver can push script into it.
 * The page can call OfflineJSConnector under the name HTMLViewer, and page loads go to
 * OfflineWebViewClient. Console output goes to the log, and alert() calls become dialogs.
 */
package de.belnefen.android.mandatos.offlineviewer;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.webkit.ConsoleMessage;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import de.belnefen.android.mandatos.R;
import de.belnefen.android.mandatos.util.ErrorHelper;

public class OfflineBrowserActivity extends Activity {

  private static final String TAG = OfflineBrowserActivity.class.getSimpleName();

  /**
   * Static so a broadcast receiver can reach the view; each onCreate overwrites it with the newest
   * activity's view.
   */
  public static WebView mOfflineWebView;

  @SuppressLint("SetJavaScriptEnabled")
  @Override
  public void onCreate(Bundle saveInstBundle) {
    super.onCreate(saveInstBundle);
    setContentView(R.layout.activity_offline_browser);

    mOfflineWebView = (WebView) findViewById(R.id.offlineWebView);

    mOfflineWebView.getSettings().setJavaScriptEnabled(true);
    // Scale 1, together with overview mode and a wide viewport, makes the page start zoomed out to
    // fit the screen width.
    mOfflineWebView.setInitialScale(1);

    mOfflineWebView.getSettings().setLoadWithOverviewMode(true);
    mOfflineWebView.getSettings().setUseWideViewPort(true);

    mOfflineWebView.getSettings().setSupportMultipleWindows(false);

    // This replaces the whole default user agent rather than adding to it.
    String userAgent = "belnefen.mandatos.android.2";
    mOfflineWebView.getSettings().setUserAgentString(userAgent);

    mOfflineWebView.setWebViewClient(new OfflineWebViewClient(this));
    
    mOfflineWebView.loadUrl(getIntent().getStringExtra("HTML_FILENAME"));
    mOfflineWebView.addJavascriptInterface(new OfflineJSConnector(this), "HTMLViewer");

    mOfflineWebView.setWebChromeClient(new WebChromeClient() {

      @Override
      public boolean onConsoleMessage(ConsoleMessage cm) {
        // Logged under the tag SessionNetWebView, not TAG. Returning true marks the message as
        // handled.
        Log.d("SessionNetWebView", cm.message() + " -- From line "
            + cm.lineNumber() + " of "
            + cm.sourceId());
        return true;
      };

      @Override
      public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
    	// Returning true tells WebView the alert was handled here and stops its own dialog; the
    	// confirm lets the page's script go on.
    	ErrorHelper.showAlertBox( OfflineBrowserActivity.this  , "Alert!", message );
    	result.confirm();
		return true;
	   };
    });

  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  @Override
  protected void onPause() {
    super.onPause();
  }

}
