/*
 * Starts Home under Robolectric against a local web server and checks which user manual database
 * the DAO picks and opens for the language key stored under TENS_LangKey. A server on a free port
 * is started before each test and pointed to through OhaOptions; after each test every started
 * Home is destroyed first, then the server is stopped.
 */
package com.syvimex.usermanual;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.syvimex.home.Home;
import com.syvimex.home.StartedHomes;
import com.syvimex.oha_api.API.OhaOptions;
import com.syvimex.stub.LocalWebServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * On first start the manual page (made by Home.initUserManual) copies the database of the app's
 * language from assets/db to the place the DAO opens it.
 */
@RunWith(RobolectricTestRunner.class)
public class ManualFirstStartTest {

	/**
	 * Each test gets a fresh server, assigned in startServer before the test body runs.
	 */
	private LocalWebServer server;

	@Before
	public void startServer() throws Exception {
		server = new LocalWebServer(LocalWebServer.defaultFolder(), 0);
		OhaOptions.useLocalServer = true;
		OhaOptions.baseUrl = server.getBaseUrl();
	}

	@After
	public void stopServer() {
		StartedHomes.destroyAll();
		// useLocalServer stays on: Home's worker threads that outlive the test then meet a closed
		// loopback port, never an outside address
		server.stop();
	}

	/**
	 * commit writes the key synchronously, so it is stored before newInstance builds a fragment
	 * that reads the language.
	 */
	private fra_user_manual_main startWithLanguage(Home home, int langKey) {
		home.getSharedPreferences("TENS_Lang", Context.MODE_PRIVATE).edit().putInt("TENS_LangKey", langKey).commit();
		return fra_user_manual_main.newInstance(home, null);
	}

	@Test
	public void firstStartCopiesTheLanguagesDatabaseWhereItIsOpened() {
		Context app = RuntimeEnvironment.getApplication();
		// The database must be absent at first; otherwise its presence later would not show that
		// first start copied it.
		assertTrue(!app.getDatabasePath("UserManual_cht.db").exists());
		// Key 3 is stored before Home starts, so the page made on first start picks
		// UserManual_cht.db.
		app.getSharedPreferences("TENS_Lang", Context.MODE_PRIVATE).edit().putInt("TENS_LangKey", 3).commit();
		Home home = StartedHomes.start();
		fra_user_manual_main manual = home.userManualFragment;
		assertEquals("UserManual_cht.db", UserManualDao.dbName);
		assertTrue(home.getDatabasePath("UserManual_cht.db").exists());
		assertEquals(5, manual.userManualDao.getVersion());
		assertTrue(manual.userManualDao.hasSickCure("頭痛"));
		assertTrue(manual.isCureAvailable("頭痛"));
	}

	@Test
	public void languageSettingPicksTheDatabase() {
		Home home = StartedHomes.start();
		int[] keys = { 1, 2, 4, 6 };
		String[] names = { "en", "chs", "kr", "ja" };
		String[] cures = { "Headache", "头痛", "두통", "頭痛" };
		// Keys and names pair by index: 1→en, 2→chs, 4→kr, 6→ja. Each pass builds a new fragment
		// and closes its DAO before the next language is tried.
		for (int i = 0; i < keys.length; i++) {
			fra_user_manual_main manual = startWithLanguage(home, keys[i]);
			assertEquals("UserManual_" + names[i] + ".db", UserManualDao.dbName);
			assertTrue(names[i], manual.userManualDao.hasSickCure(cures[i]));
			manual.userManualDao.close();
		}
	}
}
