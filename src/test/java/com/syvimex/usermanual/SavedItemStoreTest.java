/*
 * Checks SavedItemStore under Robolectric: the search history keeps only the newest twenty texts
 * and lifts a repeated text to the front instead of adding it twice, and a saved point code can be
 * found until it is removed. Each test opens its own store and closes it at the end.
 */
package com.syvimex.usermanual;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SavedItemStoreTest {

	@Test
	public void searchHistoryKeepsTwentyNewestAndMovesRepeatsToTop() {
		SavedItemStore store = new SavedItemStore(RuntimeEnvironment.getApplication()).open();
		// Twenty-two texts push text1 and text2 out, leaving text3 to text22.
		for (int i = 1; i <= 22; i++) {
			store.addSearchText("text" + i);
		}
		// Re-adding text5 must move it to the front without a second row, so the count stays 20
		// and text3 stays last.
		store.addSearchText("text5");
		Cursor cursor = store.querySearchTextDesc();
		assertEquals(20, cursor.getCount());
		assertTrue(cursor.moveToFirst());
		assertEquals("text5", cursor.getString(cursor.getColumnIndex("SearchText")));
		// The newest row is expected to carry item_index 20, the highest index among the twenty
		// kept rows.
		assertEquals(20, cursor.getInt(cursor.getColumnIndex("item_index")));
		assertTrue(cursor.moveToLast());
		assertEquals("text3", cursor.getString(cursor.getColumnIndex("SearchText")));
		cursor.close();
		store.close();
	}

	@Test
	public void savedPointIsFoundUntilRemoved() {
		SavedItemStore store = new SavedItemStore(RuntimeEnvironment.getApplication()).open();
		store.insertPosition("LI4");
		assertTrue(store.hasPosition("LI4"));
		assertTrue(store.removePosition("LI4"));
		assertFalse(store.hasPosition("LI4"));
		store.close();
	}
}
