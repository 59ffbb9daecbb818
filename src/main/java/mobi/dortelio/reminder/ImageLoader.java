/*
 * DisplayImage answers from memoryCache at once when it can. Otherwise it shows the pomelo
 * drawable and queues load on a single background thread, which reads a local file, or first
 * downloads an http path into cacheDir, and then decodes it. The result is put in memoryCache and
 * handed back to the view through a main-looper Handler. Because the tag is set on every request,
 * a late result is dropped when the view has since been given another path.
 */
package mobi.dortelio.reminder;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Shows a picture given as a file path or an http URL in an ImageView. Pictures are decoded off
 * the UI thread, kept in memory, and downloads are kept in the cache folder as files named
 * "img" plus the hash of their URL.
 */
public class ImageLoader {

	private static final String PREFIX = "img";
	private final File cacheDir;
	/**
	 * Synchronized because the worker thread writes to it while the UI thread reads it.
	 */
	private final Map<String, Bitmap> memoryCache = Collections.synchronizedMap(new HashMap<String, Bitmap>());
	/**
	 * A single worker thread, so loads and downloads run one at a time, in request order.
	 */
	private final ExecutorService executor = Executors.newSingleThreadExecutor();
	private final Handler handler = new Handler(Looper.getMainLooper());
	private int width = 0, height = 0;

	public ImageLoader(Context context, String cacheDir) {
		this.cacheDir = new File(cacheDir);
	}

	/**
	 * Pictures are decoded at the smallest power-of-two reduction that still covers this size; 0
	 * keeps the full size.
	 */
	public void setSize(int width, int height) {
		this.width = width;
		this.height = height;
	}

	public void DisplayImage(final String path, final ImageView imageView) {
		// The tag tells a recycled view that a later request replaced this one.
		imageView.setTag(path);
		Bitmap bitmap = memoryCache.get(path);
		if (bitmap != null) {
			imageView.setImageBitmap(bitmap);
			return;
		}
		imageView.setImageResource(R.drawable.pomelo);
		executor.submit(new Runnable() {
			public void run() {
				final Bitmap loaded = load(path);
				if (loaded == null)
					return;
				memoryCache.put(path, loaded);
				handler.post(new Runnable() {
					public void run() {
						if (path.equals(imageView.getTag()))
							imageView.setImageBitmap(loaded);
					}
				});
			}
		});
	}

	public void clearCache() {
		memoryCache.clear();
		File[] files = cacheDir.listFiles();
		if (files == null)
			return;
		for (File f : files)
			if (f.getName().startsWith(PREFIX))
				f.delete();
	}

	private Bitmap load(String path) {
		File file = new File(path);
		if (path.startsWith("http")) {
			// The file name depends only on the URL, so a later request for the same URL reuses
			// the file and skips the download.
			file = new File(cacheDir, PREFIX + path.hashCode());
			if (!file.exists() && !download(path, file))
				return null;
		}
		BitmapFactory.Options options = new BitmapFactory.Options();
		// The first pass reads only the dimensions, without allocating pixels.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(file.getPath(), options);
		int scale = 1;
		// Example: a 1600x1200 picture with size 300x300 goes to scale 2 (800x600 still covers
		// it), then to 4 (400x300 still covers it), and stops because 1600/8 = 200 is below 300,
		// so it decodes at 400x300.
		while (width > 0 && height > 0 && options.outWidth / (scale * 2) >= width && options.outHeight / (scale * 2) >= height)
			scale *= 2;
		options = new BitmapFactory.Options();
		options.inSampleSize = scale;
		return BitmapFactory.decodeFile(file.getPath(), options);
	}

	private boolean download(String url, File file) {
		try {
			cacheDir.mkdirs();
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			Utils.copy(connection.getInputStream(), new FileOutputStream(file));
			return true;
		} catch (Exception e) {
			// Removes a partly written file so the exists check in load never takes it for a
			// finished download.
			file.delete();
			return false;
		}
	}
}
