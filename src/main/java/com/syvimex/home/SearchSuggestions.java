/*
 * Builds search suggestions for a key in three steps. First come two web-search entries, ordered
 * by a China check. Next, when the Home activity's user-manual fragment and its DAO exist, come
 * database rows whose text contains the key case-insensitively, then matching search-history
 * entries. Both methods clear and refill the shared suggestions list, and the context must be a
 * Home, since every database access casts it. collectSuggestions also searches reflect regions and
 * can leave out the web entries, while only getSuggestions keeps resultCount.
 */
package com.syvimex.home;

import android.content.Context;
import android.database.Cursor;

import com.oha.happydoit.R;
import com.syvimex.OHA.utility.LanguageManager;
import com.syvimex.oha_api.bluetooth.AppPreferences;

import java.util.ArrayList;
import java.util.Locale;

public class SearchSuggestions {

	/**
	 * Public and reused across calls; any caller holding this list sees it cleared and refilled by
	 * the next call.
	 */
	public ArrayList<String> suggestions;
	/**
	 * Counts the two web entries plus added cures and positions, but not history matches: with two
	 * cure matches and three history matches the list holds 7 entries and resultCount is 4.
	 */
	public int resultCount = 0;
	
	Context context;
	
	public SearchSuggestions(Context context) {
		
		suggestions = new ArrayList<String>();
		this.context = context;
	}
	
	public ArrayList<String> getSuggestions(String key, boolean isCure)
	{
		suggestions.clear();
		
		resultCount = 0;
		// Google comes first unless the configuration locale equals Locale.CHINA or
		// AppPreferences.inChina is set, in which case Baidu leads.
		if(!context.getResources().getConfiguration().locale.equals(Locale.CHINA) && !AppPreferences.inChina) {            
            
            suggestions.add(context.getString(R.string.google_search));
            suggestions.add(context.getString(R.string.baidu_search));
        }
        else {            
            suggestions.add(context.getString(R.string.baidu_search));
            suggestions.add(context.getString(R.string.google_search));
        }

		resultCount += 2;

		// Without the fragment or its DAO only the two web entries come back, and the search
		// history is skipped too.
		if(((Home) context).userManualFragment == null)
		{
			return suggestions;
		}

		if(((Home) context).userManualFragment.userManualDao == null)
		{
			return suggestions;
		}

		((Home) context).userManualFragment.openDatabase();

		// Only cure searches read the cure and position tables; otherwise the search goes straight
		// to history.
		if(isCure)
		{
			Cursor cCureList = ((Home) context).userManualFragment.userManualDao.queryFlag1SickCures();
			if (cCureList != null) {
				if (cCureList.getCount() > 0) {

					if (cCureList.moveToFirst()) {
						do {

							String cureItem = cCureList.getString(cCureList.getColumnIndex("cure_sick"));
							// Substring match on lower-cased text; an empty key matches every row,
							// since indexOf("") is 0.
							if(cureItem.toLowerCase().indexOf(key.toLowerCase()) > -1)
							{
								if (((Home) context).userManualFragment.isCureAvailable(cureItem))
								{
									// Cures are added once each and only when isCureAvailable
									// accepts them, whereas positions and history entries have no
									// duplicate check, so the same text can appear twice.
									if(suggestions.indexOf(cureItem) == -1)
									{
										suggestions.add(cureItem);
										resultCount++;
									}
								}
							}

						} while (cCureList.moveToNext());
						cCureList.close();
					}
				}
			}

			Cursor cPositionList = ((Home) context).userManualFragment.userManualDao.queryAllPositions();
			if (cPositionList != null) {
				if (cPositionList.getCount() > 0) {

					if (cPositionList.moveToFirst()) {
						do {

							String positionItem = cPositionList.getString(cPositionList.getColumnIndex("position_name"));

							if(positionItem.toLowerCase().indexOf(key.toLowerCase()) != -1)
							{
								String sCureSick = cPositionList.getString(cPositionList.getColumnIndex("international_code"));
								((Home) context).userManualFragment.userManualDao.queryPositionsByCode(sCureSick);

								// A matching position is listed only when its international_code
								// has a picture coordinate.
								if(((Home) context).userManualFragment.userManualDao.hasPictureCoordinate(sCureSick))
								{
									suggestions.add(positionItem);
									resultCount++;
								}
							}

						} while (cPositionList.moveToNext());

						cPositionList.close();
					}
				}
			}
		}
		
		
		// History rows keep the order of querySearchTextDesc and are appended after all database
		// matches.
		Cursor cSearchList = ((Home) context).userManualFragment.searchHistory.querySearchTextDesc();
		if (cSearchList != null) {
			if (cSearchList.getCount() > 0) {

				if (cSearchList.moveToFirst()) {
					do {

						String searchText = cSearchList.getString(cSearchList.getColumnIndex("SearchText"));						
						if(searchText.toLowerCase().indexOf(key.toLowerCase()) != -1)
						{
							suggestions.add(searchText);
						}

					} while (cSearchList.moveToNext());

					cSearchList.close();
				}
			}
		}
		
		return suggestions;
	}

    /**
     * Same as collectSuggestions with the web entries included.
     */
    public Object[] getSuggestionArray(String key, boolean isCure){
        return collectSuggestions(key, isCure, false);
    }

    public Object[] collectSuggestions(String key, boolean isCure, boolean excludeWeb){
        suggestions.clear();

        if(!excludeWeb) {
            // Compares the country code from LanguageManager with "CN", unlike getSuggestions,
            // which checks the configuration locale.
            if (!LanguageManager.getCountryCode(context).equals(Locale.CHINA.getCountry()) && !AppPreferences.inChina) {
                suggestions.add(context.getString(R.string.google_search));
                suggestions.add(context.getString(R.string.baidu_search));
            } else {
                suggestions.add(context.getString(R.string.baidu_search));
                suggestions.add(context.getString(R.string.google_search));
            }
        }

        // With no fragment or DAO, the array holds only the web entries, or nothing when
        // excludeWeb is true.
        if(((Home) context).userManualFragment == null)
        {
            return suggestions.toArray();
        }

        if(((Home) context).userManualFragment.userManualDao == null)
        {
            return suggestions.toArray();
        }

        ((Home) context).userManualFragment.openDatabase();

        if(isCure)
        {
            Cursor cCureList = ((Home) context).userManualFragment.userManualDao.queryFlag1SickCures();
            if (cCureList != null) {
                if (cCureList.getCount() > 0) {

                    if (cCureList.moveToFirst()) {
                        do {

                            String cureItem = cCureList.getString(cCureList.getColumnIndex("cure_sick"));
                            if(cureItem.toLowerCase().indexOf(key.toLowerCase()) > -1)
                            {
                                if (((Home) context).userManualFragment.isCureAvailable(cureItem))
                                {
                                    if(suggestions.indexOf(cureItem) == -1)
                                    {
                                        suggestions.add(cureItem);
                                    }
                                }
                            }

                        } while (cCureList.moveToNext());
                        cCureList.close();
                    }
                }
            }

            Cursor cPositionList = ((Home) context).userManualFragment.userManualDao.queryAllPositions();
            if (cPositionList != null) {
                if (cPositionList.getCount() > 0) {

                    if (cPositionList.moveToFirst()) {
                        do {

                            String positionItem = cPositionList.getString(cPositionList.getColumnIndex("position_name"));

                            if(positionItem.toLowerCase().indexOf(key.toLowerCase()) != -1)
                            {
                                String sCureSick = cPositionList.getString(cPositionList.getColumnIndex("international_code"));
                                ((Home) context).userManualFragment.userManualDao.queryPositionsByCode(sCureSick);

                                if(((Home) context).userManualFragment.userManualDao.hasPictureCoordinate(sCureSick))
                                {
                                    suggestions.add(positionItem);
                                }
                            }

                        } while (cPositionList.moveToNext());

                        cPositionList.close();
                    }
                }
            }

            // Reflect regions matching the key are added only here; getSuggestions has no such
            // step.
            Cursor cReflectList = ((Home) context).userManualFragment.userManualDao.queryAllReflects();
            if (cReflectList != null) {
                if (cReflectList.getCount() > 0) {

                    if (cReflectList.moveToFirst()) {
                        do {

                            String reflectItem = cReflectList.getString(cReflectList.getColumnIndex("reflect_region"));

                            if(reflectItem.toLowerCase().indexOf(key.toLowerCase()) != -1)
                            {
                                suggestions.add(reflectItem);
                            }

                        } while (cReflectList.moveToNext());

                        cReflectList.close();
                    }
                }
            }
        }


        Cursor cSearchList = ((Home) context).userManualFragment.searchHistory.querySearchTextDesc();
        if (cSearchList != null) {
            if (cSearchList.getCount() > 0) {

                if (cSearchList.moveToFirst()) {
                    do {

                        String searchText = cSearchList.getString(cSearchList.getColumnIndex("SearchText"));
                        if(searchText.toLowerCase().indexOf(key.toLowerCase()) != -1)
                        {
                            suggestions.add(searchText);
                        }

                    } while (cSearchList.moveToNext());

                    cSearchList.close();
                }
            }
        }

        // toArray returns a new array, so unlike the list from getSuggestions it is not changed by
        // later calls.
        return suggestions.toArray();
    }
}
