/*
 * Uploads one note, passed in as intent extras, as a UTF-8 form POST to a URL built from the
 * current profile. onHandleIntent creates a fresh cookie store, context and client for each
 * intent, then executeHttpRequest sends the form with that cookie store attached. If the final URL
 * after redirects is the logon page and a username and password are stored, it posts them through
 * login, which does not retry a login. If a response's final URL carries "?smclogonstart=2", the
 * note is posted again from the stored fields. A 200 response that is not the logon page triggers
 * a broadcast and marks the note as sent in the notizen table.
 */
package de.belnefen.android.mandatos.service;

import android.app.IntentService;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.util.Log;
import android.webkit.WebResourceResponse;

import de.belnefen.android.mandatos.account.AccountManager;
import de.belnefen.android.mandatos.database.MasterDatabaseHelper;
import de.belnefen.android.mandatos.profile.ProfileManager;
import de.belnefen.android.mandatos.util.HttpClientUtil;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.CookieStore;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.ExecutionContext;
import org.apache.http.protocol.HTTP;
import org.apache.http.protocol.HttpContext;

/**
 * As an IntentService it handles queued intents one at a time on a worker thread, so the
 * per-intent instance fields below are not shared between concurrent uploads.
 */
public class NotizenXmlUploadService extends IntentService {

    private static final String TAG = XmlDownloadService.class.getSimpleName();
    private static final String USER_AGENT_HEADER = "User-Agent";

    private String mCallMethod;
    private String mSessionName;
    private int mSessionNumber;
    private String uploadURL;

    /**
     * Full upload URL, set in onHandleIntent and read again when the note is resent after a login.
     */
    private String mXmlUrl;
    /**
     * The five note fields are kept so the resend path can rebuild the same form without the
     * intent.
     */
    private String sUnndonr;
    private String sUnnwww;
    private String sUnnnr;
    private String sUnntext;
    private String sUnnutime;

    /**
     * One cookie store serves the upload, the login and the resend of an intent, so the session
     * cookie from the login is sent with the resend.
     */
    private CookieStore mSessionCookieStore;
    private HttpContext mHttpContext = null;
    private HttpClient mClient = null;

    private static ProfileManager profileM = ProfileManager.getInstance();

    public NotizenXmlUploadService() {
        // Names the worker thread the IntentService creates.
        super("XmlDownloadService");
    }


    @Override
    protected void onHandleIntent(Intent intent) {
        Log.i(TAG, "NotizenXmlUploadService START onHandleIntent");
        mSessionCookieStore = new BasicCookieStore();
        mHttpContext = new BasicHttpContext();
        // A new client per intent; it is shut down at the end of this method.
        mClient = HttpClientUtil.createDefaultHttpClient(profileM.getCurrentProfile());

        uploadURL = intent.getExtras().getString("testurl");
        sUnndonr = intent.getExtras().getString("nndonr");
        sUnnwww = intent.getExtras().getString("nnwww");
        sUnnnr = intent.getExtras().getString("nnnr");
        sUnntext = intent.getExtras().getString("nntext");
        sUnnutime = intent.getExtras().getString("nnutime");
        // No separator is added: a profile "A/", a testurl "B" and an extension "C" give "A/BC".
        mXmlUrl = profileM.getCurrentProfile() + uploadURL
                + profileM.getExtension();

        HttpPost httprequest = new HttpPost(mXmlUrl);
        httprequest.setHeader(USER_AGENT_HEADER, "example.notesapp.android.2");

        List<NameValuePair> params = new ArrayList<NameValuePair>();

        params.add(new BasicNameValuePair("nndonr", sUnndonr));
        params.add(new BasicNameValuePair("nnwww", sUnnwww));
        params.add(new BasicNameValuePair("nnnr", sUnnnr));
        params.add(new BasicNameValuePair("nntext", sUnntext));
        params.add(new BasicNameValuePair("nnutime", sUnnutime));

        try {
            // Parameters are sent in list order, percent-encoded as UTF-8.
            UrlEncodedFormEntity entity = new UrlEncodedFormEntity(params, HTTP.UTF_8);
            httprequest.setEntity(entity);
            if (entity != null) {
                InputStream instream = entity.getContent();
                instream.close();
            }
        } catch (Exception e) {
            throw new RuntimeException(e.getMessage(), e);
        }
        // The return value is not used; the only results are the broadcast and the database
        // update.
        executeHttpRequest(httprequest);

        // Runs after any login and resend, because those happen in nested synchronous calls.
        mClient.getConnectionManager().shutdown();
    }


    /**
     * Posts the nickname, password, net type and a fixed submit value, then executes with retry
     * disabled so a response that lands on the logon page again does not start another login.
     */
    public WebResourceResponse login(String url, String sNetNickname, String sPwd, String sNetType) {
        HttpPost httprequest;
        httprequest = new HttpPost(url);
        httprequest.setHeader(USER_AGENT_HEADER, "example.notesapp.android.2");
        // Now add the form-fields via a List
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("pesch", sNetNickname));
        params.add(new BasicNameValuePair("pepwd", sPwd));
        params.add(new BasicNameValuePair("smcsdasessionnettype", sNetType));
        params.add(new BasicNameValuePair("submit", "Anmeldung"));

        try {
            UrlEncodedFormEntity entity = new UrlEncodedFormEntity(params, HTTP.UTF_8);
            httprequest.setEntity(entity);
            if (entity != null) {
                InputStream instream = entity.getContent();
                instream.close();
            }
        } catch (Exception e) {
            throw new RuntimeException(e.getMessage(), e);
        }
        return executeHttpRequest(httprequest, false);
    }

    private WebResourceResponse executeHttpRequest(HttpRequestBase httprequest) {
        return executeHttpRequest(httprequest, true);
    }

    /**
     * Every return path yields null, including the nested login and resend calls, so callers
     * cannot tell success from this value.
     */
    private WebResourceResponse executeHttpRequest(HttpRequestBase httprequest, boolean allowRetryAfterLogin) {
        try {
            Log.i(TAG, "<<<XmlDownloadService Start: " + httprequest.getURI());
            // The cookie store is attached before every execute so that cookies set by earlier
            // responses go out with this request.
            mHttpContext.setAttribute(ClientContext.COOKIE_STORE, mSessionCookieStore);
            HttpResponse httpResp = mClient.execute(httprequest, mHttpContext);
            // After redirects are followed, this context attribute holds the last request sent, so
            // pathReceived is the URL the response finally came from.
            HttpUriRequest currentReq = (HttpUriRequest) mHttpContext.getAttribute(ExecutionContext.HTTP_REQUEST);
            String pathReceived = currentReq.getURI().toString();

            // Redirected to the logon page: log in with the stored credentials
            if (pathReceived.contains("/ylogon.") && allowRetryAfterLogin && ProfileManager.getInstance().getUsername() != null && ProfileManager.getInstance().getPassword() != null) {
                // The body is consumed to release the connection before the client sends the login
                // request.
                httpResp.getEntity().consumeContent();
                // The login URL is the base URL plus "ylogon2." plus the extension, and the
                // extension is also passed as the net type.
                return login(ProfileManager.getInstance().getBaseURL() + "ylogon2." + ProfileManager.getInstance().getExtension(), ProfileManager.getInstance().getUsername(), ProfileManager.getInstance().getPassword(), ProfileManager.getInstance().getExtension());
            }
            // Logged in after a redirect: send the note again
            if (pathReceived.contains("?smclogonstart=2")) {
                httpResp.getEntity().consumeContent();
                // A new request is built because the original form was already sent, using the
                // fields stored in onHandleIntent.
                HttpPost resendRequest = new HttpPost(mXmlUrl);
                resendRequest.setHeader(USER_AGENT_HEADER, "example.notesapp.android.2");

                List<NameValuePair> resendParams = new ArrayList<NameValuePair>();

                resendParams.add(new BasicNameValuePair("nndonr", sUnndonr));
                resendParams.add(new BasicNameValuePair("nnwww", sUnnwww));
                resendParams.add(new BasicNameValuePair("nnnr", sUnnnr));
                resendParams.add(new BasicNameValuePair("nntext", sUnntext));
                resendParams.add(new BasicNameValuePair("nnutime", sUnnutime));

                try {
                    UrlEncodedFormEntity entity = new UrlEncodedFormEntity(resendParams, HTTP.UTF_8);
                    resendRequest.setEntity(entity);
                    if (entity != null) {
                        InputStream instream = entity.getContent();
                        instream.close();
                    }
                } catch (Exception e) {
                    throw new RuntimeException(e.getMessage(), e);
                }

                // The resend's own response decides whether the note counts as sent; it does not
                // log in again.
                return executeHttpRequest(resendRequest, false);
            }
            // If the response has no Content-Type header, the next line throws and the catch below
            // logs it and returns null.
            Header contentTypeHeader = httpResp.getEntity().getContentType();
            contentTypeHeader.getValue().split(";")[0].trim();
            // Not stored on the server (logon page, e.g. no or wrong credentials, or an error status):
            // the note stays unsent.
            if (pathReceived.contains("/ylogon.") || httpResp.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                // Returning here skips both the broadcast and the database update.
                return null;
            }
            MasterDatabaseHelper mdh = AccountManager.getInstance().getDatabaseHelper();

            // This broadcast goes out once the server has taken the note.
            Intent intent = new Intent();
            // Receivers that match this action string are told the server accepted the note.
            intent.putExtra("text", "1");
            intent.setAction("PDF File is donwloaded");
            sendBroadcast(intent);

            // A null nnwww extra throws here and ends in the catch; "8" selects herkunft 1, and
            // any other value selects herkunft 2.
            if (sUnnwww.equals("8")) {
                // sqlEscapeString wraps the document number in single quotes and doubles any inner
                // quote, so "12" becomes '12'.
                String UPT_NOTIZ_GESENDET = "UPDATE notizen SET gesendet = 1 WHERE herkunft = 1 and documentid = " + DatabaseUtils.sqlEscapeString(sUnndonr) + ";";
                mdh.executeSql(UPT_NOTIZ_GESENDET);
            } else {
                String UPT_NOTIZ_GESENDET = "UPDATE notizen SET gesendet = 1 WHERE herkunft = 2 and documentid = " + DatabaseUtils.sqlEscapeString(sUnndonr) + ";";
                mdh.executeSql(UPT_NOTIZ_GESENDET);
            }

        } catch (Exception e) {
            // A caught exception leaves the note unsent and the method still returns null.
            Log.i(TAG, "<<<NotizenXmlUploadService Exception: " + httprequest.getURI());
            e.printStackTrace();
        }
        // Also logged after a caught exception, since execution falls through to here.
        Log.i(TAG, "<<<NotizenXmlUploadService OK: " + httprequest.getURI());
        return null;
    }
}
