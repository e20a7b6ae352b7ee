/*
 * Downloads a PDF on a background thread, saves it under the current profile's home directory and
 * then opens it in `QPDFNotesActivity`. `displayNonStandardPdf` stores the context and starts a
 * `DownloadNonStandardPDF` task, which runs `DownloadPDF` on a worker thread. `DownloadPDF` sends
 * the app cookie manager's cookies for the current profile with the request. It writes the full
 * target path into the static `mPdfFileName` before returning true. The listener reads that path
 * in `onPostExecute`; AsyncTask makes work done in `doInBackground` visible there, so the path is
 * set before it is used.
 */
package de.belnefen.android.mandatos.service;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import de.belnefen.android.mandatos.profile.ProfileManager;
import de.belnefen.android.mandatos.qoppa.QPDFNotesActivity;
import de.belnefen.android.mandatos.util.HttpClientUtil;
import de.belnefen.android.mandatos.util.WebViewUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;

public class DisplayNonStandardPdfDocuments
{
    /**
     * Replaced on each call; a later call changes the context an earlier pending task will start
     * the activity from.
     */
    private static Context mContext;
    /**
     * Written on the worker thread and read on the main thread by the listener.
     */
    private static String mPdfFileName;

    private static final String USER_AGENT_HEADER = "User-Agent";

    public interface NonStandardPDFInterface
    {
        void downloadCompleteMethod(boolean downloadSuccess);
    }

    public static void displayNonStandardPdf(Context context, String pdfUrl)
    {
        mContext = context;

        DownloadNonStandardPDF task = new DownloadNonStandardPDF(new NonStandardPDFInterface()
        {
            @Override
            public void downloadCompleteMethod(boolean downloadSuccess)
            {
                // When the download fails, nothing is shown to the user.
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
        // Only `urls[0]` is used by the task.
        task.execute(new String[]{pdfUrl});
    }

    public static class DownloadNonStandardPDF extends AsyncTask<String, Void, Boolean>
    {
        private NonStandardPDFInterface mListener;

        public DownloadNonStandardPDF(NonStandardPDFInterface mListener)
        {
            this.mListener = mListener;
        }

        @Override
        protected Boolean doInBackground(String... urls)
        {
            boolean downloadSuccess = false;

            if (DownloadPDF(urls[0]) == true)
            {
                downloadSuccess = true;
            }

            return downloadSuccess;
        }

        @Override
        protected void onPostExecute(Boolean result)
        {
            mListener.downloadCompleteMethod(result);
        }
    }

    private static boolean DownloadPDF(String pdfUrl)
    {
        // The client is built from the PDF URL itself.
        HttpClient client = HttpClientUtil.createDefaultHttpClient(pdfUrl);
        HttpGet request = new HttpGet(pdfUrl);

        request.setHeader(USER_AGENT_HEADER, "belnefen.mandatos.android.2");

        try
        {
            // Copies the cookies of the current profile from the app cookie manager, so the server
            // sees the same session as the app's web views.
            request.setHeader("Cookie", WebViewUtil.getCookieFromAppCookieManager(ProfileManager.getInstance().getCurrentProfile()));
            // execute the HTTP GET request
            HttpResponse response = client.execute(request);

            // check mime type
            Header contentType = response.getEntity().getContentType();
            String mimeType = contentType.getValue().split(";")[0].trim();

            // check status code
            int statusCode = response.getStatusLine().getStatusCode();

            // Only a 200 response whose media type is `application/pdf` is saved; anything else
            // returns false.
            if (statusCode == HttpStatus.SC_OK && mimeType.equalsIgnoreCase("application/pdf"))
            {
                // download PDF
                String pdfFileName = "";

                // When there are several headers, the last one wins. Example: `attachment;
                // filename=report.pdf` → text after the last `;` is ` filename=report.pdf` → after
                // `=` it is `report.pdf`. Quotes around the name stay in it, and a header with no
                // `=` throws and yields false.
                for (Header h : response.getHeaders("Content-Disposition"))
                {
                    String keyValue = h.getValue();
                    String nameValue = keyValue.substring(keyValue.lastIndexOf(";") + 1);
                    pdfFileName = nameValue.split("=")[1];
                }

                // A reference comparison that holds only while no header assigned a name, because
                // the variable then still holds the same literal.
                if (pdfFileName == "")
                {
                    // Falls back to the last path segment, so a URL ending in `/docs/a.pdf` gives
                    // `a.pdf`.
                    pdfFileName = pdfUrl.substring(pdfUrl.lastIndexOf("/") + 1);
                }

                // Stored in the static field before the file is written, so the listener later
                // opens this exact path.
                mPdfFileName = ProfileManager.getInstance().getProfileHome() + "/" + pdfFileName;

                // save file
                BufferedInputStream bis = new BufferedInputStream(response.getEntity().getContent());
                BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(new File(mPdfFileName)));

                // Copies one byte per call until `read` returns -1; the buffered wrappers keep
                // each call from going to the network or disk.
                while (true)
                {
                    int inByte = bis.read();

                    if (inByte == -1)
                    {
                        break;
                    }

                    bos.write(inByte);
                }

                bis.close();
                bos.close();
                return true;
            }
        }
        catch (Exception e)
        {
        }
        // Reached on a non-200 status, a wrong media type, or any exception, including file
        // errors; nothing is logged on these paths.
        return false;
    }
}
