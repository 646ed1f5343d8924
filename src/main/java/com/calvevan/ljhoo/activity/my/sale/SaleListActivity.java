/*
 * Shows two paged lists of events, applied to and followed, under two tabs. onCreate builds
 * parallel tab arrays and a ViewPager holding two SaleListFragment pages that differ only in the
 * type value they send. Swipes reach onPageSelected and tab taps reach onClick; both record the
 * page in index before buttonClick restyles the tabs. The top bar gets no right-hand action and no
 * activity result is handled, so this activity itself never reloads a page.
 */
package com.calvevan.ljhoo.activity.my.sale;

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

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.wsclient.adapter.AbstractFragment;
import org.apache.commons.wsclient.adapter.ViewPagerAdapter;

public class SaleListActivity extends AbstractActivity implements ViewPager.OnPageChangeListener{
	
	/**
	 * Parallel arrays: entry i of each belongs to tab i and to page i.
	 */
	private RelativeLayout[] layouts;
	private TextView[] textViews;
	private View[] lines;
	private int index;
	private List<AbstractFragment> fragmenList;
	private ViewPager viewPager;
	private FragmentManager manager;
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_fragment_2);
		setTopTitle("我的大会", false, null);
		
		layouts = new RelativeLayout[] {
				(RelativeLayout) findView(R.id.rltSend),
				(RelativeLayout) findView(R.id.rltMeet) };
		for (int i = 0; i < layouts.length; i++) {
			layouts[i].setTag(i);
			layouts[i].setOnClickListener(this);
		}

		textViews = new TextView[] {
				(TextView) findView(R.id.txtSend),
				(TextView) findView(R.id.txtMeet)
		};
		textViews[0].setText("报名的");
		textViews[1].setText("关注的");
		
		lines = new View[] {
				findView(R.id.lineSend),
				findView(R.id.lineMeet)};
		
		gressLayout = (LinearLayout) findView(R.id.lltGress);
		viewPager = (ViewPager) findView(R.id.viewPager);
		manager = getSupportFragmentManager();
		fragmenList = new ArrayList<>();
		// The type strings go unchanged into requests to the same endpoint; page 0 is the applied
		// list and page 1 the followed list.
		fragmenList.add(new SaleListFragment("activityApply"));
		fragmenList.add(new SaleListFragment("activityFollow"));
		
		viewPager.setAdapter(new ViewPagerAdapter(fragmenList, manager));
		viewPager.setOnPageChangeListener(this);
		
	}
	
	@Override
	public void onPageScrollStateChanged(int state) {
		
	}
	
	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}
	
	@Override
	public void onPageSelected(int index) {
		this.index = index;
		buttonClick();
	}
	
	
	/**
	 * Every tab turns grey with a white underline, then the tab at index turns yellow; with index
	 * 0, only the first tab is highlighted.
	 */
	private void buttonClick() {
		for (int i = 0; i < layouts.length; i++) {
			textViews[i].setTextColor(Color.parseColor("#646464"));
			lines[i].setBackgroundColor(Color.parseColor("#ffffff"));
		}
		
		textViews[index].setTextColor(Color.parseColor("#f7c617"));
		lines[index].setBackgroundColor(Color.parseColor("#f7c617"));
		
	}
	
	@Override
	public void onClick(View v) {
		// Only the tab layouts were tagged, so any other click falls through and does nothing.
		if (v instanceof RelativeLayout && v.getTag() != null) {
			index = Integer.parseInt(v.getTag().toString());
			viewPager.setCurrentItem(index, false);
			buttonClick();
		} 
	}
}
