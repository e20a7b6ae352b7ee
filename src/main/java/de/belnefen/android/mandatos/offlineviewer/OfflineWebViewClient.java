/*
 * Intercepts WebView navigation and resource loads for an offline session viewer. A link with the
 * mandatos scheme carries an id and a timestamp. If the matching id.pdf exists in the current
 * profile's home directory, it opens in QPDFNotesActivity. Otherwise, when the device is online
 * and logged in to SessionNet, a download job is queued through SessionNetJSConnector and
 * PdfDownloadService is started. Requests whose whole URL has the form raw:name.ext are answered
 * by OfflineJSConnector instead of the network.
 */
package de.belnefen.android.mandatos.offlineviewer;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import de.belnefen.android.mandatos.R;
import de.belnefen.android.mandatos.profile.ProfileManager;
import de.belnefen.android.mandatos.qoppa.QPDFNotesActivity;
import de.belnefen.android.mandatos.service.PdfDownloadService;
import de.belnefen.android.mandatos.service.SessionNetJSConnector;
import de.belnefen.android.mandatos.service.SessionNetWebViewClient;
import de.belnefen.android.mandatos.util.AndroidUtil;
import de.belnefen.android.mandatos.util.ErrorHelper;
import de.belnefen.android.mandatos.util.WebViewUtil;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Map;

/**
 * A WebViewClient that opens or downloads session PDFs for "mandatos:" links and serves
 * local "raw:" resources.
 */
public class OfflineWebViewClient extends WebViewClient {

	private static final String TAG = OfflineWebViewClient.class.getSimpleName();

	/**
	 * Held for starting the viewer activity and the download service, and for showing alerts.
	 */
	private Context mContext;

	/**
	 * Constructor.
	 * @param context of Activity.
	 */
	public OfflineWebViewClient(Context context) {
		this.mContext = context;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {

		// Stays false for any other scheme, for a URI that fails to parse, or when no profile home
		// is set, so in those cases the WebView loads the URL itself.
		boolean handled = false;
		try {
			URI uri = new URI(url);
			if ("mandatos".equals(uri.getScheme())) {
				Map<String, String> parameters = WebViewUtil.parseParameters(uri
						.getSchemeSpecificPart());
				int id = Integer.parseInt(parameters.get("id"));
				// The T between the date and time parts is replaced by a space before the
				// timestamp is stored with the download job.
				String timestamp = parameters.get("timestamp").replace("T", " ");
				String pdfFileName = id + ".pdf";
				File rootDirectory = ProfileManager.getInstance().getProfileHome();
				if (rootDirectory != null) {
					File pdfFile = new File(rootDirectory.toString(), pdfFileName);
					if (pdfFile.exists()) {
						Log.i(TAG, "File name is :: " + pdfFileName);

						Intent intent = new Intent(mContext, QPDFNotesActivity.class);

						intent.putExtra("PDF_FILENAME", pdfFileName);
						intent.putExtra("PDF_OPEN", "LocalSession");
						mContext.startActivity(intent);
					} else {
						if (AndroidUtil.checkConnectivity(mContext)
								&& (SessionNetWebViewClient.isLoggedInSessionNet == 1)) {

							// check if the current pdf is already in the queue ?
							boolean pdfAvailableInTheQueue = SessionNetJSConnector
									.downloadInProgress(id);
							// A job already queued for this id returns true, so the same PDF is
							// not queued twice and the WebView stays on its page.
							if (pdfAvailableInTheQueue) {
								return true;
							}

							// ADD THE PDF TO THE QUEUE
							boolean addedPdfToQueue = SessionNetJSConnector.insertJobData(id,
									timestamp, 0);
							// The service is started only when the insert reports success; either
							// way the link counts as handled.
							if (addedPdfToQueue) {
								Intent intent = new Intent(mContext, PdfDownloadService.class);
								intent.putExtra("PDF_DOWNLOAD", "LocalSession");
								mContext.startService(intent);
							}

						} else {
							String message = mContext
									.getResources()
									.getString(
											R.string.redownload_session_pdf_connectivity_check);
							ErrorHelper.showAlertBox(mContext, null, message);
							return true;
						}

					}

					Log.i(TAG, "File ID is ::: " + id);

					handled = true;
				}
			}
		} catch (URISyntaxException e) {
			e.printStackTrace();
		}
		return handled;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
		// matches() must cover the whole URL: raw:style.css passes, while raw:logo.PNG (upper-case
		// extension) or raw:a/b.js (slash) fails, returns null and lets the WebView load it
		// normally.
		String WEBAPP_RESOURCE_REGEX = "raw:[\\w_\\.]+\\.[a-z]{2,5}";
		return url.matches(WEBAPP_RESOURCE_REGEX) ? OfflineJSConnector.sendResource(mContext, url)
				: null;
	}
}
