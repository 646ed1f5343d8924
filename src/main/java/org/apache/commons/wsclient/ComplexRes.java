/*
 * Holds app-wide state and resource ids as public static fields, grouped into nested classes named
 * after the Android resource categories (layout, string, id, drawable and so on). Nothing here
 * assigns the int ids beyond their default of 0, and 0 is not a valid Android resource id, so each
 * id must be stored before it is used. The context class carries shared runtime state such as the
 * application, the current screen, window size, server settings and the image cache. Any class can
 * read or write that state through static access.
 */
package org.apache.commons.wsclient;

import android.app.Application;

import com.baidu.mapapi.BMapManager;

import org.apache.commons.wsclient.util.ImageMemoryCache;
import org.apache.commons.wsclient.view.Validate;

public final class ComplexRes {
	
	/**
	 * ping_server starts true, so the server counts as reachable until something clears it.
	 * db_path, version and userAgent start empty rather than null, while application, validate,
	 * win_size, map_manager, the push ids, rootUrl and memoryCache start null.
	 */
	public static final class context {
		/** Application对象 **/
		public static Application application;
		/** 当前Fragment/Activity引用 **/
		public static Validate validate;
		/** 窗口大小 **/
		public static int win_size[];
		/** 是否ping通服务器 **/
		public static boolean ping_server=true;
		/** 百度地图管理器 **/
		public static BMapManager map_manager=null;
		/** db文件的路径 **/
		public static String db_path="";
		/** 应用版本号 **/
		public static String version="";
		/** push推送用户id **/
		public static String push_user_id=null;
		/** push推送通道id **/
		public static String push_channel_id=null;
		public static boolean isLine=false;		//是否连接正式服务器
		public static String userAgent="";		//http请求头
		/**
		 * Starts null, unlike the empty-string fields beside it, so readers must test for null
		 * rather than for an empty string.
		 */
		public static String rootUrl=null;
		/** 缓存 **/
		public static ImageMemoryCache memoryCache=null;
	}
	/**
	 * Array resource ids; cardRemarks stays 0 until assigned.
	 */
	public static final class array {
		public static int cardRemarks=0;
	}
	public static final class style {
		public static int dialog=0;
	}
	public static final class anim {
		
	}

	public static final class dimen {
		
	}

	/**
	 * Layout ids for the browser, menu, share, scanner and plan-node screens, each 0 until
	 * assigned.
	 */
	public static final class layout {
		public static int browser=0;
		public static int right_menu_item=0;
		public static int share=0;
		public static int share_item=0;
		public static int activity_scanner_card=0;
		public static int activity_share_scanner=0;
		public static int activity_plan_node=0;
	}

	public static final class color {
		public static int viewfinder_mask=0;
		public static int result_view=0;
		public static int possible_result_points=0;
	}

	/**
	 * String resource ids; iat_engine and iat_rate have both a preference_key_ and a
	 * preference_default_ entry, while the three tts keys have no default entry here.
	 */
	public static final class string {
		/** 扫描字符串信息 **/
		public static int scan_text=0;
		public static int preference_app_id=0;
		public static int preference_key_iat_engine=0;
		public static int preference_default_iat_engine=0;
		public static int preference_key_iat_rate=0;
		public static int preference_default_iat_rate=0;
		public static int preference_key_tts_role=0;
		public static int preference_key_tts_speed=0;
		public static int preference_key_tts_volume=0;
		/** 地图KEY **/
		public static int map_key=0;
		/** 百度API KEY **/
		public static int baidu_api_key=0;
		/** 应用名字符串(提示用) **/
		public static int app_name=0;
		/** 确认保存的字符串提示 **/
		public static int confirmSaveCard=0;
		/** 确认更新版本，是否下载 **/
		public static int confirm_download=0;
		/** 下载完成，是否安装？请到【设备管理】确保本应用没有相应权限，否则无法安装 **/
		public static int download_over_setup=0;
		public static int download_err=0;
		public static int start_download=0;
		public static int download_over=0;
	}

	public static final class drawable {
		public static int ask=0;
		public static int info=0;
		public static int dialog_panel_click=0;
		public static int dialog_button_click=0;
		public static int share_more=0;
		public static int icon_marke=0;
		public static int icon_markf=0;
		public static int popup=0;
		public static int ico_check=0;
		public static int ico_check_ed=0;
		public static int pop_prompt=0;
	}

	/**
	 * Raw resource ids; beep is the only entry.
	 */
	public static final class raw {
		
		public static int beep=0;
	}

	/**
	 * View ids and other ids share this one class, each 0 until assigned.
	 */
	public static final class id {
		public static int wbBrowser=0;
		public static int quit=0;
		public static int decode=0;
		public static int restart_preview=0;
		public static int return_scan_result=0;
		public static int launch_product_query=0;
		public static int decode_succeeded=0;
		public static int decode_failed=0;
		public static int auto_focus=0;
		public static int selected_view=0;
		public static int preview_view=0;
		public static int viewfinder_view=0;
		public static int tvCloseScanner=0;
		public static int textCacheApn=0;
		public static int tvBrowserTitle=0;
		public static int ivBrowserMenu=0;
		public static int tvItem=0;
		public static int imgPhoto=0;
		public static int lblContent=0;
		public static int ivIcon=0;
		public static int tvName=0;
		public static int dialog_layout=0;
		public static int llLine1=0;
		public static int llLine2=0;
	}
	
	/**
	 * Follows the styleable layout: SlidingMenu is the attribute array and each SlidingMenu_ int
	 * is an index into it for reading one attribute.
	 */
	public static final class styleable {
		/**
		 * Null until assigned, so reading attributes before it is set fails.
		 */
		public static int[] SlidingMenu;
		public static int SlidingMenu_mode;
		public static int SlidingMenu_viewAbove;
		public static int SlidingMenu_viewBehind;
		public static int SlidingMenu_touchModeAbove;
		public static int SlidingMenu_touchModeBehind;
		public static int SlidingMenu_behindOffset;
		public static int SlidingMenu_behindWidth;
		public static int SlidingMenu_behindScrollScale;
		public static int SlidingMenu_shadowDrawable;
		public static int SlidingMenu_shadowWidth;
		public static int SlidingMenu_fadeEnabled;
		public static int SlidingMenu_fadeDegree;
		public static int SlidingMenu_selectorEnabled;
		public static int SlidingMenu_selectorDrawable;
	} 
}
