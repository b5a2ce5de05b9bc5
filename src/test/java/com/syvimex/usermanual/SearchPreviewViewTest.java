/*
 * Drives SearchPreviewView in a bare Robolectric activity. The preview is shown in a FrameLayout
 * with a word list, and its ListView is then looked up in that panel by id. Adapter rows and the
 * paste icon are clicked, back is pressed, and the listener's callbacks are recorded in order. A
 * second test shows the preview twice with one list instance and checks that neither the rows nor
 * the caller's list change.
 */
package com.syvimex.usermanual;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.oha.happydoit.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The suggestion preview: a row tap picks the word, the paste icon hands it back for editing.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchPreviewViewTest {

	@Test
	public void rowTapPicksWordAndPasteIconCopiesIt() {
		Activity activity = Robolectric.setupActivity(Activity.class);
		FrameLayout panel = new FrameLayout(activity);
		activity.setContentView(panel);
		// Callbacks append here in arrival order, so the final assertion checks both which
		// callbacks ran and their order.
		final ArrayList<String> picked = new ArrayList<String>();
		SearchPreviewView preview = new SearchPreviewView(activity);
		preview.setListener(new SearchPreviewView.SearchPreviewListener() {
			@Override
			public void onPreviewHidden() {
				picked.add("hidden");
			}

			@Override
			public void onWordSelected(String word, boolean bIsRowClick) {
				picked.add(word + ":" + bIsRowClick);
			}
		});
		preview.show(panel, new ArrayList<String>(Arrays.asList("Hegu", "Headache")), 0);
		ListView list = (ListView) panel.findViewById(R.id.SearchListView);
		// getView with a null convert view builds a fresh row. A tap on row 1 must report
		// "Headache" as a row click (true).
		list.getAdapter().getView(1, null, list).performClick();
		// The paste icon inside row 0 must report "Hegu" with bIsRowClick false, unlike a tap on
		// the whole row.
		list.getAdapter().getView(0, null, list).findViewById(R.id.pic_paste).performClick();
		// Back must fire onPreviewHidden last and clear the showing field read below.
		preview.handleBack();
		assertEquals(Arrays.asList("Headache:true", "Hegu:false", "hidden"), picked);
		assertFalse(preview.showing);
	}

	/** Home hands over the same suggestion list each time it shows the preview again. */
	@Test
	public void previewShownAgainWithTheSameListKeepsItsRows() {
		Activity activity = Robolectric.setupActivity(Activity.class);
		FrameLayout panel = new FrameLayout(activity);
		activity.setContentView(panel);
		SearchPreviewView preview = new SearchPreviewView(activity);
		// The listener does nothing; only the rows and the caller's list are checked here.
		preview.setListener(new SearchPreviewView.SearchPreviewListener() {
			@Override
			public void onPreviewHidden() {
			}

			@Override
			public void onWordSelected(String word, boolean bIsRowClick) {
			}
		});
		ArrayList<String> suggestions = new ArrayList<String>(Arrays.asList("Hegu", "Headache"));
		preview.show(panel, suggestions, 0);
		preview.handleBack();
		// Showing again with the same ArrayList must neither empty it nor add its words twice: two
		// rows and an unchanged list are expected.
		preview.show(panel, suggestions, 0);
		ListView list = (ListView) panel.findViewById(R.id.SearchListView);
		assertEquals(2, list.getAdapter().getCount());
		assertEquals(Arrays.asList("Hegu", "Headache"), suggestions);
	}
}
