/* Stand-in for xUtils 2 (not served by any reachable registry), written from the app's callers. */
package com.lidroid.xutils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.lidroid.xutils.bitmap.BitmapDisplayConfig;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.util.LogUtils;

import java.io.File;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Shows a picture from a url (through HttpUtils) or a file path in a view: the loading drawable at once,
 * then the picture or the load-failed drawable. An ImageView gets it as its image, other views as their
 * background. No disk cache is kept; the memory cache is a plain map of url to bitmap.
 */
public class BitmapUtils {
	private final Context context;
	private final Handler main = new Handler(Looper.getMainLooper());
	/** The uri each view waits for, so an older load finishing late does not overwrite a newer one. */
	private final Map<View, String> pending = new WeakHashMap<View, String>();
	private Map<String, Bitmap> memoryCache;
	private int loadingImage;
	private int loadFailedImage;

	public BitmapUtils(Context context) {
		this.context = context;
	}

	public void configDefaultLoadingImage(int resId) {
		loadingImage = resId;
	}

	public void configDefaultLoadFailedImage(int resId) {
		loadFailedImage = resId;
	}

	/** Ignored: this stand-in keeps no disk cache. */
	public void configDiskCacheEnabled(boolean enabled) {
	}

	public void configMemoryCacheEnabled(boolean enabled) {
		memoryCache = enabled ? new HashMap<String, Bitmap>() : null;
	}

	public <T extends View> void display(T view, String uri) {
		display(view, uri, null);
	}

	public <T extends View> void display(final T view, final String uri, BitmapDisplayConfig config) {
		Drawable loading = config != null && config.getLoadingDrawable() != null ? config.getLoadingDrawable()
				: drawable(loadingImage);
		final Drawable failed = config != null && config.getLoadFailedDrawable() != null
				? config.getLoadFailedDrawable() : drawable(loadFailedImage);
		pending.put(view, uri);
		Bitmap cached = memoryCache != null && uri != null ? memoryCache.get(uri) : null;
		if (cached != null || TextUtils.isEmpty(uri)) {
			show(view, cached, failed);
			return;
		}
		show(view, null, loading);
		new Thread(new Runnable() {
			@Override
			public void run() {
				final Bitmap bitmap = load(uri);
				main.post(new Runnable() {
					public void run() {
						if (!uri.equals(pending.get(view))) {
							return;
						}
						if (bitmap != null && memoryCache != null) {
							memoryCache.put(uri, bitmap);
						}
						show(view, bitmap, failed);
					}
				});
			}
		}, "xUtils-bitmap").start();
	}

	private static Bitmap load(String uri) {
		try {
			if (!uri.regionMatches(true, 0, "http", 0, 4)) {
				return new File(uri).isFile() ? BitmapFactory.decodeFile(uri) : null;
			}
			try (InputStream in = new HttpUtils().sendSync(HttpRequest.HttpMethod.GET, uri)) {
				return BitmapFactory.decodeStream(in);
			}
		} catch (Exception e) {
			LogUtils.e("load bitmap error: " + uri, e);
			return null;
		}
	}

	private Drawable drawable(int resId) {
		return resId == 0 ? null : context.getDrawable(resId);
	}

	private void show(View view, Bitmap bitmap, Drawable drawable) {
		if (view instanceof ImageView) {
			if (bitmap != null) {
				((ImageView) view).setImageBitmap(bitmap);
			} else {
				((ImageView) view).setImageDrawable(drawable);
			}
		} else {
			view.setBackground(bitmap != null ? new BitmapDrawable(context.getResources(), bitmap) : drawable);
		}
	}
}
