package de.belnefen.android.mandatos;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import de.belnefen.android.mandatos.account.AccountManager;
import de.belnefen.android.mandatos.database.MasterDatabaseHelper;
import de.belnefen.android.mandatos.util.ErrorHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Properties;

public class ApplicationLogin extends Activity {

    Button btnLogin;
    EditText etUsername;
    EditText etPassword;
    String userName;
    String passWord;
    final Context context = this;
    public static boolean mIsRunning;
    private static final String WEBDAV_PROPERTIES_FILENAME = "mandatos.webdav";
    private static final String PROPNAME_WEBDAV_URL = "webdavurl";
    private static final String PROPNAME_WEBDAV_USER = "webdavuser";
    private static final String PROPNAME_WEBDAV_DATE = "webdavdate";
    private static final String PROPNAME_WEBDAV_DATE_MASSAGE = "webdavdatemassage";

    public static String webdavURL = "";
    public static String webdavUser = "";
    public static String datumSave = "";
    public static String datumMessage = "";
    public static String datumMessageVergleich = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // without a Mandatos home directory go to the main activity
        if (Mandatos.getMandatosHome() == null) {
            try {
                super.onCreate(savedInstanceState);
            } catch (Exception e) {
                e.printStackTrace();
            }
            Intent i = new Intent(ApplicationLogin.this, MainActivity.class);
            startActivity(i);
        } else {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.app_login);

            etUsername = (EditText) findViewById(R.id.username);
            etPassword = (EditText) findViewById(R.id.password);

        }

    }

    public void login(View v) {

        Intent broadcastIntent = new Intent();
        broadcastIntent.putExtra("text", "2");
        broadcastIntent.setAction("PDF File is donwloaded");
        sendBroadcast(broadcastIntent);

        String username = etUsername.getText().toString();
        String password = etPassword.getText().toString();

        boolean isLoggedIn = AccountManager.getInstance().login(this, username, password);
        if (isLoggedIn) {
            updateProfileTables(username);
            Mandatos.lastActiveTime = new Date().getTime(); //update activity timestamp
            File webdavFile = new File(AccountManager.getInstance().getAccountHome() + "/" + WEBDAV_PROPERTIES_FILENAME);
            File webdavEmptyFile = new File(AccountManager.getInstance().getAccountHome() + "/" + "mandatos.webdavEmpty");
            if (webdavFile.exists() && Mandatos.pref_statusWebdav) {
                int webDavSwitchend = 0;
                String webDavSwitch = Mandatos.pref_statusWebdavSwitsch;
                if (webDavSwitch.equals("7 Tage")) webDavSwitchend = 7;
                else if (webDavSwitch.equals("14 Tage")) webDavSwitchend = 14;
                else if (webDavSwitch.equals("1 Monat")) webDavSwitchend = 30;
                else if (webDavSwitch.equals("3 Monate")) webDavSwitchend = 90;


                // a backup date that cannot be read counts as now; a reminder date that cannot be read
                // counts as long ago, so the reminder shows and writes a date that reads again
                Date datumSaveDate = new Date();
                Date datumMessageDate = new Date(0);
                Properties prop = new Properties();
                try {
                    FileInputStream in = new FileInputStream(AccountManager.getInstance().getAccountHome() + "/" + WEBDAV_PROPERTIES_FILENAME);
                    prop.load(in);
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                Calendar cal = Calendar.getInstance();
                final Date time = cal.getTime();
                final DateFormat formatter = new SimpleDateFormat();
                try {
                    webdavURL = prop.getProperty(PROPNAME_WEBDAV_URL);
                    webdavUser = prop.getProperty(PROPNAME_WEBDAV_USER);
                    datumSave = prop.getProperty(PROPNAME_WEBDAV_DATE, "");
                    datumSaveDate = formatter.parse(datumSave);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                if (prop.getProperty(PROPNAME_WEBDAV_DATE_MASSAGE) != null) {
                    datumMessage = prop.getProperty(PROPNAME_WEBDAV_DATE_MASSAGE);
                    try {
                        datumMessageDate = formatter.parse(prop.getProperty(PROPNAME_WEBDAV_DATE_MASSAGE));
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }

                } else {
                    datumMessage = datumSave;
                    try {
                        datumMessageDate = formatter.parse(datumSave);
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }

                }

                String diffTage = zeitdifferenzInTagen(datumSaveDate);
                int intDiffTage = Integer.parseInt(diffTage);
                String diffTageMeldung = zeitdifferenzInTagen(datumMessageDate);
                int intdiffTageMeldung = Integer.parseInt(diffTageMeldung);
                Date datum = new Date();
                SimpleDateFormat saveDateFormat = new SimpleDateFormat();
                try {
                    datum = saveDateFormat.parse(datumSave);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                SimpleDateFormat displayFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
                String datumend = displayFormat.format(datum);
                if (intDiffTage >= webDavSwitchend && intdiffTageMeldung > 0) {
                    String sicherungstext = "Die letzte Sicherung war am " + datumend + " und ist " + diffTage + " Tage alt. Sie wollten benachrichtigt werden, wenn eine neue Datensicherung fällig ist.";
                    final AlertDialog alertDialog = new AlertDialog.Builder(ApplicationLogin.this).create();
                    alertDialog.setTitle("Datensicherung");
                    alertDialog.setMessage(sicherungstext);
                    alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            datumMessage = formatter.format(time);
                            writeProppertyWebdav(webdavURL, webdavUser, datumSave, datumMessage);
                            setResult(Activity.RESULT_OK);
                            finish();
                        }

                    });
                    alertDialog.show();

                } else {
                    writeProppertyWebdav(webdavURL, webdavUser, datumSave, datumMessage);
                    setResult(Activity.RESULT_OK);
                    finish();
                }
            } else if (Mandatos.pref_statusWebdav == true && webdavEmptyFile.exists()) {
                String sicherungstext = "Sie haben keine Sicherung eingerichtet. Sie werden weiterhin einmal täglich zur Einrichtung einer Sicherung aufgefordert. Wenn Sie diese Meldung nicht erhalten wollen, deaktivieren Sie bitte die Benachrichtigung in den Mandatos Android Einstellungen.";
                final DateFormat formatter = new SimpleDateFormat();
                // a reminder date that cannot be read counts as long ago, so the reminder shows again
                Date datumMessageDate = new Date(0);
                Properties prop = new Properties();
                try {
                    FileInputStream in = new FileInputStream(AccountManager.getInstance().getAccountHome() + "/" + "mandatos.webdavEmpty");
                    prop.load(in);
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                try {
                    datumMessageDate = formatter.parse(prop.getProperty(PROPNAME_WEBDAV_DATE_MASSAGE));
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                String diffTageMeldung = zeitdifferenzInTagen(datumMessageDate);
                int intdiffTageMeldung = Integer.parseInt(diffTageMeldung);
                if (intdiffTageMeldung > 0) {
                    final AlertDialog alertDialog = new AlertDialog.Builder(ApplicationLogin.this).create();
                    alertDialog.setTitle("Datensicherung");
                    alertDialog.setMessage(sicherungstext);
                    alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            final DateFormat reminderDateFormat = new SimpleDateFormat();
                            Calendar cal = Calendar.getInstance();
                            final Date time = cal.getTime();
                            writeProppertyWebdavForSave(reminderDateFormat.format(time));
                            setResult(Activity.RESULT_OK);
                            finish();
                        }

                    });
                    alertDialog.show();

                } else {
                    setResult(Activity.RESULT_OK);
                    finish();
                }
            } else if (Mandatos.pref_statusWebdav) {
                String sicherungstext = "Sie haben keine Sicherung eingerichtet. Sie werden weiterhin einmal täglich zur Einrichtung einer Sicherung aufgefordert. Wenn Sie diese Meldung nicht erhalten wollen, deaktivieren Sie bitte die Benachrichtigung in den Mandatos Android Einstellungen.";
                final AlertDialog alertDialog = new AlertDialog.Builder(ApplicationLogin.this).create();
                alertDialog.setTitle("Datensicherung");
                alertDialog.setMessage(sicherungstext);
                alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        final DateFormat reminderDateFormat = new SimpleDateFormat();
                        Calendar cal = Calendar.getInstance();
                        final Date time = cal.getTime();
                        writeProppertyWebdavForSave(reminderDateFormat.format(time));
                        setResult(Activity.RESULT_OK);
                        finish();
                    }

                });
                alertDialog.show();

            } else {
                setResult(Activity.RESULT_OK);
                finish();
            }
        } else {
            ErrorHelper.showAlertBox(
                    ApplicationLogin.this, null, getResources().getString(R.string.msg_invalid_login));
        }

    }


    // whole days elapsed between endDate and now
    public String zeitdifferenzInTagen(Date endDate) {
        Calendar start = Calendar.getInstance();
        Date startDate = start.getTime();
        long startTime = startDate.getTime();
        long endTime = endDate.getTime();
        long diffTime = startTime - endTime;
        long diffDays = diffTime / DateUtils.DAY_IN_MILLIS;

        return Long.toString(diffDays);
    }


    public void writeProppertyWebdavForSave(String webdavDateMassage) {
        Properties propert = new Properties();
        FileOutputStream out = null;
        File folder = AccountManager.getInstance().getAccountHome();
        try {
            out = new FileOutputStream(new File(folder, "mandatos.webdavEmpty"));
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        propert.setProperty(PROPNAME_WEBDAV_DATE_MASSAGE, webdavDateMassage);
        try {
            propert.store(out, "Mandatos property file. DO NOT EDIT!");
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (out != null) {
            try {
                out.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }


    }

    public void writeProppertyWebdav(String webdavUrl, String webdavUser, String webdavDateSave, String webdavDateMassage) {
        Properties propert = new Properties();
        FileOutputStream out = null;
        File folder = AccountManager.getInstance().getAccountHome();
        try {
            out = new FileOutputStream(new File(folder, "mandatos.webdav"));
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        propert.setProperty(PROPNAME_WEBDAV_USER, webdavUser);
        propert.setProperty(PROPNAME_WEBDAV_URL, webdavUrl);
        propert.setProperty(PROPNAME_WEBDAV_DATE, webdavDateSave);
        propert.setProperty(PROPNAME_WEBDAV_DATE_MASSAGE, webdavDateMassage);
        try {
            propert.store(out, "Mandatos property file. DO NOT EDIT!");
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (out != null) {
            try {
                out.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }


    }


    public void updateProfileTables(String username) {

        File dbFileMaster = new File(Mandatos.getMandatosHome() + "/" + username, "master.db");
        MasterDatabaseHelper mdh = new MasterDatabaseHelper(ApplicationLogin.this, dbFileMaster.toString());

        mdh.open();

        String SEL_MYSYS = " SELECT version FROM main.mysyss WHERE id=1;";
        Cursor cur_mysys = mdh.getRawData(SEL_MYSYS, null);

        if (cur_mysys.moveToFirst()) {
            String oldVersion = cur_mysys.getString(0);

            if (oldVersion.equals("120")) {

                //create table notizen in all profile databases (version 120)
                String SEL_ALL_PROFILES = " SELECT name FROM main.profiles ORDER BY lastactive desc;";
                Cursor cur_prof = mdh.getRawData(SEL_ALL_PROFILES, null);

                if (cur_prof.moveToFirst()) {
                    do {
                        File dbFileMandatos = new File(Mandatos.getMandatosHome() + "/" + username + "/" + cur_prof.getString(0), "mandatos.db");
                        MasterDatabaseHelper mdhA = new MasterDatabaseHelper(ApplicationLogin.this, dbFileMandatos.toString());
                        mdhA.open();

                        //create table notizen
                        String CRE_TABLE_NOTIZEN = "CREATE TABLE \"notizen\" ( documentid BIGINT DEFAULT (0), benutzername STRING (200) DEFAULT Unbekannt, text BLOB DEFAULT ('kein Text'), speicherdatum DOUBLE (14, 0) DEFAULT (0), abfragedatum DOUBLE (14, 0) DEFAULT (19700101000000), lesedatum BIGINT DEFAULT (0), herkunft INT DEFAULT (0), externkey BIGINT DEFAULT (0), gesendet INT DEFAULT (0), penr BIGINT DEFAULT (0));";
                        mdhA.executeSql(CRE_TABLE_NOTIZEN);

                        //create the other tables of version 130 where they are missing
                        mdhA.executeSql(" CREATE TABLE IF NOT EXISTS \"leseliste\" (nr SMALLINT NOT NULL DEFAULT 1, identifier INTEGER, fallbackname TEXT NOT NULL DEFAULT Dateibeschreibung);");
                        mdhA.executeSql(" CREATE TABLE IF NOT EXISTS \"favoritenfiles\" (nr INTEGER NOT NULL DEFAULT 0, identifier INTEGER NOT NULL DEFAULT 0, diridentifier INTEGER NOT NULL DEFAULT 0, fallbackname TEXT NOT NULL DEFAULT 'Dateibeschreibung');");
                        Cursor cur_fav = mdhA.getRawData("SELECT name FROM sqlite_master WHERE type = 'table' AND name = 'favoritendirectories';", null);
                        if (!cur_fav.moveToFirst()) {
                            mdhA.executeSql(" CREATE TABLE \"favoritendirectories\" (nr INTEGER NOT NULL DEFAULT 0, name VARCHAR NOT NULL DEFAULT 'Verzeichnisname', description TEXT, selected BOOLEAN NOT NULL DEFAULT 0);");
                            mdhA.executeSql("INSERT INTO favoritendirectories (nr,name,description,selected)VALUES('0','Persönliche Dokumente',' ','1'),('1','Mandanten Dokumente',' ','0'),('2','Gremien Dokumente',' ','0');");
                        }
                        cur_fav.close();

                        mdhA.close();

                    } while (cur_prof.moveToNext());
                }

                cur_prof.close();

                //raise the version so the tables are not created again at the next login
                mdh.executeSql(" UPDATE main.mysyss SET version = '130' WHERE id=1;");

            }


        } else {
            //insert version row into mysyss in master database
            Integer version = 130;
            String UPD_MYSYS = " INSERT INTO main.mysyss " + " ( version) " + " VALUES ('" + version + "');";
            mdh.executeSql(UPD_MYSYS);
            //create tables in all profile databases (version 130)
            String SEL_ALL_PROFILES = " SELECT name FROM main.profiles ORDER BY lastactive desc;";
            Cursor cur_prof = mdh.getRawData(SEL_ALL_PROFILES, null);

            if (cur_prof.moveToFirst()) {
                do {
                    File dbFileMandatos = new File(Mandatos.getMandatosHome() + "/" + username + "/" + cur_prof.getString(0), "mandatos.db");
                    MasterDatabaseHelper mdhA = new MasterDatabaseHelper(ApplicationLogin.this, dbFileMandatos.toString());
                    mdhA.open();

                    //create table notizen
                    String CRE_TABLE_NOTIZEN = "CREATE TABLE \"notizen\" ( documentid BIGINT DEFAULT (0), benutzername STRING (200) DEFAULT Unbekannt, text BLOB DEFAULT ('kein Text'), speicherdatum BIGINT DEFAULT (0), abfragedatum BIGINT DEFAULT (19700101000000), lesedatum BIGINT DEFAULT (0), herkunft INT DEFAULT (0), externkey BIGINT DEFAULT (0), gesendet INT DEFAULT (0), penr BIGINT DEFAULT (0));";
                    mdhA.executeSql(CRE_TABLE_NOTIZEN);

                    //create table leseliste
                    String CRE_TABLE_LESELISTE = " CREATE TABLE \"leseliste\" (nr SMALLINT NOT NULL DEFAULT 1, identifier INTEGER, fallbackname TEXT NOT NULL DEFAULT Dateibeschreibung);";
                    mdhA.executeSql(CRE_TABLE_LESELISTE);

                    //create list for favdirectories
                    String CRE_TABLE_FAVFOLDERLISTE = " CREATE TABLE \"favoritendirectories\" (nr INTEGER NOT NULL DEFAULT 0, name VARCHAR NOT NULL DEFAULT 'Verzeichnisname', description TEXT, selected BOOLEAN NOT NULL DEFAULT 0);";
                    mdhA.executeSql(CRE_TABLE_FAVFOLDERLISTE);

                    //create list for faves
                    String CRE_TABLE_FAVDOCUMENTLIST = " CREATE TABLE \"favoritenfiles\" (nr INTEGER NOT NULL DEFAULT 0, identifier INTEGER NOT NULL DEFAULT 0, diridentifier INTEGER NOT NULL DEFAULT 0, fallbackname TEXT NOT NULL DEFAULT 'Dateibeschreibung');";
                    mdhA.executeSql(CRE_TABLE_FAVDOCUMENTLIST);

                    //insert Person Folder
                    String INS_FAVFOLDERLISTE_PERSON_ORDNER = "INSERT INTO favoritendirectories (nr,name,description,selected)VALUES('0','Persönliche Dokumente',' ','1');";
                    mdhA.executeSql(INS_FAVFOLDERLISTE_PERSON_ORDNER);

                    //insert Mandanten Folder
                    String INS_FAVFOLDERLISTE_MANDANT_ORDNER = "INSERT INTO favoritendirectories (nr,name,description,selected)VALUES('1','Mandanten Dokumente',' ','0');";
                    mdhA.executeSql(INS_FAVFOLDERLISTE_MANDANT_ORDNER);

                    //insert Gremien Folder
                    String INS_FAVFOLDERLISTE_GREMIEN_ORDNER = "INSERT INTO favoritendirectories (nr,name,description,selected)VALUES('2','Gremien Dokumente',' ','0');";
                    mdhA.executeSql(INS_FAVFOLDERLISTE_GREMIEN_ORDNER);

                    mdhA.close();


                } while (cur_prof.moveToNext());
            }

            cur_prof.close();
            mdh.close();

        }

    }

    public void loginImport(View v) {
        Mandatos.lastActiveTime = new Date().getTime(); //update activity timestamp
        setResult(Activity.RESULT_OK);
        finish();
    }


    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }


}
