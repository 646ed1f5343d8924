/*
 * One paged list of hero orders for a given endpoint and DetailType. onCreateView restores both
 * from the arguments, inflates the list and starts the first load through onUpdate. From then on
 * the base class builds requests with getUrlParam, converts each JSON item with getMap and binds
 * rows with getAdapter. Tapping a row opens DetailActivity with the item's id and the DetailType
 * name.
 */
package com.calvevan.ljhoo.activity.my.heroOrder;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleAdapter;

import com.calvevan.ljhoo.R;
import com.calvevan.ljhoo.activity.home.heroOrder.DetailActivity;
import com.calvevan.ljhoo.fragment.ListViewFragment;
import com.calvevan.ljhoo.service.HeroService;

import java.util.Map;

import org.apache.commons.wsclient.util.WebUtil;
import org.json.JSONObject;

/**
 * Constructor parameters hold the URL and detail type, hence the ValidFragment suppression; both
 * are kept in the arguments too, so a fragment restored through the empty constructor gets them
 * back.
 */
@SuppressLint("ValidFragment")
public class ListFragment extends ListViewFragment{

	/**
	 * Set by the constructor, but onCreateView overwrites it from the arguments, and that value is
	 * the one used.
	 */
	private HeroService.DetailType detailType;
	private String url;
	private ListActivity activity;
	
	public ListFragment() {
	}

	public ListFragment(String url, HeroService.DetailType detailType) {
		this.url = url;
		this.detailType = detailType;
		Bundle args = new Bundle();
		args.putString("url", url);
		args.putSerializable("detailType", detailType);
		setArguments(args);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Requires ListActivity as host; any other activity throws ClassCastException here.
		activity = getFragmentActivity();
		// Read from the arguments so that a recreated fragment, built with the empty constructor,
		// still has its URL and type.
		url = getArguments().getString("url");
		detailType = (HeroService.DetailType) getArguments().getSerializable("detailType");
		view = View.inflate(activity, R.layout.fragment_list,
				null);
		initListView(R.id.ltvList, true);
		onUpdate();
		return view;
	}
	
	@Override
	protected SimpleAdapter getAdapter() {
		return HeroService.get().getAdapter(listItem, activity);
	}
	
	@Override
	protected Map<String, Object> getMap(JSONObject json) throws Exception {
		// HeroService converts the item using the current row count and this page's DetailType.
		return HeroService.get().turn(json, listItem.size(), detailType);
	}
	
	@Override
	protected String[] getUrlParam() {
		String[] keys = { "page", "pageSize"};
		// page is one past the current pageBean page, sent as a long: getPage() 0 sends page=1.
		Object[] values = { pageBean.getPage() + 1L, pageBean.getPageSize() };
		return new String[]{url, WebUtil.get().getParams(keys, values)};
	}
	
	@Override
	public void listItemClick(Map<String, Object> item, View v, int position) {
		// DetailType is sent as its enum name string; the trailing 1 is the same value
		// ListActivity uses when it opens the send screen.
		activity.jump(DetailActivity.class, null, new String[] { "id" , "detailType"},
				new Object[] { item.get("id"), detailType.toString() }, 1);
	}
}
