/*
 * Lists factions in item_text_photo rows and allows faction creation only with a complete profile.
 * getAdapter converts the avatar file name into a rounded image URL at bind time, not in a
 * separate turn step, and truncates the name for display.
 */
package com.calvevan.ljhoo.service;

import android.content.DialogInterface;
import android.view.View;
import android.widget.ImageView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.calvevan.ljhoo.R;
import com.calvevan.ljhoo.activity.home.espial.faction.CreateActivity;
import com.calvevan.ljhoo.activity.home.outer.EditInfoActivity;
import com.calvevan.ljhoo.common.AbstractActivity;

import java.util.List;
import java.util.Map;

import org.apache.commons.wsclient.entity.Member;
import org.apache.commons.wsclient.util.ToolUtil;

public class FactionService extends AbstractService {

	private static FactionService bean;

	private FactionService() {
	}

	public static FactionService get() {
		if (bean == null) {
			bean = new FactionService();
		}

		return bean;
	}

	@Override
	public String getTable() {
		return null;
	}

	@Override
	public String[] getProps() {
		return null;
	}
	
	public SimpleAdapter getAdapter(final List<Map<String, Object>> listItem, final AbstractActivity activity) {
		SimpleAdapter adapter = new SimpleAdapter(activity, listItem,
				R.layout.item_text_photo, new String[] { "name", "avatar" },
				new int[] { R.id.txtTextName, R.id.imgPhoto });
		
		adapter.setViewBinder(new SimpleAdapter.ViewBinder() {
			@Override
			public boolean setViewValue(View view, Object data, String textRepresentation) {
				boolean handled = true;
				
				if (view.getId() == R.id.imgPhoto) {
					// Diameter 40 is doubled, so the URL asks for 80.
					String url = DatabaseService.get().getImgRoundedUrl(data, 40);
					
					activity.loadImage(url, (ImageView) view, SaleService.get().getPhoto());
				} else if (view.getId() == R.id.txtTextName) {
					((TextView) view).setText(ToolUtil.get().cutStrEl(data.toString(), 41));
				} else {
					handled = false;
				}
				
				return handled;
			}
		});
		
		return adapter;
	}
	
	public void toCreate(final AbstractActivity activity) {
		// Member.loginer must be set. Every text field must be non-blank and both numeric fields
		// non-zero, so one empty field is enough to send the user to the dialog.
		boolean infoOk = !ToolUtil.get().isBlank(Member.loginer.getRealname()) && !ToolUtil.get().isBlank(Member.loginer.getAvatar()) 
				&& !ToolUtil.get().isBlank(Member.loginer.getNickname()) && !ToolUtil.get().isBlank(Member.loginer.getSquad()) 
				&& Member.loginer.getExpertId()!=0 && Member.loginer.getInYear()!=0;
		if (infoOk) {
			// The final argument is 1 here, where the edit path passes null.
			activity.jump(CreateActivity.class, null, 
					null, null, 1);
		} else {
			// Only the positive button has a handler; the negative one is null, so declining takes
			// no further step here.
			activity.confirm("必须完善个人资料才能创建兴趣帮，是否立即去完善资料？",
				new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					activity.jump(EditInfoActivity.class, null, 
							null, null, null);
				}}, null);
		}
	}
	
}
