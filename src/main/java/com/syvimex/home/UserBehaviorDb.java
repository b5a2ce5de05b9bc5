/*
 * Stores device-use records and a counter in the SQLite database UserBehavior.db through two
 * tables: UserBehavior, with one row per use entry (mode, strength, period, date parts, hardware
 * and location text), and Remaintimes, which holds a single counter column. open() must run before
 * any other method, because it creates the helper and the writable database that every query,
 * insert and update uses. Inserts return the new row id, and updates report whether at least one
 * row changed. Range queries compare use_start_date with SQLite date() of the arguments and return
 * cursors that the caller must close.
 */
package com.syvimex.home;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;

import java.io.File;

public class UserBehaviorDb {
    protected final static File SD_DIR_EXPORT = new File(Environment.getExternalStorageDirectory(), "oMass/Export");
    protected final static File SD_DIR_STORAGE = new File(Environment.getExternalStorageDirectory(), "");
    protected final static File SD_DATABASE = new File(SD_DIR_STORAGE, "UserBehavior.db");
    protected final static File ROOT_DATABASE = new File(Environment.getDataDirectory() + "/data/com.oha.happydoit/databases/UserBehavior.db");


    /**
     * Schema version 2 (version 1 lacked Remaintimes). Raising it runs onUpgrade, which drops the
     * tables and all stored rows.
     */
    private static class DatabaseHelper extends SQLiteOpenHelper {

        // Class to create a database
        private static final String CREATE_TABLE = "CREATE TABLE UserBehavior("
                + "item_index INTEGER PRIMARY KEY,"
                + "use_start_date TEXT NOT NULL,"
                + "use_mode INTEGER NOT NULL,"
                + "use_electric_direction INTEGER NOT NULL,"
                + "use_frequency INTEGER NOT NULL,"
                + "use_strength INTEGER NOT NULL,"
                + "use_strength_width INTEGER ,"
                + "use_period INTEGER NOT NULL,"
                + "use_start_date_year INTEGER NOT NULL,"
                + "use_start_date_month INTEGER NOT NULL,"
                + "use_start_date_week INTEGER NOT NULL,"
                + "use_start_date_week_of_day INTEGER NOT NULL,"
                + "use_start_date_day INTEGER NOT NULL,"
                + "use_description TEXT NOT NULL,"
                + "hardware_version TEXT NOT NULL,"
                + "product_pid TEXT NOT NULL,"
                + "product_vid TEXT NOT NULL,"
                + "Country TEXT NOT NULL,"
                + "city TEXT NOT NULL,"
                + "lat TEXT NOT NULL,"
                + "lon TEXT NOT NULL,"
                + "running_status INTEGER NOT NULL);";
        /**
         * item_index INTEGER PRIMARY KEY is SQLite's rowid alias, so insertRemainTimes gets an
         * auto-assigned index, which is 1 for the first row of an empty table.
         */
        private static final String CREATE_REMAIN_TABLE = "CREATE TABLE Remaintimes("
                + "item_index INTEGER PRIMARY KEY,"
                + "_Remaintimes INTEGER);";



        public DatabaseHelper(Context context) {
            super(context, "UserBehavior.db", null, 2);
        }

        /**
         * Runs only when the database file does not exist yet, and creates both tables together.
         */
        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(CREATE_TABLE);
            db.execSQL(CREATE_REMAIN_TABLE);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            db.execSQL("DROP TABLE IF EXISTS UserBehavior");
            db.execSQL("DROP TABLE IF EXISTS Remaintimes");
            onCreate(db);
        }

    }

    private SQLiteDatabase database;
    private DatabaseHelper dbHelper;
    private Context context = null;

    public UserBehaviorDb(Context c) {
        context = c;
    }

    /**
     * Counts every Remaintimes row and returns true for zero or one row and false for two or more;
     * a freshly created database gives true.
     */
    public boolean hasSingleRemainTime() {
        Cursor c = database.query("Remaintimes", null, null, null, null, null, null);
        boolean bNeedCreate = false;
        if (c.getCount() > 1)
            bNeedCreate = false;
        else
            bNeedCreate = true;

        c.close();
        c = null;
        return bNeedCreate;
    }

    public void close() {
        dbHelper.close();
    }

    /**
     * No item_index is supplied, so SQLite assigns the next rowid; insert returns -1 if the row
     * cannot be written.
     */
    public long insertRemainTimes(long remainTimes) {
        ContentValues values = new ContentValues();
        values.put("_Remaintimes", remainTimes);
        // insert a record into the database
        return database.insert("Remaintimes", null, values);
    }

    /**
     * item_index is left for SQLite to assign. A null for any NOT NULL text column, such as city
     * or lat, makes the insert fail and return -1.
     */
    public long insertUserBehavior(String useStartDate, long useMode, long useElectricDirection, long useFrequency,
                                   long useStrength, long useStrengthWidth, long usePeriod, long useStartDateYear, long useStartDateMonth,
                                   long useStartDateWeek, long useStartDateWeekOfDay, long useStartDateDay, String useDescription,
                                   String hardwareVersion,String product_pid,String product_vid,String Country,String city,String lat,String lon, long runningStatus) {
        // create a ContentValues object containing name-value pairs

        ContentValues values = new ContentValues();
        values.put("use_start_date", useStartDate);
        values.put("use_mode", useMode);
        values.put("use_electric_direction", useElectricDirection);
        values.put("use_frequency", useFrequency);
        values.put("use_strength", useStrength);
        values.put("use_strength_width", useStrengthWidth);
        values.put("use_period", usePeriod);
        values.put("use_start_date_year", useStartDateYear);
        values.put("use_start_date_month", useStartDateMonth);
        values.put("use_start_date_week", useStartDateWeek);
        values.put("use_start_date_week_of_day", useStartDateWeekOfDay);
        values.put("use_start_date_day", useStartDateDay);
        values.put("use_description", useDescription);
        values.put("hardware_version", hardwareVersion);
        values.put("product_pid", product_pid);
        values.put("product_vid", product_vid);
        values.put("Country", Country);
        values.put("city", city);
        values.put("lat", lat);
        values.put("lon", lon);
        values.put("running_status", runningStatus);
        // insert a record into the database
        return database.insert("UserBehavior", null, values);
    }

    public Cursor queryUsageByDateRange(String dateFrom, String dateTo) {
        // BETWEEN includes both ends, and the comparison is on text, so stored dates must use
        // date()'s YYYY-MM-DD form to sort correctly. Rows come back in ascending use_start_date
        // order.
        return database.query("UserBehavior", null, "use_start_date BETWEEN date(?) AND date(?)", new String[]{dateFrom, dateTo}, null, null, "use_start_date");
    }

    public Cursor sumUsagePeriod(String dateFrom, String dateTo) {
        // Without GROUP BY this returns one row. use_period holds the sum and is NULL when nothing
        // matches, and use_start_date comes from one of the matching rows.
        return database.query("UserBehavior", new String[]{"sum(use_period)use_period", "use_start_date"}, "use_start_date BETWEEN date(?) AND date(?)", new String[]{dateFrom, dateTo}, null, null, null);
    }

    /**
     * Returns the counter from the first row the query returns, or 0 when the table is empty.
     */
    public int getRemainTimes() {
        int rtn = 0;
        Cursor c = database.query("Remaintimes", null, null, null, null, null, null);
        boolean bFirst = c.moveToFirst();
        if (bFirst)
            rtn = c.getInt(c.getColumnIndex("_Remaintimes"));

        c.close();
        c = null;

        return rtn;
    }

    /**
     * Needs an exact text match and returns -1 when no row has that date; with duplicate dates it
     * returns the index of the first row returned.
     */
    public int getItemIndexByDate(String modifyDate) {
        int rtn = -1;
        Cursor c = database.query("UserBehavior", null, "use_start_date = ? ", new String[]{String.valueOf(modifyDate)}, null, null, null);
        boolean bFirst = c.moveToFirst();
        if (bFirst)
            rtn = c.getInt(c.getColumnIndex("item_index"));

        c.close();
        c = null;

        return rtn;
    }

    /**
     * Creates a new helper on every call; getWritableDatabase is where onCreate or onUpgrade runs.
     * It returns this so a caller can chain, as in new UserBehaviorDb(c).open().
     */
    public UserBehaviorDb open() {
        dbHelper = new DatabaseHelper(context);
        database = dbHelper.getWritableDatabase();
        return this;
    }

    /**
     * Does not write use_strength_width, hardware, product or location columns, so those keep the
     * values from the insert.
     */
    public boolean updateUserBehavior(long itemIndex, String useStartDate, long useMode, long useElectricDirection, long useFrequency, long useStrength, long useStrengthWidth,
                                      long usePeriod, long useStartDateYear, long useStartDateMonth, long useStartDateWeek, long useStartDateWeekOfDay, long useStartDateDay,
                                      String useDescription, long running_status) {
        ContentValues values = new ContentValues();

        values.put("use_start_date", useStartDate);
        values.put("use_mode", useMode);
        values.put("use_electric_direction", useElectricDirection);

        values.put("use_frequency", useFrequency);
        values.put("use_frequency", useFrequency);
        values.put("use_strength", useStrength);
        values.put("use_period", usePeriod);

        values.put("use_start_date_year", useStartDateYear);
        values.put("use_start_date_month", useStartDateMonth);
        values.put("use_start_date_week", useStartDateWeek);
        values.put("use_start_date_week_of_day", useStartDateWeekOfDay);
        values.put("use_start_date_day", useStartDateDay);

        values.put("use_description", useDescription);
        values.put("running_status", running_status);
        // The row is selected by concatenating the numeric index into the WHERE clause; the method
        // returns true only when at least one row was updated.
        return database.update("UserBehavior", values, "item_index=" + itemIndex, null) > 0;
    }

    public boolean updateDescription(long itemIndex, String useDescription) {
        ContentValues values = new ContentValues();
        values.put("use_description", useDescription);
        // Changes only the description; it returns false when no row has that index.
        return database.update("UserBehavior", values, "item_index=" + itemIndex, null) > 0;
    }

    public boolean updateRemainTimes(long itemIndex, long Remaintimes) {
        ContentValues values = new ContentValues();
        values.put("_Remaintimes", Remaintimes);
        // Returns false when no Remaintimes row has that index, for example when called before any
        // insertRemainTimes.
        return database.update("Remaintimes", values, "item_index=" + itemIndex, null) > 0;
    }
}
