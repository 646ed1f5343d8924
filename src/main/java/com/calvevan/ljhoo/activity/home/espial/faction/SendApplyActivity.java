/*
 * Submits an application to join the faction whose id is the string extra "id". Both fields must
 * be non-blank. The request posts factionId, branch and reason, and once the success dialog closes
 * the faction detail screen is flagged for reload and this screen finishes.
 */
package com.calvevan.ljhoo.activity.home.espial.faction;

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
 * 功能：申请加入帮派
 */
public class SendApplyActivity extends AbstractActivity {
	private TextView txtBranch;
	private TextView txtReason;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_send_apply);
		setTopTitle("申请加入组织", false, "提交");
		
		txtBranch = (TextView) findView(R.id.txtBranch);
		txtReason = (TextView) findView(R.id.txtReason);
	}


	@Override
	public void onClick(View v) {
		// There is no view-id check, so every click routed here validates and submits; branch is
		// checked before reason.
		if(toolUtil.isBlank(getText(txtBranch))) {
			prompt("申报部门不能为空");
		} else if(toolUtil.isBlank(getText(txtReason))) {
			prompt("申请理由不能为空");
		} else {
			String params = web.getParams(new String[]{"factionId", "branch", "reason"}, 
					new Object[]{getIntent().getStringExtra("id"), getText(txtBranch), getText(txtReason)});
			requestTck("/factionApply/apply.htm", params, "正在提交数据....", 
				new ResponseListener() {
					@Override
					public void onSuccess(Json json) {
						DialogUtil.showSuccess("申请成功，请耐心等待\n组织管理员的审核！", SendApplyActivity.this, new DialogUtil.DialogCloseListener() {
							@Override
							public void onClose(Map<String, Object> option) {
								// This runs only when the dialog closes, not when the response
								// arrives.
								FactionDetailActivity.isRefresh = true;
								SendApplyActivity.this.finish();
							}
						});
					}
				}, false, true, 0L);
		}
	}
}
