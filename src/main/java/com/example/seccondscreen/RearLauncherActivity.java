/*
 * Shows a four-column icon grid of the installed launcher activities, leaving out this package's
 * own, and shows it only off the default display. loadApps queries the package manager once in
 * onCreate. The list it returns is shared by the adapter, which draws the cells, and by the click
 * listener, which maps a grid position back to a component string. A click asks RearInjector to
 * launch the chosen component, back asks it to relaunch this activity, and onDestroy switches its
 * activity mode off.
 */
package com.example.seccondscreen;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * 后屏应用启动器（桌面）
 *
 * 运行在副屏 display，全屏沉浸。列出已安装 launcher 应用作为图标网格。
 * 点击图标 → 通过 RearInjector 在后屏启动目标 activity。
 *
 * 设计要点：
 * - 不用复杂动画，纯静态网格
 * - 图标本地加载，不联网
 */
public class RearLauncherActivity extends Activity {

    private static final String TAG = "RearLauncher";
    /**
     * Stays -1 when getDisplay returns null, and -1 is not DEFAULT_DISPLAY (0), so a missing
     * display does not trigger the finish below.
     */
    private int displayId = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Display d = getDisplay();
        displayId = d != null ? d.getDisplayId() : -1;
        if (displayId == Display.DEFAULT_DISPLAY) {
            // 安全：本 Activity 不应在主屏被启动
            finish();
            return;
        }

        // 全屏 + 沉浸
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);

        // The adapter and the click handler share this one final list, so a grid position indexes
        // the same entry in both.
        final List<AppEntry> apps = loadApps();

        GridView grid = new GridView(this);
        grid.setNumColumns(4);
        grid.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
        grid.setHorizontalSpacing(24);
        grid.setVerticalSpacing(24);
        grid.setPadding(48, 72, 48, 72);
        grid.setAdapter(new AppAdapter(apps));
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                AppEntry e = apps.get(position);
                // Builds the "package/class" form; for example, package com.a.b with activity
                // com.a.b.Main gives "com.a.b/com.a.b.Main".
                String comp = e.pkg + "/" + e.activity;
                RearInjector.launchRearActivity(comp);
            }
        });
        setContentView(grid);
        Log.d(TAG, "launcher shown on display " + displayId + ", apps=" + apps.size());
    }

    /**
     * Returns an empty list instead of throwing when the query fails. If an entry fails partway,
     * the entries already added are kept but stay unsorted, because the sort comes after the loop.
     */
    private List<AppEntry> loadApps() {
        List<AppEntry> out = new ArrayList<>();
        try {
            PackageManager pm = getPackageManager();
            Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
            List<ResolveInfo> list = pm.queryIntentActivities(main, 0);
            for (ResolveInfo ri : list) {
                ActivityInfo ai = ri.activityInfo;
                if (ai == null) continue;
                // 跳过自身，避免循环
                if (getPackageName().equals(ai.packageName)) continue;
                // Icons and labels are loaded here in advance, so getView only binds them and does
                // no package-manager work while the grid scrolls.
                Drawable icon = ai.loadIcon(pm);
                CharSequence label = ai.loadLabel(pm);
                out.add(new AppEntry(ai.packageName, ai.name, icon, label.toString()));
            }
            // 按 label 排序（忽略大小写）
            Collections.sort(out, new Comparator<AppEntry>() {
                @Override
                public int compare(AppEntry a, AppEntry b) {
                    // The label is never null here, because a null from loadLabel would already
                    // have thrown at toString().
                    return a.label.compareToIgnoreCase(b.label);
                }
            });
        } catch (Throwable t) {
            Log.w(TAG, "loadApps failed", t);
        }
        return out;
    }

    /**
     * super.onBackPressed is not called, so back never finishes the activity; the relaunch uses
     * the same package/class string form as app clicks.
     */
    @Override
    public void onBackPressed() {
        // 拦截系统 back：不退出，重新在后屏启动本启动器
        RearInjector.launchRearActivity(
                new ComponentName(RearLauncherActivity.this, RearLauncherActivity.class)
                        .flattenToString());
    }

    @Override
    protected void onDestroy() {
        // Also runs after the early finish() in onCreate, so activity mode is switched off even
        // when the launcher was refused on the default display.
        super.onDestroy();
        // Activity 被销毁时主动切回合成模式
        RearInjector.setActivityMode(false);  // 切回合成
        Log.d(TAG, "launcher destroyed, restore compositor");
    }

    /**
     * Holds one launcher activity as read in loadApps: pkg and activity are joined on click, label
     * sets both the sort order and the cell text, and icon fills the cell image.
     */
    static class AppEntry {
        final String pkg;
        final String activity;
        final Drawable icon;
        final String label;
        AppEntry(String pkg, String activity, Drawable icon, String label) {
            this.pkg = pkg;
            this.activity = activity;
            this.icon = icon;
            this.label = label;
        }
    }

    /**
     * Cells are built in code, and getView is overridden, so the resource id 0 passed to super is
     * never inflated.
     */
    class AppAdapter extends ArrayAdapter<AppEntry> {
        AppAdapter(List<AppEntry> data) {
            super(RearLauncherActivity.this, 0, data);
        }
        @Override
        public View getView(int position, View convert, ViewGroup parent) {
            View cell;
            LinearLayout ll;
            // Every cell this adapter returns is a LinearLayout, so its own recycled views always
            // pass this check and get reused.
            if (convert instanceof LinearLayout) {
                cell = convert;
                ll = (LinearLayout) convert;
            } else {
                ll = new LinearLayout(RearLauncherActivity.this);
                cell = ll;
            }
            ll.setOrientation(LinearLayout.VERTICAL);
            ll.setGravity(Gravity.CENTER);
            // The fixed ids 1 and 2 set below let a recycled cell find its existing children, so
            // they are added only once; a fresh LinearLayout returns null for both.
            ImageView iv = ll.findViewById(1);
            TextView tv = ll.findViewById(2);
            if (iv == null) {
                iv = new ImageView(RearLauncherActivity.this);
                iv.setId(1);
                ll.addView(iv);
            }
            if (tv == null) {
                tv = new TextView(RearLauncherActivity.this);
                tv.setId(2);
                tv.setTextSize(12);
                tv.setGravity(Gravity.CENTER);
                ll.addView(tv);
            }
            AppEntry e = getItem(position);
            // When getItem returns null, a recycled cell keeps the icon and label it showed
            // before.
            if (e != null) {
                iv.setImageDrawable(e.icon);
                tv.setText(e.label);
            }
            return cell;
        }
    }
}
