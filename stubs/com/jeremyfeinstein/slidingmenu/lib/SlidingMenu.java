/* Stand-in for SlidingMenu (com.jeremyfeinstein.slidingmenu, not served), written from the app's callers. */
package com.jeremyfeinstein.slidingmenu.lib;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * A left menu laid over the activity's content, hidden until showMenu(); no sliding, shadow or
 * fading. Tapping the strip of content left visible beside it hides it again.
 */
public class SlidingMenu extends FrameLayout {
	public static final int LEFT = 0;
	public static final int SLIDING_CONTENT = 1;

	private OnOpenedListener openedListener;

	public interface OnOpenedListener {
		void onOpened();
	}

	public SlidingMenu(Context context) {
		super(context);
		setVisibility(View.GONE);
		setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				setVisibility(View.GONE);
			}
		});
	}

	public void setMode(int mode) {
	}

	public void setShadowWidthRes(int resId) {
	}

	public void setShadowDrawable(int resId) {
	}

	public void setFadeDegree(float degree) {
	}

	/** The content stays visible by this width to the right of the menu. */
	public void setBehindOffsetRes(int resId) {
		setPadding(0, 0, getResources().getDimensionPixelSize(resId), 0);
	}

	public void attachToActivity(Activity activity, int slideStyle) {
		activity.addContentView(this, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
	}

	public void setMenu(int layoutRes) {
		View menu = LayoutInflater.from(getContext()).inflate(layoutRes, this, false);
		menu.setClickable(true); // taps on the menu itself don't hide it
		addView(menu);
	}

	public void showMenu() {
		setVisibility(View.VISIBLE);
		if (openedListener != null) {
			openedListener.onOpened();
		}
	}

	public boolean isMenuShowing() {
		return getVisibility() == View.VISIBLE;
	}

	public void setOnOpenedListener(OnOpenedListener listener) {
		openedListener = listener;
	}
}
