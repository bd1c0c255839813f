/*
 * Keeps installed themes as folders under files/themes, each known by its folder name, and stores
 * the chosen id in shared preferences. current loads the chosen folder through load and falls back
 * to the built-in default JSON. imported runs every folder through the same load and keeps the
 * ones that parse.
 */
package com.example.seccondscreen;

import android.content.Context;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * 本机主题：每个主题一个文件夹 files/themes/&lt;id&gt;/（theme.json + 资源），
 * 当前主题 id 存在 "themes" 偏好里；未选择时用内置默认主题。
 */
public final class ThemeManager {
    public static final String DEFAULT_ID = "default";
    private static final String PREFS = "themes";

    /** 内置默认主题：渐变 + 时钟 + 日期 + 电量。 */
    static final String DEFAULT_JSON = "{\"name\":\"默认\",\"author\":\"\","
            + "\"bg\":{\"type\":\"gradient\",\"colors\":[\"#FF1A1A2E\",\"#FF0F3460\"]},"
            + "\"widgets\":["
            + "{\"type\":\"clock\",\"x\":0,\"y\":150,\"size\":150,\"color\":\"#FFFFFFFF\",\"bold\":true},"
            + "{\"type\":\"date\",\"x\":0,\"y\":340,\"size\":40,\"color\":\"#CCFFFFFF\"},"
            + "{\"type\":\"battery\",\"x\":0,\"y\":420,\"size\":34,\"color\":\"#FFFFFFFF\"}]}";

    private ThemeManager() {}

    public static File root(Context ctx) {
        return new File(ctx.getFilesDir(), "themes");
    }

    public static String currentId(Context ctx) {
        return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("current", DEFAULT_ID);
    }

    public static void setCurrent(Context ctx, String id) {
        // commit writes synchronously, so a currentId call made right after sees the new id.
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString("current", id).commit();
    }

    /** The chosen theme, or the built-in default when none is chosen or it is gone. */
    public static ThemeDoc current(Context ctx) {
        ThemeDoc d = load(ctx, currentId(ctx));
        if (d != null) return d;
        d = ThemeDoc.fromJson(DEFAULT_ID, DEFAULT_JSON);
        // The default points at a "default" folder that may not exist; its widgets name no files.
        d.assetsDir = new File(root(ctx), DEFAULT_ID).getAbsolutePath();
        return d;
    }

    public static boolean isImported(Context ctx, String id) {
        return new File(new File(root(ctx), id), "theme.json").isFile();
    }

    public static List<ThemeDoc> imported(Context ctx) {
        List<ThemeDoc> out = new ArrayList<>();
        File[] dirs = root(ctx).listFiles();
        // listFiles gives null when the themes folder does not exist yet, and the result is then
        // empty.
        if (dirs == null) return out;
        for (File dir : dirs) {
            // Folders without theme.json, and ones whose JSON fails to parse, are skipped; the
            // order is whatever listFiles returns.
            ThemeDoc d = load(ctx, dir.getName());
            if (d != null) out.add(d);
        }
        return out;
    }

    static ThemeDoc load(Context ctx, String id) {
        // Checking for theme.json first makes a missing theme a plain null.
        if (!isImported(ctx, id)) return null;
        try {
            File dir = new File(root(ctx), id);
            ThemeDoc d = ThemeDoc.fromJson(id, new String(
                    Files.readAllBytes(new File(dir, "theme.json").toPath()), StandardCharsets.UTF_8));
            // A theme loaded from its folder is known by the folder's name, whatever id its JSON carries.
            if (d != null) { d.id = id; d.assetsDir = dir.getAbsolutePath(); }
            return d;
        } catch (Exception e) {
            return null;
        }
    }
}
