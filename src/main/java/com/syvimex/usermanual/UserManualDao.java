/*
 * Wraps a local SQLite database through a private SQLiteOpenHelper that creates six tables at
 * schema version 5 and adds later columns to older files. open must run before any other method,
 * because it builds the helper and stores the writable database they all use; close releases it.
 * Methods returning a Cursor leave closing it to the caller, while the has, get and count helpers
 * close their own cursors. Most lookups sort by press_count descending, so the first row is the
 * most-pressed match. Each count method raises that row's press_count by one.
 */
package com.syvimex.usermanual;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;

import java.io.File;

@SuppressLint("SdCardPath")
public class UserManualDao {
    protected final static File externalDir    = new File(Environment.getExternalStorageDirectory(),"");
    protected final static File externalPath   = new File(Environment.getExternalStorageDirectory(),"oMassage/Export");
    protected final static File externalDbpath = new File(externalDir,"UserManual.db");
    /**
     * Read when ManualOpenHelper is constructed in open, so changing it before open selects
     * another file.
     */
    public static String dbName = "UserManual_cht.db";
    /**
     * Built once at class initialisation from the data directory, the app's databases folder and
     * dbName as it was then; later changes to dbName do not reach it.
     */
    protected final static File internalDbpath =new File(Environment.getDataDirectory()+"/data/com.oha.happydoit/databases/", dbName );

    private Context context  = null;
    private ManualOpenHelper dbHandle = null;
    private SQLiteDatabase database;

    public UserManualDao(Context context) {
        this.context = context;
    }

	/**
	 * Opens the dbName file at schema version 5. SQLiteOpenHelper calls onCreate for a new file
	 * and onUpgrade when the stored version is lower.
	 */
	private static class ManualOpenHelper extends SQLiteOpenHelper{
	    
    	public ManualOpenHelper(Context context) {
			super(context,dbName, null,5);
		}
    	
		
		/**
		 * Creates all six tables with every column the upgrade path adds, so a new file needs no
		 * upgrade. No primary keys or indexes are declared; rows are matched by item_index and the
		 * text columns.
		 */
		@Override  
        public void onCreate(SQLiteDatabase db) {
		    
		    String createPositionSick = "CREATE TABLE Position_sickCure("
		    		+ "item_index integer,unit_id text ,cure_sick_category text ,"
		    		+ "cure_sick text ,cure_sick_category_flag text ,"
		    		+ "press_count integer ,_note text "
		    		+ ");";
		    db.execSQL(createPositionSick);
		    
		    String createPositionContent = "CREATE TABLE Position_Content("
		    		+ "item_index integer,position_name text ,international_code text ,"
		    		+ "category_method_1 text ,position_description text ,"
		    		+ "picture_path text ,picture_coordinate text ,press_count integer "
		    		+ ");";
		    db.execSQL(createPositionContent);
						
		  	String createReflectContent = "CREATE TABLE Reflect_Content("
		  			+ "item_index integer,unit_id text ,reflect_region text ,"
		  			+ "position_description text ,picture_path text ,picture_coordinate text ,"
		  			+ "category_method_1 text ,category_method_2 text ,"
		  			+ "massage_method_1 text ,massage_method_2 text ,press_count integer "
		  			+ ");";
		    db.execSQL(createReflectContent);
		    
		    String createReflectSick = "CREATE TABLE Reflect_sickCure("
		    		+ "item_index integer,unit_id text ,cure_sick text ,"
		    		+ "press_count integer "
		    		+ ");";
		    db.execSQL(createReflectSick);
		    
		    // The four treatment columns are text with numeric-looking defaults, the same as the
		    // ALTER statements in onUpgrade add.
		    String createSickCureVsPosition = "CREATE TABLE sickCure_Vs_Position("
		    		+ "item_index integer,sick_cure_id text ,sick_position_id text ,"
		    		+ "Frequency text DEFAULT 3,"
		    		+ "Strength text DEFAULT 3,"
		    		+ "TimePeriod text DEFAULT 1200,"
		    		+ "PulseWidth text DEFAULT 3 "
		    		+ ");";
		    db.execSQL(createSickCureVsPosition);
		    
		    String createSickCureVsReflect = "CREATE TABLE sickCure_Vs_Reflect("
		    		+ "item_index integer,sick_cure_id text ,sick_reflect_id text "
		    		+ ");";
		    db.execSQL(createSickCureVsReflect);
		    
        }
		
		
		
		@Override  
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			if(newVersion > oldVersion){
				db.beginTransaction();
				boolean upgraded = false;
					// Cases fall through. From version 2, the _note column is added and then the
					// four sickCure_Vs_Position columns; from 3, only the four columns; from 4,
					// nothing runs.
					switch (oldVersion) {
						case 2:
							String addColumn4Sick= "ALTER TABLE Position_sickCure  ADD COLUMN _note  text";
							db.execSQL(addColumn4Sick);
						case 3:
							String addColumn4MassageTb= "ALTER TABLE sickCure_Vs_Position  ADD COLUMN Frequency  text DEFAULT 3 ";
							db.execSQL(addColumn4MassageTb);
							
							String addStrength4MassageTb= "ALTER TABLE sickCure_Vs_Position  ADD COLUMN Strength  text DEFAULT 3 ";
							db.execSQL(addStrength4MassageTb);
							
							String addTimePeriod4MassageTb= "ALTER TABLE sickCure_Vs_Position  ADD COLUMN TimePeriod  text DEFAULT 1200 ";
							db.execSQL(addTimePeriod4MassageTb);
							
							String addPulseWidth4MassageTb= "ALTER TABLE sickCure_Vs_Position  ADD COLUMN PulseWidth  text DEFAULT 3 ";
							db.execSQL(addPulseWidth4MassageTb);
							upgraded = true;
						default:
							break;
					}
					
					// Only a run that reaches the end of the version-3 block marks the transaction
					// successful; otherwise endTransaction rolls back, which from version 4
					// discards no changes.
					if(upgraded){
						db.setTransactionSuccessful();
					}
					db.endTransaction();
				}
			else{
				onCreate(db);
			}
        }
	}
	
	/**
	 * Creates the helper and opens the database, which runs onCreate or onUpgrade as needed;
	 * returns this so calls can chain.
	 */
	public UserManualDao open(){
 
		dbHandle = new ManualOpenHelper(context);
		database = dbHandle.getWritableDatabase();
		
    	return this;
    }
    
    public int getVersion(){
    	return database.getVersion();
    }
    
    /**
     * Compares with 5, the version ManualOpenHelper passes to SQLiteOpenHelper.
     */
    public boolean needsUpgrade(){
        int ver = database.getVersion();
        return ver < 5;
    }
    
    /**
     * open must have run first, because dbHandle is null until then.
     */
    public void close(){
        dbHandle.close();
    }
    
	

	/**
	 * The caller owns and must close the returned cursor. String.valueOf turns a null argument
	 * into the text null, so a null argument never matches SQL NULL.
	 */
	public Cursor querySickCureVsPositionByPosition(String method){
		String selection = "sick_position_id = ?";

		return  database.query(
				"sickCure_Vs_Position", 
				null, 
				selection, 
				new String[]{String.valueOf(method)}, 
				null, 
				null, 
				null
		);
	}
	
	public Cursor querySickCureVsPositionByCure(String method){
		String selection = "sick_cure_id = ?";

		return  database.query(
				"sickCure_Vs_Position", 
				null, 
				selection, 
				new String[]{String.valueOf(method)}, 
				null, 
				null, 
				null
		);
	}
	
	/**
	 * The four cross-reference queries set no order, so rows come in whatever order SQLite returns
	 * them.
	 */
	public Cursor querySickCureVsReflectByReflect(String method){
		String selection = "sick_reflect_id = ?";

		return  database.query(
				"sickCure_Vs_Reflect", 
				null, 
				selection, 
				new String[]{String.valueOf(method)}, 
				null, 
				null, 
				null
		);
	}
	
	public Cursor querySickCureVsReflectByCure(String method){
		String selection = "sick_cure_id = ?";

		return  database.query(
				"sickCure_Vs_Reflect", 
				null, 
				selection, 
				new String[]{String.valueOf(method)}, 
				null, 
				null, 
				null
		);
	}
	
	

	/**
	 * Looks only at the most-pressed row for the code; false when no row matches.
	 */
	public boolean hasPictureCoordinate(String international_code){
		String selection = "international_code = ?";

		Cursor cursor = database.query(
				  "Position_Content", 
				  null, 
				  selection, 
				  new String[]{String.valueOf(international_code)}, 
				  null, 
				  null, 
				  "press_count DESC"
				);
		
		boolean hasResult =false;
		if(null!= cursor &&cursor.moveToFirst()){	
			String nickname_tmp = cursor.getString(cursor.getColumnIndex("picture_coordinate"));
			// picture_coordinate holds x,y groups separated by colons: 120,45:80,30 gives true,
			// 120,45:0,0 gives false, and a single group such as 120,45 gives true.
			String posArray[] = nickname_tmp.split(":");  
			if(posArray!=null){
				hasResult = true;
				for(int ind =0;ind < posArray.length;ind++){
					
					String ary2[] = posArray[ind].split(",");
					// 第二组坐标为 0,0 时视为没有坐标
					if(ind==1&&ary2[0].equals("0") &&ary2[1].equals("0")){
						hasResult =false;
					}
				}
				
			}
				
			
	
			cursor.close();	
		}
		else if(null!= cursor){
			cursor.close();
		}
		return hasResult;
	}
	


	/**
	 * True when at least one row has this position name; the cursor is closed on both paths.
	 */
	public boolean hasPositionNamed(String position_name){

		String selection = "position_name = ?";

		Cursor cursor = database.query(
				  "Position_Content", 
				  null, 
				  selection, 
				  new String[]{String.valueOf(position_name)}, 
				  null, 
				  null, 
				  "press_count DESC"
				);
		
		if(null!= cursor &&cursor.moveToFirst()){	
			cursor.close();	
			return true;
		}
		
		cursor.close();	
		return false;
	}

	/**
	 * Bumps press_count on the most-pressed row with this name: with matches at 7 and 3, the 7
	 * becomes 8. The update targets item_index, so every row sharing that index gets the same new
	 * count. Nothing changes when no row matches.
	 */
	public void  countPositionPress(String position_name){

		String selection = "position_name = ?";

		Cursor cursor = database.query(
				  "Position_Content", 
				  null, 
				  selection, 
				  new String[]{String.valueOf(position_name)}, 
				  null, 
				  null, 
				  "press_count DESC"
				);
		
		if(null!= cursor&& cursor.getCount()>0&&cursor.moveToFirst()){	
			int  item_index = cursor.getInt(cursor.getColumnIndex("item_index"));
			int press_count = cursor.getInt(cursor.getColumnIndex("press_count"));
			press_count++;
			
			ContentValues values = new ContentValues(); 
			values.put("press_count", press_count );//key为字段名，value为值 
			
			String where = "item_index" +"=" + item_index; 
			database.update("Position_Content", values, where, null);  
	
			cursor.close();	
		}
		else if(null!= cursor){
			cursor.close();
		}
	}
	
	
	/**
	 * Every position, most pressed first; the caller closes the cursor.
	 */
	public Cursor queryAllPositions(){

		String selection = null;

		return  database.query(
				"Position_Content", 
				null, 
				selection, 
				null, 
				null, 
				null, 
				"press_count DESC"
			 );
	}
	public Cursor queryPositionsByCategory(String category_method_1){

		String selection = "category_method_1 = ?";

		return  database.query(
				"Position_Content", 
				null, 
				selection, 
				new String[]{String.valueOf(category_method_1)}, 
				null, 
				null, 
				"press_count DESC"
			 );
	}
	public Cursor queryPositionsByCode(String international_code){

		String selection = "international_code = ?";

		return  database.query(
				"Position_Content", 
				null, 
				selection, 
				new String[]{String.valueOf(international_code)}, 
				null, 
				null, 
				"press_count DESC"
			 );
	}
	
	public Cursor queryPositionsByName(String name){

		String selection = "position_name = ?";

		return  database.query(
				"Position_Content", 
				null, 
				selection, 
				new String[]{String.valueOf(name)}, 
				null, 
				null, 
				"press_count DESC"
			 );
	}



	/**
	 * Returns the international code of the most-pressed match, or an empty string when none
	 * exists, so a missing name and a stored empty code look the same.
	 */
	public String  getCodeByPositionName(String position_name){

		String selection = "position_name = ?";

		Cursor cursor = database.query(
				  "Position_Content", 
				  null, 
				  selection, 
				  new String[]{String.valueOf(position_name)}, 
				  null, 
				  null, 
				  "press_count DESC"
				);
		
		String strTmp;
		if(null!= cursor&& cursor.getCount()>0&&cursor.moveToFirst()){	
			strTmp = cursor.getString(cursor.getColumnIndex("international_code"));
			
			cursor.close();	
		}
		else{
			if(null!= cursor) cursor.close();
			strTmp = "";
		}
		return strTmp;
 
	}
	
	/**
	 * Reverse of getCodeByPositionName, with the same empty-string result when nothing matches.
	 */
	public String  getNameByCode(String international_code){
		
		String selection = "international_code = ?";

		Cursor cursor = database.query(
				  "Position_Content", 
				  null, 
				  selection, 
				  new String[]{String.valueOf(international_code)}, 
				  null, 
				  null, 
				  "press_count DESC"
				);
		
		String strTmp;
		if(null!= cursor&& cursor.getCount()>0&&cursor.moveToFirst()){	
			strTmp = cursor.getString(cursor.getColumnIndex("position_name"));
			
			cursor.close();	
		}
		else{
			if(null!= cursor) cursor.close();
			strTmp = "";
		}
		return strTmp;
	}
	
	
	/**
	 * The flag column is text, so it is compared with the quoted literal '1'.
	 */
	public Cursor queryFlag1SickCures(){
		String selection = "cure_sick_category_flag = '1'";

		return  database.query(
				"Position_sickCure", 
				null, 
				selection, 
				null, 
				null, 
				null,
				"press_count DESC"
			 );
	}
	
	
	/**
	 * Same increment as countPositionPress, applied to Position_sickCure rows matched by
	 * cure_sick.
	 */
	public void  countSickCurePress(String sick_cure){

		String selection = "cure_sick = ?";

		Cursor cursor = database.query(
				  "Position_sickCure", 
				  null, 
				  selection, 
				  new String[]{String.valueOf(sick_cure)}, 
				  null, 
				  null, 
				  "press_count DESC"
				);
		
		if(null!= cursor&& cursor.getCount()>0&&cursor.moveToFirst()){	
			int  item_index = cursor.getInt(cursor.getColumnIndex("item_index"));
			int press_count = cursor.getInt(cursor.getColumnIndex("press_count"));
			press_count++;
			
			ContentValues values = new ContentValues(); 
			values.put("press_count", press_count );//key为字段名，value为值 
			
			String where = "item_index" +"=" + item_index; 
			database.update("Position_sickCure", values, where, null);  
	
			cursor.close();	
		}
		else if(null!= cursor){
			cursor.close();
		}
	}
	

	public Cursor querySickCuresByFlag(String cure_sick_category_flag){
		String selection = "cure_sick_category_flag = ?";

		return  database.query(
				"Position_sickCure", 
				null, 
				selection, 
				new String[]{String.valueOf(cure_sick_category_flag)}, 
				null, 
				null,
				"press_count DESC"
			 );
	}
	
	public Cursor querySickCuresByCategory(String cure_sick_category){
		String selection = "cure_sick_category = ?";

		return  database.query(
				"Position_sickCure", 
				null, 
				selection, 
				new String[]{String.valueOf(cure_sick_category)}, 
				null, 
				null,
				"press_count DESC"
			 );
	}

	
	public Cursor querySickCuresByCure(String cure_sick){
		 String  selection = "cure_sick = ?";
			 
		return  database.query(
				"Position_sickCure", 
				null, 
				selection, 
				new String[]{String.valueOf(cure_sick)}, 
				null, 
				null,
				"press_count DESC"
			 );
	}
	

	/**
	 * True when any Position_sickCure row has this cure_sick value; the cursor is closed on both
	 * paths.
	 */
	public boolean hasSickCure(String cure_sick){
		 String  selection = "cure_sick = ?";
			 
		Cursor cursor =  database.query(
				"Position_sickCure", 
				null, 
				selection, 
				new String[]{String.valueOf(cure_sick)}, 
				null, 
				null,
				"press_count DESC"
			 );
		
		if(null!= cursor &&cursor.moveToFirst()){	
			cursor.close();	
			return true;
		}
		
		cursor.close();	
		return false;
	}
	

	/**
	 * Binds only cure_sick; the flag is fixed to '1' in the selection text.
	 */
	public Cursor queryFlag1SickCure(String cure_sick){
			 
		 String  selection = "cure_sick = ? and cure_sick_category_flag = '1'";

		return  database.query(
				"Position_sickCure", 
				null, 
				selection, 
				new String[]{String.valueOf(cure_sick)}, 
				null, 
				null,
				"press_count DESC"
			 );
	}
	

	/**
	 * Both values are bound, so the flag may be any text, unlike the fixed '1' and '2' queries.
	 */
	public Cursor querySickCureByCureAndFlag(String cure_sick,String cure_sick_category_flag){

		 String  selection = "cure_sick = ? and cure_sick_category_flag = ?";

		return  database.query(
				"Position_sickCure", 
				null, 
				selection, 
				new String[]{String.valueOf(cure_sick), String.valueOf(cure_sick_category_flag)}, 
				null, 
				null,
				"press_count DESC"
			 );
	}
	
	
	

	public Cursor queryFlag2SickCures(){
		String selection = "cure_sick_category_flag = '2'";

		return  database.query(
				"Position_sickCure", 
				null, 
				selection, 
				null, 
				null, 
				null,
				"press_count DESC"
			 );
	}
	
	

	/**
	 * No order is given, so when several rows share cure_sick, unit_id comes from whichever row
	 * SQLite yields first; empty string when none match.
	 */
	public String  getUnitIdBySickCure(String sick_cure){

		String selection = "cure_sick = ?";

		Cursor cursor = database.query(
				  "Position_sickCure", 
				  null, 
				  selection, 
				  new String[]{String.valueOf(sick_cure)}, 
				  null, 
				  null, 
				  null
				);
		
		String strTmp;
		if(null!= cursor&& cursor.getCount()>0&&cursor.moveToFirst()){	
			strTmp = cursor.getString(cursor.getColumnIndex("unit_id"));
			
			cursor.close();	
		}
		else{
			if(null!= cursor) cursor.close();
			strTmp = "";
		}
		return strTmp;
 
	}
	
	/**
	 * Inverse lookup on unit_id, with the same unordered first-row and empty-string rules.
	 */
	public String  getSickCureByUnitId(String unit_id){
		
		String selection = "unit_id = ?";

		Cursor cursor = database.query(
				  "Position_sickCure", 
				  null, 
				  selection, 
				  new String[]{String.valueOf(unit_id)}, 
				  null, 
				  null, 
				  null
				);
		
		String strTmp;
		if(null!= cursor&& cursor.getCount()>0&&cursor.moveToFirst()){	
			strTmp = cursor.getString(cursor.getColumnIndex("cure_sick"));
			
			cursor.close();	
		}
		else{
			if(null!= cursor) cursor.close();
			strTmp = "";
		}
		return strTmp;
	}



	/**
	 * Same increment as countPositionPress, applied to Reflect_Content rows matched by
	 * reflect_region.
	 */
	public void  countReflectPress(String reflect_region){
		
		String selection = "reflect_region = ?";

		Cursor cursor = database.query(
				  "Reflect_Content", 
				  null, 
				  selection,
				  new String[]{String.valueOf(reflect_region)}, 
				  null, 
				  null, 
				  "press_count DESC"
				);
		
		if(null!= cursor&& cursor.getCount()>0&&cursor.moveToFirst()){	
			int  item_index = cursor.getInt(cursor.getColumnIndex("item_index"));
			int press_count = cursor.getInt(cursor.getColumnIndex("press_count"));
			press_count++;
			
			ContentValues values = new ContentValues(); 
			values.put("press_count", press_count );//key为字段名，value为值 
			
			String where = "item_index" +"=" + item_index; 
			database.update("Reflect_Content", values, where, null);  
	
			cursor.close();	
		}
		else if(null!= cursor){
			cursor.close();
		}
	}
	
	
	/**
	 * Every reflect row, most pressed first; the caller closes the cursor.
	 */
	public Cursor queryAllReflects(){

		String selection = null;

		return  database.query(
				"Reflect_Content", 
				null, 
				selection, 
				null, 
				null, 
				null, 
				"press_count DESC"
			 );
	}

	/**
	 * unit_id of the most-pressed row for the region, or an empty string when none match.
	 */
	public String  getUnitIdByRegion(String reflect_region){


		String selection = "reflect_region = ?";
		Cursor cursor = database.query(
				  "Reflect_Content", 
				  null, 
				  selection, 
				  new String[]{String.valueOf(reflect_region)}, 
				  null, 
				  null, 
				  "press_count DESC"
				);
		
		String strTmp;
		if(null!= cursor&& cursor.getCount()>0&&cursor.moveToFirst()){	
			strTmp = cursor.getString(cursor.getColumnIndex("unit_id"));
			
			cursor.close();	
		}
		else{
			if(null!= cursor) cursor.close();
			strTmp = "";
		}
		return strTmp;
 
	}
	/**
	 * reflect_region for a unit_id, taken from the most-pressed match; empty string when none
	 * match.
	 */
	public String  getRegionByUnitId(String unit_id){
		
		String selection = "unit_id = ?";
		Cursor cursor = database.query(
				  "Reflect_Content", 
				  null, 
				  selection, 
				  new String[]{String.valueOf(unit_id)}, 
				  null, 
				  null, 
				  "press_count DESC"
				);
		
		String strTmp;
		if(null!= cursor&& cursor.getCount()>0&&cursor.moveToFirst()){	
			strTmp = cursor.getString(cursor.getColumnIndex("reflect_region"));
			
			cursor.close();	
		}
		else{
			if(null!= cursor) cursor.close();
			strTmp = "";
		}
		return strTmp;
 
	}
	
	public Cursor queryReflectsByRegion(String reflect_region){

		String selection = "reflect_region = ?";
		return  database.query(
				"Reflect_Content", 
				null, 
				selection, 
				new String[]{String.valueOf(reflect_region)}, 
				null, 
				null, 
				"press_count DESC"
			 );
	}
	/**
	 * Filters on category_method_1 only; category_method_2 is not consulted.
	 */
	public Cursor queryReflectsByCategory(String category_method_1){

		String selection = "category_method_1 = ?";
		return  database.query(
				"Reflect_Content", 
				null, 
				selection, 
				new String[]{String.valueOf(category_method_1)}, 
				null, 
				null,
				"press_count DESC"
			 );
	}



	
	
	/**
	 * Reads Reflect_sickCure, not Position_sickCure, matched by cure_sick; the caller closes the
	 * cursor.
	 */
	public Cursor queryReflectSickCuresBySick(String cure_sick){
		

		String selection = "cure_sick = ?";
		
		return  database.query(
				"Reflect_sickCure", 
				null, 
				selection, 
				new String[]{String.valueOf(cure_sick)}, 
				null, 
				null,
				"press_count DESC"
			 );		
	}
	
	
	/**
	 * Unordered first match on unit_id in Reflect_sickCure; empty string when none match.
	 */
	public String  getReflectSickByUnitId(String unit_id){
		
		String selection = "unit_id = ?";
		Cursor cursor = database.query(
				  "Reflect_sickCure", 
				  null, 
				  selection, 
				  new String[]{String.valueOf(unit_id)}, 
				  null, 
				  null, 
				  null
				);
		
		String strTmp;
		if(null!= cursor&& cursor.getCount()>0&&cursor.moveToFirst()){	
			strTmp = cursor.getString(cursor.getColumnIndex("cure_sick"));
			
			cursor.close();	
		}
		else{
			if(null!= cursor) cursor.close();
			strTmp = "";
		}
		return strTmp;
	}
}
