/*
 * Persists the to-do list as one JSON array string under a single SharedPreferences key, with
 * short field names per item. load always returns a list: it parses items in order and keeps those
 * read before any error. save replaces the whole stored array. Callers edit the loaded Item
 * objects and pass the same list back to save.
 */
package com.example.seccondscreen;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 待办清单本地存储。SharedPreferences 单 key 存 JSONArray。
 * 每条待办:text + done + createdAt + (可选)dueAt 到期时间 + remindAt 提醒时间。
 *
 * 提醒语义:
 *  - remindAt > 0:到点触发,App 已死也通过 AlarmManager 唤醒 Receiver
 *  - remindAt = 0:不主动提醒
 *  - notified=true 表示已经触发过,避免重发
 */
public final class TodoStore {
    private static final String PREFS = "todos";
    private static final String KEY_LIST = "items";

    private TodoStore() {}

    public static class Item {
        /** 任务名(主标题)。 */
        public String text;
        public boolean done;
        /**
         * Also serves as the item's id: the scheduler and receiver put it in the alarm action and
         * derive request codes from it.
         */
        public long createdAt;
        public long dueAt;
        public long remindAt;
        public boolean notified;
        /**
         * 提醒方式:
         *   0 —— 仅背屏 showTodo 推送
         *   1 —— 仅 NotificationManager 通知 + 系统振动
         *   2 —— 通知 + 振动 + 背屏推送(默认)
         */
        public int remindMode;
        /**
         * 优先级：0=低、1=中(默认)、2=高(紧急)。
         * 决定渲染色条颜色、通知颜色与震动强度。
         */
        public int priority;

        /**
         * Defaults are not done, no due or reminder time, mode 2 and priority 1; createdAt takes
         * the current time and becomes the item's id.
         */
        public Item(String text) {
            this.text = text;
            this.done = false;
            this.createdAt = System.currentTimeMillis();
            this.dueAt = 0;
            this.remindAt = 0;
            this.remindMode = 2;
            this.priority = 1;  // 默认中等优先级
            this.notified = false;
        }

        JSONObject toJson() throws JSONException {
            JSONObject o = new JSONObject();
            o.put("t", text);
            o.put("d", done);
            o.put("c", createdAt);
            o.put("due", dueAt);
            o.put("rem", remindAt);
            o.put("mode", remindMode);
            o.put("pri", priority);
            o.put("not", notified);
            return o;
        }

        /**
         * Only "t" is required, since getString throws when it is absent. Every other field falls
         * back to the constructor's default, except createdAt, which becomes 0 when "c" is
         * missing.
         */
        static Item fromJson(JSONObject o) throws JSONException {
            Item it = new Item(o.getString("t"));
            it.done = o.optBoolean("d", false);
            it.createdAt = o.optLong("c", 0);
            it.dueAt = o.optLong("due", 0);
            it.remindAt = o.optLong("rem", 0);
            it.remindMode = o.optInt("mode", 2);
            // 旧数据没有 "pri" 字段时,optInt 兜底 1=中(与默认一致)
            it.priority = o.optInt("pri", 1);
            it.notified = o.optBoolean("not", false);
            return it;
        }
    }

    public static List<Item> load(Context ctx) {
        List<Item> out = new ArrayList<>();
        try {
            String s = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                    .getString(KEY_LIST, "[]");
            JSONArray arr = new JSONArray(s);
            for (int i = 0; i < arr.length(); i++) {
                out.add(Item.fromJson(arr.getJSONObject(i)));
            }
        } catch (Throwable t) { Log.w("TodoStore", "load failed: " + t); }
        return out;
    }

    public static void save(Context ctx, List<Item> items) {
        try {
            JSONArray arr = new JSONArray();
            for (Item it : items) arr.put(it.toJson());
            // apply() writes to disk asynchronously. A JSON error skips the write and leaves the
            // previous value stored.
            ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit().putString(KEY_LIST, arr.toString()).apply();
        } catch (Throwable ignore) {}
    }
}
