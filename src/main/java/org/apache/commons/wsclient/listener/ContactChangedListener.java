/*
 * Callback with no arguments, fired when contacts change.
 */
package org.apache.commons.wsclient.listener;

/**
 * 联系人变更回调
 */
public interface ContactChangedListener {
	public void onContactChanged();
}
