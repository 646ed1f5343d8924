package org.apache.commons.wsclient.entity;

import java.util.HashMap;
import java.util.Map;

/**
 * 服务器返回的数据 {success, message, data}
 */
public class Json {

	/** 是否成功 **/
	private boolean success;
	/** 提示信息 **/
	private String message;
	/** data对象的键值, EntityUtil.turnJson逐个放入 **/
	private Map<String, Object> data = new HashMap<String, Object>();

	/**
	 * data starts empty and is filled through getData().
	 */
	public Json(boolean success, String message) {
		this.success = success;
		this.message = message;
	}

	/**
	 * 获得data中的值, 不存在时为null
	 * @param key 键
	 * @return 原始的org.json值(JSONObject, JSONArray, String, Boolean, 数字)
	 */
	@SuppressWarnings("unchecked")
	public <T> T getKeyData(String key) {
		// The cast is unchecked. Asking for the wrong type throws ClassCastException where the
		// result is assigned, not here.
		return (T) data.get(key);
	}

	// Getters are named getSuccess/getMessage (not isSuccess), because EntityUtil.toJson only
	// reads get-prefixed getters and turnJson needs both keys back.
	public boolean getSuccess() {
		return success;
	}

	public String getMessage() {
		return message;
	}

	public Map<String, Object> getData() {
		return data;
	}
}
