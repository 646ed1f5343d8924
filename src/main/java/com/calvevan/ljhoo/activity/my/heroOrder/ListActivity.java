/*
 * Shows two paged lists of hero orders, sent and met, under two tabs, and opens the send screen
 * from the top bar. onCreate wires parallel tab arrays to a ViewPager of ListFragment pages, each
 * given its endpoint and a HeroService.DetailType. Swipes (onPageSelected) and tab taps (onClick)
 * both set index and restyle the tabs through buttonClick. index also picks the page that
 * onActivityResult reloads when a screen started from here returns data.
 */
package com.calvevan.ljhoo.activity.my.heroOrder;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calvevan.ljhoo.R;
import com.calvevan.ljhoo.activity.home.heroOrder.SendActivity;
import com.calvevan.ljhoo.common.AbstractActivity;
import com.calvevan.ljhoo.fragment.ListViewFragment;
import com.calvevan.ljhoo.service.HeroService;
import com.calvevan.ljhoo.service.RegionService;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.wsclient.adapter.AbstractFragment;
import org.apache.commons.wsclient.adapter.ViewPagerAdapter;

public class ListActivity extends AbstractActivity implements ViewPager.OnPageChangeListener{
	
	/**
	 * Parallel arrays indexed by tab position, matching the page positions in fragmenList.
	 */
	private RelativeLayout[] layouts;
	private TextView[] textViews;
	private View[] lines;
	/**
	 * Current tab and page position, 0 or 1, starting at 0.
	 */
	private int index;
	private List<AbstractFragment> fragmenList;
	private ViewPager viewPager;
	private FragmentManager manager;
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_fragment_2);
		setTopTitle("我的英雄令", false, "发任务");
		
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
		lines = new View[] {
				findView(R.id.lineSend),
				findView(R.id.lineMeet)};
		
		gressLayout = (LinearLayout) findView(R.id.lltGress);
		viewPager = (ViewPager) findView(R.id.viewPager);
		manager = getSupportFragmentManager();
		fragmenList = new ArrayList<>();
		// Each page's DetailType travels with it into the detail screen, so each URL must stay
		// paired with its type.
		fragmenList.add(new ListFragment("/heroOrder/sendList.htm", HeroService.DetailType.send));
		fragmenList.add(new ListFragment("/heroOrder/meetList.htm", HeroService.DetailType.meet));
		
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
	 * Greys out every tab and whitens every underline, then highlights the tab at index in yellow.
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
		// The top-right action is checked before the tab test.
		if(v.getId()==R.id.txtTopRight){
			// A point_city_id of zero or below means no located city, so a prompt is shown and the
			// send screen is not opened.
			if(RegionService.point_city_id<=0){
				prompt("定位失败");
			} else{
				// The last argument 1 is the same value ListFragment passes when it opens a detail
				// screen.
				jump(SendActivity.class, null, null, null, 1);
			}
		}else if (v instanceof RelativeLayout && v.getTag() != null) {
			// The tag is the tab position set in onCreate.
			index = Integer.parseInt(v.getTag().toString());
			viewPager.setCurrentItem(index, false);
			buttonClick();
		} 
	}
	
	/**
	 * Reloads only the visible page, and only when the returning screen supplied data.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(data!=null){
			((ListViewFragment)fragmenList.get(index)).onUpdate();
		}
	}
}
