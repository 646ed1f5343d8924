/*
 * Shows a paged list of comments for the target named by the intent extras type and outerId.
 * ListViewActivity drives loading: getUrlParam supplies the endpoint and the next page, getMap
 * turns each JSON record into a row, and getAdapter binds the rows. The top-right button opens
 * CommentSendActivity with request code 1, and a returned result reloads through onUpdate. Tapping
 * a like control posts a "commentLove" operation and then reloads the list.
 */
package com.calvevan.ljhoo.activity.home.comment;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.SimpleAdapter;

import com.calvevan.ljhoo.R;
import com.calvevan.ljhoo.common.ListViewActivity;
import com.calvevan.ljhoo.service.CommentService;
import com.calvevan.ljhoo.service.SchoolService;

import java.util.Map;

import org.apache.commons.wsclient.listener.CallbackListener;
import org.json.JSONObject;

/**
 * 评论列表界面
 * 
 */
public class CommentListActivity extends ListViewActivity {
	/**
	 * Read from the launching intent and used both for the list query and when opening the send
	 * screen.
	 */
	private String type, outerId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		type = getIntent().getStringExtra("type");
		outerId = getIntent().getStringExtra("outerId");
		setContentView(R.layout.activity_list);
		setTopTitle("评论列表", false, "发布评论");
		initListView(R.id.ltvList, true);

		setListAdapter();
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.txtTopRight) {// 去发布评论
			String[] field = new String[] { "type", "outerId" };
			Object[] value = new Object[] { type, outerId };
			jump(CommentSendActivity.class, null, field, value, 1);
		} else if (v.getId() == R.id.rltLove) {// 点赞
			// The like view's tag holds the comment id; the whole list reloads once the server
			// replies.
			SchoolService.get().operate(Long.valueOf(v.getTag().toString()), "commentLove", this, new CallbackListener() {
				@Override
				public void onOver(Map<String, Object> result) {
					CommentListActivity.this.onUpdate();
				}
			});
		}
	}

	@Override
	protected SimpleAdapter getAdapter() {
		return CommentService.get().getAdapter(listItem, this);
	}

	@Override
	protected Map<String, Object> getMap(JSONObject jsn) throws Exception {
		return CommentService.get().turn(jsn, listItem.size());
	}

	@Override
	protected String[] getUrlParam() {
		String[] name = new String[] { "type", "outerId", "page", "pageSize" };
		// Requests page getPage() + 1, e.g. page 3 when getPage() returns 2.
		Object[] value = new Object[] { type, outerId, pageBean.getPage() + 1L, pageBean.getPageSize() };
		return new String[] { "/comment/list.htm", web.getParams(name, value) };
	}

	@Override
	protected void listItemClick(Map<String, Object> item, View view, int position) {
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a non-null result triggers a reload; the send screen finishes with an empty Intent
		// after posting, while a back press returns no data.
		if (data == null)
			return;

		switch (requestCode) {
		case 1:
			onUpdate();
			break;
		}
	}
}
