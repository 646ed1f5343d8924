/*
 * Base fragment that gives subclasses an empty click handler, a refresh hook and prompts routed to
 * the host activity.
 */
package org.apache.commons.wsclient.adapter;

import android.support.v4.app.Fragment;
import android.view.View;

import org.apache.commons.wsclient.view.Validate;

public abstract class AbstractFragment extends Fragment implements View.OnClickListener {
	public View view;
	
	@Override
	public void onClick(View view) {
	}
	
	public void prompt(String str) {
		getFragmentActivity().prompt(str);
	}
	
	public <T extends Validate> T getFragmentActivity(){
		// Unchecked cast; getActivity is null while detached, so prompt then throws.
		return (T) getActivity();
	}	
	
	/**
	 * 封装刷新【重写】
	 */
	public void doRefresh(){
		
	}
}
