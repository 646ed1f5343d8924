/*
 * Wraps the layout's list under a hidden progress bar, which is added as the first child. When the
 * list is at its top, a downward drag past the touch slop is intercepted. Releasing more than
 * pullDistance below the touch-down point then shows the bar and calls onUpdate(). The bar's
 * visibility is the busy flag: no new pull fires until endUpdate() hides it.
 */
package com.calvevan.ljhoo.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

/*****************************
 * 下拉刷新控件：包住布局里的列表，列表在顶部时下拉松手即回调UpdateHandle.onUpdate()，
 * 加载完成后调用endUpdate()收起头部的进度圈。
 *****************************/
public class PullToRefresh extends LinearLayout {
	private UpdateHandle updateHandle;
	private ProgressBar header;//头部进度圈
	private float downY;//按下时的Y坐标
	private int touchSlop;
	private int pullDistance;//松手时需要下拉的距离

	public PullToRefresh(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		// 60 dp in pixels; at density 2.0, for example, a release must land more than 120 px below
		// the touch-down point.
		pullDistance = (int) (60 * context.getResources().getDisplayMetrics().density);
		header = new ProgressBar(context);
		header.setVisibility(GONE);
		// Added before the layout's own children are inflated into this view, so it stays on top.
		addView(header, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
	}

	public void setUpdateHandle(UpdateHandle updateHandle) {
		this.updateHandle = updateHandle;
	}

	/*******************
	 * 结束下拉刷新；没有刷新进行中时无作用
	 *******************/
	public void endUpdate() {
		header.setVisibility(GONE);
	}

	/*******************
	 * 列表已在顶部（不能再向上滚）
	 *******************/
	private boolean isTop() {
		// The header is child 0, so the wrapped list is taken to be the last child.
		return !getChildAt(getChildCount() - 1).canScrollVertically(-1);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			downY = ev.getY();
		}
		// A downward drag past the slop with the list at its top is taken over as a pull.
		return ev.getAction() == MotionEvent.ACTION_MOVE && header.getVisibility() == GONE
				&& ev.getY() - downY > touchSlop && isTop();
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			downY = ev.getY();
		} else if (ev.getAction() == MotionEvent.ACTION_UP && header.getVisibility() == GONE
				&& ev.getY() - downY > pullDistance && isTop()) {
			header.setVisibility(VISIBLE);
			updateHandle.onUpdate();
		}
		// Returning true keeps this view receiving the rest of the gesture, ACTION_UP included,
		// once it has intercepted the drag.
		return true;
	}

	/*******************
	 * 下拉刷新回调
	 *******************/
	public interface UpdateHandle {
		void onUpdate();
	}
}
