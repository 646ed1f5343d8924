package com.calvevan.ljhoo.activity.my.faction;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleAdapter;

import com.calvevan.ljhoo.R;
import com.calvevan.ljhoo.activity.home.espial.faction.FactionDetailActivity;
import com.calvevan.ljhoo.fragment.ListViewFragment;
import com.calvevan.ljhoo.service.FactionService;

import java.util.Map;

import org.apache.commons.wsclient.util.WebUtil;

/**
 * Receives its list URL through the constructor, which is why the ValidFragment lint check is
 * suppressed; the URL is kept in the arguments too, so a fragment restored through the empty
 * constructor gets it back.
 */
@SuppressLint("ValidFragment")
public class FactionListFragment extends ListViewFragment{

	private String url;
	private FactionListActivity activity;
	
	public FactionListFragment() {
	}

	public FactionListFragment(String url) {
		this.url = url;
		Bundle args = new Bundle();
		args.putString("url", url);
		setArguments(args);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// This ties the fragment to FactionListActivity; hosting it elsewhere throws
		// ClassCastException.
		activity = getFragmentActivity();
		url = getArguments().getString("url");
		view = View.inflate(getFragmentActivity(), R.layout.fragment_list,
				null);
		initListView(R.id.ltvList, true);
		// Loads the first page as soon as the view is built.
		onUpdate();
		return view;
	}
	
	@Override
	protected String[] getUrlParam() {
		String[] keys = { "page", "pageSize"};
		// Requests the page after pageBean's current one; e.g. page 0 with size 10 asks for
		// page=1, pageSize=10.
		Object[] values = { pageBean.getPage() + 1L, pageBean.getPageSize() };
		return new String[]{url, WebUtil.get().getParams(keys, values)};
	}
	
	@Override
	protected SimpleAdapter getAdapter() {
		return FactionService.get().getAdapter(listItem, activity);
	}
	
	@Override
	protected void listItemClick(Map<String, Object> map, View v, int position) {
		activity.jump(FactionDetailActivity.class, null, new String[]{"id"}, new Object[]{map.get("id")}, null);
	}
}
