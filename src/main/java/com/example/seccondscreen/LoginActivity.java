/*
 * Shows one form that switches between login and register. setMode rebuilds the input rows and
 * relabels the screen. submit validates the fields and posts them to the auth endpoint on a
 * background thread. On success it saves the returned token and user through UserStore and closes
 * with RESULT_OK, and on failure it shows the error in a banner. emailEt is null in login mode.
 */
package com.example.seccondscreen;

import android.app.Activity;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONObject;

/** 登录 / 注册（themes.example 账号），成功后 UserStore.save 并返回。 */
public class LoginActivity extends Activity {

    /**
     * Also read on the background thread in submit, where it picks the request and the success
     * text.
     */
    private boolean registerMode;
    private EditText nameEt, emailEt, passEt;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView(R.layout.activity_login);
        findViewById(R.id.backBtn).setOnClickListener(v -> finish());
        findViewById(R.id.segLogin).setOnClickListener(v -> setMode(false));
        findViewById(R.id.segRegister).setOnClickListener(v -> setMode(true));
        findViewById(R.id.submitBtn).setOnClickListener(v -> submit());
        ((TextView) findViewById(R.id.footer)).setText("登录即表示同意用户协议");
        // Starting in login mode also builds the initial inputs.
        setMode(false);
    }

    private void setMode(boolean register) {
        registerMode = register;
        findViewById(R.id.segLogin).setBackgroundResource(register ? 0 : R.drawable.yq_seg_selected);
        findViewById(R.id.segRegister).setBackgroundResource(register ? R.drawable.yq_seg_selected : 0);
        ((TextView) findViewById(R.id.titleBig)).setText(register ? "创建账号" : "欢迎回来");
        ((TextView) findViewById(R.id.subtitle)).setText(register ? "注册后即可发布主题和评论" : "登录以同步你的主题与反馈");
        ((TextView) findViewById(R.id.submitBtn)).setText(register ? "注册" : "登录");
        // A mode change hides any banner left from the previous attempt.
        findViewById(R.id.bannerWrap).setVisibility(View.GONE);
        LinearLayout form = findViewById(R.id.formContainer);
        // The rows are rebuilt, so text typed before switching modes is dropped.
        form.removeAllViews();
        nameEt = addInput(form, register ? "用户名（2-16 位）" : "用户名或邮箱", InputType.TYPE_CLASS_TEXT);
        emailEt = register ? addInput(form, "邮箱", InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS | InputType.TYPE_CLASS_TEXT) : null;
        passEt = addInput(form, "密码（至少 6 位）", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
    }

    /** One input row; a password row's action button shows or hides the password. */
    private EditText addInput(LinearLayout form, String hint, int type) {
        View row = LayoutInflater.from(this).inflate(R.layout.item_login_input, form, false);
        EditText et = row.findViewById(R.id.inputField);
        et.setHint(hint);
        et.setInputType(type);
        // Focus changes the row's background, not the field's.
        et.setOnFocusChangeListener((v, f) -> row.setBackgroundResource(f ? R.drawable.yq_input_focused : R.drawable.yq_input_bg));
        TextView action = row.findViewById(R.id.inputAction);
        // Rows whose type has the password bit get the show/hide action, and on other rows it is
        // hidden.
        boolean pw = (type & InputType.TYPE_TEXT_VARIATION_PASSWORD) != 0;
        action.setVisibility(pw ? View.VISIBLE : View.GONE);
        action.setText("显示");
        action.setOnClickListener(v -> {
            // Masking the variation tells the hidden state apart from the visible-password
            // variation, which shares the password bit.
            boolean hidden = (et.getInputType() & InputType.TYPE_MASK_VARIATION) == InputType.TYPE_TEXT_VARIATION_PASSWORD;
            // Setting the input type flips between the hidden and visible variations, and the
            // label then names the next action.
            et.setInputType(InputType.TYPE_CLASS_TEXT | (hidden ? InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD : InputType.TYPE_TEXT_VARIATION_PASSWORD));
            action.setText(hidden ? "隐藏" : "显示");
        });
        form.addView(row);
        return et;
    }

    private void banner(boolean ok, String msg) {
        View wrap = findViewById(R.id.bannerWrap);
        wrap.setBackgroundResource(ok ? R.drawable.yq_banner_ok : R.drawable.yq_banner_err);
        ((TextView) findViewById(R.id.bannerText)).setText(msg);
        wrap.setVisibility(View.VISIBLE);
    }

    private void submit() {
        String name = nameEt.getText().toString().trim();
        // In login mode there is no email field, so email stays empty and is not sent.
        String email = emailEt == null ? "" : emailEt.getText().toString().trim();
        // The password is not trimmed, so leading and trailing spaces count.
        String pass = passEt.getText().toString();
        // Register needs all three fields, while login needs only the name and password.
        if (name.isEmpty() || pass.isEmpty() || (registerMode && email.isEmpty())) {
            banner(false, "请填写完整"); return;
        }
        View btn = findViewById(R.id.submitBtn);
        // The button stays disabled until a failure re-enables it, which blocks a second request
        // while one is running.
        btn.setEnabled(false);
        new Thread(() -> {
            try {
                String body = registerMode
                        ? ThemeStore.httpPostForm("https://themes.example/api/auth.php", "action", "register",
                                "username", name, "email", email, "password", pass)
                        : ThemeStore.httpPostForm("https://themes.example/api/auth.php", "action", "login",
                                "account", name, "password", pass);
                JSONObject j = new JSONObject(body);
                // A reply without ok=true is thrown as an exception, so it takes the same banner
                // path as a network failure.
                if (!j.optBoolean("ok")) throw new Exception(j.optString("error", "登录失败"));
                // getJSONObject and getString throw when user or token is missing, which also ends
                // in the error banner.
                JSONObject u = j.getJSONObject("user");
                UserStore.save(this, j.getString("token"), u.optString("username"), u.optString("email"),
                        u.optString("avatar", null), u.optBoolean("is_admin"),
                        u.optBoolean("is_vip"), u.optInt("id"), u.optString("user_code", null));
                runOnUiThread(() -> {
                    banner(true, registerMode ? "注册成功" : "登录成功");
                    setResult(RESULT_OK);
                    finish();
                });
            } catch (Throwable t) {
                // A null message shows as the text null.
                final String m = String.valueOf(t.getMessage());
                runOnUiThread(() -> { banner(false, m); btn.setEnabled(true); });
            }
        }, "auth").start();
    }
}
