package com.syvimex.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import app.devlist.DevManagerFragment;

import com.oha.happydoit.R;
import com.syvimex.OHA.WebCtrl.FragmentOhaWebCtrl;
import com.syvimex.oha_api.API.ItemRecord;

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

	/** A page that the device manager lists without a tab gets one when its box is ticked, and opens. */
	@Test
	public void tickingAListedPageWithoutATabOpensIt() {
		startHome();
		// a page the app holds (as an earlier plug-in left it), listed without a tab
		ItemRecord pad = new ItemRecord();
		pad.index = 3;
		pad.checksum = "Pad";
		pad.url = "http://www.vendor.example/OHA/OHA_API/pad/";
		pad.path = pad.url + "Config.html";
		pad.note = pad.extra = pad.version = pad.title = "Pad";
		home.homeManager.pageProvider.getPageList().add(pad);
		home.homeManager.reloadPages();
		controller.pause().resume();
		swipeTo(0);
		ListView list = home.devManagerFragment.getView().findViewById(R.id.fra_list_main);
		list.getAdapter().getView(0, null, list).findViewById(R.id.ivChecked).performClick();
		pump(300);
		assertEquals(2, home.viewPager.getCurrentItem());
		assertEquals("Pad", ((FragmentOhaWebCtrl) home.fragments.get(2)).pageKey);
	}
}
