/*
 * Member helpers with no table of their own (getTable and getProps return null). getAdapter binds
 * member maps to the text-and-photo row layout, keeping a red-dot flag and a checkbox state inside
 * each map; getCacheMember reads a stored member record back into a map; showAvatar opens one
 * avatar in the activity's gallery.
 */
package com.calvevan.ljhoo.service;

import android.content.Context;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.calvevan.ljhoo.R;
import com.calvevan.ljhoo.common.AbstractActivity;

import java.util.List;
import java.util.Map;

import org.apache.commons.wsclient.util.EntityUtil;
import org.apache.commons.wsclient.util.JdbcUtil;
import org.apache.commons.wsclient.util.ToolUtil;
import org.json.JSONArray;
import org.json.JSONObject;

public class MemberService extends AbstractService {

	private static MemberService bean;
	
	@Override
	public String getTable() {
		return null;
	}

	@Override
	public String[] getProps() {
		return null;
	}
	
	private MemberService() {}
	
	public static MemberService get() {
		if (bean == null) {bean = new MemberService();}
		return bean;
	}
	
	/**
	 * Every map in listItem must carry key "i" equal to its own position: that value is bound to
	 * the red dot, arrow and checkbox and parsed back as an index into listItem, so row 3 must
	 * hold "i" = 3.
	 */
	@SuppressWarnings("unchecked")
	public SimpleAdapter getAdapter(final List<Map<String, Object>> listItem, final AbstractActivity activity, String nameKey, 
		final boolean showBox, final CompoundButton.OnCheckedChangeListener boxListener) {
		final SimpleAdapter adapter = new SimpleAdapter(activity, listItem,
			R.layout.item_text_photo, new String[]{nameKey, "avatar", "gender", "i", "i", "i"},
			new int[]{R.id.txtTextName, R.id.imgPhoto, R.id.txtOther, R.id.imgShowRed, R.id.imgArrow, R.id.ckbSelect});
		adapter.setViewBinder(new SimpleAdapter.ViewBinder() {
			@Override
			public boolean setViewValue(View view, Object data, String textRepresentation) {
				boolean success = false;
				if (view.getId() == R.id.imgPhoto) {
					String url = DatabaseService.get().getImgRoundedUrl(data, 40);
					activity.loadImage(url, (ImageView)view, SaleService.get().getPhoto());
					success = true;
				} else if (view.getId() == R.id.txtOther) {
					((TextView)view).setText("(" + data + ")");
					success = true;
				} else if (view.getId() == R.id.imgShowRed) {
					Map<String, Object> map = listItem.get(Integer.parseInt(data.toString()));
					// The red dot is shown only when the row's showRed is present and true, as set
					// by LastChatService.msgPage.
					view.setVisibility(map.get("showRed") != null && 
						(Boolean)map.get("showRed") ? View.VISIBLE : View.GONE);
					success = true;
				} else if (view.getId() == R.id.imgArrow) {
					// The arrow and the checkbox are exclusive: showBox shows the checkbox and
					// hides the arrow.
					view.setVisibility(showBox ? View.GONE : View.VISIBLE);
					success = true;
				} else if (view.getId() == R.id.ckbSelect) {
					CheckBox ckb = (CheckBox)view;
					ckb.setVisibility(showBox ? View.VISIBLE : View.GONE);
					Map<String, Object> map = listItem.get(Integer.parseInt(data.toString()));
					// The tag is set before setChecked, so a listener left on a recycled view
					// writes to this row's map, not the old one.
					ckb.setTag(map);
					ckb.setChecked(map.get("isChecked") != null ? (Boolean)map.get("isChecked") : false);
					if (boxListener != null) {
						ckb.setOnCheckedChangeListener(boxListener);
					} else {
						// Without a caller listener, toggling stores isChecked into the row map
						// and redraws, so the state survives scrolling.
						ckb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
							@Override
							public void onCheckedChanged(CompoundButton checkBox, boolean isChecked) {
								Map<String, Object> map = (Map<String, Object>)checkBox.getTag();
								map.put("isChecked", isChecked);
								adapter.notifyDataSetChanged();
							}
				        });
					}
					success = true;
				}
				return success;
			}
		});
		return adapter;
	}
	
	/**
	 * Looks up the stored record for the getRecord URL with query id=memberId, gunzips its "data"
	 * text and converts data.result to a map. Returns null when nothing is stored or any step
	 * fails.
	 */
	public Map<String, Object> getCacheMember(long memberId, Context context) {
		Map<String, Object> map = null;
		try {
			String url = context.getString(R.string.root_url) + "/memberPoint/getRecord.htm";
			Map<String, Object> cache = JdbcUtil.get().getMap(url, "id=" + memberId);
			if (cache != null) {
				JSONObject json = new JSONObject(ToolUtil.get().gunzip(cache.get("data").toString()));
				json = json.getJSONObject("data").getJSONObject("result");
				map = EntityUtil.get().jsonToMap(json);
			}
		} catch (Exception e) {
		}
		return map;
	}
	
	/**
	 * A blank avatar does nothing; otherwise the single URL is wrapped as a one-item JSON array
	 * and opened at index 0.
	 */
	public void showAvatar(String avatar, AbstractActivity activity) {
		if (!ToolUtil.get().isBlank(avatar)) {
			JSONArray pics = new JSONArray();
			pics.put(avatar);
			activity.showGallery(pics.toString(), 0, false);
		}
	}
}
