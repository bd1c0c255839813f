/*
 * Drives the community screens under Robolectric: a registered user writes a post with two picked
 * images, finds it in the main list, opens it, toggles a like and comments. A second test creates
 * a post with a theme reference and a reply through CommunityStore, then checks the layout. Each
 * test calls server() and then login(), which stores the token in UserStore that every create,
 * like and comment step reads.
 */
package com.example.seccondscreen;

import static com.example.seccondscreen.TestSupport.*;
import static org.junit.Assert.*;

import android.app.Activity;
import android.app.Application;
import android.content.ClipData;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** New post with images, the hub's list, post detail, like and comments, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CommunityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private void login() throws Exception {
        // The nanoTime suffix (0 to 99999) gives each run a fresh name, so registering again is
        // unlikely to collide.
        String name = "poster" + System.nanoTime() % 100000;
        JSONObject j = new JSONObject(ThemeStore.httpPostForm("https://themes.example/api/auth.php", "action", "register",
                "username", name, "email", name + "@mail.test", "password", "secret1"));
        // Saving the returned token here is what lets the editor and CommunityStore calls below
        // act as this user.
        UserStore.save(app, j.getString("token"), name, name + "@mail.test", null, false, false, 0, null);
    }

    @Test
    public void createOpenLikeAndComment() throws Exception {
        resetRear();
        server();
        login();
        PostEditActivity e = Robolectric.buildActivity(PostEditActivity.class).setup().get();
        ((EditText) field(e, "titleEt")).setText("短");
        ((EditText) field(e, "contentEt")).setText("我做了一个新的背屏主题，欢迎试用！");
        ((TextView) field(e, "submitBtn")).performClick();
        // A one-character title must be refused with the 5 to 120 character toast before anything
        // is sent.
        assertEquals("标题需 5~120 个字", ShadowToast.getTextOfLatestToast());

        // Two solid-colour images in one ClipData stand for a multi-select pick, handed straight
        // to onActivityResult instead of launching a picker.
        ClipData clip = ClipData.newRawUri("", imageUri(app.getCacheDir(), 0xFF2E8BFF));
        clip.addItem(new ClipData.Item(imageUri(app.getCacheDir(), 0xFF16C79A)));
        Intent picked = new Intent();
        picked.setClipData(clip);
        e.onActivityResult(201, Activity.RESULT_OK, picked);
        // The random suffix keeps this title distinct, so findText matches this post and not one
        // from an earlier run.
        String title = "分享我的星空主题 " + System.nanoTime() % 1000;
        ((EditText) field(e, "titleEt")).setText(title);
        ((TextView) field(e, "submitBtn")).performClick();
        await(() -> "发布成功".equals(ShadowToast.getTextOfLatestToast()));

        ActivityController<MainActivity> hub = Robolectric.buildActivity(MainActivity.class).setup();
        // Waits until the hub list shows the title; the click then records the PostActivity intent
        // that is reused below.
        await(() -> findText(hub.get().getWindow().getDecorView(), title) != null);
        findText(hub.get().getWindow().getDecorView(), title).performClick();
        Intent open = Shadows.shadowOf(hub.get()).getNextStartedActivity();
        ChargingReceiver.disable(app);

        ActivityController<PostActivity> pc = Robolectric.buildActivity(PostActivity.class, open).setup();
        PostActivity p = pc.get();
        await(() -> findText(p.getWindow().getDecorView(), title) != null);
        // This is the post's first open, so its view count must read 1.
        assertNotNull(findText(p.getWindow().getDecorView(), "·  1 浏览"));
        await(() -> loadedImages(p.getWindow().getDecorView()) == 2);

        LinearLayout likeBtn = field(p, "likeBtn");
        TextView likeText = field(p, "likeText");
        // Liking twice toggles the count from 0 to 1 and back, checking both the label and the
        // count.
        likeBtn.performClick();
        await(() -> likeText.getText().toString().equals("1 已赞"));
        likeBtn.performClick();
        await(() -> likeText.getText().toString().equals("0 点赞"));

        EditText input = field(p, "commentInput");
        TextView send = findText(p.getWindow().getDecorView(), "发送");
        // An empty comment is refused on the client with the 1 to 1000 character toast.
        send.performClick();
        assertEquals("评论需 1~1000 个字", ShadowToast.getTextOfLatestToast());
        input.setText("好看！");
        send.performClick();
        await(() -> "评论成功".equals(ShadowToast.getTextOfLatestToast()));
        // A fresh PostActivity from the same intent loads comments anew, so seeing the text proves
        // it was stored.
        PostActivity again = Robolectric.buildActivity(PostActivity.class, open).setup().get();
        await(() -> findText(again.getWindow().getDecorView(), "好看！") != null);

        // Once the user is cleared, sending must stop at the login prompt.
        UserStore.clear(app);
        ((EditText) field(again, "commentInput")).setText("路过");
        findText(again.getWindow().getDecorView(), "发送").performClick();
        assertEquals("请先登录", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void themeRefsShowAndRepliesSitBelowTheirComment() throws Exception {
        server();
        login();
        JSONObject[] post = new JSONObject[1];
        CommunityStore.create(UserStore.token, "推荐一个星空主题", "这个主题的时钟很大，适合背屏。",
                java.util.Collections.singletonList(1), null, null, (err, p) -> post[0] = p);
        await(() -> post[0] != null);
        int id = post[0].getInt("id");
        JSONObject[] c = new JSONObject[2];
        // A parent id of 0 makes a top-level comment; the next call passes the id from this
        // response to make a reply.
        CommunityStore.comment(UserStore.token, id, "时钟用的什么字体？", 0, (err, r) -> c[0] = r);
        await(() -> c[0] != null);
        CommunityStore.comment(UserStore.token, id, "系统默认字体", c[0].getJSONObject("comment").getInt("id"), (err, r) -> c[1] = r);
        await(() -> c[1] != null);

        PostActivity p = Robolectric.buildActivity(PostActivity.class, new Intent().putExtra("post_id", id)).setup().get();
        android.view.View root = p.getWindow().getDecorView();
        await(() -> findText(root, "星空时钟") != null && findText(root, "系统默认字体") != null);
        assertNotNull(findText(root, "推荐主题"));
        // Fixed 1080x1920 measure and layout give views real sizes and positions; the width check
        // below guards against comparing zero-sized views.
        root.measure(android.view.View.MeasureSpec.makeMeasureSpec(1080, android.view.View.MeasureSpec.EXACTLY),
                android.view.View.MeasureSpec.makeMeasureSpec(1920, android.view.View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        TextView text = findText(root, "时钟用的什么字体？"), reply = findText(root, "系统默认字体");
        int[] a = new int[2], b = new int[2];
        text.getLocationInWindow(a);
        reply.getLocationInWindow(b);
        assertTrue(text.getWidth() > 0);
        // The reply's top must sit at or below the bottom of its parent comment's text, so replies
        // never overlap it.
        assertTrue(b[1] >= a[1] + text.getHeight());
    }

    /**
     * Counts ImageViews that hold a drawable anywhere under v; an ImageView with no drawable
     * counts 0.
     */
    private static int loadedImages(android.view.View v) {
        if (v instanceof ImageView) return ((ImageView) v).getDrawable() != null ? 1 : 0;
        int n = 0;
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) n += loadedImages(((android.view.ViewGroup) v).getChildAt(i));
        }
        return n;
    }
}
