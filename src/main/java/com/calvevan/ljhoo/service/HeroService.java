/*
 * Builds errand-task row maps and binds them into item_hero rows. turn takes avatar, name and time
 * from either the matched person or the publisher, depending on DetailType. It also adds labelled,
 * truncated text fields and stores a status label and color from getStatusInfo. getAdapter passes
 * the row index to rltPhoto and txtStatus so the binder can read the whole row map.
 */
package com.calvevan.ljhoo.service;

import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.calvevan.ljhoo.R;
import com.calvevan.ljhoo.common.AbstractActivity;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.wsclient.util.DateUtil;
import org.apache.commons.wsclient.util.EntityUtil;
import org.apache.commons.wsclient.util.ToolUtil;
import org.json.JSONObject;

public class HeroService extends AbstractService {

	private static HeroService bean;

	private HeroService() {
	}

	public static HeroService get() {
		if (bean == null) {
			bean = new HeroService();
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
	 * Chooses which side of a task turn shows; only send with a qualifying catchMember has its own
	 * branch.
	 */
	public enum DetailType {
		list, send, meet;
	}
	
	public Map<String, Object> turn(JSONObject item, int i, DetailType type) throws Exception {
		Map<String, Object> map = EntityUtil.get().jsonToMap(item);

		map.put("i", i);
		
		// isDouble decides with catchMember and 1. When it holds, the row shows the meet person
		// and catchTime; otherwise it shows the publisher.
		if (type.equals(DetailType.send) && ToolUtil.get().isDouble(map.get("catchMember").toString(), 1)) {
			map.put("avatar1", DatabaseService.get().getImgRoundedUrl(map.get("meetAvatar"), 40));
			map.put("nickname1", ToolUtil.get().cutStrEl(map.get("meetNickname").toString(), 21));
			
			Date catchTime = DateUtil.get().formatDateTime().parse(map.get("catchTime").toString());
			map.put("opdate", DateUtil.get().formatDateTimeJieStr(catchTime));
		} else {
			// 100/2 = 50 is doubled to diameter 100, larger than the 80 used in the send branch.
			map.put("avatar1", DatabaseService.get().getImgRoundedUrl(map.get("avatar"), 100/2));
			map.put("nickname1", ToolUtil.get().cutStrEl(map.get("nickname").toString(), 21));
			
			// A blank sendTime falls back to createTime, so an unsent task shows its creation
			// time.
			String date = ToolUtil.get().isBlank(map.get("sendTime").toString()) ? 
					map.get("createTime").toString() : map.get("sendTime").toString();
			Date sendTime = DateUtil.get().formatDateTime().parse(date);
			map.put("opdate", DateUtil.get().formatDateTimeJieStr(sendTime));
		}
		
		map.put("title1", ToolUtil.get().cutStrEl("主题："+map.get("title"), 37));
		
		Date hopeTime = DateUtil.get().formatDateTime().parse(map.get("hopeTime").toString());
		map.put("hopeTime1", "时间："+DateUtil.get().formatDateTimeJieStr(hopeTime));
		
		map.put("address1", ToolUtil.get().cutStrEl("地点："+map.get("address"), 37));
		
		map.put("content1", ToolUtil.get().cutStrEl("内容："+map.get("content"), 37));
		
		// Distances are in metres: 1500 gives 1.50km, while 1000 or less, such as 800, shows as
		// 800m unchanged. With no distance, the speak field is shown instead.
		if (map.get("distance") != null) {
			BigDecimal distance = new BigDecimal(map.get("distance").toString());
			if (distance.intValue() > 1000) {
				distance = distance.divide(BigDecimal.valueOf(1000));
				map.put("other", "距离："+new DecimalFormat("0.00").format(distance.doubleValue())+"km");
			} else {
				map.put("other", "距离："+map.get("distance")+"m");
			}
		}else {
			map.put("other", "留言："+map.get("speak"));
		}
		
		map.put("money1", "¥"+map.get("money"));
		
		// getStatusInfo runs twice: index 0 is the label and index 1 the color int.
		map.put("status1", getStatusInfo(map.get("status"))[0]);
		map.put("statusColor", getStatusInfo(map.get("status"))[1]); 
		
		return map;
	}
	
	/**
	 * An unknown or null status gives an empty label and white color.
	 */
	public Object[] getStatusInfo(Object status) {
		if ("waitOrder".equals(status)) {
			return new Object[] { "等待接单", Color.parseColor("#01b1ea") };
		} else if ("run".equals(status)) {
			return new Object[] { "跑腿中", Color.parseColor("#fdd000") };
		} else if ("finish".equals(status)) {
			return new Object[] { "已完成", Color.parseColor("#333333") };
		} else if ("waitSend".equals(status)) {
			return new Object[] { "等待发布", Color.parseColor("#ff6160") };
		} 
		
		return new Object[] { "", Color.parseColor("#ffffff") };
	}
	
	/**
	 * "i" appears twice, so both rltPhoto and txtStatus receive the row index; all other text ids
	 * fall to the default binding.
	 */
	public SimpleAdapter getAdapter(final List<Map<String, Object>> listItem, final AbstractActivity activity) {
		SimpleAdapter adapter = new SimpleAdapter(activity, listItem,
				R.layout.item_hero, new String[] { "i", "avatar1", "nickname1", "opdate", "title1", 
				"hopeTime1", "address1", "content1", "other", "money1", "i" },
				new int[] { R.id.rltPhoto, R.id.imgPhoto, R.id.txtNickname, R.id.txtOpdate, R.id.txtTitle, 
				R.id.txtHopeTime, R.id.txtAddress, R.id.txtContent, R.id.txtOther, R.id.txtMoney, R.id.txtStatus });
		
		adapter.setViewBinder(new SimpleAdapter.ViewBinder() {
			@Override
			public boolean setViewValue(View view, Object data, String textRepresentation) {
				boolean handled = true;
				
				switch(view.getId()) {
					case R.id.rltPhoto:
						Map<String, Object> item = listItem.get(Integer.parseInt(data.toString()));
						
						// The photo area's tag is the whole row map, not the index it was bound
						// with.
						view.setTag(item);
						break;
					case R.id.imgPhoto:
						activity.loadImage(data.toString(), (ImageView) view, SaleService.get().getPhoto());
						break;
					case R.id.txtStatus:
						Map<String, Object> statusItem = listItem.get(Integer.parseInt(data.toString()));

						TextView status = (TextView)view;
						status.setText(statusItem.get("status1").toString());
						// The color was stored as an int and comes back as its string.
						// Integer.parseInt reads it even when negative, as packed ARGB colors
						// often are.
						status.setTextColor(Integer.parseInt(statusItem.get("statusColor").toString()));
						break;
					default:
						handled = false;
						break;
				}
				
				return handled;
			}
		});
		
		return adapter;
	}
	
}
