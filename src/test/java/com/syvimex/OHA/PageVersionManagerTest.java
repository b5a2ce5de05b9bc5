/*
 * Tests PageVersionManager on the folders of one page, OhaPage_3 under the files folder. Each kept
 * UI is a folder such as Prev_<date>, Prev_old, Prev_default or New. Each holds a _dateInfo JSON
 * with Version, Date, Lock and Url. writeUi forges these folders so a test can build a history.
 * listUiInfos and describeUiList read it back, keyed by oldVersion, the Date value.
 */
package com.syvimex.OHA;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.syvimex.oha_api.API.ItemRecord;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class PageVersionManagerTest {

	private Context context;
	private PageVersionManager verMgr;
	private ItemRecord page;
	private File pageDir;

	@Before
	public void setUp() {
		context = RuntimeEnvironment.getApplication();
		verMgr = new PageVersionManager(context);
		// index 3 gives the folder name and the callback key "3"; title carries the version ("1.0"
		// in the asserts below); path is the config URL.
		page = new ItemRecord();
		page.index = 3;
		page.checksum = "oPower";
		page.title = "1.0";
		page.path = "http://www.vendor.example/OHA/OHA_API/oPower/Config.html";
		pageDir = new File(context.getFilesDir(), "OhaPage_3");
	}

	private void writeUi(String dirName, String version, String date, boolean lock, String url) throws Exception {
		File dir = new File(pageDir, dirName);
		dir.mkdirs();
		JSONObject json = new JSONObject();
		json.put("Version", version);
		json.put("Date", date);
		json.put("Lock", lock);
		json.put("Url", url);
		FileOutputStream out = new FileOutputStream(new File(dir, "_dateInfo"));
		// getBytes() uses the platform charset; the values written are plain ASCII.
		out.write(json.toString().getBytes());
		out.close();
	}

	private ArrayList<String> dates() {
		ArrayList<String> keys = new ArrayList<>();
		for (VersionInfo info : verMgr.listUiInfos(page)) keys.add(info.oldVersion);
		return keys;
	}

	@Test
	public void previousUisAreListedNewestFirstThenOldThenDefault() throws Exception {
		// The current UI gets the key "default", as the next assert shows.
		verMgr.createUiJson(page, Boolean.TRUE);
		assertEquals("default", verMgr.getUiInfo(page).oldVersion);
		writeUi("Prev_201503131050", "0.8", "201503131050", false, "u1");
		writeUi("Prev_old", "unknown", "old", false, "u0");
		writeUi("Prev_201503131150", "0.9", "201503131150", true, "u2");
		writeUi("Prev_default", "0.1", "default", false, "u3");

		// Dated keys come newest first (…1150 before …1050), then old, then default.
		// describeUiList joins key:version:lock, with lock as Y or N, using commas.
		assertEquals("[201503131150, 201503131050, old, default]", dates().toString());
		assertEquals("201503131150:0.9:Y,201503131050:0.8:N,old:unknown:N,default:0.1:N",
				verMgr.describeUiList(page));
	}

	@Test
	public void lockedUiIsKeptAndUnlockedUiRemoved() throws Exception {
		writeUi("Prev_201503131050", "0.8", "201503131050", false, "u1");
		verMgr.setUiLock(page, "201503131050", true);
		assertTrue(verMgr.isUiLocked(page, "201503131050"));
		// A locked UI is not removed: false comes back and the folder stays. After unlocking, true
		// comes back and the folder is gone.
		assertFalse(verMgr.removeUi(page, "201503131050"));
		assertTrue(new File(pageDir, "Prev_201503131050").isDirectory());

		verMgr.setUiLock(page, "201503131050", false);
		assertTrue(verMgr.removeUi(page, "201503131050"));
		assertFalse(new File(pageDir, "Prev_201503131050").exists());

		try {
			// The key is neither a 12-digit date, "old" nor "default", and as a folder name it
			// would point into another page's folder, so it must throw.
			verMgr.removeUi(page, "../OhaPage_4");
			fail("a key that is not a date, old or default must be refused");
		} catch (Exception expected) {
		}
	}

	@Test
	public void switchingUiMovesCurrentAsideAndHandsItsUrlToTheCallback() throws Exception {
		final String[] stored = new String[2];
		verMgr.setCallback(new ValueStore() {
			@Override
			public void putValue(int name, String value) {
				stored[0] = String.valueOf(name);
				stored[1] = value;
			}

			@Override
			public String lookup(int name) {
				return null;
			}
		});
		verMgr.createUiJson(page, Boolean.TRUE);
		writeUi("Prev_201503131150", "0.9", "201503131150", false, "http://older/Config.html");

		// Afterwards the Prev UI is current (0.9), and the former current is kept under "default"
		// with 1.0. The callback gets the page index and page.path, not the Prev UI's Url.
		verMgr.setUiVersion2(page, "201503131150");

		VersionInfo current = verMgr.getUiInfo(page);
		assertEquals("201503131150", current.oldVersion);
		assertEquals("0.9", current.version);
		assertEquals("1.0", verMgr.getUiInfoByDate(page, "default").version);
		assertEquals("3", stored[0]);
		assertEquals(page.path, stored[1]);
	}

	@Test
	public void switchingToAMissingUiKeepsTheCurrentOne() throws Exception {
		verMgr.createUiJson(page, Boolean.TRUE);
		try {
			// No Prev_201503131150 exists, so the call throws and nothing moves: current stays
			// "default" and no previous UI appears.
			verMgr.setUiVersion2(page, "201503131150");
			fail("a UI that is not there must be refused");
		} catch (Exception expected) {
		}
		assertEquals("default", verMgr.getUiInfo(page).oldVersion);
		assertEquals(0, verMgr.listUiInfos(page).size());
	}

	@Test
	public void newUiKeepsThreePreviousUisPlusLockedOnes() throws Exception {
		// The plain "Prev" folder, one locked oldest UI and three unlocked ones, before a new UI
		// is made.
		writeUi("Prev", "0.5", "x", false, "u");
		writeUi("Prev_201501010000", "0.1", "201501010000", true, "u");
		writeUi("Prev_201502010000", "0.2", "201502010000", false, "u");
		writeUi("Prev_201503010000", "0.3", "201503010000", false, "u");
		writeUi("Prev_201504010000", "0.4", "201504010000", false, "u");

		// Writes New/_dateInfo with page.title as Version and a 12-digit Date, and prunes the Prev
		// folders.
		verMgr.createUi(page);

		JSONObject json = new JSONObject(new String(java.nio.file.Files.readAllBytes(
				new File(pageDir, "New/_dateInfo").toPath())));
		assertEquals("1.0", json.getString("Version"));
		assertTrue(json.getString("Date").matches("[0-9]{12}"));
		// the plain Prev folder became Prev_old; past the newest three, Prev_old is removed and the
		// locked UI is kept
		assertEquals("[201504010000, 201503010000, 201502010000, 201501010000]", dates().toString());
	}

	@Test
	public void pageWithoutUiFolderHasNoVersions() {
		// No OhaPage_3 folder has been made here: the list is empty and the description "".
		assertEquals(0, verMgr.listUiInfos(page).size());
		assertEquals("", verMgr.describeUiList(page));
	}
}
