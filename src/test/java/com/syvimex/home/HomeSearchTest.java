package com.syvimex.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.oha.happydoit.R;
import com.syvimex.oha_api.API.OhaOptions;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HomeSearchTest extends HomeTestBase {

	void submit(String text) {
		home.searchView.setQuery(text, true);
		pump(300);
	}

	static void loadedUrls(View view, List<String> urls) {
		if (view instanceof WebView) {
			String url = shadowOf((WebView) view).getLastLoadedUrl();
			if (url != null) urls.add(url);
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				loadedUrls(((ViewGroup) view).getChildAt(i), urls);
			}
		}
	}

	List<String> manualUrls() {
		List<String> urls = new ArrayList<>();
		loadedUrls(home.userManualFragment.getView(), urls);
		return urls;
	}

	@Test
	public void submittedAddressOrWordsOpenInTheManualPage() {
		startHome();
		home.viewPager.setCurrentItem(0);
		pump(300);

		submit("www.example.com");
		assertEquals(1, home.viewPager.getCurrentItem());
		assertTrue(manualUrls().toString(), manualUrls().contains("http://www.example.com"));
		assertEquals("", home.searchView.getQuery().toString());

		// outside China words go to Google (the IP lookup may not have answered yet)
		com.syvimex.oha_api.bluetooth.AppPreferences.inChina = false;
		submit("neck pain");
		assertTrue(manualUrls().toString(),
				manualUrls().contains("https://www.google.com/search?oe=UTF-8&ie=UTF-8&q=neck%20pain"));
	}

	@Test
	public void hiddenCommandsAreTakenBeforeAnySearch() {
		startHome();
		boolean verbose = AppConfig.verboseLogging;
		boolean release = AppConfig.isDebug;
		try {
			TextView testMode = home.findViewById(R.id.tvTestMode);
			submit("@oha_url_test");
			assertTrue(SettingsStore.testUrlApp);
			assertEquals(View.VISIBLE, testMode.getVisibility());
			submit("@oha_url_test");
			assertTrue(!SettingsStore.testUrlApp);
			assertTrue(testMode.getVisibility() != View.VISIBLE);
		} finally {
			AppConfig.verboseLogging = verbose;
			AppConfig.isDebug = release;
			OhaOptions.offlineMode = false;
		}

		// "@R…", "@X…", "@L…" only keep their tag for the pages
		submit("@R5");
		assertEquals("R5", OhaOptions.commandTag);
		assertEquals("R5", home.homeManager.pageProvider.commandTag);

		// "@ohait_<ms>" sets the plug-in service poll interval and shows it in seconds
		submit("@ohait_1500");
		assertEquals(1500, ProViewPluginService.pollIntervalMs);
		assertEquals("1sec", home.searchView.getQuery().toString());

		// "@adm:<cmd>" fetches adm_<cmd>.js from the server; it is refused when no device of its
		// model is plugged in, or when the server has no such command
		submit("@adm:burn");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(home.getString(R.string.AdminModelNameErr), shadowOf(dialog).getMessage().toString());

		submit("@adm:nothing_here");
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(home.getString(R.string.AdminNull), shadowOf(dialog).getMessage().toString());
		// none of the commands became a web search
		assertEquals("[file:///android_asset/html/home_page/index.html]", manualUrls().toString());
	}
}
