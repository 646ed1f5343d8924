/*
 * Carries out the page-facing WebViewInterface calls on an activity and runs the image pick, crop
 * and upload flow behind showUploadImg. showUploadImg keeps its decoded options in webParam and
 * offers album or camera. The pick comes back through onActivityResult, which sends the image to
 * cropping when webParam's "cut" is positive and otherwise passes it to selectImageAfter.
 * selectImageAfter shrinks, rotates and rewrites the file. It then either hands the File to
 * uploadImageAfter or uploads it on a worker thread whose reply reaches uploadImgHandler, which
 * passes the server filename on.
 */
package com.calvevan.ljhoo.common;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import com.calvevan.ljhoo.R;

import java.io.File;
import java.net.URLDecoder;

import org.apache.commons.wsclient.util.DensityUtil;
import org.apache.commons.wsclient.util.FileUtil;
import org.apache.commons.wsclient.util.ImageUtil;
import org.apache.commons.wsclient.util.WebUtil;
import org.json.JSONObject;

/**
 * 实现网页中定义的接口
 */
@SuppressLint("HandlerLeak")
public class WebViewImpl extends AbstractActivity implements WebViewInterface {

	/**
	 * Options from the latest showUploadImg call, read later for "cut" and "upload". While it is
	 * null, the first getInt in onActivityResult throws and that result is dropped by the catch.
	 */
	public JSONObject webParam = null;

	@Override
	public void webShowNav(String param) {
	}

	@Override
	public void showGallery(String param) {
		try {
			// The argument is URL-encoded JSON with a string "pics" and an int "position". A
			// decode error or a missing key ends the call with no gallery shown.
			JSONObject json = new JSONObject(URLDecoder.decode(param, "UTF-8"));
			showGallery(json.getString("pics"), json.getInt("position"), true);
		} catch (Exception e) {

		}
	}

	@Override
	public void showUploadImg(String param) {
		try {
			// Kept in a field because the picked image arrives later, in onActivityResult.
			webParam = new JSONObject(URLDecoder.decode(param, "UTF-8"));
			DialogUtil.showTwo(new String[] { "相册", "拍照" }, this,
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							DialogUtil.closeDialog();
							// The choice is matched by the tapped item's label, so these strings
							// must equal the ones in the array above.
							if ("相册".equals(getText((TextView) v))) {
								showAlbumChooser();
							} else if ("拍照".equals(getText((TextView) v))) {
								showCameraChooser();
							}
						}
					});
		} catch (Exception e) {
		}
	}

	/**
	 * 图片上传（或无需上传时选择）完成后的处理，由子类重写
	 * 
	 */
	protected void uploadImageAfter(Object uploadFilename) {

	}

	protected void selectImageAfter(File file) throws Exception {
		Bitmap bitmap = ImageUtil.get().getFileBitmap(file.getAbsolutePath());
		bitmap = ImageUtil.get().reduce(bitmap, LjhooUtil.size[0].intValue(),
				LjhooUtil.size[1].intValue(), true);
		// The angle is read from the file on disk before saveBitmap below overwrites that file
		// with the reduced PNG.
		bitmap = ImageUtil.get().rotate(bitmap,
				ImageUtil.get().getAngle(file.getAbsolutePath()));
		FileUtil.get().saveBitmap(bitmap, file.getAbsolutePath(),
				Bitmap.CompressFormat.PNG);
		// A missing "upload" key leaves this true, so uploading is the default.
		boolean isUpload = true;
		try {
			isUpload = webParam.getBoolean("upload");
		} catch (Exception e) {

		}
		if (!isUpload) {
			uploadImageAfter(file);
		} else if (WebUtil.get().isNet()) {
			DialogUtil.showLoading(this);
			// The upload runs off the UI thread, and its response string travels under "result" in
			// a Message to uploadImgHandler.
			new Thread() {
				public void run() {
					try {
						Bundle b = new Bundle();
						b.putString("result", FileUtil.get().upload(
								getString(R.string.upload_url), file));
						Message m = new Message();
						m.setData(b);
						uploadImgHandler.sendMessage(m);
					} catch (Exception e) {
						// An empty message still lets the handler close the loading dialog.
						DensityUtil.e("selectImageAfter", e);
						uploadImgHandler.sendEmptyMessage(0);
					}
				};
			}.start();
		} else {
			prompt("找不到可用的网络连接");
		}
	}

	/**
	 * Request codes: ACT_RESULT_ALBUM is a picked image from data, ACT_RESULT_CAMERA a camera shot in
	 * TEMP_IMG under the file root, ACT_RESULT_CUT_IMG the cropped bitmap in the "data" extra.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		try {
			if (Activity.RESULT_OK == resultCode && null != data
					&& requestCode == ACT_RESULT_ALBUM) {
				// A positive "cut" is passed to showCutImg, whose result returns here as
				// ACT_RESULT_CUT_IMG; without a "cut" key, getInt throws and the pick is dropped.
				if (webParam.getInt("cut") > 0) {
					showCutImg(FileUtil.get().getFile(this, data.getData()),
							webParam.getInt("cut"));
				} else {
					selectImageAfter(FileUtil.get().getFile(this,
							data.getData()));
				}
			}
			// ACT_RESULT_CAMERA does not require data, since the image is read from TEMP_IMG rather
			// than from the intent.
			if (Activity.RESULT_OK == resultCode && requestCode == ACT_RESULT_CAMERA) {
				if (webParam.getInt("cut") > 0) {
					showCutImg(new File(FileUtil.get().getRoot() + "/"
							+ TEMP_IMG), webParam.getInt("cut"));
				} else {
					selectImageAfter(new File(FileUtil.get().getRoot() + "/"
							+ TEMP_IMG));
				}
			}
			if (Activity.RESULT_OK == resultCode && null != data
					&& requestCode == ACT_RESULT_CUT_IMG) {
				Bundle extras = data.getExtras();
				Bitmap photo = extras.getParcelable("data");
				// The cropped bitmap overwrites TEMP_IMG, the same path ACT_RESULT_CAMERA uses.
				FileUtil.get().saveBitmap(photo,
						FileUtil.get().getRoot() + "/" + TEMP_IMG,
						Bitmap.CompressFormat.PNG);
				selectImageAfter(new File(FileUtil.get().getRoot() + "/"
						+ TEMP_IMG));
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Closes the loading dialog before parsing, so the failure message dismisses it too. For
	 * example, {"success":true,"data":{"filename":"a.png"}} calls uploadImageAfter("a.png"), while
	 * "success" false prompts the server's "message".
	 */
	private Handler uploadImgHandler = new Handler() {
		@Override
		public void handleMessage(Message message) {
			DialogUtil.closeDialog();
			try {
				JSONObject json = new JSONObject(message.getData().getString(
						"result"));
				if (json.getBoolean("success")) {
					uploadImageAfter(json.getJSONObject("data").getString(
							"filename"));
				} else {
					prompt(json.getString("message"));
				}
			} catch (Exception e) {
			}
		}
	};
}
