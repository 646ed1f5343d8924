/*
 * Form for creating an interest faction from an icon, a name and a summary. Tapping the photo row
 * starts the inherited image upload with crop-size and upload options. The uploaded photo id
 * arrives in uploadImageAfter, which stores it in avatar and shows a rounded preview. The
 * top-right "完成" button checks all three fields and posts them to "/faction/create.htm". On
 * success it returns RESULT_OK and finishes.
 */
package com.calvevan.ljhoo.activity.home.espial.faction;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.calvevan.ljhoo.R;
import com.calvevan.ljhoo.common.WebViewImpl;
import com.calvevan.ljhoo.service.DatabaseService;

import java.net.URLEncoder;
import java.util.Map;

import org.apache.commons.wsclient.chars.Constant;
import org.apache.commons.wsclient.entity.Json;
import org.apache.commons.wsclient.listener.ResponseListener;
import org.apache.commons.wsclient.util.EntityUtil;

/**
 * 创建兴趣帮 界面
 */
public class CreateActivity extends WebViewImpl {
	
	private TextView txtTextName, txtFactionName, txtSummary;
	private ImageView imgPhoto;
	/**
	 * Set only by uploadImageAfter. While blank, no icon has been chosen and submission is
	 * blocked.
	 */
	private String avatar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_create_faction);

		setTopTitle("创建兴趣帮", false, "完成");
		findView(R.id.rltTextPhoto).setOnClickListener(this);
		txtTextName = (TextView) findView(R.id.txtTextName);
		txtTextName.setText("添加兴趣帮图标");
		txtTextName.setTextColor(Color.parseColor("#646464"));
		findView(R.id.txtOther).setVisibility(View.GONE);
		imgPhoto = (ImageView) findView(R.id.imgPhoto);
		txtFactionName = (TextView) findView(R.id.txtFactionName);
		txtSummary = (TextView) findView(R.id.txtSummary);
	}

	@Override
	public void onClick(View view) {
		
		// The try is there for URLEncoder's checked encoding exception; any exception in either
		// branch is ignored.
		try {
			if(view.getId() == R.id.rltTextPhoto){

				// The options map is turned into JSON and URL-encoded as UTF-8 before being passed
				// to showUploadImg.
				Map<String, Object> map = toolUtil.createMap(new String[] {
						"cut", "upload" }, new Object[] { Constant.PHOTO_SIZE, true });
				showUploadImg(URLEncoder.encode(EntityUtil.get().toJson(map), "UTF-8"));    // 调父类的上传图片方法
			}  else if(view.getId() == R.id.txtTopRight){

				// Checks run in order: icon, then name, then summary. The first missing field is
				// prompted and nothing is sent.
				if (toolUtil.isBlank(avatar)) {
					prompt("请选择兴趣帮图标");
					return;
				} else if (toolUtil.isBlank(getText(txtFactionName))) {
					prompt("兴趣帮名称不能为空");
					return;
				} else if (toolUtil.isBlank(getText(txtSummary))) {
					prompt("兴趣帮简介不能为空");
					return;
				} 
				String[] str = { "name", "avatar", "summary" };
				Object[] obj = { getText(txtFactionName), avatar, getText(txtSummary) };
				String param = web.getParams(str, obj);
				requestTck("/faction/create.htm", param, "正在提交数据....",
						new ResponseListener() {
					@Override
					public void onSuccess(Json resultJson) {
						
						// An empty intent with RESULT_OK tells the caller that a faction was
						// created.
						CreateActivity.this.setResult(RESULT_OK, new Intent());
						CreateActivity.this.finish();
					}
				}, true, true, 0);
				
			}
		} catch (Exception e) { }
	}
	
	
	@Override
	protected void uploadImageAfter(Object photoId) {
		// photoId must be non-null; its string form is what gets submitted as "avatar".
		avatar = photoId.toString();
		loadImage(DatabaseService.get().getImgRoundedUrl(photoId, 40), imgPhoto, null);
	}
}
