/*
 * Opens and reads the older page-update database, DB_dev_page_info.db, through a SQLiteOpenHelper
 * at schema version 2. It offers only two operations: listing all rows and deleting one by its row
 * index. open must be called before queryAll or deleteById, since both use the database field it
 * sets, and close releases the helper. The helper creates the DB_dev_page_update table with REAL
 * version columns. When upgrading from version 1, it adds the _softUrl column inside a
 * transaction.
 */
package com.syvimex.home;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;

import java.io.File;

public class LegacyPageDb
{
    protected static final File externalDir = new File(
			Environment.getExternalStorageDirectory(), "");
    private static final File exportDir = new File(
			Environment.getExternalStorageDirectory(), "oMass/Export");
    private static final File backupFile=new File(externalDir, "UserBehavior.db");
    private static final File restoreFile=new File(Environment.getDataDirectory()+"/data/com.oha.happydoit/databases/DB_dev_page_info.db");

    private Context context = null;
    private LegacyPageDb.LegacyDbHelper helper;
    private SQLiteDatabase database;

    public LegacyPageDb(Context context)
    {
        this.context = context;
    }

    public void close(){
        this.helper.close();
        this.helper=null;
    }
    public boolean deleteById(long rowIndex)
    {
        // The numeric index is concatenated straight into the WHERE clause. The result is true
        // only if at least one row was removed.
        int deletedRows = this.database.delete("DB_dev_page_update", "item_index" + "=" +rowIndex, null);
        return deletedRows > 0;
    }
    public Cursor queryAll()
    {
        // Returns the open cursor over every row and column; the caller must close it.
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

    public LegacyPageDb open() {
        // Each call makes a new helper. getWritableDatabase creates the file or runs onUpgrade as
        // needed before returning.
        this.helper = new LegacyDbHelper(this.context);
        this.database = helper.getWritableDatabase();
        return this;
    }

    private static class LegacyDbHelper extends SQLiteOpenHelper
    {
    	private static final String DATABASE_NAME="DB_dev_page_info.db";
        private static final int DATABASE_VERSION = 2;
        public LegacyDbHelper(Context context)
        {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        //============================================================
        //	Methods overwriting base class.
        //============================================================
        @Override
        public void onCreate(SQLiteDatabase db)
        {
            String createSql = "CREATE TABLE " + "DB_dev_page_update" + "(" +
                "item_index INTEGER PRIMARY KEY," +
                "_modelName TEXT NOT NULL," +
                "_pageName TEXT NOT NULL," +
                "_configUrl TEXT NOT NULL," +
                "_softUrl TEXT NOT NULL," +
                "_oldVer REAL NOT NULL," +
                "_newVer REAL NOT NULL," +
                "_title TEXT NOT NULL," +
                "_subTitle TEXT NOT NULL," +
                "_IsTitleBarClick INTEGER NOT NULL" + ");";
            db.execSQL(createSql);
        }

        //============================================================
        //	Methods overwriting base class.
        //============================================================
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
        {
            // Only a move from version 1 does any work. For any other older version nothing runs,
            // so the transaction is ended without being marked successful.
            if (newVersion > oldVersion)
			{
				db.beginTransaction();
				boolean executed=false;

				if(oldVersion==1){
					// The column is added without NOT NULL, so rows kept from version 1 hold null
					// in _softUrl.
					db.execSQL("ALTER TABLE "+"DB_dev_page_update"+
							"  ADD COLUMN "+"_softUrl"+
							"  text ");
					executed=true;
				}

				if (executed)
				{
					db.setTransactionSuccessful();
				}

				// endTransaction commits only if setTransactionSuccessful was called; otherwise it
				// rolls back.
				db.endTransaction();
            }
            else
            {
                onCreate(db);
            }
        }
    }

}
