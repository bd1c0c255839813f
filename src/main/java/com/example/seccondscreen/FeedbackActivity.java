/*
 * Builds a two-tab feedback screen: a form that sends a category, title, description, contact and
 * optional screenshot, and, for logged-in users only, a list of their earlier feedback that can be
 * marked resolved. Each network call runs on its own thread. The JSON reply's "ok" flag decides
 * success, and results return to the UI through runOnUiThread. The typeSel array drives both the
 * chip styling and the submitted category. attachBytes is filled by onActivityResult and read by
 * submit. mineLoaded delays fetching the list until its tab is first shown, and a successful
 * submit clears it so the list is fetched again.
 */
package com.example.seccondscreen;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 意见与反馈：提交（含截图附件）+ 我的反馈（回复 / 自助标记已解决）。
 * 提交走 /api/feedback.php。
 */
public class FeedbackActivity extends Activity {

    /**
     * Request code for the image picker; onActivityResult ignores any result that carries a
     * different code.
     */
    private static final int PICK_SHOT = 101;
    /**
     * TYPE_KEYS and TYPE_NAMES are parallel by index: the chip labelled TYPE_NAMES[i] sends
     * TYPE_KEYS[i]. Both must stay the same length as typeSel and chips, which is five here.
     */
    private static final String[] TYPE_KEYS = {"bug", "feature", "theme", "account", "other"};
    private static final String[] TYPE_NAMES = {"功能异常", "功能建议", "主题问题", "账号申诉", "其他"};

    /**
     * One-hot category selection that starts on the first key; chip taps keep exactly one entry
     * true.
     */
    private final boolean[] typeSel = {true, false, false, false, false};
    /**
     * Filled by buildSubmitView. styleChips skips null slots, so it is safe to call before every
     * chip exists.
     */
    private final TextView[] chips = new TextView[TYPE_KEYS.length];
    private EditText titleEt, contentEt, contactEt;
    private TextView tabNew, tabMine, submitBtn, attachName;
    private LinearLayout submitView, mineView, mineList, attachRow;
    /**
     * Null means no screenshot is attached, and the attachment row switches between add and remove
     * based on this.
     */
    private byte[] attachBytes;      // 选好的截图（压缩后的 JPEG）
    private String attachMime = "image/jpeg";
    /**
     * Prevents refetching on every switch to the list tab; only the first switch after creation or
     * after a submit loads it.
     */
    private boolean mineLoaded = false;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        // Read once. For guests, tabMine and mineView are never created and stay null, so every
        // later use of them checks for null.
        final boolean isLogged = UserStore.isLoggedIn();
        ScrollView root = new ScrollView(this);
        root.setFillViewport(true); root.setBackground(Ui.auroraBg(this));
        LinearLayout col = new LinearLayout(this);
        col.setOrientation(LinearLayout.VERTICAL);
        Ui.pad(col, this, 24, 20, 24, 24);
        root.addView(col, new FrameLayout.LayoutParams(-1, -2));
        setContentView(root);
        Ui.bars(this, root);

        LinearLayout topBar = new LinearLayout(this);
        topBar.setOrientation(LinearLayout.HORIZONTAL);
        topBar.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout backBtn = new LinearLayout(this);
        backBtn.setGravity(Gravity.CENTER);
        backBtn.setBackground(Ui.ripple(this, Ui.glass(this, 14), 14));
        backBtn.setLayoutParams(new LinearLayout.LayoutParams(Ui.dpI(this, 42), Ui.dpI(this, 42)));
        backBtn.addView(new IconView(this, 4, 0xFF14203A, 22));
        backBtn.setOnClickListener(v -> finish());
        topBar.addView(backBtn);
        TextView heading = Ui.text(this, "意见与反馈", 24, 0xFF14203A, true);
        heading.setPadding(Ui.dpI(this, 14), 0, 0, 0);
        topBar.addView(heading);
        col.addView(topBar);

        LinearLayout tabs = new LinearLayout(this);
        tabs.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams tabsLp = new LinearLayout.LayoutParams(-1, -2);
        tabsLp.topMargin = Ui.dpI(this, 16);
        tabs.setLayoutParams(tabsLp);
        tabs.addView(tabNew = tab("提交反馈"));
        // getLayoutParams is non-null only because addView has already given tabNew LinearLayout
        // params. The gap is added only when a second tab follows.
        if (isLogged) { ((LinearLayout.LayoutParams) tabNew.getLayoutParams()).rightMargin = Ui.dpI(this, 10); tabs.addView(tabMine = tab("我的反馈")); }
        tabNew.setOnClickListener(v -> pickTab(true));
        if (tabMine != null) tabMine.setOnClickListener(v -> pickTab(false));
        col.addView(tabs);

        col.addView(submitView = buildSubmitView());

        if (isLogged) {
            mineView = new LinearLayout(this);
            mineView.setOrientation(LinearLayout.VERTICAL);
            mineView.setVisibility(View.GONE);
            mineList = new LinearLayout(this);
            mineList.setOrientation(LinearLayout.VERTICAL);
            mineView.addView(mineList);
            col.addView(mineView);
        }
        // Must run after both views exist, since it touches tabNew and submitView; it shows the
        // form and hides the list.
        pickTab(true);
    }

    /**
     * Builds the form card and assigns titleEt, contentEt, contactEt, attachRow, attachName and
     * submitBtn, which submit and onActivityResult rely on.
     */
    private LinearLayout buildSubmitView() {
        LinearLayout v = new LinearLayout(this);
        v.setOrientation(LinearLayout.VERTICAL);
        LinearLayout card = glassCard();
        card.addView(fieldLabel("选择分类", 0));
        HorizontalScrollView chipScroll = new HorizontalScrollView(this);
        chipScroll.setHorizontalScrollBarEnabled(false);
        LinearLayout chipRow = new LinearLayout(this);
        chipRow.setOrientation(LinearLayout.HORIZONTAL);
        chipScroll.addView(chipRow);
        for (int i = 0; i < TYPE_KEYS.length; i++) {
            TextView chip = Ui.center(Ui.text(this, TYPE_NAMES[i], 14, 0xFF4C5F8A, true));
            chip.setBackground(Ui.ripple(this, Ui.glass(this, 999), 999));
            Ui.pad(chip, this, 16, 9, 16, 9);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, -2);
            if (i > 0) lp.leftMargin = Ui.dpI(this, 8); chip.setLayoutParams(lp);
            final int idx = i;
            // Tapping chip 2, for example, sets typeSel to {false, false, true, false, false} and
            // then restyles every chip.
            chip.setOnClickListener(cv -> { for (int j = 0; j < typeSel.length; j++) typeSel[j] = (j == idx); styleChips(); });
            chips[i] = chip;
            chipRow.addView(chip);
        }
        card.addView(chipScroll);
        // Called once after the loop so the default first category appears selected before any
        // tap.
        styleChips();

        card.addView(fieldLabel("标题", 16));
        titleEt = input("一句话概括问题或建议（5~100 字）", InputType.TYPE_CLASS_TEXT);
        card.addView(titleEt);

        card.addView(fieldLabel("详细描述", 14));
        contentEt = new EditText(this);
        contentEt.setHint("请尽量描述清楚：做了什么操作、期望什么结果、实际发生了什么（10~2000 字）");
        contentEt.setHintTextColor(0xFF8593B5); contentEt.setTextColor(0xFF14203A);
        contentEt.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        contentEt.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        contentEt.setGravity(Gravity.TOP | Gravity.START);
        contentEt.setMinLines(5);
        contentEt.setBackground(Ui.glass(this, 14));
        Ui.pad(contentEt, this, 16, 13, 16, 13);
        LinearLayout.LayoutParams cLp = new LinearLayout.LayoutParams(-1, -2);
        cLp.topMargin = Ui.dpI(this, 8); contentEt.setLayoutParams(cLp);
        card.addView(contentEt);

        // The label wording follows submit's rule: contact is required only when the user is not
        // logged in.
        card.addView(fieldLabel(UserStore.isLoggedIn() ? "联系方式（留空则默认使用注册邮箱）" : "联系方式（访客必填）", 14));
        contactEt = input("邮箱 / QQ / 微信，方便我们回复你", InputType.TYPE_CLASS_TEXT);
        card.addView(contactEt);

        card.addView(fieldLabel("截图附件（可选，≤5MB）", 14));
        attachRow = new LinearLayout(this);
        attachRow.setOrientation(LinearLayout.HORIZONTAL);
        attachRow.setGravity(Gravity.CENTER_VERTICAL);
        attachRow.setBackground(Ui.ripple(this, Ui.glass(this, 14), 14));
        Ui.pad(attachRow, this, 16, 12, 16, 12);
        attachRow.setLayoutParams(new LinearLayout.LayoutParams(-1, -2));
        TextView attachLabel = Ui.text(this, "添加截图", 15, 0xFF2E8BFF, true);
        attachRow.addView(attachLabel);
        attachName = Ui.text(this, "", 13, 0xFF8593B5);
        LinearLayout.LayoutParams anL = new LinearLayout.LayoutParams(0, -2, 1);
        anL.leftMargin = Ui.dpI(this, 10); attachName.setLayoutParams(anL);
        attachRow.addView(attachName);
        // Acts as a toggle. With an image held, a tap drops it and restores the label. Otherwise
        // it opens a picker whose result arrives in onActivityResult under PICK_SHOT.
        attachRow.setOnClickListener(cv -> {
            // Child 0 is attachLabel because it was added to the row first; onActivityResult and
            // submit depend on that same position.
            if (attachBytes != null) { attachBytes = null; attachName.setText(""); ((TextView) attachRow.getChildAt(0)).setText("添加截图"); return; }
            Intent i = new Intent(Intent.ACTION_GET_CONTENT); i.setType("image/*"); i.addCategory(Intent.CATEGORY_OPENABLE);
            startActivityForResult(Intent.createChooser(i, "选择截图"), PICK_SHOT);
        });
        card.addView(attachRow);

        submitBtn = accentBtn("提交反馈"); submitBtn.setOnClickListener(x -> submit());
        card.addView(submitBtn);
        v.addView(card);
        return v;
    }

    /**
     * Replaces the list with a loading line, then fetches on a "fb-mine" thread. On success
     * fillMine rebuilds the list; on any failure the list shows only the error text.
     */
    private void loadMine() {
        mineList.removeAllViews();
        TextView tip = Ui.text(this, "加载中…", 14, 0xFF8593B5); tip.setGravity(Gravity.CENTER); Ui.pad(tip, this, 0, 24, 0, 24); mineList.addView(tip);
        new Thread(() -> {
            try {
                String resp = ThemeStore.httpPostForm("https://feedback.example/api/feedback.php", "action", "mine", "token", UserStore.token);
                JSONObject o = new JSONObject(resp);
                // A missing or false "ok" becomes an exception carrying the server's error text,
                // or a default, so it shares the catch path with network and parse errors.
                if (!o.optBoolean("ok")) throw new Exception(o.optString("error", "加载失败"));
                JSONArray items = o.getJSONArray("items");
                runOnUiThread(() -> fillMine(items));
            } catch (Throwable e) {
                // String.valueOf turns a null exception message into the text "null" instead of
                // failing inside the handler.
                final String m = String.valueOf(e.getMessage());
                runOnUiThread(() -> { mineList.removeAllViews(); TextView err = Ui.text(this, m, 14, 0xFF8593B5); err.setGravity(Gravity.CENTER); Ui.pad(err, this, 0, 24, 0, 24); mineList.addView(err); });
            }
        }, "fb-mine").start();
    }

    /**
     * Clears the loading line first. An empty array shows a prompt, and entries that are not JSON
     * objects are skipped because optJSONObject returns null for them.
     */
    private void fillMine(JSONArray items) {
        mineList.removeAllViews();
        if (items.length() == 0) {
            TextView empty = Ui.text(this, "还没有提交过反馈，去提交第一条吧", 14, 0xFF8593B5); empty.setGravity(Gravity.CENTER); Ui.pad(empty, this, 0, 32, 0, 24); mineList.addView(empty); return;
        }
        for (int i = 0; i < items.length(); i++) { JSONObject it = items.optJSONObject(i); if (it != null) mineList.addView(mineCard(it)); }
    }

    /**
     * Every field is read with opt calls, so a missing key shows a default instead of throwing.
     */
    private View mineCard(JSONObject it) {
        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setBackground(Ui.glass(this, 16));
        Ui.pad(card, this, 18, 16, 18, 16);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2); lp.topMargin = Ui.dpI(this, 12); card.setLayoutParams(lp);

        LinearLayout top = new LinearLayout(this);
        top.setOrientation(LinearLayout.HORIZONTAL); top.setGravity(Gravity.CENTER_VERTICAL);
        TextView typePill = Ui.center(Ui.text(this, it.optString("type_label", "其他"), 12, 0xFF2E8BFF, true));
        typePill.setBackground(Ui.card(this, 0x140A84FF, 999)); Ui.pad(typePill, this, 10, 4, 10, 4);
        top.addView(typePill);
        TextView t = Ui.text(this, it.optString("title", ""), 16, 0xFF14203A, true);
        t.setPadding(Ui.dpI(this, 10), 0, 0, 0);
        top.addView(t, new LinearLayout.LayoutParams(0, -2, 1));
        // The label treats 0 as pending, 1 as replied and any other value as closed. The resolve
        // button further down is hidden only when the value is exactly 2.
        int st = it.optInt("status", 0);
        TextView statusPill = Ui.center(Ui.text(this, st == 0 ? "待处理" : st == 1 ? "已回复" : "已关闭", 12, 0xFFFFFFFF, true));
        statusPill.setBackground(Ui.card(this, st == 0 ? 0xFF8593B5 : st == 1 ? 0xFF2E8BFF : 0xFF9AA8B8, 999));
        Ui.pad(statusPill, this, 10, 4, 10, 4);
        top.addView(statusPill);
        card.addView(top);

        TextView content = Ui.text(this, it.optString("content", ""), 14, 0xFF4C5F8A);
        content.setLineSpacing(Ui.dp(this, 2), 1f); content.setPadding(0, Ui.dpI(this, 10), 0, 0);
        card.addView(content);

        // The null fallback lets an absent key and an empty string both hide the attachment link.
        String attach = it.optString("attachment", null);
        if (attach != null && !attach.isEmpty()) {
            TextView att = Ui.text(this, "附带截图 · 点击查看 ›", 13, 0xFF2E8BFF); att.setPadding(0, Ui.dpI(this, 8), 0, 0);
            // Opens the attachment value as a URI in whatever app handles ACTION_VIEW. If none
            // can, the exception is swallowed and the tap does nothing.
            att.setOnClickListener(o -> { try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(attach))); } catch (Throwable ignored) {} });
            card.addView(att);
        }
        String reply = it.optString("reply", null);
        if (reply != null && !reply.isEmpty()) {
            LinearLayout rc = new LinearLayout(this);
            rc.setOrientation(LinearLayout.VERTICAL);
            rc.setBackground(Ui.card(this, 0x0D0A84FF, 12));
            Ui.pad(rc, this, 14, 12, 14, 12);
            LinearLayout.LayoutParams rlp = new LinearLayout.LayoutParams(-1, -2); rlp.topMargin = Ui.dpI(this, 12); rc.setLayoutParams(rlp);
            rc.addView(Ui.text(this, "官方回复", 13, 0xFF2E8BFF, true));
            TextView rt = Ui.text(this, reply, 14, 0xFF14203A); rt.setLineSpacing(Ui.dp(this, 2), 1f); rt.setPadding(0, Ui.dpI(this, 6), 0, 0);
            rc.addView(rt);
            card.addView(rc);
        }
        LinearLayout bottom = new LinearLayout(this);
        bottom.setOrientation(LinearLayout.HORIZONTAL); bottom.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout.LayoutParams blp = new LinearLayout.LayoutParams(-1, -2); blp.topMargin = Ui.dpI(this, 12); bottom.setLayoutParams(blp);
        bottom.addView(Ui.text(this, it.optString("created_at", ""), 12, 0xFF8593B5), new LinearLayout.LayoutParams(0, -2, 1));
        if (st != 2) {
            TextView closeBtn = Ui.center(Ui.text(this, "标记已解决", 13, 0xFF4C5F8A, true));
            closeBtn.setBackground(Ui.ripple(this, Ui.glass(this, 999), 999));
            Ui.pad(closeBtn, this, 14, 7, 14, 7);
            // A missing id is sent as 0.
            int fid = it.optInt("id", 0);
            closeBtn.setOnClickListener(cv -> closeFeedback(fid, closeBtn));
            bottom.addView(closeBtn);
        }
        card.addView(bottom);
        return card;
    }

    /**
     * Disables the button and shows a progress label so repeat taps cannot send duplicates.
     * Success reloads the whole list through loadMine, which rebuilds every card; failure
     * re-enables the button and restores its label.
     */
    private void closeFeedback(int fid, TextView btn) {
        btn.setEnabled(false); btn.setText("处理中…");
        new Thread(() -> {
            try {
                String resp = ThemeStore.httpPostForm("https://feedback.example/api/feedback.php", "action", "close", "token", UserStore.token, "feedback_id", String.valueOf(fid));
                JSONObject o = new JSONObject(resp);
                if (!o.optBoolean("ok")) throw new Exception(o.optString("error", "操作失败"));
                runOnUiThread(() -> { toast("已标记为已解决"); loadMine(); });
            } catch (Throwable e) {
                final String m = String.valueOf(e.getMessage());
                runOnUiThread(() -> { toast(m); btn.setEnabled(true); btn.setText("标记已解决"); });
            }
        }, "fb-close").start();
    }

    /**
     * Checks run in order, and the first failure shows a toast and returns before the button is
     * disabled, so nothing is sent.
     */
    private void submit() {
        String type = "other";
        // The "other" default applies only if nothing is selected, which the chip logic never
        // allows.
        for (int i = 0; i < typeSel.length; i++) if (typeSel[i]) { type = TYPE_KEYS[i]; break; }
        String title = titleEt.getText().toString().trim();
        String content = contentEt.getText().toString().trim();
        String contact = contactEt.getText().toString().trim();
        // Lengths count UTF-16 chars after trimming. For example, "  abc  " counts as 3 and is
        // rejected.
        if (title.length() < 5 || title.length() > 100) { toast("标题需 5~100 个字"); return; }
        if (content.length() < 10 || content.length() > 2000) { toast("内容需 10~2000 个字"); return; }
        if (!UserStore.isLoggedIn() && contact.isEmpty()) { toast("请填写联系方式"); return; }
        // This limit also applies to logged-in users who leave contact empty; an empty value
        // passes.
        if (contact.length() > 100) { toast("联系方式过长"); return; }
        submitBtn.setEnabled(false); submitBtn.setText("提交中…");
        // Copied into a final local so the background lambda can capture it.
        final String selType = type;
        // Read once: a tap on the attachment row during the upload cannot change what is sent.
        final byte[] shot = attachBytes;
        new Thread(() -> {
            try {
                String resp;
                if (shot != null) {
                    // With a screenshot, the same fields go as a multipart request with the JPEG
                    // in an "attachment" part. Otherwise they go as a plain form post. A null
                    // token is sent as an empty string in both cases.
                    resp = ThemeStore.httpPostMultipart("https://feedback.example/api/feedback.php", "attachment", "screenshot.jpg", attachMime, shot,
                            "action", "submit", "type", selType, "title", title, "content", content, "contact", contact, "token", UserStore.token != null ? UserStore.token : "");
                } else {
                    resp = ThemeStore.httpPostForm("https://feedback.example/api/feedback.php", "action", "submit", "type", selType, "title", title, "content", content, "contact", contact, "token", UserStore.token != null ? UserStore.token : "");
                }
                JSONObject o = new JSONObject(resp);
                if (!o.optBoolean("ok")) throw new Exception(o.optString("error", "提交失败"));
                // The server's own message is preferred for the success toast.
                final String msg = o.optString("message", "反馈已提交");
                runOnUiThread(() -> {
                    toast(msg);
                    // Clears the whole form, including the attachment and its label. If the list
                    // tab exists, it also clears mineLoaded and switches there so the new entry is
                    // fetched.
                    titleEt.setText(""); contentEt.setText(""); contactEt.setText("");
                    attachBytes = null; attachName.setText(""); ((TextView) attachRow.getChildAt(0)).setText("添加截图");
                    submitBtn.setEnabled(true); submitBtn.setText("提交反馈");
                    if (tabMine != null) { mineLoaded = false; pickTab(false); }
                });
            } catch (Throwable e) {
                final String m = String.valueOf(e.getMessage());
                // Any failure keeps the typed text and attachment, so the user can retry.
                runOnUiThread(() -> { toast(m); submitBtn.setEnabled(true); submitBtn.setText("提交反馈"); });
            }
        }, "fb-submit").start();
    }

    /**
     * Ignores other request codes, cancelled picks and results without a URI.
     */
    @Override protected void onActivityResult(int req, int res, Intent d) {
        super.onActivityResult(req, res, d);
        if (req != PICK_SHOT || res != RESULT_OK || d == null || d.getData() == null) return;
        try {
            Bitmap b;
            try (InputStream in = getContentResolver().openInputStream(d.getData())) { b = BitmapFactory.decodeStream(in); }
            if (b == null) { toast("图片读取失败"); return; }
            // 等比缩放，长边不超过 1440
            int w = b.getWidth(), h = b.getHeight();
            // A 3000x2000 image gives s = 0.48 and becomes 1440x960. An 800x600 image gives min(1,
            // 1.8) = 1, so it is never enlarged.
            float s = Math.min(1f, 1440f / Math.max(w, h));
            // Math.max(1, ...) keeps each side at least one pixel. A 10000x1 image would otherwise
            // round its height to 0.
            Bitmap sc = Bitmap.createScaledBitmap(b, Math.max(1, Math.round(w * s)), Math.max(1, Math.round(h * s)), true);
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            // Quality 85. The size shown uses integer division, so 153,600 bytes displays as
            // 150KB.
            sc.compress(Bitmap.CompressFormat.JPEG, 85, bos);
            attachBytes = bos.toByteArray(); attachMime = "image/jpeg";
            ((TextView) attachRow.getChildAt(0)).setText("移除");
            attachName.setText("已选截图 " + (attachBytes.length / 1024) + "KB");
        } catch (Throwable e) { toast("图片读取失败"); }
    }

    /**
     * Only tabNew's style changes here. The first switch to the list tab triggers loadMine, and
     * later switches reuse what was loaded.
     */
    private void pickTab(boolean isNew) {
        if (isNew) {
            tabNew.setBackground(Ui.glassOutlined(this, 999, 0xFF2E8BFF)); tabNew.setTextColor(0xFF2E8BFF);
            submitView.setVisibility(View.VISIBLE); if (mineView != null) mineView.setVisibility(View.GONE);
        } else {
            tabNew.setBackground(Ui.ripple(this, Ui.glass(this, 999), 999)); tabNew.setTextColor(0xFF4C5F8A);
            submitView.setVisibility(View.GONE); if (mineView != null) mineView.setVisibility(View.VISIBLE);
            if (!mineLoaded) { mineLoaded = true; loadMine(); }
        }
    }

    /**
     * Creates an unstyled tab label; the caller attaches its click handler and margins.
     */
    private TextView tab(String text) {
        TextView v = Ui.center(Ui.text(this, text, 15, 0xFF4C5F8A, true));
        v.setBackground(Ui.ripple(this, Ui.glass(this, 999), 999));
        Ui.pad(v, this, 18, 9, 18, 9);
        return v;
    }

    /**
     * Vertical container used for the form, placed with a top margin below the tabs.
     */
    private LinearLayout glassCard() {
        LinearLayout c = new LinearLayout(this); c.setOrientation(LinearLayout.VERTICAL);
        c.setBackground(Ui.glass(this, 16)); Ui.pad(c, this, 20, 16, 20, 18);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
        lp.topMargin = Ui.dpI(this, 14); c.setLayoutParams(lp);
        return c;
    }

    /**
     * Highlights the chip whose typeSel entry is true and resets the rest; chip slots not yet
     * filled are skipped.
     */
    private void styleChips() {
        for (int i = 0; i < chips.length; i++) {
            if (chips[i] == null) continue;
            if (typeSel[i]) { chips[i].setBackground(Ui.glassOutlined(this, 999, 0xFF2E8BFF)); chips[i].setTextColor(0xFF2E8BFF); }
            else { chips[i].setBackground(Ui.ripple(this, Ui.glass(this, 999), 999)); chips[i].setTextColor(0xFF4C5F8A); }
        }
    }

    /**
     * topDp sets the spacing above the label; the spacing below is fixed at 6.
     */
    private TextView fieldLabel(String text, int topDp) {
        TextView t = Ui.text(this, text, 13, 0xFF4C5F8A);
        t.setPadding(0, Ui.dpI(this, topDp), 0, Ui.dpI(this, 6));
        return t;
    }

    /**
     * Single-line field with a fixed height of 50 and full width; the caller passes the input
     * type.
     */
    private EditText input(String hint, int type) {
        EditText et = new EditText(this);
        et.setHint(hint); et.setHintTextColor(0xFF8593B5); et.setTextColor(0xFF14203A);
        et.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16); et.setInputType(type);
        et.setBackground(Ui.glass(this, 14));
        et.setPadding(Ui.dpI(this, 16), Ui.dpI(this, 13), Ui.dpI(this, 16), Ui.dpI(this, 13));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, Ui.dpI(this, 50)); lp.topMargin = Ui.dpI(this, 8);
        et.setLayoutParams(lp);
        return et;
    }

    /**
     * Full-width primary button of height 48; the caller sets its click handler.
     */
    private TextView accentBtn(String text) {
        TextView b = Ui.center(Ui.text(this, text, 16, 0xFFFFFFFF, true));
        b.setBackground(Ui.liquidBtnPrimary(this, 14));
        Ui.attachPressScale(b);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, Ui.dpI(this, 48)); lp.topMargin = Ui.dpI(this, 18); b.setLayoutParams(lp);
        return b;
    }

    private void toast(String s) { Ui.toast(this, s); }
}
