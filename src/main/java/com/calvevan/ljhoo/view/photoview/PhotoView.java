/*
 * ImageView that hands its touch handling to a PhotoViewAttacher created in the constructor, and
 * forwards tap-listener registration to it.
 */
package com.calvevan.ljhoo.view.photoview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * 相册里的图片控件，点按交给PhotoViewAttacher处理
 */
public class PhotoView extends ImageView {
	private final PhotoViewAttacher attacher;

	public PhotoView(Context context, AttributeSet attrs) {
		super(context, attrs);
		attacher = new PhotoViewAttacher(this);
	}

	public void setOnViewTapListener(PhotoViewAttacher.OnViewTapListener listener) {
		attacher.setOnViewTapListener(listener);
	}
}
