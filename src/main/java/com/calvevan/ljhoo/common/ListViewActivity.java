/*
 * Base list screen that loads server data page by page into listItem and shows it through an
 * adapter the subclass supplies. initListView must run first: it wires the scroll, click and
 * long-press listeners and, in pull-to-refresh mode, adds a header and a footer, which shift list
 * positions by one. Scrolling to the last row while more pages remain sets isLastRow; when
 * scrolling stops, setListAdapter requests the next page from getUrlParam and appends its rows. A
 * pull refresh calls onUpdate, which resets pageBean and the rows before requesting again, and
 * refreshHandler ends the refresh animation after each load in that mode.
 */
package com.calvevan.ljhoo.common;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Message;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.calvevan.ljhoo.R;
import com.calvevan.ljhoo.view.PullToRefresh;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.wsclient.entity.Json;
import org.apache.commons.wsclient.entity.PageBean;
import org.apache.commons.wsclient.listener.ResponseListener;
import org.apache.commons.wsclient.util.DensityUtil;
import org.apache.commons.wsclient.util.EntityUtil;
import org.json.JSONArray;
import org.json.JSONObject;

/*****************************
 * LIST控件公用业务层，作了分页，下拉刷新。
 * 【功能描述】：ListViewActivity包括以下功能：
 *		1.实现列表页面的【分页获取数据】；
 *		2.实现列表页面的【下拉刷新】；
 *****************************/
@SuppressLint("HandlerLeak")
public abstract class ListViewActivity extends AbstractActivity implements PullToRefresh.UpdateHandle{
	protected ListView listView = null;//列表控件
	protected SimpleAdapter adapter;//适配器需要实现
	protected List<Map<String, Object>> listItem = new ArrayList<Map<String, Object>>();//列表数据
	protected int firstShowIndex = 0;//当前显示列表的索引位置
	protected int visibleCount = 0;//当前可以显示的行数
	protected int pageSize = 15;//分页显示的列表行数
	protected boolean isLastRow = false;//用于判断是否页末行
	protected boolean isFirstRow = false;//用于判断是否页首行
	private PullToRefresh refresh; //下拉刷新控件
	private View lltNoResult;//没有查询结果时显示的字样
	protected boolean isRefresh = false;//标记是否是下拉刷新页面
	/**
	 * Built with pageSize 15 at construction (page 1, 0 items); a subclass that changes pageSize
	 * later affects only the reset in onUpdate. Each response replaces this value with the
	 * server's page numbers.
	 */
	protected PageBean pageBean = new PageBean(1L, pageSize, 0L);//页码记录
	
	/**
	 * Any message ends the refresh; the message code is ignored.
	 */
	protected Handler refreshHandler = new Handler(){
		public void handleMessage(Message msg) {
			if(refresh != null){
				refresh.endUpdate();//结束下拉刷新
			}
		}
	};

	/*******************
	 * 初始列表
	 * @param listId
	 * @param isRefresh 是否下拉刷新
	 *******************/
	protected void initListView(int listId, boolean isRefresh){
		this.isRefresh = isRefresh;
		gressLayout = (LinearLayout)findView(R.id.lltGress);
		listView = (ListView)findView(listId);
		listView.setOnScrollListener(listPageScroll);
		lltNoResult = findView(R.id.lltNoResult);
		if(isRefresh){//下拉刷新
			refresh = (PullToRefresh)findView(R.id.refresh);
            refresh.setUpdateHandle(this);
            // The header sits at position 0, which is why the refresh-mode click and long-press
            // listeners subtract one.
            listView.addHeaderView(getHeaderView());
            listView.addFooterView(getFooterView());
            listView.setOnItemClickListener(itemRefreshClickListener);
            listView.setOnCreateContextMenuListener(contextRefreshMenuListener);
		}else{//分页加载
			listView.setOnItemClickListener(itemClickListener);
			listView.setOnCreateContextMenuListener(contextMenuListener);
		}
		// No data is requested here; the first page loads only when setListAdapter is called. The
		// adapter must be backed by listItem, because rows are appended there and only
		// notifyDataSetChanged follows.
		adapter = getAdapter();
		listView.setAdapter(adapter);
	}

	/*******************
	 * 提示语句
	 * @return
	 *******************/
	protected String getNoResultPrompt(){
		return getString(R.string.no_result_prompt);
	}
	
	/*******************
	 * 返回ListHeader类
	 * @return
	 *******************/
	protected View getHeaderView(){
		return new View(this);
	}
	
	/*******************
	 * 返回ListFooter类
	 * @return
	 *******************/
	protected View getFooterView(){
		return new View(this);
	}
	
	/*******************
	 * 返回列表请求URL与参数，格式为String[]{url, param}
	 * 返回的数据格式如下:
	 * {"pageBean":{"page":19,"pageSize":15,"totalItems":560,"result":[{},{},{},...]}}
	 * @return
	 *******************/
	protected String[] getUrlParam(){
		// Subclasses must override this: setListAdapter reads index 0 as the URL and index 1 as
		// the parameters. setListAdapter sends no page number itself, so the page requested is
		// whatever this method builds.
		return null;
	}
	
	/*******************
	 * 设置是否存在数据
	 ******************/
	protected void setNoResult(){
		// Without an lltNoResult view nothing changes; otherwise the list and the empty message
		// swap visibility depending on whether listItem has rows.
		if(lltNoResult == null){
			return;
		}
		((TextView)findView(R.id.tvGetSuccess)).setText(getNoResultPrompt());
		listView.setVisibility(listItem.size() > 0 ? View.VISIBLE : View.GONE);
		lltNoResult.setVisibility(listItem.size() > 0 ? View.GONE : View.VISIBLE);
	}
	
	@Override
	public void onUpdate() {//下拉刷新回调
		//==================重置分页开始==================
		pageBean = new PageBean(1L, pageSize, 0L);
		//==================重置分页结束==================
		listItem.clear();
		firstShowIndex = 0;
		// A new adapter replaces the old one before the request, so the emptied list shows at once
		// while loading.
		adapter = getAdapter();
		listView.setAdapter(adapter);
		setListAdapter();
	}
	
	/*******************
	 * 请求下一页数据并追加到列表
	 *******************/
	protected void setListAdapter(){
		// A blank parameter string is sent as empty.
		String param = toolUtil.isBlank(getUrlParam()[1]) ? "" : getUrlParam()[1];
		//初始化数据
		requestTck(getUrlParam()[0], param, "正在加载数据....", new ResponseListener(){
			@Override
			public void onSuccess(Json json) {
				try {
					JSONObject obj = json.getKeyData("pageBean");
					// Server values replace pageBean, so the scroll check that follows compares
					// against the page just received.
					pageBean = new PageBean(obj.getLong("page"), obj.getLong("pageSize"),obj.getLong("totalItems"));
					JSONArray jsonArr = obj.getJSONArray("result");
					for(int i = 0; i < jsonArr.length(); i++){
						// getMap runs before the add, so each row's "i" is its index in listItem;
						// e.g. the first row of a second 15-row page gets 15.
						listItem.add(getMap(jsonArr.getJSONObject(i)));
					}
					adapter.notifyDataSetChanged();
					// Only refresh mode updates the empty message and ends the refresh; paged mode
					// leaves both alone.
					if(isRefresh){
						setNoResult();
						refreshHandler.sendEmptyMessage(1);
					}
				} catch (Exception e) {
					// A parse error is logged and ends the refresh; rows added before it stay in the list.
					DensityUtil.e(ListViewActivity.this.getClass().getName() + ".setListAdapter");
					if (isRefresh) refreshHandler.sendEmptyMessage(1);
				}
			}
		}, true, true, 0);
	}
	
	/*******************
	 * 转换其他类型
	 * @param json
	 * @return
	 * @throws Exception
	 *******************/
	protected Map<String, Object> getMap(JSONObject json) throws Exception{
		Map<String, Object> map = EntityUtil.get().jsonToMap(json);
		// Reads the size before the caller adds the row, so "i" equals the row's future index;
		// after onUpdate clears the list, numbering restarts at 0.
		map.put("i", listItem.size());
		return map;
	}
	
	/*******************
	 * 重写适配器，需要实现
	 * @return
	 *******************/
	protected abstract SimpleAdapter getAdapter();

	/*******************
	 * 点击列表事件
	 * @param item 数据单元
	 * @param v 被点击的View
	 * @param position 点击的索引
	 *******************/
	protected abstract void listItemClick(Map<String, Object> item, View v, int position);
	
	/*******************
	 * 长按列表事件，子类可以选择性覆盖
	 * @param item 数据单元
	 *******************/
	protected void listItemContextClick(Map<String, Object> item){
	}
	
	private AbsListView.OnScrollListener listPageScroll = new AbsListView.OnScrollListener(){
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			// Remembers the first visible position each time the scroll state changes.
			firstShowIndex = listView.getFirstVisiblePosition();
			// Loads the next page only once scrolling stops after the last row was reached, then
			// clears the flag so it loads once.
			if(isLastRow && scrollState == SCROLL_STATE_IDLE){//滚到底部
				setListAdapter();
				isLastRow = false;
			}
			if(isFirstRow){
			}
		}
		
		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, 
				int visibleItemCount, int totalItemCount) {
			visibleCount = visibleItemCount;
			if (visibleItemCount > 0 && totalItemCount > 0) {
				// The last row is in view when first plus visible equals total. In refresh mode
				// the total includes the header and footer, e.g. 15 rows give 17, so 11 + 6 = 17
				// sets the flag. The page check stops this on the last page.
				if(firstVisibleItem + visibleItemCount == totalItemCount  
				&& pageBean.getPage() < pageBean.getPages()){
					isLastRow = true;//滚到底
				}
			}
			if(firstVisibleItem == 0 && pageBean.getPage() > 1){//回到首页
				isFirstRow = true;
			}
		}
	};   

	/***
	 * 列表点击事件(分页) 
	 */
	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener(){
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Paged mode adds no header, so the position indexes listItem directly.
			listItemClick(listItem.get(position), view, position);
		}
	};
	
	/***
	 * 列表点击事件(下拉刷新)
	 */
	private AdapterView.OnItemClickListener itemRefreshClickListener = new AdapterView.OnItemClickListener(){
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			listItemClick(listItem.get(position - 1), view, position - 1);//去除HEADER
		}
	};
	
	/*****************************
	 * 长按事件(分页 )
	 *****************************/
	private View.OnCreateContextMenuListener contextMenuListener = new View.OnCreateContextMenuListener(){
		@Override
		public void onCreateContextMenu(ContextMenu menu, View v,
				ContextMenu.ContextMenuInfo menuInfo) {
			// The long press is reported while the context menu is built; the menu itself is not
			// passed to listItemContextClick.
			listItemContextClick(listItem.get(((AdapterView.AdapterContextMenuInfo)menuInfo).position));
		}
	};
	
	/*****************************
	 * 长按事件(下拉刷新)
	 *****************************/
	private View.OnCreateContextMenuListener contextRefreshMenuListener = new View.OnCreateContextMenuListener(){
		@Override
		public void onCreateContextMenu(ContextMenu menu, View v,
				ContextMenu.ContextMenuInfo menuInfo) {
			listItemContextClick(listItem.get(((AdapterView.AdapterContextMenuInfo)menuInfo).position-1));
		}
	};
}
