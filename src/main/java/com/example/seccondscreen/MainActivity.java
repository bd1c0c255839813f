package com.example.seccondscreen;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/** 启动入口（中枢）：载入登录状态，启动背屏绑定与充电监听，并通往各个页面。 */
public class MainActivity extends Activity {

    private TextView accountBtn;
    private LinearLayout posts;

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
        accountBtn = entry(col, "", () -> startActivity(new Intent(this,
                UserStore.isLoggedIn() ? ProfileEditActivity.class : LoginActivity.class)));
        entry(col, "待办", () -> startActivity(new Intent(this, TodoActivity.class)));
        entry(col, "意见反馈", () -> startActivity(new Intent(this, FeedbackActivity.class)));
        entry(col, "背屏显示主题", () -> RearInjector.show(null, r -> { }));
        entry(col, "背屏隐藏", () -> RearInjector.hide(r -> { }));
        entry(col, "背屏桌面", () -> startService(new Intent(this, BackScreenService.class)
                .setAction(BackScreenService.ACTION_LAUNCHER)));
        entry(col, "背屏控制中心", () -> startService(new Intent(this, BackScreenService.class)
                .setAction(BackScreenService.ACTION_CONTROL)));
        entry(col, "无线调试配对", () -> startForegroundService(new Intent(this, AdbPairingService.class)));
        entry(col, "发帖", () -> startActivity(new Intent(this, PostEditActivity.class)));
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
        accountBtn.setText(UserStore.isLoggedIn() ? "账号：" + UserStore.username : "账号：登录 / 注册");
        CommunityStore.recent((err, list) -> runOnUiThread(() -> {
            posts.removeAllViews();
            for (int i = 0; list != null && i < list.length(); i++) {
                org.json.JSONObject p = list.optJSONObject(i);
                int id = p.optInt("id");
                entry(posts, p.optString("title") + " · " + p.optString("username"), () ->
                        startActivity(new Intent(this, PostActivity.class).putExtra("post_id", id)));
            }
        }));
    }

    private TextView entry(LinearLayout col, String label, Runnable action) {
        TextView t = Ui.text(this, label, 17, 0xFF14203A, true);
        t.setBackground(Ui.ripple(this, Ui.glass(this, 16), 16));
        Ui.pad(t, this, 18, 16, 18, 16);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
        lp.topMargin = Ui.dpI(this, 12);
        t.setOnClickListener(v -> action.run());
        col.addView(t, lp);
        return t;
    }
}
