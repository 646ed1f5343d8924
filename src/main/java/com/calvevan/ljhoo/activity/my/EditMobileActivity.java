/*
 * Rebinds the logged-in member's mobile number. One click handler serves both the get-code and the
 * submit buttons, and it checks the mobile field first, so neither action runs with an empty or
 * malformed number. Getting a code passes the number to DensityUtil.sendCode, whose status
 * callbacks drive the button's countdown text and enabled state. Submitting posts mobile, password
 * and code to the mobilePhone endpoint. On success the new number is written into Member.loginer,
 * that object is serialized to memberInfo.app so the stored session matches, and a success dialog
 * closes the screen.
 */
package com.calvevan.ljhoo.activity.my;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.calvevan.ljhoo.R;
import com.calvevan.ljhoo.common.AbstractActivity;
import com.calvevan.ljhoo.common.DialogUtil;

import java.util.Map;

import org.apache.commons.wsclient.entity.Json;
import org.apache.commons.wsclient.entity.Member;
import org.apache.commons.wsclient.listener.ResponseListener;
import org.apache.commons.wsclient.util.DensityUtil;
import org.apache.commons.wsclient.util.FileUtil;

/**
 * 修改手机号码
 */
public class EditMobileActivity extends AbstractActivity {

	/**
	 * Bound in onCreate and read on every click, so they must be set before any listener fires.
	 */
	private TextView txtMobile, txtCode, txtPwd;
	private TextView txtGetCode;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_edit_mobile);
		setTopTitle("绑定手机", false, null);
		txtMobile = (TextView) findView(R.id.txtMobile);
		txtCode = (TextView) findView(R.id.txtCode);
		txtPwd = (TextView) findView(R.id.txtPwd);
		txtGetCode = (TextView) findView(R.id.txtGetCode);
		// The activity listens to both buttons itself, and onClick tells them apart by view id.
		txtGetCode.setOnClickListener(this);
		findView(R.id.txtSubmit).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// 电话号码为空检验
		if (toolUtil.isBlank(getText(txtMobile))) {
			prompt("手机号码不能为空");
		}
		// 电话号码合法性验证
		else if (!isMobile(getText(txtMobile), true, false, null)) {
			prompt("手机号码必须是1开头的11位数字");
		}
		// 获取验证码
		else if (v.getId() == R.id.txtGetCode) {
			DensityUtil.sendCode(getText(txtMobile), 0, true, this, new DensityUtil.SendCodeListener() {
				@Override
				public void after(DensityUtil.SendCodeStatus status, Json json) {
					// The begin, timing and end statuses disable the button during the countdown
					// and show DensityUtil.sendCodeSecond, so no second code can be requested
					// mid-count.
					if (status == DensityUtil.SendCodeStatus.fail) {
						// On failure only the server message is shown, and the button state is
						// left unchanged.
						prompt(json.getMessage());
					} else if (status == DensityUtil.SendCodeStatus.begin) {
						txtGetCode.setEnabled(false);
						txtGetCode.setText(DensityUtil.sendCodeSecond + "秒");
					} else if (status == DensityUtil.SendCodeStatus.timing) {
						txtGetCode.setText(DensityUtil.sendCodeSecond + "秒");
					} else if (status == DensityUtil.SendCodeStatus.end) {
						txtGetCode.setEnabled(true);
						txtGetCode.setText(getString(R.string.get_code));
					}
				}
			});
		}
		// 提交绑定
		else if (v.getId() == R.id.txtSubmit) {
			if (toolUtil.isBlank(getText(txtCode))) {
				prompt("验证码不能为空");
			} else if (toolUtil.isBlank(getText(txtPwd))) {
				prompt("登录密码不能为空");
			} else {
				try {
					// Names and values are paired by position, so the two arrays must keep the
					// same order.
					String params = web.getParams(new String[] { "mobile", "pwd", "code" },
							new Object[] { getText(txtMobile), getText(txtPwd), getText(txtCode) });
					requestTck("/memberPoint/mobilePhone.htm", params, "正在提交数据....", new ResponseListener() {
						@Override
						public void onSuccess(Json json) {
							try {
								// The number is read from the field again when the response
								// arrives, and the member is updated before serializing so the
								// saved file carries it.
								Member.loginer.setMobilePhone(getText(txtMobile));
								// This is the same file SettingActivity deletes on logout.
								FileUtil.get().serialize(FileUtil.get().getContextRoot() + "memberInfo.app", Member.loginer);
								String msg = json.getMessage() + "，您可以用新手机登录了！";
								DialogUtil.showSuccess(msg, EditMobileActivity.this, new DialogUtil.DialogCloseListener() {
									@Override
									public void onClose(Map<String, Object> item) {
										finish();
									}
								});
							} catch (Exception e) {
							}
						}
					}, false, true, 0);
				} catch (Exception e) {
				}
			}
		}
	}
}
