/*
 * Collects an application to register a student organization by reusing the feedback layout. The
 * about area is hidden and the text field's hint asks for city, school, organization type, phone
 * and name in one entry. Submission posts that text as a single content value to the same
 * opinion.htm endpoint used for feedback, then a success dialog closes the screen.
 */
package com.calvevan.ljhoo.activity.my;

import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.calvevan.ljhoo.R;
import com.calvevan.ljhoo.common.AbstractActivity;
import com.calvevan.ljhoo.common.DialogUtil;

import java.util.Map;

import org.apache.commons.wsclient.entity.Json;
import org.apache.commons.wsclient.listener.ResponseListener;

/**
 * 申请注册官方学生组织
 */
public class RegFactionActivity extends AbstractActivity {

	private TextView txtOpinion;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_opinion_about);
		setTopTitle("申请注册官方学生组织", false, "提交");
		// The layout's about area is not needed here, so only the input field remains.
		findView(R.id.slwAbout).setVisibility(View.GONE);
		txtOpinion = (TextView) findView(R.id.txtOpinion);
		txtOpinion.setHint("请输入城市，学校，组织类型，电话，姓名");

	}

	@Override
	public void onClick(View v) {
		// The top-right button, labelled by setTopTitle, is the only submit control.
		if (v.getId() == R.id.txtTopRight) {
			if (toolUtil.isBlank(getText(txtOpinion))) {
				prompt("内容不能为空");
			} else {
				// The details are not split into separate fields; the server receives them as one
				// escaped string.
				requestTck("/login/opinion.htm", "content=" + Uri.encode(getText(txtOpinion)), "正在提交数据....", new ResponseListener() {
					@Override
					public void onSuccess(Json json) {
						try {
							String msg = "感谢您的参与，我们将在24小时内与您联系！";
							DialogUtil.showSuccess(msg, RegFactionActivity.this, new DialogUtil.DialogCloseListener() {
								@Override
								public void onClose(Map<String, Object> item) {
									finish();
								}
							});
						} catch (Exception e) {
						}
					}
				}, false, true, 0);
			}
		}
	}
}
