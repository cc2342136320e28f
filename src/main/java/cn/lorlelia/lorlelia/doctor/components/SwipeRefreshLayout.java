/*
 * Wraps a single scrollable XML child between a hidden header tip and a hidden footer tip. Every
 * touch event still reaches the child. On release, a downward drag that began with the child at
 * its top shows the header and calls the refresh listener, and an upward drag that began at its
 * bottom shows the footer and calls the load listener. Callers hide the tips with
 * setRefreshing(false) or setLoading(false).
 */
package cn.lorlelia.lorlelia.doctor.components;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.lorlelia.lorlelia.doctor.R;

/**
 * 包住一个可滚动的子控件（xml中）：在顶部下拉刷新，在底部上拉加载更多
 */
public class SwipeRefreshLayout extends LinearLayout {

	public interface OnRefreshListener {
		void onRefresh();
	}

	public interface OnLoadListener {
		void onLoad();
	}

	private final int touchSlop;
	// 刷新中/加载中的提示
	private TextView header;
	private TextView footer;
	// xml中的子控件
	private View target;
	private OnRefreshListener refreshListener;
	private OnLoadListener loadListener;
	// 按下时的位置，以及那时子控件是否在顶部/底部
	private float downY;
	private boolean atTop;
	private boolean atBottom;

	public SwipeRefreshLayout(Context context) {
		this(context, null);
	}

	public SwipeRefreshLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		header = createTip(R.string.refreshing);
		footer = createTip(R.string.loading_more);
	}

	private TextView createTip(int textId) {
		TextView tip = new TextView(getContext());
		tip.setText(textId);
		tip.setGravity(Gravity.CENTER);
		// 10dp converted to pixels, e.g. density 2 gives 20 px on each side.
		int padding = (int) (10 * getResources().getDisplayMetrics().density);
		tip.setPadding(padding, padding, padding, padding);
		tip.setVisibility(GONE);
		return tip;
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// The header is inserted at index 0 afterwards, so the children end up as header, target,
		// footer; target must be read first.
		target = getChildAt(0);
		// 子控件占满提示之外的空间
		LayoutParams params = (LayoutParams) target.getLayoutParams();
		params.height = 0;
		params.weight = 1;
		addView(header, 0, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		addView(footer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
	}

	/**
	 * 只观察手势，事件照常交给子控件
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (target != null) {
			switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				downY = ev.getY();
				// Edge state is captured at press time, so a drag that scrolls the list to its top
				// and keeps going does not trigger a refresh.
				atTop = !target.canScrollVertically(-1);
				atBottom = !target.canScrollVertically(1);
				break;
			case MotionEvent.ACTION_UP:
				// 请求期间页面有不可取消的加载框，所以这里不再判断是否正在刷新
				float dy = ev.getY() - downY;
				// If touchSlop were 16, a press at y=100 released at y=130 gives dy=30 and
				// refreshes when the child was at its top; released at y=110 it does nothing.
				if (dy > touchSlop && atTop) {
					setRefreshing(true);
					if (refreshListener != null) {
						refreshListener.onRefresh();
					}
				} else if (dy < -touchSlop && atBottom) {
					setLoading(true);
					if (loadListener != null) {
						loadListener.onLoad();
					}
				}
				break;
			}
		}
		return super.dispatchTouchEvent(ev);
	}

	public void setOnRefreshListener(OnRefreshListener listener) {
		refreshListener = listener;
	}

	public void setOnLoadListener(OnLoadListener listener) {
		loadListener = listener;
	}

	public void setRefreshing(boolean refreshing) {
		header.setVisibility(refreshing ? VISIBLE : GONE);
	}

	public void setLoading(boolean loading) {
		footer.setVisibility(loading ? VISIBLE : GONE);
	}
}
