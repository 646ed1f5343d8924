/*
 * Shows the detail screen of one faction, picked by the "id" intent extra, and fills it through a
 * chain of server requests run in order: faction info, then premier, then admins, then the latest
 * dynamic, then the latest sale. Each success handler starts the next request, so the screen fills
 * step by step. The faction and premier fields are written by this chain and later read by the
 * click handlers. loadData restarts the whole chain, and is called on create, after a follow,
 * after a sale item's callback, and on start when the static isRefresh flag is set.
 */
package com.calvevan.ljhoo.activity.home.espial.faction;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calvevan.ljhoo.R;
import com.calvevan.ljhoo.activity.MainActivity;
import com.calvevan.ljhoo.activity.dynamic.FactionDynamicActivity;
import com.calvevan.ljhoo.activity.home.outer.EditInfoActivity;
import com.calvevan.ljhoo.common.AbstractActivity;
import com.calvevan.ljhoo.common.DialogUtil;
import com.calvevan.ljhoo.common.LjhooUtil;
import com.calvevan.ljhoo.service.DatabaseService;
import com.calvevan.ljhoo.service.DynamicService;
import com.calvevan.ljhoo.service.MemberService;
import com.calvevan.ljhoo.service.SaleService;
import com.calvevan.ljhoo.service.SchoolService;

import java.math.BigDecimal;
import java.util.Map;

import org.apache.commons.wsclient.entity.Json;
import org.apache.commons.wsclient.entity.Member;
import org.apache.commons.wsclient.listener.CallbackListener;
import org.apache.commons.wsclient.listener.ResponseListener;
import org.apache.commons.wsclient.util.DensityUtil;
import org.json.JSONArray;
import org.json.JSONObject;

public class FactionDetailActivity extends AbstractActivity {

	/**
	 * Public static flag; onStart clears it and reloads the data only when it is true, so each set
	 * causes one reload.
	 */
	public static boolean isRefresh = false;
	// 加载控件
	private LinearLayout lltAdmins, lltDynamics, lltActivitys;
	private TextView txtJoin , txtFollowNum;
	private RelativeLayout rltFollow;
	// 参数
	private long id;
	// 数据
	private JSONObject faction, premier;
	private JSONArray admins;

	/**
	 * Given to every sale item built in setSales; when an item's operation finishes, it sets
	 * MainActivity.refreshIndex to 0 and reruns the full load chain.
	 */
	private CallbackListener applyBack = new CallbackListener() {
		@Override
		public void onOver(Map<String, Object> param) {
			MainActivity.refreshIndex = 0;
			loadData();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 获取参数
		id = Long.parseLong(this.getIntent().getStringExtra("id"));
		this.setContentView(R.layout.activity_faction_detail);
		// 设置布局
		gressLayout = (LinearLayout) findView(R.id.lltGress);
		lltAdmins = (LinearLayout) findView(R.id.lltAdmins);
		lltDynamics = (LinearLayout) findView(R.id.lltDynamics);
		lltActivitys = (LinearLayout) findView(R.id.lltActivitys);
		txtJoin = (TextView) findView(R.id.txtJoin);
		rltFollow = (RelativeLayout) findView(R.id.rltFollow);
		txtFollowNum = (TextView) findView(R.id.txtFollowNum);
		// 设置监听
		findView(R.id.rltBack).setOnClickListener(this);
		txtJoin.setOnClickListener(this);
		rltFollow.setOnClickListener(this);
		findView(R.id.rltPremier).setOnClickListener(this);
		findView(R.id.rltMember).setOnClickListener(this);
		findView(R.id.txtFactionSale).setOnClickListener(this);
		findView(R.id.txtFactionDynamic).setOnClickListener(this);
		// 加载数据
		loadData();
	}

	@Override
	protected void onStart() {
		super.onStart();
		if (isRefresh) {
			// Cleared before reloading so that one set of the flag gives one reload, not one per
			// onStart.
			isRefresh = false;
			loadData();
		}
	}

	// 1.加载组织信息
	private void loadData() {
		String param = "id=" + id;
		String msgInfo = "正在加载数据....";
		ResponseListener listener = new ResponseListener() {
			@Override
			public void onSuccess(Json json) {
				try {
					setData(json);
				} catch (Exception e) {}
			}
		};
		// Any exception in setData is swallowed silently, and then setPremier and the rest of the
		// chain never run.
		requestTck("/faction/detail.htm", param, msgInfo, listener, true, true, 0L);
	}

	private void setData(Json json) throws Exception {
		faction = json.getKeyData("result");
		String imgUrl = DatabaseService.get().getImgRoundedUrl(faction.getString("avatar"), 40);
		loadImage(imgUrl, (ImageView) findView(R.id.imgPhoto), SaleService.get().getPhoto());
		findView(R.id.imgPhoto).setOnClickListener(this);
		// With name "Chess" and schoolName "North" this gives "Chess.North"; a blank schoolName
		// adds no dot.
		String nameSchool = faction.getString("name") + (toolUtil.isBlank(faction.getString("schoolName")) ? "" : ".") + faction.getString("schoolName");
		((TextView) findView(R.id.txtFactionName)).setText(toolUtil.cutStrEl(nameSchool, 31));
		// A member gets "发起群聊", a pending applicant gets "等待审核", and anyone else gets "申请加入".
		// onClick compares against these exact strings, so both places must change together.
		String joinName = faction.getBoolean("isMember") ? "发起群聊" : faction.getBoolean("isApply") ? "等待审核" : "申请加入";
		txtJoin.setText(joinName);
		// Only the pending-review state disables the button.
		txtJoin.setEnabled(!"等待审核".equals(joinName));
		// Once followed, the follow button is disabled, so a faction can be followed from here
		// only while isFollow is false.
		rltFollow.setEnabled(!faction.getBoolean("isFollow"));
		txtFollowNum.setText(faction.getString("followNum"));
		((TextView) findView(R.id.txtMember)).setText("成员\n" + faction.get("memberNum"));
		((TextView) findView(R.id.txtSummary)).setText(faction.getString("summary"));
		// 2.加载负责人
		setPremier();
	}

	// 2.加载负责人
	private void setPremier() {
		// The premier is fetched from the member list filtered by type=premier; on success
		// setAdmin runs next.
		String param = "type=premier&factionId=" + id;
		String msgInfo = "正在加载数据....";
		ResponseListener listener = new ResponseListener() {
			@Override
			public void onSuccess(Json json) {
				try {
					JSONArray premiers = json.getKeyData("result");
					// Only the first entry is taken as premier. An empty result throws, gets
					// logged, and stops the chain before setAdmin.
					premier = premiers.getJSONObject(0);
					String imgUrl = DatabaseService.get().getImgRoundedUrl(premier.getString("avatar"), 40);
					loadImage(imgUrl, (ImageView) findView(R.id.imgPremierPhoto), SaleService.get().getPhoto());
					((TextView) findView(R.id.txtPremierName)).setText(premier.getString("nickname"));
					setAdmin();
				} catch (Exception e) {
					DensityUtil.e(FactionDetailActivity.class.getName()+".setAdmin", e);
				}
			}
		};
		requestTck("/factionMember/list.htm", param, msgInfo, listener, true, true, 0L);
	}

	// 3.加载管理员
	private void setAdmin() {
		// Asks for num=5 members; the loop below draws one avatar per returned entry.
		String param = "num=5&factionId=" + id;
		String msgInfo = "正在加载数据....";
		ResponseListener listener = new ResponseListener() {
			@Override
			public void onSuccess(Json json) {
				try {
					admins = json.getKeyData("result");
					lltAdmins.removeAllViews();
					LinearLayout.LayoutParams imgParams = new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
					// One params object is shared by all avatar views; the 12 is a margin in
					// pixels, not dp.
					imgParams.leftMargin = 12;
					// 加载administrators
					for (int i = 0; i < admins.length(); i++) {
						JSONObject admin = admins.getJSONObject(i);
						ImageView imgView = new ImageView(FactionDetailActivity.this);
						imgView.setLayoutParams(imgParams);
						lltAdmins.addView(imgView);
						// The avatar size is 5.2% of LjhooUtil.size[0], truncated; for example
						// 1080 × 0.052 = 56.16 gives 56.
						int size = LjhooUtil.size[0].multiply(BigDecimal.valueOf(0.052)).intValue();
						String imgUrl = DatabaseService.get().getImgRoundedUrl(admin.get("avatar"), size);
						loadImage(imgUrl, imgView, SaleService.get().getPhoto());
					}
					// Reached only when every admin entry parsed; an exception skips dynamics and
					// sales.
					setDynamics();
				} catch (Exception e) {
					DensityUtil.e(FactionDetailActivity.class.getName()+".setAdmin", e);
				}
			}
		};
		requestTck("/factionMember/part.htm", param, msgInfo, listener, true, true, 0L);
	}

	// 4.加载dynamics
	private void setDynamics() {
		// Page 1 with pageSize 1 fetches a single dynamic as a preview; the full list is opened
		// through txtFactionDynamic.
		String param = "page=1&pageSize=1&factionId=" + id;
		String msgInfo = "正在加载数据....";
		ResponseListener listener = new ResponseListener() {
			@Override
			public void onSuccess(Json json) {
				try {
					JSONArray dynamics = ((JSONObject) json.getKeyData("pageBean")).getJSONArray("result");
					lltDynamics.removeAllViews();
					for (int i = 0; i < dynamics.length(); i++) {
						Map<String, Object> item = DynamicService.get().turn(dynamics.getJSONObject(i), i);
						DynamicService.get().addItem(FactionDetailActivity.this, item, lltDynamics, false);
					}
				} catch (Exception e) {}
				// Outside the try, so sales still load even when parsing the dynamics fails.
				setSales();
			}
		};
		requestTck("/faction/dynamicList.htm", param, msgInfo, listener, true, true, 0L);
	}

	// 5.加载sales
	private void setSales() {
		String param = "page=1&pageSize=1&factionId=" + id;
		String msgInfo = "正在加载数据....";
		ResponseListener listener = new ResponseListener() {
			@Override
			public void onSuccess(Json json) {
				try {
					JSONArray actys = ((JSONObject) json.getKeyData("pageBean")).getJSONArray("result");
					lltActivitys.removeAllViews();
					for (int i = 0; i < actys.length(); i++) {
						Map<String, Object> item = SaleService.get().turn(actys.getJSONObject(i), i);
						SaleService.get().addItem(FactionDetailActivity.this, item, applyBack, lltActivitys, false);
					}
				} catch (Exception e) {}
			}
		};
		// Like the dynamics request, only the first sale is shown; parse errors leave lltActivitys
		// unchanged or partly filled.
		requestTck("/activity/list.htm", param, msgInfo, listener, true, true, 0L);
	}

	@Override
	public void onClick(View v) {
		// Any exception raised by a click action is swallowed, so a failed click does nothing
		// visible.
		try {
			if (v.getId() == R.id.rltBack) {
				// 点击返回
				toBack(v);
			} else if (v.getId() == R.id.txtJoin) {
				// 点击申请加入
				if ("申请加入".equals(getText((TextView) v))) doJoin();
				else if ("发起群聊".equals(getText((TextView) v))) {
					// Group chat only shows a notice; clicks on "等待审核" never reach here because
					// that state disables the button.
					DialogUtil.showSuccess("该功能暂未开通，请耐心等待...", this, null);
				}
			} else if (v.getId() == R.id.rltFollow) {
				// 点击收藏
				SchoolService.get().operate(id , "factionFollow", this, new CallbackListener() {
					// Reloads the whole chain so the follow count and the disabled follow button
					// reflect the new state.
					public void onOver(Map<String, Object> param) {
						loadData();
					}
				});
			} else if (v.getId() == R.id.rltMember) {
				// 点击组织成员
				jump(MemberListActivity.class, "组织主页", new String[] { "id" }, new Object[] { id }, null);
			} else if (v.getId() == R.id.rltPremier) {
				// 点击负责人
				try {
					// If clicked before the load chain has filled faction and premier, the
					// resulting exception is caught here. canUpdate is true when the viewer is
					// premier or admin of this faction.
					boolean canUpdate = faction.getBoolean("isPremier") || faction.getBoolean("isAdmin");
					showMemberInfo(premier.getLong("memberId"), canUpdate, null, null);
				} catch (Exception e) {
				}
			} else if (v.getId() == R.id.txtFactionSale) {
				// 点击SaleList进入列表
				jump(SaleListActivity.class, "组织主页", new String[] { "id" }, new Object[] { id }, null);
			} else if (v.getId() == R.id.txtFactionDynamic) {
				// 点击Dynamic进入列表
				jump(FactionDynamicActivity.class, "组织主页", new String[] { "id" }, new Object[] { id }, null);
			} else if (v.getId() == R.id.imgPhoto) {
				// 点击头像
				MemberService.get().showAvatar(faction.getString("avatar"), this);
			}
		} catch (Exception e) {}
	}

	// 申请加入
	private void doJoin() {
		// Applying needs a non-blank real name, avatar, nickname and squad, plus a non-zero
		// expertId and inYear. If any one is missing, the user is offered EditInfoActivity instead
		// of SendApplyActivity.
		if (toolUtil.isBlank(Member.loginer.getRealname()) || toolUtil.isBlank(Member.loginer.getAvatar())
				|| toolUtil.isBlank(Member.loginer.getNickname()) || toolUtil.isBlank(Member.loginer.getSquad())
				|| Member.loginer.getExpertId() == 0 || Member.loginer.getInYear() == 0) {
			// 必须完善个人资料才能申请加入
			confirm("必须完善个人资料才能申请加入，是否立即去完善资料？", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					jump(EditInfoActivity.class, null, null, null, null);
				}
			}, null);
		} else {
			// 跳转到申请页面
			jump(SendApplyActivity.class, "组织主页", new String[] { "id" }, new Object[] { id }, null);
		}
	}
}
