/*
 * Keeps the user's saved items in a SQLite database with four tables. Three tables hold saved
 * position, reflect and sick ids, each row with an item_index and a press_count. The fourth holds
 * a search-text history. open() creates the helper and the writable database, so it must come
 * before any other call, and close() releases them. Each insert numbers its row one past the
 * table's current largest item_index, found by scanning rows in Java. Removals find a matching row
 * and delete by its item_index. Search history drops duplicates on add, is trimmed to 20 entries
 * and is renumbered from 1.
 */
package com.syvimex.usermanual;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;

import java.io.File;

public class SavedItemStore {
	/**
	 * Built once at class load from Environment paths. externalFile and internalFile both name a
	 * file matching DB_NAME: one at the external storage root, one in an app databases folder
	 * under the data directory.
	 */
	protected final static File storageDir = new File(Environment.getExternalStorageDirectory(), "");  
	protected final static File exportDir = new File(Environment.getExternalStorageDirectory(), "oMassage/Export"); 
	protected final static File externalFile = new File(storageDir, "UserSavedItems.db");  
	protected final static File internalFile = new File
			(Environment.getDataDirectory()+"/data/com.oha.happydoit/databases/UserSavedItems.db");  
	
	//=========================================================
	//							create table
	//=========================================================
    // Database creation sql statement  
	private static class ItemsDbHelper extends SQLiteOpenHelper{
		/**
		 * Version 2 added UserSearchText. A version 1 database gets that table through onUpgrade;
		 * a new database gets all four tables through onCreate.
		 */
		private static final String DB_NAME = "UserSavedItems.db";
		private static final int DB_VERSION =1+1;
		public ItemsDbHelper(Context context) {
			super(context, DB_NAME , null, DB_VERSION);
		}
		/**
		 * No table has a primary key or unique constraint. Distinct item_index values within a
		 * table depend only on the max-plus-one numbering in the insert methods.
		 */
		@Override
		public void onCreate(SQLiteDatabase db) {
		    db.execSQL("CREATE TABLE UserSavedPositions(" +
		    			"item_index integer," +
		    			"position_international_code text ," +
		    			"press_count integer " +
						");"); 
		    db.execSQL("CREATE TABLE UserSavedReflects(" +
		    			"item_index integer," +
		    			"reflect_unit_id text ," +
		    			"press_count integer " +
						");"); 
		    db.execSQL("CREATE TABLE UserSavedSicks(" +
		    			"item_index integer," +
		    			"sick_unit_id text ," + 
		    			"press_count integer " +
						");");
		    db.execSQL("CREATE TABLE UserSearchText(" +
			    			"item_index integer," +
			    			"SearchText text " + 
							");"); 
		}
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// The upgrade runs in a transaction that is marked successful only when a step ran.
			// From version 1 the new table is committed; any other older version ends the
			// transaction with nothing changed.
			if(newVersion > oldVersion){
				boolean changed = false;
				db.beginTransaction();
				if(oldVersion == 1){
					db.execSQL("CREATE TABLE UserSearchText(" +
			    			"item_index integer," +
			    			"SearchText text " + 
							");"); 
					changed = true;
				}
				if(changed){
					db.setTransactionSuccessful();
				}
				db.endTransaction();
	        }else{
	            //Create tables again
	            onCreate(db);
	        }
		}
	}
	/**
	 * database and dbHelper stay null until open(), so every query, insert and removal needs
	 * open() first.
	 */
	private Context  context = null;
	private SQLiteDatabase  database;
	private ItemsDbHelper dbHelper;

   public SavedItemStore(Context context) {  
      this.context = context;  
   }  
   
   
   public SavedItemStore open() {  
      dbHelper = new ItemsDbHelper(context);  
      // getWritableDatabase creates the file or runs onCreate or onUpgrade as needed. Returning
      // this lets construction and opening be chained.
      database = dbHelper.getWritableDatabase();  
      return this;  
   }  
   public void close() {  
      dbHelper.close();  
   }  
   //=========================================
   //               insert
   //=========================================
   public long insertSick(String sid){
	   // item_index is one more than the table's largest, so 1 for an empty table. There is no
	   // existence check, so inserting the same id twice gives two rows with different item_index.
	   // The return is SQLite's row id, or -1 if the insert fails.
	   int index ;
	   ContentValues values = new ContentValues();  
	   index = this.maxSickIndex()+1;
       values.put("item_index", index);
       values.put("sick_unit_id", sid);
       values.put("press_count",0);
       return database.insert("UserSavedSicks", null, values); 
   }
   public long insertPosition(String pid){
	   // Same numbering and duplicate behaviour as insertSick, on UserSavedPositions.
	   int index ;
	   ContentValues values = new ContentValues();  
	   index = this.maxPositionIndex()+1;
       values.put("item_index", index);
       values.put("position_international_code", pid);
       values.put("press_count",0);
       return database.insert("UserSavedPositions", null, values); 
   }
   public long insertReflect(String rid){
	   // Same numbering and duplicate behaviour as insertSick, on UserSavedReflects.
	   int index ;
	   ContentValues values = new ContentValues();  
	   index = this.maxReflectIndex()+1;
       values.put("item_index", index);
       values.put("reflect_unit_id", rid);
       values.put("press_count",0);
       return database.insert("UserSavedReflects", null, values); 
   }
   public long addSearchText(String text){
	   int index ;
	   // Removing an identical text first moves a repeated search to the newest place instead of
	   // storing it twice. Example: with indexes 1..20, a new text gets 21, then the trim deletes
	   // index 1 and renumbers the rest back to 1..20.
	   this.removeSearchText(text);
	   ContentValues values = new ContentValues();  
	   index = this.maxSearchTextIndex()+1;
       values.put("item_index", index);
       values.put("SearchText", text);
       long lVal = database.insert("UserSearchText", null, values); 
       // The trim runs after the insert, so the row behind the returned row id may already have a
       // renumbered item_index.
       this.trimSearchText();
       return lVal;
   }
   
   //=========================================
   //              query
   //=========================================
   public Cursor querySearchTextDesc(){
	   // Newest first, since a higher item_index means added later. The caller owns the returned
	   // Cursor and must close it.
	   Cursor cursor = database.query("UserSearchText", null, 
			   				 null, null,  //selection,  selectionArgs, 
			                 null, null, "item_index DESC");  
	   return cursor;
   }
   public Cursor querySearchTextAsc(){
	   // Oldest first; trimSearchText and removeSearchText depend on this order. The caller must
	   // close the Cursor.
	   Cursor cursor = database.query("UserSearchText", null, 
			   				 null, null,  //selection,  selectionArgs, 
			                 null, null, "item_index ASC");  
	   return cursor;
   }
   
   
   public Cursor querySicks(){
	   // Most-pressed first. The caller must close the Cursor; queryPositions and queryReflects
	   // follow the same order and ownership.
	   Cursor cursor = database.query("UserSavedSicks", null, 
			   				 null, null,  //selection,  selectionArgs, 
			                 null, null, "press_count DESC");  
	   return cursor;
   }
   public Cursor queryPositions(){
	   Cursor cursor = database.query("UserSavedPositions", null, 
			   				 null, null,  //selection,  selectionArgs, 
			                 null, null, "press_count DESC");  
	   return cursor;
   }
   public Cursor queryReflects(){
	   Cursor cursor = database.query("UserSavedReflects", null, 
			   				 null, null,  //selection,  selectionArgs, 
			                 null, null, "press_count DESC");  
	   return cursor;
   }
   //=========================================
   //             remove 
   //=========================================
   public boolean removeReflect(String rid){
	   // When several rows share the id, only the first row in press_count order is used, and
	   // every row with its item_index is deleted. Returns true if at least one row was deleted
	   // and false when nothing matched.
	   boolean bRet = false;
	   Cursor cursor = database.query("UserSavedReflects", null, 
			   "reflect_unit_id = ?", 
			   new String[]{rid},  //selection,  selectionArgs, 
               null, null, "press_count DESC");  
	   if((cursor!=null)&&(cursor.getCount()>0)){
		   if(cursor.moveToFirst()){
			   int index = cursor.getInt(cursor.getColumnIndex("item_index"));
			   cursor.close();
			   if(database.delete("UserSavedReflects", "item_index="+index, null)>0){
				   bRet = true;
			   }
		   }
	   }
	   if(cursor!=null){
		   cursor.close();
	   }
	   return bRet;
   }
   public boolean removePosition(String iid){
	   // Same lookup and delete as removeReflect, on UserSavedPositions.
	   boolean bRet = false;
	   Cursor cursor = database.query("UserSavedPositions", null, 
			   "position_international_code = ?", 
			   new String[]{iid},  //selection,  selectionArgs, 
               null, null, "press_count DESC");  
	   if((cursor!=null)&&(cursor.getCount()>0)){
		   if(cursor.moveToFirst()){
			   int index = cursor.getInt(cursor.getColumnIndex("item_index"));
			   cursor.close();
			   if(database.delete("UserSavedPositions", "item_index="+index, null)>0){
				   bRet = true;
			   }
		   }
	   }
	   if(cursor!=null){
		   cursor.close();
	   }
	   return bRet;
   }
   public boolean removeSick(String sid){
	   // Same lookup and delete as removeReflect, on UserSavedSicks.
	   boolean bRet = false;
	   Cursor cursor = database.query("UserSavedSicks", null, 
			   "sick_unit_id = ?", 
			   new String[]{sid},  //selection,  selectionArgs, 
               null, null, "press_count DESC");  
	   if((cursor!=null)&&(cursor.getCount()>0)){
		   if(cursor.moveToFirst()){
			   int index = cursor.getInt(cursor.getColumnIndex("item_index"));
			   cursor.close();
			   if(database.delete("UserSavedSicks", "item_index="+index, null)>0){
				   bRet = true;
			   }
		   }
	   }
	   if(cursor!=null){
		   cursor.close();
	   }
	   return bRet;
   }
   
   //=========================================
   //             exists 
   //=========================================
   public boolean hasSick(String sid){
	   // True when at least one row has this id; hasPosition and hasReflect do the same on their
	   // tables.
	   Cursor cursor = database.query("UserSavedSicks", null, 
			   "sick_unit_id = ?", 
			   new String[]{sid},  //selection,  selectionArgs, 
               null, null, "press_count DESC");  
	   if((cursor!=null)&&(cursor.getCount()>0)&&cursor.moveToFirst()){
		   cursor.close();
		   return true;
	   }
	   if(cursor!=null){
		   cursor.close();
	   }
	   return false;
   }
   public boolean hasPosition(String iid){
	   Cursor cursor = database.query("UserSavedPositions", null, 
			   "position_international_code = ?", 
			   new String[]{iid},  //selection,  selectionArgs, 
               null, null, "press_count DESC");  
	   if((cursor!=null)&&(cursor.getCount()>0)&&cursor.moveToFirst()){
		   cursor.close();
		   return true;
	   }
	   if(cursor!=null){
		   cursor.close();
	   }
	   return false;
   }
   public boolean hasReflect(String rid){
	   Cursor cursor = database.query("UserSavedReflects", null, 
			   "reflect_unit_id = ?", 
			   new String[]{rid},  //selection,  selectionArgs, 
               null, null, "press_count DESC");  
	   if((cursor!=null)&&(cursor.getCount()>0)&&cursor.moveToFirst()){
		   cursor.close();
		   return true;
	   }
	   if(cursor!=null){
		   cursor.close();
	   }
	   return false;
   }
   
   // Keeps at most 20 search texts and renumbers item_index from 1
   public void trimSearchText(){
	   // Deletes one row per call, the lowest item_index, and only when more than 20 rows exist.
	   // After that every remaining row is renumbered.
	   Cursor cursor = querySearchTextAsc();
	   if(cursor.moveToFirst()){
		   if(cursor.getCount() > 20){
			   int index = cursor.getInt(cursor.getColumnIndex("item_index"));
			   database.delete("UserSearchText", "item_index="+index, null);
			   cursor.close();
			   // Queried again so the renumbering loop does not walk the deleted row.
			   cursor = querySearchTextAsc();
		   }
		   if(cursor.moveToFirst()){
			   int iNew = 0;
			   // In ascending order each new number is no larger than the row's current one. With
			   // distinct indexes, that number has already been vacated by an earlier row.
			   // Example: indexes 2, 5 and 9 become 1, 2 and 3.
			   do{
				   iNew++;
				   int iIndex = cursor.getInt(cursor.getColumnIndex("item_index"));
				   ContentValues values = new ContentValues();  
				   values.put("item_index", iNew);
				   database.update("UserSearchText", values, "item_index="+iIndex, null);
	           }while(cursor.moveToNext());
		   }
		   cursor.close(); 
	   }
   }
   public boolean removeSearchText(String text){
	   boolean bFind = false;
	   int iTargetIndex = -1;
	   Cursor cursor = querySearchTextAsc();
	   // Scans oldest first with an exact, case-sensitive equals and stops at the first match.
	   // Only that match's item_index is deleted, and the result says whether a match was found.
	   if(cursor.moveToFirst()){
		   do{
			   String sText = cursor.getString(cursor.getColumnIndex("SearchText"));
			   if(text.equals(sText)){
				   iTargetIndex = cursor.getInt(cursor.getColumnIndex("item_index"));
				   break;
			   }
		   }while(cursor.moveToNext());
	   }
	   cursor.close();   
	   if(iTargetIndex != -1){
		   database.delete("UserSearchText", "item_index="+iTargetIndex, null);
		   bFind = true;
	   }
	   return bFind;
   }
   
   //=========================================
   //             max index 
   //=========================================
   public int maxSearchTextIndex(){
	   // Scans every row and returns the largest item_index, or 0 for an empty table, so the first
	   // insert gets 1.
	   int iMax = 0;
	   Cursor cursor = querySearchTextDesc();
	   if(cursor.moveToFirst()){
		   do{
			   int iIndex = cursor.getInt(cursor.getColumnIndex("item_index"));
			   if(iIndex > iMax){
				   iMax = iIndex;
			   }
           }while(cursor.moveToNext());
	   }
	   cursor.close();
	   return iMax;
   }
   public int maxPositionIndex(){
	   int iMax = 0;
	   // Rows arrive in press_count order, not by item_index, so the largest can only be found by
	   // a full scan. maxSickIndex and maxReflectIndex work the same way.
	   Cursor cursor = queryPositions();
	   if(cursor.moveToFirst()){
		   do{
			   int iIndex = cursor.getInt(cursor.getColumnIndex("item_index"));
			   if(iIndex > iMax){
				   iMax = iIndex;
			   }
           }while(cursor.moveToNext());
	   }
	   cursor.close();
	   return iMax;
   }

   public int maxSickIndex(){
	   int iMax = 0;
	   Cursor cursor = querySicks();
	   if(cursor.moveToFirst()){
		   do{
			   int iIndex = cursor.getInt(cursor.getColumnIndex("item_index"));
			   if(iIndex > iMax){
				   iMax = iIndex;
			   }
           }while(cursor.moveToNext());
	   }
	   cursor.close();
	   return iMax;
   }
   
   public int maxReflectIndex(){
	   int iMax = 0;
	   Cursor cursor = queryReflects();
	   if(cursor.moveToFirst()){
		   do{
			   int iIndex = cursor.getInt(cursor.getColumnIndex("item_index"));
			   if(iIndex > iMax){
				   iMax = iIndex;
			   }
           }while(cursor.moveToNext());
	   }
	   cursor.close();
	   return iMax;
   }
   
   
	
}
