/*
 * Serves the offline page in two ways. getIconfromOfflineURL is called from page script as
 * HTMLViewer and reads the id from a mandatos: link. It has getDocumentDownloadStatus combine
 * favourite, annotation, download and note state into a code from 0 to 32, then turns that code
 * into the name of a raw icon resource. sendResource turns such a raw: name into a
 * WebResourceResponse read from the app's raw resources. All database reads go through the
 * MasterDatabaseHelper of AccountManager.
 */
package de.belnefen.android.mandatos.offlineviewer;

import android.content.Context;
import android.database.Cursor;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceResponse;

import de.belnefen.android.mandatos.account.AccountManager;
import de.belnefen.android.mandatos.database.MasterDatabaseHelper;
import de.belnefen.android.mandatos.util.WebViewUtil;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Map;

public class OfflineJSConnector {

  /**
   * Static, so each new connector replaces the context for all of them.
   */
  static Context mContext;

  /** Instantiate the interface and set the context */
  public OfflineJSConnector(Context c) {
    mContext = c;
  }

  @JavascriptInterface
  public String getIconfromOfflineURL(String mandatosUrl) {
    String regVal = null;
    URI uri;

    // Default icon, returned for code 0, for any code outside 1 to 32, and when the URL cannot be
    // parsed.
    String imgsrc = "raw:pdf.gif";
    try {

      uri = new URI(mandatosUrl);

      Map<String, String> mParam;

      // For mandatos:id=42 the scheme-specific part is id=42, from which the id 42 is read.
      mParam = WebViewUtil.parseParameters(uri.getSchemeSpecificPart());

      // Document ID
      regVal = mParam.get("id");

      // A missing or non-numeric id makes parseInt throw NumberFormatException, which the catch
      // below does not cover.
      int int_pdfID = Integer.parseInt(regVal);
      // information ueber download status laden
      int downloadStatus = getDocumentDownloadStatus(int_pdfID);

      // download status == 0, nicht heruntergeladen
      if (downloadStatus == 0) {
        imgsrc = "raw:pdf.gif";
        return imgsrc;
      }
      else if (downloadStatus == 1) {
        imgsrc = "raw:pdf_local_neu.png";
        return imgsrc;

      }
      else if (downloadStatus == 2) {
        imgsrc = "raw:pdf_version_neu.png";
        return imgsrc;

      }
      else if (downloadStatus == 3) {
        imgsrc = "raw:pdf_version_favorit_neu.png";
        return imgsrc;

      }
      else if (downloadStatus == 4) {
        imgsrc = "raw:pdf_local_favorit_neu.png";
        return imgsrc;

      }
      else if (downloadStatus == 5) {
        imgsrc = "raw:pdf_local_notiz_person.png";
        return imgsrc;

      }
      else if (downloadStatus == 6) {
        imgsrc = "raw:pdf_local_notiz_gruppe.png";
        return imgsrc;

      }
      else if (downloadStatus == 7) {
        imgsrc = "raw:pdf_local_notiz_persongruppe.png";
        return imgsrc;

      }
      else if (downloadStatus == 8) {
        imgsrc = "raw:pdf_local_notiz_person_gruppe.png";
        return imgsrc;

      }
      else if (downloadStatus == 9) {
        imgsrc = "raw:pdf_local_notiz_person_persongruppe.png";
        return imgsrc;

      }
      else if (downloadStatus == 10) {
        imgsrc = "raw:pdf_local_notiz_gruppe_persongruppe.png";
        return imgsrc;

      }
      else if (downloadStatus == 11) {
        imgsrc = "raw:pdf_local_notiz_person_gruppe_persongruppe.png";
        return imgsrc;

      }
      else if (downloadStatus == 12) {
        imgsrc = "raw:pdf_local_favorit_person.png";
        return imgsrc;

      }
      else if (downloadStatus == 13) {
        imgsrc = "raw:pdf_local_favorit_gruppe.png";
        return imgsrc;

      }
      else if (downloadStatus == 14) {
        imgsrc = "raw:pdf_local_favorit_persongruppe.png";
        return imgsrc;

      }
      else if (downloadStatus == 15) {
        imgsrc = "raw:pdf_local_favorit_person_gruppe.png";
        return imgsrc;

      }
      else if (downloadStatus == 16) {
        imgsrc = "raw:pdf_local_favorit_person_persongruppe.png";
        return imgsrc;

      }
      else if (downloadStatus == 17) {
        imgsrc = "raw:pdf_local_favorit_gruppe_persongruppe.png";
        return imgsrc;

      }
      else if (downloadStatus == 18) {
        imgsrc = "raw:pdf_local_favorit_person_gruppe_persongruppe.png";
        return imgsrc;

      }
      else if (downloadStatus == 19) {
        imgsrc = "raw:pdf_local_version_person.png";
        return imgsrc;

      }
      else if (downloadStatus == 20) {
        imgsrc = "raw:pdf_local_version_gruppe.png";
        return imgsrc;

      }
      else if (downloadStatus == 21) {
        imgsrc = "raw:pdf_local_version_persongruppe.png";
        return imgsrc;

      }
      else if (downloadStatus == 22) {
        imgsrc = "raw:pdf_local_version_person_gruppe.png";
        return imgsrc;

      }
      else if (downloadStatus == 23) {
        imgsrc = "raw:pdf_local_version_person_persongruppe.png";
        return imgsrc;

      }
      else if (downloadStatus == 24) {
        imgsrc = "raw:pdf_local_version_gruppe_persongruppe.png";
        return imgsrc;

      }
      else if (downloadStatus == 25) {
        imgsrc = "raw:pdf_local_version_person_gruppe_persongruppe.png";
        return imgsrc;

      }
      else if (downloadStatus == 26) {
        imgsrc = "raw:pdf_local_version_favorit_person.png";
        return imgsrc;

      }
      else if (downloadStatus == 27) {
        imgsrc = "raw:pdf_local_version_favorit_gruppe.png";
        return imgsrc;

      }
      else if (downloadStatus == 28) {
        imgsrc = "raw:pdf_local_version_favorit_persongruppe.png";
        return imgsrc;

      }
      else if (downloadStatus == 29) {
        imgsrc = "raw:pdf_local_version_favorit_person_gruppe.png";

        return imgsrc;

      }
      else if (downloadStatus == 30) {
        imgsrc = "raw:pdf_local_version_favorit_person_persongruppe.png";
        return imgsrc;

      }
      else if (downloadStatus == 31) {
        imgsrc = "raw:pdf_local_version_favorit_gruppe_persongruppe.png";
        return imgsrc;

      }
      else if (downloadStatus == 32) {
        imgsrc = "raw:pdf_local_version_favorit_person_gruppe_persongruppe.png";
        return imgsrc;

      }
      return imgsrc;

    }
    catch (URISyntaxException e) {
      e.printStackTrace();
    }
    return imgsrc;
  }

  /**
   * Checks annotations before the download row: an annotated document gets a version code whatever
   * its deleted flag, and the documents table is read only when that step left 0. Example:
   * diridentifier 5, no annotation rows, deleted 0 and notes from herkunft 1 and 3 give favourite
   * 1 and note string 13. That yields code 16 and the icon
   * pdf_local_favorit_person_persongruppe.png.
   */
  private static int getDocumentDownloadStatus(int pdfId) {
    String regValNotiz = getDocumentNotizStatus(pdfId);

    MasterDatabaseHelper mdh = AccountManager.getInstance().getDatabaseHelper();
    int retVal = 0;
    // favourite check: diridentifier above 2 counts as favourite
    int refValFav = 0;
    // Only the first matching row is read; with no row the document counts as no favourite.
    String SEL_IS_FAV = " SELECT nr,diridentifier FROM favoritenfiles WHERE identifier = " + pdfId + ";";
    Cursor cur_is_doc_fav = mdh.getRawData(SEL_IS_FAV, null);
    if (cur_is_doc_fav.moveToFirst()) {
      // Column 1 is diridentifier, the second selected column.
      if (cur_is_doc_fav.getInt(1) > 2) {
        refValFav = 1;
      }
      else {
        refValFav = 0;
      }
    }
    cur_is_doc_fav.close();

    // check whether document is annotated
    String CHK_IF_DOC_ANNOTED = " SELECT *  FROM MandatosDb.annotations  WHERE documentid = " + pdfId + "\t AND docdeleted = 0\t";
    Cursor cur_anno = mdh.getRawData(CHK_IF_DOC_ANNOTED, null);

    if (cur_anno.moveToFirst()) {
      if (refValFav == 1) {
        // A note string outside the seven known values leaves retVal at 0. The download check
        // then matches nothing either, so the result is 0.
        if (regValNotiz.equals("0")) {
          retVal = 3;
        }
        else if (regValNotiz.equals("1")) {
          retVal = 26;
        }
        else if (regValNotiz.equals("2")) {
          retVal = 27;
        }
        else if (regValNotiz.equals("3")) {
          retVal = 28;
        }
        else if (regValNotiz.equals("12")) {
          retVal = 29;
        }
        else if (regValNotiz.equals("13")) {
          retVal = 30;
        }
        else if (regValNotiz.equals("23")) {
          retVal = 31;
        }
        else if (regValNotiz.equals("123")) {
          retVal = 32;
        }
      }
      else {
        if (regValNotiz.equals("0")) {
          retVal = 2;
        }
        else if (regValNotiz.equals("1")) {
          retVal = 19;
        }
        else if (regValNotiz.equals("2")) {
          retVal = 20;
        }
        else if (regValNotiz.equals("3")) {
          retVal = 21;
        }
        else if (regValNotiz.equals("12")) {
          retVal = 22;
        }
        else if (regValNotiz.equals("13")) {
          retVal = 23;
        }
        else if (regValNotiz.equals("23")) {
          retVal = 24;
        }
        else if (regValNotiz.equals("123")) {
          retVal = 25;
        }
      }
    }
    cur_anno.close();
    // Only a 0 from the annotation step leads to the download check, so annotation codes take
    // precedence over download codes.
    if (retVal == 0) {

      // check if document is downloaded
      String CHK_DOC_DOWNLOAD_STATUS = " SELECT deleted " + " FROM MandatosDb.documents " + " WHERE id = " + pdfId + ";";
      Cursor cur_stat = mdh.getRawData(CHK_DOC_DOWNLOAD_STATUS, null);

      // deleted 1 gives 0, and deleted 0 gives a local code from the note string. Any other value,
      // or no row at all, leaves 0.
      if (cur_stat.moveToFirst()) {
        int status = cur_stat.getInt(0);
        // Closed here and in the else below, so the cursor is closed on both paths.
        cur_stat.close();

        if (status == 1) {
          retVal = 0;
        }
        else if (status == 0) {
          if (refValFav == 1) {
            if (regValNotiz.equals("0")) {
              retVal = 4;
            }
            else if (regValNotiz.equals("1")) {
              retVal = 12;
            }
            else if (regValNotiz.equals("2")) {
              retVal = 13;
            }
            else if (regValNotiz.equals("3")) {
              retVal = 14;
            }
            else if (regValNotiz.equals("12")) {
              retVal = 15;
            }
            else if (regValNotiz.equals("13")) {
              retVal = 16;
            }
            else if (regValNotiz.equals("23")) {
              retVal = 17;
            }
            else if (regValNotiz.equals("123")) {
              retVal = 18;
            }
          }
          else {
            if (regValNotiz.equals("0")) {
              retVal = 1;
            }
            else if (regValNotiz.equals("1")) {
              retVal = 5;
            }
            else if (regValNotiz.equals("2")) {
              retVal = 6;
            }
            else if (regValNotiz.equals("3")) {
              retVal = 7;
            }
            else if (regValNotiz.equals("12")) {
              retVal = 8;
            }
            else if (regValNotiz.equals("13")) {
              retVal = 9;
            }
            else if (regValNotiz.equals("23")) {
              retVal = 10;
            }
            else if (regValNotiz.equals("123")) {
              retVal = 11;
            }
          }

        }
      }
      else {
        cur_stat.close();
      }
    }
    return retVal;
  }

  /**
   * Picks the MIME type from the extension of the full URL. It then strips raw: and everything
   * from the first dot onward to find a raw resource of that name. For raw:pdf_local_neu.png this
   * gives image/png and the resource pdf_local_neu. The extension test is case-sensitive, so .PNG
   * falls to text/plain.
   */
  public static WebResourceResponse sendResource(Context context, String url) {
    String mimeType;
    if (url.endsWith(".js")) {
      mimeType = "application/javascript";
    }
    else if (url.endsWith(".css")) {
      mimeType = "text/css";
    }
    else if (url.endsWith(".pdf")) {
      mimeType = "application/pdf";
    }
    else if (url.endsWith(".gif")) {
      mimeType = "image/gif";
    }
    else if (url.endsWith(".png")) {
      mimeType = "image/png";
    }
    else if (url.endsWith(".jpg") || url.endsWith(".jpeg")) {
      mimeType = "image/jpeg";
    }
    else if (url.endsWith(".htm") || url.endsWith(".html") || url.endsWith(".xhtml")) {
      mimeType = "application/xhtml+xml";
    }
    else if (url.endsWith(".xml")) {
      mimeType = "application/xml";
    }
    else {
      mimeType = "text/plain";
    }

    // chop raw: prefix
    url = url.replaceFirst("^raw:", "");

    // chop extension
    String resName = url.replaceFirst("\\..+$", "");

    // getIdentifier returns 0 when no raw resource has that name, and openRawResource then throws
    // Resources.NotFoundException.
    int resource = context.getResources().getIdentifier(resName, "raw", context.getPackageName());

    // UTF-8 is passed for every type, images included; the stream is opened afresh on each call.
    return new WebResourceResponse(mimeType, "UTF-8", context.getResources().openRawResource(resource));
  }

  /**
   * Joins the herkunft values of notes with non-empty text in ascending order, for example rows 1
   * and 3 give "13". It returns "0" when there are no such notes. Each value counts once, so rows
   * 1 and 1 give "1".
   */
  public static String getDocumentNotizStatus(int pdfId) {
    MasterDatabaseHelper mdh = AccountManager.getInstance().getDatabaseHelper();

    String pdfHerkunft = "";
    // DISTINCT and ORDER BY make the joined string sorted and free of repeats. length(text)>0
    // drops empty texts and, since length(NULL) is NULL, NULL texts too.
    String SEL_NOTIZEN_HERKUNFT_DOC = "SELECT DISTINCT herkunft FROM notizen WHERE documentid = " + pdfId + " AND length(text)>0 ORDER BY herkunft asc;";
    Cursor cur_notiz_doc_herkunft = mdh.getRawData(SEL_NOTIZEN_HERKUNFT_DOC, null);

    if (cur_notiz_doc_herkunft.moveToFirst()) {
      do {
        // Checked before appending, so at most three values are joined: three one-character values
        // give 123, and any further row is not read.
        if (pdfHerkunft.length() == 3) {
          cur_notiz_doc_herkunft.close();
          return pdfHerkunft;
        }
        pdfHerkunft += cur_notiz_doc_herkunft.getString(0);
      }
      while (cur_notiz_doc_herkunft.moveToNext());
      cur_notiz_doc_herkunft.close();
    }
    else {
      pdfHerkunft = "0";
    }
    return pdfHerkunft;
  }
}
