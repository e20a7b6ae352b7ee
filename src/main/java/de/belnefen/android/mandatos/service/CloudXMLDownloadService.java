/*
 * Turns a cloud document link into a browser download. onHandleIntent replaces "sessionnet:" in
 * the URL extra with the current profile address and sends a GET through a client, context and
 * cookie store that it creates fresh for each intent, so these must exist before any other method
 * sends a request. executeHttpRequest looks at the URL where the exchange ended: a logon page gets
 * one credential post through login, a "?smclogonstart=2" page gets one resend of the original
 * URL, and anything else makes processXmlFile fetch the XML again and store its token path. When a
 * token was found, the profile address plus that path is opened in the browser.
 */
package de.belnefen.android.mandatos.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.webkit.WebResourceResponse;

import de.belnefen.android.mandatos.profile.ProfileManager;
import de.belnefen.android.mandatos.util.HttpClientUtil;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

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
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Downloads the cloud XML response and reads the token URL which is opened in the browser to download the PDF
 * 
 */
public class CloudXMLDownloadService extends IntentService
{
  private static final String TAG = CloudXMLDownloadService.class.getSimpleName();

  private static final String USER_AGENT_HEADER = "User-Agent";

  private static final String FILE_EXT = "pdf";

  private String mPdfFileName = null;

  private String mTimestamp;

  private String mPdfDownloadUrl;

  private int mPdfFileId;

  private int mPdfDownloadCnt = 0;

  private int mPriority = -1;

  /**
   * The context, client and cookie store are created again in onHandleIntent, and every request
   * sent through executeHttpRequest or processXmlFile shares them, so cookies from a login carry
   * into later requests of the same intent.
   */
  private HttpContext mHttpContext = null;

  private HttpClient mClient = null;
  
  private CookieStore mDownloadCookieStore;

  private Context mContext = this;

  /**
   * Token path taken from the url element of the first recordset in the XML, shared by the
   * parsers, executeHttpRequest and DownloadPDF; empty means no token has been read for the
   * current intent.
   */
  private String CloudTokenDownloadURL = "";

  public CloudXMLDownloadService()
  {
    super("CloudXMLDownloadService");
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
	  Log.i(TAG, "CloudXML download service");
	  	
		mDownloadCookieStore = new BasicCookieStore();
	    mHttpContext = new BasicHttpContext();
	    
	    mClient = HttpClientUtil.createDefaultHttpClient(ProfileManager.getInstance().getCurrentProfile());
	    
	    mPdfDownloadUrl = intent.getExtras().getString("URL");
	    // no token URL of an earlier intent is opened for this one
	    CloudTokenDownloadURL = "";
	    mPdfDownloadUrl = mPdfDownloadUrl.replace("sessionnet:", ProfileManager.getInstance().getCurrentProfile());
	    HttpGet request = new HttpGet(mPdfDownloadUrl); 
	    request.setHeader(USER_AGENT_HEADER, "vendor.mandatos.android.2");

	    // What the user sees comes from the browser launch inside executeHttpRequest, not from the
	    // returned value.
	    executeHttpRequest(request);
    
  }
  
  /**
   * Posts the login form with the given credentials
   * @param url
   * @param username
   * @param password
   * @param extension
   * @return the response of the login request, or null
   */
  public WebResourceResponse login(String url, String username, String password, String extension) {
	    // Posts the four form fields URL-encoded as UTF-8 and sends them with retry turned off, so
	    // a logon page reached again is not answered with another login; every path through
	    // executeHttpRequest ends in null, so this method returns null as well.
	    HttpPost request = new HttpPost(url);
	    request.setHeader(USER_AGENT_HEADER, "vendor.mandatos.android.2");
	    List<NameValuePair> postParameters = new ArrayList<NameValuePair>();
	    postParameters.add(new BasicNameValuePair("pesch", username));
	    postParameters.add(new BasicNameValuePair("pepwd", password));
	    postParameters.add(new BasicNameValuePair("smcsdasessionnettype", extension));
	    postParameters.add(new BasicNameValuePair("submit", "Anmeldung"));
	    try {
	      UrlEncodedFormEntity formEntity = new UrlEncodedFormEntity(postParameters, "UTF-8");
	      request.setEntity(formEntity);
	      if(formEntity != null) {
	          final InputStream instream = formEntity.getContent();
	          instream.close();
	        }
	    }
	    catch (Exception e) {
	        // An encoding failure is wrapped as unchecked; when login runs from
	        // executeHttpRequest, that method's catch prints it and returns null.
	        throw new RuntimeException(e.getMessage(), e);
	      }
	    WebResourceResponse response = executeHttpRequest(request, false);
	    if (response != null)
	    {
	      return response;
	    }
	    return null;
	  }
  
  /**
   * Default entry point, where a logon redirect may be answered with one login.
   */
  private WebResourceResponse executeHttpRequest(HttpRequestBase request) {
	    return executeHttpRequest(request, true);
	}
  private WebResourceResponse executeHttpRequest(HttpRequestBase request, boolean allowRetryAfterLogin) {
	    ProfileManager.getInstance().getCurrentProfileName();
	    try {
	    	// The cookie store is put back into the shared context before each send, so the
	    	// session cookie from a login post goes out with the resend.
	    	mHttpContext.setAttribute("http.cookie-store", mDownloadCookieStore);
	    	HttpResponse response = mClient.execute(request, mHttpContext);
	      // After HttpClient has followed redirects, the context's "http.request" attribute holds
	      // the request sent last, so pathReceived names the page where the server ended rather
	      // than the URL asked for.
	      HttpUriRequest currentReq = (HttpUriRequest) mHttpContext.getAttribute("http.request");
	      String pathReceived = currentReq.getURI().toString();
	      // Redirected to the logon page: log in once and return that response
	      if (pathReceived.contains("/ylogon.") && allowRetryAfterLogin && ProfileManager.getInstance().getUsername() != null && ProfileManager.getInstance().getPassword() != null)
	      {
	        // The body is consumed so the connection is released before login sends its post over
	        // the same client.
	        response.getEntity().consumeContent();
	        return login(ProfileManager.getInstance().getBaseURL() + "ylogon2." +
	                   ProfileManager.getInstance().getExtension(), ProfileManager.getInstance().getUsername(),
	                   ProfileManager.getInstance().getPassword(), ProfileManager.getInstance().getExtension());
	      } else if (pathReceived.contains("?smclogonstart=2"))
    	  {
    		response.getEntity().consumeContent();        
    		  
    		// Resends mPdfDownloadUrl, not the request that was passed in, so a login post that
    		// lands here is followed by a GET for the original link.
    		HttpGet httpRequest = new HttpGet(mPdfDownloadUrl);
	 	    httpRequest.setHeader(USER_AGENT_HEADER, "vendor.mandatos.android.2");
	 	    // The resend may not log in again, or a server that keeps asking for the logon loops forever
	 	    return executeHttpRequest(httpRequest, false);
  		}else
	      {
	      Header contentType = response.getEntity().getContentType();
	      contentType.getValue().split(";")[0].trim();
	      
	      // Reading the body to its end frees the connection before processXmlFile sends a second
	      // GET for mPdfDownloadUrl; the content of this first response is not parsed.
	      EntityUtils.toString(response.getEntity(), "UTF-8"); 
	      response.getStatusLine().getStatusCode();
	    	  
	     // processXmlFile refreshes CloudTokenDownloadURL only on a 200 text/xml answer that has a
	     // url element; otherwise the field keeps its value, which onHandleIntent reset to empty.
	     processXmlFile(mPdfDownloadUrl, mTimestamp);
	     
	      //Browser Usage To Download the PDF	     
	      // Without a token URL there is nothing to open (not the bare profile URL)
	      if (CloudTokenDownloadURL.equals("")) {
	    	  return null;
	      }
	      String urlCloudPDF =  ProfileManager.getInstance().getCurrentProfile()+CloudTokenDownloadURL;
	      Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlCloudPDF));
	      // A service has no activity task of its own, so the browser must be started in a new
	      // task.
	      browserIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	      startActivity(browserIntent);
	      
	      }
	    } catch (Exception e) {
	        // Network and parse errors, and a response with no content type, are only printed; the
	        // caller gets null, as on the other paths.
	        e.printStackTrace();
	      }
	    return null;
	  }
  
  /**
   * Download the XML File (XML - Having name of Pdf and permitted token) and read the token URL from it
   * 
   * @param pdfXmlUrl
   *          URL of the XML file
   * @param timestamp
   *          not used
   * @return True if success, otherwise false
   */
  private boolean processXmlFile(String pdfXmlUrl, String timestamp)
  {
    boolean success = false;
    HttpGet request = new HttpGet(pdfXmlUrl);
    try
    {
    request.addHeader(USER_AGENT_HEADER, "vendor.mandatos.android.2");
	      
    HttpResponse response = mClient.execute(request, mHttpContext);  
    Header contentType = response.getEntity().getContentType();
    // Keeps only the media type, so "text/xml; charset=UTF-8" becomes "text/xml".
    String mimeType = contentType.getValue().split(";")[0].trim();
    
    // Only a 200 carrying text/xml is parsed and counts as success; any other answer is consumed
    // so the connection is released.
    if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK && mimeType.equalsIgnoreCase("text/xml"))
    {
      BufferedInputStream bis = null;
      try
      {
    	bis = new BufferedInputStream(response.getEntity().getContent());
      }
      catch (IOException e) {
        e.printStackTrace();
      }
      
      ReadXmlCloudToken(bis);
      
      bis.close();
      success = true;
    }
    else {
        response.getEntity().consumeContent();
      }
      
    }
    catch (Exception e) {
        e.printStackTrace();
      }
    return success;
  }

  /**
   * Response of Session Web Cloud XML will read here & Get the token URL for download the PDF
   * @param in
   */
  public WebResourceResponse ReadXmlCloud(InputStream in)
  {
	  NodeList recordList;
	  String tagname = "recordset";
	  
		try
		{
			DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
			// Entity references are kept as reference nodes instead of being replaced by their
			// text.
			docFactory.setExpandEntityReferences(false);
			DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
			Document doc = docBuilder.parse(in);
			recordList = doc.getElementsByTagName(tagname);
			Log.i(TAG, "Total of elements : "+recordList.getLength());
			Node node = recordList.item(0);
			Element element = (Element) node;
			
			if(element.getElementsByTagName("url").item(0)!=null )
			{
				String CloudTokenURL = element.getElementsByTagName("url").item(0).getTextContent();			
				// Unlike ReadXmlCloudToken, this version stores the URL with the profile prefix
				// already attached.
				CloudTokenDownloadURL = ProfileManager.getInstance().getCurrentProfile()+CloudTokenURL;
			}
			
		} catch (Exception e)
		{
			e.printStackTrace();
		}
		
		HttpClient client = new DefaultHttpClient();
		client.getParams().setParameter("http.protocol.allow-circular-redirects", true);
		URL url = null;
		try {
			url = new URL(CloudTokenDownloadURL);
		} catch (MalformedURLException e) {
		 
			e.printStackTrace();
		}
		 HttpURLConnection con = null;
		try {
			con = (HttpURLConnection) url.openConnection();
		} catch (IOException e) {
			 
			e.printStackTrace();
		}
		 
		HttpURLConnection.setFollowRedirects(true);
		// The prefixed token URL goes through the path that can log in; if it ends outside the
		// logon pages, executeHttpRequest fetches the XML of mPdfDownloadUrl again, and
		// ReadXmlCloudToken may overwrite the field with the unprefixed token before the browser
		// opens it.
		HttpGet request = new HttpGet(CloudTokenDownloadURL);
		request.setHeader(USER_AGENT_HEADER, "vendor.mandatos.android.2");
	     return executeHttpRequest(request);

  }

  /**
   * Response of Session Web Cloud XML will read here & Get the token URL for download the PDF
   * @param in
   */
  private boolean ReadXmlCloudToken(InputStream in)
  {
	  boolean success = false;
	  NodeList recordList;
	  String tagname = "recordset";
		try
		{
			DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
			docFactory.setExpandEntityReferences(false);
			DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
			Document doc = docBuilder.parse(in);
			recordList = doc.getElementsByTagName(tagname);
			Log.i(TAG, "Total of elements : "+recordList.getLength());
			// Only the first recordset is read; if there is none, item(0) is null and the element
			// call throws, which the catch prints, leaving CloudTokenDownloadURL unchanged.
			Node node = recordList.item(0);
			Element element = (Element) node;
			
			if(element.getElementsByTagName("url").item(0)!=null )
			{
				// Only the first url element counts, and its text is stored as sent, without the
				// profile prefix.
				String CloudTokenURL = element.getElementsByTagName("url").item(0).getTextContent();			
				CloudTokenDownloadURL = CloudTokenURL;
			}
			
		} catch (Exception e)
		{
			e.printStackTrace();
		}
		return success;
		
  }
  /**
   * Requests CloudTokenDownloadURL as stored, in a new context that does not carry
   * mDownloadCookieStore, and returns true once the body has been read to its end, or false when
   * any step throws.
   */
  private boolean DownloadPDF(){
	  boolean success = false;
	  HttpGet request = new HttpGet(CloudTokenDownloadURL);
	  HttpContext pdfDownloadContex = new BasicHttpContext();
    try
    {
    request.addHeader(USER_AGENT_HEADER, "vendor.mandatos.android.2");
    HttpResponse response = mClient.execute(request, pdfDownloadContex);  
    Header contentType = response.getEntity().getContentType();
    contentType.getValue().split(";")[0].trim();
        
        EntityUtils.toString(response.getEntity(), "UTF-8"); 
        response.getStatusLine().getStatusCode();
        success = true;
      
    } catch (Exception e) {
        e.printStackTrace();
    }
    return success;
  }
 
 }
