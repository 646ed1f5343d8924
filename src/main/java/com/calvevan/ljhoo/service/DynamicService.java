/*
 * Converts post JSON into row maps and shows them either through a SimpleAdapter on item_dynamic
 * or as single rows added by hand with addItem. turn adds the display keys both paths read:
 * avatar1, factionName1, createTime1, title1, and the pic and picImage keys. Clicks go through one
 * listener that reads an option map from the view's plain tag. The photo area opens the faction
 * detail, and the whole row, wired only in addItem, opens the post detail through the main
 * activity.
 */
package com.calvevan.ljhoo.service;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.calvevan.ljhoo.R;
import com.calvevan.ljhoo.activity.MainActivity;
import com.calvevan.ljhoo.activity.dynamic.DetailActivity;
import com.calvevan.ljhoo.activity.home.espial.faction.FactionDetailActivity;
import com.calvevan.ljhoo.common.AbstractActivity;
import com.calvevan.ljhoo.common.LjhooUtil;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.wsclient.util.DateUtil;
import org.apache.commons.wsclient.util.EntityUtil;
import org.apache.commons.wsclient.util.ToolUtil;
import org.json.JSONArray;
import org.json.JSONObject;

public class DynamicService extends AbstractService {

	private static DynamicService bean;

	private DynamicService() {
	}

	@Override
	public String getTable() {
		return null;
	}

	@Override
	public String[] getProps() {
		return null;
	}

	public static DynamicService get() {
		if (bean == null) {
			bean = new DynamicService();
		}

		return bean;
	}
	
	private ToolUtil tool = ToolUtil.get();
	
	/**
	 * Throws if factionName, schoolName, createTime, title or images is missing, or if createTime
	 * does not parse.
	 */
	public Map<String, Object> turn(JSONObject item, int i) throws Exception {
		Map<String, Object> map = EntityUtil.get().jsonToMap(item);
		map.put("i", i);
		
		map.put("avatar1", DatabaseService.get().getImgRoundedUrl(map.get("avatar"), 40));
		
		// The dot is added only when schoolName is not blank: "Chess" and "North" give
		// "Chess.North", while "Chess" and "" give "Chess".
		String factionName = new StringBuilder(item.getString("factionName"))
		.append(tool.isBlank(item.getString("schoolName")) ? "" : ".")
		.append(item.getString("schoolName")).toString();
		map.put("factionName1", ToolUtil.get().cutStrEl(factionName, 41));
		
		Date createTime = DateUtil.get().formatDateTime().parse(map.get("createTime").toString());
		map.put("createTime1", DateUtil.get().formatDateTimeJieStr(createTime));
		
		map.put("title1", ToolUtil.get().cutStrEl(map.get("title").toString(), 35));

		JSONArray images = new JSONArray(item.getString("images"));
		
		// size[0] divided by 6, to two decimals, gives the square side for picImage thumbnails.
		BigDecimal width = LjhooUtil.size[0].divide(BigDecimal.valueOf(6), 2, BigDecimal.ROUND_DOWN);
		
		for (int j = 0; j < images.length(); j++) {
			// After doubling, pic j requests 280 by 140.
			map.put("pic" + j, DatabaseService.get().getImgReduceUrl(images.get(j), 280/2, 140/2));
			// picImage j uses the computed width for both sides. If size[0] were 725, width is
			// 120.83, intValue gives 120, and the URL asks for 240 by 240.
			map.put("picImage" + j, DatabaseService.get().getImgReduceUrl(images.get(j), width.intValue(), width.intValue()));
		}
		
		return map;
	}
	
	/**
	 * Keys and view ids pair by position, and txtName, txtTime, txtTitle and txtContent fall
	 * through to the default text binding. Unlike addItem, this path gives rltDynamic no click
	 * handler.
	 */
	public SimpleAdapter getAdapter(final List<Map<String, Object>> listItem, final AbstractActivity activity) {
		SimpleAdapter adapter = new SimpleAdapter(activity, listItem, 
				R.layout.item_dynamic, new String[] { "factionId", "avatar1", 
				"factionName1", "createTime1", "title1", "pic0", "content" }, 
				new int[] { R.id.rltPhoto, R.id.imgPhoto, R.id.txtName, R.id.txtTime, 
				R.id.txtTitle, R.id.imgPic, R.id.txtContent });
		
		adapter.setViewBinder(new SimpleAdapter.ViewBinder() {
			@Override
			public boolean setViewValue(View view, Object data, String textRepresentation) {
				boolean handled = true;
				
				if (view.getId() == R.id.rltPhoto) {
					Map<String, Object> opt = ToolUtil.get().createMap(
							new String[] { "factionId", "activity" },
							new Object[] { data, activity });
					
					// Stored as the plain tag, which listener reads with getTag().
					view.setTag(opt);
					view.setOnClickListener(listener);
				} else if (view.getId() == R.id.imgPhoto) {
					activity.loadImage(data.toString(), (ImageView) view, SaleService.get().getPhoto());
				} else if (view.getId() == R.id.imgPic) {
					// A post without images has no pic0; its row shows no picture.
					view.setVisibility(data == null ? View.GONE : View.VISIBLE);
					if (data != null) activity.loadImage(data.toString(), (ImageView) view, SaleService.get().getBitmap());
				} else {
					handled = false;
				}
				
				return handled;
			}
		});
		
		return adapter;
	}
	
	/**
	 * Builds a row without an adapter; item must already hold the keys turn adds (avatar1,
	 * factionName1, createTime1, title1), or toString throws.
	 */
	public void addItem(AbstractActivity activity, final Map<String, Object> item, LinearLayout llDetail, boolean showIcon) {
		// Inflated with no parent, then attached to llDetail at the end.
		View view = View.inflate(activity, R.layout.item_dynamic, null);
		
		// The whole item map travels in the tag so the click can serialize it for DetailActivity.
		view.findViewById(R.id.rltDynamic).setTag(tool.createMap(new String[] { "dynamic", "activity" }, new Object[] { item, activity }));
		view.findViewById(R.id.rltDynamic).setOnClickListener(listener);
		
		view.findViewById(R.id.rltPhoto).setTag(tool.createMap(new String[] { "factionId", "activity" }, new Object[] { item.get("factionId"), activity }));
		view.findViewById(R.id.rltPhoto).setOnClickListener(listener);
		// showIcon false hides the photo area, and its click with it.
		view.findViewById(R.id.rltPhoto).setVisibility(showIcon ? View.VISIBLE : View.GONE);
		
		activity.loadImage(item.get("avatar1").toString(), (ImageView)view.findViewById(R.id.imgPhoto), SaleService.get().getPhoto());
		((TextView)view.findViewById(R.id.txtName)).setText(item.get("factionName1").toString());
		((TextView)view.findViewById(R.id.txtTime)).setText(item.get("createTime1").toString());
		((TextView)view.findViewById(R.id.txtTitle)).setText(item.get("title1").toString());
		// pic0 exists only when the post has at least one image; without it no picture shows.
		if (item.get("pic0") != null) activity.loadImage(item.get("pic0").toString(), (ImageView)view.findViewById(R.id.imgPic), SaleService.get().getBitmap());
		else view.findViewById(R.id.imgPic).setVisibility(View.GONE);
		((TextView)view.findViewById(R.id.txtContent)).setText(item.get("content").toString());
		
		llDetail.addView(view);
	}
	
	private View.OnClickListener listener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			Map<String, Object> opt = (Map<String, Object>) view.getTag();
			
			final AbstractActivity activity = (AbstractActivity) opt.get("activity");
			// The label is passed only when the click came from MainActivity; otherwise from is
			// null.
			String from = activity instanceof MainActivity ? "首页" : null;
			
			if (view.getId() == R.id.rltPhoto) {
				activity.jump(FactionDetailActivity.class, from,
						new String[] { "id" }, 
						new Object[] { opt.get("factionId") }, null);
			} else if (view.getId() == R.id.rltDynamic) {
				try {
					// Jumps from the main activity returned by LjhooUtil.getMain(), not from the
					// activity in the tag. The item map is turned back into JSON first, and any
					// exception leaves the click without effect.
					LjhooUtil.getMain().jump(DetailActivity.class, from,
							new String[] { "dynamic" }, 
							new Object[] { EntityUtil.get().toJson(opt.get("dynamic")) }, null);
				} catch(Exception e) {
				}
			}
		}
	};

}
