/*
 * Builds, entirely in code, a screen for writing a new post with a title, a body and up to nine
 * attached images, then submits it through CommunityStore.create. onCreate lays out the inputs and
 * wires the add and submit buttons, and picked images come back through onActivityResult. Picked
 * images are read into the parallel imageBytes and imageMimes lists, which refreshImagePreview
 * turns into removable thumbnails placed ahead of the add button. submitPost validates the trimmed
 * text and sends both lists, using the submitting flag to allow only one request at a time.
 */
package com.example.seccondscreen;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * 新发帖子界面
 * - 标题 5~120 字 / 正文 10~5000 字 / 图片 0~9 张（每张 ≤5MB）
 * - 调用 CommunityStore.create 提交
 */
public class PostEditActivity extends Activity {

    /**
     * Request code that onActivityResult matches to recognise results from the image picker
     * started by the add button.
     */
    private static final int PICK_IMAGES = 201;
    private static final int MAX_IMAGES = 9;
    /**
     * Per-image size limit of 5 * 1024 * 1024 = 5,242,880 bytes, checked against the fully read
     * byte count.
     */
    private static final int MAX_BYTES = 5 * 1024 * 1024;

    /**
     * Parallel to imageMimes: index i in both lists always refers to the same picked image, so
     * every add and remove touches both lists together.
     */
    private final List<byte[]> imageBytes = new ArrayList<>();
    private final List<String> imageMimes = new ArrayList<>();
    private LinearLayout imgPreview;
    private EditText titleEt, contentEt;
    private TextView submitBtn;
    /**
     * Set while a create request is in flight, so that repeated taps on the submit button send
     * only one request.
     */
    private boolean submitting = false;

    @Override protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        // Posting needs a logged-in user because submitPost sends UserStore.token; without one,
        // the screen closes before any views are built.
        if (!UserStore.isLoggedIn()) { Ui.toast(this, "请先登录"); finish(); return; }
        ScrollView sv = new ScrollView(this);
        sv.setFillViewport(true);
        sv.setBackground(Ui.auroraBg(this));
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        Ui.pad(root, this, 20, 0, 20, 24);
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT, so the column fills the width and grows
        // with its content inside the scroll view.
        sv.addView(root, new FrameLayout.LayoutParams(-1, -2));
        setContentView(sv);
        Ui.bars(this, sv);

        // 头部
        LinearLayout header = new LinearLayout(this);
        header.setOrientation(LinearLayout.HORIZONTAL);
        header.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout back = new LinearLayout(this);
        back.setGravity(Gravity.CENTER);
        back.setBackground(Ui.ripple(this, Ui.glass(this, 14), 14));
        back.setLayoutParams(new LinearLayout.LayoutParams(Ui.dpI(this, 42), Ui.dpI(this, 42)));
        // 返回图标
        back.addView(new IconView(this, 4, 0xFF14203A, 22));
        back.setOnClickListener(v -> finish());
        header.addView(back);
        TextView htitle = Ui.text(this, "发布帖子", 18, 0xFF14203A, true);
        header.addView(htitle);
        LinearLayout.LayoutParams htitleLp = new LinearLayout.LayoutParams(-2, -2);
        htitleLp.leftMargin = Ui.dpI(this, 8);
        htitle.setLayoutParams(htitleLp);
        root.addView(header);

        int inputPad = Ui.dpI(this, 16);

        // 标题
        root.addView(Ui.text(this, "标题", 14, 0xFF4C5F8A, true));
        titleEt = new EditText(this);
        titleEt.setHint("一句话概括帖子内容（5~120 字）");
        titleEt.setTextSize(15); titleEt.setBackground(Ui.card(this, 0xFFFFFFFF, 12));
        titleEt.setMaxLines(2);
        // The length filter stops typing past 120 characters, but submitPost still checks the
        // trimmed length, because the filter cannot enforce the minimum of 5.
        titleEt.setFilters(new android.text.InputFilter[]{ new android.text.InputFilter.LengthFilter(120) });
        titleEt.setPadding(inputPad, inputPad, inputPad, inputPad);
        LinearLayout.LayoutParams titleLp = new LinearLayout.LayoutParams(-1, -2);
        titleLp.topMargin = Ui.dpI(this, 6);
        titleEt.setLayoutParams(titleLp);
        root.addView(titleEt);

        // 正文
        root.addView(Ui.text(this, "正文", 14, 0xFF4C5F8A, true));
        LinearLayout.LayoutParams contentLp = new LinearLayout.LayoutParams(-1, -2);
        contentLp.topMargin = Ui.dpI(this, 6);
        contentEt = new EditText(this);
        contentEt.setHint("详细描述…（10~5000 字）");
        contentEt.setTextSize(15); contentEt.setBackground(Ui.card(this, 0xFFFFFFFF, 12));
        contentEt.setMinLines(6);
        contentEt.setGravity(Gravity.TOP);
        // Caps input at 5000 characters, matching the upper bound that submitPost checks again on
        // the trimmed text.
        contentEt.setFilters(new android.text.InputFilter[]{ new android.text.InputFilter.LengthFilter(5000) });
        contentEt.setPadding(inputPad, inputPad, inputPad, inputPad);
        contentEt.setLayoutParams(contentLp);
        root.addView(contentEt);

        // 图片
        LinearLayout.LayoutParams imgLp = new LinearLayout.LayoutParams(-1, -2);
        imgLp.topMargin = Ui.dpI(this, 16);
        LinearLayout imgRow = new LinearLayout(this);
        imgRow.setOrientation(LinearLayout.VERTICAL);
        imgRow.setLayoutParams(imgLp);
        TextView imgTitle = Ui.text(this, "照片（最多 9 张，每张 ≤5MB）", 14, 0xFF4C5F8A, true);
        imgRow.addView(imgTitle);
        imgPreview = new LinearLayout(this);
        imgPreview.setOrientation(LinearLayout.HORIZONTAL);
        imgPreview.setLayoutParams(new LinearLayout.LayoutParams(-1, -2));
        imgRow.addView(imgPreview);
        // 添加按钮：图标 + "添加"文字，始终位于缩略图末尾
        LinearLayout addBtn = new LinearLayout(this);
        addBtn.setOrientation(LinearLayout.VERTICAL);
        addBtn.setGravity(Gravity.CENTER);
        addBtn.setBackground(Ui.ripple(this, Ui.card(this, 0xFFF1F5F9, 12), 12));
        int addSize = Ui.dpI(this, 88);
        addBtn.setLayoutParams(new LinearLayout.LayoutParams(addSize, addSize));
        addBtn.setClickable(true);
        addBtn.setFocusable(true);
        addBtn.addView(new IconView(this, 11, 0xFF4C5F8A, 24));
        addBtn.addView(Ui.text(this, "添加", 11, 0xFF8593B5));
        addBtn.setOnClickListener(v -> {
            // Checked here as well as in onActivityResult, so the picker is not opened once nine
            // images are already held.
            if (imageBytes.size() >= MAX_IMAGES) { Ui.toast(this, "照片最多 " + MAX_IMAGES + " 张"); return; }
            Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            i.addCategory(Intent.CATEGORY_OPENABLE);
            i.setType("image/*");
            // Multiple selection can return several URIs in ClipData, so onActivityResult handles
            // both the ClipData and the single-URI forms of the result.
            i.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
            startActivityForResult(i, PICK_IMAGES);
        });
        // The add button is the only child at first; thumbnails are later inserted before it, so
        // it stays last.
        imgPreview.addView(addBtn);
        root.addView(imgRow);

        // 提交按钮
        submitBtn = Ui.text(this, "发布帖子", 16, 0xFFFFFFFF, true);
        submitBtn.setBackground(Ui.liquidBtnPrimary(this, 14));
        Ui.attachPressScale(submitBtn);
        Ui.pad(submitBtn, this, 0, 14, 0, 14); submitBtn.setGravity(Gravity.CENTER);
        submitBtn.setClickable(true); submitBtn.setFocusable(true);
        LinearLayout.LayoutParams subLp = new LinearLayout.LayoutParams(-1, -2);
        subLp.topMargin = Ui.dpI(this, 24);
        submitBtn.setLayoutParams(subLp);
        submitBtn.setOnClickListener(v -> submitPost());
        root.addView(submitBtn);
    }

    @Override protected void onActivityResult(int req, int res, Intent data) {
        super.onActivityResult(req, res, data);
        if (req == PICK_IMAGES && res == Activity.RESULT_OK) {
            List<Uri> uris = new ArrayList<>();
            // With multiple selection, the picker fills ClipData; a single pick may arrive only
            // through getData, which is why that is used as the fallback.
            if (data != null && data.getClipData() != null) {
                int n = data.getClipData().getItemCount();
                for (int i = 0; i < n; i++) uris.add(data.getClipData().getItemAt(i).getUri());
            } else if (data != null && data.getData() != null) {
                uris.add(data.getData());
            }
            for (Uri u : uris) {
                // Stops part-way through a batch. For example, with 6 images already held and 5
                // picked, the first 3 are added, then the toast is shown and the other 2 are
                // dropped.
                if (imageBytes.size() >= MAX_IMAGES) { Ui.toast(this, "照片最多 " + MAX_IMAGES + " 张"); break; }
                try {
                    java.io.ByteArrayOutputStream baos = new java.io.ByteArrayOutputStream();
                    try (InputStream is = getContentResolver().openInputStream(u)) {
                        // Copies the stream in 8 KB chunks until read returns no more bytes; the
                        // whole image is held in memory before its size is known.
                        byte[] buf = new byte[8192]; int len;
                        while ((len = is.read(buf)) > 0) baos.write(buf, 0, len);
                    }
                    byte[] bytes = baos.toByteArray();
                    // The size check runs after the full read, so an oversized image costs a full
                    // read, is skipped with a toast, and the loop moves on to the next URI.
                    if (bytes.length > MAX_BYTES) { Ui.toast(this, "某张照片超过 5MB，已跳过"); continue; }
                    String mime = getContentResolver().getType(u);
                    // Falls back to image/jpeg when the content resolver reports no type, so
                    // imageMimes never holds null or an empty entry.
                    if (mime == null || mime.isEmpty()) mime = "image/jpeg";
                    imageBytes.add(bytes); imageMimes.add(mime);
                } catch (Throwable ignore) {
                    Ui.toast(this, "读取图片失败");
                }
            }
            refreshImagePreview();
        }
    }
    /**
     * Rebuilds every thumbnail from imageBytes on each change instead of editing single views,
     * which keeps view positions in step with list indices.
     */
    private void refreshImagePreview() {
        // 清掉带缩略图的方块 + 保留末尾的添加按钮
        while (imgPreview.getChildCount() > 1) imgPreview.removeViewAt(0);
        for (int i = 0; i < imageBytes.size(); i++) {
            FrameLayout f = new FrameLayout(this);
            int sz = Ui.dpI(this, 88);
            f.setLayoutParams(new LinearLayout.LayoutParams(sz, sz));
            ImageView iv = new ImageView(this);
            iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // Decodes the full stored bytes at display time; the bytes themselves are kept
            // unchanged for upload.
            iv.setImageBitmap(BitmapFactory.decodeByteArray(imageBytes.get(i), 0, imageBytes.get(i).length));
            iv.setBackground(Ui.card(this, 0xFFF1F5F9, 10));
            iv.setClipToOutline(true);
            f.addView(iv, new FrameLayout.LayoutParams(sz, sz));
            TextView c = Ui.center(Ui.text(this, "×", 14, 0xFFFFFFFF, true));
            c.setBackground(new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                new int[]{0xCC000000, 0xCC000000}));
            c.setLayoutParams(new FrameLayout.LayoutParams(Ui.dpI(this, 20), Ui.dpI(this, 20), Gravity.END | Gravity.TOP));
            c.setClickable(true);
            // Copies the loop index for the lambda. Removing an image triggers a full rebuild, so
            // every remaining close button gets its new index and the indices never go stale.
            final int idx = i;
            c.setOnClickListener(v -> { imageBytes.remove(idx); imageMimes.remove(idx); refreshImagePreview(); });
            f.addView(c);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(sz, sz);
            lp.rightMargin = Ui.dpI(this, 6);
            f.setLayoutParams(lp);
            // Inserting at position i places thumbnails in list order, ahead of the add button,
            // which sits at the end.
            imgPreview.addView(f, i);
        }
    }

    private void submitPost() {
        // Ignores taps while a request is pending, and the flag is cleared only in the completion
        // callback.
        if (submitting) return;
        String t = titleEt.getText().toString().trim();
        String c = contentEt.getText().toString().trim();
        // Lengths are counted on the trimmed text, so leading and trailing spaces do not count
        // toward the 5 and 10 character minimums.
        if (t.length() < 5 || t.length() > 120) { Ui.toast(this, "标题需 5~120 个字"); return; }
        if (c.length() < 10 || c.length() > 5000) { Ui.toast(this, "内容需 10~5000 个字"); return; }
        // The flag, text and dimmed alpha are set before the call, so the button shows its pending
        // state until the callback restores it.
        submitting = true; submitBtn.setText("发布中…"); submitBtn.setAlpha(0.6f);
        // When no images were picked, null is passed for both lists instead of empty ones; the
        // argument passed as null is the same whether or not images are attached.
        CommunityStore.create(UserStore.token, t, c, null,
            imageBytes.isEmpty() ? null : imageBytes,
            imageBytes.isEmpty() ? null : imageMimes,
            (err, p) -> runOnUiThread(() -> {
                submitting = false; submitBtn.setText("发布帖子"); submitBtn.setAlpha(1f);
                if (err != null) { Ui.toast(this, "发布失败：" + err); return; }
                Ui.toast(this, "发布成功");
                finish();
            }));
    }
}
