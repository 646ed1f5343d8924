/*
 * Resets a forgotten password by mobile phone, reusing the activity_edit_mobile layout with new
 * hints. Both buttons share one onClick, which validates the phone number first. The get-code
 * button asks DensityUtil.sendCode for a verification code and runs a countdown on itself. Submit
 * checks the code and new password, posts them with the push client id to /login/findPwd.htm and,
 * on success, passes the response to initMemberServer and finishes with RESULT_OK.
 */
package com.calvevan.ljhoo.activity.home.outer;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.calvevan.ljhoo.R;
import com.calvevan.ljhoo.common.AbstractActivity;
import com.calvevan.ljhoo.service.DatabaseService;


import org.apache.commons.wsclient.entity.Json;
import org.apache.commons.wsclient.listener.ResponseListener;
import org.apache.commons.wsclient.util.DensityUtil;
import org.apache.commons.wsclient.util.JdbcUtil;

public class FindPwdActivity extends AbstractActivity {
	private TextView txtMobile,txtCode,txtPwd,txtGetCode;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_edit_mobile);
		this.setTopTitle("找回密码", false, null);
		this.txtMobile = (TextView)this.findView(R.id.txtMobile);
		this.txtMobile.setHint("输入手机号码");
		this.txtCode = (TextView)this.findView(R.id.txtCode);
		this.txtPwd = (TextView)this.findView(R.id.txtPwd);
		this.txtPwd.setHint("输入新密码");
		this.txtGetCode = (TextView)this.findView(R.id.txtGetCode);
		this.txtGetCode.setOnClickListener(this);
		this.findView(R.id.txtSubmit).setOnClickListener(this);
	}
	
	@Override
	public void onClick(View v) {
		// The phone checks come before the button id is examined, so both buttons need a valid
		// number.
		if(toolUtil.isBlank(this.getText(txtMobile))){
    		this.prompt("手机号码不能为空");
    	}else if(!this.isMobile(this.getText(txtMobile),true,false,null)){
    		this.prompt("手机号码必须是1开头的11位数字");
    	}else if(v.getId() == R.id.txtGetCode){
			// Status handling: fail shows the server message, begin disables the button and shows
			// the remaining seconds, timing refreshes the seconds, and end re-enables it with its
			// original label. The button stays disabled for the whole countdown.
			DensityUtil.sendCode(this.getText(txtMobile), 1, true, this, new DensityUtil.SendCodeListener() {
				@Override
				public void after(DensityUtil.SendCodeStatus status, Json json) {
					if(status == DensityUtil.SendCodeStatus.fail){
						FindPwdActivity.this.prompt(json.getMessage());
					}else if(status == DensityUtil.SendCodeStatus.begin){
						txtGetCode.setEnabled(false);
						txtGetCode.setText(DensityUtil.sendCodeSecond+"秒");
					}else if(status == DensityUtil.SendCodeStatus.timing){
						txtGetCode.setText(DensityUtil.sendCodeSecond+"秒");
					}else if(status == DensityUtil.SendCodeStatus.end){
						txtGetCode.setEnabled(true);
						txtGetCode.setText(FindPwdActivity.this.getString(R.string.get_code));
					}
				}
			});
		}else if(v.getId() == R.id.txtSubmit){
    		if(toolUtil.isBlank(this.getText(txtCode))){
        		this.prompt("验证码不能为空");
        	}else if(toolUtil.isBlank(this.getText(txtPwd))){
        		this.prompt("登录密码不能为空");
        	}else{
        		try {
        			// The push client id is read from local settings and sent with the request.
        			String clientId = JdbcUtil.get().getSetting(DatabaseService.KEY_PUSH_CLIENT_ID);
        			String params = web.getParams(new String[] {"mobile","pwd","code","clientId"} ,new Object[] {this.getText(txtMobile),
        					this.getText(txtPwd),this.getText(txtCode),clientId});
					requestTck("/login/findPwd.htm", params,"正在提交数据....", new ResponseListener() {
						@Override
						public void onSuccess(Json resultJson) {
							// The response goes to initMemberServer before the activity returns
							// RESULT_OK to its caller.
							initMemberServer(resultJson);
							setResult(Activity.RESULT_OK, new Intent());
							finish();
						}
					}, false, true, 0l);
				} catch (Exception e) {}
        	}
		}
	}

}
