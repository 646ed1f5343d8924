/*
 * Shows one faction dynamic, passed in as a JSON string under the "dynamic" extra: the avatar,
 * faction name, time and text, plus one thumbnail for each filled image slot in the layout.
 * Tapping a thumbnail opens the gallery at that image, and other clicks open the faction's detail
 * screen.
 */
package com.calvevan.ljhoo.activity.dynamic;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calvevan.ljhoo.R;
import com.calvevan.ljhoo.activity.home.espial.faction.FactionDetailActivity;
import com.calvevan.ljhoo.common.AbstractActivity;
import com.calvevan.ljhoo.common.LjhooUtil;
import com.calvevan.ljhoo.service.SaleService;

import java.math.BigDecimal;
import java.util.Map;

import org.apache.commons.wsclient.util.DensityUtil;
import org.apache.commons.wsclient.util.EntityUtil;
import org.apache.commons.wsclient.util.ToolUtil;

public class DetailActivity extends AbstractActivity {

	/**
	 * Parsed from the intent in onCreate and read again by onClick for the images and factionId
	 * fields.
	 */
	private Map<String,Object> dynamic;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_dynamic_detail);
		
		setTopTitle("动态详情",false,null);
		
		findView(R.id.rltPhoto).setOnClickListener(this);
		
		// Any failure, such as a missing key whose toString throws, is logged and skips the rest
		// of the setup, leaving the later views unfilled.
		try {
			dynamic = EntityUtil.get().jsonToMap(getIntent().getStringExtra("dynamic"));
			
			loadImage(dynamic.get("avatar1").toString(),(ImageView) findView(R.id.imgPhoto),SaleService.get().getPhoto());
			((TextView)findView(R.id.txtName)).setText(dynamic.get("factionName1").toString());
			((TextView)findView(R.id.txtTime)).setText(dynamic.get("createTime1").toString());
			((TextView)findView(R.id.txtContent)).setText(dynamic.get("content").toString());
											
			LinearLayout lltImages = (LinearLayout) findView(R.id.lltImages);
			// Each thumbnail is 90% of a third of size[0], e.g. 1080 gives 324 px square; the third
			// keeps two decimals, so 1000/3 gives 333.33.
			BigDecimal w = LjhooUtil.size[0].divide(BigDecimal.valueOf(3), 2, BigDecimal.ROUND_DOWN).multiply(BigDecimal.valueOf(0.9));
			// One LayoutParams object is reused for every thumbnail, with 6 px margins on each
			// side.
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(w.intValue(),w.intValue());
			params.setMargins(6, 0, 6, 0);
			for(int i=0;i<lltImages.getChildCount();i++){
				// Slot i reads the key picImage0, picImage1 and so on; a missing or blank value
				// hides that slot.
				String url = dynamic.get("picImage"+i)!=null?dynamic.get("picImage"+i).toString():"";
				lltImages.getChildAt(i).setVisibility(ToolUtil.get().isBlank(url)?View.GONE:View.VISIBLE);
				if(!ToolUtil.get().isBlank(url)){
					ImageView imageView = (ImageView) lltImages.getChildAt(i);
					imageView.setLayoutParams(params);
					// The slot index is stored under the lltImages key so onClick can open the
					// gallery at the same position.
					imageView.setTag(R.id.lltImages,i);
					imageView.setOnClickListener(this);
					loadImage(url, imageView, SaleService.get().getBitmap());
				}
			}
		} catch (Exception e) {
			DensityUtil.e(e.getMessage());
		}
	}
	
	@Override
	public void onClick(View v) {
		if(v instanceof ImageView){
			// A thumbnail click opens the gallery over the images field, starting at the stored
			// index; any other click opens the faction detail by factionId.
			showGallery(dynamic.get("images").toString(),Integer.parseInt(v.getTag(R.id.lltImages).toString()),false);
		}else{
			jump(FactionDetailActivity.class, null, new String[]{"id"},new Object[]{dynamic.get("factionId")},null);
		}
	}
	
}
