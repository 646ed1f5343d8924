/*
 * Callback that receives the bitmaps of a loaded image group.
 */
package org.apache.commons.wsclient.listener;

import android.graphics.Bitmap;

/**
 * 图片组加载完成回调
 */
public interface UrlBitmapListener {
	public void onSuccess(Bitmap[] bitmaps);
}
