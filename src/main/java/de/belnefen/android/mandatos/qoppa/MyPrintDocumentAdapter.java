/*
 * Feeds an existing PDF file to the Android print framework without rendering it. onLayout reports
 * one document named after the file path. onWrite streams the file's raw bytes into the descriptor
 * that the print system supplies. The framework calls onLayout before onWrite, and the adapter
 * keeps no state between them apart from the path given to the constructor, so both calls can
 * repeat whenever print attributes change.
 */
package de.belnefen.android.mandatos.qoppa;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.pdf.PdfDocument;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

@TargetApi(Build.VERSION_CODES.KITKAT)
public class MyPrintDocumentAdapter extends PrintDocumentAdapter
{

    public PdfDocument mPdfDocument;
    /**
     * Filesystem path of the PDF. It is used both as the document name handed to the print system
     * and as the file read in onWrite.
     */
    private String pdfToPrint = null;
    Context context;


    public MyPrintDocumentAdapter(Context context, String pdfToPrint)
    {
        this.context = context;
        this.pdfToPrint = pdfToPrint;
    }

    @Override
    public void onLayout(PrintAttributes oldAttributes,
                         PrintAttributes newAttributes,
                         CancellationSignal cancellationSignal,
                         LayoutResultCallback callback,
                         Bundle metadata)
    {
        // A cancelled layout must be answered with onLayoutCancelled alone, so the method returns
        // before building any document info.
        if (cancellationSignal.isCanceled() )
        {
            callback.onLayoutCancelled();
            return;
        }
        PrintDocumentInfo pdi = new PrintDocumentInfo
                .Builder(pdfToPrint)
                .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT)
                .build();
        // Passing true marks the layout as changed on every call, which makes the framework
        // request a fresh write each time.
        callback.onLayoutFinished(pdi, true);
    }


    @Override
    public void onWrite(final PageRange[] pageRanges,
                        final ParcelFileDescriptor destination,
                        final CancellationSignal cancellationSignal,
                        final WriteResultCallback callback)
    {

        InputStream input = null;
        OutputStream output = null;

        try {

            input = new FileInputStream(new File(this.pdfToPrint));
            output = new FileOutputStream(destination.getFileDescriptor());

            byte[] buf = new byte[1024];
            int bytesRead;

            // read returns -1 at end of file, which ends the loop. Each pass copies at most 1024
            // bytes, so a 3000-byte file takes three passes: 1024, 1024 and 952.
            while ((bytesRead = input.read(buf)) > 0) {
                output.write(buf, 0, bytesRead);
            }

            // The whole file is copied whatever pageRanges asked for, so the callback reports
            // ALL_PAGES rather than echoing the request.
            callback.onWriteFinished(new PageRange[]{PageRange.ALL_PAGES});

        } catch (FileNotFoundException ee) {
            ee.printStackTrace();
            // The failure is reported with the exception message, which may be null.
            callback.onWriteFailed(ee.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
            callback.onWriteFailed(e.getMessage());
        } finally {
            // Closing runs whether the copy succeeded or failed. An error while closing is only
            // logged, because the callback has already been called.
            try {
                if (input != null) {
                    input.close();
                }
                if (output != null) {
                    output.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Returns true when page lies within any range, with both ends inclusive. With ranges 0–2 and
     * 5–5, page 5 gives true and page 3 gives false; an empty array always gives false.
     */
    private boolean pageInRange(PageRange[] pageRanges, int page)
    {
        for (int i = 0; i<pageRanges.length; i++)
        {
            if ((page >= pageRanges[i].getStart()) &&
                    (page <= pageRanges[i].getEnd()))
                return true;
        }
        return false;
    }

}
