/*
 * Lists notices page by page from the local NoticeService store rather than from a server request,
 * and marks them read on open and on each reload. Tapping an avatar opens the sender's profile, or
 * the faction's detail page when there is no sender. Tapping a friend-request or join-request
 * notice opens the matching request list, and a long press deletes the notice locally.
 * ApplyActivity sets the static isOpenFriend flag after an acceptance made from here, and onStart
 * then opens FriendActivity. The static bean field holds the most recently created instance.
 */
package com.calvevan.ljhoo.activity.message;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.calvevan.ljhoo.R;
import com.calvevan.ljhoo.activity.home.espial.faction.ApplyListActivity;
import com.calvevan.ljhoo.activity.home.espial.faction.FactionDetailActivity;
import com.calvevan.ljhoo.common.ListViewActivity;
import com.calvevan.ljhoo.service.DatabaseService;
import com.calvevan.ljhoo.service.NoticeService;
import com.calvevan.ljhoo.service.SaleService;

import java.util.Date;
import java.util.Map;

import org.apache.commons.wsclient.entity.PageBean;

public class NoticeActivity extends ListViewActivity {
	
	public static NoticeActivity bean;
	public static boolean isOpenFriend;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		bean = this;
		setContentView(R.layout.activity_list);
        setTopTitle("通知", false, null);
		
		initListView(R.id.ltvList, true);
		NoticeService.get().setRead();
		setListAdapter();
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// The flag is cleared before the jump, so coming back to this screen does not open the
		// friend list again.
		if(isOpenFriend){
			isOpenFriend = false;
			jump(FriendActivity.class, null, null, null, null);
		}
	}
	
	@Override
	protected SimpleAdapter getAdapter() {
		// "i" is bound to two views so that each one can read the whole row map through listItem.
		SimpleAdapter adapter = new SimpleAdapter(this, listItem,  R.layout.item_notice,
				new String[]{"i", "i", "content", "createTime"}, 
				new int[]   { R.id.imgPhoto, R.id.txtName, R.id.txtContent, R.id.txtTime});
		adapter.setViewBinder(new SimpleAdapter.ViewBinder() {
			public boolean setViewValue(View view, Object data, String textRepresentation) {
				if(view.getId() == R.id.imgPhoto){
					Map<String, Object> map = listItem.get(Integer.parseInt(data.toString()));
					String url = DatabaseService.get().getImgRoundedUrl(map.get("avatar"), 40);
					// The row map is stored under a key equal to the view's own id, and onClick
					// reads it back with that same key.
					view.setTag(view.getId(), map);
					view.setOnClickListener(NoticeActivity.this);
					loadImage(url, (ImageView)view, SaleService.get().getPhoto());
				}else if(view.getId() == R.id.txtName){
					Map<String, Object> map = listItem.get(Integer.parseInt(data.toString()));
					// A blank sendId counts as 0, which means no member sent the notice. Only then
					// is the school name appended. For example, name "X", an empty sendId and
					// schoolName "Y" give "X.Y".
					long id = !toolUtil.isBlank(map.get("sendId").toString())?
							Long.parseLong(map.get("sendId").toString()):0;
					String schoolName = map.get("schoolName").toString();
					String school = id == 0 && !toolUtil.isBlank(schoolName)?
							"." + schoolName:"";
					((TextView)view).setText(toolUtil.cutStrEl(map.get("name") + school, 41));
				}else if(view.getId() == R.id.txtTime){
					try {
						// If the date fails to parse, the exception is swallowed and the time view
						// is left unset.
						Date date = dateUtil.formatDateTime().parse(data.toString());
						((TextView)view).setText(dateUtil.formatDateTimeJieStr(date));
					} catch (Exception e) {}
				}else{
					return false;
				}
				return true;
			}
		});
		return adapter;
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public void setListAdapter() {
		PageBean<Map<String, Object>> notices = NoticeService.get().getPage(
				pageBean.getPage() + 1, pageBean.getPageSize());
		// pageBean is replaced with the page details from the local store, so the next call asks
		// for the following page.
		this.pageBean = new PageBean<>(notices.getPage(), notices.getPageSize(), notices.getTotalItems());
		for(int i = 0; i < notices.getResult().size(); i ++){
			Map<String, Object> notice = notices.getResult().get(i);
			// "i" is the notice's index in listItem, which the binder uses to find the full row.
			notice.put("i", listItem.size());
			listItem.add(notice);
		}
		adapter.notifyDataSetChanged();
		setNoResult();
		refreshHandler.sendEmptyMessage(1);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.imgPhoto){
			Map<String, Object> map = (Map<String, Object>) v.getTag(v.getId());
			String userIdStr = map.get("sendId").toString();
			String factionIdStr = map.get("factionId").toString();
			
			long userId = !toolUtil.isBlank(userIdStr)? Long.parseLong(userIdStr):0;
			long factionId = !toolUtil.isBlank(factionIdStr)? Long.parseLong(factionIdStr):0;
			// A sender id of 0 means the notice came from a faction, so the faction id is opened
			// instead of a profile.
			if(userId == 0){
				jump(FactionDetailActivity.class, null, new String[]{"id"}, new Object[]{factionId}, null);
			}else{
				showMemberInfo(userId, false, null, null);
			}
		}
	}
	
	@Override
	protected void listItemContextClick(final Map<String, Object> map) {
		confirm("您确定要删除这条通知吗？", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Deletion is purely local through NoticeService, followed by a full reload.
				NoticeService.get().setDel(map.get("id"));
				onUpdate();
			}
		}, null);
	}
	
	@Override
	public void listItemClick(Map<String, Object> map, View view, int index) {
		// The two title checks are separate ifs, but since the titles differ, at most one jump
		// happens for any notice.
		if("申请加好友等待对方确认".equals(map.get("title"))){
			jump(ApplyActivity.class, null, 
					new String[]{"fromClass"}, 
					new Object[]{getClass().getName()}, null);
		}
		if("申请加入组织提醒帮主审核".equals(map.get("title"))){
			jump(ApplyListActivity.class, null, 
					new String[]{"factionId"}, new Object[]{map.get("factionId")}, null);
		}
	}

	@Override
	public void onUpdate() {
		// Notices are marked read again before each reload, not only when the screen is created.
		NoticeService.get().setRead();
		super.onUpdate();
	}
	
	@Override
	protected String getNoResultPrompt() {
		return "恩~看来没什么可通知的~";
	}
}
