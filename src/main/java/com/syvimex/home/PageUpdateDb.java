/*
 * Stores one row per page update in DB_dev_page_update inside DB_dev_page_info_V2.db. Each row is
 * keyed by an integer item_index and holds model name, page name, config URL, soft URL, old and
 * new version strings, titles and a title-bar-clicked flag. Callers call open first, which sets
 * helper and database, then insert, look up, update or delete rows. Most lookups match on model
 * name plus soft URL and some add the config URL. getItemIndex instead scans every row through
 * PageManager's matching rules, first the strict one and then the looser one. Inserts and full
 * updates reset the clicked flag to 0, and markTitleBarClicked sets it to 1.
 */
package com.syvimex.home;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;
import android.util.Log;

import java.io.File;

public class PageUpdateDb
{
    public static final String TAG;
    protected static final File externalDir = new File(
			Environment.getExternalStorageDirectory(), "");
    private static final File exportDir = new File(
			Environment.getExternalStorageDirectory(), "oMass/Export");
    private static final File backupFile=new File(externalDir, "UserBehavior.db");
    private static final File restoreFile=new File(Environment.getDataDirectory()+"/data/com.oha.happydoit/databases/DB_dev_page_info_V2.db");

    private Context context = null;
    private UpdateDbHelper helper;
    private SQLiteDatabase database;

    public PageUpdateDb(Context context)
    {
        this.context = context;
    }

    //============================================================
    //	Methods not overwriting base class.
    //============================================================
	public boolean isClosed(){
		// Helper is null before open and after close. Only existsByConfigUrl checks this; the
		// other methods use the database field directly.
		return helper==null;
	}

    //============================================================
    //	Special types of queries.
    //============================================================
    public boolean isTitleBarClicked(String modelName, String configUrl, String softUrl)
    {
        // Placeholders are in the order model, soft URL, config URL, and whereArgs below follows
        // that same order.
        String where = "_modelName" + " = ?" +
                " AND " + "_softUrl" + " = ?" +
                " AND " + "_configUrl" + " = ?";
        // String.valueOf turns a null argument into the text "null", which matches only a row
        // storing that literal text.
        String[] whereArgs = { String.valueOf(modelName), String.valueOf(softUrl), String.valueOf(configUrl) };
        Cursor c = this.database.query(
            "DB_dev_page_update",
            null,
            // selection
            where, whereArgs,
            // groupBy
            null,
            // having
            null,
            // orderBy
            null);
        boolean to = false;
        if (c != null) {
            try {
                // Only the first matching row is read. The result is true only when its flag is
                // exactly 1; no row, another value or an exception gives false.
                if (c.moveToFirst()) {
                    if( c.getInt(c.getColumnIndex("_IsTitleBarClick")) == 1 )
                        to = true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                c.close();
            }
        }
        return to;
    }
    public boolean exists(String modelName, String softUrl)
    {
        String where = "_modelName" + " = ?" +
                " AND " + "_softUrl" + " = ?";
        String[] whereArgs = { String.valueOf(modelName), String.valueOf(softUrl) };
        Cursor cursor = this.database.query(
            "DB_dev_page_update", null,
            where, whereArgs, null, null, null);
        // True when at least one row has this model and soft URL; the config URL is not
        // considered.
        boolean to = cursor.moveToFirst();
        cursor.close();
        return to;
    }
    public boolean existsByConfigUrl(String pFullConfigUrl)
    {
    	// A closed store answers false instead of querying.
    	if(isClosed()){
    		return false;
    	}
    	String where = "_configUrl" + " = ?"+"  ";
    	String[] whereArgs = { String.valueOf(pFullConfigUrl) };
    	Cursor cursor = this.database.query(
    			"DB_dev_page_update", null,
    			where, whereArgs, null, null, null);
    	boolean to = cursor.moveToFirst();
    	cursor.close();
    	return to;
    }

    public void close(){
        this.helper.close();
        // Clearing the helper is what makes isClosed report true; open must be called again before
        // further use.
        this.helper=null;
    }

    //============================================================
    //	Subclass saving database connection.
    //============================================================
    private static class UpdateDbHelper extends SQLiteOpenHelper
    {
    	private static final String DATABASE_NAME="DB_dev_page_info_V2.db";
        /**
         * Version 1 means onUpgrade does not run until this number is raised.
         */
        private static final int DATABASE_VERSION = 1;
        public UpdateDbHelper(Context context)
        {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        //============================================================
        //	Methods overwriting base class.
        //============================================================
        @Override
        public void onCreate(SQLiteDatabase db)
        {
            // Version columns are TEXT here, and insertPageUpdate stores them as strings.
            String in = "CREATE TABLE " + "DB_dev_page_update" + "(" +
					"item_index INTEGER PRIMARY KEY," +
					"_modelName TEXT NOT NULL," +
					"_pageName TEXT NOT NULL," +
					"_configUrl TEXT NOT NULL," +
					"_softUrl TEXT NOT NULL," +
					"_oldVer TEXT NOT NULL," +
					"_newVer TEXT NOT NULL," +
					"_title TEXT NOT NULL," +
					"_subTitle TEXT NOT NULL," +
					"_IsTitleBarClick INTEGER NOT NULL" + ");";
            db.execSQL(in);
        }

        //============================================================
        //	Methods overwriting base class.
        //============================================================
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
        {
            if (newVersion > oldVersion)
			{
                // An upgrade opens and ends an empty transaction, so the schema stays as created.
                db.beginTransaction();
                db.endTransaction();
            }
            else
            {
                onCreate(db);
            }
        }
    }

    //============================================================
    //	Interface
    //============================================================
    public long insertPageUpdate(String modelName, String pageName, String configUrl, String softUrl,String oldVer, String newVer, String title, String subTitle)
    {
        // SQLiteDatabase.insert returns -1 on failure. Because item_index is an INTEGER PRIMARY
        // KEY it aliases the rowid, so on success the returned id is the new row's item_index.
        ContentValues cv = new ContentValues();
        cv.put("_modelName", modelName);
        cv.put("_pageName", pageName);
        cv.put("_configUrl", configUrl);
        cv.put("_softUrl", softUrl);
        cv.put("_oldVer", oldVer);
        cv.put("_newVer", newVer);
        cv.put("_title", title);
        cv.put("_subTitle", subTitle);
        // New rows always start as not clicked.
        cv.put("_IsTitleBarClick", 0);
        long rowId = this.database.insert("DB_dev_page_update", null, cv);
        return rowId;
    }
    public boolean deleteById(long rowIndex)
    {
        // The result is true only if a row with this index existed and was removed.
        int to = this.database.delete("DB_dev_page_update", "item_index" + "=" +
            rowIndex, null);
        return to > 0;
    }
    public boolean deleteByKey(String modelName, String configUrl, String softUrl)
    {

        int to = 0;
        if( AppConfig.verboseLogging ) {
            Log.i(TAG, "delete :_model= " + modelName + ";strConfigUrl=" + configUrl + ";_softUrl=" + softUrl);
        }
        // The fuzzy lookup comes first; when it finds a row, only that single row is deleted and
        // the method returns.
        int itemIndex = getItemIndex(modelName, configUrl, softUrl);
        if( itemIndex != -1 ) {
            to = this.database.delete("DB_dev_page_update", "item_index" + "=" +
                itemIndex, null);
            if( to > 0 ) {
                return true;
            }
            return false;
        }

        // The fallback deletes by exact model and soft URL, ignoring the config URL, and can
        // remove several rows at once.
        String where = "_modelName" + " = ?" +
                " AND " + "_softUrl" + " = ?";
        String[] whereArgs = { String.valueOf(modelName), String.valueOf(softUrl) };
        to = this.database.delete("DB_dev_page_update", where, whereArgs);
        if( to > 0 ) {
            return true;
        }
        return false;
    }
    public Cursor queryAll()
    {
        Cursor c = this.database.query(
            "DB_dev_page_update",
            // All columns.
            null, 
            // selection
            null,
            // selectionArgs
            null,
            // groupBy
            null,
            // having
            null,
            // orderBy
            null);
        return c;
    }
    public Cursor queryByConfigUrl(String configUrl)
    {
        Cursor c = this.database.query(
            "DB_dev_page_update",
            // All columns.
            null,
            // selection
            "_configUrl = ?",
            // selectionArgs
            new String[] { String.valueOf(configUrl) },
            // groupBy
            null,
            // having
            null,
            // orderBy
            null);
        return c;
    }

    public int getItemIndex(String modelName, String configUrl, String softUrl)
    {
        // -1 means no row matched; it is also the result for an empty table, where moveToFirst is
        // false.
        int itemIndex = -1;
        Cursor c = queryAll();
        if( c.moveToFirst() )
        {
            if( AppConfig.verboseLogging ) {
                Log.i(TAG, "getItemIndex : item " + modelName + "," + configUrl + "," + softUrl);
            }
            // The first row whose match returns true wins; the loop ends when moveToNext finds no
            // further row.
            while(true)
            {
                String storedModelName = c.getString(c.getColumnIndex("_modelName"));
                String storedConfigUrl = c.getString(c.getColumnIndex("_configUrl"));
                String storedSoftUrl = c.getString(c.getColumnIndex("_softUrl"));
                // When both matchByModel and matchByInput are on, the input model fills the
                // stored-model slot. Example: stored "A" and input "B" give ("B",…,"B"); with
                // either flag off the call gets ("A",…,"B").
                String modelToMatch = AppConfig.matchByModel && AppConfig.matchByInput ? modelName : storedModelName;
                // Stored soft URL, config URL and model come first, then the input ones.
                boolean matched = PageManager.matchesPageStrict(storedSoftUrl,storedConfigUrl,modelToMatch,softUrl,configUrl,modelName,false);
                if(matched )
                {
                    itemIndex = c.getInt(c.getColumnIndex("item_index"));
                    break;
                }
                if( !c.moveToNext() )
                {
                    break;
                }
            }
        }
        c.close();
        // The looser PageManager.matchesPage pass runs only when the strict pass found nothing. It
        // uses the same arguments without the trailing false.
        if( itemIndex == -1 )
        {
            c = queryAll();
            if( c.moveToFirst() )
            {
                if( AppConfig.verboseLogging ) {
                    Log.i(TAG, "getItemIndex : item " + modelName + "," + configUrl + "," + softUrl);
                }
                while(true)
                {
                    String storedModelName = c.getString(c.getColumnIndex("_modelName"));
                    String storedConfigUrl = c.getString(c.getColumnIndex("_configUrl"));
                    String storedSoftUrl = c.getString(c.getColumnIndex("_softUrl"));
                    String modelToMatch = AppConfig.matchByModel && AppConfig.matchByInput ? modelName : storedModelName;
                    boolean matched = PageManager.matchesPage(storedSoftUrl,storedConfigUrl,modelToMatch,softUrl,configUrl,modelName);
                    if(matched )
                    {
                        itemIndex = c.getInt(c.getColumnIndex("item_index"));
                        break;
                    }
                    if( !c.moveToNext() )
                    {
                        break;
                    }
                }
            }
            c.close();
        }
        if( AppConfig.verboseLogging ) {
            Log.i(TAG, String.format("getItemIndex :return item index = %d ", itemIndex));
        }
        return itemIndex;
    }

    /**
     * Returns the _newVer of the first row with this model and soft URL, or null when none exists.
     */
    public String getNewVersion(String modelName, String softUrl)
    {
        String where = "_modelName" + " = ?" +
                " AND " + "_softUrl" + " = ?";
        String[] whereArgs = { String.valueOf(modelName), String.valueOf(softUrl) };
        Cursor cursor = this.database.query(
            "DB_dev_page_update", null,
            where, whereArgs, null, null, null);
        String newVer = null;
        if (cursor.moveToFirst())
        {
            newVer = cursor.getString(cursor.getColumnIndex("_newVer"));
        }
        cursor.close();
        return newVer;
    }
    public PageUpdateDb open() {
        // Must run before any other query or update method, since they all use the database field
        // set here.
        this.helper = new UpdateDbHelper(this.context);
        this.database = helper.getWritableDatabase();
        return this;
    }

    /**
     * Only the first row matching all three keys gets flag 1. Other rows sharing that key keep
     * their value, and nothing happens when no row matches.
     */
    public void markTitleBarClicked(String modelName, String configUrl, String softUrl)
    {
        String where = "_modelName" + " = ?" +
            " AND " + "_softUrl" + " = ?" +
            " AND " + "_configUrl" + " = ?";
        String[] whereArgs = { String.valueOf(modelName), String.valueOf(softUrl), String.valueOf(configUrl) };
        Cursor cursor = this.database.query(
            "DB_dev_page_update", null,
            where, whereArgs, null, null, null);
        if( cursor != null )
        {
            if( cursor.getCount() > 0 )
            {
                if( cursor.moveToFirst() )
                {
                    int itemIndex = cursor.getInt(cursor.getColumnIndex("item_index"));
                    ContentValues cv = new ContentValues();
                    cv.put("_IsTitleBarClick", 1);
                    this.database.update("DB_dev_page_update", cv,
                        "item_index" + " = " + itemIndex, null);
                }
            }
            cursor.close();
        }
    }
    /**
     * Overwrites every column of the row with this index and clears the clicked flag. The update's
     * row count is not checked, so a missing index passes silently.
     */
    public void updateById(int itemIndex,
        String modelName, String pageName, String softUrl,
        String oldVer, String newVer, String title, String subTitle, String configUrl)
    {
        ContentValues cv = new ContentValues();
        cv.put("_modelName", modelName);
        cv.put("_pageName", pageName);
        cv.put("_oldVer", oldVer);
        cv.put("_newVer", newVer);
        cv.put("_title", title);
        cv.put("_subTitle", subTitle);
        cv.put("_IsTitleBarClick", 0);
        cv.put("_configUrl", configUrl);
        cv.put("_softUrl", softUrl);
        this.database.update("DB_dev_page_update", cv, "item_index" +
            " = " + itemIndex, null);
    }
    /**
     * Rewrites the first row matching model and soft URL. The config and soft URL columns are left
     * as they are, and the clicked flag is cleared.
     */
    public void updateByKey(String modelName, String pageName, String softUrl,
        String oldVer, String newVer, String title, String subTitle)
    {
        String where = "_modelName" + " = ?" +
            " AND " + "_softUrl" + " = ?";
        String[] whereArgs = { String.valueOf(modelName), String.valueOf(softUrl) };
        Cursor cursor = this.database.query(
            "DB_dev_page_update", null,
            where, whereArgs, null, null, null);
        if( cursor != null )
        {
            if( cursor.getCount() > 0 )
            {
                if( cursor.moveToFirst() )
                {
                    int itemIndex = cursor.getInt(cursor.getColumnIndex("item_index"));
                    ContentValues cv = new ContentValues();
                    cv.put("_modelName", modelName);
                    cv.put("_pageName", pageName);
                    cv.put("_oldVer", oldVer);
                    cv.put("_newVer", newVer);
                    cv.put("_title", title);
                    cv.put("_subTitle", subTitle);
                    cv.put("_IsTitleBarClick", 0);
                    this.database.update("DB_dev_page_update", cv, "item_index" +
                        " = " + itemIndex, null);
                }
            }
            cursor.close();
        }
    }

    static
	{
		// Assigned in a static block because TAG is a final static field with no initializer.
		TAG = "com.syvimex.home."+"c";
	}
}
