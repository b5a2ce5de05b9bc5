/*
 * Drives the manual page as a user would: a link opens a panel in the overlay, and the test reads
 * the visible rows back through the list adapters as strings. Rows are built with a null
 * convertView, so each one is a fresh view carrying the adapter's click listener, and tapping it
 * runs the same code as a real tap. Worker threads hand their results to the main looper, so the
 * tests idle or waitFor before asserting. Later steps depend on earlier ones, for example starring
 * a point before opening the saved items, and back() undoes one layer at a time.
 */
package com.syvimex.usermanual;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Matrix;
import android.net.Uri;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.oha.happydoit.R;
import com.syvimex.home.AppConfig;

import acupuncture.image.PositionNames;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * The manual page's panels as the page opens them: each list mode with its rows, a row opening
 * the point view with its picture and markers, favourites, and the feedback mail.
 */
@RunWith(RobolectricTestRunner.class)
public class ManualPanelsTest extends ManualPageTestBase {

	/** Group titles ("1. name") and the rows under each, as the expandable list shows them. */
	private List<String> expandableRows() {
		// Groups come out first, each followed by its children indented by two spaces, so a single
		// list compare checks both the grouping and the order.
		ExpandableListView list = (ExpandableListView) overlay.findViewById(R.id.expandableListView);
		assertEquals(View.VISIBLE, list.getVisibility());
		ExpandableListAdapter adapter = list.getExpandableListAdapter();
		List<String> rows = new ArrayList<String>();
		for (int g = 0; g < adapter.getGroupCount(); g++) {
			rows.add(text(adapter.getGroupView(g, false, null, list)));
			for (int c = 0; c < adapter.getChildrenCount(g); c++) {
				rows.add("  " + text(adapter.getChildView(g, c, false, null, list)));
			}
		}
		return rows;
	}

	/**
	 * Asserting that the list is visible first makes a hidden or stale list fail instead of its
	 * old rows being compared.
	 */
	private List<String> listRows() {
		ListView list = (ListView) overlay.findViewById(R.id.ListView);
		assertEquals(View.VISIBLE, list.getVisibility());
		ListAdapter adapter = list.getAdapter();
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < adapter.getCount(); i++) {
			rows.add(text(adapter.getView(i, null, list)));
		}
		return rows;
	}

	/**
	 * The note is added only when its view exists, is visible and is non-empty, for example
	 * "1.Back pain" with note "Press gently, 3 minutes each side" gives "1.Back pain (Press
	 * gently, 3 minutes each side)".
	 */
	private static String text(View row) {
		String s = ((TextView) row.findViewById(R.id.tvMainapplication)).getText().toString();
		TextView note = (TextView) row.findViewById(R.id.tvNote);
		if (note != null && note.getVisibility() == View.VISIBLE && note.getText().length() > 0) {
			s += " (" + note.getText() + ")";
		}
		return s;
	}

	/**
	 * The title is read from Home's own bar, not from the overlay.
	 */
	private String title() {
		return ((TextView) home.findViewById(R.id.tvTitle)).getText().toString();
	}

	/** Taps the named row of the expandable list. */
	private void tapChild(String name) {
		// Searches every group in order and clicks the first child whose text matches, then idles
		// so posted work runs; if no child matches it throws an AssertionError.
		ExpandableListView list = (ExpandableListView) overlay.findViewById(R.id.expandableListView);
		ExpandableListAdapter adapter = list.getExpandableListAdapter();
		for (int g = 0; g < adapter.getGroupCount(); g++) {
			for (int c = 0; c < adapter.getChildrenCount(g); c++) {
				View row = adapter.getChildView(g, c, false, null, list);
				if (text(row).equals(name)) {
					row.performClick();
					idle();
					return;
				}
			}
		}
		throw new AssertionError(name + " not listed");
	}

	/** The point view lies over the panel in the overlay; both have a list called ListView. */
	private View pointView() {
		// The last child is the view added most recently, which is the point view whenever it has
		// been opened over a panel.
		return overlay.getChildAt(overlay.getChildCount() - 1);
	}

	@Test
	public void everyPanelModeOfThePageShowsItsRows() throws Exception {
		open("DetailMap");
		assertEquals(Arrays.asList("1. Head and neck", "  Headache", "  Insomnia", "  Stiff neck", "2. Body", "  Tired legs"),
				expandableRows());
		back();
		// One back press closes the panel and hides the overlay.
		assertEquals(View.INVISIBLE, overlay.getVisibility());

		open("OneA2OneS");
		assertEquals(Arrays.asList("1.Stomach ache"), listRows());
		back();
		// links and rows pair by index, and each of these panels shows exactly one row with its
		// note.
		String[] links = { "Worker", "Student", "Man", "Women", "Beauty" };
		String[] rows = { "1.Back pain (Press gently, 3 minutes each side)", "1.Exam stress (Before sleeping)",
				"1.Tired legs (Use low strength)", "1.Menstrual pain (Twice a day)", "1.Dull skin (Press gently, 3 minutes each side)" };
		for (int i = 0; i < links.length; i++) {
			open(links[i]);
			assertEquals(links[i], Arrays.asList(rows[i]), listRows());
			back();
		}

		open("ReflectMap");
		assertEquals(Arrays.asList("1. Foot", "  Sole: stomach", "  Sole: head", "2. Hand", "  Palm: neck"), expandableRows());
		back();

		open("AccMap");
		List<String> bodyLines = expandableRows();
		assertTrue(bodyLines.toString(), bodyLines.containsAll(Arrays.asList("  Hegu", "  Zusanli", "  Neiguan", "  Fengchi", "  Sanyinjiao")));
		// containsAll checks the five point names; the count then requires 10 lines, or 11 when a
		// "  Hand points" line is present (11 - 5 - 1 = 5).
		assertEquals(5, bodyLines.size() - 5 - (bodyLines.contains("  Hand points") ? 1 : 0));
		back();
		assertEquals(View.INVISIBLE, overlay.getVisibility());
	}

	@Test
	public void cureRowOpensItsPointsOnThePictureWithMarkersThatFollowTheZoom() throws Exception {
		open("DetailMap");
		tapChild("Headache");
		// The picture is loaded off the main thread, so the test waits until the image view is
		// visible.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return pointView().findViewById(R.id.image_view).getVisibility() == View.VISIBLE;
			}
		});
		assertEquals("Headache", title());
		View pointView = pointView();
		ImageView picture = (ImageView) pointView.findViewById(R.id.image_view);
		assertNotNull(picture.getDrawable());
		ListView points = (ListView) pointView.findViewById(R.id.ListView);
		// The Headache cure lists two points, and the marker for the first point is shown.
		assertEquals(2, points.getAdapter().getCount());
		View marker = pointView.findViewById(R.id.btnFocusPoint_0);
		assertEquals(View.VISIBLE, marker.getVisibility());

		// MSCALE_X is read before and after each zoom step.
		float[] before = new float[9];
		picture.getImageMatrix().getValues(before);
		pointView.findViewById(R.id.zoomInButton).performClick();
		float[] after = new float[9];
		picture.getImageMatrix().getValues(after);
		// Zoom in multiplies the scale by 1.1; a zoom out afterwards gives 0.99 of the start, so
		// zoom out scales by 0.9 (s → 1.1s → 0.99s).
		assertEquals(before[Matrix.MSCALE_X] * 1.1f, after[Matrix.MSCALE_X], 0.001f);
		pointView.findViewById(R.id.zoomOutButton).performClick();
		picture.getImageMatrix().getValues(after);
		assertEquals(before[Matrix.MSCALE_X] * 0.99f, after[Matrix.MSCALE_X], 0.001f);

		// the second point of the cure: its name and description
		points.performItemClick(points.getAdapter().getView(1, null, points), 1, 1);
		assertEquals("Fengchi", ((TextView) pointView.findViewById(R.id.tvSelName)).getText().toString());
		back();
		// Back closes only the point view; the dictionary panel below it is still showing.
		assertFalse(manual.infoPanel.attached);
		assertTrue(manual.dictPanel.isShowing);
	}

	@Test
	public void starredPointIsListedInSavedItemsUntilRemoved() throws Exception {
		open("AccMap");
		tapChild("Hegu");
		// tapChild already idled, so the title has changed by now.
		assertEquals("Hegu", title());
		home.findViewById(R.id.ivFavorite_point).performClick();
		assertEquals(home.getString(R.string.AddToapplicationList), ShadowToast.getTextOfLatestToast());
		// Two backs: the first closes the point view, the second closes the list panel.
		back();
		back();

		open("Collection");
		// Row 0 is the heading for saved points and row 1 is Hegu, which the next lines tap.
		assertEquals(Arrays.asList(home.getString(R.string.HelpSaveItems_points), "1.Hegu"), listRows());
		ListView saved = (ListView) overlay.findViewById(R.id.ListView);
		saved.performItemClick(saved.getAdapter().getView(1, null, saved), 1, 1);
		idle();
		assertEquals("Hegu", title());
		home.findViewById(R.id.ivFavorite_point).performClick();
		// A second tap on the star removes the point, as the toast confirms.
		assertEquals(home.getString(R.string.DelToapplicationList), ShadowToast.getTextOfLatestToast());
		back();
		back();

		open("Collection");
		// Once no item is saved, the heading row is gone as well and the list is empty.
		assertEquals(new ArrayList<String>(), listRows());
	}

	/** A reflex region opened after a point shows its own name, not the point's. */
	@Test
	public void reflexRegionShowsItsOwnName() throws Exception {
		// A point is opened and closed first, so the region view is shown after the point view has
		// already held a point's name.
		open("AccMap");
		tapChild("Zusanli");
		back();
		back();
		open("ReflectMap");
		tapChild("Palm: neck");
		assertEquals("Palm: neck", ((TextView) pointView().findViewById(R.id.tvSelName)).getText().toString());
	}

	/** The page's file input with the camera permission refused: the page gets no file. */
	@Test
	public void refusedPermissionAnswersTheFileInputWithNoFile() throws Exception {
		// The holder starts as Uri.EMPTY, so a null afterwards proves the callback was called, and
		// called with null.
		final Uri[][] answer = openImageInput();
		ShadowActivity.PermissionsRequest asked = shadowOf(home).getLastRequestedPermission();
		// The file input asks for permissions with request code 2, and the refusal is passed back
		// under the same code.
		assertEquals(2, asked.requestCode);
		int[] refused = new int[asked.requestedPermissions.length];
		Arrays.fill(refused, PackageManager.PERMISSION_DENIED);
		// Every requested permission is refused.
		home.onRequestPermissionsResult(2, asked.requestedPermissions, refused);
		assertNull(answer[0]);
	}

	/** The page opens an image file input; the returned holder gets the page's answer. */
	private Uri[][] openImageInput() {
		// An array of arrays is used because the anonymous callback can only store its value
		// through a final reference.
		final Uri[][] answer = {{Uri.EMPTY}};
		shadowOf(page).getWebChromeClient().onShowFileChooser(page, new ValueCallback<Uri[]>() {
			public void onReceiveValue(Uri[] value) {
				answer[0] = value;
			}
		}, new WebChromeClient.FileChooserParams() {
			// The parameters ask for a single image in open mode without capture; the remaining
			// members return null.
			public int getMode() { return MODE_OPEN; }
			public String[] getAcceptTypes() { return new String[]{"image/*"}; }
			public boolean isCaptureEnabled() { return false; }
			public CharSequence getTitle() { return null; }
			public String getFilenameHint() { return null; }
			public Intent createIntent() { return null; }
		});
		return answer;
	}

	/** The file input after the camera permission was once refused: no request, the page gets no file. */
	@Test
	public void onceRefusedPermissionAnswersTheFileInputWithNoFile() throws Exception {
		// With a rationale to show, the file input makes no request; the page gets null, and Home
		// keeps no pending callback.
		shadowOf(home.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
		final Uri[][] answer = openImageInput();
		assertNull(answer[0]);
		assertNull(home.fileChooserCallback);
	}

	/** The manual home page links to the app-update check, which offers the newer version. */
	@Test
	public void updateLinkOfTheHomePageRunsTheUpdateCheck() throws Exception {
		String link = "oha://home_Android-Chk-Update";
		// The test first checks that the bundled home page really has this link, so a change to
		// the page breaks the test.
		String html = new String(home.getAssets().open("html/home_page/index.html").readAllBytes(), "UTF-8");
		assertTrue(html.contains("href=\"" + link + "\""));
		tap(link);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
				// The update check answers from a worker thread, so the test polls until the
				// latest dialog's message starts with UpdateMsg.
				return dialog != null && shadowOf(dialog).getMessage().toString().startsWith(home.getString(R.string.UpdateMsg));
			}
		});
	}

	@Test
	public void allPointMapsLinkOpensTheGridAndATapOpensThePicture() throws Exception {
		open("AllAccMap");
		GridView grid = (GridView) overlay.findViewById(R.id.img_list);
		// The grid has one cell for each entry of positionNames, and the test opens cell 2.
		assertEquals(PositionNames.positionNames.length, grid.getAdapter().getCount());
		grid.getAdapter().getView(2, null, grid).performClick();
		idle();
		assertNotNull(((ImageView) overlay.findViewById(R.id.image_view)).getDrawable());
		back();
		// Two backs: the first closes the picture, the second closes the grid, after which
		// accPanel reports not shown.
		back();
		assertEquals(View.INVISIBLE, overlay.getVisibility());
		assertFalse(manual.accPanel.shown);
	}

	@Test
	public void feedbackLinkWritesAMailToSupportWithThePhonesData() throws Exception {
		// The empty loop drains activities started earlier, so the next one seen comes from the
		// feedback tap.
		while (shadowOf(home).getNextStartedActivity() != null) {
		}
		tap("oha://home_Feedback");
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// peek leaves the intent in place, so getNextStartedActivity below still returns
				// it.
				return shadowOf(home).peekNextStartedActivity() != null;
			}
		});
		Intent mail = shadowOf(home).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertEquals("mailto:" + AppConfig.supportEmail, mail.getDataString());
		assertEquals(home.getString(R.string.app_name) + " " + home.getString(R.string.mail_sujject),
				mail.getStringExtra(Intent.EXTRA_SUBJECT));
		String body = mail.getStringExtra(Intent.EXTRA_TEXT);
		// The body starts with the system line followed by the manufacturer from Build.
		assertTrue(body, body.startsWith("System: Android\nManufacturer: " + android.os.Build.MANUFACTURER));
		assertTrue(body, body.contains(home.getString(R.string.Version)));
	}
}
