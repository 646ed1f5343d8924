/*
 * Shows a faction's members under a header holding its premier and admins, and offers actions that
 * depend on the viewer's role. Loading runs as a chain of requests: the faction detail response
 * sets the premier, admin and member flags and the top-right label, then the premier is fetched,
 * then the admins, and only then does onUpdate reload the paged member list. The role flags are
 * state shared by getName, the menus, click handling and removal, so every name is formatted only
 * after the detail response has set them. The static isRefresh flag makes onStart rerun the whole
 * chain.
 */
package com.calvevan.ljhoo.activity.home.espial.faction;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.calvevan.ljhoo.R;
import com.calvevan.ljhoo.common.ListViewActivity;
import com.calvevan.ljhoo.common.LjhooUtil;
import com.calvevan.ljhoo.service.ChatService;
import com.calvevan.ljhoo.service.DatabaseService;
import com.calvevan.ljhoo.service.LastChatService;
import com.calvevan.ljhoo.service.MemberService;
import com.calvevan.ljhoo.service.SaleService;

import java.math.BigDecimal;
import java.util.Map;

import org.apache.commons.wsclient.entity.Json;
import org.apache.commons.wsclient.listener.ResponseListener;
import org.apache.commons.wsclient.util.DensityUtil;
import org.apache.commons.wsclient.util.EntityUtil;
import org.apache.commons.wsclient.view.RightMenu;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 功能：成员列表
 */
public class MemberListActivity extends ListViewActivity {
	/**
	 * Public static flag; when it is true at onStart, it is cleared and loadData reruns.
	 */
	public static boolean isRefresh;
	
	/**
	 * Faction id parsed from the string extra "id"; it is sent with every faction request this
	 * screen makes.
	 */
	private long id;
	/**
	 * Viewer's role flags stay false until the faction detail response sets them; isPremier or
	 * isAdmin unlocks management actions and real names.
	 */
	private boolean isPremier;
	private boolean isAdmin;
	private boolean isMember;
	private View headView;
	private ImageView imgPhotoPremier;//帮主图片
	private TextView txtPremierName;//帮主名称
	private TextView txtPremierGender;//帮主性别
	private LinearLayout lltAdmins;//管理员

	private JSONObject faction;
	private JSONObject premier;
	private JSONArray admins;
	private RightMenu adminMenu;//管理员菜单
	private RightMenu premierMenu;//帮主菜单
	private TextView txtSearch;//搜索框
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Long.parseLong throws if the extra is missing or not numeric, so callers must pass the
		// id as a decimal string.
		id = Long.parseLong(getIntent().getStringExtra("id"));
		
		setContentView(R.layout.activity_member_list);
		// All role flags are still false here, so the right label starts as null; the detail
		// response in loadData sets it again with the real roles.
		setTopTitle("成员列表", false, (isAdmin || isPremier) ? "管理" : (isMember ? "退出组织" : null));
		initMenu();
		
		txtSearch = (TextView) findView(R.id.txtSearch);
		txtSearch.setHint("输入用户昵称");
		findView(R.id.rltSearch).setOnClickListener(this);
		
		initListView(R.id.ltvList, true);
		loadData();
	}
	
	
	@Override
	protected View getHeaderView() {
		// Header views are kept in fields because loadPremier and loadAdmins fill them later from
		// request callbacks.
		headView = View.inflate(this, R.layout.include_member_list_head, null);
		headView.findViewById(R.id.rltPremier).setOnClickListener(this);
		imgPhotoPremier = (ImageView) headView.findViewById(R.id.imgPhotoPremier);
		txtPremierName = (TextView) headView.findViewById(R.id.txtPremierName);
		txtPremierGender = (TextView) headView.findViewById(R.id.txtPremierGender);
		lltAdmins = (LinearLayout) headView.findViewById(R.id.lltAdmins);
		return headView;
	}
	
	
	/**
	 * 功能：获取当前登录用户在该组内的等级。
	 */
	private void loadData() {
		String params = "id="+id;
		requestTck("/faction/detail.htm", params, "正在加载数据....", 
			new ResponseListener() {
				@Override
				public void onSuccess(Json json) {
					try {
						faction = json.getKeyData("result");
						// The flags must be set before loadPremier, since getName reads them when
						// formatting premier, admin and list names.
						isPremier = faction.getBoolean("isPremier");
						isAdmin = faction.getBoolean("isAdmin");
						isMember = faction.getBoolean("isMember");
						setTopTitle("成员列表", false, (isAdmin || isPremier) ? "管理" : (isMember ? "退出组织" : null));
						
						// Continues the detail, premier, admins, list chain; the empty catch means
						// a malformed detail response stops the chain without any message.
						loadPremier();
					} catch (Exception e) {}
				}
			}, true, true, 0L);
	}
	
	
	@Override
	protected void onStart() {
		super.onStart();
		if(isRefresh) {
			isRefresh = false;
			loadData();
		}
	}
	
/**** 初始化相关方法 ****/
	/**
	 * 功能：初始化右上角菜单
	 */
	private void initMenu() {
		// Admins get a single entry, and position 0 opens the application review.
		adminMenu = new RightMenu(MemberListActivity.this, new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long viewId) {
				if(adminMenu != null && adminMenu.isShowing()) adminMenu.dismiss();
				if(position == 0) showApplyList();
			}
		}, new String[]{"面试审核"});
		
		premierMenu = new RightMenu(MemberListActivity.this, new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long viewId) {
				if(premierMenu != null && premierMenu.isShowing()) premierMenu.dismiss();
				if(position == 0) {
					showApplyList();
				} else if (position == 1) {
					// Positions 1 and 2 both open AdminListActivity with this faction id; only the
					// type differs, admin or premier, matching the menu labels at the same
					// positions.
					jump(AdminListActivity.class,null,new String[]{"id","type"},new Object[]{id,AdminListActivity.Type.admin},null);
				} else if (position == 2) {
					jump(AdminListActivity.class,null,new String[]{"id","type"},new Object[]{id,AdminListActivity.Type.premier},null);
				}
			}
		}, new String[]{"面试审核","设置管理员","移交帮主"});
	}

	/**
	 * 成员列表，适配器，显示每个成员的信息，继承了基类的适配器。
	 */
	@Override
	protected SimpleAdapter getAdapter() {
		return MemberService.get().getAdapter(listItem, MemberListActivity.this, "name", false, null);
	}

	@Override
	protected Map<String, Object> getMap(JSONObject json) throws Exception {
		Map<String, Object> map = EntityUtil.get().jsonToMap(json);
		// "i" records how many rows listItem held when this record was mapped, for example 0 for
		// the first row.
		map.put("i", listItem.size());
		// The name depends on the role flags through getName, so the list must load after loadData
		// has set them.
		map.put("name", getName(map));
		return map;
	}
	
	
	/**
	 * 功能：返回加载列表数据url-param
	 */
	@Override
	protected String[] getUrlParam() {
		// Asks for the page after pageBean's current one (page 0 asks for page 1) and filters by
		// the search box text, which may be blank.
		String[] keys = new String[]{"factionId", "searchName", "page", "pageSize"};
		Object[] values = new Object[] { 
			id, 
			getText(txtSearch), 
			(pageBean.getPage() + 1L), 
			pageBean.getPageSize()
		};
		return new String[]{"/factionMember/members.htm", web.getParams(keys, values)};
	}

	/**
	 * 功能：点击事件，显示成员信息。
	 */
	@Override	
	public void listItemClick(Map<String, Object> option, View view, int position) {
		// Parses memberId from the row; the boolean passes whether the viewer is premier or admin.
		showMemberInfo(Long.parseLong(option.get("memberId").toString()), isAdmin || isPremier, null, null);
	}
	
	@Override
	public void listItemContextClick(final Map<String, Object> opt) {
		// Only a premier or admin can remove members; for other viewers this call does nothing.
		if(isPremier || isAdmin) {
			confirm("您确定要移除该成员吗？", 
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						String params = "member="+opt.get("memberId")+"&factionId="+id;
						requestTck("/factionMember/delMember.htm", params, "正在提交数据....", 
							new ResponseListener() {
								@Override
								public void onSuccess(Json json) {
									// Flags the faction detail screen to reload, then reloads this
									// list so the removed member disappears.
									FactionDetailActivity.isRefresh = true;
									onUpdate();
								}
							}, false, true, 0L);
					}
				}, null);
		}	
	}
	
	
	/**
	 * 功能：加载帮主信息
	 */
	private void loadPremier() {
		requestTck("/factionMember/list.htm", "type=premier&factionId="+id, "正在加载数据....", 
			new ResponseListener() {
				@Override
				public void onSuccess(Json json) {
					try {
						// Takes the first result as the premier; an empty array makes
						// getJSONObject(0) throw, which is logged and leaves the admins and the
						// list unloaded.
						premier = ((JSONArray) json.getKeyData("result")).getJSONObject(0);
						// The memberId tag lets the tag branch of onClick open the premier's info.
						headView.findViewById(R.id.rltPremier).setTag(premier.get("memberId"));
						String photoUrl = DatabaseService.get().getImgRoundedUrl(premier.getString("avatar"), 40);
						loadImage(photoUrl, imgPhotoPremier,SaleService.get().getPhoto());
						txtPremierName.setText(getName(premier));
						txtPremierGender.setText("("+premier.get("gender")+")");
						// The chain continues only after the premier header is filled.
						loadAdmins();
					} catch (Exception e) {
						DensityUtil.e(FactionDetailActivity.class.getName() + ".setAdmin", e);
					}
				}
			}, true, true, 0L);
	}
	
	/**
	 * 功能：加载管理员列表
	 */
	private void loadAdmins() {
		try {
			requestTck("/factionMember/list.htm", "type=admin&factionId="+id, "正在加载数据....", 
				new ResponseListener() {
					@Override
					public void onSuccess(Json json) {
						try {
							// Old admin rows are cleared first so a rerun after isRefresh does not
							// duplicate them.
							lltAdmins.removeAllViews();
							admins = json.getKeyData("result");
							// The admin caption is hidden when the result holds no admins.
							headView.findViewById(R.id.txtAdmin).setVisibility((admins.length() > 0 ? View.VISIBLE: View.GONE));
							
							// Photo size is 5.3% of LjhooUtil.size[0], truncated: 1080 gives
							// 57.24, so 57.
							int photoSize = LjhooUtil.size[0].multiply(BigDecimal.valueOf(0.053)).intValue();
							for (int i = 0; i < admins.length(); i++) {
								JSONObject admin = admins.getJSONObject(i);
								View view = View.inflate(MemberListActivity.this, R.layout.item_text_photo_60, null);
								lltAdmins.addView(view);
								// Like the premier header, each row carries its memberId as a tag
								// for onClick.
								view.setTag(admin.get("memberId"));
								view.setOnClickListener(MemberListActivity.this);
								ImageView imgPhoto = (ImageView) view.findViewById(R.id.imgPhoto);
								loadImage(DatabaseService.get().getImgRoundedUrl(admin.get("avatar"), photoSize), imgPhoto,SaleService.get().getPhoto());
								((TextView) view.findViewById(R.id.txtTextName)).setText(getName(admin));
								view.findViewById(R.id.txtOther).setVisibility(View.VISIBLE);
								((TextView) view.findViewById(R.id.txtOther)).setText("("+admin.get("gender")+")");
							}
							
							// Reloading the member list is the last step of the chain.
							onUpdate();
						} catch (Exception e) {
							DensityUtil.e(MemberListActivity.class.getName() + ".loadAdmins", e);
						}
					}
				}, true, true, 0L);
		} catch (Exception e){}
	}

	/**
	 * 功能：得到字符串-nickname或 realname -用户名
	 */
	private String getName(Object obj) throws Exception {
		// Accepts either a JSONObject (header data) or a row Map; a missing key makes getString
		// throw, or makes toString run on null.
		String nick = obj instanceof JSONObject ? ((JSONObject) obj).getString("nickname")
			: ((Map<String, Object>) obj).get("nickname").toString();
		String name = obj instanceof JSONObject ? ((JSONObject) obj).getString("realname")
			: ((Map<String, Object>) obj).get("realname").toString();

		// Premier and admins see "realname -- nickname", so real name A with nickname B gives "A
		// -- B"; other viewers see only the nickname.
		if (isAdmin || isPremier) {
			return name + " -- " + nick;
		} else {
			return nick;
		}
	}

	@Override
	public void onClick(View v) {
		// Search only reloads the list; getUrlParam reads the box text.
		if(v.getId() == R.id.rltSearch) {//搜索
			onUpdate();
		} else if(v.getId() == R.id.txtTopRight) {
			// Premier takes priority over admin when choosing the menu; a viewer with neither role
			// gets the exit confirmation.
			if(isPremier) {
				premierMenu.showAsDropDown(v);
			} else if(isAdmin) {
				adminMenu.showAsDropDown(v);
			} else {
				exit();
			}
		} else if(v.getTag() != null) {
			showMemberInfo(Long.parseLong(v.getTag().toString()), isAdmin || isPremier, null, null);
		}
	}

	
	/**
	 * 功能：退出组织
	 */
	private void exit() {
		confirm("您确定要退出该组织吗？", 
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					requestTck("/factionMember/exit.htm", "factionId="+id, "正在加载数据....", 
						new ResponseListener() {
							@Override
							public void onSuccess(Json json) {
								// After leaving, local chat and last-chat records keyed by 0L and
								// this id are deleted, then loadData reruns so the flags and right
								// label reflect the new role.
								ChatService.get().delete(0L, id);
								LastChatService.get().delete(0L, id);
								FactionDetailActivity.isRefresh = true;
								loadData();
							}
						}, false, true, 0L);
				}
			}, null);
	}
	/**
	 * 功能：跳转-面试审核
	 */
	private void showApplyList() {
		// Passes the id under "factionId", unlike the "id" key used for AdminListActivity.
		jump(ApplyListActivity.class, null, new String[]{"factionId"}, new Object[]{id}, null);
	}
}
