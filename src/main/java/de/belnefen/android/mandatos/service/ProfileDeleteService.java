package de.belnefen.android.mandatos.service;

import android.annotation.SuppressLint;
import android.app.IntentService;
import android.content.Intent;

import de.belnefen.android.mandatos.account.AccountManager;
import de.belnefen.android.mandatos.database.MasterDatabaseHelper;
import de.belnefen.android.mandatos.util.AndroidUtil;

import java.io.File;

/**
 * Background service responsible to delete a local profile.
 */
@SuppressLint({ "DefaultLocale"})
public class ProfileDeleteService extends IntentService {
	
	private static final String TAG = ProfileDeleteService.class.getSimpleName();		
	private static final String PROFILE_DATABASE_FILENAME = "mandatos.db";

  	public ProfileDeleteService() {
		super("ProfileDeleteService");
	}
   
	@Override
	protected void onHandleIntent(Intent intent) {
        // Hole Instanz des MasterDatabaseHelper
		MasterDatabaseHelper mdh = AccountManager.getInstance().getDatabaseHelper();

        // Hole Namen des zu löschenden Profils
        String profileName = intent.getExtras().getString("DELETE_PROFILE");

        File profileDir = new File(AccountManager.getInstance().getAccountHome(), profileName);

		// Lösche die Einträge des Profils aus allen globalen Tabellen
        // Profildatenbank anhängen, um die Dokumente des Profils in den globalen Tabellen zu finden
        String DB_PROFILE_DELETION = "DB_PROFILE";

        File profileDB = new File(AccountManager.getInstance().getAccountHome() + "/" + profileName, PROFILE_DATABASE_FILENAME);
        // The profile database is attached so its searchindexs table can be matched against the
        // global wordarchives; the path has its quotes doubled for the SQL literal. A profile whose
        // folder is gone has no database to attach and no files to walk.
        boolean hasFolder = profileDir.isDirectory();
        if (hasFolder) {
            mdh.executeSql("ATTACH DATABASE '" + profileDB.toString().replace("'", "''") + "' AS " + DB_PROFILE_DELETION);
        }

        String DEL_JOBS_ENTRY = " DELETE FROM main.jobs " +
                                " WHERE profile = '" + profileName.replace("'", "''") + "'"  + ";" ;

                mdh.executeSql(DEL_JOBS_ENTRY);

        for (File file : hasFolder ? profileDir.listFiles() : new File[0])
        {
            if (file.getName().toLowerCase().endsWith(".pdf")) {

                // Ermittle Dateinamen (ohne Endung!) als Dokumenten-ID
		        String filename = file.getName();
				// The file name without its extension is used as the document id and bound as a
				// parameter, so a name such as "help.pdf" matches no document.
				String filename_without_ext = filename.substring(0, filename.lastIndexOf("."));

				// Durchlaufe den gesamten Suchindex einer Datei und dekrementiere alle Wörter
				// Wörter, dessen Counter 0 ist, werden aus der Tabelle gelöscht

                // Lösche Wörter, die nur noch in dieser Datei vorkommen
				String DEL_WORDARCHIVES = " DELETE FROM main.wordarchives " +
                                        "  WHERE EXISTS ( SELECT wordid " +
                                        "\t\t\t\t\tFROM " + DB_PROFILE_DELETION + ".searchindexs sr " +
                                        "  \t\t\t\tWHERE main.wordarchives.id = sr.wordid " +
                                        "                   AND sr.documentid = ? " +
                                        "                   AND main.wordarchives.counter = 1 )";


				mdh.getWritableDatabase().execSQL(DEL_WORDARCHIVES, new Object[] { filename_without_ext });

				// Dekrementiere Counter
				String UPD_WORDARCHIVE_CNT = " UPDATE main.wordarchives " +
                                            "    SET counter = counter - 1 " +
                                            " WHERE EXISTS  ( SELECT wordid " +
                                            "\t\t\t\t\tFROM " + DB_PROFILE_DELETION + ".searchindexs sr " +
                                            "  \t\t\t\tWHERE main.wordarchives.id = sr.wordid " +
                                            "                   AND sr.documentid = ? " +
                                            "                   AND main.wordarchives.counter > 1 )";

                mdh.getWritableDatabase().execSQL(UPD_WORDARCHIVE_CNT, new Object[] { filename_without_ext });
			}
		}

        // Detache die Profildatenbank
        if (hasFolder) {
            mdh.executeSql("DETACH DATABASE '" + DB_PROFILE_DELETION + "'");
        }

        // Lösche alle Dateien und den Folder des Profils
        AndroidUtil.deleteDirectoryRecursive(profileDir);
    }
}
