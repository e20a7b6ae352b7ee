/*
 * Reacts to a broadcast carrying a document id in the extra DOWNLOADED_PDF_ID. If an annotation
 * file for that id exists, it first hands the id to QPDFNotesActivity.applyAnnotations. It then
 * asks the offline page to redraw the icons of links to that document. Last, it opens the PDF in
 * QPDFNotesActivity if the file exists in the profile home.
 */
package de.belnefen.android.mandatos.offlineviewer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;

import de.belnefen.android.mandatos.profile.ProfileManager;
import de.belnefen.android.mandatos.qoppa.QPDFNotesActivity;

import java.io.File;

public class DownloadDeletedPdfReceiver extends BroadcastReceiver {
  public static final String PDF_DOWNLOAD_COMPLETE = "PDF File is donwloaded";

  @Override
  public void onReceive(Context context, Intent intent) {
    // getInt gives 0 when the extra is missing, so the lookups below would then use 0.fdf and
    // 0.pdf.
    int pdfId = intent.getExtras().getInt("DOWNLOADED_PDF_ID");

    File annoFile = new File(ProfileManager.getInstance().getProfileHome() + "/" + pdfId + ".fdf");

    if (annoFile.exists()) {
      QPDFNotesActivity.applyAnnotations(pdfId, context);
    }
    // This static field is set in OfflineBrowserActivity.onCreate and is null until that activity
    // has been created; then there is no page whose icons need refreshing.
    WebView mywebview = OfflineBrowserActivity.mOfflineWebView;
    // The script selects links whose href begins with mandatos:id= followed by this id and takes
    // their visible img children. It sets each src from HTMLViewer.getIconfromOfflineURL, the
    // OfflineJSConnector method exposed under that name, so the icon shows the new download state.
    StringBuffer changeIconRealTime = new StringBuffer("javascript:");
    changeIconRealTime.append("$(document).ready(function() { ");
    changeIconRealTime.append(" $( \"a[href^='mandatos:id=" + pdfId + "']\").each( ");
    changeIconRealTime.append(" function( intIndex ) {  var documentURL =  $(this).attr( \"href\" );  console.log(documentURL);  var img = $(this).children( \"img\" ).filter(function() { ");
    changeIconRealTime.append(" return $(this).css('display') != 'none';  });  img.each(  function( intIndex ){  var imgsrc = HTMLViewer.getIconfromOfflineURL( documentURL );  $(this).attr(\"src\", imgsrc);  });  }  );  }); ");
    if (mywebview != null) {
      mywebview.loadUrl(changeIconRealTime.toString());
    }

    String pdfFileName = pdfId + ".pdf";
    File f = new File(ProfileManager.getInstance().getProfileHome().toString(), pdfFileName);
    if (f.exists()) {
      Intent openPdfIntent = new Intent(context, QPDFNotesActivity.class);
      // A receiver's context is not an activity, so starting one from it needs
      // FLAG_ACTIVITY_NEW_TASK.
      openPdfIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      openPdfIntent.putExtra("PDF_FILENAME", pdfFileName);
      openPdfIntent.putExtra("PDF_OPEN", "LocalSession");
      context.startActivity(openPdfIntent);
    }

  }
}
