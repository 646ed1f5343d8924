/*
 * A list screen with no data: it builds the titled pull-to-refresh list with no adapter, shows
 * only the no-result prompt, and ignores clicks.
 */
package com.calvevan.ljhoo.fragment;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.calvevan.ljhoo.R;

import java.util.Map;

@SuppressLint({ "HandlerLeak", "NewApi", "InflateParams" })
public class ElegantFragment extends ListViewFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.fragment_title_list, container, false);
		((TextView) view.findViewById(R.id.txtTopTitle)).setText("秀");
		view.findViewById(R.id.rltTopBack).setVisibility(View.GONE);
		initListView(R.id.ltvList, true);
		// listItem is empty here, so setNoResult hides the list and shows the prompt.
		setNoResult();
		return view;
	}

	@Override
	public void onClick(View childView) {

	}

	// Sealed: a pull loads nothing, it only ends and the prompt stays.
	@Override
	public void onUpdate() {
		refreshHandler.sendEmptyMessage(1);
	}

	@Override
	protected SimpleAdapter getAdapter() {
		// No rows are ever loaded, so no adapter is built.
		return null;
	}

	@Override
	protected void listItemClick(Map<String, Object> clickMap, View view,
			int position) {

	}

	@Override
	protected String getNoResultPrompt() {
		return "咳咳~其实~这个神奇的功能暂时被封印了~你懂的~";
	}
}
