/*
 * Fetches an XML document from a cloud URL on a background thread and reads the `url` entry of
 * each `record` element in it. `displayNonStandardCloudPDF` keeps the caller's context in a static
 * field and starts a `DownloadNonStandardCloudPDF` task. The task runs `DownloadPDF` on a worker
 * thread. `DownloadPDF` requests the URL twice with one cookie store, then hands a 200 `text/xml`
 * body to `ReadXmlCloud`. The task's listener runs on the main thread and opens
 * `QPDFNotesActivity` only when it is given true.
 */
package de.belnefen.android.mandatos.service;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import de.belnefen.android.mandatos.profile.ProfileManager;
import de.belnefen.android.mandatos.qoppa.QPDFNotesActivity;
import de.belnefen.android.mandatos.util.HttpClientUtil;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.CookieStore;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class DisplayCloudXML
{
    private static final String TAG = DisplayCloudXML.class.getSimpleName();
    /**
     * Overwritten by every call and read later by the listener, so a second call before the first
     * task finishes changes which context the first listener uses.
     */
    private static Context mContext;
    /**
     * Read by the listener and passed on as the `PDF_FILENAME` extra.
     */
    private static String mPdfFileName;

    /**
     * Replaced with a new store on every call to `displayNonStandardCloudPDF`.
     */
    private static CookieStore mCookieStore;
    private static final String USER_AGENT_HEADER = "User-Agent";

    /**
     * Called once per task from `onPostExecute`, so it runs on the main thread with the download
     * outcome.
     */
    public interface NonStandardPDFInterface
    {
        void downloadCompleteMethod(boolean downloadSuccess);
    }

    /**
     * Returns at once; the download and any activity start happen later, once the task completes.
     */
    public static void displayNonStandardCloudPDF(Context context, String pdfUrl)
    {
        mContext = context;

        mCookieStore = new BasicCookieStore();

        DownloadNonStandardCloudPDF task = new DownloadNonStandardCloudPDF(new NonStandardPDFInterface()
        {
            @Override
            public void downloadCompleteMethod(boolean downloadSuccess)
            {
                // A false result ends here with no message and no activity.
                if (downloadSuccess)
                {
                    Log.i("DownloadNonStandardPDF", "Success");
                    Intent intent = new Intent(mContext, QPDFNotesActivity.class);
                    intent.putExtra("PDF_FILENAME", mPdfFileName);
                    intent.putExtra("PDF_OPEN", "SessionNet_ReadOnly");
                    mContext.startActivity(intent);
                }
            }
        });
        // `doInBackground` reads only `urls[0]`, so exactly one URL is passed.
        task.execute(new String[]{pdfUrl});
    }

    /**
     * An AsyncTask: `doInBackground` runs off the main thread, and `onPostExecute` receives its
     * Boolean on the main thread.
     */
    public static class DownloadNonStandardCloudPDF extends AsyncTask<String, Void, Boolean>
    {
        private NonStandardPDFInterface mListener;

        public DownloadNonStandardCloudPDF(NonStandardPDFInterface mListener)
        {
            this.mListener = mListener;
        }

        @Override
        protected Boolean doInBackground(String... urls)
        {
            boolean downloadSuccess = false;

            try
            {
                // An `IOException` that escapes `DownloadPDF`, such as one from closing the
                // stream, is printed and reported as false.
                if (DownloadPDF(urls[0]) == true)
                {
                    downloadSuccess = true;
                }
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }

            return downloadSuccess;
        }

        @Override
        protected void onPostExecute(Boolean result)
        {
            // Never null here, because `doInBackground` always returns a boxed primitive.
            mListener.downloadCompleteMethod(result);
        }
    }

    private static boolean DownloadPDF(String pdfUrl) throws IOException
    {
        HttpContext httpContext = null;
        HttpClient client = null;

        // Only a leading custom `sessionnet:` scheme is rewritten into an HTTP base, so
        // `sessionnet:doc.xml` becomes that base followed by `doc.xml`; other URLs pass through
        // unchanged.
        pdfUrl = pdfUrl.replace("sessionnet:", "http://192.168.200.93:108/");

        HttpResponse response = null;

        httpContext = new BasicHttpContext();
        // A new store for each download; it is put into the context before both executions, so
        // cookies set by the first response are sent with the second.
        CookieStore downloadCookieStore = new BasicCookieStore();
        HttpGet request = new HttpGet(pdfUrl);
        request.addHeader(USER_AGENT_HEADER, "belnefen.mandatos.android.2");

        client = HttpClientUtil.createDefaultHttpClient(ProfileManager.getInstance().getCurrentProfile());
        httpContext.setAttribute("http.cookie-store", downloadCookieStore);

        try
        {
            response = client.execute(request, httpContext);
        }
        catch (IOException e)
        {
            e.printStackTrace();
            return false;
        }

        // Keeps only the media type, so `text/xml; charset=UTF-8` gives `text/xml`.
        Header contentType = response.getEntity().getContentType();
        String mimeType = contentType.getValue().split(";")[0].trim();

        httpContext.setAttribute("http.cookie-store", downloadCookieStore);
        try
        {
            // The same request object is executed again, now carrying any cookies from the first
            // response.
            response = client.execute(request, httpContext);
        }
        catch (IOException e)
        {
            e.printStackTrace();
            return false;
        }

        // check mime type
        contentType = response.getEntity().getContentType();
        mimeType = contentType.getValue().split(";")[0].trim();

        boolean result = false;

        int statusCode = response.getStatusLine().getStatusCode();

        // Only a 200 response typed `text/xml` is parsed; any other status or type returns false
        // at once.
        if ((statusCode == HttpStatus.SC_OK) && mimeType.equalsIgnoreCase("text/xml"))
        {
            BufferedInputStream bis = null;
            try
            {
                bis = new BufferedInputStream(response.getEntity().getContent());
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }

            // Parse errors are caught inside `ReadXmlCloud`, so they do not reach the caller.
            ReadXmlCloud(bis);

            bis.close();
        }
        else
        {
            return false;
        }

        return result;
    }

    /**
     * Builds a DOM from the stream and walks every `record` element. Any exception, whether from
     * parsing or from a record without a `url` child, is printed and ends the walk.
     */
    private static void ReadXmlCloud(InputStream in)
    {
        try
        {
            // read XML

            String tagname = "record";

            DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder docBuilder = docFactory.newDocumentBuilder();

            Document doc = docBuilder.parse(in);
            NodeList recordList = doc.getElementsByTagName(tagname);

            Log.i(TAG, "Total of elements : " + recordList.getLength());

            for (int i = 0; i < recordList.getLength(); i++)
            {
                Node node = recordList.item(i);
                Element element = (Element) node;
                // `item(0)` is null when a record has no `url` child; the resulting exception is
                // caught below and skips the records after it.
                String baseUrl = element.getElementsByTagName("url").item(0).getTextContent();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

}
