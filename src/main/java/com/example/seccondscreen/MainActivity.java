/*
 * Hub screen that, on create, loads the saved user, starts the rear-screen binding and the
 * charging receiver, and builds a column of entries. The entries lead to the other pages, run
 * rear-screen actions and edit rear settings, and a list of recent community posts sits below
 * them. Each setting row registers a load runnable in rearQueries. onResume runs all of them
 * together with the state query. A setter reruns its row's load from its callback, so the row
 * shows the value read back rather than the one typed. The page also imports a picked wallpaper
 * package into a new local theme folder and opens it in the theme detail page.
 */
package com.example.seccondscreen;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/** 启动入口（中枢）：载入登录状态，启动背屏绑定与充电监听，并通往各个页面。 */
public class MainActivity extends Activity {

    /**
     * Request codes for the package picker and the notification permission prompt.
     */
    private static final int PICK_PKG = 301, ASK_NOTIFY = 302;
    private TextView accountBtn, rearState;
    private LinearLayout posts;
    /**
     * Loaders registered by valueRow and toggle, rerun on every resume.
     */
    private final java.util.List<Runnable> rearQueries = new java.util.ArrayList<>();
    /**
     * Held in a field so removeListener receives the same instance addListener got, since two
     * evaluations of a method reference need not be equal.
     */
    private final RearInjector.StateListener stateListener = this::queryRearState;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        UserStore.load(this);
        RearInjector.init(this);
        RearInjector.prebind();
        ChargingReceiver.enable(this);

        ScrollView root = new ScrollView(this);
        root.setBackground(Ui.auroraBg(this));
        LinearLayout col = new LinearLayout(this);
        col.setOrientation(LinearLayout.VERTICAL);
        Ui.pad(col, this, 20, 24, 20, 24);
        root.addView(col);
        col.addView(Ui.text(this, getApplicationInfo().loadLabel(getPackageManager()).toString(), 26, 0xFF14203A, true));
        // The target is chosen at tap time, so the same entry opens the profile once a user is
        // logged in.
        accountBtn = entry(col, "", () -> startActivity(new Intent(this,
                UserStore.isLoggedIn() ? ProfileEditActivity.class : LoginActivity.class)));
        entry(col, "精选主题", () -> startActivity(new Intent(this, FeaturedActivity.class)));
        entry(col, "导入 Wallpaper Engine 壁纸包", () -> startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE).setType("*/*"), PICK_PKG));
        entry(col, "卡片", () -> startActivity(new Intent(this, CardsActivity.class)));
        entry(col, "待办", () -> startActivity(new Intent(this, TodoActivity.class)));
        entry(col, "意见反馈", () -> startActivity(new Intent(this, FeedbackActivity.class)));
        entry(col, "背屏显示主题", () -> RearInjector.show(null, r -> { }));
        entry(col, "背屏隐藏", () -> RearInjector.hide(r -> { }));
        entry(col, "背屏桌面", () -> startService(new Intent(this, BackScreenService.class)
                .setAction(BackScreenService.ACTION_LAUNCHER)));
        entry(col, "背屏控制中心", () -> startService(new Intent(this, BackScreenService.class)
                .setAction(BackScreenService.ACTION_CONTROL)));
        entry(col, "无线调试配对", this::startPairing);
        entry(col, "发帖", () -> startActivity(new Intent(this, PostEditActivity.class)));
        col.addView(Ui.text(this, "背屏设置", 18, 0xFF14203A, true));
        // Tapping the state row queries the state again.
        rearState = entry(col, "背屏状态：…", this::queryRearState);
        valueRow(col, "透明度,X 偏移,Y 偏移,缩放", RearInjector::queryAdjust, (v, cb) -> {
            // The box holds four comma-separated numbers. The first three go to adjust in order,
            // and the fourth is used for both scale arguments, so 0.8,10,-5,1.2 sends 0.8, 10, -5,
            // 1.2, 1.2. A missing field or a bad number throws, which valueRow catches.
            String[] f = v.split(",");
            float sx = Float.parseFloat(f[3].trim());
            RearInjector.adjust(Float.parseFloat(f[0].trim()), Float.parseFloat(f[1].trim()),
                    Float.parseFloat(f[2].trim()), sx, sx, cb);
        });
        // Minutes are parsed as an integer, and 0 is passed through as the never-off value the
        // label names.
        valueRow(col, "自动熄屏（分钟，0 = 不熄屏）", RearInjector::queryAutoOff,
                (v, cb) -> RearInjector.setAutoOff(Integer.parseInt(v.trim()), cb));
        toggle(col, "常亮", RearInjector::queryAlwaysOnEnabled, RearInjector::setAlwaysOnEnabled);
        toggle(col, "通知轮询", RearInjector::queryNotifPollEnabled, RearInjector::setNotifPollEnabled);
        // The swipe setting is addressed by the key swipe on both the query and the set.
        toggle(col, "卡片滑动切换", cb -> RearInjector.queryGestureEnabled("swipe", cb),
                (on, cb) -> RearInjector.setGestureEnabled("swipe", on, cb));
        // After powering off, the callback refreshes the state row.
        entry(col, "立即关闭背屏", () -> RearInjector.powerOffNow(r -> runOnUiThread(this::queryRearState)));
        col.addView(Ui.text(this, "社区最新", 18, 0xFF14203A, true));
        posts = new LinearLayout(this);
        posts.setOrientation(LinearLayout.VERTICAL);
        col.addView(posts);
        setContentView(root);
        Ui.bars(this, root);
        openTodoIfAsked(getIntent());
    }

    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // An intent delivered to the running activity is checked the same way.
        openTodoIfAsked(intent);
    }

    /** A reminder notification opens the launcher with "showTodo": go on to the todo page. */
    private void openTodoIfAsked(Intent intent) {
        if (intent != null && intent.getBooleanExtra("showTodo", false)) {
            startActivity(new Intent(this, TodoActivity.class));
        }
    }

    @Override protected void onResume() {
        super.onResume();
        // Paired with removeListener in onPause, so state updates reach the row only while the
        // page is resumed.
        RearInjector.addListener(stateListener);
        queryRearState();
        // Reloads every setting row so the boxes and toggles show current values each time the
        // page comes back.
        for (Runnable q : rearQueries) q.run();
        accountBtn.setText(UserStore.isLoggedIn() ? "账号：" + UserStore.username : "账号：登录 / 注册");
        // The post list is rebuilt on each resume. On error list is null, and the section is left
        // empty.
        CommunityStore.recent((err, list) -> runOnUiThread(() -> {
            posts.removeAllViews();
            for (int i = 0; list != null && i < list.length(); i++) {
                org.json.JSONObject p = list.optJSONObject(i);
                int id = p.optInt("id");
                // id is captured per post, so each click opens its own post.
                entry(posts, p.optString("title") + " · " + p.optString("username"), () ->
                        startActivity(new Intent(this, PostActivity.class).putExtra("post_id", id)));
            }
        }));
    }

    /** The pairing code is typed into a notification: on Android 13+ the app asks to post it first. */
    private void startPairing() {
        // POST_NOTIFICATIONS is a runtime permission only from API 33, so older versions skip the
        // check.
        if (android.os.Build.VERSION.SDK_INT >= 33 && checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS)
                != android.content.pm.PackageManager.PERMISSION_GRANTED) {
            // The service starts only after onRequestPermissionsResult sees a grant.
            requestPermissions(new String[]{android.Manifest.permission.POST_NOTIFICATIONS}, ASK_NOTIFY);
            return;
        }
        startForegroundService(new Intent(this, AdbPairingService.class));
    }

    @Override public void onRequestPermissionsResult(int req, String[] perms, int[] results) {
        if (req != ASK_NOTIFY) return;
        // A grant calls startPairing again, which now passes the check and starts the service.
        if (results.length > 0 && results[0] == android.content.pm.PackageManager.PERMISSION_GRANTED) startPairing();
        else Ui.toast(this, "没有通知权限，无法输入配对码");
    }

    @Override protected void onPause() {
        super.onPause();
        RearInjector.removeListener(stateListener);
    }

    /** The rear layer's state as queryState reports it (which also brings a knocked-down layer back). */
    private void queryRearState() {
        // Only the reply on shows as on, and anything else, null included, shows as off.
        RearInjector.queryState(r -> runOnUiThread(() -> rearState.setText("背屏状态：" + ("on".equals(r) ? "开" : "关"))));
    }

    private interface Query { void run(RearInjector.Callback cb); }
    private interface Setter<T> { void run(T value, RearInjector.Callback cb); }

    /** A setting typed in: the box shows what its query returns, 设置 sends the box through set. */
    private void valueRow(LinearLayout col, String label, Query query, Setter<String> set) {
        col.addView(Ui.text(this, label, 13, 0xFF4C5F8A));
        LinearLayout row = new LinearLayout(this);
        android.widget.EditText box = new android.widget.EditText(this);
        row.addView(box, new LinearLayout.LayoutParams(0, -2, 1));
        // load fills the box with whatever the query returns, on the UI thread.
        Runnable load = () -> query.run(r -> runOnUiThread(() -> box.setText(r)));
        TextView apply = entry(row, "设置", () -> {
            try {
                // Parsing happens inside set. A RuntimeException from it, such as a
                // NumberFormatException or an index past the split array, becomes a format toast.
                set.run(box.getText().toString(), r -> runOnUiThread(load));
            } catch (RuntimeException e) {
                Ui.toast(this, "格式不对：" + label);
            }
        });
        ((LinearLayout.LayoutParams) apply.getLayoutParams()).width = -2;
        col.addView(row);
        rearQueries.add(load);
    }

    /** An on/off setting: shows what its query returns, a tap sets the other value. */
    private void toggle(LinearLayout col, String label, Query query, Setter<Boolean> set) {
        // A one-element array lets the lambdas share and update the last value read.
        boolean[] on = new boolean[1];
        // Created with a null action, and the listener set just below replaces the one entry
        // installs.
        TextView t = entry(col, label + "：…", null);
        Runnable load = () -> query.run(r -> runOnUiThread(() -> {
            // Only the exact reply true counts as on.
            on[0] = "true".equals(r);
            t.setText(label + "：" + (on[0] ? "开" : "关"));
        }));
        // A tap sends the opposite of the last value read, then reads the value back.
        t.setOnClickListener(v -> set.run(!on[0], r -> runOnUiThread(load)));
        rearQueries.add(load);
    }

    /**
     * Opens a store item's detail page; the list last loaded lets the page swipe. An item that is
     * not in it (the banner after a category filter) goes first, ahead of that list.
     */
    public static void openDetailStatic(Activity from, ThemeStore.Item item) {
        Intent i = new Intent(from, ThemeDetailActivity.class).putExtra("item", item.toJson());
        // Copied, so inserting an item that is not in ThemeStore.lastList leaves lastList
        // unchanged.
        java.util.List<ThemeStore.Item> list = new java.util.ArrayList<>(ThemeStore.lastList);
        int index = -1;
        // When ids repeat, the last match wins.
        for (int k = 0; k < list.size(); k++) if (list.get(k).id == item.id) index = k;
        // For example, lastList [A, B] and a banner item C give [C, A, B] with index 0.
        if (index < 0) { list.add(0, item); index = 0; }
        org.json.JSONArray arr = new org.json.JSONArray();
        for (ThemeStore.Item it : list) arr.put(it.toJson());
        // After the insertion the list always holds at least the item, so items and index are
        // always sent.
        if (arr.length() > 0) i.putExtra("items", arr.toString()).putExtra("index", index);
        from.startActivity(i);
    }

    @Override protected void onActivityResult(int req, int res, Intent data) {
        super.onActivityResult(req, res, data);
        if (req != PICK_PKG || res != RESULT_OK || data == null || data.getData() == null) return;
        try {
            // The picked document is copied to a fixed cache file, replacing any earlier import,
            // because the package helpers take a File.
            java.io.File pkg = new java.io.File(getCacheDir(), "import.pkg");
            try (java.io.InputStream in = getContentResolver().openInputStream(data.getData())) {
                java.nio.file.Files.copy(in, pkg.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            }
            if (!WePkg.isWePkg(pkg)) { Ui.toast(this, "不是 Wallpaper Engine 壁纸包"); return; }
            String video = null, gif = null;
            // Keeps the first .mp4 and the first .gif entry, compared in lower case, and keeps
            // each entry's stored name for extraction.
            for (WePkg.Entry e : WePkg.list(pkg)) {
                String n = e.name.toLowerCase(java.util.Locale.US);
                if (video == null && n.endsWith(".mp4")) video = e.name;
                if (gif == null && n.endsWith(".gif")) gif = e.name;
            }
            if (video == null && gif == null) { Ui.toast(this, "壁纸包里没有视频或动图"); return; }
            // The theme id, which is also the folder name, is we_ followed by the current
            // milliseconds.
            String id = "we_" + System.currentTimeMillis();
            java.io.File dir = new java.io.File(ThemeManager.root(this), id);
            // A video is chosen over a GIF when both exist, and is stored under the fixed name
            // bg.mp4 or bg.gif.
            String bg = video != null ? "bg.mp4" : "bg.gif";
            if (!WePkg.extract(pkg, video != null ? video : gif, new java.io.File(dir, bg))) {
                Ui.toast(this, "解包失败"); return;
            }
            // The theme doc uses the extracted file as an image-type background with one black
            // colour, and borrows the widgets array from ThemeManager.DEFAULT_JSON.
            String json = new org.json.JSONObject().put("id", id).put("name", pkgName(pkg, data.getData()))
                    .put("author", "Wallpaper Engine")
                    .put("bg", new org.json.JSONObject().put("type", "image").put("file", bg)
                            .put("colors", new org.json.JSONArray().put("#FF000000")))
                    .put("widgets", new org.json.JSONObject(ThemeManager.DEFAULT_JSON).getJSONArray("widgets")).toString();
            // theme.json is written beside the background, and the detail page then gets both the
            // doc and the folder path.
            java.nio.file.Files.write(new java.io.File(dir, "theme.json").toPath(), json.getBytes("UTF-8"));
            startActivity(new Intent(this, ThemeDetailActivity.class).putExtra("local_doc", json)
                    .putExtra("local_dir", dir.getAbsolutePath()));
        } catch (Exception e) {
            // Any failure in copying, checking, extracting or writing ends as one toast with the
            // exception message.
            Ui.toast(this, "导入失败：" + e.getMessage());
        }
    }

    /** An imported package's name: its project.json title, else the picked file's name without ".pkg". */
    private String pkgName(java.io.File pkg, android.net.Uri uri) {
        // project.json is extracted to a fixed cache file and read only for its title.
        java.io.File project = new java.io.File(getCacheDir(), "project.json");
        try {
            if (WePkg.extract(pkg, "project.json", project)) {
                String title = new org.json.JSONObject(new String(java.nio.file.Files.readAllBytes(project.toPath()), "UTF-8")).optString("title");
                // An empty or missing title, or any failure reading it, falls through to the file
                // name.
                if (!title.isEmpty()) return title;
            }
        } catch (Exception ignored) {
        }
        // The URI's last path segment is kept when the display-name query fails or returns
        // nothing.
        String name = uri.getLastPathSegment();
        try (android.database.Cursor c = getContentResolver().query(uri, new String[]{android.provider.OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (c != null && c.moveToFirst() && c.getString(0) != null) name = c.getString(0);
        } catch (Exception ignored) {
        }
        // Drops a trailing .pkg regardless of case, so Forest.PKG becomes Forest.
        return name.replaceAll("(?i)\\.pkg$", "");
    }

    /**
     * Full-width tappable row used for navigation entries, setting rows and posts. It returns the
     * view so callers can relabel it or replace its listener.
     */
    private TextView entry(LinearLayout col, String label, Runnable action) {
        TextView t = Ui.text(this, label, 17, 0xFF14203A, true);
        t.setBackground(Ui.ripple(this, Ui.glass(this, 16), 16));
        Ui.pad(t, this, 18, 16, 18, 16);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
        lp.topMargin = Ui.dpI(this, 12);
        // toggle passes a null action here and replaces this listener afterwards.
        t.setOnClickListener(v -> action.run());
        col.addView(t, lp);
        return t;
    }
}
