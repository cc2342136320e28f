/* Stand-in for xUtils 2 (not served by any reachable registry), written from the app's callers. */
package com.lidroid.xutils.bitmap;

import android.graphics.drawable.Drawable;

/** Per-call drawables for BitmapUtils.display; a null one falls back to the BitmapUtils default. */
public class BitmapDisplayConfig {
	private Drawable loadingDrawable;
	private Drawable loadFailedDrawable;

	public Drawable getLoadingDrawable() {
		return loadingDrawable;
	}

	public void setLoadingDrawable(Drawable loadingDrawable) {
		this.loadingDrawable = loadingDrawable;
	}

	public Drawable getLoadFailedDrawable() {
		return loadFailedDrawable;
	}

	public void setLoadFailedDrawable(Drawable loadFailedDrawable) {
		this.loadFailedDrawable = loadFailedDrawable;
	}
}
