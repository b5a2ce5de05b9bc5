package com.syvimex.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.devlist.DevManagerFragment;

import com.syvimex.usermanual.fra_user_manual_main;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HomePagesTest extends HomeTestBase {

	/** A swipe ends in the pager settling on the next page (Robolectric draws no touch scrolls). */
	void swipeTo(int item) {
		home.viewPager.setCurrentItem(item, true);
		pump(600);
	}

	@Test
	public void swipingMovesBetweenTheDeviceManagerAndTheManual() {
		startHome();
		assertTrue(home.fragments.get(0) instanceof DevManagerFragment);
		assertTrue(home.fragments.get(1) instanceof fra_user_manual_main);
		assertEquals(1, home.viewPager.getCurrentItem());

		swipeTo(0);
		assertEquals(0, home.viewPager.getCurrentItem());
		assertEquals(0, home.currentPage);

		swipeTo(1);
		assertEquals(1, home.viewPager.getCurrentItem());
		assertEquals(1, home.currentPage);
	}
}
