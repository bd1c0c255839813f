/*
 * Builds the account profile screen entirely in code for a logged-in user: an avatar card, a
 * username and email form, a password form and a logout row. Shared state lives in the static
 * fields of UserStore. onCreate fills the views from it, then refreshMe fetches the current
 * profile on a background thread, saves it back into UserStore and updates the views. Picking an
 * avatar goes through the system chooser; onActivityResult shrinks the image and encodes it as
 * JPEG, and uploadAvatar posts it. Each network call runs on its own thread and hands view changes
 * back through runOnUiThread.
 */
package com.example.seccondscreen;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.json.JSONObject;

/**
 * 个人资料编辑页（磨砂玻璃风格）
 *
 * 布局：
 *  1) 顶部：← + 大标题「账号资料」
 *  2) 头像卡：居中圆形头像（96dp）+ 提示文字，点击上传
 *  3) 资料卡：用户名 + 邮箱 + 保存按钮
 *  4) 修改密码卡：当前密码 + 新密码 + 确认 + 按钮
 *  5) 底部：退出登录（红色）
 */
public class ProfileEditActivity extends Activity {

    /**
     * Request code passed to startActivityForResult and checked in onActivityResult, so results
     * from any other request are ignored.
     */
    private static final int PICK_AVATAR = 100;

    /**
     * The avatar frame stacks two children, the initial letter and the image. showAvatar shows the
     * image and hides the letter once a bitmap loads.
     */
    private FrameLayout avatarWrap;
    private TextView    avatarInitial;
    private ImageView   avatarIv;

    private EditText nameEt, emailEt;
    private TextView saveBtn;
    /**
     * Starts empty and is filled only by refreshMe, with the published theme count and an admin
     * marker.
     */
    private TextView statTv;

    private EditText oldPwEt, newPwEt, confirmPwEt;
    private TextView pwBtn;

    @Override protected void onCreate(Bundle s) {
        super.onCreate(s);
        // With no login the activity closes before any view or field is created.
        if (!UserStore.isLoggedIn()) { finish(); return; }

        ScrollView sv = new ScrollView(this);
        // Fill-viewport stretches the root to at least screen height, so the weighted spacer at
        // the end can take up leftover space on short content.
        sv.setFillViewport(true);
        sv.setBackground(Ui.auroraBg(this));

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        Ui.pad(root, this, 24, 20, 24, 24);
        // ScrollView is a FrameLayout, so its child takes FrameLayout params. Wrap-content height
        // lets the column grow past the screen and scroll.
        sv.addView(root, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT));
        setContentView(sv);
        Ui.bars(this, sv);

        // 1) 顶部 + 返回
        LinearLayout back = new LinearLayout(this);
        back.setOrientation(LinearLayout.HORIZONTAL);
        back.setGravity(Gravity.CENTER_VERTICAL);

        LinearLayout backBtn = new LinearLayout(this);
        backBtn.setGravity(Gravity.CENTER);
        backBtn.setBackground(Ui.ripple(this, Ui.glass(this, 14), 14));
        backBtn.setLayoutParams(new LinearLayout.LayoutParams(Ui.dpI(this, 42), Ui.dpI(this, 42)));
        backBtn.addView(new IconView(this, 4, 0xFF14203A, 22));
        backBtn.setOnClickListener(v -> finish());
        back.addView(backBtn);

        TextView title = Ui.text(this, "账号资料", 24f, 0xFF14203A, true);
        title.setPadding(Ui.dpI(this, 14), 0, 0, 0);
        back.addView(title);
        root.addView(back);

        // 2) 头像卡
        LinearLayout avatarCard = new LinearLayout(this);
        avatarCard.setOrientation(LinearLayout.VERTICAL);
        avatarCard.setGravity(Gravity.CENTER_HORIZONTAL);
        avatarCard.setBackground(Ui.ripple(this, Ui.glass(this, 16), 16));
        Ui.pad(avatarCard, this, 18, 20, 18, 18);
        LinearLayout.LayoutParams acp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        acp.topMargin = Ui.dpI(this, 18);
        avatarCard.setLayoutParams(acp);
        // The whole card is the tap target for changing the avatar, not just the circle.
        avatarCard.setOnClickListener(v -> pickAvatar());

        avatarWrap = new FrameLayout(this);
        GradientDrawable ad = Ui.linear(0xFF2E8BFF, 0xFF16C79A);
        ad.setShape(GradientDrawable.OVAL);
        avatarWrap.setBackground(ad);
        avatarWrap.setLayoutParams(new LinearLayout.LayoutParams(
                Ui.dpI(this, 96), Ui.dpI(this, 96)));
        // The letter is shown by default and stays visible whenever no avatar bitmap loads.
        avatarInitial = Ui.center(Ui.text(this, initial(), 40f, 0xFFFFFFFF, true));
        avatarWrap.addView(avatarInitial, new FrameLayout.LayoutParams(-1, -1));

        avatarIv = new ImageView(this);
        GradientDrawable cover = new GradientDrawable();
        cover.setShape(GradientDrawable.OVAL);
        cover.setColor(0xFFF1F5F9);
        avatarIv.setBackground(cover);
        // Clipping to the outline of the oval background crops the center-cropped bitmap into a
        // circle.
        avatarIv.setClipToOutline(true);
        avatarIv.setScaleType(ImageView.ScaleType.CENTER_CROP);
        avatarIv.setVisibility(View.GONE);
        // The image does not consume taps, so a tap on it reaches the card's listener.
        avatarIv.setClickable(false);
        // Added after the letter, so when visible it is drawn over it.
        avatarWrap.addView(avatarIv, new FrameLayout.LayoutParams(-1, -1));
        avatarCard.addView(avatarWrap);

        TextView hint = Ui.text(this, "点击更换头像 · JPG / PNG / WebP ≤ 2MB", 13f, 0xFF8593B5);
        hint.setPadding(0, Ui.dpI(this, 10), 0, 0);
        avatarCard.addView(hint);
        root.addView(avatarCard);
        // Runs after both avatar children exist, because its callback touches them.
        showAvatar();

        // 3) 基本资料卡
        LinearLayout basicCard = glassCard();
        root.addView(basicCard);
        basicCard.addView(fieldLabel("用户名", 0));
        nameEt = input("设置用户名（2-16 位）", InputType.TYPE_CLASS_TEXT);
        // A null username becomes an empty field. refreshMe may overwrite both fields later.
        nameEt.setText(UserStore.username == null ? "" : UserStore.username);
        basicCard.addView(nameEt);
        basicCard.addView(fieldLabel("邮箱", 14));
        emailEt = input("邮箱", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        emailEt.setText(UserStore.email);
        basicCard.addView(emailEt);

        saveBtn = accentBtn("保存资料");
        saveBtn.setOnClickListener(v -> saveProfile());
        basicCard.addView(saveBtn);

        statTv = Ui.text(this, "", 13f, 0xFF8593B5);
        statTv.setPadding(0, Ui.dpI(this, 12), 0, 0);
        basicCard.addView(statTv);
        // Must run after statTv is assigned: its UI callback writes statTv without a null check.
        refreshMe();

        // 4) 修改密码卡
        LinearLayout pwCard = glassCard();
        root.addView(pwCard);
        pwCard.addView(fieldLabel("修改密码", 0));
        oldPwEt = input("当前密码", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        // The transformation masks typed characters. Each of the three password fields sets it.
        oldPwEt.setTransformationMethod(PasswordTransformationMethod.getInstance());
        pwCard.addView(oldPwEt);
        newPwEt = input("新密码（至少 6 位）", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        newPwEt.setTransformationMethod(PasswordTransformationMethod.getInstance());
        pwCard.addView(newPwEt);
        confirmPwEt = input("确认新密码", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        confirmPwEt.setTransformationMethod(PasswordTransformationMethod.getInstance());
        pwCard.addView(confirmPwEt);

        pwBtn = accentBtn("修改密码");
        pwBtn.setOnClickListener(v -> changePassword());
        pwCard.addView(pwBtn);

        // 5) 退出登录
        LinearLayout logout = new LinearLayout(this);
        logout.setOrientation(LinearLayout.HORIZONTAL);
        logout.setGravity(Gravity.CENTER_VERTICAL);
        logout.setBackground(Ui.ripple(this, Ui.glass(this, 16), 16));
        Ui.pad(logout, this, 18, 16, 18, 16);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.topMargin = Ui.dpI(this, 14);
        logout.setLayoutParams(lp);
        logout.setOnClickListener(v -> confirmLogout());
        TextView out = Ui.text(this, "退出登录", 17f, 0xFFE5484D);
        out.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        logout.addView(out);
        logout.addView(new IconView(this, 5, 0xFF8593B5, 20));
        root.addView(logout);

        // 底部撑
        View spacer = new View(this);
        // Weight 1 with zero height makes this view absorb the space that fill-viewport adds.
        spacer.setLayoutParams(new LinearLayout.LayoutParams(0, 0, 1));
        root.addView(spacer);
    }

    // ── UI helpers ──

    private LinearLayout glassCard() {
        // Vertical card with a 14dp top margin. Callers add it to root and then add their rows to
        // it.
        LinearLayout c = new LinearLayout(this);
        c.setOrientation(LinearLayout.VERTICAL);
        c.setBackground(Ui.glass(this, 16));
        Ui.pad(c, this, 20, 16, 20, 18);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.topMargin = Ui.dpI(this, 14);
        c.setLayoutParams(lp);
        return c;
    }

    /**
     * top is extra padding in dp above the label. The first label in a card passes 0, later ones
     * 14 to separate groups.
     */
    private TextView fieldLabel(String s, int top) {
        TextView t = Ui.text(this, s, 13f, 0xFF4C5F8A);
        t.setPadding(0, Ui.dpI(this, top), 0, Ui.dpI(this, 6));
        return t;
    }

    private EditText input(String hint, int type) {
        EditText e = new EditText(this);
        e.setHint(hint);
        e.setHintTextColor(0xFF8593B5);
        e.setTextColor(0xFF14203A);
        e.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        e.setInputType(type);
        e.setBackground(Ui.glass(this, 14));
        e.setPadding(Ui.dpI(this, 16), Ui.dpI(this, 13),
                Ui.dpI(this, 16), Ui.dpI(this, 13));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, Ui.dpI(this, 50));
        lp.topMargin = Ui.dpI(this, 8);
        e.setLayoutParams(lp);
        return e;
    }

    private TextView accentBtn(String s) {
        TextView b = Ui.center(Ui.text(this, s, 16f, 0xFFFFFFFF, true));
        b.setBackground(Ui.ripple(this,
                Ui.roundedLinear(this, 0xFF2E8BFF, 0xFF0066D6, 14), 14));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, Ui.dpI(this, 48));
        lp.topMargin = Ui.dpI(this, 14);
        b.setLayoutParams(lp);
        return b;
    }

    /**
     * Returns the uppercased first character of the stored username, for example "alice" gives
     * "A", or "?" when the name is null or empty.
     */
    private String initial() {
        String u = UserStore.username;
        return (u == null || u.isEmpty()) ? "?" : u.substring(0, 1).toUpperCase();
    }

    private void toast(String s) { Ui.toast(this, s); }

    // ── 头像 ──

    private void showAvatar() {
        String av = UserStore.avatar;
        if (av == null || av.isEmpty()) return;
        ThemeStore.cover(this, av, bmp -> runOnUiThread(() -> {
            if (bmp != null) {
                avatarIv.setImageBitmap(bmp);
                avatarIv.setVisibility(View.VISIBLE);
                avatarInitial.setVisibility(View.GONE);
            }
        }));
    }

    /**
     * GET_CONTENT with an image type and the openable category asks for content that can be read
     * as a stream, which onActivityResult needs for openInputStream.
     */
    private void pickAvatar() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        startActivityForResult(Intent.createChooser(intent, "选择头像图片"), PICK_AVATAR);
    }

    @Override protected void onActivityResult(int req, int res, Intent data) {
        super.onActivityResult(req, res, data);
        // Ignores other request codes, a cancelled pick and a result with no content URI.
        if (req != PICK_AVATAR || res != RESULT_OK || data == null || data.getData() == null) return;
        try {
            Bitmap bmp;
            // The stream is closed right after decoding. decodeStream gives null when the data is
            // not a decodable image.
            try (InputStream is = getContentResolver().openInputStream(data.getData())) { bmp = BitmapFactory.decodeStream(is); }
            if (bmp == null) { toast("图片读取失败"); return; }

            // 压缩到 ≤ 512px
            int max = 512;
            int w = bmp.getWidth(), h = bmp.getHeight();
            // The scale is capped at 1 so images are only shrunk, never enlarged. For example,
            // 2048x1024 gives 0.25, so 512x256; 300x200 gives min(1.71, 1) = 1, so the size is
            // unchanged.
            float scale = Math.min((float) max / Math.max(w, h), 1f);
            // The floor of 1 keeps extreme shapes valid. For example, 5000x4 scales the height to
            // 0.41, which rounds to 0 and becomes 1.
            int nw = Math.max(1, Math.round(w * scale));
            int nh = Math.max(1, Math.round(h * scale));
            Bitmap scaled = Bitmap.createScaledBitmap(bmp, nw, nh, true);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            scaled.compress(Bitmap.CompressFormat.JPEG, 85, baos);
            uploadAvatar(baos.toByteArray());
        } catch (Throwable t) {
            toast("图片读取失败");
        }
    }

    /**
     * Shows a toast, then posts the JPEG as a multipart file along with action and token fields on
     * a separate thread.
     */
    private void uploadAvatar(byte[] jpeg) {
        toast("正在上传头像…");
        new Thread(() -> {
            try {
                String body = ThemeStore.httpPostMultipart(
                        "https://themes.example/api/auth.php", "avatar", "avatar.jpg", "image/jpeg", jpeg,
                        "action", "upload_avatar", "token", UserStore.token);
                JSONObject j = new JSONObject(body);
                // ok false becomes an exception carrying the server's error text, which the catch
                // below shows as a toast.
                if (!j.optBoolean("ok")) throw new Exception(j.optString("error", "上传失败"));
                JSONObject u = j.getJSONObject("user");
                // Keeps the local token and username and takes the other fields from the reply.
                // The id falls back from "id" to "user_id" to the stored id; a missing avatar key
                // gives null.
                UserStore.save(this, UserStore.token, UserStore.username,
                        u.optString("email"), u.optString("avatar", null),
                        u.optBoolean("is_admin"), u.optBoolean("is_vip", UserStore.isVip),
                        u.optInt("id", u.optInt("user_id", UserStore.userId)),
                        u.optString("user_code", UserStore.userCode));
                // Reloads the picture from the avatar value just saved.
                runOnUiThread(() -> { toast("头像已更新"); showAvatar(); });
            } catch (Throwable t) {
                // String.valueOf turns a null exception message into the text "null" rather than
                // failing.
                final String m = String.valueOf(t.getMessage());
                runOnUiThread(() -> toast(m));
            }
        }, "avatar-upload").start();
    }

    // ── 资料 ──

    private void refreshMe() {
        new Thread(() -> {
            try {
                String body = ThemeStore.httpPostForm("https://themes.example/api/auth.php", "action", "me",
                        "token", UserStore.token);
                JSONObject j = new JSONObject(body);
                if (!j.optBoolean("ok")) return;
                JSONObject u = j.getJSONObject("user");
                // Saved with the same field mapping as the avatar upload, but the username stays
                // the local value instead of coming from the reply.
                UserStore.save(this, UserStore.token, UserStore.username,
                        u.optString("email"), u.optString("avatar", null),
                        u.optBoolean("is_admin"), u.optBoolean("is_vip", UserStore.isVip),
                        u.optInt("id", u.optInt("user_id", UserStore.userId)),
                        u.optString("user_code", UserStore.userCode));
                // optInt gives 0 when the server sends no theme count.
                final int themes = j.optInt("themes");
                runOnUiThread(() -> {
                    showAvatar();
                    if (emailEt != null) emailEt.setText(UserStore.email);
                    if (nameEt != null) nameEt.setText(UserStore.username);
                    statTv.setText("已发布 " + themes + " 个主题" + (UserStore.isAdmin ? " · 管理员" : ""));
                });
            } catch (Throwable t) {
                // ignore
            }
        }, "profile-me").start();
    }

    /**
     * Validates first. The username length counts chars after trimming: "a" is rejected, "ab"
     * passes, 17 chars are rejected.
     */
    private void saveProfile() {
        String username = nameEt.getText().toString().trim();
        String email    = emailEt.getText().toString().trim();
        if (username.isEmpty() || username.length() < 2 || username.length() > 16) {
            toast("用户名须为 2-16 位"); return;
        }
        if (email.isEmpty() || !android.util.Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            toast("邮箱格式不正确"); return;
        }
        // 乐观本地更新（服务器拒绝时改回）
        final String oldName = UserStore.username, oldEmail = UserStore.email;
        UserStore.username = username;
        UserStore.email = email;
        // Persisted before the request is sent, so other screens see the new values immediately.
        UserStore.save(this, UserStore.token, username, email,
                UserStore.avatar, UserStore.isAdmin, UserStore.isVip,
                UserStore.userId, UserStore.userCode);
        // Resets the avatar to the new initial, then showAvatar swaps the image back in if one is
        // stored.
        runOnUiThread(() -> {
            avatarInitial.setText(initial());
            avatarInitial.setVisibility(View.VISIBLE);
            avatarIv.setVisibility(View.GONE);
            showAvatar();
        });

        // Disabled until the request ends, so a second tap cannot start a parallel save. Every
        // branch below re-enables it.
        saveBtn.setEnabled(false);
        saveBtn.setText("保存中…");
        new Thread(() -> {
            try {
                String body = ThemeStore.httpPostForm("https://themes.example/api/auth.php", "action", "update_profile",
                        "token", UserStore.token, "username", username, "email", email);
                android.util.Log.d("ProfileEdit", "update_profile raw: " + body);
                JSONObject j = new JSONObject(body);
                // The server refused: the old name and email are restored in memory and storage,
                // and the initial is recomputed.
                if (!j.optBoolean("ok")) {
                    String errMsg = j.optString("error", j.optString("msg", ""));
                    runOnUiThread(() -> {
                        UserStore.username = oldName;
                        UserStore.email = oldEmail;
                        UserStore.save(this, UserStore.token, oldName, oldEmail,
                                UserStore.avatar, UserStore.isAdmin, UserStore.isVip,
                                UserStore.userId, UserStore.userCode);
                        avatarInitial.setText(initial());
                    });
                    // The error text picks the toast. If it contains "username" in any case, or
                    // the Chinese word for username, it is a username rejection; for example
                    // "Username taken" matches. Anything else is reported as an email failure.
                    if (errMsg.toLowerCase().contains("username") || errMsg.toLowerCase().contains("用户名")) {
                        runOnUiThread(() -> {
                            toast("用户名修改被服务器拒绝：" + errMsg);
                            saveBtn.setEnabled(true);
                            saveBtn.setText("保存资料");
                        });
                    } else {
                        runOnUiThread(() -> {
                            toast("邮箱保存失败：" + errMsg);
                            saveBtn.setEnabled(true);
                            saveBtn.setText("保存资料");
                        });
                    }
                    return;
                }
                runOnUiThread(() -> {
                    toast("资料已保存");
                    saveBtn.setEnabled(true);
                    saveBtn.setText("保存资料");
                    // RESULT_OK tells the caller the profile changed once this screen finishes.
                    setResult(RESULT_OK);
                });
            } catch (Throwable e) {
                android.util.Log.e("ProfileEdit", "saveProfile fail", e);
                // 网络失败时本地已经更新
                runOnUiThread(() -> {
                    toast("网络错误，但本地已更新");
                    saveBtn.setEnabled(true);
                    saveBtn.setText("保存资料");
                });
            }
        }, "profile-save").start();
    }

    /**
     * Passwords are not trimmed. Lengths 6 to 64 are accepted, so 5 is rejected and 64 passes.
     */
    private void changePassword() {
        String cur = oldPwEt.getText().toString();
        String np  = newPwEt.getText().toString();
        String np2 = confirmPwEt.getText().toString();
        if (cur.isEmpty() || np.isEmpty()) { toast("请填写完整密码"); return; }
        if (np.length() < 6 || np.length() > 64) { toast("新密码须为 6-64 位"); return; }
        // Compared only after the length check, so a short password is reported as too short
        // before any mismatch is.
        if (!np.equals(np2)) { toast("两次输入的新密码不一致"); return; }

        pwBtn.setEnabled(false);
        pwBtn.setText("提交中…");
        new Thread(() -> {
            try {
                String body = ThemeStore.httpPostForm("https://themes.example/api/auth.php", "action", "change_password",
                        "token", UserStore.token, "old_password", cur, "new_password", np);
                JSONObject j = new JSONObject(body);
                // A refusal is turned into an exception whose message is the server error, or a
                // default message.
                if (!j.optBoolean("ok")) throw new Exception(j.optString("error", "修改失败"));
                runOnUiThread(() -> {
                    toast("密码修改成功");
                    pwBtn.setEnabled(true);
                    pwBtn.setText("修改密码");
                    // All three fields are cleared only after success; on failure the typed values
                    // stay for correction.
                    oldPwEt.setText(""); newPwEt.setText(""); confirmPwEt.setText("");
                });
            } catch (Throwable t) {
                final String m = String.valueOf(t.getMessage());
                runOnUiThread(() -> { toast(m); pwBtn.setEnabled(true); pwBtn.setText("修改密码"); });
            }
        }, "profile-pw").start();
    }

    /**
     * Asks for confirmation before logging out. Cancel just closes the dialog.
     */
    private void confirmLogout() {
        new AlertDialog.Builder(this)
                .setTitle("退出登录")
                .setMessage("确定退出 themes.example 账号？")
                .setPositiveButton("退出", (d, w) -> {
                    // The token is copied before UserStore.clear runs, so the logout request uses
                    // the value held at that moment.
                    String tok = UserStore.token;
                    UserStore.clear(this);
                    setResult(RESULT_OK);
                    // The screen closes at once. The server logout runs afterwards in the
                    // background, and its result and any error are ignored.
                    finish();
                    new Thread(() -> {
                        try { ThemeStore.httpPostForm("https://themes.example/api/auth.php", "action", "logout",
                                "token", tok == null ? "" : tok); } catch (Throwable ignored) {}
                    }, "auth-logout").start();
                })
                .setNegativeButton("取消", null)
                .show();
    }
}
