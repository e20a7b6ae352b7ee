/*
 * Static helpers for an Android app: check external storage state and Wi-Fi or mobile
 * connectivity, decide whether a download of a given size is allowed on the current connection,
 * delete a file tree, turn strings that start with a number and a space into milliseconds, bytes
 * or a past date, and probe a URL with an HTTP GET. Several methods read preference values from
 * static fields of Mandatos, so those fields must be filled before these methods are called.
 */
package de.belnefen.android.mandatos.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.util.Log;

import de.belnefen.android.mandatos.Mandatos;
import de.belnefen.android.mandatos.profile.CreateProfileActivity;

import java.io.File;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;

public final class AndroidUtil {
    private AndroidUtil() { }

    /* Checks if external storage is available to at least read. */
    public static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        // Read-only media counts as mounted here, while isExternalStorageWritable accepts only
        // MEDIA_MOUNTED.
        return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
    }

    /* Checks if external storage is available for read and write. */
    public static boolean isExternalStorageWritable() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Wi-Fi is checked first, so when it is connected only its limit decides; with neither
     * connection up the answer is false, and a cleared limit flag allows any size. Both
     * preferences are parsed before any network check, so a malformed value throws
     * NumberFormatException even offline. Example: pref_statuswlan "5 MB" gives 5,000,000 bytes,
     * so groesse 6,000,000 on Wi-Fi with the flag set returns false, while 5,000,000 returns true.
     */
    public static boolean statusSwitch(Long groesse, Context context){
        //wir prüfen auf die maximale Empfangsgröße der WLan Preferences
        int switch_wlan_groesse = Integer.valueOf(Mandatos.pref_statuswlan.replaceAll(" MB", "")) * 1000000;
        int switch_mobile_groesse = Integer.valueOf(Mandatos.pref_statusmobile.replaceAll(" MB", ""))  * 1000000;

        //gibt es WLAN?
        ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        //NUR mobile Verbindungen ohne WLAN sind möglich
        NetworkInfo mobileInfo = connMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

        if (networkInfo != null && networkInfo.isConnected())
        {
            if(!Mandatos.pref_statusWlan)
                return true;
            else
                if(switch_wlan_groesse < groesse)
                    return false;
                else
                    return true;

        }

        if (mobileInfo != null && mobileInfo.isConnected())
        {
            if(!Mandatos.pref_statusMobile)
                //alles geht
                return true;
            else
                if(switch_mobile_groesse < groesse)
                    return false;
                else
                    return true;

        }
        return false;
    }

    public static boolean checkConnectivity(Context context) {
        ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        NetworkInfo mobileInfo = connMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        //Daten über das lokale Mobilfunknetz aktiviert
        if(mobileInfo != null){
            // True when at least one of Wi-Fi or mobile is connected; a null NetworkInfo counts as
            // not connected.
            if((networkInfo == null || !networkInfo.isConnected()) && !mobileInfo.isConnected()) return false;
        }else if(networkInfo == null || !networkInfo.isConnected())
            //keine Datenverbindung
            return false;
        return true;
    }

    /**
     * Rekursives löschen eines Ordners
     * @param fileOrDirectory
     */
    public static void deleteDirectoryRecursive(File fileOrDirectory) {
        // Children go first because File.delete removes a directory only once it is empty; the
        // result of delete is ignored.
        if (fileOrDirectory.isDirectory())
            for (File child : fileOrDirectory.listFiles())
                deleteDirectoryRecursive(child);

        fileOrDirectory.delete();
    }

    /**
     * The minutes come from Mandatos.pref_logOffMins, taking the text before its first space: "15
     * Minutes" gives 15 * 60,000 = 900,000 ms. Without a space the parsed text is empty and
     * Integer.valueOf throws NumberFormatException.
     */
    public static long getTimeinMilliSec(String data){
        final int mMin2MilliSeconds = 60 * 1000;
        //get Minutes out of the preference
        long minutes = Integer.valueOf(Mandatos.pref_logOffMins.substring(0, Mandatos.pref_logOffMins.indexOf(" ")+1).trim());
        // change to milliseconds
        return minutes * mMin2MilliSeconds;
    }

    public static int getMaxSize(String data){
        final int SizeInBytes = 1024*1024;

        // Binary megabytes: "10 MB" gives 10 * 1,048,576 = 10,485,760 bytes, unlike the decimal
        // megabytes in statusSwitch.
        int CalcInByte = Integer.valueOf(data.substring(0, data.indexOf(" ")+1).trim());

        return CalcInByte * SizeInBytes;
    }

    /**
     * Returns the current time moved back by the amount and unit in data, accepting English or
     * German unit names: "2 Weeks" yields the moment two weeks ago. An unrecognised unit matches
     * no branch, so the current time comes back unchanged.
     */
    public static Date getMaxDate(String data){
        //Kalender Objekt holen
        Calendar cal = Calendar.getInstance();

        //Summe auskunddeln
        int AddinDate = Integer.valueOf(data.substring(0, data.indexOf(" ")+1).trim());

        //Wochen/Monate/Jahre
        String WMY = data.substring(data.indexOf(" ")+1).trim();

        if(WMY.equals("Week")||WMY.equals("Weeks")||WMY.equals("Woche")||WMY.equals("Wochen"))
            cal.add(Calendar.WEEK_OF_YEAR, - AddinDate);

        if(WMY.equals("Month")	||WMY.equals("Months")||WMY.equals("Monat")	||WMY.equals("Monate"))
            cal.add(Calendar.MONTH, - AddinDate);

        if(WMY.equals("Year") ||WMY.equals("Years")	||WMY.equals("Jahr") ||WMY.equals("Jahre"))
            cal.add(Calendar.YEAR, - AddinDate);

        return cal.getTime();
    }

    /**
     * web page existiert?
     * @param url
     * @return
     */
    public static boolean webpageExists(String url) {
        boolean exists = false;

        try {
            HttpClient httpClient = HttpClientUtil.createDefaultHttpClient(url);
            HttpGet request = new HttpGet(url);
            request.setHeader("User-Agent", "belnefen.mandatos.android.2");
            HttpResponse response = httpClient.execute(request);

            // Only status 200 counts; any other status, and a ClientProtocolException or
            // IOException (both logged as warnings), yield false.
            if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                exists = true;
            }
        } catch (ClientProtocolException e) {
            Log.w(CreateProfileActivity.class.getName(), "Error while testing whther web page exists: " + e.getMessage());
        } catch (IOException e) {
            Log.w(CreateProfileActivity.class.getName(), "Error while testing whther web page exists: " + e.getMessage());
        }

        return exists;
    }
}
