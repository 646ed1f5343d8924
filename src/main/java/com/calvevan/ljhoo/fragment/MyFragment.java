/*
 * Shows the "my" tab: the logged-in member's nickname and avatar, plus entries for settings,
 * sales, factions, feedback, about and faction registration. onCreateView only wires the clicks.
 * onStart fills the profile from Member.loginer, so it reflects the current login each time the
 * tab is shown. Every entry opens its page through the main activity's jump with "我的" as the
 * title.
 */
package com.calvevan.ljhoo.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.calvevan.ljhoo.R;
import com.calvevan.ljhoo.activity.home.outer.EditInfoActivity;
import com.calvevan.ljhoo.activity.my.OpinionAboutActivity;
import com.calvevan.ljhoo.activity.my.RegFactionActivity;
import com.calvevan.ljhoo.activity.my.SettingActivity;
import com.calvevan.ljhoo.activity.my.faction.FactionListActivity;
import com.calvevan.ljhoo.activity.my.sale.SaleListActivity;
import com.calvevan.ljhoo.common.LjhooUtil;
import com.calvevan.ljhoo.service.DatabaseService;
import com.calvevan.ljhoo.service.SaleService;

import org.apache.commons.wsclient.adapter.AbstractFragment;
import org.apache.commons.wsclient.entity.Member;

public class MyFragment extends AbstractFragment {
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.fragment_my, container, false);
		// This tab sits at the top level, so its back control is hidden.
		view.findViewById(R.id.rltTopBack).setVisibility(View.GONE);
		view.findViewById(R.id.rltPhoto).setOnClickListener(this);
		view.findViewById(R.id.txtActivity).setOnClickListener(this);
		view.findViewById(R.id.txtFaction).setOnClickListener(this);
		view.findViewById(R.id.txtOpinion).setOnClickListener(this);
		view.findViewById(R.id.txtSetting).setOnClickListener(this);
		view.findViewById(R.id.txtAbout).setOnClickListener(this);
		view.findViewById(R.id.txtRegFaction).setOnClickListener(this);
		return view;
	}
	
	@Override
	public void onStart() {
		// Filled in onStart rather than onCreateView so edits made on the info page appear on
		// return; only while a member is logged in (after logout this tab starts with none).
		super.onStart();
		if(Member.loginer == null) return;
		((TextView) view.findViewById(R.id.txtNickname)).setText(Member.loginer.getNickname());
		
		// Uses the same rounded avatar size, 40, as the message list rows in
		// ChatService.loadAvatar.
		String url = DatabaseService.get().getImgRoundedUrl(Member.loginer.getAvatar(), 40);
		ImageView imgPhoto = (ImageView) view.findViewById(R.id.imgPhoto);
		LjhooUtil.getMain().loadImage(url, imgPhoto, SaleService.get().getPhoto());
	}
	
	@Override
	public void onClick(View view) {
		if(view.getId() == R.id.rltPhoto) {
			LjhooUtil.getMain().jump(EditInfoActivity.class, "我的", null, null, null);
		} else if(view.getId() == R.id.txtSetting) {
			// The only jump with request code LOGOUT_TAG, so the result of the settings page can be
			// told apart.
			LjhooUtil.getMain().jump(SettingActivity.class, "我的", null, null, SettingActivity.LOGOUT_TAG);
		} else if(view.getId() == R.id.txtActivity) {
			LjhooUtil.getMain().jump(SaleListActivity.class, "我的", null, null, null);
		} else if(view.getId() == R.id.txtFaction) {
			LjhooUtil.getMain().jump(FactionListActivity.class, "我的", null, null, null);
		} else if(view.getId() == R.id.txtOpinion || view.getId() == R.id.txtAbout) {
			// Feedback and About share one page. The tapped label's text, passed as the "title"
			// extra, is the only thing that tells the two jumps apart.
			LjhooUtil.getMain().jump(OpinionAboutActivity.class, "我的", new String[] {"title"}, 
					new Object[] {LjhooUtil.getMain().getText((TextView) view)}, null);
		} else if(view.getId() == R.id.txtRegFaction) {
			LjhooUtil.getMain().jump(RegFactionActivity.class, "我的", null, null, null);
		}
	}
	
}
