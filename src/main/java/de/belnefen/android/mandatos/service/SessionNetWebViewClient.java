/*
 * Routes the navigation and resource loading of an embedded WebView that shows the server's web
 * pages. shouldOverrideUrlLoading hands custom-scheme, mail, download, calendar and PDF links to
 * services, activities and SessionNetJSConnector. shouldInterceptRequest fetches most non-static
 * pages itself through Apache HttpClient with one cookie store. It also posts the login and
 * password-change forms and injects two script tags into fetched HTML pages, and those scripts
 * come back as raw: requests that are served from the app. A static logged-in flag and a static
 * login attempt counter are shared between executeHttpRequest and onPageFinished, which starts
 * queued PDF downloads only while logged in. Opened local PDFs are moved to the front of the
 * leseliste table.
 */
package de.belnefen.android.mandatos.service;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.net.http.SslError;
import android.util.Log;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import de.belnefen.android.mandatos.MainActivity;
import de.belnefen.android.mandatos.Mandatos;
import de.belnefen.android.mandatos.R;
import de.belnefen.android.mandatos.SessionNetFragment;
import de.belnefen.android.mandatos.account.AccountManager;
import de.belnefen.android.mandatos.database.MasterDatabaseHelper;
import de.belnefen.android.mandatos.profile.ProfileManager;
import de.belnefen.android.mandatos.qoppa.QPDFNotesActivity;
import de.belnefen.android.mandatos.util.AndroidUtil;
import de.belnefen.android.mandatos.util.HttpClientUtil;
import de.belnefen.android.mandatos.util.WebViewUtil;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.CookieStore;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.ExecutionContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

@SuppressLint("DefaultLocale")
public class SessionNetWebViewClient extends WebViewClient {

   private static final String USER_AGENT_HEADER = "User-Agent";
   private static final String TAG = SessionNetWebViewClient.class.getSimpleName();

   /**
    * Static, so each new instance replaces the context used by every instance; services,
    * activities, toasts and connectivity checks all start from it.
    */
   public static Context mContext;
   /**
    * Counts automatic re-logins across all instances. It is capped by Mandatos.MAX_LOGON_ATTEMPTS
    * and reset to 0 on a 200 HTML page other than a login-wait page, on reaching the cap, and on a
    * password reset page.
    */
   private static int mLoginAttempts = 0;
   /**
    * 1 while the session is treated as logged in, 0 otherwise; onPageFinished reads it to decide
    * on PDF downloads and on clearing history and cache.
    */
   public static int isLoggedInSessionNet;

   /**
    * One store per instance, attached to every request in executeHttpRequest, so cookies set by
    * the login POST are sent with later GETs.
    */
   private CookieStore mCookieStore;

   /**
    * Resets the shared logged-in flag, so a new client starts as logged out.
    */
   public SessionNetWebViewClient(Context context) {
      mContext = context;
      mCookieStore = new BasicCookieStore();
      isLoggedInSessionNet = 0;
   }

   /**
    * Returning true keeps the WebView from loading the URL; false lets it load. Branches are
    * tested in order, so the mandatos and mailto schemes win over path matches, and the trailing
    * .pdf test applies only to URLs that no earlier branch took.
    */
   @Override
   public boolean shouldOverrideUrlLoading(WebView view, String url) {

      boolean consumed = false;
      Intent pdfIntent = null;

      /* Handle Mandato URLs */
      try {
         URI uri = new URI(url);

         if ("mandatos".equals(uri.getScheme())) {
            // Parameters come from the scheme-specific part, everything after "mandatos:", and id
            // and timestamp are read from them.
            Map<String, String> parameters = WebViewUtil.parseParameters(uri.getSchemeSpecificPart());

            int documentId = Integer.parseInt(parameters.get("id"));
            // The T between date and time becomes a space before the timestamp is stored with the
            // job.
            String timestamp = parameters.get("timestamp").replace("T", " ");

            // A document that is already downloading only consumes the click.
            if (SessionNetJSConnector.downloadInProgress(documentId)) {
               consumed = true;
            } else if (SessionNetJSConnector.insertJobData(documentId, timestamp, 0)) {
               consumed = true;
               MainActivity.mRequestedDocument = documentId;

               Intent pdfDownloadStart = new Intent(mContext, PdfDownloadService.class);
               pdfDownloadStart.putExtra("PDF_DOWNLOAD", "SessionNet");
               mContext.startService(pdfDownloadStart);

            } else {
               // Neither queued nor downloading: the PDF opens only if its file is in the profile
               // home and its download is recorded as complete, otherwise the click is consumed
               // with no action.
               consumed = true;
               String documentFilename = documentId + ".pdf";
               String sourceFile = ProfileManager.getInstance().getProfileHome() + "/" + documentId + ".pdf";

               File pdfFile = new File(sourceFile);
               if(pdfFile.exists() && SessionNetJSConnector.downloadCompleted(documentId)) {
                  // Moves this document to nr 1 of leseliste before the viewer is started.
                  insertLeselisteDocinDB(documentId);
                  pdfIntent = new Intent(mContext, QPDFNotesActivity.class);
                  pdfIntent.putExtra("PDF_FILENAME", documentFilename);
                  pdfIntent.putExtra("PDF_OPEN", "SessionNet");
                  mContext.startActivity(pdfIntent);
               }
            }
         } else if ("mailto".equals(uri.getScheme())) {
            consumed = true;
            String[] emailto = url.split(":");
            PackageManager packageManager = mContext.getPackageManager();
            Intent emailIntent = new Intent(Intent.ACTION_SEND);
            emailIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            emailIntent.setType("message/rfc822");
            emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { emailto[1] });

            String title = mContext.getResources().getString(R.string.chooser_title);
            Intent chooser = Intent.createChooser(emailIntent, title);

            // The chooser starts only when some activity resolves the send intent, so with no
            // matching app the click does nothing.
            if (emailIntent.resolveActivity(packageManager) != null) {
               mContext.startActivity(chooser);
            }

         } else if (url.contains("/to0040.asp?") || url.contains("/to0040.php?") || url.contains("/si0054.php?") || url.contains("/si0054.asp?")) {
            // Not consumed: the WebView still loads the page, and the connector gets the last path
            // segment with its query, e.g. "to0040.php?a=1" for ".../bi/to0040.php?a=1".
            consumed = false;
            int lastSlash = url.lastIndexOf("/");
            SessionNetJSConnector.sessionDownloadOnClick(url.substring(lastSlash +1));
         } else if (url.contains("/rssfeed.asp?") || url.contains("/rssfeed.php?") || url.contains("/rssdo.asp?") || url.contains("/rssdo.php?")|| url.contains("/rssvo.asp?")|| url.contains("/rssvo.php?")) {
            // Feed links are consumed with no action, so the WebView never navigates to them.
            consumed = true;
         } else if (url.contains("sessionnet:gettoken")) {
            consumed = true;
            // Token URLs are passed whole to the XML download service instead of being loaded.
            Intent xmlDownloadStart = new Intent(mContext, CloudXMLDownloadService.class);
            xmlDownloadStart.putExtra("PDF_DOWNLOAD", "LocalSession");
            xmlDownloadStart.putExtra("URL", url);
            mContext.startService(xmlDownloadStart);
         } else if (url.contains("/yvcs.asp") || url.contains("/yvcs.php")) {
            consumed = true;
            // Calendar links go to the connector and a short toast confirms; the WebView does not
            // load them.
            SessionNetJSConnector.addCalenderData(url, 0);
            CharSequence text = "Termin übernommen";
            int duration = Toast.LENGTH_SHORT;

            Toast toast = Toast.makeText(mContext, text, duration);
            toast.show();

         } else if (url.endsWith(".pdf")) {
            consumed = true;
            DisplayNonStandardPdfDocuments.displayNonStandardPdf(mContext, url);
         }

      } catch (URISyntaxException e) {
         // An unparsable URL leaves consumed false, so the WebView loads it unchanged.
         e.printStackTrace();
      }

      return consumed;
   }

   /**
    * Keeps leseliste ordered by nr with the latest opened document at nr 1. For an existing row at
    * nr 4, rows 1 to 3 become 2 to 4 and the document becomes 1, and rows above 4 stay put. A new
    * document drops the row at nr 15, shifts nr 1 to 14 up by one, and is inserted at nr 1 with
    * fallback name "test".
    */
   public void insertLeselisteDocinDB(Integer pdfid) {

      Cursor cur_fa_doc_nr = null;
      Integer nr = 1;
      String fallbackname = "test";
      String UPD_LESELISTE_NR;
      String UPD_LESELISTE_NR_OLD;
      String SEL_IS_PDF_LESELISTE;
      String INS_LESELISTE_DOC;
      String DEL_LAST_DOC;

      MasterDatabaseHelper mdh = AccountManager.getInstance().getDatabaseHelper();

      SEL_IS_PDF_LESELISTE = "SELECT nr FROM leseliste WHERE identifier = "+ pdfid + ";";
      cur_fa_doc_nr = mdh.getRawData(SEL_IS_PDF_LESELISTE, null);

      // Runs once for each row with this identifier, shifting the rows above it down before
      // setting it to 1.
      if(cur_fa_doc_nr.moveToFirst()) {
         do {
            UPD_LESELISTE_NR_OLD = "UPDATE leseliste SET nr = nr + 1 WHERE nr < "+ cur_fa_doc_nr.getString(0)+ ";";
            mdh.executeSql(UPD_LESELISTE_NR_OLD);
            UPD_LESELISTE_NR = "UPDATE leseliste SET nr = 1 WHERE identifier = "+ pdfid + ";";
            mdh.executeSql(UPD_LESELISTE_NR);

         } while(cur_fa_doc_nr.moveToNext());
         cur_fa_doc_nr.close();
      } else {

         cur_fa_doc_nr.close();
         // Deleting nr 15 first means the shift below, which moves 14 to 15, leaves a single row
         // at 15.
         DEL_LAST_DOC = "DELETE FROM leseliste WHERE nr = 15;";
         mdh.executeSql(DEL_LAST_DOC);
         UPD_LESELISTE_NR = "UPDATE leseliste SET nr = nr + 1 WHERE nr > 0 AND nr < 15;";
         mdh.executeSql(UPD_LESELISTE_NR);
         INS_LESELISTE_DOC = "INSERT INTO leseliste (nr,identifier,fallbackname)"+
                         "VALUES('" + nr + "','" + pdfid + "','" + fallbackname + "');";
         mdh.executeSql(INS_LESELISTE_DOC);
      }
   }

   /**
    * A null result lets the WebView fetch the URL itself; any other result replaces the network
    * response. Stylesheets, scripts and images are left to the WebView, and other pages go through
    * executeHttpRequest so they share the cookie store and get the script injection.
    */
   @Override
   public WebResourceResponse shouldInterceptRequest(WebView view, String url) {

      WebResourceResponse response = null;
      // Matches the raw: references injected into HTML, e.g. "raw:sessionnet_webapp_1_0.js"; those
      // requests are answered by the connector instead of the network.
      String WEBAPP_RESOURCE_REGEX = "raw:[\\w_\\.]+\\.[0a-z]{2,5}";

      /* Send WebApp resources from assets */
      if (url.matches(WEBAPP_RESOURCE_REGEX)) {

         response = SessionNetJSConnector.sendResource(mContext,url);

      } else if (!url.endsWith(".css") && !url.endsWith(".js") && !url.endsWith(".jpeg") && !url.endsWith(".jpg")
              && !url.endsWith(".ico") && !url.endsWith(".png") && !url.endsWith(".gif")) {
         ProfileManager profileManager;

         // A ylogon2 URL on a host other than the profile's skips this branch and, unless a later
         // test matches, is fetched by the generic GET at the end.
         if ((url.contains("/ylogon2.asp?") || url.contains("/ylogon2.php?")) && isProfileHost(url)) {
            Uri uri = Uri.parse(url);
            String pwforgotten = uri.getQueryParameter("pwforgotten");

            // With pwforgotten present the response stays null, so the WebView loads that page
            // itself.
            if(pwforgotten == null) {
               String pwdchange = uri.getQueryParameter("pwdch");

               isLoggedInSessionNet = 1;
               profileManager = ProfileManager.getInstance();
               String userName = profileManager.getUsername();
               String password = profileManager.getPassword();
               String extension = profileManager.getExtension();

               // Query credentials are taken and saved to the profile only when neither username
               // nor password is stored; stored credentials otherwise override what the form sent.
               if (userName == null && password == null) {
                  userName = uri.getQueryParameter("pesch");
                  password = uri.getQueryParameter("pepwd");
                  extension = uri.getQueryParameter("smcsdasessionnettype");

                  profileManager.setUsername(userName);
                  profileManager.setPassword(password);
                  profileManager.setExtension(extension);
                  profileManager.updateProfile(mContext);
               }

               // Stripping the query, e.g. ".../ylogon2.php?pesch=u&pepwd=p" becomes
               // ".../ylogon2.php", so the credentials travel in the POST body.
               response = login(url.replace("?" + uri.getQuery(), ""), userName, password, extension, pwdchange);
            }
         } else if (url.contains("/ylogonpwd.asp") || url.contains("/ylogonpwd.php")) {
            Log.i(TAG, "Change Passowrd " + url.split("\\?")[0]);

            Uri uri = Uri.parse(url);
            String pwdch1 = uri.getQueryParameter("pepwdch");
            String pwdch2 = uri.getQueryParameter("pepwdch2");
            profileManager = ProfileManager.getInstance();
            String extension = profileManager.getExtension();

            // Both new-password fields are posted to the page URL without its query, together with
            // the stored extension.
            response = changePassword(url.replace("?" + uri.getQuery(), ""), pwdch1, pwdch2, extension);
         } else if (url.contains("/ylogonmail.asp") || url.contains("/ylogonmail.php")) {
            // Left to the WebView itself
         }
         else {
            // Every other page is fetched here with retry-after-login on, so a redirect to the
            // login page can trigger an automatic login.
            Log.i(TAG, "Downloading " + url);
            HttpGet request = new HttpGet(url);
            request.setHeader(USER_AGENT_HEADER, "belnefen.mandatos.android.2");
            response = executeHttpRequest(request);
         }
      }
      return response;
   }

   /**
    * True only when both hosts exist and match ignoring case; with no base URL stored, no URL
    * counts as the profile host.
    */
   private static boolean isProfileHost(String url) {
      String baseURL = ProfileManager.getInstance().getBaseURL();
      if (baseURL == null) {
         return false;
      }
      String host = Uri.parse(url).getHost();
      String baseHost = Uri.parse(baseURL).getHost();
      return host != null && host.equalsIgnoreCase(baseHost);
   }

   /**
    * Posts the two new-password fields as a UTF-8 form. Retry is off, so landing on the login page
    * clears the stored credentials instead of logging in again. Errors while building the form are
    * rethrown unchecked.
    */
   public WebResourceResponse changePassword(String uri, String pepwdch1, String pepwdch2, String extension) {

      HttpPost request = new HttpPost(uri );
      request.setHeader(USER_AGENT_HEADER, "belnefen.mandatos.android.2");

      List<NameValuePair> parameter = new ArrayList<NameValuePair>();
      parameter.add(new BasicNameValuePair("pepwdch", pepwdch1));
      parameter.add(new BasicNameValuePair("pepwdch2", pepwdch2));
      parameter.add(new BasicNameValuePair("smcsdasessionnettype", extension));
      parameter.add(new BasicNameValuePair("submit", "Anmeldung"));

      try
      {
         final UrlEncodedFormEntity formEntity = new UrlEncodedFormEntity( parameter, "UTF-8" );
         request.setEntity(formEntity);
         InputStream inputStream = formEntity.getContent();
         inputStream.close();
      }
      catch (Exception e)
      {
         throw new RuntimeException(e.getMessage(), e);
      }

      return executeHttpRequest(request, false);
   }

   /**
    * Sends the credentials as a UTF-8 form with pwdch passed through. Retry is off, so a rejected
    * login ends on the login page once instead of calling login again.
    */
   public WebResourceResponse login(String uri, String username, String passWord, String extension, String pwdchange) {

      // isLoggedInSessionNet is set before the request is sent. A failed login, which lands on the
      // login page, clears it again together with the stored credentials.
      isLoggedInSessionNet = 1;
      HttpPost request = new HttpPost(uri);
      request.setHeader(USER_AGENT_HEADER, "belnefen.mandatos.android.2");

      List<NameValuePair> parameter = new ArrayList<NameValuePair>();
      parameter.add(new BasicNameValuePair("pesch", username));
      parameter.add(new BasicNameValuePair("pepwd", passWord));
      parameter.add(new BasicNameValuePair("smcsdasessionnettype", extension));
      parameter.add(new BasicNameValuePair("submit", "Anmeldung"));
      parameter.add(new BasicNameValuePair("pwdch", pwdchange));

      try
      {
         final UrlEncodedFormEntity formEntity = new UrlEncodedFormEntity( parameter, "UTF-8" );
         request.setEntity(formEntity);
         InputStream inputStream = formEntity.getContent();
         inputStream.close();
      }
      catch (Exception e)
      {
         throw new RuntimeException(e.getMessage(), e);
      }

      return executeHttpRequest(request, false);
   }

   /**
    * Used for plain page GETs; enables one automatic login when the server answers with its login
    * page.
    */
   private WebResourceResponse executeHttpRequest(HttpRequestBase request)
   {
      return executeHttpRequest(request, true);
   }


   /**
    * Returns a response only for status 200; other statuses, any exception and a missing
    * connection all give null, so the WebView loads the URL on its own. The login checks look at
    * the last request URI after the client has run, not at the URI that was sent.
    */
   private WebResourceResponse executeHttpRequest(HttpRequestBase request, boolean allowRetryAfterLogin)
   {
      HttpResponse response;
      HttpClient httpClient;
      WebResourceResponse output = null;
      String encoding;
      ProfileManager profileManager;

      try
      {
         // Without connectivity no request is made and the result stays null.
         if (!AndroidUtil.checkConnectivity(mContext)) {
            profileManager = new ProfileManager();
            profileManager.setBaseURL("file:///android_asset/SiteError.html");
         } else {
            HttpContext localContext = new BasicHttpContext();
            localContext.setAttribute(ClientContext.COOKIE_STORE, mCookieStore);

            httpClient = HttpClientUtil.createDefaultHttpClient(request.getURI().toString());
            response = httpClient.execute(request, localContext);

            // HTTP_REQUEST holds the last request the client executed, so after redirects it shows
            // where the server sent it, such as a login page.
            HttpUriRequest currentReq = (HttpUriRequest) localContext.getAttribute(ExecutionContext.HTTP_REQUEST);
            String pathReceived = currentReq.getURI().toString();

            // Only with credentials stored: below the cap the counter goes up and login posts to
            // base URL + "ylogon2." + extension, so the base URL is expected to end with a slash.
            // login passes no retry, so this nests at most one level. At the cap the counter
            // resets and credentials are cleared.
            if (pathReceived.contains("/ylogon.") && allowRetryAfterLogin && ProfileManager.getInstance().getUsername() != null && ProfileManager.getInstance().getPassword() != null) {
               isLoggedInSessionNet = 0;

               if (mLoginAttempts < Mandatos.MAX_LOGON_ATTEMPTS) {
                  mLoginAttempts++;
                  return login(ProfileManager.getInstance().getBaseURL() + "ylogon2." + ProfileManager.getInstance().getExtension(), ProfileManager.getInstance().getUsername(), ProfileManager.getInstance().getPassword(), ProfileManager.getInstance().getExtension(), "0");
               } else {
                  mLoginAttempts = 0;
                  ProfileManager.getInstance().setUsername(null);
                  ProfileManager.getInstance().setPassword(null);
               }
            } else if (pathReceived.contains("/ylogon.") && !allowRetryAfterLogin) {
               isLoggedInSessionNet = 0;
               ProfileManager.getInstance().setUsername(null);
               ProfileManager.getInstance().setPassword(null);
            }

            // A logoff page clears the flag, so onPageFinished clears history and cache.
            if (pathReceived.contains("/ylogoff.")) {
               isLoggedInSessionNet = 0;
            }

            // A password reset page also drops the stored credentials and the attempt count.
            if (pathReceived.contains("smc_pwdreset")) {
               mLoginAttempts = 0;
               ProfileManager.getInstance().setUsername(null);
               ProfileManager.getInstance().setPassword(null);
            }

            int statusCode = response.getStatusLine().getStatusCode();

            if (statusCode == HttpStatus.SC_OK) {

               Header contentTypeHeader = response.getEntity().getContentType();
               // Only the MIME type is kept here. The charset is read from the same header below.
               String contentType = contentTypeHeader.getValue().split(";")[0].trim();

               // getContentCharSet gives the charset parameter of the Content-Type header, or null
               // when there is none.
               String contentCharset = EntityUtils.getContentCharSet(response.getEntity());
               if (contentCharset != null) {
                  encoding = contentCharset;
               } else {
                  // With no charset in the Content-Type header, the body is read and declared as ISO-8859-1.
                  encoding = "iso-8859-1";
               }

               InputStream inputStream;
               // Only text/html is rebuilt; other types stream straight from the entity.
               if ("text/html".equals(contentType)) {

                  boolean headTagFound = false;
                  // A login-wait page keeps the counter, so the cap still holds across waits
                  // during login.
                  if (!pathReceived.contains("/ylogonwait.")) {
                     mLoginAttempts = 0;
                  }

                  StringBuilder contentBuilder = new StringBuilder();
                  BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), encoding));
                  String buffer;

                  // Inject the web app scripts before the first closing head tag
                  while ((buffer = reader.readLine()) != null) {

                     // The match ignores case and allows spaces before the bracket, e.g. "</HEAD
                     // >"; only the first occurrence in the page is replaced.
                     if (!headTagFound && buffer.toLowerCase().matches(".*</head\\s*>.*")) {
                        buffer = buffer.replaceFirst("(?i)</head\\s*>", "<script type=\"text/javascript\" src=\"raw:jquery_2_0_3_min.js\"></script>\n<script type=\"text/javascript\" src=\"raw:sessionnet_webapp_1_0.js\" ></script>\n</head>");
                        headTagFound = true;
                     }
                     // readLine drops line endings, so each line gets "\n"; "\r\n" endings become
                     // "\n".
                     contentBuilder.append(buffer);
                     contentBuilder.append("\n");
                  }
                  // The rebuilt text is encoded with the same charset that is declared in the
                  // WebResourceResponse.
                  inputStream = new ByteArrayInputStream(contentBuilder.toString().getBytes(encoding));
               } else {
                  inputStream = response.getEntity().getContent();
               }
               output = new WebResourceResponse(contentType, encoding, inputStream);
            }
         }
      }
      catch (Exception e)
      {
         e.printStackTrace();
      }
      return output;
   }

   /**
    * Runs after each page load and brings the download service and the fragment's back and forward
    * icons in line with the state left by request handling.
    */
   @Override
   @SuppressLint("SimpleDateFormat")
   public void onPageFinished(WebView view, String url) {

      // Reset the requested document
      MainActivity.mRequestedDocument = -1;

      /* Start PDF download when logged in to SessionNet */
      if (SessionNetJSConnector.documentsToDownload() && isLoggedInSessionNet == 1) {
         // Queued PDF downloads are started only while the logged-in flag is 1.
         Intent pdfDownloadStart = new Intent(mContext, PdfDownloadService.class);
         pdfDownloadStart.putExtra("PDF_DOWNLOAD", "SessionNet");
         mContext.startService(pdfDownloadStart);
      }

      if(isLoggedInSessionNet == 0){
         // With the session ended, earlier pages are removed from back history and cache,
         // including files on disk.
         SessionNetFragment.mWebView.clearHistory();
         SessionNetFragment.mWebView.clearCache(true);
         // The size check guards the getItem(0) and getItem(1) calls below.
         if(SessionNetFragment.mWebviewMenu.size() > 2) {
            SessionNetFragment.mWebviewMenu.getItem(0).setIcon(view.getResources().getDrawable(R.drawable.double_back));
         }
      }

      if(SessionNetFragment.mWebView.canGoBack() && SessionNetFragment.mWebviewMenu.size() > 2) {
         SessionNetFragment.mWebviewMenu.getItem(0).setIcon(view.getResources().getDrawable(R.drawable.double_back));
      }

      if(SessionNetFragment.mWebView.canGoForward() && SessionNetFragment.mWebviewMenu.size() > 2) {
         SessionNetFragment.mWebviewMenu.getItem(1).setIcon(view.getResources().getDrawable(R.drawable.double_forward));
      }
   }

   @Override
   public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
      // Delegates to WebViewClient's default handling, which cancels the load.
      super.onReceivedSslError(view, handler, error);
   }

   /**
    * Any reported error replaces the current page with the bundled error page; failingUrl is not
    * used.
    */
   @Override
   public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
      // Show the local error page
      view.loadUrl("file:///android_asset/SiteError.html");
   }
}
