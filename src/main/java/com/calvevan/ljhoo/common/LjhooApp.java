/*
 * Runs once when the app process starts and fills the shared ComplexRes registry with the
 * application context, configuration values and this app's resource ids, so code that reads
 * ComplexRes can use them. onCreate calls init first, so fields such as db_path and version are
 * already assigned when the request queue, push client, database check and map manager are started
 * after it. The disk image cache is built on a background thread that nothing waits for, so
 * onCreate can return before that cache is ready. The total startup time is logged at the end.
 */
package com.calvevan.ljhoo.common;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;

import com.baidu.mapapi.BMapManager;
import com.baidu.mapapi.MKGeneralListener;
import com.igexin.sdk.PushManager;
import com.calvevan.ljhoo.R;
import com.calvevan.ljhoo.service.DatabaseService;
import com.calvevan.ljhoo.view.volley.ImageCacheManager;
import com.calvevan.ljhoo.view.volley.RequestManager;

import java.util.Date;

import org.apache.commons.wsclient.ComplexRes;
import org.apache.commons.wsclient.util.DensityUtil;
import org.apache.commons.wsclient.util.FileUtil;
import org.apache.commons.wsclient.util.ImageMemoryCache;

/**
 * 全局变量
 */
public class LjhooApp extends Application {
    /**
     * Disk image cache limit: 1024*1024*20 = 20,971,520 bytes (20 MiB).
     */
    private static int DISK_IMAGECACHE_SIZE = 1024*1024*20;
    private static Bitmap.CompressFormat DISK_IMAGECACHE_COMPRESS_FORMAT = Bitmap.CompressFormat.PNG;
    private static int DISK_IMAGECACHE_QUALITY = 100;// PNG is lossless so quality is ignored but must be provided
    
    @Override
    public void onCreate() {
        // Taken before super.onCreate so the logged elapsed time covers the whole startup.
        Date start = new Date();
        super.onCreate();
        
        init();
        initVolley();
        DatabaseService.get().check();
        
        //baidu
        ComplexRes.context.map_manager = new BMapManager(this);
        // Starts the map manager with the key from string resources and the listener below, whose
        // callbacks ignore the reported codes.
        ComplexRes.context.map_manager.init(getString(R.string.map_key), generalListener);
        
        //info
        DensityUtil.e(getClass().getName() + ".onCreate耗时：" + (new Date().getTime() - start.getTime()) + "ms");
    }
    
    /**
     * Volley 初始化
     */
    private void initVolley() {
        // Starts the push client; the client id it produces later reaches PushReceiver, which
        // stores it in the local settings.
        PushManager.getInstance().initialize(this);
        
        // 初始化网络请求队列
        RequestManager.init(this);
        // 初始化ImageCacheManager
        // 放在线程里进行
        new Thread() {
            @Override
            public void run() {
                // Runs off the main thread, so image cache users right after startup may run
                // before this finishes.
                createImageCache();
            }
        }.start();
    }
    
    /**
     * Volley 创建缓存
     */
    private void createImageCache() {
        // Asks for a disk-backed cache with the package code path, the 20 MiB limit, PNG format
        // and quality 100.
        ImageCacheManager.getInstance().init(this, getPackageCodePath(), DISK_IMAGECACHE_SIZE,
                DISK_IMAGECACHE_COMPRESS_FORMAT, DISK_IMAGECACHE_QUALITY, ImageCacheManager.CacheType.DISK);
    }
    
    private MKGeneralListener generalListener = new MKGeneralListener() {
        @Override
        public void onGetPermissionState(int iError) {
        }

        @Override
        public void onGetNetworkState(int iError) {
        }
    };
    
    private void init() {
        ComplexRes.string.app_name = R.string.app_name;
        ComplexRes.context.application = this;
        
        ComplexRes.context.memoryCache = new ImageMemoryCache(this);
        
        ComplexRes.context.isLine = getString(R.string.root_url).indexOf(getString(R.string.domain)) != -1;
        
        // The database file lives under the app's context root directory.
        ComplexRes.context.db_path = FileUtil.get().getContextRoot() + "ljhoo.db";
        ComplexRes.context.version = getVersion();
        ComplexRes.context.rootUrl = getString(R.string.root_url);
        // Leading space plus "ljhoo_" plus versionName, e.g. " ljhoo_2.1.0"; if the version lookup
        // fails this becomes " ljhoo_".
        ComplexRes.context.userAgent = " ljhoo_" + getVersion();
        ComplexRes.string.app_name = R.string.app_name;
        
        //子模块
        this.browserRes();
        // Registers the ids the scanner screens need: layouts, message ids, beep sound, viewfinder
        // colours, texts and the card remarks array.
        this.scannerRes();
    }
    
    /**
     * Registers the layout, view ids and download texts used by the in-app browser screen.
     */
    private void browserRes() {
        ComplexRes.layout.browser = R.layout.activity_browser;
        ComplexRes.id.wbBrowser = R.id.wbBrowser;
        ComplexRes.id.tvBrowserTitle = R.id.tvBrowserTitle;
        ComplexRes.id.ivBrowserMenu = R.id.ivBrowserMenu;
        ComplexRes.layout.right_menu_item = R.layout.right_menu_item;
        ComplexRes.id.tvItem = R.id.tvItem;
        ComplexRes.string.confirm_download = R.string.confirm_download;
        ComplexRes.string.download_over_setup = R.string.download_over_setup;
        ComplexRes.string.download_err = R.string.download_err;
        ComplexRes.string.start_download = R.string.start_download;
        ComplexRes.string.download_over = R.string.download_over;
    }
    
    private void scannerRes() {
        ComplexRes.layout.activity_share_scanner = R.layout.activity_share_scanner;
        ComplexRes.id.auto_focus = R.id.auto_focus;
        ComplexRes.id.decode = R.id.decode;
        ComplexRes.id.decode_failed = R.id.decode_failed;
        ComplexRes.id.decode_succeeded = R.id.decode_succeeded;
        ComplexRes.id.launch_product_query = R.id.launch_product_query;
        ComplexRes.id.quit = R.id.quit;
        ComplexRes.id.restart_preview = R.id.restart_preview;
        ComplexRes.id.return_scan_result = R.id.return_scan_result;
        ComplexRes.id.viewfinder_view = R.id.viewfinder_view;
        ComplexRes.id.preview_view = R.id.preview_view;
        ComplexRes.id.tvCloseScanner = R.id.tvCloseScanner;
        ComplexRes.raw.beep = R.raw.beep;
        ComplexRes.color.possible_result_points = R.color.possible_result_points;
        ComplexRes.color.result_view = R.color.result_view;
        ComplexRes.color.viewfinder_mask = R.color.viewfinder_mask;
        ComplexRes.string.scan_text = R.string.scan_text;
        ComplexRes.layout.activity_scanner_card = R.layout.activity_scanner_card;
        ComplexRes.id.lblContent = R.id.lblContent;
        ComplexRes.id.imgPhoto = R.id.imgPhoto;
        ComplexRes.string.confirmSaveCard = R.string.confirmSaveCard;
        ComplexRes.array.cardRemarks = R.array.cardRemarks;
    }
    
    /**
     * Returns the installed versionName, or "" if the package lookup throws.
     */
    private String getVersion() {
        String version = "";
        
        try {
            PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
            version = pi.versionName;
        } catch (Exception e) {}
        
        return version;
    }
}
