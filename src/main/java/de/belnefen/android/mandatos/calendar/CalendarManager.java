/*
 * Loads the sessions of one month from the sitzungs table through the current account's database
 * helper and turns each row into a Sitzung. A single eagerly created instance is handed out; it
 * keeps no fields, so calls share nothing but the account's database.
 */
package de.belnefen.android.mandatos.calendar;

import android.database.Cursor;

import de.belnefen.android.mandatos.account.AccountManager;
import de.belnefen.android.mandatos.database.MasterDatabaseHelper;
import de.belnefen.android.mandatos.database.Sitzung;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class CalendarManager {

    private static final CalendarManager instance = new CalendarManager();

    public static CalendarManager getInstance() {
        return instance;
    }

    /**
     * Builds one query for the month and year of the given Calendar, copies each cursor row into a
     * string array, and creates a Sitzung once the row's last column has been read. The result is
     * never null: when the helper's rawQuery throws, getRawData returns null and this method
     * returns an empty list.
     */
    public List<Sitzung> getEventsForMonth(Calendar selectedMonth) {
        MasterDatabaseHelper masterDB = AccountManager.getInstance().getDatabaseHelper();
        // Calendar.MONTH counts from 0, so a Calendar in March yields 2, which becomes 3 here
        // before it is put into the month filter.
        int currMonth = selectedMonth.get(Calendar.MONTH) + 1;
        int currYear = selectedMonth.get(Calendar.YEAR);
        ArrayList<Sitzung> result = new ArrayList<Sitzung>();
        // The select yields twelve columns in a fixed order, index 0 sinr through index 11
        // deleted. A null filename comes back as an empty string, and the deleted flag comes back
        // as the text "true" or "false" so that Boolean.valueOf can read it below.
        String getSessionData = "Select sinr, trim(dayname || \'.\') as dayname, " +
                " day, month, year, time, name, description, " +
                " mandant, ort, case when filename is null then ''" +
                " else filename end as filenm, " +
                " case when deleted = 1 then \"true\" else \"false\" end as deleted " +
                " from MandatosDB.sitzungs where month = " + currMonth +
                " and year = " + currYear + " Order by day,month,year,time,name ";
        Cursor getListDatasCur = masterDB.getRawData(getSessionData, null);
        if (getListDatasCur == null)
            return result;
        Object tableRow[];
        getListDatasCur.moveToFirst();
        while (!getListDatasCur.isAfterLast()) {
            tableRow = new Object[getListDatasCur.getColumnCount()];
            for (int i = 0; i < getListDatasCur.getColumnNames().length; i++) {
                int columnIndex = getListDatasCur.getColumnIndex(getListDatasCur.getColumnName(i));
                String columnValue = getListDatasCur.getString(columnIndex);
                tableRow[i] = columnValue;
                // Index 11 is the last selected column, so every slot of tableRow is filled when
                // this runs. Adding, removing or reordering selected columns means changing this
                // index and the positions read below.
                if (i == 11) {
                    int sinr = Integer.parseInt(tableRow[0].toString());
                    String dayname = tableRow[1].toString();
                    int day = Integer.parseInt(tableRow[2].toString());
                    int month = Integer.parseInt(tableRow[3].toString());
                    int year = Integer.parseInt(tableRow[4].toString());
                    String time = tableRow[5].toString();
                    String name = tableRow[6].toString();
                    String descr = tableRow[7].toString();
                    String mandant = tableRow[8].toString();
                    String Ort = tableRow[9].toString();
                    String link = tableRow[10].toString();
                    // "true" gives true; any other text gives false.
                    boolean deleted = Boolean.valueOf(tableRow[11].toString()).booleanValue();
                    Sitzung CalendarData = new Sitzung(sinr, dayname, day, month, year, time, dayname, name, mandant, descr, Ort, false, link, deleted);
                    result.add(CalendarData);
                }
            }
            getListDatasCur.moveToNext();
        }
        getListDatasCur.close();
        return result;
    }

}
