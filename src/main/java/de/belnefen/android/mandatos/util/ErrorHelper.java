/*
 * Shows modal alert dialogs and builds error texts coloured black, each from either a string
 * resource id or a plain string; the int overloads resolve the id through the context's resources
 * and delegate to the String versions.
 */
package de.belnefen.android.mandatos.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;

public final class ErrorHelper {

    private ErrorHelper() {}

    public static void showAlertBox(Context context, int title, int message) {

        showAlertBox(context, context.getResources().getString(title), context.getResources().getString(message));
    }

    public static void showAlertBox(Context context, String title, String message) {

        // Because the dialog is not cancelable, back presses and outside touches do not close it;
        // the OK button, which only dismisses it, is the way out.
        AlertDialog.Builder alertBoxBuilder = new AlertDialog.Builder(context).setMessage(message).setCancelable(false).setPositiveButton("OK",
                new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int id) {

                        dialog.dismiss();
                    }
                });
        
        // A null title leaves the dialog without a title.
        if (title != null) {
            alertBoxBuilder.setTitle(title);
        }
        
        alertBoxBuilder.create().show();
    }
    
    /**
     * Helfermethode zum Formatieren von Fehlermeldungen.
     * 
     * @param context
     * @param errormsg
     * @return
     */
    public static SpannableStringBuilder formatErrorMessage(Context context, int errormsg) {
        return formatErrorMessage(context, context.getResources().getString(errormsg));
    }


    /**
     * Helfermethode zum Formatieren von Fehlermeldungen.
     * 
     * @param context
     * @param errormsg
     * @return
     */
    public static SpannableStringBuilder formatErrorMessage(Context context, String errormsg) {
        ForegroundColorSpan fgcspan = new ForegroundColorSpan(context.getResources().getColor(android.R.color.black));

        SpannableStringBuilder ssbuilder = new SpannableStringBuilder(errormsg);

        // The span covers the whole message, from index 0 to its length, with no span flags.
        ssbuilder.setSpan(fgcspan, 0, errormsg.length(), 0);
        return ssbuilder;
    }
    
    /**
     * Builds the same black span over the whole text as formatErrorMessage(Context, String).
     */
    public static SpannableStringBuilder formatErrorMessageString(Context context, String errormsg) {
        ForegroundColorSpan fgcspan = new ForegroundColorSpan(context.getResources().getColor(android.R.color.black));
        
        SpannableStringBuilder ssbuilder = new SpannableStringBuilder(errormsg);
        
        ssbuilder.setSpan(fgcspan, 0, errormsg.length(), 0);
        return ssbuilder;
    }
}
