/*
 * Builds a share picker for text: it asks the package manager for every activity that accepts
 * ACTION_SEND with text/plain and moves a fixed set of preferred packages to the front. It keeps
 * at most seven targets and adds a trailing "more" entry. Each entry becomes an inflated item in
 * one of two rows. Tapping a tagged item starts that app's share activity with the title and
 * content extras, while the untagged last item calls showShare. The activity finishes on blank
 * content, on an empty target list, on the back key, or on a touch the dialog layout does not
 * consume.
 */
package org.apache.commons.wsclient.view;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.wsclient.ComplexRes;
import org.apache.commons.wsclient.util.DensityUtil;

public class ShareActivity extends Validate {

    private LinearLayout llLine1, llLine2;
    private View item;
    private String content;
    private String title;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ComplexRes.layout.share);
        // initView must run first, because initData adds items to the row layouts that initView
        // looks up.
        initView();
        initData();
    }

    private void initData() {
        title = getIntent().getStringExtra("title");
        content = getIntent().getStringExtra("content");
        // With nothing to share, the activity closes before any query or inflation.
        if (toolUtil.isBlank(content)) {
            finish();
        } else {
            List<AppInfo> shareAppList = getShareAppList();
            if (shareAppList == null || shareAppList.size() < 1) {
                finish();
            } else {
                // This entry carries only an icon and no package, so it is left untagged below and
                // its click goes to showShare.
                shareAppList.add(new AppInfo(getResources().getDrawable(ComplexRes.drawable.share_more)));
                for (int i = 0; i < shareAppList.size(); i++) {
                    item = View.inflate(ShareActivity.this, ComplexRes.layout.share_item, null);
                    // Each item gets a quarter of the screen width after 16dp is removed, giving
                    // four items per row. For example, a width of 1080 with 16dp converted to 48px
                    // gives (1080 - 48) / 4 = 258px.
                    item.setLayoutParams(new LinearLayout.LayoutParams((ComplexRes.context.win_size[0] - DensityUtil.dip2px(this, 16.0F)) / 4, LinearLayout.LayoutParams.WRAP_CONTENT));
                    item.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Only the last item, the "more" entry, has no tag.
                            if (v.getTag() == null) {
                                showShare(title, content);
                            } else {
                                AppInfo appInfo = (AppInfo) v.getTag();
                                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                                // Setting an explicit component sends the intent straight to the
                                // chosen app's share activity instead of opening a chooser.
                                shareIntent.setComponent(new ComponentName(appInfo.getPackageName(),
                                        appInfo.getLauncherClassName()));// 打开动作，包名，类名
                                shareIntent.setType("text/plain");

                                // set the share subject
                                shareIntent.putExtra(Intent.EXTRA_SUBJECT, title);

                                // set the share text
                                shareIntent.putExtra(Intent.EXTRA_TEXT, content);
                                // NEW_TASK starts the target activity in its own task.
                                shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                                // show the target share activity
                                startActivity(shareIntent);
                            }
                        }
                    });
                    ImageView ivIcon = (ImageView) item.findViewById(ComplexRes.id.ivIcon);
                    TextView tvName = (TextView) item.findViewById(ComplexRes.id.tvName);
                    // Leaving the last entry untagged is what routes its click to showShare.
                    if (i != shareAppList.size() - 1) {
                        item.setTag(shareAppList.get(i));
                    }
                    // Indexes 0 to 3 go in row one and 4 to 6 in row two. Index 7, the "more"
                    // entry after seven apps, gets a fixed image and no name. With fewer apps, the
                    // "more" entry falls into an earlier branch. For example, with three apps it
                    // sits at index 3 in row one with its own icon and a null name.
                    if (i < 4) {
                        ivIcon.setImageDrawable(shareAppList.get(i).getIcon());
                        tvName.setText(shareAppList.get(i).getName());
                        llLine1.addView(item);
                    } else if (i < 7) {
                        ivIcon.setImageDrawable(shareAppList.get(i).getIcon());
                        tvName.setText(shareAppList.get(i).getName());
                        llLine2.addView(item);
                    } else if (i == 7) {
                        ivIcon.setImageResource(ComplexRes.drawable.share_more);
                        llLine2.addView(item);
                    }
                }

            }
        }
    }

    private void initView() {
        // Touches inside the dialog are consumed here, so they never reach onTouchEvent, which
        // would close the activity.
        findView(ComplexRes.id.dialog_layout).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        llLine1 = (LinearLayout) findView(ComplexRes.id.llLine1);
        llLine2 = (LinearLayout) findView(ComplexRes.id.llLine2);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
        }
        // Returning false reports every key, back included, as not handled by this method.
        return false;
    }


    private List<AppInfo> getShareAppList() {
        // 优先排在前面显示的应用包名
        List<String> filterApp = new ArrayList<String>();
        filterApp.add("com.tencent.mm");
        filterApp.add("com.android.mms");
        filterApp.add("com.tencent.mobileqq");
        filterApp.add("com.sina.weibo");
        filterApp.add("com.qzone");
        filterApp.add("com.tencent.WBlog");

        List<AppInfo> list = new ArrayList<AppInfo>();
        PackageManager pm = getPackageManager();
        List<ResolveInfo> resolveList = getShareApps();
        if (resolveList != null) {
            List<ResolveInfo> appList = new ArrayList<ResolveInfo>();
            for (ResolveInfo ri : resolveList) {

                // Collects the resolved activities whose package is in the preferred list.
                if (filterApp.contains(ri.activityInfo.packageName)) {
                    appList.add(ri);
                }
            }
            // Removing the preferred entries and reinserting them at index 0 moves them to the
            // front. They keep the resolver's order among themselves, not the order of filterApp.
            resolveList.removeAll(appList);
            resolveList.addAll(0, appList);
            // Caps the list at seven apps, so ten resolved activities yield seven entries and
            // leave room for the "more" entry.
            for (int j = 0; j < (resolveList.size() > 7 ? 7 : resolveList.size()); j++) {
                AppInfo appInfo = new AppInfo();
                appInfo.setPackageName(resolveList.get(j).activityInfo.packageName);
                appInfo.setLauncherClassName(resolveList.get(j).activityInfo.name);
                // The name is null when the package lookup fails.
                appInfo.setName(getAppName(resolveList.get(j).activityInfo.packageName));
                appInfo.setIcon(resolveList.get(j).loadIcon(pm));
                list.add(appInfo);
            }
            return list;
        } else {
            return null;
        }
    }

    /**
     * 可以用来分享数据的应用
     */
    private List<ResolveInfo> getShareApps() {
        Intent intent = new Intent(Intent.ACTION_SEND, null);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setType("text/plain");
        // Flag 0 asks for all matching activities without extra resolution data.
        return getPackageManager().queryIntentActivities(intent, 0);
    }

    /**
     * 获取应用名称
     */
    public String getAppName(String packageName) {
        String label = null;
        try {
            // A NameNotFoundException is swallowed, so the method then returns null.
            ApplicationInfo applicationInfo = getPackageManager().getApplicationInfo(packageName, 0);
            label = applicationInfo.loadLabel(getPackageManager()).toString();
        } catch (PackageManager.NameNotFoundException e) {
        }

        return label;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Any touch that reaches the activity itself, outside the consuming dialog layout,
        // dismisses the picker.
        finish();
        return super.onTouchEvent(event);
    }

    /**
     * Holds what one share target needs: a label and icon for display, and a package and activity
     * class name for the explicit intent.
     */
    public static class AppInfo {

        private String name;
        /**
         * 应用程序包名
         */
        private String packageName;
        /**
         * 分享Activity的类名
         */
        private String launcherClassName;
        /**
         * 应用程序图标
         */
        private Drawable icon;

        public AppInfo() {
        }

        public AppInfo(String packageName) {
            this.packageName = packageName;
        }

        /**
         * Used for the "more" entry, which has an icon but no package or class name.
         */
        public AppInfo(Drawable icon) {
            this.icon = icon;
        }

        public String getPackageName() {
            return packageName;
        }

        public void setPackageName(String packageName) {
            this.packageName = packageName;
        }

        public Drawable getIcon() {
            return icon;
        }

        public void setIcon(Drawable icon) {
            this.icon = icon;
        }

        public String getLauncherClassName() {
            return launcherClassName;
        }

        public void setLauncherClassName(String launcherClassName) {
            this.launcherClassName = launcherClassName;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }
    }

}
