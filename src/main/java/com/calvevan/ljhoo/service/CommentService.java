/*
 * Turns comment JSON objects into row maps and binds them into item_comment rows of a list. turn
 * copies the JSON fields and adds display keys (avatar1, nickname1, createTime1, pic0, pic1, ...)
 * that getAdapter maps onto views. The row index "i" lets the binder find the row's map again.
 * Photo and image views carry an option map under the R.id.lltImages tag key, and the shared
 * listener reads it on click to open the member page or the image gallery.
 */
package com.calvevan.ljhoo.service;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SimpleAdapter;

import com.calvevan.ljhoo.R;
import com.calvevan.ljhoo.common.AbstractActivity;

import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.wsclient.util.DateUtil;
import org.apache.commons.wsclient.util.EntityUtil;
import org.apache.commons.wsclient.util.ToolUtil;
import org.json.JSONArray;
import org.json.JSONObject;

public class CommentService extends AbstractService {

	private static CommentService bean;

	private CommentService() {
	}

	public static CommentService get() {
		if (bean == null) {
			bean = new CommentService();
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
	
	/**
	 * Throws if nickname or createTime is missing, or if createTime does not parse with
	 * formatDateTime. "images" must be a JSON array string, and its element j becomes key "pic"+j.
	 */
	public Map<String, Object> turn(JSONObject item, int i) throws Exception {
		Map<String, Object> map = EntityUtil.get().jsonToMap(item);
		
		map.put("i", i);
		// Diameter 40 is doubled by getImgRoundedUrl, so the URL asks for 80.
		map.put("avatar1", DatabaseService.get().getImgRoundedUrl(map.get("avatar"), 40));
		map.put("nickname1", ToolUtil.get().cutStrEl(map.get("nickname").toString(), 41-10));
		
		Date createTime = DateUtil.get().formatDateTime().parse(map.get("createTime").toString());
		map.put("createTime1", DateUtil.get().formatDateTimeJieStr(createTime));

		JSONArray images = new JSONArray(item.getString("images"));
		for (int j = 0; j < images.length(); j++) {
			// Width 140/2 = 70 and height 70 are both doubled, so each pic URL requests 140 by
			// 140.
			map.put("pic" + j, DatabaseService.get().getImgReduceUrl(images.get(j), 140/2, 70));
		}
		
		return map;
	}
	
	/**
	 * The two arrays pair by position: "i" goes to lltImages and "id" to rltLove. Views whose
	 * branch returns false get SimpleAdapter's default binding, which sets the text of txtName,
	 * txtTime, txtContent and txtLoveNum.
	 */
	public SimpleAdapter getAdapter(final List<Map<String, Object>> listItem, final AbstractActivity activity) {
		SimpleAdapter adapter = new SimpleAdapter(activity, listItem,
				R.layout.item_comment, new String[] { "memberId", "avatar1", "nickname1", 
				"createTime1", "content", "i", "id", "loveNum" }, 
				new int[] { R.id.rltPhoto, R.id.imgPhoto, R.id.txtName,
				R.id.txtTime, R.id.txtContent, R.id.lltImages, R.id.rltLove, R.id.txtLoveNum });
		
		adapter.setViewBinder(new SimpleAdapter.ViewBinder() {
			@Override
			public boolean setViewValue(View view, Object data, String textRepresentation) {
				boolean state = true;
				
				if (view.getId() == R.id.rltPhoto) {
					Map<String, Object> opt = ToolUtil.get().createMap(
							new String[] { "memberId", "activity" }, 
							new Object[] { data, activity });
					
					// The tag is keyed by R.id.lltImages because listener reads that key from
					// every view it serves.
					view.setTag(R.id.lltImages, opt);
					view.setOnClickListener(listener);
				}
				else if (view.getId() == R.id.imgPhoto) {
					activity.loadImage(data.toString(), (ImageView)view, SaleService.get().getPhoto());
				}
				else if (view.getId() == R.id.lltImages) {
					LinearLayout lltImages = (LinearLayout)view;
					// data is the row index from "i", used to look up the row's own map with its
					// pic keys.
					Map<String, Object> item = listItem.get(Integer.parseInt(data.toString()));
					
					for (int i=0; i<lltImages.getChildCount(); i++) {
						// Child i shows only if pic i exists, so with two images children 0 and 1
						// show and the rest are hidden.
						String pic = item.get("pic"+i)!=null ? item.get("pic"+i).toString() : "";
						lltImages.getChildAt(i).setVisibility(ToolUtil.get().isBlank(pic) ? View.GONE : View.VISIBLE);
						
						if (!ToolUtil.get().isBlank(pic)) {
							lltImages.setVisibility(View.VISIBLE);
							ImageView image = (ImageView)lltImages.getChildAt(i);
							
							Map<String, Object> opt = ToolUtil.get().createMap(
									new String[] { "pics", "position", "activity" }, 
									new Object[] { item.get("images"), i, activity });
							
							image.setTag(R.id.lltImages, opt);
							image.setOnClickListener(listener);
							
							activity.loadImage(pic, image, SaleService.get().getBitmap());
						}
					}
				}
				else if (view.getId() == R.id.rltLove) {
					view.setTag(data);
					// The tag holds the row's id, and the activity itself handles the click.
					view.setOnClickListener(activity);
				}
				else {
					state = false;
				}
				
				return state;
			}
		});
		
		return adapter;
	}
	
	private View.OnClickListener listener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			Map<String, Object> opt = (Map<String, Object>)view.getTag(R.id.lltImages);
			
			AbstractActivity activity = (AbstractActivity)opt.get("activity");
			// The branch depends on the view class: image children open the gallery at their
			// position, and the photo container opens the member page.
			if (view instanceof ImageView) {
				int position = Integer.parseInt(opt.get("position").toString());
				activity.showGallery(opt.get("pics").toString(), position, false);
			} else {
				long memberId = Long.parseLong(opt.get("memberId").toString());
				activity.showMemberInfo(memberId, false, null, null);
			}
		}
	};
	
}
