/*
 * Serves pager pages from a list of fragments and lets the whole list be replaced. Before a swap,
 * the old fragments are removed from the manager and that removal runs at once, so the pager then
 * rebuilds from the new list.
 */
package org.apache.commons.wsclient.adapter;

import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;

import java.util.ArrayList;
import java.util.List;

/**
 * ViewPager Adapter封装
 */
public class ViewPagerAdapter extends FragmentPagerAdapter {	
	private List<AbstractFragment> fragments = new ArrayList<AbstractFragment>();
	private FragmentManager manager;
	
	public ViewPagerAdapter(List<AbstractFragment> fragments, FragmentManager manager) {
		super(manager);
		// The list is stored as given, not copied, so later changes to it change the pages.
		this.fragments=fragments;
		this.manager=manager;
	}
	
	@Override
	public AbstractFragment getItem(int index) {
		return fragments.get(index);
	}
	
	@Override
	public int getCount() {
		return fragments.size();
	}
	
	/**
	 * 设置Fragment，先移除原有的Fragment
	 */
	public void setFragments(List<AbstractFragment> fragments) {
		// Guards against a null list passed to the constructor or an earlier call.
		if(this.fragments!=null){
			FragmentTransaction trans=manager.beginTransaction();
			for(AbstractFragment fragment:this.fragments){
				trans.remove(fragment);
			}
			trans.commit();
			// Applies the removal now, before notifyDataSetChanged makes the pager ask for items
			// again.
			manager.executePendingTransactions();
		}
		this.fragments=fragments;
		notifyDataSetChanged();
	}
}
