/*
 * Callback that receives the date the user picked.
 */
package org.apache.commons.wsclient.listener;

import java.util.Date;

/**
 * 日期选择回调
 */
public interface SelectDataListener {
	public void onSelect(Date date);
}
