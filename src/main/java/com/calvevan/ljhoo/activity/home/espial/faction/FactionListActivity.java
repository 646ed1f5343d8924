/*
 * Lists factions of the kind named by the "type" extra for the current school, filtered by the
 * name typed in the search field. Paging and list loading come from ListViewActivity, which calls
 * getAdapter and getUrlParam. A search click or any activity result that returns data reloads the
 * list. Tapping a row opens FactionDetailActivity with that row's id.
 */
package com.calvevan.ljhoo.activity.home.espial.faction;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.calvevan.ljhoo.R;
import com.calvevan.ljhoo.common.ListViewActivity;
import com.calvevan.ljhoo.service.FactionService;
import com.calvevan.ljhoo.service.SchoolService;

import java.util.Map;

public class FactionListActivity extends ListViewActivity {

	/**
	 * Compared against "savor", "meeting" and "league"; a missing extra leaves it null, and those
	 * checks then fall to the default cases.
	 */
	private String type = "";
	// 控件
	private TextView txtSearch;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.setContentView(R.layout.activity_search_list);
		type = this.getIntent().getStringExtra("type");
		String title = this.getIntent().getStringExtra("topTitle");
		// Only the "savor" type gets the "创建" label at top right; the other types pass an empty
		// string.
		String topRight = "savor".equals(type) ? "创建" : "";
		super.setTopTitle(title, false, topRight);
		// 添加控件
		this.txtSearch = (TextView) findView(R.id.txtSearch);
		this.txtSearch.setHint("输入" + title + "名称");
		// 添加监听
		findView(R.id.rltSearch).setOnClickListener(this);
		// 初始化组件
		super.initListView(R.id.ltvList, true);
		this.setListAdapter();
	}

	// 1.GET:ListAdapter
	@Override
	protected SimpleAdapter getAdapter() {
		return FactionService.get().getAdapter(listItem, this);
	}

	// 2.GET:UrlParam
	@Override
	protected String[] getUrlParam() {
		String[] names = new String[] { "type", "schoolId", "name", "page", "pageSize" };
		// Asks for the page after pageBean's current one, for example page 2 when getPage()
		// returns 1; schoolId is the first element of getSchool().
		Object[] values = new Object[] { type, SchoolService.get().getSchool()[0], getText(txtSearch), pageBean.getPage() + 1L, pageBean.getPageSize() };
		String param = web.getParams(names, values);
		return new String[] { "/faction/list.htm", param };
	}

	// 3.点击列表
	@Override
	public void listItemClick(Map<String, Object> item, View view, int position) {
		String[] names = new String[] { "id" };
		Object[] values = new Object[] { item.get("id") };
		jump(FactionDetailActivity.class, null, names, values, null);
	}

	// 5. 事件监听
	public void onClick(View v) {
		if (v.getId() == R.id.txtTopRight) {
			// 创建
			FactionService.get().toCreate(this);
		} else if (v.getId() == R.id.rltSearch) {
			// 搜索
			this.onUpdate();
		}
	}

	// 6.ActiviyResult
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any returned Intent triggers a reload, whatever the request or result code.
		if (data != null) {
			this.onUpdate();
		}
	}
	
	// 6.没有结果提示
	@Override
	protected String getNoResultPrompt() {
		// Each known type has its own empty-list prompt; other types use the parent's default.
		if("savor".equals(type)) {
			return "英雄！快点右上角“创建”自己帮派，\n实现江湖大哥的理想吧！";
		}else if("meeting".equals(type)) {
			return "年轻人，赶紧让你们首领来注册“学生会”！\n怎么注册？《乐江湖终极秘籍》上写的很清楚！\n秘籍在哪里？去“我的”《乐江湖终极秘籍》偷师~";
		}else if("league".equals(type)){
			return "年轻人，赶紧让你们首领来注册“社团”！\n怎么注册？《乐江湖终极秘籍》上写的很清楚！\n秘籍在哪里？去“我的”《乐江湖终极秘籍》偷师~";
		}else{
			return super.getNoResultPrompt();
		}
	}

}
