/*
 * Home screen: shows the selected school's name, a header with a new-activity badge and activity
 * entries, and jumps to the school list, EspialActivity and the sale list. loadSale asks
 * /activity/part.htm for the selected school, either over the network or, on the first load after
 * onPause, from JdbcUtil's local store. setSale then rebuilds the activity rows. A pull and
 * applyBack both lead to doRefresh, which rereads the school name and reloads over the network.
 * The ListView holds only the header and one empty placeholder row.
 */
package com.calvevan.ljhoo.fragment;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.calvevan.ljhoo.R;
import com.calvevan.ljhoo.activity.MainActivity;
import com.calvevan.ljhoo.activity.home.SchoolListActivity;
import com.calvevan.ljhoo.activity.home.espial.EspialActivity;
import com.calvevan.ljhoo.activity.home.sale.SaleListActivity;
import com.calvevan.ljhoo.service.DatabaseService;
import com.calvevan.ljhoo.service.SaleService;
import com.calvevan.ljhoo.service.SchoolService;
import com.calvevan.ljhoo.view.PullToRefresh;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.wsclient.adapter.AbstractFragment;
import org.apache.commons.wsclient.entity.Json;
import org.apache.commons.wsclient.listener.CallbackListener;
import org.apache.commons.wsclient.listener.ResponseListener;
import org.apache.commons.wsclient.util.DensityUtil;
import org.apache.commons.wsclient.util.JdbcUtil;
import org.apache.commons.wsclient.util.ToolUtil;
import org.json.JSONArray;

/**
 * 首页
 * 
 */
@SuppressLint({ "InflateParams", "HandlerLeak" })
public class HomeFragment extends AbstractFragment implements PullToRefresh.UpdateHandle {

	// Set in onCreateView before loadSale, which needs it for requestTck and for the rows setSale
	// adds.
	private MainActivity main = null;
	private ToolUtil tool = ToolUtil.get();
	private boolean isLoadData = true;
	private PullToRefresh refresh = null;// 刷新控件
	private TextView txtTopSchool;
	private ImageView imgNewSale;

	private LinearLayout lltActivity;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		main = getFragmentActivity();
		view = View.inflate(main, R.layout.fragment_home, null);
		view.findViewById(R.id.rltSchool).setOnClickListener(this);
		view.findViewById(R.id.rltEspial).setOnClickListener(this);
		setListView();
		loadSale();
		return view;
	}

	private void setListView() {
		// 显示当前设置的学校名
		txtTopSchool = ((TextView) view.findViewById(R.id.txtTopSchool));
		// getSchool's entry 1 is the displayed name, and entry 0 is the id that loadSale sends as
		// schoolId.
		txtTopSchool.setText(SchoolService.get().getSchool()[1].toString());
		// 设置下拉刷新
		refresh = (PullToRefresh) view.findViewById(R.id.refresh);
		refresh.setUpdateHandle(this);
		// 获取ListView并设置HeaderView和空数据的Adapter
		ListView listView = (ListView) view.findViewById(R.id.ltvList);
		View headView = View.inflate(getActivity(), R.layout.include_home, null);
		imgNewSale = (ImageView) headView.findViewById(R.id.imgNewSale);
		// The badge follows the stored KEY_HAVE_NEW_ACTIVITY setting checked against 1; tapping
		// the sales row writes 0.
		boolean haveNewSale = tool.isDouble(JdbcUtil.get().getSetting(
				DatabaseService.KEY_HAVE_NEW_ACTIVITY), 1);
		imgNewSale.setVisibility(haveNewSale ? View.VISIBLE : View.GONE);
		headView.findViewById(R.id.rltSales).setOnClickListener(this);
		lltActivity = (LinearLayout) headView.findViewById(R.id.lltActivity);
		// The header is added before setAdapter, as older ListView versions require.
		listView.addHeaderView(headView);
		List<Map<String, Object>> listItem = new ArrayList<Map<String, Object>>();
		// A single empty map gives the adapter one blank row under the header.
		listItem.add(tool.createMap(new String[] {}, new Object[] {}));
		SimpleAdapter adapter = new SimpleAdapter(getActivity(), listItem,
				R.layout.item_text_none, new String[] {}, new int[] {});
		listView.setAdapter(adapter);
	}

	@Override
	public void onClick(View childView) {
		if (childView.getId() == R.id.rltSchool) {
			// SCHOOL_LIST_TAG is passed as the request code, so a result comes back for this jump only.
			main.jump(SchoolListActivity.class, "首页", null, null, SchoolListActivity.SCHOOL_LIST_TAG);
		} else if (childView.getId() == R.id.rltEspial) {
			main.jump(EspialActivity.class, "首页", null, null, null);
		} else if (childView.getId() == R.id.rltSales) {
			// Hidden on screen and set to 0 in storage, so the badge stays hidden when the view is
			// built again.
			imgNewSale.setVisibility(View.GONE);
			JdbcUtil.get().write(DatabaseService.KEY_HAVE_NEW_ACTIVITY, 0);
			main.jump(SaleListActivity.class, "首页", null, null, null);
		}
	}

	// Ends the pull animation; it is sent only after a network load succeeds.
	public Handler refreshHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			refresh.endUpdate();
		}
	};

	@Override
	public void doRefresh() {
		// Forces the network path, so a pull never reads the stored copy.
		isLoadData = true;
		txtTopSchool.setText(SchoolService.get().getSchool()[1].toString());
		loadSale();
	}

	@Override
	public void onUpdate() {
		doRefresh();
	}

	public void loadSale() {
		String url = "/activity/part.htm";
		// For example, school id 7 gives "num=3&schoolId=7".
		String param = "num=3&schoolId=" + SchoolService.get().getSchool()[0];
		if (isLoadData) {
			main.requestTck(url, param, "正在加载数据....", new ResponseListener() {
				@Override
				public void onSuccess(Json resultJson) {
					setSale(resultJson);
					refreshHandler.sendEmptyMessage(1);
				}
			}, true, true, 0);
		} else {
			// Reset first, so only the single load after a pause uses the stored copy.
			isLoadData = true;
			setSale(JdbcUtil.get().getJson(
					getString(R.string.root_url) + url, param));
		}
	}

	// Passed to each activity row; when a row calls onOver, the whole home screen reloads.
	private CallbackListener applyBack = new CallbackListener() {
		@Override
		public void onOver(Map<String, Object> returnMap) {
			doRefresh();
		}
	};

	private void setSale(Json resultJson) {
		try {
			JSONArray data = resultJson.getKeyData("result");
			// Old rows are removed only after "result" has been read, so a failed read keeps them.
			// Removing them before adding the new ones keeps a reload from doubling the list.
			lltActivity.removeAllViews();
			for (int i = 0; i < data.length(); i++) {
				Map<String, Object> saleMap = SaleService.get().turn(
						data.getJSONObject(i), i);
				SaleService.get()
						.addItem(main, saleMap, applyBack, lltActivity, true);
			}
		} catch (Exception e) {
			// Rows added before the failure stay in place.
			DensityUtil.e(getClass().getName() + ".setSale");
		}
	}

	/**
	 * 暂停后，下一次加载改用本地缓存的数据
	 */
	@Override
	public void onPause() {
		super.onPause();
		isLoadData = false;
	}
}
