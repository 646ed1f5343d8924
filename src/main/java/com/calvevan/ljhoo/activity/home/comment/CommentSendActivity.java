/*
 * Composes and posts a comment with optional images. Each child ImageView of lltImages is an image
 * slot. Tapping a slot remembers it and opens the upload picker, and uploadImageAfter stores the
 * returned image name in that slot's content description and shows a thumbnail. Publishing checks
 * the nickname and content, gathers the stored names into a JSON array, and posts them with type
 * and outerId from the intent. It then sets refresh flags on SaleDetailActivity and MainActivity
 * and returns RESULT_OK.
 */
package com.calvevan.ljhoo.activity.home.comment;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calvevan.ljhoo.R;
import com.calvevan.ljhoo.activity.MainActivity;
import com.calvevan.ljhoo.activity.home.sale.SaleDetailActivity;
import com.calvevan.ljhoo.common.WebViewImpl;
import com.calvevan.ljhoo.service.DatabaseService;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.wsclient.entity.Json;
import org.apache.commons.wsclient.entity.Member;
import org.apache.commons.wsclient.listener.ResponseListener;
import org.apache.commons.wsclient.util.EntityUtil;
import org.json.JSONArray;

/**
 * 发布评论
 * 
 */
public class CommentSendActivity extends WebViewImpl {
	private TextView txtContent;
	/**
	 * The last slot tapped; uploadImageAfter writes into it, so it has to be set before an upload
	 * finishes.
	 */
	private ImageView selectedImage;
	/**
	 * Image slots in layout order, which also fixes the order of names in the posted array.
	 */
	private List<ImageView> imageViews = new ArrayList<ImageView>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_comment_send);
		setTopTitle("发布评论", false, "发布");

		txtContent = (TextView) findView(R.id.txtContent);
		// 图片初始化任务
		LinearLayout lltImages = (LinearLayout) findView(R.id.lltImages);
		for (int i = 0; i < lltImages.getChildCount(); i++) {
			ImageView imageView = (ImageView) lltImages.getChildAt(i);
			imageView.setOnClickListener(this);
			imageViews.add(imageView);
		}
	}

	@Override
	public void onClick(View v) {
		try {
			if (v.getId() == R.id.txtTopRight) {// 发布
				// The posting member must have a nickname set before a comment is accepted.
				if (toolUtil.isBlank(Member.loginer.getNickname())) {
					prompt("个人资料中昵称为空，不能发表评论");
					return;
				}
				if (toolUtil.isBlank(getText(txtContent))) {
					prompt("评论内容不能为空");
					return;
				}
				JSONArray arr = new JSONArray();
				for (int i = 0; i < imageViews.size(); i++) {
					// Slots whose description is still null are skipped, so only uploaded image
					// names are sent.
					if (imageViews.get(i).getContentDescription() != null) {
						arr.put(imageViews.get(i).getContentDescription());
					}
				}
				// 发送到服务端
				String[] name = new String[] { "type", "outerId", "content", "images" };
				Object[] value = new Object[] { getIntent().getStringExtra("type"),
						getIntent().getStringExtra("outerId"), getText(txtContent), arr.toString() };
				String url = "/comment/send.htm";
				String params = web.getParams(name, value);
				requestTck(url, params, "正在提交数据....", new ResponseListener() {
					@Override
					public void onSuccess(Json resultJson) {
						// Set before finishing so the sale detail and main screens reload and show
						// the new comment.
						SaleDetailActivity.isRefresh = true;
						MainActivity.refreshIndex = 0;
						setResult(RESULT_OK, new Intent());
						finish();
					}
				}, false, true, 0);

			} else {
				// Any click other than the top-right button is treated as an image slot.
				selectedImage = (ImageView) v;
				Map<String, Object> params = toolUtil.createMap(new String[] { "cut", "upload" }, new Object[] { 0, true }); // cut=0不裁剪，upload=true上传
				// The upload options are serialised to JSON and URL-encoded as UTF-8 before being
				// passed on.
				showUploadImg(URLEncoder.encode(EntityUtil.get().toJson(params), "UTF-8"));
			}
		} catch (Exception e) {
		}
	}

	@Override
	protected void uploadImageAfter(Object result) {
		selectedImage.setContentDescription(result.toString()); // 每个图片存储图片名以待提交
		// Shows an 80 by 80 reduced version of the uploaded image in the tapped slot.
		loadImage(DatabaseService.get().getImgReduceUrl(result, 80, 80), selectedImage, null);
	}
}
