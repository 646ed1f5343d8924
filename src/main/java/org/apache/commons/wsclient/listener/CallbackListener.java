/*
 * Completion callback that receives its results as a string-keyed map.
 */
package org.apache.commons.wsclient.listener;

import java.util.Map;

/**
 * 结束回调, 参数按调用处约定
 */
public interface CallbackListener {
	public void onOver(Map<String, Object> map);
}
