/*
 * Shows two paged lists of factions, joined and followed, under a pair of tabs, and lets the user
 * start creating one from the top bar. onCreate builds parallel tab arrays and a ViewPager whose
 * pages are FactionListFragment instances for two list endpoints. Swipes arrive through
 * onPageSelected and tab taps through onClick; both store the page in index and call buttonClick
 * to restyle the tabs. index also picks the page that onActivityResult reloads.
 */
package com.calvevan.ljhoo.activity.my.faction;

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
import com.calvevan.ljhoo.common.AbstractActivity;
import com.calvevan.ljhoo.fragment.ListViewFragment;
import com.calvevan.ljhoo.service.FactionService;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.wsclient.adapter.AbstractFragment;
import org.apache.commons.wsclient.adapter.ViewPagerAdapter;

public class FactionListActivity extends AbstractActivity implements ViewPager.OnPageChangeListener{
	
	/**
	 * layouts, textViews and lines are parallel arrays: entry i of each belongs to tab i and to
	 * page i of fragmenList.
	 */
	private RelativeLayout[] layouts;
	private TextView[] textViews;
	private View[] lines;
	/**
	 * Current tab and page position, 0 or 1; it starts at 0 and is kept in step by onPageSelected
	 * and onClick.
	 */
	private int index;
	private List<AbstractFragment> fragmenList;
	private ViewPager viewPager;
	private FragmentManager manager;
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_fragment_2);
		setTopTitle("我的江湖", false, "创建兴趣帮");
		
		layouts = new RelativeLayout[] {
				(RelativeLayout) findView(R.id.rltSend),
				(RelativeLayout) findView(R.id.rltMeet) };
		// Each tab carries its own position as its tag, which onClick parses back into a page
		// index.
		for (int i = 0; i < layouts.length; i++) {
			layouts[i].setTag(i);
			layouts[i].setOnClickListener(this);
		}

		textViews = new TextView[] {
				(TextView) findView(R.id.txtSend),
				(TextView) findView(R.id.txtMeet)
		};
		
		textViews[0].setText("加入的");
		textViews[1].setText("关注的");
		
		lines = new View[] {
				findView(R.id.lineSend),
				findView(R.id.lineMeet)};
		
		gressLayout = (LinearLayout) findView(R.id.lltGress);
		viewPager = (ViewPager) findView(R.id.viewPager);
		manager = getSupportFragmentManager();
		fragmenList = new ArrayList<>();
		// Page order here must match the tab order above: page 0 is the joined list and page 1 the
		// followed list.
		fragmenList.add(new FactionListFragment("/faction/joinList.htm"));
		fragmenList.add(new FactionListFragment("/faction/followList.htm"));
		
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
	 * Resets every tab to grey text and a white underline, then paints the tab at index yellow;
	 * for example, index 1 leaves tab 0 grey and highlights tab 1.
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
		// Only the tabs were given tags in onCreate, so the tag test separates them from other
		// clickable views.
		if (v instanceof RelativeLayout && v.getTag() != null) {
			index = Integer.parseInt(v.getTag().toString());
			// buttonClick is also called directly, so the highlight follows the tap without
			// relying on a page-change callback.
			viewPager.setCurrentItem(index, false);
			buttonClick();
		} else if(v.getId()==R.id.txtTopRight){
			FactionService.get().toCreate(this);
		}
	}
	
	/**
	 * Any result carrying data reloads only the page now shown, through its
	 * ListViewFragment.onUpdate; results without data are ignored.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(data!=null){
			((ListViewFragment)fragmenList.get(index)).onUpdate();
		}
	}
}
