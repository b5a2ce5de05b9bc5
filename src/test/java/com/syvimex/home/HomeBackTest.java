/*
 * Presses Back on the Home activity in two states and checks what each press undoes before Home
 * finishes. An open panel or a non-empty search field takes the press first; only after that do
 * the quit note and the exit on the next press apply.
 */
package com.syvimex.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.oha.happydoit.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class HomeBackTest extends HomeTestBase {

	@Test
	public void backClosesTheOpenPanelThenTwoPressesQuit() {
		startHome();
		// the settings panel of the Pro page's settings button
		home.applyDisplaySettings(true, false);
		pump(200);
		View info = home.findViewById(R.id.rlinfo);
		assertEquals(View.VISIBLE, info.getVisibility());

		pressBack();
		assertTrue(info.getVisibility() != View.VISIBLE);
		assertFalse(home.isFinishing());

		// With nothing left to close, one press shows only the quit note; the next press finishes.
		pressBack();
		assertEquals(home.getString(R.string.QuitNote), ShadowToast.getTextOfLatestToast());
		assertFalse(home.isFinishing());

		pressBack();
		assertTrue(home.isFinishing());
	}

	/** The search text loses one letter per press; the last letter also closes the list. */
	@Test
	public void backFirstShortensTheSearchText() {
		startHome();
		home.searchView.setQuery("neck", false);
		pump(100);
		assertEquals(View.VISIBLE, home.searchListView.getVisibility());

		pressBack();
		assertEquals("nec", home.searchView.getQuery().toString());
		pressBack();
		pressBack();
		// Each press removes exactly one letter, and the list stays open while any text is left.
		assertEquals("n", home.searchView.getQuery().toString());
		assertEquals(View.VISIBLE, home.searchListView.getVisibility());
		pressBack();
		assertEquals("", home.searchView.getQuery().toString());
		assertTrue(home.searchListView.getVisibility() != View.VISIBLE);
		assertFalse(home.isFinishing());
		// None of the four presses showed the quit note, and Home still runs.
		assertFalse(home.getString(R.string.QuitNote).equals(ShadowToast.getTextOfLatestToast()));
	}
}
