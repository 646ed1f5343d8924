package com.calvevan.ljhoo.common;

/**
 * Calls from the web page; each receives one JSON string.
 */
public interface WebViewInterface {

	/**
	 * 在自定义的导航去显示导航的不同按钮和样式
	 * 
	 * @param json
	 *            根据JSONArray返回按钮的顺序
	 */
	void webShowNav(String json);

	/**
	 * 显示相册，并设置当前开始显示的位置
	 * 
	 * @param json
	 *            根据JSONObject返回要显示的图片List和开始位置
	 */
	void showGallery(String json);

	/**
	 * 显示照片选择框，进行上传
	 * 
	 * @param json
	 *            根据JSONObject返回参数
	 */
	void showUploadImg(String json);
}
