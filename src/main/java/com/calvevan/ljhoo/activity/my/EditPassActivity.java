/*
 * Changes the member's password. Checks run in order and stop at the first failure: old, new and
 * confirm fields must be non-blank, then new must equal confirm. Passing input is URL-encoded into
 * a form body and posted through requestTck, and a success dialog closes the screen.
 */
package com.calvevan.ljhoo.activity.my;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.calvevan.ljhoo.R;
import com.calvevan.ljhoo.common.AbstractActivity;
import com.calvevan.ljhoo.common.DialogUtil;

import java.net.URLEncoder;
import java.util.Map;

import org.apache.commons.wsclient.entity.Json;
import org.apache.commons.wsclient.listener.ResponseListener;

/**
 * 修改密码
 */
public class EditPassActivity extends AbstractActivity{

	private TextView txtOldPwd,txtNewPwd,txtNewPwd2;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_edit_pass);
		setTopTitle("修改密码", false, null);
		findView(R.id.txtSubmit).setOnClickListener(this);
		txtOldPwd=(TextView)findView(R.id.txtOldPwd);
		txtNewPwd=(TextView)findView(R.id.txtNewPwd);
		txtNewPwd2=(TextView)findView(R.id.txtNewPwd2);
	}
	
	@Override
	public void onClick(View v) {
		if(toolUtil.isBlank(getText(txtOldPwd))){
			prompt("原密码不能为空");
		}
		else if(toolUtil.isBlank(getText(txtNewPwd))){
			prompt("新密码不能为空");
		}
		else if(toolUtil.isBlank(getText(txtNewPwd2))){
			prompt("确认密码不能为空");
		}
		else if(!getText(txtNewPwd).equals(getText(txtNewPwd2))){
			prompt("新密码和确认密码不一致");
		}
		else{
			try {
				// UTF-8 URL-encoding keeps characters such as & or = inside a password from
				// splitting the form body; only old and new passwords are sent, not the
				// confirmation.
				String params="oldPass="+URLEncoder.encode(getText(txtOldPwd), "UTF-8")+"&newPass="+URLEncoder.encode(getText(txtNewPwd), "UTF-8");
				requestTck("/memberPoint/passwd.htm", params, "正在提交数据....", new ResponseListener() {
					@Override
					public void onSuccess(Json json) {
						DialogUtil.showSuccess("密码已经修改，请牢记！", EditPassActivity.this,new DialogUtil.DialogCloseListener() {
						@Override
						public void onClose(Map<String, Object> item) {
							// Closing the dialog ends the screen.
							finish();
						}
						});
					}
				},false,true,0);
			} catch (Exception e) {
			}
		}
	}
}
