/*
 * Lists the members under the entry picked in ExpertListActivity, page by page, with a nickname
 * search and a gender filter. getUrlParam builds the "/expert/memberPage.htm" request for the
 * inherited paging code. It uses the intent's id, the search text, the current gender and the next
 * page number. The top-right menu sets gender and reloads through onUpdate. Tapping a row opens
 * that member's info by memberId.
 */
package com.calvevan.ljhoo.activity.home.espial.expert;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.calvevan.ljhoo.R;
import com.calvevan.ljhoo.common.ListViewActivity;
import com.calvevan.ljhoo.service.MemberService;

import java.util.Map;

import org.apache.commons.wsclient.view.RightMenu;

/**
 * 专家下面的成员
 */
public class MemberListActivity extends ListViewActivity 
implements AdapterView.OnItemClickListener {

	private TextView txtSearch;
	/**
	 * Null until a menu item is picked; after that it holds "女", "男" or "" for all.
	 */
	private String gender;
	private RightMenu rightMenu;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search_list);
		setTopTitle(getIntent().getStringExtra("name"), false, "筛选");

		// The activity is passed as the listener. onItemClick maps the menu position by the order
		// of this array.
		rightMenu = new RightMenu(this,
				this, new String[]{ "只看女生", "只看男生", "查看全部" });
		
		txtSearch = (TextView) findView(R.id.txtSearch);
		txtSearch.setHint("输入用户昵称");
		findView(R.id.rltSearch).setOnClickListener(this);
		initListView(R.id.ltvList, true);
		setListAdapter();
	}
	
	@Override
	protected String[] getUrlParam() {
		
		String[] str = { "expertId", "nickname", "gender", "page", "pageSize" };
		// The request asks for the page after pageBean's current one; for example, getPage() of 0
		// sends page=1.
		Object[] obj = { getIntent().getStringExtra("id"), getText(txtSearch),
				gender, pageBean.getPage() + 1L, pageBean.getPageSize() };
		return new String[] { "/expert/memberPage.htm", web.getParams(str, obj) };
	}

	@Override
	protected SimpleAdapter getAdapter() {
		return MemberService.get().getAdapter(listItem, this, "nickname", false, null);
	}
	
	@Override
	protected void listItemClick(Map<String, Object> item, View view, int position) {
		// memberId is converted through its string form, so a numeric or a string JSON value both
		// parse. A missing memberId throws NullPointerException.
		showMemberInfo(Long.valueOf(item.get("memberId").toString()), false, null, null);
	}

	@Override
	public void onClick(View view) {
		// Handles two views: the search bar reloads the list, and the top-right title button opens
		// the filter menu under itself.
		if(view.getId() == R.id.rltSearch){
			onUpdate();
		} else if (view.getId() == R.id.txtTopRight) {
			rightMenu.showAsDropDown(view);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The menu is closed before reloading so it does not stay open over the refreshed list.
		if(rightMenu != null && rightMenu.isShowing()){
			rightMenu.dismiss();
		}
		// Position 0 maps to "女" and position 1 to "男". Any other position gives an empty value,
		// which clears the filter.
		this.gender = position == 0 ? "女" :
			(position == 1 ? "男" : "");  // 1 为男性
		onUpdate();
	}
}
