/*
 * Copies each language database from assets/db to the path the app's databases live under, then
 * opens it through UserManualDao. Tests check the version, the rows each panel mode needs, the
 * links from a cure to its points and reflex regions, the lookups that tell search words apart,
 * and that counted presses reorder lists. setUp opens a fresh English copy before every test and
 * tearDown closes it. A test that switches language must therefore end with dao open again.
 */
package com.syvimex.usermanual;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The manual's queries, run on the databases that ship in assets/db.
 */
@RunWith(RobolectricTestRunner.class)
public class UserManualDaoTest {

	/**
	 * Opened in setUp and closed in tearDown. The first test reassigns it once per language.
	 */
	private UserManualDao dao;

	/** Puts the shipped asset where SQLiteOpenHelper opens it and opens it through the DAO. */
	private UserManualDao openShipped(String lang) throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// dbName is static. It picks the file the next UserManualDao opens and stays set for later
		// tests, so it is assigned before the DAO is built.
		UserManualDao.dbName = "UserManual_" + lang + ".db";
		File target = context.getDatabasePath(UserManualDao.dbName);
		// The databases folder may not exist yet in a fresh Robolectric application.
		target.getParentFile().mkdirs();
		InputStream is = context.getAssets().open("db/" + UserManualDao.dbName);
		OutputStream os = new FileOutputStream(target);
		byte[] buffer = new byte[4096];
		int length;
		// Copies 4096 bytes at a time until read returns -1. FileOutputStream truncates the
		// target, so every open starts from the shipped content, and press counts from one test
		// never reach the next.
		while ((length = is.read(buffer)) > 0) {
			os.write(buffer, 0, length);
		}
		is.close();
		os.close();
		return new UserManualDao(context).open();
	}

	/**
	 * Reads the named column from the cursor's current position to the end, then closes the
	 * cursor. A fresh cursor therefore yields every row in query order.
	 */
	private static List<String> column(Cursor cursor, String name) {
		List<String> values = new ArrayList<String>();
		while (cursor.moveToNext()) {
			values.add(cursor.getString(cursor.getColumnIndex(name)));
		}
		cursor.close();
		return values;
	}

	/** A cure is listed when one of its linked points has a picture coordinate (UserManualPanel's rule). */
	private boolean hasDrawablePoint(String unitId) {
		// Returns true at the first linked point code with a coordinate. It returns false when the
		// cure has no linked points at all.
		for (String code : column(dao.querySickCureVsPositionByCure(unitId), "sick_position_id")) {
			if (dao.hasPictureCoordinate(code)) {
				return true;
			}
		}
		return false;
	}

	@Before
	public void setUp() throws Exception {
		dao = openShipped("en");
	}

	@After
	public void tearDown() {
		dao.close();
	}

	@Test
	public void everyShippedLanguageOpensAtVersion5WithContent() throws Exception {
		// Closes setUp's DAO before the loop, because each pass opens and closes its own.
		dao.close();
		for (String lang : new String[] { "chs", "cht", "en", "kr", "ja" }) {
			dao = openShipped(lang);
			// The language code is the assertion message, so a failure names the database.
			assertEquals(lang, 5, dao.getVersion());
			assertFalse(lang, dao.needsUpgrade());
			Cursor cursor = dao.queryAllPositions();
			assertTrue(lang, cursor.getCount() > 0);
			cursor.close();
			dao.close();
		}
		// Reopens English so that tearDown has an open DAO to close.
		dao = openShipped("en");
	}

	@Test
	public void everyPanelModeHasRowsToShow() {
		// mode 1: flag-1 cures grouped by category, each with a drawable point
		List<String> categories = column(dao.queryFlag1SickCures(), "cure_sick_category");
		assertTrue(categories.contains("Head and neck"));
		List<String> headCures = column(dao.querySickCuresByCategory("Head and neck"), "cure_sick");
		assertTrue(headCures.contains("Headache"));
		assertTrue(hasDrawablePoint(dao.getUnitIdBySickCure("Headache")));
		// mode 2: its cure keeps its drawable points and drops the title row
		Cursor flag2 = dao.queryFlag2SickCures();
		assertTrue(flag2.moveToFirst());
		String unitId = flag2.getString(flag2.getColumnIndex("unit_id"));
		flag2.close();
		assertTrue(hasDrawablePoint(unitId));
		assertFalse(dao.hasPictureCoordinate("T-HAND"));
		// modes 3-7: one cure each, with a note long enough to be shown
		for (int mode = 3; mode <= 7; mode++) {
			Cursor cursor = dao.querySickCuresByFlag(String.valueOf(mode));
			assertTrue("mode " + mode, cursor.moveToFirst());
			// More than two characters are required.
			assertTrue("mode " + mode, cursor.getString(cursor.getColumnIndex("_note")).length() > 2);
			assertTrue("mode " + mode, hasDrawablePoint(cursor.getString(cursor.getColumnIndex("unit_id"))));
			cursor.close();
		}
		// mode 8: reflex regions by category; mode 9: points by body line
		assertEquals(2, column(dao.queryReflectsByCategory("Foot"), "reflect_region").size());
		// The order is checked too: Hegu must come before Hand points.
		assertEquals(java.util.Arrays.asList("Hegu", "Hand points"),
				column(dao.queryPositionsByCategory("Large intestine line"), "position_name"));
	}

	@Test
	public void cureListsItsPointsAndReflexRegions() {
		// get(0) throws if Headache has no cure row, which fails the test.
		String unitId = column(dao.querySickCuresByCure("Headache"), "unit_id").get(0);
		List<String> names = new ArrayList<String>();
		for (String code : column(dao.querySickCureVsPositionByCure(unitId), "sick_position_id")) {
			names.add(dao.getNameByCode(code));
		}
		// The point names are expected in link order, each resolved from its code.
		assertEquals(java.util.Arrays.asList("Hegu", "Fengchi"), names);
		String reflectUnit = column(dao.queryReflectSickCuresBySick("Headache"), "unit_id").get(0);
		List<String> regions = new ArrayList<String>();
		for (String id : column(dao.querySickCureVsReflectByCure(reflectUnit), "sick_reflect_id")) {
			regions.add(dao.getRegionByUnitId(id));
		}
		assertEquals(java.util.Arrays.asList("Sole: head", "Palm: neck"), regions);
	}

	@Test
	public void searchTellsPointReflexRegionAndCureApart() {
		// Each lookup matches only its own kind: a cure name is not a point, and a point name is
		// not a reflex region.
		assertTrue(dao.hasPositionNamed("Zusanli"));
		assertFalse(dao.hasPositionNamed("Headache"));
		assertEquals("R001", dao.getUnitIdByRegion("Sole: stomach"));
		// An unknown region gives an empty string rather than null.
		assertEquals("", dao.getUnitIdByRegion("Zusanli"));
		assertTrue(dao.hasSickCure("Insomnia"));
		assertFalse(dao.hasSickCure("Sole: stomach"));
	}

	@Test
	public void pressedCureMovesToTheTopOfItsList() {
		// Before any press, Headache leads the flag-1 list. One counted press is then enough to
		// lift Tired legs above it.
		assertEquals("Headache", column(dao.queryFlag1SickCures(), "cure_sick").get(0));
		dao.countSickCurePress("Tired legs");
		assertEquals("Tired legs", column(dao.queryFlag1SickCures(), "cure_sick").get(0));
		dao.countPositionPress("Sanyinjiao");
		// A press on a point likewise puts it first in queryAllPositions.
		assertEquals("Sanyinjiao", column(dao.queryAllPositions(), "position_name").get(0));
	}
}
