/*
 * Shows a member's profile, fetched from /memberPoint/getRecord.htm with the "id" intent extra. It
 * can also show faction or friend application details, which arrive as JSON strings in other
 * extras. loadData stores the server record in object and calls setData to fill the views, then
 * picks the top-right action (add friend or chat) from the record's flags. onClick reads the same
 * object and dispatches the top-right tap by its current label, so those taps only work after a
 * successful load. The static isRefresh flag lets other screens ask for a reload the next time
 * this screen starts.
 */
package com.calvevan.ljhoo.activity.home.outer;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.calvevan.ljhoo.R;
import com.calvevan.ljhoo.activity.message.ChatActivity;
import com.calvevan.ljhoo.common.AbstractActivity;
import com.calvevan.ljhoo.common.DialogUtil;
import com.calvevan.ljhoo.service.DatabaseService;
import com.calvevan.ljhoo.service.MemberService;
import com.calvevan.ljhoo.service.SaleService;

import java.net.URLEncoder;
import java.util.Map;

import org.apache.commons.wsclient.entity.Json;
import org.apache.commons.wsclient.entity.Member;
import org.apache.commons.wsclient.listener.ResponseListener;
import org.json.JSONObject;

public class MemberInfoActivity extends AbstractActivity
{
	/**
	 * Profile record from the last successful load; it is null until then, so any click that reads
	 * it throws into onClick's catch.
	 */
	private JSONObject	object;
	/**
	 * Parsed from the "factionApply" extra; it stays null when the extra is blank or not valid
	 * JSON, which also selects the profile title over the application title.
	 */
	private JSONObject	factionApply;
	private JSONObject	friendApply;
	private String		title		= "";
	/**
	 * Static so any other screen can set it; onStart clears it before reloading, so one set causes
	 * one reload.
	 */
	public static boolean isRefresh	= false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_member_info);
		try{
			String item=getIntent().getStringExtra("factionApply");
			if(!toolUtil.isBlank(item))factionApply=new JSONObject(item);
		}catch(Exception ex){}
		try{
			String item=getIntent().getStringExtra("friendApply");
			if(!toolUtil.isBlank(item))friendApply=new JSONObject(item);
		}catch(Exception ex){}
		title=factionApply==null?"查看个人资料":"查看报名信息";
		this.setTopTitle(title, false, null);
		// The mobile row is the click target for showCallPhone; it only becomes visible when
		// setData shows the contact rows.
		this.findView(R.id.rltMobile).setOnClickListener(this);
		this.findView(R.id.imgArrow).setVisibility(View.GONE);
		loadData();
	}
	@Override
	protected void onStart() 
	{
		super.onStart();
		if(isRefresh){
			isRefresh=false;
			loadData();
		}
	}
	private void loadData()
	{
		requestTck("/memberPoint/getRecord.htm","id="+getIntent().getStringExtra("id"),null,new ResponseListener() 
		{
			public void onSuccess(Json json)
			{
				try{
					object=json.getKeyData("result");
					setData();
					// No top-right action is set while isRebelApply is true. Add friend is offered
					// only when the two are not friends, no request is pending, and the record is
					// not the logged-in member's own. Chat needs both isFriend and isRebelFriend.
					if(!object.getBoolean("isRebelApply"))
					{
						if(!object.getBoolean("isFriend") && !object.getBoolean("isApply") && object.getLong("memberId")!=Member.loginer.getId())//申请加好友
						{
							setTopTitle(title, false, "加好友");
						}
						else if(object.getBoolean("isFriend") && object.getBoolean("isRebelFriend"))//聊天
						{
							setTopTitle(title, false, "聊天");
						}
					}
				}catch(Exception ex){}
			}
		},true,true,0L);
	}
	private void setData() throws Exception
	{
		String url=DatabaseService.get().getImgRoundedUrl(object.getString("avatar"), 40);
		this.loadImage(url, (ImageView)this.findView(R.id.imgPhoto), SaleService.get().getPhoto());
		this.findView(R.id.imgPhoto).setOnClickListener(this);
		((TextView)this.findView(R.id.txtTextName)).setText(object.getString("nickname"));
		this.findView(R.id.txtOther).setVisibility(View.GONE);
		String showName=getIntent().getStringExtra("showName");
		// Real name and mobile are shown if the "showName" extra parses as true, or if both friend
		// flags are set. Boolean.valueOf ignores case, so "TRUE" shows the rows and "yes" does
		// not.
		if((!toolUtil.isBlank(showName) && Boolean.valueOf(showName)) || (object.getBoolean("isFriend") && object.getBoolean("isRebelFriend")))
		{
			this.findView(R.id.rltRealname).setVisibility(View.VISIBLE);
			this.findView(R.id.rltMobile).setVisibility(View.VISIBLE);
			((TextView)this.findView(R.id.txtRealname)).setText(object.getString("realname"));
			((TextView)this.findView(R.id.txtMobile)).setText(object.getString("mobilePhone"));
		}
		if(this.factionApply!=null)
		{
			this.findView(R.id.rltApplyTime).setVisibility(View.VISIBLE);
			this.findView(R.id.rltBranch).setVisibility(View.VISIBLE);
			this.findView(R.id.rltReason).setVisibility(View.VISIBLE);
			((TextView)this.findView(R.id.txtApplyTime)).setText(factionApply.getString("applyTime"));
			((TextView)this.findView(R.id.txtBranch)).setText(factionApply.getString("branch"));
			((TextView)this.findView(R.id.txtReason)).setText(factionApply.getString("reason"));
		}
		if(this.friendApply!=null)
		{
			this.findView(R.id.rltFriendApplyTime).setVisibility(View.VISIBLE);
			this.findView(R.id.rltFriendApplyReason).setVisibility(View.VISIBLE);
			((TextView)this.findView(R.id.txtFriendApplyTime)).setText(friendApply.getString("applyTime"));
			((TextView)this.findView(R.id.txtFriendApplyReason)).setText(friendApply.getString("applyReason"));
		}
		((TextView)this.findView(R.id.txtGender)).setText(object.getString("gender"));
		((TextView)this.findView(R.id.txtCity)).setText(object.getString("cityName"));
		((TextView)this.findView(R.id.txtSchool)).setText(object.getString("schoolName"));
		((TextView)this.findView(R.id.txtExpert)).setText(object.getString("expertName"));
		((TextView)this.findView(R.id.txtSquad)).setText(object.getString("squad"));
		((TextView)this.findView(R.id.txtYear)).setText(object.getInt("inYear")>0?object.getString("inYear"):"");
		((TextView)this.findView(R.id.txtSpecial)).setText(object.getString("special"));
		((TextView)this.findView(R.id.txtSummary)).setText(object.getString("summary"));
	}
	public void onClick(View v) 
	{
		try{
			if (v.getId() == R.id.rltMobile) 
			{
				showCallPhone(object.getString("mobilePhone"));
			} 
			else if(v.getId() == R.id.txtTopRight && "加好友".equals(getText((TextView)v)))
			{
				DialogUtil.showInput(this, "请求加好友", "", new DialogUtil.DialogCloseListener()
				{
					public void onClose(Map<String, Object> map)
					{
						// The typed reason is URL-encoded as UTF-8 so it fits in the query string;
						// if encoding throws, the raw text is sent instead.
						String input=String.valueOf(map.get("inputValue"));
						try{ input=URLEncoder.encode(input,"UTF-8"); }catch(Exception ex){}
						String param="reason="+input+"&acceptId="+getIntent().getStringExtra("id");
						requestTck("/friendApply/apply.htm",param,"正在提交数据....",new ResponseListener() 
						{
							public void onSuccess(Json json)
							{
								String msg="请求已经发送\n请耐心等待对方的确认！";
								DialogUtil.showSuccess(msg, MemberInfoActivity.this, new DialogUtil.DialogCloseListener()
								{
									@Override
									public void onClose(Map<String, Object> map) 
									{
										// Reloads after the request so the record's flags, such as
										// isApply, are fetched again.
										loadData();
									}
								});
							}
						}, false, true, 0L);
					}
				}, "你想和对方说点什么", 200, null);
			} 
			else if(v.getId() == R.id.txtTopRight && "聊天".equals(getText((TextView)v)))
			{
				// Passes the whole profile record as a JSON string under the "rebel" extra.
				jump(ChatActivity.class, null, new String[]{"rebel"}, new Object[]{object.toString()}, null);
			}
			else if(v.getId()==R.id.imgPhoto)
			{
				MemberService.get().showAvatar(object.getString("avatar"), this);
			}
		}catch(Exception ex){}
	}
}
