package acupuncture.image;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RadioGroup;

import com.oha.happydoit.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The "all point maps" grid: a tap opens the picture pager, which pages with wrap-around and
 * switches between the two picture styles (base grey figure, "_1" blue figure).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PictureGridTest {

	private static int figureColor(ImageView picture) {
		Bitmap bitmap = ((BitmapDrawable) picture.getDrawable()).getBitmap();
		return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
	}

	@Test
	public void tapOpensPagerThatWrapsAndSwitchesStyle() {
		Activity activity = Robolectric.setupActivity(Activity.class);
		FrameLayout container = new FrameLayout(activity);
		activity.setContentView(container);
		ImageListView grid = new ImageListView(activity);
		grid.show(container);
		shadowOf(Looper.getMainLooper()).idle();
		GridView gridView = (GridView) container.findViewById(R.id.img_list);
		assertEquals(PositionNames.positionNames.length, gridView.getAdapter().getCount());

		gridView.getAdapter().getView(PositionNames.positionNames.length - 1, null, gridView).performClick();
		ImageView picture = (ImageView) container.findViewById(R.id.image_view);
		assertTrue(picture.isShown());
		// forward from the last picture wraps to the first, in the default "_1" style
		container.findViewById(R.id.ivPageForward).performClick();
		assertEquals(0xff1e6ec8, figureColor(picture));
		((RadioGroup) container.findViewById(R.id.segment_pic)).check(R.id.button_three);
		assertEquals(0xff969696, figureColor(picture));
		// back from the first wraps to the last
		container.findViewById(R.id.ivPageBackward).performClick();
		assertEquals(0xff969696, figureColor(picture));

		assertEquals(false, grid.handleBack());
		assertEquals(true, grid.handleBack());
		assertEquals(0, container.getChildCount());
	}
}
