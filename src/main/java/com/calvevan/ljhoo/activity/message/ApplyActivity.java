/*
 * Shows the signed-in member's incoming friend requests as a searchable, paged list, and lets the
 * user reject or accept each one with a short reply. The inherited list code loads each page from
 * the request that getUrlParam builds. The view binder wires each row's two buttons to this
 * activity's onClick and tags them with the request id. doFinish posts the decision and reloads
 * the list. On acceptance it sets a static flag on NoticeActivity or FriendActivity, which that
 * screen checks in its onStart.
 */
package com.calvevan.ljhoo.activity.message;

import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.calvevan.ljhoo.R;
import com.calvevan.ljhoo.activity.home.espial.expert.ExpertListActivity;
import com.calvevan.ljhoo.common.DialogUtil;
import com.calvevan.ljhoo.common.ListViewActivity;
import com.calvevan.ljhoo.service.DatabaseService;
import com.calvevan.ljhoo.service.SaleService;

import java.util.Date;
import java.util.Map;

import org.apache.commons.wsclient.entity.Json;
import org.apache.commons.wsclient.listener.ResponseListener;
import org.json.JSONObject;

public class ApplyActivity extends ListViewActivity {

	private TextView    txtSearch;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search_list);
		
		setTopTitle("新朋友", false, "添加");
		
		txtSearch = (TextView) findView(R.id.txtSearch);
		txtSearch.setHint("输入昵称");
		
		// Tapping the search bar calls onUpdate, which reloads the list using whatever text is in
		// txtSearch at that moment.
		findView(R.id.rltSearch).setOnClickListener(this);
		
		initListView(R.id.ltvList, true);
		setListAdapter();
	}
	
	@Override
	protected String[] getUrlParam() {
		String[] parameterNames = new String[]{"searchName", "page", "pageSize"};
		// The page number is one past the page pageBean holds, so each call fetches the page after
		// the rows already loaded.
		Object[] parameterValues = new Object[]{getText(txtSearch),  pageBean.getPage() + 1, pageBean.getPageSize()};
		return new String[]{"/friendApply/list.htm", web.getParams(parameterNames, parameterValues)};
	}
	@Override
	protected SimpleAdapter getAdapter() {
		// Both buttons bind to the same "i" key, the row's position in listItem, so the binder can
		// look up the whole row map rather than a single field.
		SimpleAdapter adapter = new SimpleAdapter(this, listItem, R.layout.item_faction_apply,
				new String[]{"nickname", "avatar", "i", "i"}, 
				new int[]   {R.id.txtTextName, R.id.imgPhoto, R.id.txtNot, R.id.txtOver});
		
		adapter.setViewBinder(new SimpleAdapter.ViewBinder() {
			public boolean setViewValue(View view, Object data, String textRepresentation) {
				if(view.getId() == R.id.imgPhoto){
					String url = DatabaseService.get().getImgRoundedUrl(data, 40);
					loadImage(url, (ImageView)view, SaleService.get().getPhoto());
				}else if(view.getId() == R.id.txtTextName){
					((TextView)view).setText(toolUtil.cutStrEl(data.toString(), 21));
				}else if(view.getId() == R.id.txtNot){
					// data is the row index, and the tag takes the request id that doFinish later
					// sends as "id".
					Map<String, Object> map = listItem.get(Integer.parseInt(data.toString()));
					view.setOnClickListener(ApplyActivity.this);
					view.setTag(map.get("id"));
				}else if(view.getId() == R.id.txtOver){
					Map<String, Object> map = listItem.get(Integer.parseInt(data.toString()));
					view.setOnClickListener(ApplyActivity.this);
					view.setTag(map.get("id"));
				}else{
					return false;
				}
				return true;
			}
		});
		return adapter;
	}
	
	@Override
	protected void listItemClick(Map<String, Object> map, View view, int index) {
		try {
			JSONObject json = new JSONObject();
			// A missing createTime or reason, or a date that fails to parse, is swallowed, and
			// then no member panel is shown.
			Date date = dateUtil.formatDateTime().parse(map.get("createTime").toString());
			json.put("applyTime", dateUtil.formatDateTimeJieStr(date));
			json.put("applyReason", map.get("reason"));
			// applyId is passed as the member to show, with the formatted apply time and reason as
			// extra JSON.
			showMemberInfo(Long.valueOf(map.get("applyId").toString()), false, null, json);
		} catch (Exception e) {}
	}

	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.rltSearch){
			onUpdate();
		}else if(v.getId() == R.id.txtNot){
			// Rejection and acceptance share doFinish and differ only in the result string sent to
			// the server.
			doFinish("false", (TextView) v);
		}else if(v.getId() == R.id.txtOver){
			doFinish("true", (TextView) v);
		}else if(v.getId() == R.id.txtTopRight){
			jump(ExpertListActivity.class, null, null, null, null);
		}
	}

	private void doFinish(final String result, final TextView textView) {
		// The dialog title is built from the tapped button's own text.
		DialogUtil.showInput(this, getText(textView) + "请求", "", new DialogUtil.DialogCloseListener() {
			@Override
			public void onClose(Map<String, Object> map) {
				// Only the free-text reply is URL-encoded, because it is joined straight into a
				// form-style query string; the id comes from the button tag.
				String param = "reply=" + Uri.encode(String.valueOf(map.get("inputValue"))) + "&id=" + textView.getTag() + "&result=" + result;
				requestTck("/friendApply/finish.htm", param, "正在提交数据....", new ResponseListener() {
					@Override
					public void onSuccess(Json json) {
						// Only an acceptance flags another screen. The fromClass extra is set when
						// NoticeActivity opens this screen, so in that case the notice screen
						// opens the friend list; otherwise the friend list reloads on its next
						// start.
						if(Boolean.valueOf(result)){
							if(NoticeActivity.class.getName().equals(getIntent().getStringExtra("fromClass"))){
								NoticeActivity.isOpenFriend = true;
							}else{
								FriendActivity.isRefresh = true;
							}
						}
						// The list reloads after either outcome, so the handled request drops out
						// of the list.
						onUpdate();
					}
				}, false, true, 0);
			}
		}, "你想和对方说点什么", 200, null);
	}

	@Override
	protected String getNoResultPrompt() {
		return "酒是陈的好，朋友嘛~新的陈的都好~";
	}
}
