package org.apache.commons.wsclient.chars;

/**
 * 常量
 */
public final class Constant {

	/** 头像、联系人照片的尺寸(裁剪尺寸) **/
	public static final int PHOTO_SIZE = 200;

	/** 打开网页(BrowserActivity)的请求码 **/
	public static final int REQUEST_CODE_WEB = 1000;

	/**
	 * 第三方
	 */
	public static final class Third {
		/** 接口ak, 占位值, 不是真实的key **/
		public static final String URL_MAP_KEY = "placeholder-ak";
	}
}
