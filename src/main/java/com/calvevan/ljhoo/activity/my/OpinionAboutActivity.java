/*
 * One layout serves three screens chosen by the "title" extra: feedback, service terms, and about.
 * The feedback title shows the input field and gives the top-right button its submit text, and it
 * hides the scrolling text area. Any other title shows the scrolling text instead. That text comes
 * from about.txt, or from propty.txt for the terms title. Feedback is posted as one content value
 * to opinion.htm, and a success dialog then closes the screen.
 */
package com.calvevan.ljhoo.activity.my;

import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.calvevan.ljhoo.R;
import com.calvevan.ljhoo.common.AbstractActivity;
import com.calvevan.ljhoo.common.DialogUtil;

import java.io.InputStream;
import java.util.Map;

import org.apache.commons.wsclient.entity.Json;
import org.apache.commons.wsclient.listener.ResponseListener;
import org.apache.commons.wsclient.util.FileUtil;

/**
 * 意见建议or关于我们
 */
public class OpinionAboutActivity extends AbstractActivity{

	private TextView txtOpinion,txtAbout;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_opinion_about);
		String title=getIntent().getStringExtra("title");
		// Only the feedback title gets right-button text; every other title passes null.
		setTopTitle(title, false, "吐槽".equals(title) ? "提交" :null);
		txtOpinion=(TextView)findView(R.id.txtOpinion);
		txtAbout=(TextView)findView(R.id.txtAbout);
		txtOpinion.setVisibility(("吐槽".equals(title)) ? View.VISIBLE : View.GONE);
		findView(R.id.slwAbout).setVisibility(!("吐槽".equals(title)) ? View.VISIBLE : View.GONE);
		try{
			// about.txt is opened first, and only the terms title swaps it for propty.txt, so an
			// unknown or missing title still shows the about text.
			InputStream is=getResources().getAssets().open("about.txt");
			if("服务条款".equals(title)){
				is.close();
				is=getResources().getAssets().open("propty.txt");
			}
			// The text is loaded in every mode, even when its area is hidden.
			txtAbout.setText(FileUtil.get().readFile(is, "UTF-8", 1, true));
		}
		catch(Exception e){
		}
	}
	
	@Override
	public void onClick(View v) {
		// Only the top-right button is handled, and it is given text only in feedback mode.
		if(v.getId()==R.id.txtTopRight){
			if(toolUtil.isBlank(getText(txtOpinion))){
				prompt("意见或建议不能为空");
			}
			else{
				// Uri.encode escapes the free text so it can stand as the content form value.
				requestTck("/login/opinion.htm", "content="+Uri.encode(getText(txtOpinion)), "正在提交数据....", new ResponseListener() {
					@Override
					public void onSuccess(Json json) {
						try{
							String msg="感谢您对我们提出宝贵的意见\n或建议，我们会认真处理！";
							DialogUtil.showSuccess(msg, OpinionAboutActivity.this,new DialogUtil.DialogCloseListener() {
							@Override
							public void onClose(Map<String, Object> item) {
								finish();
							}
							});
						}
						catch(Exception e){
						}
					}
				},false,true,0);
			}
		}
	}
}
