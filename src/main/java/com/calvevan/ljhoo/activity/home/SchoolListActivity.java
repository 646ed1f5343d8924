/*
 * Lets the user pick a school by choosing a province, then a city, then a school from a
 * server-side search. setAdapter fills the province spinner from the children of region 1. When a
 * located city is known, it also preselects that city's province. Choosing a province rebuilds the
 * city spinner, and choosing a city or pressing search calls setListAdapter, which queries the
 * server and refills listItem. Tapping a school saves its id and name through SchoolService and
 * returns RESULT_OK. Position 0 of both spinners is a prompt entry, so region list index i sits at
 * spinner position i + 1.
 */
package com.calvevan.ljhoo.activity.home;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.calvevan.ljhoo.R;
import com.calvevan.ljhoo.common.ListViewActivity;
import com.calvevan.ljhoo.service.RegionService;
import com.calvevan.ljhoo.service.SchoolService;

import java.util.List;
import java.util.Map;

import org.apache.commons.wsclient.entity.Json;
import org.apache.commons.wsclient.listener.ResponseListener;
import org.apache.commons.wsclient.util.EntityUtil;
import org.json.JSONArray;

/**
 * 首页/切换学校界面
 * 
 */
public class SchoolListActivity extends ListViewActivity implements AdapterView.OnItemSelectedListener {
	public static final int SCHOOL_LIST_TAG = 104;
	private SchoolService service;

	private TextView txtSearch;
	private Spinner txtProvince, txtCity;
	/**
	 * Cleared after the located city has been auto-selected once, so later province changes do not
	 * force that city again.
	 */
	private boolean isFirst = true;
	/**
	 * Region lists behind the spinners; entry i is shown at spinner position i + 1 because
	 * position 0 holds the prompt text.
	 */
	private List<RegionService.Region> provinces, citys;
	private String[] provinceTexts, cityTexts;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		service = SchoolService.get();
		setContentView(R.layout.activity_school_list);
		setTopTitle("切换学校", false, null);

		txtProvince = (Spinner) findView(R.id.txtProvince);
		txtCity = (Spinner) findView(R.id.txtCity);
		txtSearch = (TextView) findView(R.id.txtSearch);
		txtSearch.setHint("输入学校名称");
		findView(R.id.rltSearch).setOnClickListener(this);

		initListView(R.id.ltvList, false);

		setAdapter();
	}

	private void setAdapter() {
		txtProvince.setOnItemSelectedListener(this);
		txtCity.setOnItemSelectedListener(this);
		
		provinces = RegionService.get().getChilds(1L);
		// One slot longer than the province list to hold the prompt at index 0; for example, 34
		// provinces give 35 spinner entries.
		provinceTexts = new String[provinces.size() + 1];
		provinceTexts[0] = "选择省份";
		for (int i = 0; i < provinces.size(); i++) {
			provinceTexts[i + 1] = provinces.get(i).getName();
		}
		txtProvince.setAdapter(service.getAdapter(provinceTexts, this));
		txtCity.setAdapter(service.getAdapter(new String[] { "选择城市" }, this));

		// Selecting the located city's parent province triggers onItemSelected, which builds that
		// province's city list and picks the city.
		if (RegionService.point_city_id > 0) {
			RegionService.Region city = RegionService.get().getById(RegionService.point_city_id);
			for (int i = 0; i < provinces.size(); i++) {
				// Compares primitive values because comparing two Long objects with == would test
				// identity.
				if (provinces.get(i).getId().longValue() == city.getPid().longValue()) {
					txtProvince.setSelection(i + 1);
				}
			}
		}
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		if (parent.getId() == R.id.txtProvince) {// 省
			// The city spinner is reset before anything else so no city from the previously chosen
			// province remains; the prompt choice stops here.
			txtCity.setAdapter(service.getAdapter(new String[] { "选择城市" }, this));
			if (position == 0)
				return;
			citys = RegionService.get().getChilds(provinces.get(position - 1).getId());
			cityTexts = new String[citys.size() + 1];
			cityTexts[0] = "选择城市";
			// Stays 0, the prompt position, when the located city does not belong to this
			// province.
			int index = 0;
			for (int i = 0; i < citys.size(); i++) {
				cityTexts[i + 1] = citys.get(i).getName();
				if (citys.get(i).getId() == RegionService.point_city_id) {
					index = i + 1;
				}
			}
			txtCity.setAdapter(service.getAdapter(cityTexts, this));

			// 第一次且有定位信息选择当前城市
			if (isFirst && RegionService.point_city_id > 0) {
				txtCity.setSelection(index);
				isFirst = false;
			}

		} else if (parent.getId() == R.id.txtCity) {// 城市
			// Also runs when the city prompt is selected, which searches with cityId 0.
			setListAdapter();
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}

	@Override
	protected SimpleAdapter getAdapter() {
		return SchoolService.get().getListAdapter(listItem, this);
	}

	@Override
	protected void setListAdapter() {
		// Prompt position 0 maps to cityId 0; otherwise the position is shifted back by one into
		// citys, e.g. position 3 uses citys.get(2).
		long cityId = txtCity.getSelectedItemPosition() > 0 ? citys.get(txtCity.getSelectedItemPosition() - 1).getId()
				: 0;

		// The search text is URL-encoded so spaces and Chinese characters survive the query
		// string.
		String params = "cityId=" + cityId + "&" + "name=" + Uri.encode(getText(txtSearch));

		requestTck("/school/listByCity.htm", params, null, new ResponseListener() {
			@Override
			public void onSuccess(Json resultJson) {
				try {
					// Old results are dropped before refilling; a parse failure ends the loop
					// quietly, leaving only the rows added so far.
					listItem.clear();

					JSONArray arr = resultJson.getKeyData("result");
					for (int i = 0; i < arr.length(); i++) {
						listItem.add(EntityUtil.get().jsonToMap(arr.getJSONObject(i)));
					}
					adapter.notifyDataSetChanged();
				} catch (Exception e) {
				}
			}
		}, true, true, 0);
	}

	@Override
	public void listItemClick(Map<String, Object> item, View view, int position) {
		// 保存学校信息
		service.saveSchool(Long.parseLong(item.get("id").toString()), item.get("name").toString());
		setResult(RESULT_OK, new Intent());
		finish();
	}

	@Override
	public void onClick(View v) {
		// A click on the search bar reruns the query with the current city and search text.
		setListAdapter();
	}

}
