/*
 * Hosts the app's top-level screen. It shows one of six stacked panels at a time (rlWelcome,
 * rlIndex, login, lottery web page, rltOpreateIndex and rlMain) and drives a five-tab ViewPager of
 * fragments through a bottom bar. onCreate picks the first panel, and the login flow and activity
 * results then move between panels through showView. bottomIndex and bottomClick keep the pager
 * and the bar in step. Static flags let onStart react when the activity comes back: isSingleLogin
 * forces the login panel, refreshIndex reloads one fragment, and showOpreateIndex decides whether
 * a finished login lands on rltOpreateIndex or rlMain.
 */
package com.calvevan.ljhoo.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.calvevan.ljhoo.R;
import com.calvevan.ljhoo.activity.home.outer.FindPwdActivity;
import com.calvevan.ljhoo.activity.home.SchoolListActivity;
import com.calvevan.ljhoo.activity.home.outer.RegActivity;
import com.calvevan.ljhoo.activity.my.SettingActivity;
import com.calvevan.ljhoo.common.AbstractActivity;
import com.calvevan.ljhoo.common.LjhooUtil;
import com.calvevan.ljhoo.fragment.DynamicFragment;
import com.calvevan.ljhoo.fragment.ElegantFragment;
import com.calvevan.ljhoo.fragment.HomeFragment;
import com.calvevan.ljhoo.fragment.MessageFragment;
import com.calvevan.ljhoo.fragment.MyFragment;
import com.calvevan.ljhoo.service.DatabaseService;
import com.calvevan.ljhoo.service.NoticeService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.commons.wsclient.ComplexRes;
import org.apache.commons.wsclient.adapter.AbstractFragment;
import org.apache.commons.wsclient.adapter.ViewPagerAdapter;
import org.apache.commons.wsclient.entity.Member;
import org.apache.commons.wsclient.listener.CallbackListener;
import org.apache.commons.wsclient.util.BrowserUtil;
import org.apache.commons.wsclient.util.JdbcUtil;

public class MainActivity extends AbstractActivity implements ViewPager.OnPageChangeListener{

	/**
	 * Five fragments in tab order; each index matches the bottom bar tag, the icon arrays and
	 * refreshIndex, and index 0 is the home tab reloaded after login.
	 */
	public List<AbstractFragment> fragmenList;
	/**
	 * Filled in initViewAndListener with one entry per bottom item, in child order, so index i in
	 * icons, reds and textViews always refers to the same tab.
	 */
	private List<ImageView> icons = new ArrayList<ImageView>();
	private List<ImageView> reds = new ArrayList<ImageView>();
	private List<TextView> textViews = new ArrayList<TextView>();

	private ViewPager viewPager;
	private FragmentManager manager;
	/**
	 * When 0 or more, the next onStart calls doRefresh on that fragment and resets this to -1; -1
	 * means no refresh is pending.
	 */
	public static int refreshIndex=-1;
	/**
	 * Set to 1 to make the next onStart show the login panel; onStart clears it first, so the
	 * panel is forced only once.
	 */
	public static int isSingleLogin=0;//0:否，1：是
	/**
	 * Set to 1 by the start button so that a finished login, or an empty lottery URL, leads to
	 * rltOpreateIndex instead of rlMain; clicking that panel sets it back to 0.
	 */
	public static int showOpreateIndex=0;//0:否，1：是
	
	/**
	 * Normal and selected icons, indexed in the same tab order as the bottom bar children.
	 */
	private int[] iconNormals = {R.drawable.home_normal,R.drawable.message_normal,R.drawable.dynamic_normal,
		R.drawable.elegant_normal,R.drawable.my_normal};
	private int[] iconPresseds = {R.drawable.home_select,R.drawable.message_select,R.drawable.dynamic_select,
			R.drawable.elegant_select,R.drawable.my_select};
	/**
	 * Selected tab, shared by the pager, the bottom bar and showView; every panel switch resets it
	 * to 0.
	 */
	public int bottomIndex = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		LjhooUtil.setAppData(this);
		initViewAndListener();
		// On this path rlIndex is shown and waits for the start button; otherwise rlWelcome stays
		// up for 2000 ms.
		if(!LjhooUtil.isRunIndex()){
			showView(R.id.rlIndex);
		}else{
			showView(R.id.rlWelcome);
			new Handler().postDelayed(new Runnable() {
				public void run() {
					// Member.loginer is read when the delayed runnable runs, not when it is
					// posted.
					showView(Member.loginer==null?R.id.includeLogin:R.id.rlMain);
				 };
			 }, 2000);
		}
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		if(isSingleLogin==1){
			isSingleLogin=0;
			showView(R.id.includeLogin);
		}
		if(refreshIndex>=0){
			fragmenList.get(refreshIndex).doRefresh();
			refreshIndex=-1;
		}
		NoticeService.get().showRed();
	}
			
	private void initViewAndListener() {
		gressLayout = (LinearLayout) findView(R.id.lltGress);
		
		findView(R.id.rltTopBack).setVisibility(View.GONE);		
		findView(R.id.start).setOnClickListener(this);
		
		findView(R.id.txtLogin).setOnClickListener(this);
		findView(R.id.txtFindPwd).setOnClickListener(this);
		findView(R.id.txtReg).setOnClickListener(this);
		
		findView(R.id.rltOpreateIndex).setOnClickListener(this);
		
		((TextView) findView(R.id.txtLoginName)).setText(JdbcUtil.get().getSetting(DatabaseService.KEY_LAST_LOGINER));
		
		viewPager = (ViewPager) findView(R.id.viewPager);
		manager = getSupportFragmentManager();
		fragmenList = Arrays.asList(new AbstractFragment[]{
			new HomeFragment(), new MessageFragment(), new DynamicFragment(),
			new ElegantFragment(), new MyFragment()
		});
		
		viewPager.setAdapter(new ViewPagerAdapter(fragmenList, manager));
		// Registering this activity as the page listener keeps the bottom bar in sync when the
		// user swipes.
		viewPager.setOnPageChangeListener(this);
		View.OnClickListener listener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The tag is the tab index set in the loop below; setCurrentItem with false jumps
				// straight to that page without animating.
				bottomIndex = Integer.parseInt(v.getTag().toString());
				viewPager.setCurrentItem(bottomIndex,false);
				bottomClick();
			}
		};
		
		LinearLayout lltBottom = (LinearLayout) findView(R.id.lltBottom);
		String[] bottomTexts = {"首页","消息","帮派动态","秀","我的"};		
		// Each bottom child must be a RelativeLayout holding the icon, label and red badge as
		// children 0, 1 and 2; the icon and text arrays have five entries, so the bar can hold at
		// most five items.
		for(int i=0;i<lltBottom.getChildCount();i++){
			RelativeLayout item = (RelativeLayout) lltBottom.getChildAt(i);			
			item.setTag(i);
			item.setOnClickListener(listener);
			
			ImageView icon = (ImageView) item.getChildAt(0);
			icon.setImageResource(iconNormals[i]);
			icons.add(icon);
			
			TextView textView = (TextView) item.getChildAt(1);
			textView.setText(bottomTexts[i]);
			textViews.add(textView);
			
			reds.add((ImageView) item.getChildAt(2));
		}
		bottomClick();
	}
	
	/**Highlights the selected bottom tab and resets the others*/
	private void bottomClick(){
		for(int i=0;i<textViews.size();i++){
			icons.get(i).setImageResource(iconNormals[i]);			
			textViews.get(i).setTextColor(getResources().getColor(R.color.C969696));
		}
		icons.get(bottomIndex).setImageResource(iconPresseds[bottomIndex]);		
		textViews.get(bottomIndex).setTextColor(Color.parseColor("#000000"));
	}
	
	public void showRed(int index,boolean isShow){
		reds.get(index).setVisibility(isShow?View.VISIBLE:View.GONE);
	}
	
	@Override
	public void onClick(View v) {
		// The tag check comes first, so any clicked TextView that carries a tag is treated as a
		// tab switch before its id is compared.
		if(v instanceof TextView&&v.getTag()!=null){
			bottomIndex = Integer.parseInt(v.getTag().toString());
			viewPager.setCurrentItem(bottomIndex,false);
			bottomClick();
		}else if(v.getId()==R.id.start){
			String versions = JdbcUtil.get().getSetting(DatabaseService.KEY_INDEX_VERSION);
			// Appends the major part of the version, e.g. "2.3.1" gives "2", joined with SPLIT_STR after
			// any earlier entries, so each index run is recorded.
			versions += (toolUtil.isBlank(versions)?"":SPLIT_STR)+ComplexRes.context.version.split("\\.")[0];
			JdbcUtil.get().write(DatabaseService.KEY_INDEX_VERSION,versions);
			// Marks that rltOpreateIndex, rather than rlMain, should follow the login panel now
			// shown.
			showOpreateIndex=1;
			showView(R.id.includeLogin);			
		}else if(v.getId()==R.id.txtLogin){
			LjhooUtil.userLogin(this, new CallbackListener() {				
				@Override
				public void onOver(Map<String, Object> params) {
					if(fragmenList.get(0).getView()!=null) fragmenList.get(0).doRefresh();// without a view it loads once built
					showView(MainActivity.showOpreateIndex==1?R.id.rltOpreateIndex:R.id.rlMain);
				}
			});
		}else if(v.getId()==R.id.txtReg){
			// Registration and password recovery both pass RegActivity.REG_TAG, the value matched
			// by the second branch of onActivityResult.
			jump(RegActivity.class, "登录", null, null, RegActivity.REG_TAG);
		}else if(v.getId()==R.id.txtFindPwd){
			jump(FindPwdActivity.class, "登录", null, null, RegActivity.REG_TAG);
		}else if(v.getId()==R.id.rltOpreateIndex){
			showOpreateIndex=0;
			showView(R.id.rlMain);			
		}
	}
	
	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		
	}

	@Override
	public void onPageSelected(int position) {
		// Keeps bottomIndex and the bar highlight in step with the page shown after a swipe.
		bottomIndex = position;
		bottomClick();
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results without data are ignored in every branch.
		if(data!=null&&requestCode==SettingActivity.LOGOUT_TAG){
			showView(R.id.includeLogin);
		}else if(data!=null&&requestCode==RegActivity.REG_TAG){
			if(fragmenList.get(0).getView()!=null) fragmenList.get(0).doRefresh();
			// Shows the lottery page, or moves on to the next panel if the URL is blank.
			showLottery(data.getStringExtra("lotteryUrl"));
		}else if(data!=null&&requestCode==SchoolListActivity.SCHOOL_LIST_TAG){
			fragmenList.get(0).doRefresh();
		}
	}
	
	public void showLottery(String lotteryUrl){
		// With no logged-in member nothing changes; a blank URL goes straight to rltOpreateIndex
		// or rlMain, as chosen by showOpreateIndex.
		if(Member.loginer!=null){
			if(!toolUtil.isBlank(lotteryUrl)){
				showView(R.id.lltLottery);
				new BrowserUtil((WebView) findView(R.id.webLottery), (TextView) findView(R.id.txtTopTitle), false, null, this).loadUrl(lotteryUrl);
			}else{
				showView(showOpreateIndex==1?R.id.rltOpreateIndex:R.id.rlMain);
			}
		}
	}
	
	public void lotteryFinish(){
		showView(R.id.rlMain);
	}
	
	public void showView(int id){
		// Every panel switch first returns the pager and bottom bar to tab 0, so rlMain always
		// opens on the home tab.
		bottomIndex = 0;
		viewPager.setCurrentItem(bottomIndex,false);
		bottomClick();
		
		// All six panels are hidden before the requested one is shown, so only that one stays
		// visible when id is one of them.
		findView(R.id.rlMain).setVisibility(View.GONE);
		findView(R.id.rlWelcome).setVisibility(View.GONE);
		findView(R.id.rlIndex).setVisibility(View.GONE);
		findView(R.id.includeLogin).setVisibility(View.GONE);
		findView(R.id.lltLottery).setVisibility(View.GONE);
		findView(R.id.rltOpreateIndex).setVisibility(View.GONE);
		
		findView(id).setVisibility(View.VISIBLE);
	}
	
	/**
	 * Time of the last back press that showed the exit toast; it starts at 0, so the first press
	 * always shows the toast.
	 */
	private long mExitTime;
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Two back presses within 2000 ms close the activity. For example, presses at t and
			// t+1500 finish it, while a press at t+2500 shows the toast again and restarts the
			// window.
			if ((System.currentTimeMillis() - mExitTime) > 2000) {
				Toast.makeText(this, "再按一次退出程序", Toast.LENGTH_SHORT).show();
				mExitTime = System.currentTimeMillis();
			} else {
				finish();
			}
			// Back is always consumed here, so the default back handling never runs.
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	
}
