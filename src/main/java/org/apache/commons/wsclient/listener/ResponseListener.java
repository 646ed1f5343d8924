/*
 * Callback that receives the parsed server reply as a Json object.
 */
package org.apache.commons.wsclient.listener;

import org.apache.commons.wsclient.entity.Json;

/**
 * 服务器请求回调, 读取本地备份而没有备份时json为null
 */
public interface ResponseListener {
	public void onSuccess(Json json);
}
