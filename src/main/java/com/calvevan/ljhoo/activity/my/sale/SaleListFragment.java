/*
 * One paged list of events, fetched from a single endpoint and filtered by the type string it was
 * created with. onCreateView restores type from the arguments, inflates the list and starts the
 * first load through onUpdate. The base class then calls getUrlParam to build each request, getMap
 * to convert each JSON item and getAdapter to bind rows. Row taps open the event detail, and a
 * callback from the adapter reloads the whole list.
 */
package com.calvevan.ljhoo.activity.my.sale;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleAdapter;

import com.calvevan.ljhoo.R;
import com.calvevan.ljhoo.activity.home.sale.SaleDetailActivity;
import com.calvevan.ljhoo.fragment.ListViewFragment;
import com.calvevan.ljhoo.service.SaleService;

import java.util.Map;

import org.apache.commons.wsclient.listener.CallbackListener;
import org.apache.commons.wsclient.util.WebUtil;
import org.json.JSONObject;

/**
 * Takes its list type through the constructor, which is why the ValidFragment lint warning is
 * suppressed; the type is kept in the arguments too, so a fragment restored through the empty
 * constructor gets it back.
 */
@SuppressLint("ValidFragment")
public class SaleListFragment extends ListViewFragment{

	private SaleListActivity activity;
	private String type;
	
	public SaleListFragment() {
	}

	public SaleListFragment(String type){
		this.type = type;
		Bundle args = new Bundle();
		args.putString("type", type);
		setArguments(args);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		// The host must be SaleListActivity or this throws ClassCastException.
		activity = getFragmentActivity();
		// Reading the arguments rather than the constructor field keeps type set after the
		// fragment is recreated through the empty constructor.
		type = getArguments().getString("type");
		view = View.inflate(activity, R.layout.fragment_list ,null);
		initListView(R.id.ltvList,true);
		onUpdate();
		
		return view;
	}
	
	@Override
	protected String[] getUrlParam() {
		// Asks for the page after the one pageBean holds, so getPage() 0 gives page=1, together
		// with the page size and the type filter.
		String[] keys = { "page", "pageSize", "type" };
		Object[] values = { pageBean.getPage() + 1L,
				pageBean.getPageSize(), type };
		return new String[] { "/activity/complexList.htm",
				WebUtil.get().getParams(keys, values) };
	}
	
	@Override
	protected Map<String, Object> getMap(JSONObject object) throws Exception {
		// listItem.size() is the count of rows already loaded when this item is converted.
		return SaleService.get().turn(object, listItem.size() );
	}
	
	@Override
	protected SimpleAdapter getAdapter() {
		return SaleService.get().getAdapter(listItem, activity, new CallbackListener() {
			
			@Override
			public void onOver(Map<String, Object> holder) {
				// When the adapter reports onOver, the whole list is requested again.
				SaleListFragment.this.onUpdate();
			}
		});
	}
	
	@Override
	protected void listItemClick(Map<String, Object> map, View v, int position) {
		// Only the item's id is passed, with null as the last argument, whereas ListFragment
		// passes 1 there.
		activity.jump(SaleDetailActivity.class, null, new String[]{"id"}, new Object[]{map.get("id")}, null);
	}
	
}
