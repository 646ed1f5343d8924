/*
 * Turns server sale records from JSON into display maps and binds them to the item_sale row,
 * either through a SimpleAdapter or by inflating rows into a LinearLayout. setBitmaps must run
 * before getBitmap, getRoundedBitmap or getPhoto, since those read lists and fields filled only
 * there. The faction header, the row and the apply button all share one listener. That listener
 * reads the activity, ids and callback from the map set as each clicked view's tag. Applying goes
 * through SchoolService.operate, and the caller's callback runs once the success dialog closes.
 */
package com.calvevan.ljhoo.service;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.calvevan.ljhoo.R;
import com.calvevan.ljhoo.activity.MainActivity;
import com.calvevan.ljhoo.activity.home.espial.faction.FactionDetailActivity;
import com.calvevan.ljhoo.activity.home.outer.EditInfoActivity;
import com.calvevan.ljhoo.activity.home.sale.SaleDetailActivity;
import com.calvevan.ljhoo.common.AbstractActivity;
import com.calvevan.ljhoo.common.DialogUtil;
import com.calvevan.ljhoo.common.LjhooUtil;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.apache.commons.wsclient.entity.Member;
import org.apache.commons.wsclient.listener.CallbackListener;
import org.apache.commons.wsclient.util.DateUtil;
import org.apache.commons.wsclient.util.EntityUtil;
import org.apache.commons.wsclient.util.ImageUtil;
import org.apache.commons.wsclient.util.ToolUtil;
import org.json.JSONObject;

public class SaleService extends AbstractService {

	/**
	 * Created on the first call to get and reused after that, so the bitmap lists below are shared
	 * by every caller.
	 */
	private static SaleService bean;
	/**
	 * Placeholder images for sale pictures. They are filled by setBitmaps, and getBitmap picks one
	 * at random for each load.
	 */
	private List<Bitmap> bitmaps = new ArrayList<Bitmap>();
	private List<Bitmap> roundedBitmaps = new ArrayList<Bitmap>();
	private Bitmap photo;
	private ToolUtil tool = ToolUtil.get();
	private SaleService() {
	}
	public static SaleService get() {
		if (bean == null)
			bean = new SaleService();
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
	 * Both lists are cleared before refilling, so repeated calls keep five entries each instead of
	 * growing. roundedBitmaps holds the rounded form of bitmaps in the same order.
	 */
	public void setBitmaps(AbstractActivity activity) {
		bitmaps.clear();
		bitmaps.add(activity.resBitmap(R.drawable.top_def1));
		bitmaps.add(activity.resBitmap(R.drawable.top_def2));
		bitmaps.add(activity.resBitmap(R.drawable.top_def3));
		bitmaps.add(activity.resBitmap(R.drawable.top_def4));
		bitmaps.add(activity.resBitmap(R.drawable.top_def5));
		roundedBitmaps.clear();
		for ( int i = 0 ; i < bitmaps.size() ; i++ ) {
			roundedBitmaps.add(ImageUtil.get().getRounded(bitmaps.get(i)));
		}
		photo = activity.resBitmap(R.drawable.photo);
	}
	public Bitmap getBitmap() {
		// nextInt gives an index in [0, size). With an empty list, because setBitmaps was not
		// called, nextInt(0) throws IllegalArgumentException.
		return bitmaps.get(new Random().nextInt(bitmaps.size()));
	}
	public Bitmap getRoundedBitmap() {
		return roundedBitmaps.get(new Random().nextInt(roundedBitmaps.size()));
	}
	public Bitmap getPhoto() {
		return photo;
	}
	/**
	 * 将后台json数据转换为前台map数据
	 */
	public Map<String,Object> turn(JSONObject json,int i) throws Exception {
		// The original JSON keys stay in the map, and the *1 keys hold display-ready copies. "i"
		// must equal the item's position in the list passed to getAdapter, because the binder
		// looks the row up by it.
		Map<String,Object> item = EntityUtil.get().jsonToMap(json);
		item.put("i",i);
		item.put("avatar1", DatabaseService.get().getImgRoundedUrl(item.get("avatar"),40));
		// The dot is added only when schoolName is not blank. So "A" and "B" give "A.B", while "A"
		// and a blank school give "A". The result is then shortened by cutStrEl with 41.
		String faction = json.getString("factionName") + (tool.isBlank(json.getString("schoolName"))?"":".") + json.getString("schoolName");
		item.put("faction1",ToolUtil.get().cutStrEl(faction, 41));
		// sendTime, startTime and endTime must match the formatDateTime pattern, or parse throws
		// and the whole conversion fails.
		Date sendTime = DateUtil.get().formatDateTime().parse(item.get("sendTime").toString());
		item.put("sendTime1",DateUtil.get().formatDateTimeJieStr(sendTime));
		// Picture size follows the first entry of LjhooUtil.size: with 1080 this gives picWidth 529 and
		// picHeight 248, since intValue truncates 529.2 and 248.4.
		int picWidth = LjhooUtil.size[0].multiply(BigDecimal.valueOf(0.49)).intValue();
		int picHeight = LjhooUtil.size[0].multiply(BigDecimal.valueOf(0.23)).intValue();
		item.put("pic1",DatabaseService.get().getImgReduceUrl(item.get("pic"),picWidth,picHeight));
		item.put("name1", ToolUtil.get().cutStrEl(item.get("name").toString(),41));
		Date startTime = DateUtil.get().formatDateTime().parse(item.get("startTime").toString());
		Date endTime = DateUtil.get().formatDateTime().parse(item.get("endTime").toString());
		item.put("actTime1", DateUtil.get().formatDateTimeStr(startTime) + " - " + DateUtil.get().formatDateTimeStr(endTime));
		item.put("address1", ToolUtil.get().cutStrEl(RegionService.get().getFullAddress(json),29));
		item.put("hold1", ToolUtil.get().cutStrEl(item.get("hold").toString(),29));
		item.put("tag1", ToolUtil.get().cutStrEl(item.get("tag").toString(),29));
		// Only the three button keys are copied; detailDrawable from getApplyInfo is left out of
		// the row map.
		Map<String,Object> map = getApplyInfo(json);
		item.put("applyText", map.get("applyText"));
		item.put("applyEnabled", map.get("applyEnabled"));
		item.put("applyDrawable", map.get("applyDrawable"));
		return item;
	}
	public Map<String,Object> getApplyInfo(JSONObject json) throws Exception {
		// Decides the apply button state from the record's end time, the server date and isApply.
		Date endTime = DateUtil.get().formatDateTime().parse(json.getString("endTime"));
		String serverDateStr = json.getString("serverDate");
		// Keeps only the date part before the first space and sets the time to 00:00:00. The end
		// time is therefore compared with the start of the server's day, not with the server's
		// exact time.
		serverDateStr = serverDateStr.split(" ")[0] + " 00:00:00";
		Date serverDate = DateUtil.get().formatDateTime().parse(serverDateStr);
		boolean isEnded = false;
		// A positive difference from getDateDiff marks the sale ended, and that wins over isApply.
		if ( DateUtil.get().getDateDiff(endTime,serverDate) > 0 )
			isEnded = true;
		boolean isApply = json.getBoolean("isApply");
		// Three outcomes: ended gives "已结束", applied gives "已报名", otherwise "一键报名". The button is
		// enabled, with the f7c617 drawables, only in the last case; the other two get the 969696
		// drawables.
		return tool.createMap(
			new String[] {"applyText","applyEnabled","applyDrawable","detailDrawable"},
			new Object[] {isEnded?"已结束":(isApply?"已报名":"一键报名"),!isEnded&&!isApply,!isEnded&&!isApply?R.drawable.round_f7c617_60:R.drawable.round_969696_60,
			!isEnded&&!isApply?R.drawable.fillet_f7c617:R.drawable.fillet_969696}
		);
	}
	public SimpleAdapter getAdapter(final List<Map<String,Object>> listItem,final AbstractActivity activity,final CallbackListener applyBack) {
		// from and the id array pair up by index, 14 entries each. "i" feeds txtApply, so the
		// binder receives the row index rather than text.
		final String[] from = new String[] {"factionId","avatar1","faction1","sendTime1","pic1","name1","actTime1","address1","hold1","tag1","i","followNum","applyNum","commentNum"};
		SimpleAdapter adapter = new SimpleAdapter(
			activity, listItem, R.layout.item_sale,
			from, new int[]{R.id.rltPhoto,R.id.imgPhoto,R.id.txtName,R.id.txtTime,R.id.imgPic,
			R.id.txtSaleName,R.id.txtActTime,R.id.txtAddress,R.id.txtHold,R.id.txtTag,R.id.txtApply,
			R.id.txtFollowNum,R.id.txtApplyNum,R.id.txtCommentNum}
		);
		adapter.setViewBinder(new SimpleAdapter.ViewBinder(){
			// Handles the four views that need more than plain text. Returning false for the rest
			// lets SimpleAdapter bind them as text.
			public boolean setViewValue(View view, Object data,String textRepresentation) {
				if ( view.getId() == R.id.rltPhoto ) {
					// Without this tag the shared listener cannot find the activity or faction id
					// and fails on click.
					view.setTag(ToolUtil.get().createMap(new String[] {"factionId","activity"}, new Object[] {data,activity}));
					view.setOnClickListener(listener);
				}
				else if ( view.getId() == R.id.imgPhoto ) {
					activity.loadImage(data.toString(), (ImageView)view, SaleService.get().getPhoto());
				}
				else if ( view.getId() == R.id.imgPic ) {
					activity.loadImage(data.toString(), (ImageView)view, SaleService.get().getBitmap());
				}
				else if ( view.getId() == R.id.txtApply ) {
					TextView txtApply = (TextView)view;
					// data is the row index stored by turn, used to read the button state back
					// from listItem.
					Map<String,Object> map = listItem.get(Integer.parseInt(data.toString()));
					txtApply.setText(map.get("applyText").toString());
					txtApply.setBackgroundDrawable(activity.getResources().getDrawable(Integer.parseInt(map.get("applyDrawable").toString())));
					txtApply.setEnabled((Boolean) map.get("applyEnabled"));
					// The tag carries what apply needs later: the sale id, the caller's callback
					// and the activity.
					txtApply.setTag(ToolUtil.get().createMap(new String[] {"id","applyBack","activity"}, new Object[] {map.get("id"),applyBack,activity}));
					txtApply.setOnClickListener(listener);
				}
				else
					return false;
				return true;
			}
		});
		return adapter;
	}
	public void apply(final AbstractActivity activity,final CallbackListener applyBack, long id) {
		// An empty real name blocks applying. The user is asked to edit their profile, and "首页" is
		// passed as the module only when coming from MainActivity.
		if ( ToolUtil.get().isBlank(Member.loginer.getRealname()) ) {
			activity.confirm("必须完善个人资料才能报名，是否立即去完善资料？",
					new DialogInterface.OnClickListener(){
						@Override
						public void onClick(DialogInterface dialog, int which) {
							activity.jump(EditInfoActivity.class,
									activity instanceof MainActivity?"首页":null,
									null, null, null);
						}
					}, null
				);
		}
		else {
			// The request succeeds before the dialog shows, and applyBack.onOver(null) runs only
			// after the dialog is closed.
			SchoolService.get().operate(id,"activityApply",activity,new CallbackListener(){
				@Override
				public void onOver(Map<String, Object> map) {
					DialogUtil.showSuccess("报名成功！", activity,new DialogUtil.DialogCloseListener(){
						@Override
						public void onClose(Map<String, Object> data) {
							applyBack.onOver(null);
						}
					});
				}
			});
		}
	}
	//----------------------以下为监听器-------------------------
	private View.OnClickListener listener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Every view using this listener must carry a tag map with "activity", and the other
			// keys it reads depend on the view id. rltSale is given this listener only in addItem,
			// not in the adapter path.
			Map<String,Object> map = (Map<String, Object>) v.getTag();
			final AbstractActivity activity = (AbstractActivity) map.get("activity");
			if ( v.getId() == R.id.rltPhoto ) {
				activity.jump(FactionDetailActivity.class,"首页",new String[] {"id"},new Object[] {map.get("factionId")},null);
			}
			else if ( v.getId() == R.id.txtApply ) {
				// The id is parsed from its string form, so it must be an integral value that fits
				// in a long.
				apply(activity,(CallbackListener) map.get("applyBack"),Long.parseLong(map.get("id").toString()));
			}
			else if ( v.getId() == R.id.rltSale ) {
				// Only MainActivity and FactionDetailActivity get a module name; any other
				// activity jumps with module null.
				String module = null;
				if ( activity instanceof MainActivity )
					module = "首页";
				else if ( activity instanceof FactionDetailActivity )
					module = "组织主页";
				activity.jump(SaleDetailActivity.class,
						module,new String[] {"id"},new Object[] {map.get("id")},null);
			}
		}
	};
	/**
	 * Builds one sale row by hand and appends it to container, for layouts that do not use an
	 * adapter. map must come from turn, as every *1 and apply key is read with toString.
	 */
	public void addItem(AbstractActivity activity,Map<String,Object> map, CallbackListener applyBack, LinearLayout container, boolean showFaction) {
		View saleView = View.inflate(activity,R.layout.item_sale, null);
		saleView.findViewById(R.id.rltSale).setTag(tool.createMap(new String[] {"id","activity"}, new Object[] {map.get("id"),activity}));
		saleView.findViewById(R.id.rltSale).setOnClickListener(listener);
		saleView.findViewById(R.id.rltPhoto).setTag(tool.createMap(new String[] {"factionId","activity"}, new Object[] {map.get("factionId"),activity}));
		saleView.findViewById(R.id.rltPhoto).setOnClickListener(listener);
		// GONE rather than INVISIBLE, so the hidden faction header takes no space in the row.
		saleView.findViewById(R.id.rltPhoto).setVisibility(showFaction?View.VISIBLE:View.GONE);
		activity.loadImage(map.get("avatar1").toString(), (ImageView)saleView.findViewById(R.id.imgPhoto), SaleService.get().getPhoto());
		((TextView)saleView.findViewById(R.id.txtName)).setText(map.get("faction1").toString());
		((TextView)saleView.findViewById(R.id.txtTime)).setText(map.get("sendTime1").toString());
		activity.loadImage(map.get("pic1").toString(), (ImageView)saleView.findViewById(R.id.imgPic), SaleService.get().getBitmap());
		((TextView)saleView.findViewById(R.id.txtSaleName)).setText(map.get("name1").toString());
		((TextView)saleView.findViewById(R.id.txtActTime)).setText(map.get("actTime1").toString());
		((TextView)saleView.findViewById(R.id.txtAddress)).setText(map.get("address1").toString());
		((TextView)saleView.findViewById(R.id.txtHold)).setText(map.get("hold1").toString());
		((TextView)saleView.findViewById(R.id.txtTag)).setText(map.get("tag1").toString());
		((TextView)saleView.findViewById(R.id.txtFollowNum)).setText(map.get("followNum").toString());
		((TextView)saleView.findViewById(R.id.txtApplyNum)).setText(map.get("applyNum").toString());
		((TextView)saleView.findViewById(R.id.txtCommentNum)).setText(map.get("commentNum").toString());
		// Same tag shape as the adapter path, so the shared listener handles both kinds of row
		// alike.
		Map<String,Object> sale = tool.createMap(new String[] {"id","applyBack","activity"}, new Object[] {map.get("id"),applyBack,activity});
		TextView txtApply = (TextView)saleView.findViewById(R.id.txtApply);
		txtApply.setText(map.get("applyText").toString());
		txtApply.setBackgroundDrawable(activity.getResources().getDrawable(Integer.parseInt(map.get("applyDrawable").toString())));
		txtApply.setEnabled((Boolean) map.get("applyEnabled"));
		txtApply.setTag(sale);
		txtApply.setOnClickListener(listener);
		container.addView(saleView);
	}
	
}
