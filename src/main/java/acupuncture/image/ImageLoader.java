/*
 * Loads position thumbnails on background threads and keeps them in a memory cache keyed by file
 * name. On a miss, the asset image is copied to a .png file in the files-dir oMassage folder. That
 * file is then decoded, shrunk by an inSampleSize that fits the requested size. The result is put
 * in the cache and set on the target ImageView on the UI thread. The cache and the set of running
 * tasks are static, so all instances share them.
 */
package acupuncture.image;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Set;

public class ImageLoader {
	/**
	 * Shared by all instances, but each constructor replaces it with a new empty cache.
	 */
	private static LruCache<String, Bitmap> cache = null;
	private Context context;
	private Resources resources;
	/**
	 * Holds each started task until its onPostExecute removes it.
	 */
	private static Set<LoadImageTask> pendingTasks = null;

	public ImageLoader(Context context) {
		this.context = context;
		this.resources = context.getResources();
		String packageName = context.getPackageName();
		final int maxMemory =(int) Runtime.getRuntime().maxMemory();
		// The limit is one eighth of the maximum heap in bytes, and sizeOf also counts bytes. A
		// 256 MB heap gives a 32 MB cache.
		final int cacheSize = maxMemory / 8;
		cache = new LruCache<String, Bitmap>(cacheSize) {
			@Override
			protected int sizeOf(String key, Bitmap bitmap) {
				return bitmap.getByteCount();
			}
		};
		pendingTasks = new HashSet<LoadImageTask>();
	}

	/**
	 * With a 600x800 source and a 200x220 request, widthRatio is 3.0 and heightRatio is about
	 * 3.64. The larger ratio rounds to 4.
	 */
	public static int calculateInSampleSize(BitmapFactory.Options options,
			int reqWidth, int reqHeight) {
		// 原始图片的宽高
		final int width = options.outWidth;
		final int height = options.outHeight;
		int inSampleSize = 1;
		// Sampling starts only when the image is taller than requested. An image that is too wide
		// but short enough keeps a size of 1.
		if (height > reqHeight) {
			// 计算出实际宽高和目标宽高的比率
			final float widthRatio = (float) width / (float) reqWidth;
			final float heightRatio = (float) height / (float) reqHeight;
			// 选择宽和高中较大的比率作为inSampleSize的值
			inSampleSize = widthRatio > heightRatio ? Math.round(widthRatio)
					: Math.round(heightRatio);
		}
		return inSampleSize;
	}

	public static Bitmap decodeSampledBitmap(String filePath, int reqWidth,
			int reqHeight) {
		// 第一次解析将inJustDecodeBounds设置为true,获取图片实际的宽高，并不会真正的分配内存
		final BitmapFactory.Options options = new BitmapFactory.Options();
		// The first pass only fills outWidth and outHeight, which calculateInSampleSize needs
		// before the real decode.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(filePath, options);
		// 调用上面定义的方法计算inSampleSize值
		options.inSampleSize = calculateInSampleSize(options, reqWidth,
				reqHeight);
		// 使用获取到的inSampleSize值再次解析图片
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(filePath, options);
	}

	/**
	 * Copies the asset byte by byte into the cache file, then decodes it sampled and caches the
	 * result under fileName. Copy errors are printed and not thrown.
	 */
	private void cacheFromAssets(String fileName, int reqWidth, int reqHeight) {
		InputStream in = null;
		BufferedOutputStream out = null;
		File file = null;
		try {
			in = openAssetStream(fileName);
			file = new File(getCachePath(fileName));
			out = new BufferedOutputStream(new FileOutputStream(file));
			int len = 0;
			byte[] buffer = new byte[1024];
			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
				out.flush();
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (in != null) {
					in.close();
				}
				if (out != null) {
					out.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// file is non-null once it has been constructed, even if the copy failed. Decoding a
		// missing or partial file can then give null, and in that case nothing is cached.
		if (file != null) {
			Bitmap bitmap = decodeSampledBitmap(file.getPath(), reqWidth,
					reqHeight);
			if (bitmap != null) {
				putBitmap(fileName, bitmap);
			}
		}
	}

	/**
	 * Returns null instead of throwing when the asset cannot be opened.
	 */
	private InputStream openAssetStream(String name) {
		InputStream in = null;
		try {
			in = resources.getAssets().open("Acupuncture/img/del/" + name + ".png");
		} catch (IOException e) {
			e.printStackTrace();

		}
		return in;
	}

	private String getCachePath(String fileName) {
		String path = context.getFilesDir().getPath() + "/oMassage/";
		// path is a folder
		File pathFolder = new File(path);
		if (!pathFolder.exists())
			pathFolder.mkdirs();
		return path + fileName + ".png";
	}

	public void displayImage(int position, ImageView target, int reqWidth,
			int reqHeight) {

		LoadImageTask task = new LoadImageTask(target, reqWidth, reqHeight);
		pendingTasks.add(task);
		// The key is the position name plus "_1", such as "positions_1_1". It names both the cache
		// file and the asset.
		task.execute(PositionNames.positionNames[position] + "_1"
		);
	}

	class LoadImageTask extends AsyncTask<String, Void, Bitmap> {

		private ImageView target;

		private int reqWidth;

		private int reqHeight;

		private String key;

		public LoadImageTask(ImageView target, int reqWidth, int reqHeight) {
			this.target = target;
			this.reqWidth = reqWidth;
			this.reqHeight = reqHeight;
		}

		/**
		 * On a missing file, cacheFromAssets writes the file and caches a bitmap. This then
		 * decodes the file again, and putBitmap keeps the bitmap that was cached first.
		 */
		private Bitmap decodeOrLoad(String fileName, int reqWidth,
				int reqHeight) {
			Bitmap bitmap = null;
			File cacheFile = new File(getCachePath(fileName));
			// 检查缓存文件是否存在，如果本地缓存图片不存在则从资产目录读取
			if (!cacheFile.exists()) {
				cacheFromAssets(fileName, reqWidth, reqHeight);
			}
			if (fileName != null) {
				bitmap = decodeSampledBitmap(cacheFile.getPath(), reqWidth,
						reqHeight);
				if (bitmap != null) {
					putBitmap(fileName, bitmap);
				}
			}
			return bitmap;
		}

		@Override
		protected Bitmap doInBackground(String... params) {
			// Runs on a worker thread and checks the memory cache before touching any file.
			key = params[0];
			Bitmap bitmap = getBitmap(key);
			if (bitmap == null) {
				bitmap = decodeOrLoad(key, reqWidth, reqHeight);
			}
			return bitmap;
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			// Runs on the UI thread. A null result leaves the ImageView's current image in place.
			if (bitmap != null) {
				target.setImageBitmap(bitmap);
			}
			pendingTasks.remove(this);
		}
	}

	/**
	 * The first bitmap stored for a key is kept, and later ones are dropped.
	 */
	public void putBitmap(String key, Bitmap bitmap) {
		if (getBitmap(key) == null) {
			cache.put(key, bitmap);
		}
	}

	public Bitmap getBitmap(String key) {
		return cache.get(key);
	}
}
