/*
 * Callback that reports the index of the view switched to.
 */
package org.apache.commons.wsclient.listener;

/**
 * 滑动视图切换回调
 */
public interface GlideChangedListener {
	public void onViewChanged(int index);
}
