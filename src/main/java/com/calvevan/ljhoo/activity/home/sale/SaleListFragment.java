/*
 * A page of the activity list that fetches its rows from /activity/list.htm, with page, sort,
 * profit flag, search text and the first school id as filters. Its sort and isProfit values travel
 * in the arguments bundle and are read back in onCreateView, so a recreated instance gets them
 * back. Tapping a row opens SaleDetailActivity with that row's id. The isLoadData flag, cleared in
 * onPause, makes the next setListAdapter fetch the current page synchronously through JdbcUtil and
 * fill the adapter, instead of the inherited loading path.
 */
package com.calvevan.ljhoo.activity.home.sale;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleAdapter;

import com.calvevan.ljhoo.R;
import com.calvevan.ljhoo.activity.MainActivity;
import com.calvevan.ljhoo.fragment.ListViewFragment;
import com.calvevan.ljhoo.service.SaleService;
import com.calvevan.ljhoo.service.SchoolService;

import java.util.Map;

import org.apache.commons.wsclient.entity.Json;
import org.apache.commons.wsclient.listener.CallbackListener;
import org.apache.commons.wsclient.util.JdbcUtil;
import org.apache.commons.wsclient.util.WebUtil;
import org.json.JSONObject;

/**
 * The fragment takes constructor arguments, which this lint check otherwise rejects; they are
 * kept in the fragment's arguments too, so a fragment restored through the empty constructor
 * gets them back.
 */
@SuppressLint("ValidFragment")
public class SaleListFragment extends ListViewFragment {

	private boolean isProfit;
	private int sort;
	/**
	 * The framework recreates the fragment through this constructor and restores the arguments
	 * bundle, from which onCreateView reads sort and isProfit.
	 */
	public SaleListFragment() {
	}

	public SaleListFragment(int sort, boolean isProfit) {
		this.sort = sort;
		this.isProfit = isProfit;
		Bundle args = new Bundle();
		args.putInt("sort", sort);
		args.putBoolean("isProfit", isProfit);
		setArguments(args);
	}

	private SaleListActivity activity;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The host must be a SaleListActivity, since getUrlParam reads its search text and
		// listItemClick navigates through it.
		activity = getFragmentActivity();
		sort = getArguments().getInt("sort");
		isProfit = getArguments().getBoolean("isProfit");
				
		view = View.inflate(activity, R.layout.fragment_list, null);
		initListView(R.id.ltvList, true);
		
		setFirst();
		setListAdapter();
		return view;
	}
	
	@Override
	protected SimpleAdapter getAdapter() {
		return SaleService.get().getAdapter(listItem, activity, new CallbackListener() {
			@Override
			public void onOver(Map<String, Object> map) {
				// After an action started from a row's adapter completes, this sets
				// MainActivity.refreshIndex to 0 and reloads this list.
				MainActivity.refreshIndex = 0;
				onUpdate();
			}
		});
	}

	@Override
	protected Map<String, Object> getMap(JSONObject json) throws Exception {
		// Passes the number of rows already loaded along with each JSON row.
		return SaleService.get().turn(json, listItem.size());
	}
	
	@Override
	protected String getNoResultPrompt() {
		return isProfit ? "你是个好人，但我暂时没有好事可以让你做！" : "咦，并没有武林大会的信息…\n好吧，看来武林盟主偷懒了~\n要不你自己去组建帮派，号令天下？" ;
	}
	
	@Override
	protected String[] getUrlParam() {
		String[] keys = new String[] { "page","pageSize","sort","isProfit","name","searchId"};
		// Requests the page after the current one, so page 0 asks for page 1; searchId is the
		// first element of the school array.
		Object[] values = new Object[]{ pageBean.getPage() + 1L,pageBean.getPageSize(),sort,isProfit,activity.getSearchName(),SchoolService.get().getSchool()[0]};
		return new String[] {"/activity/list.htm", WebUtil.get().getParams(keys, values)};
	}
	
	private boolean isLoadData = true;
	
	@Override
	protected void setListAdapter(){
		if(isLoadData){
			super.setListAdapter();
		}else{
			isLoadData = true;
			// Builds the URL from the root_url resource plus the path; getUrlParam is called
			// twice, and both calls read the same current page and search text.
			Json json = JdbcUtil.get().getJson(getString(R.string.root_url) + getUrlParam()[0], getUrlParam()[1]);
			fillAdapter(json);
		}
	}

	@Override
	public void listItemClick(Map<String, Object> map, View v, int position) {
		activity.jump(SaleDetailActivity.class, null, new String[]{"id"}, new Object[]{map.get("id")}, null);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Marks that the view was left, so the next setListAdapter takes the synchronous branch.
		isLoadData = false;
	}
	
	@Override
	public void onUpdate() {
		// Set before the inherited update, so if that update reaches setListAdapter it takes the
		// inherited path.
		isLoadData = true;
		super.onUpdate();
	}
}
