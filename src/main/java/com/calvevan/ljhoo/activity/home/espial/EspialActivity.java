/*
 * Builds the discover menu by inflating one text row per entry of the parallel tags and texts
 * arrays, tagging each row with its index. A row click reads that index back. Index 3 opens the
 * expert list, and the other rows open the faction list with the tag as type and the text as
 * title.
 */
package com.calvevan.ljhoo.activity.home.espial;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calvevan.ljhoo.R;
import com.calvevan.ljhoo.activity.home.espial.expert.ExpertListActivity;
import com.calvevan.ljhoo.activity.home.espial.faction.FactionListActivity;
import com.calvevan.ljhoo.common.AbstractActivity;

import java.util.Map;

/**
 * 导航页/发现界面
 * 
 */
public class EspialActivity extends AbstractActivity {
	/**
	 * Parallel with texts: each index must name the same entry in both arrays, and onClick treats
	 * index 3 specially.
	 */
	private String[] tags = new String[] { "meeting", "league", "savor", "expert"};
	private String[] texts = new String[] { "学生会", "社团", "兴趣帮", "院系"};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_espial);
		setTopTitle("发现", false, null);

		// 文本
		LinearLayout lltList = (LinearLayout) findView(R.id.lltList);
		for (int i = 0; i < tags.length; i++) {
			View view = View.inflate(this, R.layout.item_text, null);
			view.setTag(i);
			((TextView) view.findViewById(R.id.txtTextName)).setText(texts[i]);
			view.setOnClickListener(this);
			lltList.addView(view);
		}
	}

	@Override
	public void onClick(View v) {
		// The tag was stored as an Integer index and is read back through its string form.
		int p = Integer.valueOf(v.getTag().toString());
		if(p==3){  //院系专家
			jump(ExpertListActivity.class, null, null, null, null);
		}else{
			String[] field = new String[] { "type", "topTitle" };
			Object[] value = new Object[] { tags[p], texts[p] };
			jump(FactionListActivity.class, null, field, value, null);
		}
		
	}

}
