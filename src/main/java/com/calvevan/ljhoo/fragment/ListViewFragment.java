/*
 * Base class for paged lists with optional pull-to-refresh. After inflating view, a subclass calls
 * initListView and supplies getAdapter, listItemClick and, to load data, getUrlParam returning
 * {path, params}. setFirst clears listItem and resets paging. setListAdapter requests the next
 * page, and fillAdapter appends the mapped rows and replaces pageBean with the server's values.
 * When the list settles on its last row and more pages remain, scrolling loads the next page. The
 * adapter and the click handlers share listItem, and with refresh on, the added header shifts each
 * list position up by one.
 */
package com.calvevan.ljhoo.fragment;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Message;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.calvevan.ljhoo.R;
import com.calvevan.ljhoo.view.PullToRefresh;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.wsclient.adapter.AbstractFragment;
import org.apache.commons.wsclient.entity.Json;
import org.apache.commons.wsclient.entity.PageBean;
import org.apache.commons.wsclient.listener.ResponseListener;
import org.apache.commons.wsclient.util.DensityUtil;
import org.apache.commons.wsclient.util.EntityUtil;
import org.apache.commons.wsclient.util.ToolUtil;
import org.json.JSONArray;
import org.json.JSONObject;

@SuppressLint("HandlerLeak")
public abstract class ListViewFragment extends AbstractFragment implements
		PullToRefresh.UpdateHandle {

	protected ListView listView = null;// 页面中ListView对象
	protected SimpleAdapter adapter;// ListView的适配器
	protected List<Map<String, Object>> listItem = new ArrayList<Map<String, Object>>();// 列表项的存储集合

	/**
	 * Updated on each scroll state change and reset to 0 by setFirst.
	 */
	protected int firstShowIndex = 0;// 列表数据起始显示的位置
	protected int visibleCount = 0;// 当前列表中可见的数据项的数量

	protected int pageSize = 15;// 分页数
	private boolean isLastRow = false;// 当前是否滚动在列表最后一项
	private boolean isFirstRow = false;// 当前是否滚动在列表第一项
	/**
	 * Replaced from every reply; onScroll compares its page with its page count.
	 */
	protected PageBean pageBean = new PageBean(1, pageSize, 0);// 分页对象
	private PullToRefresh refresh = null;// 刷新控件
	/**
	 * Chooses the header-aware listeners, and whether each load also updates the prompt and ends
	 * the pull.
	 */
	private boolean isRefresh;
	private View lltNoResult;

	/**
	 * view must already be inflated and hold the given list and, when refreshing, R.id.refresh.
	 */
	protected void initListView(int id, boolean isRefresh) {
		this.isRefresh = isRefresh;
		// 获取ListView控件，并设置滑动事件处理器
		listView = (ListView) view.findViewById(id);
		listView.setOnScrollListener(listPageScroll);
		lltNoResult = view.findViewById(R.id.lltNoResult);
		if (isRefresh) {
			// 设置刷新控件的更新事件处理器
			refresh = (PullToRefresh) view.findViewById(R.id.refresh);
			refresh.setUpdateHandle(ListViewFragment.this);
			// The header is added before setAdapter, and it is why the refresh listeners subtract
			// one from each position.
			listView.addHeaderView(getHeaderView());
			listView.addFooterView(getFooterView());
			listView.setOnItemClickListener(itemRefreshClickListener);
			listView.setOnCreateContextMenuListener(contextRefreshMenuListener);
		} else {
			listView.setOnItemClickListener(itemClickListener);
			listView.setOnCreateContextMenuListener(contextMenuListener);
		}
		adapter = getAdapter();
		listView.setAdapter(adapter);
	}

	protected View getHeaderView() {
		return new View(getFragmentActivity());
	}

	protected View getFooterView() {
		return new View(getFragmentActivity());
	}

	/**
	 * setListAdapter reads entries 0 and 1, so any subclass that loads must override this with
	 * {path, params}.
	 */
	protected String[] getUrlParam() {
		return null;
	}

	/**
	 * Runs only when the layout holds lltNoResult. With zero rows the list is hidden and the
	 * prompt shown; with one or more it is the other way round.
	 */
	protected void setNoResult() {
		if (lltNoResult != null) {
			((TextView) view.findViewById(R.id.tvGetSuccess))
					.setText(getNoResultPrompt());
			listView.setVisibility(listItem.size() > 0 ? View.VISIBLE
					: View.GONE);
			lltNoResult.setVisibility(listItem.size() > 0 ? View.GONE
					: View.VISIBLE);
		}
	}

	protected String getNoResultPrompt() {
		return getString(R.string.no_result_prompt);
	}

	@Override
	public void onUpdate() {
		setFirst();
		setListAdapter();
	}

	protected void setFirst() {
		// A fresh PageBean and a new adapter over the emptied listItem, so the next request starts
		// from the first page again.
		pageBean = new PageBean(1, pageSize, 0);
		listItem.clear();
		firstShowIndex = 0;
		adapter = getAdapter();
		listView.setAdapter(adapter);
	}

	/**
	 * 发送请求列表数据的请求，并将成功获取的数据填充到ListView当中
	 */
	protected void setListAdapter() {
		// A blank parameter string is sent as "".
		final String param = ToolUtil.get().isBlank(getUrlParam()[1]) ? ""
				: getUrlParam()[1];
		getFragmentActivity().requestTck(getUrlParam()[0], param, "正在加载数据....",
				new ResponseListener() {
					@Override
					public void onSuccess(Json json) {
						fillAdapter(json);
						// Only refresh lists update the prompt and end the pull animation after a
						// load.
						if (isRefresh) {
							setNoResult();
							refreshHandler.sendEmptyMessage(1);
						}
					}
				}, true, true, 0);
	}

	/**
	 * Appends and never clears, so pages build up until setFirst. pageBean takes the server's
	 * page, pageSize and totalItems.
	 */
	protected void fillAdapter(Json json) {
		try {
			JSONObject pageJson = json.getKeyData("pageBean");
			pageBean = new PageBean(pageJson.getLong("page"), pageJson
					.getLong("pageSize"), pageJson.getLong("totalItems"));
			JSONArray data = pageJson.getJSONArray("result");
			for (int i = 0; i < data.length(); i++) {
				listItem.add(getMap(data.getJSONObject(i)));
			}
			// Notified once, after all new rows are added.
			adapter.notifyDataSetChanged();
		} catch (Exception e) {
			DensityUtil.e(getClass().getName() + ".setListAdapter");
		}
	}

	protected Map<String, Object> getMap(JSONObject itemJson) throws Exception {
		Map<String, Object> itemMap = EntityUtil.get().jsonToMap(itemJson);
		// Called before the row is added, so "i" is its future index: with 15 rows loaded, the
		// next row gets 15.
		itemMap.put("i", listItem.size());
		return itemMap;
	}

	/**
	 * 具体页面设置的适配器
	 * 
	 * @return 返回适配类
	 */
	protected abstract SimpleAdapter getAdapter();

	/**
	 * listView的子项点击事件
	 * 
	 * @param map
	 *            点击的子项
	 * @param view
	 *            点击的子项view对象
	 * @param i
	 *            点击的子项index
	 */
	protected abstract void listItemClick(Map<String, Object> map, View view,
			int i);

	protected void listItemContextClick(Map<String, Object> clickItem) {
	}

	/**
	 * refresh exists only when initListView was given isRefresh true, hence the null check.
	 */
	protected Handler refreshHandler = new Handler() {
		public void handleMessage(Message message) {
			if (refresh != null)
				refresh.endUpdate();
		};
	};

	// 滚动到列表底部时加载下一页
	private AbsListView.OnScrollListener listPageScroll = new AbsListView.OnScrollListener() {
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			firstShowIndex = listView.getFirstVisiblePosition();
			// Loads only once scrolling stops on the last row; clearing the flag makes each stop
			// give one request.
			if (isLastRow && scrollState == SCROLL_STATE_IDLE) {
				setListAdapter();
				isLastRow = false;
			}
			if (isFirstRow) {
                // 在顶部继续上拉
            }
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			visibleCount = visibleItemCount;
			if (visibleItemCount > 0
					&& totalItemCount > 0
					&& (firstVisibleItem + visibleItemCount == totalItemCount)) {
				// Set only while pages remain: on page 2 of 3 it is set, on page 3 of 3 no more
				// loads start.
				if (pageBean.getPage() < pageBean.getPages())
					isLastRow = true;
			}
			if (firstVisibleItem == 0 && pageBean.getPage() > 1) {
				isFirstRow = true;
			}
		}
	};

	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> adapterView, View view, int position,
				long id) {
			// With no header, a position is used as a listItem index as it stands.
			listItemClick(listItem.get(position), view, position);
		}
	};

	private AdapterView.OnItemClickListener itemRefreshClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> adapterView, View view, int position,
				long id) {
			// Subtracts the header row; a tap on the header (position 0) would ask for index -1.
			listItemClick(listItem.get(position - 1), view, position - 1);
		}
	};

	private View.OnCreateContextMenuListener contextMenuListener = new View.OnCreateContextMenuListener() {
		@Override
		public void onCreateContextMenu(ContextMenu contextMenu, View view,
				ContextMenu.ContextMenuInfo contextMenuInfo) {
			listItemContextClick(listItem
					.get(((AdapterView.AdapterContextMenuInfo) contextMenuInfo).position));
		}
	};

	private View.OnCreateContextMenuListener contextRefreshMenuListener = new View.OnCreateContextMenuListener() {
		@Override
		public void onCreateContextMenu(ContextMenu contextMenu, View view,
				ContextMenu.ContextMenuInfo contextMenuInfo) {
			// The header row is subtracted, as in the refresh click listener.
			listItemContextClick(listItem
					.get(((AdapterView.AdapterContextMenuInfo) contextMenuInfo).position - 1));
		}
	};
}
