/*
 * Reviews join applications for one faction in a paged list from "/factionApply/list.htm" that can
 * be searched by name. Each row offers notify, reject and approve buttons. All three buttons are
 * bound to the row's "i" value. The ViewBinder uses that value as an index into listItem to tag
 * each button with the application id and to route its click to onClick. Notify and reject ask for
 * text in a dialog and refuse blank input, while approve sends a fixed remark. Each successful
 * request reloads the list, and approval also flags MemberListActivity and FactionDetailActivity
 * to refresh.
 */
package com.calvevan.ljhoo.activity.home.espial.faction;

import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.calvevan.ljhoo.R;
import com.calvevan.ljhoo.common.DialogUtil;
import com.calvevan.ljhoo.common.ListViewActivity;
import com.calvevan.ljhoo.service.DatabaseService;
import com.calvevan.ljhoo.service.SaleService;

import java.util.Date;
import java.util.Map;

import org.apache.commons.wsclient.entity.Json;
import org.apache.commons.wsclient.listener.ResponseListener;
import org.json.JSONObject;

/**
 * 面试审核
 */
public class ApplyListActivity extends ListViewActivity {
	
	private TextView txtSearch;
	private long factionId;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search_list);
		
		// The "factionId" extra must be a numeric string, or parseLong throws.
		factionId = Long.parseLong(getIntent().getStringExtra("factionId"));
		setTopTitle("面试审核", false, null);
		
		txtSearch = (TextView) findView(R.id.txtSearch);
		txtSearch.setHint("输入姓名");
		findView(R.id.rltSearch).setOnClickListener(this);
		initListView(R.id.ltvList, true);
		setListAdapter();
	}

	@Override
	protected SimpleAdapter getAdapter() {
		 
		// "i" is listed three times so that each of the three button views receives the row index.
		SimpleAdapter adapter = new SimpleAdapter(this, listItem, 
				R.layout.item_faction_apply,
				new String[] { "realname", "avatar", "i", "i", "i" },
				new int[] { R.id.txtTextName, R.id.imgPhoto, 
				R.id.txtNotice, R.id.txtNot, R.id.txtOver });
		
		adapter.setViewBinder(new SimpleAdapter.ViewBinder() {
			@Override
			public boolean setViewValue(View view, Object data, String textRepresentation) {
				// Returning true tells SimpleAdapter this view has been bound here. The else
				// branch returns false, which leaves the default binding.
				boolean flag = true;
				if (view.getId() == R.id.imgPhoto) {
					
					// The avatar is requested as a rounded image of size 40, with SaleService's
					// photo passed as the default.
					String strUrl = DatabaseService.get().getImgRoundedUrl(data, 40);
					loadImage(strUrl, (ImageView) view, SaleService.get().getPhoto());
				} else if (view.getId() == R.id.txtTextName) {
					
					((TextView) view).setText(toolUtil.cutStrEl(data.toString(), 21));
				} else if (view.getId() == R.id.txtNotice) {
					
					// Notify is shown only while status is "wait". The reject and approve buttons
					// keep their layout visibility.
					view.setVisibility("wait".equals(setButton(view, data)) ? 
							View.VISIBLE : View.GONE);
				} else if (view.getId() == R.id.txtNot) {
					
					setButton(view, data);
				} else if (view.getId() == R.id.txtOver) {
					
					setButton(view, data);
				} else {
					flag = false;
				}
				return flag;
			}
			private String setButton(View view, Object data) {
				
				// data is the row's "i" value; for example, "3" selects listItem.get(3). A value
				// outside listItem throws IndexOutOfBoundsException.
				Map<String, Object> map = listItem.get(
						Integer.parseInt(data.toString()));
				view.setOnClickListener(ApplyListActivity.this);
				// The tag holds the application id, which onClick sends as the "id" parameter.
				view.setTag(map.get("id"));
				return map.get("status").toString();
			}
		});
		return adapter;
	}
	
	@Override
	protected String[] getUrlParam() {
		
		String[] str = { "factionId", "searchName", "page", "pageSize" };
		// Requests the page after pageBean's current one, with the search text sent as searchName.
		Object[] obj = { factionId, getText(txtSearch), pageBean.getPage() + 1L, pageBean.getPageSize() };
		return new String[] { "/factionApply/list.htm", web.getParams(str, obj) };
	}
	
	@Override
	public void listItemClick(Map<String, Object> item, View view, int position) {

		// createTime is parsed and reformatted for display. Any failure, including a missing
		// field, is swallowed, and the member info is not shown.
		JSONObject jsonObject = new JSONObject();
		try {
			Date date = dateUtil.formatDateTime().parse(item.get("createTime").toString());
			jsonObject.put("applyTime", dateUtil.formatDateTimeJieStr(date));
			jsonObject.put("branch", item.get("branch"));
			jsonObject.put("reason", item.get("reason"));
			showMemberInfo(Long.valueOf(item.get("memberId").toString()), true, jsonObject, null);
		} catch (Exception e) { }
	}

	@Override
	public void onClick(View view) {
		if(view.getId() == R.id.rltSearch){
			onUpdate();
		}  else if (view.getId() == R.id.txtNotice) {

			DialogUtil.showInput(this, "通知面试", "", new DialogUtil.DialogCloseListener() {
				@Override
				public void onClose(Map<String, Object> result) {
					
					// Blank input only shows a prompt, and no request is sent.
					if(toolUtil.isBlank(result.get("inputValue").toString())){
						ApplyListActivity.this.prompt("通知内容不能为空");
					} else {
						// Uri.encode escapes the free text for the query string, and view.getTag()
						// supplies the application id set by setButton.
						String param = "noticeContent=" + Uri.encode(result.get("inputValue").toString()) + "&id=" + view.getTag();
						requestTck("/factionApply/sendNotice.htm", param, "正在提交数据....",
								new ResponseListener() {
							@Override
							public void onSuccess(Json resultJson) {
								ApplyListActivity.this.onUpdate();
							}
						}, false, true, 0);
					}
				}
			}, "输入通知内容", 200, null);
		}  else if (view.getId() == R.id.txtNot) {
			
			DialogUtil.showInput(this, "审核失败",  "", new DialogUtil.DialogCloseListener() {
				@Override
				public void onClose(Map<String, Object> result) {
					
					if(toolUtil.isBlank(result.get("inputValue").toString())){
						ApplyListActivity.this.prompt("拒绝理由不能为空");
					} else {
						// result=false records a rejection, with the entered reason as the remark.
						String param = "auditionRemark=" + Uri.encode(result.get("inputValue").toString()) +
								"&id=" + view.getTag() + "&result=false";
						requestTck("/factionApply/finish.htm", param, "正在提交数据....",
								new ResponseListener() {
							@Override
							public void onSuccess(Json resultJson) {
									ApplyListActivity.this.onUpdate();
							}
						}, false, true, 0);
					}
				}
			}, "输入拒绝理由", 200, null);
		} else if (view.getId() == R.id.txtOver) {
			// Approval needs no input; it sends a fixed remark with result=true.
			String param = "auditionRemark=" + "您已经通过面试加入该组织！" +
					"&id=" + view.getTag() + "&result=true";
			requestTck("/factionApply/finish.htm", param, "正在提交数据....",
					new ResponseListener() {
				@Override
				public void onSuccess(Json resultJson) {
					// Only approval changes membership, so only this path flags the member list
					// and the faction detail for refresh.
					MemberListActivity.isRefresh = true;
					FactionDetailActivity.isRefresh = true;
					ApplyListActivity.this.onUpdate();
				}
			}, false, true, 0);
		}
	}
}
