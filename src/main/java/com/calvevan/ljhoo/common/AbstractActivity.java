/*
 * Base activity for the app's screens: it sends the loading hooks to DialogUtil, hides the
 * keyboard on stop, and offers helpers for picking, capturing and cropping images, whose results
 * come back to onActivityResult under the ACT_RESULT_* request codes. Every screen switch goes
 * through jump, which hands the call to LjhooUtil.jump with this activity as context;
 * showMemberInfo and showGallery are fixed forms of it. When the account is logged in elsewhere,
 * singleLogin shows a notice and, once it closes, either shows MainActivity's login view or
 * returns to MainActivity with its isSingleLogin flag set. initMemberServer turns a login response
 * into the stored Member.loginer.
 */
package com.calvevan.ljhoo.common;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.TextView;

import com.calvevan.ljhoo.R;
import com.calvevan.ljhoo.activity.MainActivity;
import com.calvevan.ljhoo.activity.home.outer.GalleryActivity;
import com.calvevan.ljhoo.activity.home.outer.MemberInfoActivity;
import com.calvevan.ljhoo.service.NoticeService;
import com.calvevan.ljhoo.service.SchoolService;

import java.io.File;
import java.util.Map;

import org.apache.commons.wsclient.entity.Json;
import org.apache.commons.wsclient.entity.Member;
import org.apache.commons.wsclient.util.DensityUtil;
import org.apache.commons.wsclient.util.EntityUtil;
import org.apache.commons.wsclient.util.FileUtil;
import org.apache.commons.wsclient.view.Validate;
import org.json.JSONObject;

/*****************************
 * APP抽象的基础类。
 * 【功能描述】：
 * 1.处理账号在其它设备登录后被迫下线的情况
 * 2.封装了拍照、截图、选择相册等的方法实现
 * 3.封装了APP常用的功能	
 *****************************/
@SuppressLint({ "HandlerLeak", "SimpleDateFormat" })
public abstract class AbstractActivity extends Validate implements View.OnClickListener { 
	// File name under FileUtil's root where the camera writes its photo; whoever handles
	// ACT_RESULT_CAMERA must read the same path.
	public static final String TEMP_IMG = "temp.png";
	// Separator of settings that hold several values, such as indexVersion.
	public static final String SPLIT_STR = "Φ";
	// Request codes given to startActivityForResult; onActivityResult tells album, camera and crop
	// results apart by these values, so they must stay distinct.
	public static final int ACT_RESULT_ALBUM = 3;
	public static final int ACT_RESULT_CAMERA = 4;
	public static final int ACT_RESULT_CUT_IMG = 5;

	@Override
	protected void onStop() {
		super.onStop();
		viewUtil.hideKeyboard(this);
	}

	@Override
	public void showCustomDialog() {
		// The loading indicator is DialogUtil's single shared dialog, so showing it dismisses
		// whatever dialog is currently showing.
		DialogUtil.showLoading(this);
	}
	
	@Override
	public void closeCustomDialog() {
		// Dismisses whichever dialog DialogUtil holds last, which may be a success, input or date
		// dialog rather than the loading one.
		DialogUtil.closeDialog();
	}
	
	@Override
	public void singleLogin(){
		LjhooUtil.setCookie(this);//清除COOKIE
		DialogUtil.showSuccess("您的账号已在其它设备登录，被迫下线！", this, new DialogUtil.DialogCloseListener(){
			@Override
			public void onClose(Map<String, Object> rep) {
				// Runs when the success notice's two-second timer fires. MainActivity switches to
				// its login view in place; any other activity sets MainActivity.isSingleLogin to 1
				// before jumping, so the flag is already set when MainActivity starts.
				if (AbstractActivity.this instanceof MainActivity){//显示登录界面
					LjhooUtil.getMain().showView(R.id.includeLogin);
				}else{
					MainActivity.isSingleLogin = 1;
					jump(MainActivity.class, null, null, null, null);
				}
			}
		});
	}
	
	/*******************
	 * 获取该Resource的Bitmap图像
	 * @param resId
	 * @return
	 *******************/
	public Bitmap resBitmap(int resId){
		return BitmapFactory.decodeResource(getResources(), resId);
	}
	
	public void onClick(View v) {
	}   

	/*******************
	 * 手机号码加密，保护用户隐私
	 * @param mobile
	 * @return
	 *******************/
	protected String encryptPhone(String mobile){
		// Only an 11-character, non-blank number is masked, keeping the first 3 and last 4
		// characters, e.g. 13812345678 becomes 138****5678; any other value is returned unchanged.
		return (!toolUtil.isBlank(mobile) && mobile.length() == 11) ? mobile.substring(0, 3) + "****" + mobile.substring(7, mobile.length()) : mobile;
	}
	
	/*******************
	 * 打开相册选择图片
	 *******************/
	public void showAlbumChooser(){
		// Picks from external images with an image MIME type; the chosen item arrives in
		// onActivityResult with ACT_RESULT_ALBUM.
		Intent intent= new Intent(Intent.ACTION_PICK, null);
		intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
		startActivityForResult(intent, ACT_RESULT_ALBUM);
	}
	
	/*******************
	 * 调用相机拍照
	 *******************/
	public void showCameraChooser(){
		try {
			// EXTRA_OUTPUT makes the camera write the full photo to TEMP_IMG instead of returning
			// it in the result intent. Any failure building or starting the intent is only logged,
			// and then no result arrives.
			Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
			intent.putExtra(MediaStore.EXTRA_OUTPUT,
					Uri.fromFile(new File(FileUtil.get().getRoot() + "/"
							+ TEMP_IMG)));
			startActivityForResult(intent, ACT_RESULT_CAMERA);
		} catch (Exception e) {
			DensityUtil.e("showCameraChooser");
		}
	}
	
	/*******************
	 * 图片裁剪
	 * @param file
	 * @param reqWidth
	 *******************/
	public void showCutImg(File file, int reqWidth){//比例1 * 1
		// Requests a square crop of reqWidth by reqWidth, e.g. 200 gives 200x200. With return-data
		// set, the cropped image comes back inside the result intent under ACT_RESULT_CUT_IMG, not
		// as a file.
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(Uri.fromFile(file), "image/*");
		intent.putExtra("crop", true);
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", reqWidth);
		intent.putExtra("outputY", reqWidth);
		intent.putExtra("return-data", true);
		startActivityForResult(intent, ACT_RESULT_CUT_IMG);
	}
	
	/*******************
	 * JAVA通用跳转
	 * @param cls
	 * @param jumpEvent
	 * @param keys
	 * @param values
	 * @param actRequestCode
	 *******************/
	@SuppressWarnings("rawtypes")
	public void jump(Class cls, String jumpEvent, String[] keys, Object[] values, Integer actRequestCode){
		// keys and values are paired by index, as showMemberInfo and showGallery build them; a
		// null actRequestCode is passed on unchanged.
		LjhooUtil.jump(cls, jumpEvent, keys, values, actRequestCode, this);
	}

	/*****************************
	 * 设置标题的方法
	 * @param title
	 * @param isShowMenu
	 * @param topRight
	 *****************************/
	public void setTopTitle(String title, boolean isShowMenu, String topRight){
		// The back label is the launching intent's "from" extra passed through cutStrEl with 9,
		// and the title is passed with 25.
		findView(R.id.rltTopBack).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				toBack(v);
			}
		});
		((TextView) findView(R.id.txtTopBack)).setText(toolUtil.cutStrEl(
				getIntent().getStringExtra("from"),9));
		((TextView) findView(R.id.txtTopTitle)).setText(toolUtil.cutStrEl(title, 25));
		// The menu icon and the right text both report to this activity's onClick, so a subclass
		// tells them apart by view id.
		findView(R.id.imgTopMenu).setOnClickListener(this);
		findView(R.id.imgTopMenu).setVisibility(isShowMenu ? View.VISIBLE : View.GONE);
		findView(R.id.txtTopRight).setOnClickListener(this);
		((TextView) findView(R.id.txtTopRight))
				.setText(toolUtil.isBlank(topRight) ? "" : topRight);
		// A blank topRight hides the right text completely instead of leaving an empty clickable
		// view.
		findView(R.id.txtTopRight).setVisibility(toolUtil.isBlank(topRight) ? View.GONE
				: View.VISIBLE);
	}
	
	/*****************************
	 * 初始化用户登录信息
	 * @param json
	 *****************************/
	public void initMemberServer(Json json) {
		try {
			// Steps run in order: parse "result" into Member.loginer, serialize it to
			// memberInfo.app under the context root, load notices, save the school, then store the
			// cookie. An exception at any step is logged and skips the rest, while the earlier
			// steps stay done.
			JSONObject memberInfo = json.getKeyData("result");
			Member.loginer = EntityUtil.get().jsonToBean(memberInfo,
					Member.class);
			FileUtil.get()
					.serialize(
							FileUtil.get().getContextRoot() + "memberInfo.app",
							Member.loginer);
			NoticeService.get().loadServerData();
			SchoolService.get().saveSchool(Member.loginer.getSchoolId(), Member.loginer.getSchoolName());
			LjhooUtil.setCookie(this);// 登陆成功后返回的cookie存起来
		} catch (Exception e) {
			DensityUtil.e(getClass().getName() + ".initMemberServer", e);
		}
	}
	
	/*****************************
	 * 显示指定用户的信息
	 * @param id（用户ID）
	 * @param showName（是否显示姓名）
	 * @param factionApply（班级管理处理消息，兴趣管理处理消息）
	 * @param reqData（请求添加好友数据）
	 *****************************/
	public void showMemberInfo(long id, boolean showName, JSONObject factionApply, JSONObject reqData){
		// JSON arguments are sent as strings, and null is sent as an empty string; reqData travels
		// under the key friendApply.
		jump(MemberInfoActivity.class, null, new String[]{"id", "showName", "factionApply", "friendApply"},
				new Object[]{id, showName, factionApply == null ? "" : factionApply.toString(), 
				reqData == null ? "" : reqData.toString()}, null);
	}

	/*******************
	 * 显示大图片的View
	 * @param pics
	 * @param index
	 * @param isWeb
	 *******************/
	public void showGallery(String pics, int index, boolean isWeb) {
		// The index is sent under the key position, and pics is passed on unchanged.
		jump(GalleryActivity.class, null, new String[] { "pics", "position",
				"isWeb" }, new Object[] { pics, index, isWeb }, null);
	}
}
