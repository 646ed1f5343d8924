/*
 * Receives broadcasts from the push client and turns them into local data and notifications.
 * onReceive stores the client id and sets the tag when the client starts, and for payload messages
 * acknowledges them and parses the payload as JSON. receive drops messages for another domain,
 * then by type either sets a new-activity flag, posts a placard notification straight away, or for
 * notice and chat starts a background fetch of the full record. The fetch posts its text to the
 * handler, which stores the record, refreshes an open screen or notifies, and shows the red dot.
 * The context field is set in receive and read later by both the fetch thread and the handler.
 */
package com.calvevan.ljhoo.common;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.igexin.sdk.PushManager;
import com.igexin.sdk.Tag;
import com.calvevan.ljhoo.R;
import com.calvevan.ljhoo.activity.MainActivity;
import com.calvevan.ljhoo.activity.message.ChatActivity;
import com.calvevan.ljhoo.activity.message.NoticeActivity;
import com.calvevan.ljhoo.service.ChatService;
import com.calvevan.ljhoo.service.DatabaseService;
import com.calvevan.ljhoo.service.NoticeService;

import org.apache.commons.wsclient.chars.Constant;
import org.apache.commons.wsclient.util.DensityUtil;
import org.apache.commons.wsclient.util.JdbcUtil;
import org.apache.commons.wsclient.util.ToolUtil;
import org.apache.commons.wsclient.util.WebUtil;
import org.apache.commons.wsclient.view.BrowserActivity;
import org.json.JSONObject;

/**
 * 数据推送接收器
 */
@SuppressLint("HandlerLeak")
public class PushReceiver extends BroadcastReceiver {
    /**
     * Set by receive and read later by the fetch thread and the handler.
     */
    private Context context;
    
    /**
     * 工作流程:
     * 1.透传数据
     * 2.判断是否需要查询详细(所属域名,类型)
     * 3.判断不同类型发出通知
     */
    public void onReceive(Context context, Intent intent) {
        //var
        PushManager pm = PushManager.getInstance();
        Bundle data = intent.getExtras();
        
        //switch
        switch(data.getInt("action")) {
        case 10002:
            // sdk初始化成功，返回clientid
            String clientid = data.getString("clientid");
            // Stores the client id so the login request can send it.
            JdbcUtil.get().write(DatabaseService.KEY_PUSH_CLIENT_ID, clientid);
            
            Tag tag = new Tag();
            tag.setName("ljhoo");
            // Subscribes this device to the single tag "ljhoo".
            pm.setTag(context, new Tag[]{tag});
            break;
        case 10001:
            // 透传消息
            String taskid = data.getString("taskid");
            String messageid = data.getString("messageid");
            
            // Acknowledges the message with its task and message ids.
            pm.sendFeedbackMessage(context, taskid, messageid, 90001);
            
            byte[] payload = data.getByteArray("payload");
            if (payload != null) {
                try {
                    // Bytes are decoded with the platform default charset; parse failures and
                    // errors thrown by receive are only logged.
                    receive(new JSONObject(new String(payload)), context);
                } catch(Exception err){
                    DensityUtil.e("turn message fail");
                }
            }
            break;
        default:
            break;
        }
    }
    
    /**
     * 接收到数据
     * @param info
     * @throws Exception
     */
    private void receive(JSONObject info, Context context) throws Exception {
        //不是本域名不处理
        if(!context.getString(R.string.domain).equals(info.getString("domain"))) return;
        //var 
        this.context = context;
        
        //confirm
        if("notice".equals(info.getString("type")) ||
          ("chat").equals(info.getString("type"))) {
            // Notice and chat messages carry only an id, so the full record is fetched before
            // anything is stored or shown.
            this.detail(info.getString("type"), info.getLong("id")); return;
        }
        
        if("newActivity".equals(info.getString("type"))) {
            // Only a flag is written here; no notification is shown.
            JdbcUtil.get().write(DatabaseService.KEY_HAVE_NEW_ACTIVITY, 1); return;
        }
        
        if("placard".equals(info.getString("type"))) {
            //var
            JSONObject content = info.getJSONObject("content");
            // Opens the main screen by default, or the browser at the given url when one is
            // present; the notification uses id 0.
            Intent intent = new Intent(this.context, MainActivity.class);
            
            //url
            if(!ToolUtil.get().isBlank(content.getString("url"))) {
                intent = new Intent(this.context, BrowserActivity.class);
                intent.putExtra("url", content.getString("url"));
            }
            
            NoticeService.get().doNotify(content.getString("title"), content.getString("content"), intent, context, 0); return;
        }
    }
    
    /**
     * 公用方法:查询详细数据
     * @param type notice公告,chat聊天
     * @param id
     */
    private void detail(final String type, final long id) {
        // The request runs off the receiver's thread; finally always posts a message, so on
        // failure the handler gets "" and its JSON parse fails and is logged with no notification.
        new java.lang.Thread() {
            public void run() {
                String result = "";
                
                try {
                    //url
                    String url = PushReceiver.this.context.getString(R.string.root_url) + "/" + type +"/detail.htm";
                    WebUtil web = new WebUtil(url, 18000, "POST", "UTF-8");
                    
                    //参数
                    String[] key = {"ak", "id"};
                    Object[] val = {Constant.Third.URL_MAP_KEY, id};
                    // The response body is gunzipped before it is passed on.
                    result = ToolUtil.get().gunzip(web.request(web.getParams(key, val), null, false));
                } catch(Exception err) {
                    DensityUtil.e(PushReceiver.class.getName() + ".detail");
                } finally {
                    Message msg = new Message();
                    Bundle data = new Bundle();
                    data.putString("result", result);
                    data.putString("type", type);
                    msg.setData(data);
                    
                    PushReceiver.this.handler.sendMessage(msg);
                }
            }
        }.start();
    }
    
    /**
     * 查询详细数据
     */
    private Handler handler = new Handler(){
        // Runs on the looper of the thread that created this receiver, not on the fetch thread;
        // the record is read from data.result of the response.
        public void handleMessage(Message msg) { 
            try {
                //var
                Intent intent = new Intent(PushReceiver.this.context, MainActivity.class);
                JSONObject data = new JSONObject(msg.getData().getString("result")).getJSONObject("data").getJSONObject("result");
                
                //detail
                if("notice".equals(msg.getData().getString("type"))) {
                    // After either detail path succeeds, the red dot is shown; any exception skips
                    // it.
                    PushReceiver.this.noticeDetail(data, intent);
                } else if("chat".equals(msg.getData().getString("type"))) {
                    PushReceiver.this.chatDetail(data, intent);
                }
                
                //显示红点
                NoticeService.get().showRed();
            } catch(Exception err) {
                DensityUtil.e(PushReceiver.class.getName() + ".handler"); return;
            }
        }
    };
    
    /**
     * 公共通知
     * @param notice
     * @param intent
     */
    private void noticeDetail(JSONObject notice, Intent intent) throws Exception {
        //数据库存
        NoticeService.get().add(notice);
        
        //界面刷新
        if(NoticeActivity.bean != null && !NoticeActivity.bean.isFinishing())
            NoticeActivity.bean.onUpdate();
        
        //通知
        String schoolSuffix = ToolUtil.get().isDouble(notice.getString("sendId"), 1D) ? "" : "." + notice.get("schoolName");
        // The title is the sender name plus "." and the school name, unless
        // ToolUtil.isDouble(sendId, 1D) holds, in which case no suffix is added.
        NoticeService.get().doNotify(notice.get("name") + schoolSuffix, notice.getString("content"), intent, this.context, 0);
    }
    
    /**
     * 聊天通知
     * @param chat
     * @param intent
     */
    private void chatDetail(JSONObject chat, Intent intent) throws Exception {
        //数据库存
        ChatService.get().add(chat);
        // Every chat is saved first; those with factionId above 0 or sendId of 0 or less stop here
        // with no refresh or notification.
        if(chat.getInt("factionId") > 0 || chat.getInt("sendId") <= 0) return;
        
        //界面刷新
        if(ChatActivity.bean != null && !ChatActivity.bean.isFinishing()) {
            // An open chat screen is refreshed instead of notifying; otherwise the notification
            // uses the sender's id as its id.
            ChatActivity.bean.onUpdate();
        } else {
            //通知
            String name = chat.getString("sendName");
            NoticeService.get().doNotify(name, chat.getString("content"), intent, this.context, chat.getInt("sendId"));
        }
    }
}
