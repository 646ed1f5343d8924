/*
 * A focusable popup that lists the given strings in a ListView, 130 dp wide on white. Touches
 * outside it dismiss it. The caller's listener receives taps with the position in the `menus`
 * array.
 */
package org.apache.commons.wsclient.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SimpleAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.wsclient.ComplexRes;
import org.apache.commons.wsclient.util.DensityUtil;

/**
 * 右上角弹出菜单
 */
@SuppressLint("ViewConstructor")
public class RightMenu extends PopupWindow {

	private ListView lv;
	/**
	 * 构造函数
	 */
	public RightMenu(Context context, AdapterView.OnItemClickListener itemClickListener, String[] menus) {
		super(context);
		lv = new ListView(context);
		lv.setLayoutParams(new AbsListView.LayoutParams(
				AbsListView.LayoutParams.MATCH_PARENT,
				AbsListView.LayoutParams.WRAP_CONTENT));
		lv.setDivider(null);
		
		// Each label becomes a map keyed "name", which SimpleAdapter binds to `tvItem` in each
		// row.
		List<Map<String, String>> list = new ArrayList<Map<String, String>>();
		for(String str :menus){
			Map<String, String> map = new HashMap<String, String>();
			map.put("name", str);
			list.add(map);
		}

		lv.setAdapter(new SimpleAdapter(context, list,
				ComplexRes.layout.right_menu_item, new String[] {"name"},
				new int[] { ComplexRes.id.tvItem }));
		lv.setOnItemClickListener(itemClickListener);

		setContentView(lv);
		setWidth(DensityUtil.dip2px(context, 130));
		setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		setBackgroundDrawable(new ColorDrawable(Color.WHITE));
		// Being focusable and outside-touchable lets a touch outside the popup dismiss it.
		setFocusable(true);
		setOutsideTouchable(true);
	}
	
}
