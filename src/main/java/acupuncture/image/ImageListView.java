/*
 * Puts an image grid of acupuncture positions into a caller's container and takes it out again. A
 * click on a cell opens a PicturePagerView at that position. show adds the root view and builds
 * the adapter in a posted runnable, after the grid has a width. Only then does it set shown, which
 * handleBack and hide depend on. The static helpers load position bitmaps: each first looks in a
 * files-dir folder, oMassage, and falls back to the bundled assets.
 */
package acupuncture.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import com.oha.happydoit.R;
import com.syvimex.usermanual.PicturePagerView;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class ImageListView {
	private static boolean useFixedColumns = true;

	/**
	 * This is static, so every instance shares it. show resets it to 3 while fixed columns are in
	 * use.
	 */
	private static int columnCount = 3;

	private GridView gridView = null;

	PicturePagerView manual;

	private Context context;

	private LayoutInflater inflater;

	private ImageGridAdapter adapter;

	public boolean shown = false;
	
	private View rootView;
	
	private ViewGroup container;

	private DisplayMetrics metrics;

	public ImageListView(Context context) {
		this.context = context;
		this.inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.rootView = inflater.inflate(R.layout.acupuncture_img_list, null);
	}

	/**
	 * A file in the files-dir cache wins over the asset. The asset is opened from the asset root
	 * under the same name, and open throws IOException if it is not there.
	 */
	public static Bitmap loadBitmap(Context context, int position)
			throws IOException {
		String fileName = PositionNames.positionNames[position] + ".png";
		String path = context.getFilesDir().getPath() + "/oMassage/";
		// path is a folder
		File pathFolder = new File(path);
		if (!pathFolder.exists())
			pathFolder.mkdirs();

		String filePath = path + fileName;
		if (new File(filePath).exists())
			return BitmapFactory.decodeFile(filePath);
		return decodeAndClose(context.getResources().getAssets().open(fileName));
	}

	/**
	 * Variant 0 picks the plain name. Any other value adds "_1", so position 0 with variant 2
	 * looks for positions_1_1.png. The asset fallback reads from the Acupuncture/img/del/
	 * subfolder.
	 */
	public static Bitmap loadBitmapVariant(Context context, int position, int variant) throws IOException {
		String fileName;
		if (variant == 0) {
			fileName = PositionNames.positionNames[position] + ".png";
		} else {
			fileName = PositionNames.positionNames[position] + "_1.png";
		}
		String path = context.getFilesDir().getPath() + "/oMassage/";
		// path is a folder
		File pathFolder = new File(path);
		if (!pathFolder.exists())
			pathFolder.mkdirs();

		String filePath = path + fileName;
		if (new File(filePath).exists())
			return BitmapFactory.decodeFile(filePath);

		return decodeAndClose(context.getResources().getAssets().open("Acupuncture/img/del/" + fileName));
	}

	/**
	 * The stream is closed in finally, even when decoding throws.
	 */
	private static Bitmap decodeAndClose(InputStream in) throws IOException {
		try {
			return BitmapFactory.decodeStream(in);
		} finally {
			in.close();
		}
	}

	/**
	 * Builds the same folder and ".png" suffix as ImageLoader's cache path, and creates the folder
	 * if it is missing.
	 */
	public static String getCacheFilePath(Context context, String fileName) {
		String path = context.getFilesDir().getPath() + "/oMassage/";
		// path is a folder
		File pathFolder = new File(path);
		if (!pathFolder.exists())
			pathFolder.mkdirs();
		return path + fileName + ".png";
	}

	/**
	 * Returns false if only the attached manual was hidden; otherwise the list is removed
	 * (if shown) and true is returned.
	 * */
	public boolean handleBack() {
		// show sets shown only inside its posted runnable. Until that runs, this returns true and
		// removes nothing.
		if (shown) {
			if (manual.attached) {
				manual.hide();
			} else {
				container.removeView(rootView);
				shown = false;
				return true;
			}
			return false;
		}
		return true;
	}

	/**
	 * Only the list is removed here; the manual is left as it is.
	 */
	public void hide() {
		if (shown) {
			container.removeView(rootView);
			shown = false;
		}
		
	}

	/**
	 * Detaches the adapter and drops the grid reference. rootView stays inflated, so a later show
	 * can find the grid again.
	 */
	public void release() {
		if (this.gridView != null) {
			this.gridView.setAdapter(null);
			this.gridView = null;
		}
	}

	public void show(final ViewGroup container) {
		this.container = container;
		this.gridView = (GridView) this.rootView.findViewById(R.id.img_list);
		this.metrics = context.getResources().getDisplayMetrics();
		int width = (int) (metrics.widthPixels / metrics.density);

		if (useFixedColumns)
			columnCount = 3;

		if (useFixedColumns)
			gridView.setNumColumns(columnCount);
		// Each show builds a new manual, and handleBack asks this one whether it is attached.
		this.manual = new PicturePagerView(this.context);
		container.addView(rootView);

		// The work is posted so that it runs after rootView has been added and laid out, when
		// getWidth gives the real grid width. For example, a width of 900 gives itemWidth 300 and
		// an item height of 330.
		gridView.post(new Runnable() {
			@Override
			public void run() {

				if (useFixedColumns)
					gridView.setNumColumns(columnCount);
				int itemWidth = gridView.getWidth() / columnCount;
				// Passing null pages works here because the adapter's count and images come from
				// the position name table.
				adapter = new ImageGridAdapter(context, null, itemWidth,
						(int) (itemWidth  * 1.1f));

				adapter.setOnPositionClickListener(new OnPositionClickListener() {
					@Override
					public void onPositionClick(int position) {

						manual.show(ImageListView.this.container, position);
					}
				});

				gridView.setAdapter(adapter);
				// shown turns true only once the adapter is attached.
				shown = true;

			}
		});
	}

}
