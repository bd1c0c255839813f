/*
 * Keeps which rear cards are enabled and in what order in the private SharedPreferences file
 * "rear_cards", and pushes the active set to the rear renderer. order merges the saved order with
 * the default list (built-ins, then external slugs), dropping unknown or repeated slugs and
 * appending any missing ones. activeSlugs filters that list by the per-slug enabled flags. Writes
 * use apply, so they reach the in-memory preferences immediately and reach disk later. Most
 * methods are synchronized on the class, so the read-modify-write in move and moveStep cannot
 * interleave with another synchronized call; activeSlugs and syncToRear are not synchronized.
 */
package com.example.seccondscreen;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 百变卡片的启用状态 + 顺序,本地持久化。
 *   prefs "rear_cards" key "order" = slug|slug|...
 *   启用: key "en_<slug>" = true/false (默认 true)
 *   外置卡: key "external_slugs" = slug|slug|...(由 scanExternalCards 写入)
 * 默认序为 CardDefs.ALL 在前、外置卡在后;禁用/重排以 slug 为键,不依赖索引。
 * 至少保留 1 张启用(禁用最后 1 张被拒)。
 */
public final class CardPrefs {

    private static final String PREF = "rear_cards", K_ORDER = "order";
    // 外置卡 slug 列表,'|' 分隔。
    private static final String K_EXTERNAL = "external_slugs";
    private CardPrefs() {}

    private static SharedPreferences p(Context c) {
        return c.getSharedPreferences(PREF, Context.MODE_PRIVATE);
    }

    /** 扫描 files/cards/ 下 *.html 的 slug(文件名去 .html),去掉 CardDefs.ALL 中已有的,
     *  以 '|' 分隔持久化到 external_slugs。扫描出错时按空列表写入。 */
    public static synchronized void scanExternalCards(Context c) {
        List<String> out = new ArrayList<String>();
        try {
            // Looks only in the cards directory under the app's internal files directory.
            File dir = new File(c.getFilesDir(), "cards");
            if (dir.isDirectory()) {
                String[] builtinSlugs = new String[CardDefs.ALL.length];
                for (int i = 0; i < CardDefs.ALL.length; i++) builtinSlugs[i] = CardDefs.ALL[i].slug;
                Set<String> builtin = new HashSet<String>(Arrays.asList(builtinSlugs));
                File[] fs = dir.listFiles();
                if (fs != null) for (File f : fs) {
                    if (!f.isFile() || !f.getName().endsWith(".html")) continue;
                    // Strips the 5 characters of ".html": "snake.html" becomes "snake", and
                    // ".html" alone becomes empty and is skipped on the next line.
                    String slug = f.getName().substring(0, f.getName().length() - 5);
                    if (slug.isEmpty() || builtin.contains(slug)) continue;
                    out.add(slug);
                }
            }
        } catch (Throwable ignore) {}
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < out.size(); i++) { if (i > 0) sb.append('|'); sb.append(out.get(i)); }
        // Written even when the list is empty, which replaces any earlier value; after an
        // exception it holds whatever was collected before the failure.
        p(c).edit().putString(K_EXTERNAL, sb.toString()).apply();
    }

    /** 持久化顺序(所有卡的 slug,含禁用的)。已存 order 中的已知 slug 在前,其余按默认序(内置 + 外置)补尾。 */
    public static synchronized String[] order(Context c) {
        // 基默认序:内置 + external_slugs。
        List<String> def = new ArrayList<String>();
        for (CardDefs.Def d : CardDefs.ALL) def.add(d.slug);
        String extRaw = p(c).getString(K_EXTERNAL, null);
        if (extRaw != null && !extRaw.isEmpty()) {
            // External entries that repeat a built-in or an earlier external slug are not added
            // twice.
            for (String s : extRaw.split("\\|")) if (!s.isEmpty() && !def.contains(s)) def.add(s);
        }
        Set<String> known = new HashSet<String>(def);
        List<String> out = new ArrayList<String>();
        String raw = p(c).getString(K_ORDER, null);
        if (raw != null && !raw.isEmpty()) {
            // With saved "b|x|a|b" and known {a,b,c}, this yields [b,a]; the tail loop then
            // appends c, giving [b,a,c].
            for (String s : raw.split("\\|")) if (known.contains(s) && !out.contains(s)) out.add(s);
        }
        for (String s : def) if (!out.contains(s)) out.add(s);  // 新增/未存者补尾
        return out.toArray(new String[0]);
    }

    public static synchronized boolean enabled(Context c, String slug) {
        // A missing key counts as enabled, so newly found cards start enabled.
        return p(c).getBoolean("en_" + slug, true);
    }

    /** 设启用态。若会禁用最后一张,返回 false(不落盘,保 ≥1 张)。 */
    public static synchronized boolean setEnabled(Context c, String slug, boolean on) {
        if (!on) {
            int enabledN = 0;
            // The count does not check whether slug itself is enabled, so with a single enabled
            // card every disable request returns false.
            for (String s : order(c)) if (enabled(c, s)) enabledN++;
            if (enabledN <= 1) return false;
        }
        // Enabling is always accepted, and the slug is not checked against order.
        p(c).edit().putBoolean("en_" + slug, on).apply();
        return true;
    }

    /** 将 slug 移到 targetIdx(相对完整 order 列表,含禁用的)。 */
    public static synchronized void move(Context c, String slug, int targetIdx) {
        List<String> o = new ArrayList<String>(Arrays.asList(order(c)));
        int cur = o.indexOf(slug);
        // With order [a,b,c], move(c, 0) gives [c,a,b]; an unknown slug, an out-of-range index or
        // no change leaves the saved order untouched.
        if (cur < 0 || targetIdx < 0 || targetIdx >= o.size() || cur == targetIdx) return;
        o.remove(cur); o.add(targetIdx, slug);
        saveOrder(c, o);
    }

    /** 将 slug 在完整 order 列表中移动 delta 位;越界则不动。 */
    public static synchronized void moveStep(Context c, String slug, int delta) {
        List<String> o = new ArrayList<String>(Arrays.asList(order(c)));
        int cur = o.indexOf(slug);
        // With [a,b,c], moveStep(a, 1) gives [b,a,c]; delta 0 re-saves the same order.
        int target = delta + cur;
        if (cur < 0 || target < 0 || target >= o.size()) return;
        o.remove(cur); o.add(target, slug);
        saveOrder(c, o);
    }

    /** 清空全部卡片设置(顺序、启用态、外置 slug)。 */
    public static synchronized void reset(Context c) {
        // This also drops external_slugs, so external cards leave order until scanExternalCards
        // runs again.
        p(c).edit().clear().apply();
    }

    private static void saveOrder(Context c, List<String> o) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < o.size(); i++) { if (i > 0) sb.append('|'); sb.append(o.get(i)); }
        // Stores the full list including disabled cards, with the same '|' format that order
        // splits.
        p(c).edit().putString(K_ORDER, sb.toString()).apply();
    }

    /** 启用卡的 slugs(有序)。全禁用兜底首卡。 */
    public static String[] activeSlugs(Context c) {
        List<String> out = new ArrayList<String>();
        for (String s : order(c)) if (enabled(c, s)) out.add(s);
        // Guarantees a non-empty result, so callers such as render always have at least one card
        // to clamp their index against.
        if (out.isEmpty()) out.add(CardDefs.ALL[0].slug);
        return out.toArray(new String[0]);
    }

    /** 在后台线程把当前启用卡的面板底、卡面和 slug 列表推给 RearInjector;失败只记日志。 */
    public static void syncToRear(Context c) {
        // Each call starts a new thread, so overlapping syncs can finish in either order.
        new Thread(() -> {
            try {
                // 同一份 slugs 用于预载、渲染与下发。
                String[] slugs = activeSlugs(c);
                CardPanelRenderer.preloadSlugs(c, slugs);
                // renderFaces reads only the BY_SLUG cache, which is why preloadSlugs must run
                // first with the same slugs.
                RearInjector.setCardArtwork(CardPanelRenderer.renderChrome(c),
                        CardPanelRenderer.renderFaces(slugs));
                RearInjector.setCardSlugs(slugs);
            } catch (Throwable e) {
                Log.w("CardPrefs", "syncToRear failed", e);
            }
        }, "card-config-sync").start();
    }
}
