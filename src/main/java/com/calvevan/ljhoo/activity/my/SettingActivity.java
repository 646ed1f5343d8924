/*
 * Settings menu. Three entries open the password, mobile and terms screens. Exit logs out: it
 * deletes the saved memberInfo.app, clears Member.loginer, resets cookies through LjhooUtil, and
 * returns RESULT_OK to the caller before finishing.
 */
package com.calvevan.ljhoo.activity.my;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.calvevan.ljhoo.R;
import com.calvevan.ljhoo.common.AbstractActivity;
import com.calvevan.ljhoo.common.LjhooUtil;

import org.apache.commons.wsclient.entity.Member;
import org.apache.commons.wsclient.util.FileUtil;

/**
 * 设置
 */
public class SettingActivity extends AbstractActivity {

	public final static int LOGOUT_TAG = 0x65;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting);
		setTopTitle("设置", false, null);
		findView(R.id.txtPwd).setOnClickListener(this);
		findView(R.id.txtMobile).setOnClickListener(this);
		findView(R.id.txtExit).setOnClickListener(this);
		findView(R.id.txtPropty).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.txtPwd) {
			jump(EditPassActivity.class, null, null, null, null);
		} else if (v.getId() == R.id.txtMobile) {
			jump(EditMobileActivity.class, null, null, null, null);
		} else if (v.getId() == R.id.txtExit) {
			FileUtil fu=FileUtil.get();
			try{
				// This removes the file that EditMobileActivity serializes the member into, so no
				// saved session survives logout.
				fu.deleteFolder(fu.getContextRoot()+"memberInfo.app");
			}
			catch(Exception e){
			}
			// Clearing the in-memory member as well means neither the stored nor the live session
			// remains.
			Member.loginer=null;
			//清空cookie
 			LjhooUtil.setCookie(this);
			// RESULT_OK lets the screen that started this one react to the logout.
			setResult(RESULT_OK, new Intent());
			finish();
		} else if (v.getId() == R.id.txtPropty) {// 服务条款
			// This title makes OpinionAboutActivity load propty.txt and hide the input field.
			jump(OpinionAboutActivity.class, null, new String[] { "title" }, new Object[] { "服务条款" }, null);
		}
	}
}
