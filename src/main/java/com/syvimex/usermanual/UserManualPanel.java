/*
 * Builds a panel that browses a manual of cures, body points and reflect regions read from
 * UserManualDao and a saved-items store, and opens a PointView popup for a tapped entry. show3
 * attaches the inflated layout to a parent, opens both stores, sets the mode and key, rebuilds the
 * action bar and then calls refreshList. refreshList either fills the flat ListView drawn by
 * ManualListAdapter or builds one of three grouped ExpandableListView adapters. The mode field,
 * currentKey, pointCount and helpOffset are shared by list building, row drawing and click
 * handling, so all three must agree on the same layout of itemNames. hide detaches the panel and
 * notifies the registered close listener.
 */
package com.syvimex.usermanual;

import android.app.ActionBar;
import android.content.Context;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.oha.happydoit.R;
import com.syvimex.home.AppConfig;
import com.syvimex.home.Home;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class UserManualPanel { 
	private LayoutInflater inflater = null;
	private View rootView = null;
	/**
	 * Values used: 0 is the points and reflects of currentKey, 1 application groups, 2 and 3 to 7
	 * cures by flag, 8 reflect groups, 9 body-line groups, 10 saved items.
	 */
	int mode = 1;//which list the panel shows
	Context context;
	com.syvimex.usermanual.PointView manualPopup;
	String logTag = "_user_manual_";
	private ViewGroup parentView;
    
	String currentKey = "";//disease or point category
	/**
	 * When false, refreshTitleBar hides the favorite icon instead of calling updateFavoriteIcon,
	 * and mode 0 in refreshList does not make it visible.
	 */
	boolean showFavorite = true;    
	/**
	 * Flat-list rows in display order; ManualListAdapter takes its count and text from here, and
	 * the click listener maps a row position back to its section using pointCount and helpOffset.
	 */
	ArrayList<String> itemNames = new ArrayList<String>();
	/**
	 * Parallel to itemNames in modes 3 to 7: index i holds the note for name i, so a name and its
	 * note must always be added together.
	 */
	ArrayList<String> itemNotes = new ArrayList<String>();
	/**
	 * Filled in mode 0 alongside itemNames up to the reflect header; index 0 pairs with the header
	 * row so later indexes line up.
	 */
	ArrayList<com.syvimex.usermanual.UserManualPanel.PulseSettings> itemSettings = new ArrayList<PulseSettings>();
	

	/**
	 * Set by show3 and cleared by hide; while false, hide and handleBack leave the view tree
	 * alone.
	 */
	public boolean isShowing = false;
    private UserManualDao database;
    private SavedItemStore favoriteStore;

	Button detailButton,  reflectButton, bodyLineButton;
	TextView titleText;
	ImageView favoriteIcon, closeButton;

	private ExpandableListView expandableList;
	ExpandableManualAdapter expandableAdapter;
	/**
	 * One child-name list per group, appended by each fill*List call in the same order as the
	 * groups.
	 */
	ArrayList<ArrayList<String>> childNames = new ArrayList<ArrayList<String>>();
	/**
	 * Section boundaries inside itemNames for modes 0 and 10; refreshList sets them, and getView
	 * and the click listener use them to renumber rows and choose the popup mode.
	 */
	int pointCount = 0, helpOffset = 0;
	private ListView itemList;
	private ActionBar actionBar;

	/**
	 * Inflates the layout and binds its views at once but opens no store, so show3 must run before
	 * any list is built. The popup's close callback rebuilds the title bar, because
	 * refreshTitleBar hands the action bar to the popup while it is attached.
	 */
	public UserManualPanel(Context context) {

		this.context = context;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		rootView = inflater.inflate(R.layout.user_manual,null);

    	manualPopup = new com.syvimex.usermanual.PointView(this.context);
    	manualPopup.setCloseListener(new PointView.CloseListener() {
			
			@Override
			public void onClose() {
				refreshTitleBar();
			}
		});
		init();
	}

	/**
	 * Draws the flat list from itemNames; the row layout and numbering depend on mode as read at
	 * draw time, and numbers restart at 1 inside each section.
	 */
	private class ManualListAdapter extends BaseAdapter {
		private LayoutInflater inflater = null;

		public ManualListAdapter(Context context) {
			inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		public int getCount() {
			return itemNames.size();
		}

		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * Which holder fields get set depends on the inflated layout: mode 0 rows have container
		 * and altText, other modes have noteText, and both have titleText.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {

			View view = convertView;
		    ItemViewHolder viewHolder = null;		    
			if (convertView == null) {
		        viewHolder = new ItemViewHolder();

			    if(AppConfig.verboseLogging)
			    	Log.i(logTag, String.format("getView...%d",position));

			    // The search-result layout is used only for mode 0; it is the only one with
			    // container and altText, which the final branch below relies on.
			    if(mode == 0){
			    	view = inflater.inflate(R.layout.clom_user_manual_search_result, null);
			    	viewHolder.container  = (LinearLayout)view.findViewById(R.id.linearLayout);					
				    viewHolder.altText = (TextView)view.findViewById(R.id.tvMainText);
			    }
			    else{
			    	view = inflater.inflate(R.layout.clom_user_manual_main, null);
			    	((ImageView)view.findViewById(R.id.groupimage)).setVisibility(View.GONE);
				    viewHolder.noteText =(TextView)view.findViewById(R.id.tvNote);
			    }
             	viewHolder.titleText = (TextView)view.findViewById(R.id.tvMainapplication);
		        // The inflated background is kept so a recycled row can drop the dark header
		        // background again.
		        viewHolder.background = view.getBackground();
		        view.setTag(viewHolder);
			}
			else
				viewHolder = (ItemViewHolder) convertView.getTag();

		    {
			    String name = itemNames.get(position);

				if(mode == 10){
				    String text = String.format("%d.%s", position+1, name );
		    		viewHolder.titleText.setText(text);

		    		// Renumbers rows from 1 within their section. Example with two saved cures and
		    		// three points: itemNames is [cure header, c1, c2, point header, p1, p2, p3],
		    		// helpOffset 3 and pointCount 4; row 4 becomes 4-3 = 1 and shows 1.p1. Cure
		    		// rows keep their position, which already counts from 1 after the header. A
		    		// reflect row 8 becomes 8-7 = 1.
		    		if(position > helpOffset && position < helpOffset + pointCount)
		    			position -= helpOffset;
		    		else if(position > helpOffset + pointCount)
		    			position -= helpOffset + pointCount;
		    		
				    // Section headers are recognised by their text and drawn dark without a
				    // number; returning early skips the numbered text below.
				    if(name.equals(context.getResources().getString(R.string.HelpSaveItems_application)) ||
				    		name.equals(context.getResources().getString(R.string.HelpSaveItems_points)) ||
				    		name.equals(context.getResources().getString(R.string.HelpSaveItems_reflect))){
			    		viewHolder.titleText.setText(name);
				    	view.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.bg_dark3));
				    	return view;				    	
				    }		    		
				    // Restores the saved background, since a recycled row may still carry the
				    // header drawable.
				    view.setBackgroundDrawable(viewHolder.background);
		    		text = String.format("%d.%s", position, name );
		    		viewHolder.titleText.setText(text );
			    }
			    else if(mode == 2){
				    String text = String.format("%d.%s", position + 1, name );
				    viewHolder.titleText.setText(text );
			    }
			    else if(mode == 4 || mode == 3  || mode == 5 || mode == 6 || mode == 7 ){//cures with a note
		    		viewHolder.titleText.setText(String.format("%d.%s", position + 1, name ));
				    String text = itemNotes.get(position);
				    // Notes of two characters or fewer count as empty, and the note view is
				    // hidden.
				    if(text.length() > 2){
				    	viewHolder.noteText.setVisibility(View.VISIBLE);
				    	viewHolder.noteText.setText(text);
				    }
				    else
				    	viewHolder.noteText.setVisibility(View.GONE);
			    }
			    else{
					// Reached for mode 0 and any mode not matched above; it expects the mode 0
					// layout, in which container and altText exist.
					if(viewHolder.container != null)
						viewHolder.container.setVisibility(View.INVISIBLE);
			    	
				    // Rows after the reflect header are renumbered from 1. Example: the header
				    // plus three points give pointCount 4, the reflect header sits at 4, and row 5
				    // shows 1.name since 5-4 = 1. Point rows 1 to 3 keep their number because the
				    // header occupies row 0.
				    if(position > pointCount ){
				    	position -= pointCount;
		    			viewHolder.altText.setVisibility(View.VISIBLE);
				    }
				    
				    // Both section headers are recognised by their text and shown as dark,
				    // unnumbered rows.
				    if(name.equals(context.getResources().getString(R.string.applicationVsPosition_list)) ||
				    		name.equals(context.getResources().getString(R.string.applicationVsReflect_list))){
			    		viewHolder.titleText.setText(name);
				    	view.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.bg_dark3));
				    	viewHolder.container.setVisibility(View.INVISIBLE);
					    viewHolder.altText.setVisibility(View.VISIBLE);
					    viewHolder.altText.setText(name);
				    	return view;				    	
				    }
				    
		    		viewHolder.titleText.setText(String.format("%d.%s", position, name ));
			    	viewHolder.altText.setText(String.format("%d.%s", position, name ));
		    		viewHolder.altText.setVisibility(View.VISIBLE);
			    }
		    }
		    return view;
		}

	}

	/**
	 * Caches a row's views and original background in the row's tag; fields missing from the
	 * inflated layout stay null.
	 */
	static class ItemViewHolder {
		TextView titleText = null, noteText = null, altText = null;
		Drawable background = null;
		LinearLayout container = null;
	}

	//fills the list for the current mode
	private void refreshList() {
		// titleText is the view found by refreshTitleBar once that has run; branches below may
		// overwrite this text.
		titleText.setText( currentKey);

		if(mode == 10){//favorite
			if (itemNames != null) itemNames.clear();
			itemNames = null;
			itemNames = new ArrayList<String>();
		    titleText.setText( currentKey );

	        // Both counters are reset first, so a section that turns out empty leaves them at 0.
	        Cursor sickdb = favoriteStore.querySicks();
	        pointCount = 0; helpOffset = 0;
        	if (sickdb != null && sickdb.getCount() > 0 && sickdb.moveToFirst()){
        		
        		// The cure header is added only when at least one saved cure exists.
        		itemNames.add(context.getResources().getString(R.string.HelpSaveItems_application));
    			int sick_unit_id_column_index = sickdb.getColumnIndex( "sick_unit_id" );
        		do {
					String sickUnitId = sickdb.getString( sick_unit_id_column_index);
					// Each saved unit id is turned into its cure name for display.
					String sicksplit = database.getSickCureByUnitId(sickUnitId);
					itemNames.add(sicksplit);	        			
	        	} while(sickdb.moveToNext());

        		// Counts the cure header plus every cure, so it is also the index of the points
        		// header. Example: two cures give 3.
        		helpOffset = itemNames.size();
        		sickdb.close();
        	}
        	else if (sickdb != null)
        		sickdb.close();
	        
	        // The same cursor variable is reused; moveToFirst alone decides whether the points
	        // section appears.
	        sickdb = favoriteStore.queryPositions();
        	pointCount = 0;
        	if (sickdb != null && sickdb.moveToFirst()){
        		itemNames.add(context.getResources().getString(R.string.HelpSaveItems_points));
    			int point_unit_id_column_index = sickdb.getColumnIndex( "position_international_code" );
        		do {
        			String positionCode = sickdb.getString( point_unit_id_column_index );
    				String sicksplit = database.getNameByCode(positionCode);
    				itemNames.add(sicksplit);	        			
	        	} while(sickdb.moveToNext());

        		// Counts the points header and all points. Example: with helpOffset 3 and
        		// itemNames grown to 7, pointCount is 4.
        		pointCount = itemNames.size() - helpOffset;
        		sickdb.close();
        	}
        	else if (sickdb != null)
        		sickdb.close();

			// The reflect section is added only when isLanguageCN is true: the configuration
			// locale is, by reference, Locale.TAIWAN or Locale.CHINA, or else it is neither
			// Locale.KOREA nor Locale.ENGLISH and the default locale prints as zh_TW or zh_CN.
			Configuration configuration = context.getResources().getConfiguration();
			Locale locale = configuration.locale;
			boolean isLanguageCN = locale == Locale.TAIWAN || locale == Locale.CHINA ;
			if(!isLanguageCN){
				isLanguageCN = (locale == Locale.KOREA || locale == Locale.ENGLISH ) ? false: 
						Locale.getDefault().toString().equals("zh_TW") 
							|| Locale.getDefault().toString().equals("zh_CN")?true:false;
			}
			
			if(isLanguageCN){
		        sickdb = favoriteStore.queryReflects();
	        	if (sickdb != null && sickdb.moveToFirst()){
	        		// No count is kept for reflects; the adapter and click listener treat every
	        		// row after the points section as a reflect.
	        		itemNames.add(context.getResources().getString(R.string.HelpSaveItems_reflect));
	    			int reflect_unit_id_column_index = sickdb.getColumnIndex( "reflect_unit_id" );
	        		do {
	        			String reflectCode = sickdb.getString( reflect_unit_id_column_index );
	    				String sicksplit = database.getRegionByUnitId(reflectCode);
	    				itemNames.add(sicksplit);	        			
		        	} while(sickdb.moveToNext());

	        		sickdb.close();
	        	}
	        	else if (sickdb != null)
	        		sickdb.close();
    		}
		    
		}
		else if(mode == 9){//list points
			titleText.setText(context.getResources().getText(R.string.BodyLine));
			if (itemNames != null) itemNames.clear();
			itemNames = null;
			itemNames = new ArrayList<String>();
			// Grouped modes hide the flat list and return early, skipping the flat adapter set-up
			// at the end of this method.
			itemList.setVisibility(View.INVISIBLE);
			expandableList.setVisibility(View.VISIBLE);
			fillBodyLineList();
			return;
		}
		else if(mode == 8){//reflect list
			titleText.setText(context.getResources().getText(R.string.REFLECT_LIST));
			itemList.setVisibility(View.INVISIBLE);
			expandableList.setVisibility(View.VISIBLE);
			fillReflectList();
			return;
		}
		else if(mode == 1){//application list
			titleText.setText(context.getResources().getText(R.string.applicationsListDetail));
			itemList.setVisibility(View.INVISIBLE);
			expandableList.setVisibility(View.VISIBLE);
			fillApplicationList();
			return;
		}
		else if(mode == 3 || mode == 4  || mode == 5 || mode == 6 || mode == 7){//cures of flags 3 to 7
			// itemNames and itemNotes are replaced together so their indexes stay aligned.
			itemNames = null;
			itemNames = new ArrayList<String>();
			
			itemNotes = null;
			itemNotes = new ArrayList<String>();
			
	        Cursor sickdb = database.querySickCuresByFlag( String.format("%s", mode ));
			int cureColumnIndex = sickdb.getColumnIndex( "cure_sick" );	
    		int noteColumnIndex = sickdb.getColumnIndex( "_note" );	

	        if (sickdb != null && sickdb.moveToFirst()){
	
	        	do {
	    			String sicksplit = sickdb.getString(cureColumnIndex );
					// Skips a cure already listed or one with no drawable position under this
					// flag, so each name appears once and only when it has points. The continue in
					// this do-while still runs moveToNext, so the loop advances.
					if(itemNames.indexOf(sicksplit) != -1 || 
								!hasPositionsFor(sicksplit, String.format("%s", mode )))
						continue;
						
	    			itemNames.add(sicksplit);	        			

					sicksplit = sickdb.getString(noteColumnIndex );
					itemNotes.add(sicksplit);	        			
	        	} 
	        	while(sickdb.moveToNext());
		        sickdb.close();
	        }
		}
		else if(mode == 2){//cures of flag 2
			itemNames = null;
			itemNames = new ArrayList<String>();
	        Cursor usermanualCategory = database.queryFlag2SickCures();
	        if (usermanualCategory != null && usermanualCategory.moveToFirst()){

    			int cureColumnIndex = usermanualCategory.getColumnIndex( "cure_sick" );
	        	do {
	    			String sicksplit = usermanualCategory.getString(cureColumnIndex);
	    			// Only cures with at least one drawable position are listed; unlike modes 3 to
	    			// 7, repeated names are not filtered here.
	    			if(hasPositionsFor(sicksplit, "2"))
	    				itemNames.add(sicksplit);	        			
		        	
	        	} while(usermanualCategory.moveToNext());

		        usermanualCategory.close();
	        }
		}
		else if(mode == 0){//application points
			if (itemNames != null){
				itemNames.clear();
				itemSettings.clear();
			}
			if(showFavorite)
				favoriteIcon.setVisibility(View.VISIBLE);

			itemNames = null;
			itemNames = new ArrayList<String>();
			
			itemSettings = null;
			itemSettings = new ArrayList<PulseSettings>();

			// Row 0 is the points header; its settings entry keeps the indexes of itemNames and
			// itemSettings aligned.
			itemNames.add(context.getResources().getString(R.string.applicationVsPosition_list));
			//one settings object is shared by every entry
			PulseSettings pulseSetting = new PulseSettings();
			itemSettings.add(pulseSetting);

	        // Only the first matching cure row is used; sickdb is never advanced.
	        Cursor sickdb = database.querySickCuresByCure(currentKey);
	        pointCount = 0;
        	if (sickdb != null && sickdb.getCount() > 0 && sickdb.moveToFirst()){

    			int sick_unit_id_column_index = sickdb.getColumnIndex( "unit_id" );
    			String unitName = sickdb.getString(sick_unit_id_column_index); 	
    			
    	        Cursor positionDb = database.querySickCureVsPositionByCure(unitName);
                if(positionDb != null && positionDb.getCount() > 0 && positionDb.moveToFirst()){
                    int sick_position_id_column_index = positionDb.getColumnIndex( "sick_position_id" );

                    int sick_time_column_index = positionDb.getColumnIndex( "TimePeriod" );
            		int freq_column_index = positionDb.getColumnIndex( "Frequency" );
            		int strength_column_index = positionDb.getColumnIndex( "Strength" );
            		int pulsewidth_column_index = positionDb.getColumnIndex( "PulseWidth" );                            			

                    do {
                        String sickPostion = positionDb.getString( sick_position_id_column_index );	
						if(database.hasPictureCoordinate(sickPostion)){//ignore title positions
							String sicksplit = database.getNameByCode(sickPostion);
	    					itemNames.add(sicksplit);    		
	    	    			// Each matching row overwrites the one shared object, so after the
	    	    			// loop every entry in itemSettings holds the last added position's
	    	    			// values.
	    	    			pulseSetting.timePeriod = positionDb.getString( sick_time_column_index );
	    	    			pulseSetting.frequency = positionDb.getString( freq_column_index );
	    	    			pulseSetting.strength = positionDb.getString( strength_column_index );
	    	    			pulseSetting.pulseWidth = positionDb.getString( pulsewidth_column_index );
	    	    			itemSettings.add(pulseSetting);
						}
        			}while(positionDb.moveToNext());
        			positionDb.close();
        		}     		
        		sickdb.close();
        	}

        	// Counts the header and every point, so it is also the index of the reflect header.
        	// Example: three points give 4, and the reflect header lands at index 4.
        	pointCount = itemNames.size();
			Configuration configuration = context.getResources().getConfiguration();
			Locale locale = configuration.locale;
        	boolean isLanguageCN = locale == Locale.TAIWAN || locale == Locale.CHINA ;
        	if(!isLanguageCN){
        		isLanguageCN = (locale == Locale.KOREA || locale == Locale.ENGLISH ) ? false:
        			Locale.getDefault().toString().equals("zh_TW") 
        			|| Locale.getDefault().toString().equals("zh_CN")?true:false; 
        	}
        		
        	// Same locale rule as in mode 10; when it fails, no reflect header or reflect rows are
        	// added.
        	if(isLanguageCN){
        		itemNames.add(context.getResources().getString(R.string.applicationVsReflect_list));
        		sickdb = database.queryReflectSickCuresBySick(currentKey);
        	    if(sickdb != null && sickdb.getCount() > 0 && sickdb.moveToFirst()){
        	    	int sick_unit_id_column_index = sickdb.getColumnIndex( "unit_id" );
        	    	String unitName = sickdb.getString(sick_unit_id_column_index); 	
        	    			
        	    	Cursor reflectDb = database.querySickCureVsReflectByCure(unitName);
        	        if(reflectDb != null && reflectDb.getCount() > 0 && reflectDb.moveToFirst()){
        	            int sick_reflect_id_column_index = reflectDb.getColumnIndex( "sick_reflect_id" );
        	            do {
        	                String sickPostionId = reflectDb.getString( sick_reflect_id_column_index );	
    						String sicksplit = database.getRegionByUnitId(sickPostionId);
    		    			itemNames.add(sicksplit);
        	        	}while(reflectDb.moveToNext());
        	        	reflectDb.close();
        	        }
        	    	sickdb.close();
        	    }
        	}
	   	}

		// Only flat-list modes reach here; a mode not matched above keeps the previous itemNames.
		itemList.setVisibility(View.VISIBLE);
		expandableList.setVisibility(View.INVISIBLE);

		// A new adapter is made on each refresh, so getView sees the mode and lists that were just
		// set.
		itemList.setAdapter(new ManualListAdapter(context));
		itemList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
				if(manualPopup.attached)//skip if previous popup is not closed
					return;
				
				// The text is read back from the row, so numbered labels are cut after the first
				// dot to get the plain name. Example: 3.Name gives Name.
				String sicksplit = ((TextView)view.findViewById(R.id.tvMainapplication) ).getText().toString();
				int showMode = mode;
				String[] disease = null;
				String property = "";//clicked item name

				if(mode == 0){
				    if( sicksplit.equals(context.getResources().getString(R.string.applicationVsPosition_list)) ||
				    		sicksplit.equals(context.getResources().getString(R.string.applicationVsReflect_list)))
				    	return;

		    		property = sicksplit.substring(sicksplit.indexOf(".")+1, sicksplit.length());
					// Rows from pointCount on belong to the reflect section. Example: with
					// pointCount 4, row 5 opens reflect mode 8 and row 2 opens point mode 9.
					if(position >= pointCount ){
						showMode = 8;//reflect
						database.countReflectPress(property);
						disease = context.getResources().getStringArray( R.array.reflect_helps );
					}
					else{
						showMode = 9;//point
				    	disease = context.getResources().getStringArray( R.array.points_helps );
						database.countPositionPress(property);
					}				
				}
				else if(mode == 10){
					if(sicksplit.equals(context.getResources().getString(R.string.HelpSaveItems_application)) ||
							sicksplit.equals(context.getResources().getString(R.string.HelpSaveItems_points)) ||
							sicksplit.equals(context.getResources().getString(R.string.HelpSaveItems_reflect)))
					    	return;
					property = sicksplit.substring(sicksplit.indexOf(".")+1, sicksplit.length());

					// Rows before helpOffset are saved cures: instead of opening a popup, the
					// panel switches in place to mode 0 for that cure. Example with helpOffset 3
					// and pointCount 4: rows 1 and 2 open cures, rows 4 to 6 are points, and later
					// rows are reflects.
					if(position < helpOffset ){
						mode = 0;//search result
						currentKey = property;
					    refreshList();
				        updateFavoriteIcon();
						return;
					}
					else if(position > helpOffset && position < helpOffset + pointCount ){
						database.countPositionPress(property);
				    	disease = context.getResources().getStringArray( R.array.points_helps );
						showMode = 9;
					}
					else {
						showMode = 8;//reflect
						database.countReflectPress(property);
				    	disease = context.getResources().getStringArray( R.array.reflect_helps );
				    }
				}
				else if(mode == 2){
					
			    	property = sicksplit.substring(sicksplit.indexOf(".")+1, sicksplit.length());
			        // Finds the cure's unit id under flag 2 and passes the codes of its positions
			        // that have picture coordinates as the popup's item array; disease stays null
			        // if no position rows exist.
			        Cursor usermanualcusecategory = database.querySickCureByCureAndFlag( property, "2" );

			        if (usermanualcusecategory != null && usermanualcusecategory.getCount() > 0 && usermanualcusecategory.moveToFirst()){
		
		            	int sick_unit_id_column_index = usermanualcusecategory.getColumnIndex( "unit_id" );
            			String unitName = usermanualcusecategory.getString(sick_unit_id_column_index); 	
            			
            	        Cursor sickdb = database.querySickCureVsPositionByCure(unitName);
                        if(sickdb != null && sickdb.getCount() > 0 && sickdb.moveToFirst()){
                        	// This local list shadows the field, so the panel's itemNames is
                        	// untouched.
                        	ArrayList<String> itemNames = new ArrayList<String>();
                            int sick_position_id_column_index = sickdb.getColumnIndex( "sick_position_id" );
                            do {
                                String sickPostion = sickdb.getString( sick_position_id_column_index );	
								if(database.hasPictureCoordinate(sickPostion)){//ignore title positions
	    							itemNames.add(sickPostion);    		
								}
            				}while(sickdb.moveToNext());
            				
				        	disease = itemNames.toArray(new String[0]);
            			}     		
				        sickdb.close();
				        
						// The press is counted only when the cure row was found.
						database.countSickCurePress(property);
						usermanualcusecategory.close();
			        }
					// Every cure mode opens the popup in mode 1.
					showMode = 1;
				}
				else if(mode == 4 || mode == 3  || mode == 5 || mode == 6 || mode == 7){
					
			    	property = sicksplit.substring(sicksplit.indexOf(".")+1, sicksplit.length());
			        // Same steps as the flag 2 case, but the current mode number is used as the
			        // flag.
			        Cursor usermanualcusecategory = database.querySickCureByCureAndFlag( property, String.format("%d", mode) );

			        if (usermanualcusecategory != null && usermanualcusecategory.getCount() > 0 && usermanualcusecategory.moveToFirst()){
		
		            	int sick_unit_id_column_index = usermanualcusecategory.getColumnIndex( "unit_id" );
            			String unitName = usermanualcusecategory.getString(sick_unit_id_column_index); 	
            			
            	        Cursor sickdb = database.querySickCureVsPositionByCure(unitName);
                        if(sickdb != null && sickdb.getCount() > 0 && sickdb.moveToFirst()){
                        	ArrayList<String> itemNames = new ArrayList<String>();
                            int sick_position_id_column_index = sickdb.getColumnIndex( "sick_position_id" );
                            do {
                                String sickPostion = sickdb.getString( sick_position_id_column_index );	
								if(database.hasPictureCoordinate(sickPostion)){//ignore title positions
	    							itemNames.add(sickPostion);    		
								}
            				}while(sickdb.moveToNext());
            				
				        	disease = itemNames.toArray(new String[0]);
            			}     		
				        sickdb.close();
				        
						database.countSickCurePress(property);
						usermanualcusecategory.close();
			        }
					showMode = 1;
				}

				// Gets the chosen popup mode, the plain item name, and either position codes, a
				// help-text array or null.
				manualPopup.show4(parentView, showMode, property, disease);		
			}
		});
	}

	/**
	 * Builds the reflect groups: distinct category_method_1 values in first-seen order become
	 * groups, and each group's reflect_region values become its children.
	 */
	private void fillReflectList() {
		if(AppConfig.verboseLogging)
			Log.i(logTag, "FillReflectExpandableList...Begin...");
        
		List<Map<String, String>> listGroup = new ArrayList<Map<String, String>>();
        List<List<Map<String, String>>> listItem = new ArrayList<List<Map<String, String>>>();
        // The LinkedHashMap drops repeated categories while keeping the order the cursor returns
        // them in.
        LinkedHashMap<String, String> category = new LinkedHashMap<String, String>();
        String group = ""; 
    	Cursor points = database.queryAllReflects();
    	// Flat-list names are cleared because the grouped views do not use them.
    	itemNames.clear();
        if (points != null && points.getCount() > 0 && points.moveToFirst()){
			int category_column_index = points.getColumnIndex( "category_method_1" );
            do {
            	group = points.getString( category_column_index );
            	category.put(group, group);
    		}while(points.moveToNext());
            points.close();
        }

    	for( Map.Entry< String, String > entry : category.entrySet() ){
			Map<String, String> curGroupMap = new HashMap<String, String>();
			group = entry.getKey();
			curGroupMap.put("group", group);
			listGroup.add(curGroupMap);

			List<Map<String, String>> children = new ArrayList<Map<String, String>>();
			ArrayList<String> subList = new ArrayList<String>();
	        points = database.queryReflectsByCategory(group);
	        if (points != null && points.getCount() > 0 && points.moveToFirst()){
				// One map is shared by all children of a group, keyed child_key0, child_key1 and
				// so on; every entry of children points at it, and getChildView reads the value
				// whose key is built from childPosition. Example: the third child reads
				// child_key2.
				Map<String, String> curChildMap = new HashMap<String, String>();
				int point_column_index = points.getColumnIndex( "reflect_region" );
				int childIndex = 0;
	            do {
	            	String item = points.getString( point_column_index );

	                subList.add(item);
	                curChildMap.put(String.format("child_key%d", childIndex++), item);
	
	                children.add(curChildMap);
	    		}while(points.moveToNext());
	            points.close();
	        }

			listItem.add(children);
			// childNames only grows; each call appends one list per group.
			childNames.add(subList);
    	} 
        
		if(AppConfig.verboseLogging)
			Log.i(logTag, "FillExpandableList...End...");

		expandableAdapter = new ExpandableManualAdapter(context, listGroup, listItem);
		expandableList.setAdapter(expandableAdapter);

		if(AppConfig.verboseLogging)
			Log.i(logTag, "FillExpandableList...SetAdapterDone...");    	
	}

	/**
	 * Builds the body-line groups from all positions: categories in first-seen order become
	 * groups, and each group's position_name values become children, stored in one shared keyed
	 * map as in fillReflectList.
	 */
	private void fillBodyLineList() {
		if(AppConfig.verboseLogging)
			Log.i(logTag, "FillBodyLineExpandableList...Begin...");
        
		List<Map<String, String>> listGroup = new ArrayList<Map<String, String>>();
        List<List<Map<String, String>>> listItem = new ArrayList<List<Map<String, String>>>();
        LinkedHashMap<String, String> category = new LinkedHashMap<String, String>();
        String group = ""; 
    	Cursor points = database.queryAllPositions();

        if (points != null && points.getCount() > 0 && points.moveToFirst()){
			int category_column_index = points.getColumnIndex( "category_method_1" );
        	int picture_coordinate_index = points.getColumnIndex( "picture_coordinate" );            	
            do {
            	group = points.getString( category_column_index );
    			String pictureCoordinate = points.getString( picture_coordinate_index );
    			// picture_coordinate must contain a colon; a second colon-separated part of 0,0
    			// marks a position with no picture spot. A category becomes a group when any of
    			// its positions has a real spot, yet every position of that category is listed
    			// below.
    			String[] pictureCoordinates = pictureCoordinate.split(":");
    			if(!pictureCoordinates[1].equals("0,0"))
            		category.put(group, group);
    		}while(points.moveToNext());
            points.close();
        }

    	for( Map.Entry< String, String > entry : category.entrySet() ){
			Map<String, String> curGroupMap = new HashMap<String, String>();
			group = entry.getKey();
			curGroupMap.put("group", group);
			listGroup.add(curGroupMap);

			List<Map<String, String>> children = new ArrayList<Map<String, String>>();
			ArrayList<String> subList = new ArrayList<String>();
	        points = database.queryPositionsByCategory(group);
	        if (points != null && points.getCount() > 0 && points.moveToFirst()){
				Map<String, String> curChildMap = new HashMap<String, String>();
				int point_column_index = points.getColumnIndex( "position_name" );
				int childIndex = 0;
	            do {
	            	String item = points.getString( point_column_index );

	                subList.add(item);
	                curChildMap.put(String.format("child_key%d", childIndex++), item);
	
	                children.add(curChildMap);
	    		}while(points.moveToNext());
	            points.close();
	        }

			listItem.add(children);
			childNames.add(subList);
    	} 
        
		if(AppConfig.verboseLogging)
			Log.i(logTag, "FillExpandableList...End...");

		expandableAdapter = new ExpandableManualAdapter(context, listGroup, listItem);
		expandableList.setAdapter(expandableAdapter);

		if(AppConfig.verboseLogging)
			Log.i(logTag, "FillExpandableList...SetAdapterDone...");    	
	}
	
	/**
	 * Groups flag-1 cures by cure_sick_category and lists as children only cures for which
	 * hasApplicationPositions finds a drawable position; a group with no such cure still appears,
	 * with no children.
	 */
	private void fillApplicationList() {
		if(AppConfig.verboseLogging)
			Log.i(logTag, "FillExpandableList...Begin...");
        
		List<Map<String, String>> listGroup = new ArrayList<Map<String, String>>();
        List<List<Map<String, String>>> listItem = new ArrayList<List<Map<String, String>>>();
        LinkedHashMap<String, String> category = new LinkedHashMap<String, String>();
        String group = ""; 
    	Cursor points = database.queryFlag1SickCures();
    	itemNames.clear();
        if (points != null && points.getCount() > 0 && points.moveToFirst()){
			int category_column_index = points.getColumnIndex( "cure_sick_category" );
            do {
            	group = points.getString( category_column_index );
            	category.put(group, group);
    		}while(points.moveToNext());
            points.close();
        }

    	for( Map.Entry< String, String > entry : category.entrySet() ){
			Map<String, String> curGroupMap = new HashMap<String, String>();
			group = entry.getKey();
			curGroupMap.put("group", group);
			listGroup.add(curGroupMap);

			List<Map<String, String>> children = new ArrayList<Map<String, String>>();
			ArrayList<String> subList = new ArrayList<String>();
	        points = database.querySickCuresByCategory(group);
	        if (points != null && points.getCount() > 0 && points.moveToFirst()){
				Map<String, String> curChildMap = new HashMap<String, String>();
				int point_column_index = points.getColumnIndex( "cure_sick" );
				int childIndex = 0;
	            do {
	            	String item = points.getString( point_column_index );

	            	// childIndex advances only for added cures, so the keys stay child_key0 to
	            	// child_keyN-1 and match child positions.
	            	if(hasApplicationPositions(item)){
		                subList.add(item);
		                curChildMap.put(String.format("child_key%d", childIndex++), item);	            		
		                children.add(curChildMap);
	            	}
	    		}while(points.moveToNext());
	            points.close();
	        }

			listItem.add(children);
			childNames.add(subList);
    	} 
        
		if(AppConfig.verboseLogging)
			Log.i(logTag, "FillExpandableList...End...");

		expandableAdapter = new ExpandableManualAdapter(context, listGroup, listItem);
		expandableList.setAdapter(expandableAdapter);

		if(AppConfig.verboseLogging)
			Log.i(logTag, "FillExpandableList...SetAdapterDone...");    	
	}
	
	/**
	 * Each button switches mode and then rebuilds the list and the favorite icon; all three
	 * buttons are then hidden, so these listeners only run if a button is made visible again.
	 */
	private void bindButtons() {
		detailButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				mode = 1;
				refreshList();
		        updateFavoriteIcon();
			}
		});

		reflectButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				mode = 8;//reflect
				refreshList();
		        updateFavoriteIcon();				
			}
		});

		bodyLineButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				mode = 9;
				refreshList();
		        updateFavoriteIcon();				
			}
		});
		
		reflectButton.setVisibility(View.GONE);
		bodyLineButton.setVisibility(View.GONE);
		detailButton.setVisibility(View.GONE);
	}


	/**
	 * Serves the group and child maps built by the fill*List methods; child text comes from the
	 * child_keyN entries, and taps are handled by a listener set on each child row.
	 */
	class ExpandableManualAdapter extends BaseExpandableListAdapter {
		private LayoutInflater	inflater;
		List< Map<String, String> > groups;
		List< List<Map<String, String>> > children;

		public ExpandableManualAdapter(Context context,
				List<Map<String, String>> listGroup, List<List<Map<String, String>>> listItem) {
			groups = listGroup;
			children = listItem;
			inflater = LayoutInflater.from(context);
		}

		public Object getChild(int groupPosition, int childPosition) {
			return children.get(groupPosition).get(childPosition);
		}

		public long getChildId(int groupPosition, int childPosition) {
			return childPosition;
		}

		public View getChildView(final int groupPosition, final int childPosition,
				boolean isLastChild, View convertView, ViewGroup parent) {
			if(AppConfig.verboseLogging)
				Log.i(logTag, String.format("getChildView...Gropupositon[%d]:childPosition[%d]",
					groupPosition, childPosition));

		    ChildViewHolder viewHolder = null;		    
			if (convertView == null) {
		        viewHolder = new ChildViewHolder();
		        convertView = inflater.inflate(R.layout.clom_user_manual_sub, null);
             	viewHolder.nameText = (TextView)convertView.findViewById(R.id.tvMainapplication);
		        convertView.setTag(viewHolder);
			}
			else
				viewHolder = (ChildViewHolder) convertView.getTag();

			// Matches the child_keyN entry written for this position by the fill methods.
			String key = String.format("child_key%d", childPosition);
			Map<String, String> child = (Map<String,String>) getChild(groupPosition, childPosition);
			String textDayDate = child.get(key);
			viewHolder.nameText.setText(textDayDate);

		    if(AppConfig.verboseLogging)
				Log.i(logTag, String.format("getChildView...textDayDate[%s]",
					textDayDate));

			// A new listener is set each time the row is bound, and it reads mode when the tap
			// happens.
			convertView.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if(manualPopup.attached){
						if(AppConfig.verboseLogging)
							Log.i(logTag, String.format("click return"));
						return;
					}
					
					String property = ((TextView)v.findViewById(R.id.tvMainapplication) ).getText().toString();
					String[] disease = null;
					// Application mode passes the codes of the cure's drawable positions to the
					// popup; disease stays null if the cure or its position rows are missing.
					if(mode == 1){
				        Cursor disease_properties_cursor1 = database.queryFlag1SickCure( property );
						if (disease_properties_cursor1 != null && disease_properties_cursor1.getCount() > 0 && disease_properties_cursor1.moveToFirst()){
							
	            			int sick_unit_id_column_index = disease_properties_cursor1.getColumnIndex( "unit_id" );
	            			String unitName = disease_properties_cursor1.getString(sick_unit_id_column_index); 	
	            			
	            	        Cursor sickdb = database.querySickCureVsPositionByCure(unitName);
	                        if(sickdb != null && sickdb.getCount() > 0 && sickdb.moveToFirst()){
	                        	ArrayList<String> itemNames = new ArrayList<String>();
	                            int sick_position_id_column_index = sickdb.getColumnIndex( "sick_position_id" );
	                            do {
	                                String sickPostion = sickdb.getString( sick_position_id_column_index );	
									Cursor positionCursor = database.queryPositionsByCode(sickPostion);
									if(positionCursor != null) positionCursor.close();
									if(database.hasPictureCoordinate(sickPostion)){//ignore title positions
		    							itemNames.add(sickPostion);
									}
	            				}while(sickdb.moveToNext());

	                            disease = itemNames.toArray(new String[0]);
			    				sickdb.close();
	            			}
							
							disease_properties_cursor1.close();
						}
						// The press is counted whether or not the cure row was found.
						database.countSickCurePress( property );
					}
					else if(mode == 9){//point
				    	disease = context.getResources().getStringArray( R.array.points_helps );
						database.countPositionPress(property);
					}
					else{//reflect
						database.countReflectPress(property);
						disease = context.getResources().getStringArray( R.array.reflect_helps );
					}

					// The panel's own mode is passed as the popup mode, so from these lists it is
					// 1, 8 or 9.
					manualPopup.show4(parentView, mode, property, disease);		
		        }
			});

			return convertView;		    	    
	    }

		public int getChildrenCount(int groupPosition) {
			return children.get(groupPosition).size();
		}

		public Object getGroup(int groupPosition) {
			return groups.get(groupPosition);
		}

		public int getGroupCount() {
			return groups.size();
		}

		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		public View getGroupView(int groupPosition, boolean isExpanded,
				View convertView, ViewGroup parent) {
			if(AppConfig.verboseLogging)
				Log.i(logTag, String.format("getGroupView...groupPosition[%d] begin...",
					groupPosition));
		    GroupViewHolder viewHolder = null;		    
			if (convertView == null) {
		        viewHolder = new GroupViewHolder();
		        convertView = inflater.inflate(R.layout.clom_user_manual_main, null);
		        viewHolder.groupIcon = (ImageView)convertView.findViewById(R.id.groupimage);
             	viewHolder.titleText =(TextView)convertView.findViewById(R.id.tvMainapplication);
		        convertView.setTag(viewHolder);
			}
			else
				viewHolder = (GroupViewHolder) convertView.getTag();

			if( !isExpanded ){
				viewHolder.groupIcon.setImageResource(R.drawable.expanded_no);
			}
			else{
				viewHolder.groupIcon.setImageResource(R.drawable.expanded_yes);
			}

			Map<String,String> curGroupMap = (Map<String,String>) getGroup(groupPosition);
			String group = curGroupMap.get("group");
			// Groups are numbered from 1 in front of their name.
			group = String.format("%d. %s", groupPosition + 1, group);

			viewHolder.titleText.setText(group);
   
			return convertView;	
		}

		public boolean hasStableIds() {
			return false;
		}

		/**
		 * Taps on children are handled by the click listener that getChildView sets on each row.
		 */
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return false;
		}
	    
	}

	static class  GroupViewHolder{	  
  	  TextView titleText;
  	  ImageView groupIcon;
	}
		
	static class ChildViewHolder{  
  	  TextView nameText;
	}
    
    
	/**
	 * Closes an attached popup first and returns false with the panel still shown; otherwise hides
	 * the panel if it is showing and returns true.
	 */
	public boolean handleBack() {
		if(isShowing){
			if(manualPopup.attached){
				manualPopup.release();
				return false;
			}
			hide();
		}

		return true;
	}

	/**
	 * Shows the icon only in mode 0, filled when the current cure's unit id is in the saved store;
	 * it needs refreshTitleBar to have bound favoriteIcon and show3 to have opened both stores.
	 */
	void updateFavoriteIcon() {
		if(mode == 0){
			favoriteIcon.setVisibility(View.VISIBLE);
			String unitName = database.getUnitIdBySickCure(currentKey);
			if(favoriteStore.hasSick(unitName))
	            favoriteIcon.setImageResource(R.drawable.omassage_favorite_title);
			else
	            favoriteIcon.setImageResource(R.drawable.omassage_unfavorite);
	        
		}
		else{			
			favoriteIcon.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Does not close the popup; when one is attached it only asks the popup to redo its layout
	 * later.
	 */
	public void dismissPopup() {
		if(manualPopup != null && manualPopup.attached){
			manualPopup.adjustLayoutDelayed();
		}
	}
	
	/**
	 * Both stores are opened on the first call and kept for later calls.
	 */
	public void show3(ViewGroup view, int addNewWhere, String currentKey) {
		parentView = view;
		isShowing = true;
		// The root view is added on every call, so hide must have removed it before another show3,
		// since a view that already has a parent cannot be added again.
		view.addView(rootView);
		// Both stores are open before any query below; refreshList and the title bar listeners
		// use them.
		if(database == null){
			database = new UserManualDao(context);
			database.open();
		}
		if(favoriteStore == null){
			favoriteStore = new SavedItemStore(context);
			favoriteStore.open();
		}

		mode = addNewWhere;
		this.currentKey = currentKey;
		
		// Runs before refreshList because favoriteIcon is only assigned here and titleText is
		// looked up again here, and refreshList writes to both.
		refreshTitleBar();

		refreshList();
		expandableList.setEnabled(true);
		isShowing = true;
	} 
	

	/**
	 * True when the flag-1 cure named item has at least one linked position with a picture
	 * coordinate; the loop stops at the first such position. False when the cure or its links are
	 * absent.
	 */
	boolean hasApplicationPositions(String item) {
		boolean has = false;

		Cursor disease_properties_cursor1 = database.queryFlag1SickCure( item );
		if (disease_properties_cursor1 != null && disease_properties_cursor1.moveToFirst()){

			String unitName = disease_properties_cursor1.getString(disease_properties_cursor1.getColumnIndex("unit_id"));
			
			Cursor sickVsPositionDb = database.querySickCureVsPositionByCure(unitName);
	
			if (sickVsPositionDb != null && sickVsPositionDb.getCount() > 0 && sickVsPositionDb.moveToFirst()){
				ArrayList<String> pointNameList = new ArrayList<String>();
	            int sick_position_id_column_index = sickVsPositionDb.getColumnIndex( "sick_position_id" );			
				do {
		            String sickPostion = sickVsPositionDb.getString( sick_position_id_column_index );	
					Cursor positionCursor = database.queryPositionsByCode(sickPostion);
					if(positionCursor != null) positionCursor.close();
					if(database.hasPictureCoordinate(sickPostion)){//ignore title positions
						has = true;
						break;
					}
				}while(sickVsPositionDb.moveToNext());
				sickVsPositionDb.close();
			}
			else if (sickVsPositionDb != null)
				sickVsPositionDb.close();
			disease_properties_cursor1.close();
		}

		return has;
	}
	
	
	/**
	 * Same test as hasApplicationPositions, but the cure is looked up under the given flag.
	 */
	boolean hasPositionsFor(String item, String categoryFlag) {
		boolean has = false;

		Cursor disease_properties_cursor1 = database.querySickCureByCureAndFlag( item, categoryFlag );
		if (disease_properties_cursor1 != null && disease_properties_cursor1.moveToFirst()){
	
			String unitName = disease_properties_cursor1.getString(disease_properties_cursor1.getColumnIndex("unit_id"));

			Cursor sickVsPositionDb = database.querySickCureVsPositionByCure(unitName);

			if (sickVsPositionDb != null && sickVsPositionDb.moveToFirst()){
				ArrayList<String> pointNameList = new ArrayList<String>();
	            int sick_position_id_column_index = sickVsPositionDb.getColumnIndex( "sick_position_id" );			
						
				do{
					String sickPostion = sickVsPositionDb.getString( sick_position_id_column_index );	
					if(database.hasPictureCoordinate(sickPostion)){//ignore title positions
						has = true;
						break;
					}
				} while (sickVsPositionDb.moveToNext());
				sickVsPositionDb.close();
			}

			disease_properties_cursor1.close();
		}
		return has;
	}
	
	/**
	 * closeListener must be set through setCloseListener before the panel is hidden, since it is
	 * called without a null check.
	 */
	public void hide() {

		if(isShowing){
			parentView.removeView(rootView);		
			isShowing = false;

			closeListener.onClosed();
		}
	}

    /**
     * Views are bound before the buttons, because bindButtons uses the buttons that bindViews
     * finds.
     */
    public void init() {

       bindViews();
       bindButtons();
    } 

    /**
     * Notified by hide after the panel's view has been removed from its parent.
     */
    OnManualClosedListener closeListener;
    public interface OnManualClosedListener {
        void onClosed();
    }
    
    public void setCloseListener(OnManualClosedListener whenClosed) {
        closeListener = whenClosed;        
    }
    

    private void bindViews() {
        expandableList = (ExpandableListView)rootView.findViewById(R.id.expandableListView);	
        // Expanding a group collapses the others, so at most one group is open.
        expandableList.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
			public void onGroupExpand(int groupPosition) {
				for( int i=0; i < expandableList.getCount(); i ++ ){ 
					if( groupPosition != i )
						expandableList.collapseGroup(i);
				}
			}	    	
        });
		// Hidden until a grouped mode makes it visible in refreshList.
		expandableList.setVisibility(View.INVISIBLE);    	

		ImageView cancelView = (ImageView) rootView.findViewById(R.id.action_cancel);

        itemList = (ListView) rootView.findViewById(R.id.ListView);
        detailButton = (Button) rootView.findViewById(R.id.btnapplicationDetail);
        bodyLineButton = (Button) rootView.findViewById(R.id.btnBodyLine);
        reflectButton = (Button) rootView.findViewById(R.id.btnREFLECT_LIST);
        // refreshTitleBar looks up tvTitle again through the activity and replaces this reference.
        titleText = (TextView) rootView.findViewById(R.id.tvTitle);
    }

    /**
     * Holds one row's time period, frequency, strength and pulse width as text from the position
     * link table; refreshList writes the private fields directly, which nesting allows.
     */
    public class PulseSettings {
    	private String timePeriod, frequency, strength, pulseWidth;
    }


    private void showToast(String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

	/**
	 * Requires context to be a Home activity. While the popup is attached, the popup sets up the
	 * action bar, and nothing here is rebound, including the favorite icon and title.
	 */
	public void refreshTitleBar() {
		Home home = (Home)context;
		home.hideButtonsForMode();
		if(manualPopup != null && manualPopup.attached){
			manualPopup.setupActionBar();
			return;
		}

		actionBar = home.getActionBar();    
		actionBar.setDisplayOptions(0, -1);//clear every display option
		actionBar.setTitle("");
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayHomeAsUpEnabled(false);
    	actionBar.setDisplayUseLogoEnabled(false); 
		actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setHomeButtonEnabled(false);
		LayoutInflater inflator = (LayoutInflater)context
		    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// A fresh custom title view is inflated and installed on each call; the icon, title and
		// close views are then looked up through the activity.
		View v = inflator.inflate(R.layout.user_manual_title, null, false);
		ActionBar.LayoutParams mParams = new ActionBar.LayoutParams(
		    ViewGroup.LayoutParams.MATCH_PARENT,
		    ViewGroup.LayoutParams.MATCH_PARENT);
		
		actionBar.setCustomView(v, mParams); 
		actionBar.show(); 

		favoriteIcon = (ImageView) home.findViewById(R.id.ivFavorite_user_manual);
		titleText = (TextView)home.findViewById(R.id.tvTitle);
		closeButton = (ImageView)home.findViewById(R.id.action_cancel);
    	if(showFavorite)
        	updateFavoriteIcon();
    	else
    		favoriteIcon.setVisibility(View.INVISIBLE);
    		
        titleText.setText(currentKey);
  
        ColorDrawable colorDrawable = new ColorDrawable();
    	// Opaque near-white background for the action bar.
    	colorDrawable.setColor(0xfffefefe);
		actionBar.setBackgroundDrawable(colorDrawable);

		favoriteIcon.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Toggles the current cure's saved state; if removal reports failure, the icon and
				// toast are left as they were.
				String unitName = database.getUnitIdBySickCure(currentKey);
				if(favoriteStore.hasSick(unitName)){					
					if(favoriteStore.removeSick(unitName)){                    
	    				favoriteIcon.setImageResource(R.drawable.omassage_unfavorite);
	    				showToast(context.getString(R.string.DelToapplicationList));
					}
					else
						return;
				}
				else{
					favoriteStore.insertSick(unitName);
	    			favoriteIcon.setImageResource(R.drawable.omassage_favorite_title);
	    			showToast(context.getString(R.string.AddToapplicationList));
				}
			}
		});

		
		// Hides the panel, which also notifies closeListener.
		closeButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				hide();
			}
		});
	}

}
