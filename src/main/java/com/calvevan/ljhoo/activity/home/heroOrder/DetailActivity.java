/*
 * Shows one hero order fetched from /heroOrder/detail.htm by the "id" intent extra, with the
 * "detailType" extra (list, send or meet) choosing which fields and actions appear. When the
 * request succeeds, the "result" object is kept in json and setPhoto, setData, setPayType and
 * setButton fill the screen in that order; setButton relies on setData having stored the parsed
 * hope time as "hopeTime1". setButton tags txtMeet with an action name that onClick dispatches on.
 * The meet and cancel actions each confirm, post, show a success dialog and finish with RESULT_OK
 * so the opener reloads.
 */
package com.calvevan.ljhoo.activity.home.heroOrder;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calvevan.ljhoo.R;
import com.calvevan.ljhoo.common.AbstractActivity;
import com.calvevan.ljhoo.common.DialogUtil;
import com.calvevan.ljhoo.service.DatabaseService;
import com.calvevan.ljhoo.service.HeroService;

import java.util.Date;
import java.util.Map;

import org.apache.commons.wsclient.entity.Json;
import org.apache.commons.wsclient.entity.Member;
import org.apache.commons.wsclient.listener.ResponseListener;
import org.apache.commons.wsclient.util.DateUtil;
import org.apache.commons.wsclient.util.DensityUtil;
import org.json.JSONObject;

public class DetailActivity extends AbstractActivity {

	/**
	 * Which screen opened this one; it decides whose avatar is shown, which rows become visible
	 * and which actions setButton offers.
	 */
	private HeroService.DetailType detailType;
	
	private ImageView imgPhoto;
	private TextView txtNickname;
	private TextView txtMeet;
	
	/**
	 * The order returned by the detail request, null until that request succeeds; every fill and
	 * click method reads it, and setPhoto and setData add the keys avatar1 and hopeTime1 to it.
	 */
	private JSONObject json;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Enum valueOf throws if the extra is missing or not an exact constant name, so callers
		// pass DetailType.toString(), as ListActivity does.
		detailType = HeroService.DetailType.valueOf(getIntent().getStringExtra("detailType"));
		setContentView(R.layout.activity_hero_detail);
		setTopTitle("任务详情", false, null);
		gressLayout = (LinearLayout) findView(R.id.lltGress);
		txtNickname = (TextView) findView(R.id.txtNickname);
		txtMeet = (TextView) findView(R.id.txtMeet);
		imgPhoto = (ImageView) findView(R.id.imgPhoto); 
		requestTck("/heroOrder/detail.htm", "id=" + getIntent().getStringExtra("id"), "正在加载数据....", new ResponseListener() {
			@Override
			public void onSuccess(Json result) {
				// Any exception stops the remaining fill steps and is only logged, so a bad date
				// in setData leaves the pay rows and the action button unset.
				try {
					json = result.getKeyData("result");
					setPhoto();
					setData();
					setPayType();
					setButton();
				} catch (Exception e) {
					DensityUtil.e(e.getMessage(), e);
				}
			}
		}, true, true, 0L);
	}
	
	private void setPhoto() throws Exception {
		findView(R.id.lltPhoto).setOnClickListener(this);
		// 如果是已发布的任务，且抢单人已存在，显示头像为抢单人头像
		if (detailType.equals(HeroService.DetailType.send) 
				&& toolUtil.isDouble(json.getString("catchMember"), 1d)) {
			// The rounded avatar URL (size 40) is stored back into json as avatar1 before loading,
			// with the photo drawable as the placeholder.
			json.put("avatar1", DatabaseService.get().getImgRoundedUrl(json.get("meetAvatar"), 40));
			loadImage(json.getString("avatar1"), imgPhoto, resBitmap(R.drawable.photo));
			txtNickname.setText(json.getString("meetNickname"));
			// 其他情况为发单方
		} else {
			json.put("avatar1", DatabaseService.get().getImgRoundedUrl(json.get("avatar"), 40));
			loadImage(json.getString("avatar1"), imgPhoto, resBitmap(R.drawable.photo));
			txtNickname.setText(json.getString("nickname"));
		}
	}
	
	private void setData() throws Exception {
		((TextView)findView(R.id.txtTitle)).setText(json.getString("title"));
		
		// The status code maps to a pair: element 0 is the label text and element 1 a colour
		// integer held as a string, which is why it goes through parseInt.
		Object[] status = HeroService.get().getStatusInfo(json.getString("status"));
		((TextView)findView(R.id.txtStatus)).setText(status[0].toString());
		((TextView)findView(R.id.txtStatus)).setTextColor(Integer.parseInt(status[1].toString()));
		
		// A ParseException here aborts the fill chain; the parsed Date is kept as hopeTime1 for
		// the date comparison in setButton.
		Date tempDate = DateUtil.get().formatDateTime().parse(json.getString("hopeTime"));
		json.put("hopeTime1", tempDate);
		((TextView)findView(R.id.txtHopeTime)).setText(DateUtil.get().formatDateTimeJieStr(tempDate));
		
		((TextView)findView(R.id.txtAddress)).setText(json.getString("address"));
		((TextView)findView(R.id.txtContent)).setText(json.getString("content"));
		((TextView)findView(R.id.txtSpeak)).setText(json.getString("speak"));
		((TextView)findView(R.id.txtMoney)).setText(json.getString("money"));
	}
	
	private void setPayType() throws Exception {
		// Only the sender or the taker sees the order code and the catch and finish times; each
		// time row stays hidden while its string is blank, e.g. an order nobody has taken yet
		// shows no catch time.
		if (detailType.equals(HeroService.DetailType.send) || detailType.equals(HeroService.DetailType.meet)) {
			// 订单编码
			findView(R.id.rltOrderCode).setVisibility(View.VISIBLE);
			((TextView)findView(R.id.txtOrderCode)).setText(json.getString("orderCode"));
			// 如果接单时间存在，则显示
			if (!toolUtil.isBlank(json.getString("catchTime"))) {
				Date tempDate = dateUtil.formatDateTime().parse(json.getString("catchTime"));
				findView(R.id.rltCatchTime).setVisibility(View.VISIBLE);
				((TextView)findView(R.id.txtCatchTime)).setText(dateUtil.formatDateTimeJieStr(tempDate));
			}
			// 如果完成时间存在，则显示
			if (!toolUtil.isBlank(json.getString("finishTime"))) {
				Date tempDate = dateUtil.formatDateTime().parse(json.getString("finishTime"));
				findView(R.id.rltFinishTime).setVisibility(View.VISIBLE);
				((TextView)findView(R.id.txtFinishTime)).setText(dateUtil.formatDateTimeJieStr(tempDate));
			}
		}
		// 付款方式
		if (detailType.equals(HeroService.DetailType.send)) {
			// Only the sender sees the payment method and the delivery secret; any payType other
			// than "alipay" is labelled as wallet.
			findView(R.id.rltPayType).setVisibility(View.VISIBLE);
			findView(R.id.rltSecret).setVisibility(View.VISIBLE);
			String s = "alipay".equals(json.getString("payType")) ? "支付宝" : "钱包";
			((TextView)findView(R.id.txtPayType)).setText(s);
			((TextView)findView(R.id.txtSecret)).setText(json.getString("secret"));
		}
	}
	
	/**
	 * Picks txtMeet's label, tag and listener from detailType and status; e.g. a list view of a
	 * "waitOrder" order keeps the layout text with the "meet" tag, while a "run" order becomes a
	 * grey label with no listener. Combinations not matched leave the button as laid out.
	 */
	private void setButton() throws Exception { 
		if (detailType.equals(HeroService.DetailType.list)) {
			if ("waitOrder".equals(json.getString("status"))) {
				txtMeet.setTag("meet");
				txtMeet.setOnClickListener(this);
			} else if ("run".equals(json.getString("status"))) {
				txtMeet.setText("跑腿中...");
				txtMeet.setTextColor(Color.parseColor("#000000"));
				txtMeet.setBackgroundColor(Color.parseColor("#dcdcdc"));
			}
		} else if (detailType.equals(HeroService.DetailType.send)) {
			if ("waitOrder".equals(json.getString("status"))) {
				txtMeet.setText("取消任务");
				txtMeet.setTag("cancel");
				txtMeet.setOnClickListener(this);
			} else if ("run".equals(json.getString("status"))) {
				txtMeet.setText("协商取消");
				txtMeet.setTag("consult");
				txtMeet.setOnClickListener(this);
			} else if ("finish".equals(json.getString("status")) 
					|| "waitSend".equals(json.getString("status"))) {
				txtMeet.setText("删除任务");
				txtMeet.setTag("delete");
				txtMeet.setOnClickListener(this);
			} else if ("waitSend".equals(json.getString("status")) 
					&& dateUtil.getDateDiff((Date)json.get("hopeTime1"), null) < 0) {
				((TextView)findView(R.id.txtTopRight)).setText("发布任务");
				findView(R.id.txtTopRight).setTag("resend");
				findView(R.id.txtTopRight).setVisibility(View.VISIBLE);
			}
		} else if (detailType.equals(HeroService.DetailType.meet)) {
			if ("run".equals(json.getString("status"))) {
				txtMeet.setText("协商取消");
				txtMeet.setTag("consult");
				txtMeet.setOnClickListener(this);
				((TextView)findView(R.id.txtTopRight)).setText("确认收货");
				findView(R.id.txtTopRight).setTag("finish");
				findView(R.id.txtTopRight).setVisibility(View.VISIBLE);
			} else if ("finish".equals(json.getString("status"))) {
				txtMeet.setText("删除任务");
				txtMeet.setTag("delete");
				txtMeet.setOnClickListener(this);
			}
		}
	}
	
	/**
	 * Dispatch uses the tag setButton stored on txtMeet, so a click before the detail loads finds
	 * no tag and does nothing; exceptions from the handlers are swallowed.
	 */
	@Override
	public void onClick(View view) {
		try {
			// 只处理txtMeet的点击
			if (view.getId() == R.id.txtMeet) {
				// 抢单
				if ("meet".equals(view.getTag())) {
					meet();
				} else if ("cancel".equals(view.getTag())) {
					cancel();
				}
			}
		} catch (Exception e) {
		}
	}
	
	private void meet() throws Exception {
		// A member cannot take an order whose memberId is their own logged-in id; the comparison
		// unboxes getId, so loginer must be set.
		if (Member.loginer.getId().longValue() == json.getLong("memberId")) {
			prompt("不能抢自己的英雄令");
		} else {
			final String param = "id=" + json.getLong("id");
			confirm("您确定要接这个任务吗？", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					requestTck("/heroOrder/meet.htm", param, "正在提交数据....", new ResponseListener() {
						public void onSuccess(Json result) {
							DialogUtil.showSuccess("抢单成功，赶紧去跑腿吧！\nLet` go!", DetailActivity.this, new DialogUtil.DialogCloseListener() {
								public void onClose(Map<String, Object> map) {
									// ListActivity reloads on any non-null result Intent, so an
									// empty Intent is enough to trigger the refresh.
									setResult(RESULT_OK, new Intent());
									finish();
								}
							});
						}
					}, false, true, 0L);
				}
			}, null);
		}
	}
	
	private void cancel() throws Exception {
		final String param = "id=" + json.getLong("id");
		confirm("您确定要取消这个任务吗？", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				requestTck("/heroOrder/cancel.htm", param, "正在提交数据....", new ResponseListener() {
					public void onSuccess(Json result) {
						// The success dialog shows the server's own message rather than a fixed
						// text.
						DialogUtil.showSuccess(result.getMessage(), DetailActivity.this, new DialogUtil.DialogCloseListener() {
							public void onClose(Map<String, Object> map) {
								setResult(RESULT_OK, new Intent());
								finish();
							}
						});
					}
				}, false, true, 0L);
			}
		}, null);
	}
}
