/*
 * Hosts three list tabs in a ViewPager, each a SaleListFragment: sort 1, sort 2, and sort 1 with
 * isProfit set. The index field tracks the selected tab whether it changes by swiping
 * (onPageSelected) or by tapping a tab header (onClick), and buttonClick repaints the headers from
 * it. The search text is read only when a fragment builds its request through getSearchName.
 * Tapping search, or setting the static isRefresh before onStart, reloads only the fragment at
 * index.
 */
package com.calvevan.ljhoo.activity.home.sale;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calvevan.ljhoo.R;
import com.calvevan.ljhoo.common.AbstractActivity;
import com.calvevan.ljhoo.fragment.ListViewFragment;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.wsclient.adapter.AbstractFragment;
import org.apache.commons.wsclient.adapter.ViewPagerAdapter;

/*
 * 活动列表
 */
public class SaleListActivity extends AbstractActivity implements ViewPager.OnPageChangeListener {

	public static boolean isRefresh;
	
	/**
	 * Ranges from 0 to 2 and indexes fragmenList, layouts, textViews and lines alike, so the four
	 * must keep the same order.
	 */
	public int index;
	
	private RelativeLayout[] layouts;
	private TextView[] textViews;
	private View[] lines;
	
	public ViewPager viewPager;
	public FragmentManager manager;
	public List<AbstractFragment> fragmenList;
	
	private TextView txtSearch;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_fragment_search_3);
		setTopTitle("武林大会", false, null);
		
		txtSearch = (TextView)findView(R.id.txtSearch);
		txtSearch.setHint("输入帮派名称，活动名称");
		findView(R.id.rltSearch).setOnClickListener(this);
		
		layouts = new RelativeLayout[]{
			(RelativeLayout)findView(R.id.rltNew),
			(RelativeLayout)findView(R.id.rltTop),
			(RelativeLayout)findView(R.id.rltProfit)
		};
		
		// Each header's tag is its position, which onClick parses back into index.
		for(int i=0; i<layouts.length; i++){
			layouts[i].setTag(i);
			layouts[i].setOnClickListener(this);
		}
		
		textViews = new TextView[]{
			(TextView)findView(R.id.txtNew),
			(TextView)findView(R.id.txtTop),
			(TextView)findView(R.id.txtProfit)
		};
		
		lines = new View[]{
			findView(R.id.lineNew),
			findView(R.id.lineTop),
			findView(R.id.lineProfit)
		};
		
		gressLayout = (LinearLayout)findView(R.id.lltGress);
		viewPager = (ViewPager)findView(R.id.viewPager);
		
		manager = getSupportFragmentManager();
		
		// Order matters: position 0 pairs with rltNew, 1 with rltTop and 2 with rltProfit.
		fragmenList = new ArrayList<AbstractFragment>();
		fragmenList.add(new SaleListFragment(1, false));
		fragmenList.add(new SaleListFragment(2, false));
		fragmenList.add(new SaleListFragment(1, true));
		
		viewPager.setAdapter(new ViewPagerAdapter(fragmenList, manager));
		viewPager.setOnPageChangeListener(this);
	}

	@Override
    protected void onStart() {
    	super.onStart();
    	if(isRefresh){
    		isRefresh = false;
    		((ListViewFragment)fragmenList.get(index)).onUpdate();
    	}
    }
	
	@Override
	public void onPageScrollStateChanged(int state) {

	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

	}

	@Override
	public void onPageSelected(int position) {
		index = position;
		buttonClick();
	}
	
	private void buttonClick(){
		for(int i=0; i<layouts.length; i++){
			// All three headers are first reset to grey text and a white underline, then the
			// selected one is painted yellow; for example, index 2 highlights only the profit
			// header.
			textViews[i].setTextColor(Color.parseColor("#646464"));
			lines[i].setBackgroundColor(Color.parseColor("#ffffff"));
		}
		textViews[index].setTextColor(Color.parseColor("#f7c617"));
		lines[index].setBackgroundColor(Color.parseColor("#f7c617"));
	}
	
	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.rltSearch){
			((ListViewFragment)fragmenList.get(index)).onUpdate();
		}else{
			index = Integer.parseInt(v.getTag().toString());
			// Switches pages without animation; the headers are then repainted directly by
			// buttonClick.
			viewPager.setCurrentItem(index, false);
			buttonClick();
		}
	}
	
	/**
	 * The fragments call this while building request parameters, so a search takes effect only on
	 * the next reload.
	 */
	public String getSearchName(){
		return getText(txtSearch);
	}
}
