/*
 * Static helpers shared by the app's activities: page navigation with string extras, web cookies
 * for the logged-in member, the version check, startup data loading and the login request. They
 * share state through ComplexRes.context and Member.loginer. setAppData stores the current
 * activity in ComplexRes.context.validate, and getMain casts that value to MainActivity, so
 * getMain is only valid after setAppData was last called with a MainActivity. setAppData also
 * restores Member.loginer from disk, which setCookie then reads, and schedules checkVersion to run
 * after a delay.
 */
package com.calvevan.ljhoo.common;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.TextView;

import com.calvevan.ljhoo.R;
import com.calvevan.ljhoo.activity.MainActivity;
import com.calvevan.ljhoo.service.DatabaseService;
import com.calvevan.ljhoo.service.NoticeService;
import com.calvevan.ljhoo.service.RegionService;
import com.calvevan.ljhoo.service.SaleService;

import java.math.BigDecimal;
import java.text.DecimalFormat;

import org.apache.commons.wsclient.ComplexRes;
import org.apache.commons.wsclient.entity.Json;
import org.apache.commons.wsclient.entity.Member;
import org.apache.commons.wsclient.listener.CallbackListener;
import org.apache.commons.wsclient.listener.PointChangedListener;
import org.apache.commons.wsclient.listener.ResponseListener;
import org.apache.commons.wsclient.util.DensityUtil;
import org.apache.commons.wsclient.util.FileUtil;
import org.apache.commons.wsclient.util.JdbcUtil;
import org.apache.commons.wsclient.util.PointUtil;
import org.apache.commons.wsclient.util.ToolUtil;
import org.apache.commons.wsclient.util.ViewUtil;
import org.apache.commons.wsclient.util.WebUtil;
import org.apache.commons.wsclient.view.Validate;

/**
 * 全局变量处理工具类
 */
@SuppressLint("InflateParams")
public final class LjhooUtil {
    /**
     * Two-decimal formatter, e.g. 3.5 becomes "3.50".
     */
    public static DecimalFormat format = new DecimalFormat("0.00");
    /**
     * Window width and height as BigDecimal; null until setAppData fills it.
     */
    public static java.math.BigDecimal[] size;
    
    /**
     * 获取Main示例
     * @return
     */
    public static MainActivity getMain() {
        // Throws ClassCastException if the stored activity is not a MainActivity.
        return (MainActivity) ComplexRes.context.validate;
    }
    
    /**
     * 跳转页面
     * @param cls
     * @param from
     * @param keys
     * @param values
     * @param requestCode
     * @param validate
     */
    public static void jump(Class cls, String from, String[] keys, Object[] values, Integer requestCode, Validate validate){
        // Reads the calling page's top title, used as the "from" label when none is passed.
        String title = validate.getText((TextView)validate.findView(R.id.txtTopTitle));
        
        // "from" falls back first to the page title, then to the "back" string.
        if(ToolUtil.get().isBlank(from))
            from = !ToolUtil.get().isBlank(title) ? title : validate.getString(R.string.back);
        
        Intent intent = new Intent(validate, cls);
        intent.putExtra("from", from);
        
        // Extras are added only when both arrays are non-null and equal in length; otherwise none
        // are added. Each value is stored as its toString, and null becomes "".
        if(keys != null && values != null && keys.length == values.length) {
            for(int i = 0; i < keys.length; i++) {
                intent.putExtra(keys[i], values[i] != null ? values[i].toString() : "");
            }
        }
        
        // A null requestCode starts the page without expecting a result.
        if(requestCode == null)
            validate.startActivity(intent);
        else
            validate.startActivityForResult(intent, requestCode);
    }
    
    /**
     * 公用提交cookie
     * @param activity
     */
    public static void setCookie(AbstractActivity activity) {
        try {
            // All cookies are set for the domain from string resources.
            String domain = activity.getString(R.string.domain);
            
            CookieSyncManager.createInstance(activity);
            // With no logged-in member the cookies carry id 0 and empty key and mobile; the
            // version cookie is always sent.
            CookieManager cm = CookieManager.getInstance();
            
            //cookie
            cm.setCookie(domain, "appMemberId=" + (Member.loginer != null ? Member.loginer.getId() : 0));
            cm.setCookie(domain, "appKey=" + (Member.loginer != null ? Member.loginer.getAppKey() : ""));
            cm.setCookie(domain, "appMobile=" + (Member.loginer != null ? Member.loginer.getMobilePhone() : ""));
            cm.setCookie(domain, "appVersion=" + ComplexRes.context.version);
            // Pushes the cookies set above to the web view cookie store.
            CookieSyncManager.getInstance().sync();
        } catch(Exception err) {
            // Any failure is only logged; no cookie step is retried.
            DensityUtil.e(LjhooUtil.class.getName() + ".setCookie", err);
        }
    }
    
    /**
     * 判断当前主版本号是否在indexVersion设置中
     */
    public static boolean isRunIndex() {
        boolean rslt = false;
        String versions = JdbcUtil.get().getSetting(DatabaseService.KEY_INDEX_VERSION);
        // The setting is split on SPLIT_STR when it holds that separator, otherwise it is a
        // one-element array; a blank setting gives null.
        String[] arr = !ToolUtil.get().isBlank(versions) ? (versions.indexOf(AbstractActivity.SPLIT_STR) != -1 ? versions.split(AbstractActivity.SPLIT_STR) : new String[]{versions}) : null; 
        
        if(!ToolUtil.get().isBlank(versions)) {
            // Only the major part is compared, e.g. version "3.1.0" gives "3", so a setting
            // holding "3" returns true.
            String[] versionParts = ComplexRes.context.version.split("\\.");
            
            if(ToolUtil.get().isArrHave(arr, versionParts[0]))
                rslt = true;
        }
        
        return rslt;
    }
    
    /**
     * 版本检测更新
     * @param activity
     */
    public static void checkVersion(final AbstractActivity activity) {
        //var
        String clientCode = "";
        
        try {
            // If the device code cannot be read, an empty clientCode is sent.
            clientCode = FileUtil.get().getMobileCode();
        } catch(Exception err) {}
        
        //request
        String[] arrKey = new String[]{"version","clientCode","longitude","latitude"};
        // Longitude and latitude are index 0 and 1 of the current point, matching the key order
        // above.
        Object[] arrVal = new Object[]{ComplexRes.context.version, clientCode, PointUtil.get().getPoint()[0], PointUtil.get().getPoint()[1]};
        activity.requestTck("/login/version.htm", WebUtil.get().getParams(arrKey, arrVal), null,
            new ResponseListener(){
                public void onSuccess(Json resultJson) {
                    // The server's "version" flag is true when this client is current; then the
                    // lottery page is shown through getMain, otherwise the user is offered the APK
                    // download link on the domain.
                    boolean isNewest = resultJson.getKeyData("version");
                    
                    if(isNewest) {
                        LjhooUtil.getMain().showLottery(resultJson.getKeyData("lotteryUrl").toString());
                    } else {
                        activity.confirm("发现新版本，是否前往更新？",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                activity.showDefaultBrowser("http://" + activity.getString(R.string.domain) +"/upload/file/ljhoo.apk");
                            }
                        }, null);
                    }
                }
            }, false, true, 0L);
    }
    
    /**
     * 初始化业务数据
     * @param activity
     */
    public static void setAppData(final AbstractActivity activity) {
        // Records the window size and this activity; getMain relies on the activity stored here.
        ComplexRes.context.win_size = ViewUtil.get().getWinSize(activity);
        ComplexRes.context.validate = activity;
        LjhooUtil.size = new BigDecimal[]{BigDecimal.valueOf(ComplexRes.context.win_size[0]),
                BigDecimal.valueOf(ComplexRes.context.win_size[1])};
        
        SaleService.get().setBitmaps(activity);
        
        //当前登录用户
        try {
            // Restores the logged-in member saved on disk; if reading fails the assignment is
            // skipped and Member.loginer keeps its previous value.
            Member.loginer = FileUtil.get().turnSerialize(FileUtil.get().getContextRoot() + "memberInfo.app");
        } catch(Exception err) {}
        
        //公告服务
        NoticeService.get().loadServerData();
        
        //定位
        PointUtil.get().setPointChangedListener(new PointChangedListener() {
            // Every location change is handed to RegionService with the new point and the distance
            // moved.
            public void onPointChanged(double[] point, double distance) {
                RegionService.get().point(point, distance);
            }
        });
        PointUtil.get().baiduReg();
        
        // The Thread object is used only as a Runnable: its run executes on this Handler's looper
        // thread after 5000 ms, not on a new thread.
        new Handler().postDelayed(new Thread(){
            public void run() {
                //判断版本号更新
                checkVersion(activity);
            }
        }, 5000);
    }
    
    /**
     * 登录接入
     * @param activity
     * @param listener
     */
    public static void userLogin(final AbstractActivity activity, final CallbackListener listener){
        try {
            //trim
            final String name = activity.getText((TextView)activity.findView(R.id.txtLoginName));
            final String pwd = activity.getText((TextView)activity.findView(R.id.txtPwd));
            
            if(ToolUtil.get().isBlank(name)) { activity.prompt("用户名不能为空"); return;}
            if(ToolUtil.get().isBlank(pwd)) { activity.prompt("密码不能为空"); return;}
            
            //key
            String clientId = JdbcUtil.get().getSetting(DatabaseService.KEY_PUSH_CLIENT_ID);
            
            //请求
            String[] keys = new String[]{"name","pwd","clientId","isMd5"};
            // The password is sent as its MD5 hash with isMd5 true, together with the push client
            // id stored by PushReceiver.
            Object[] values = new Object[]{name, ToolUtil.get().md5(pwd), clientId, true};
            activity.requestTck("/login/login.htm", WebUtil.get().getParams(keys, values), "正在提交数据....", new ResponseListener() {
                // On success the password field is cleared, the member session is set up from the
                // response, the name is saved as the last login, and only then is the listener
                // told with null.
                public void onSuccess(Json resultJson) {
                    ((TextView)activity.findView(R.id.txtPwd)).setText("");
                    
                    activity.initMemberServer(resultJson);
                    JdbcUtil.get().write(DatabaseService.KEY_LAST_LOGINER, name);
                    
                    listener.onOver(null);
                }
            }, false, true, 0);
        } catch(Exception err) {
            // Errors are logged only, so the listener is not called.
            DensityUtil.e(LjhooUtil.class.getName() + ".userLogin", err);
        }
    }
}
