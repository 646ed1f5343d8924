/*
 * Turns raw touches on an ImageView into tap callbacks. It installs itself as the view's touch
 * listener and feeds every event to a GestureDetector built with itself as the gesture listener.
 * Each single tap is then reported with its position in view coordinates.
 */
package com.calvevan.ljhoo.view.photoview;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

/**
 * 挂在ImageView上，识别点按并回调OnViewTapListener
 */
public class PhotoViewAttacher extends GestureDetector.SimpleOnGestureListener implements View.OnTouchListener {
	private final ImageView imageView;
	private final GestureDetector gestureDetector;
	private OnViewTapListener viewTapListener;

	public PhotoViewAttacher(ImageView imageView) {
		this.imageView = imageView;
		gestureDetector = new GestureDetector(imageView.getContext(), this);
		// Replaces any touch listener already set on the view.
		imageView.setOnTouchListener(this);
	}

	public void setOnViewTapListener(OnViewTapListener listener) {
		viewTapListener = listener;
	}

	@Override
	public boolean onTouch(View v, MotionEvent ev) {
		return gestureDetector.onTouchEvent(ev);
	}

	@Override
	public boolean onDown(MotionEvent e) {
		// Taking the down event is what lets the rest of the tap reach this view.
		return true;
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		// With no listener the tap is still consumed, just not reported.
		if (viewTapListener != null) {
			viewTapListener.onViewTap(imageView, e.getX(), e.getY());
		}
		return true;
	}

	/**
	 * 点按图片的回调，x、y为点按位置
	 */
	public static interface OnViewTapListener {
		void onViewTap(View view, float x, float y);
	}
}
