/*
 * Stores a numeric language choice in private shared preferences and applies it by replacing the
 * locale in a Resources configuration. Keys are 0 for the system default, 1 to 4 for English,
 * Chinese, Taiwan and Korean, and 6 for Japanese; 5 is not used. The one-argument constructor
 * shows a single-choice dialog, then a confirmation dialog that saves the key, applies it,
 * finishes the hosting Home activity and relaunches it once that activity reports it is destroyed.
 * The two-argument constructor only reapplies the saved key, and the static getters derive locale
 * strings from it without changing anything.
 */
package com.syvimex.OHA.utility;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.util.Log;

import com.oha.happydoit.R;
import com.syvimex.home.Home;

import java.util.Locale;

public class LanguageManager {
	private Resources resources;
	private Context context;
	private SharedPreferences prefs;
	private SharedPreferences.Editor prefsEditor;
	private AlertDialog languageDialog;
	private int selectedLangKey = 0;

	/**
	 * Builds a language-country tag from the saved key, e.g. key 2 gives zh-CN and key 1 gives
	 * en-US; keys 0, 5 or unknown use the current configuration locale.
	 */
	public static String getLocaleTag(Context context) {
		SharedPreferences prefs = context.getSharedPreferences("TENS_Lang", Context.MODE_PRIVATE);
		int lang = prefs.getInt("TENS_LangKey", 0);
		String cName; String lName;
		switch (lang) {
			case 1: cName = Locale.US.getCountry(); lName = Locale.US.getLanguage(); break;		// English
			case 2: cName = Locale.CHINA.getCountry(); lName = Locale.CHINA.getLanguage(); break;		// Chinese
			case 3: cName = Locale.TAIWAN.getCountry(); lName = Locale.TAIWAN.getLanguage(); break;		// Taiwan
			case 4: cName = Locale.KOREA.getCountry(); lName = Locale.KOREA.getLanguage(); break;		// Korean
			case 6: cName = Locale.JAPAN.getCountry(); lName = Locale.JAPAN.getLanguage(); break;		// Japanese
			default: cName = context.getResources().getConfiguration().locale.getCountry(); lName = context.getResources().getConfiguration().locale.getLanguage(); break;
		}

		return  lName + "-" + cName;
	}

	/**
	 * Same key mapping as getLocaleTag but returns only the country, so key 1 gives US even though
	 * applyLocale sets an English locale with no country.
	 */
	public static String getCountryCode(Context context) {
		SharedPreferences prefs = context.getSharedPreferences("TENS_Lang", Context.MODE_PRIVATE);
		int lang = prefs.getInt("TENS_LangKey", 0);
		Locale loc;
		switch (lang) {
		case 1: loc = Locale.US; break;		// English
		case 2: loc = Locale.CHINA; break;		// Chinese
		case 3: loc = Locale.TAIWAN; break;		// Taiwan
		case 4: loc = Locale.KOREA; break;		// Korean
		case 6: loc = Locale.JAPAN; break;		// Japanese
		default: loc = context.getResources().getConfiguration().locale; break;
		}

		return loc.getCountry();
	}

	// Primary constructor: show the language selection dialog
	public LanguageManager(Context ctx) {
		this.context = ctx;
		this.prefs = ctx.getSharedPreferences("TENS_Lang", Context.MODE_PRIVATE);
		this.prefsEditor = prefs.edit();
		this.resources = ctx.getResources();
		showLanguageDialog(ctx);
	}

	// Secondary constructor: just apply the previously saved language
	public LanguageManager(Context ctx, boolean applySaved) {
		this.context = ctx;
		this.prefs = ctx.getSharedPreferences("TENS_Lang", Context.MODE_PRIVATE);
		this.prefsEditor = prefs.edit();
		this.resources = ctx.getResources();
		applySavedLocale();
	}

	// Static method to apply language to any resources object
	public static void applyLocale(Resources resources, int langKey) {
		Configuration config = resources.getConfiguration();
		DisplayMetrics dm = resources.getDisplayMetrics();

		Locale newLocale;
		switch (langKey) {
			case 0: newLocale = Locale.getDefault(); break; // System default
			case 1: newLocale = Locale.ENGLISH; break;      // English
			case 2: newLocale = Locale.CHINA; break;        // Chinese
			case 3: newLocale = Locale.TAIWAN; break;       // Taiwan
			case 4: newLocale = Locale.KOREA; break;        // Korean
			case 6: newLocale = Locale.JAPAN; break;        // Japanese
			default: newLocale = config.locale; break;      // Unknown key: keep current locale
		}

		config.locale = newLocale;
		resources.updateConfiguration(config, dm);
	}

	private void showLanguageDialog(Context context) {
		String[] languages = resources.getStringArray(R.array.Language_array);
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
		dialogBuilder.setTitle(context.getString(R.string.change_language));
		// The checked row comes from the saved key through toDialogIndex, so the string array's
		// rows must follow this mapping's order.
		dialogBuilder.setSingleChoiceItems(languages, toDialogIndex(getSavedLangKey()), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				int langKey;
				switch (which) {
					case 0: langKey = 1; break;
					case 1: langKey = 2; break;
					case 2: langKey = 3; break;
					case 3: langKey = 4; break;
					case 4: langKey = 6; break;
					// Row 5 and any higher index map to key 0.
					default: langKey = 0; break;
				}
				selectedLangKey = langKey;
				// The key is only held in selectedLangKey here; nothing is saved until the restart
				// dialog is confirmed.
				showRestartDialog();
				languageDialog.dismiss();
			}
		});

		languageDialog = dialogBuilder.create();
		languageDialog.show();
	}

	// Maps internal language key to dialog radio button position
	private int toDialogIndex(int langKey) {
		switch (langKey) {
			case 0: return 5; // System default
			case 1: return 0; // English
			case 2: return 1; // Chinese
			case 3: return 2; // Taiwan
			case 4: return 3; // Korean
			case 6: return 4; // Japanese
			// An unknown saved key, such as 5, checks the English row.
			default: return 0;
		}
	}

	/**
	 * Confirming saves and applies selectedLangKey, finishes the Home activity and relaunches it
	 * from a background thread; Back leaves the saved key and locale unchanged.
	 */
	private void showRestartDialog() {
		AlertDialog alertDialog = new AlertDialog.Builder(context)
				.setCancelable(false)
				.setIcon(R.drawable.error)
				.setTitle(context.getString(R.string.LangSetTitle))
				.setMessage(context.getString(R.string.LangSetMsg))
				.setPositiveButton(context.getString(R.string.yesMsg), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Save the selected language
						saveLangKey(selectedLangKey);

						// Apply the new locale using the helper method
						applySavedLocale();
						applyLocale(resources, selectedLangKey);

						// Restart the app
						((Home) context).getIntent();
						((Home) context).finish();

						Thread thread = new Thread(new Runnable() {
							@Override
							public void run() {
								int timeoutCount = 0;
								// Polls every 100 ms, at most 50 times, for Home to set destroyed,
								// then starts its intent whether or not that happened.
								while (!((Home) context).destroyed && timeoutCount < 50) { // up to 5 seconds
									try { Thread.sleep(100); } catch (Exception e) { e.printStackTrace(); }
									timeoutCount++;
									Log.d("TEST", "CLOSE APP : " + timeoutCount);
								}
								// Reuses the finished activity's own intent, so the relaunch opens
								// the same screen with the same extras.
								final Intent intent = ((Home) context).getIntent();
								context.startActivity(intent);
							}
						});
						thread.start();
					}

				})
				.setNegativeButton(context.getString(R.string.backMsg), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Do nothing
					}
				}).create();
		alertDialog.show();
	}


	// === Managing saved language in SharedPreferences ===
	public int getSavedLangKey() {
		return prefs.getInt("TENS_LangKey", 0);
	}

	public void saveLangKey(int langKey) {
		prefsEditor.putInt("TENS_LangKey", langKey);
		// commit writes synchronously, so the key is stored before the activity is finished and
		// relaunched.
		prefsEditor.commit();
	}

	/**
	 * Apply the previously saved locale
	 */
	public void applySavedLocale() {
		int savedLangKey = getSavedLangKey();
		applyLocale(resources, savedLangKey);
	}
}
