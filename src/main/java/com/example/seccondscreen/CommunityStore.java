/*
 * Wraps the community post endpoint. Each public method sends a form, or a multipart form in
 * create's case, through ThemeStore on a new background thread and parses the JSON reply. All
 * requests go through run, which turns an exception, or a reply without ok=true, into an error
 * string and otherwise passes the JSON on. detail maps the reply into PostDetail, with comments
 * and their replies built recursively.
 */
package com.example.seccondscreen;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/** 社区帖子接口（themes.example/api/community.php）；回调都在后台线程。 */
public final class CommunityStore {
    static final String API = "https://themes.example/api/community.php";

    private CommunityStore() {}

    /**
     * err is null only on success, and value can still be null when the reply lacks the expected
     * field.
     */
    public interface Callback<T> { void onResult(String err, T value); }

    public static final class ThemeRef {
        public String cover, title, author;
        public boolean authorVip;
    }

    public static final class Comment {
        public String username, created, content;
        public boolean isVip;
        public List<Comment> replies = new ArrayList<>();
    }

    /**
     * Filled by detail. cmtTotal comes from comment_total and falls back to the number of
     * top-level comments parsed.
     */
    public static final class PostDetail {
        public String username, avatar, created, title, content;
        public boolean isVip, liked;
        public int views, likes, cmtTotal;
        public List<String> images = new ArrayList<>();
        public List<ThemeRef> refs = new ArrayList<>();
        public List<Comment> comments = new ArrayList<>();
    }

    /** Runs call off the main thread; a reply without ok=true becomes its error text. */
    private static void run(Callback<JSONObject> cb, IoCall call) {
        new Thread(() -> {
            try {
                JSONObject j = new JSONObject(call.body());
                // A reply with ok missing or false is an error, and its error field, or a generic
                // failure text, becomes err.
                if (!j.optBoolean("ok")) cb.onResult(j.optString("error", "请求失败"), null);
                else cb.onResult(null, j);
            } catch (Exception e) {
                // Failures from the HTTP call or the JSON parse arrive here. String.valueOf turns
                // a null message into the text null.
                cb.onResult(String.valueOf(e.getMessage()), null);
            }
        }, "community").start();
    }

    private interface IoCall { String body() throws Exception; }

    /** Recent posts, newest first: each {id, title, username}. */
    public static void recent(Callback<JSONArray> cb) {
        run((err, j) -> cb.onResult(err, j == null ? null : j.optJSONArray("posts")),
                () -> ThemeStore.httpPostForm(API, "action", "list"));
    }

    public static void detail(int postId, String token, Callback<PostDetail> cb) {
        run((err, j) -> {
            if (err != null) { cb.onResult(err, null); return; }
            JSONObject p = j.optJSONObject("post");
            PostDetail d = new PostDetail();
            d.username = p.optString("username");
            // The null fallback keeps a missing avatar as null rather than an empty string.
            d.avatar = p.optString("avatar", null);
            d.isVip = p.optBoolean("is_vip");
            d.created = p.optString("created_at");
            d.views = p.optInt("views");
            d.title = p.optString("title");
            d.content = p.optString("content");
            d.liked = p.optBoolean("liked");
            d.likes = p.optInt("likes");
            JSONArray imgs = p.optJSONArray("images");
            // The null check in the loop condition tolerates a missing array, and the list then
            // stays empty.
            for (int i = 0; imgs != null && i < imgs.length(); i++) d.images.add(imgs.optString(i));
            JSONArray refs = p.optJSONArray("refs");
            for (int i = 0; refs != null && i < refs.length(); i++) {
                JSONObject r = refs.optJSONObject(i);
                ThemeRef t = new ThemeRef();
                t.cover = r.optString("cover", null);
                t.title = r.optString("title");
                t.author = r.optString("author");
                t.authorVip = r.optBoolean("author_vip");
                d.refs.add(t);
            }
            // Comments sit at the top level of the reply beside post, not inside it.
            JSONArray cs = j.optJSONArray("comments");
            for (int i = 0; cs != null && i < cs.length(); i++) d.comments.add(comment(cs.optJSONObject(i)));
            // With no comment_total in the reply, three parsed comments give a total of 3.
            d.cmtTotal = j.optInt("comment_total", d.comments.size());
            cb.onResult(null, d);
        }, () -> ThemeStore.httpPostForm(API, "action", "detail", "post_id", String.valueOf(postId), "token", token));
    }

    private static Comment comment(JSONObject o) {
        Comment c = new Comment();
        c.username = o.optString("username");
        c.isVip = o.optBoolean("is_vip");
        c.created = o.optString("created_at");
        c.content = o.optString("content");
        JSONArray rs = o.optJSONArray("replies");
        // Replies go through the same parser, so the nesting depth follows the reply.
        for (int i = 0; rs != null && i < rs.length(); i++) c.replies.add(comment(rs.optJSONObject(i)));
        return c;
    }

    /** Toggles this user's like; the reply carries liked and likes. */
    public static void like(String token, int postId, Callback<JSONObject> cb) {
        run(cb, () -> ThemeStore.httpPostForm(API, "action", "like", "token", token, "post_id", String.valueOf(postId)));
    }

    public static void comment(String token, int postId, String text, int parentId, Callback<JSONObject> cb) {
        run(cb, () -> ThemeStore.httpPostForm(API, "action", "comment", "token", token,
                "post_id", String.valueOf(postId), "content", text, "parent_id", String.valueOf(parentId)));
    }

    /** Creates a post; images (with their mime types) go up as one multipart upload. */
    public static void create(String token, String title, String content, List<Integer> refs,
                              List<byte[]> images, List<String> mimes, Callback<JSONObject> cb) {
        int n = images == null ? 0 : images.size();
        String[][] files = new String[n][];
        for (int i = 0; i < n; i++) {
            // Each entry holds images[], a name img0, img1 and so on, and the mime type. The type
            // falls back to image/jpeg when mimes is null or shorter than images.
            files[i] = new String[]{"images[]", "img" + i, mimes != null && i < mimes.size() ? mimes.get(i) : "image/jpeg"};
        }
        // With no images an empty array is passed rather than null.
        byte[][] data = n == 0 ? new byte[0][] : images.toArray(new byte[0][]);
        // refs go up as one comma-joined string, so [3, 8] becomes 3,8, and an empty string when
        // refs is null. The callback receives the reply's post object.
        run((err, j) -> cb.onResult(err, j == null ? null : j.optJSONObject("post")),
                () -> ThemeStore.httpPostParts(API, files, data, "action", "create", "token", token,
                        "title", title, "content", content,
                        "refs", refs == null ? "" : android.text.TextUtils.join(",", refs)));
    }
}
