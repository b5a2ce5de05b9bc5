package com.syvimex.usermanual;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.oha.happydoit.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.concurrent.Callable;

/**
 * Search through the manual page: the page's search box asks for suggestions (acuSearch) and
 * opens the picked one (acuGo): a point or a reflex region in the point view, a cure as the list
 * of its points.
 */
@RunWith(RobolectricTestRunner.class)
public class ManualSearchTest extends ManualPageTestBase {

	private String title() {
		return ((TextView) home.findViewById(R.id.tvTitle)).getText().toString();
	}

	private void go(String name) throws Exception {
		script("ohaN://acuGo\u0003" + name);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return (manual.infoPanel.attached || manual.dictPanel.isShowing) && home.viewPager.getCurrentItem() == 1;
			}
		});
	}

	@Test
	public void pageSearchSuggestsCuresPointsRegionsAndPastSearches() {
		// what Home's search box records on submit
		manual.searchHistory.addSearchText("hegu at night");
		assertEquals("Headache\nHegu\nSole: head\nhegu at night\n", script("ohaN://acuSearch\u0003he"));
		assertEquals("he", home.searchText);
		assertEquals("", script("ohaN://acuSearch\u0003xyz"));
	}

	@Test
	public void pickedPointAndReflexRegionOpenInThePointView() throws Exception {
		go("Zusanli");
		assertTrue(manual.infoPanel.attached);
		assertEquals(9, manual.infoPanel.category);
		assertEquals("Zusanli", title());
		back();
		assertFalse(manual.infoPanel.attached);
		assertEquals(View.INVISIBLE, overlay.getVisibility());

		go("Sole: stomach");
		assertEquals(8, manual.infoPanel.category);
		assertEquals("Sole: stomach", title());
		back();
		assertFalse(manual.infoPanel.attached);
	}

	@Test
	public void pickedCureListsItsPointsAndARowOpensThePoint() throws Exception {
		go("Headache");
		assertTrue(manual.dictPanel.isShowing);
		assertEquals("Headache", title());
		ListView list = (ListView) overlay.findViewById(R.id.ListView);
		String[] rows = new String[list.getAdapter().getCount()];
		for (int i = 0; i < rows.length; i++) {
			rows[i] = ((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.tvMainapplication)).getText().toString();
		}
		assertEquals(Arrays.asList(home.getString(R.string.applicationVsPosition_list), "1.Hegu", "2.Fengchi"), Arrays.asList(rows));
		list.performItemClick(list.getAdapter().getView(2, null, list), 2, 2);
		idle();
		assertTrue(manual.dictPanel.manualPopup.attached);
		assertEquals(9, manual.dictPanel.manualPopup.category);
		assertEquals("Fengchi", title());
	}
}
