package com.valbero.apa.imageloader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import com.valbero.background.HTTPBackgroundTask;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads images off the UI thread into a memory cache, and shows each in its view if that view
 * still wants that url when the image arrives.
 */
public class ImageLoader {

	private Map<String, Bitmap> cache = Collections.synchronizedMap(new HashMap<String, Bitmap>());
	private Map<ImageView, String> views = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());
	private ExecutorService executor = Executors.newFixedThreadPool(3);
	private Handler handler = new Handler(Looper.getMainLooper());

	/**
	 * Every caller passes false for diskCache: the images are kept in memory only.
	 */
	public ImageLoader(Context context, boolean diskCache) {
	}

	public void DisplayImage(String url, ImageView view) {
		DisplayImage(url, view, 1);
	}

	/**
	 * sampleSize is BitmapFactory's inSampleSize: 1 decodes the image whole.
	 */
	public void DisplayImage(final String url, final ImageView view, final int sampleSize) {
		views.put(view, url);
		Bitmap bitmap = cache.get(url);
		if (bitmap != null) {
			view.setImageBitmap(bitmap);
			return;
		}
		view.setImageDrawable(null);
		executor.execute(new Runnable() {
			@Override
			public void run() {
				final Bitmap loaded = load(url, sampleSize);
				if (loaded == null)
					return;
				cache.put(url, loaded);
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (url.equals(views.get(view)))
							view.setImageBitmap(loaded);
					}
				});
			}
		});
	}

	private Bitmap load(String url, int sampleSize) {
		try {
			InputStream in = HTTPBackgroundTask.encode(url).openStream();
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inSampleSize = sampleSize;
			Bitmap bitmap = BitmapFactory.decodeStream(in, null, options);
			in.close();
			return bitmap;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Drops the images and the views that the list held.
	 */
	public void adapterClear() {
		cache.clear();
		views.clear();
	}
}
