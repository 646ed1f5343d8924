/*
 * Holds the bitmap of one advertisement slide.
 */
package org.apache.commons.wsclient.entity;

import android.graphics.Bitmap;

/**
 * 广告(轮播图)
 */
public class Advert {

	private Bitmap bitmap;

	public Bitmap getBitmap() {
		return bitmap;
	}
	public void setBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
	}
}
