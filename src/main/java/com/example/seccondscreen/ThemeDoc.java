/*
 * Holds a theme's background and widget list, and parses them from theme.json text. fromJson fills
 * a fresh document field by field, keeps the class defaults for absent keys, and turns any parse
 * failure into a null result. color converts each color value, whether it is a number or a string.
 */
package com.example.seccondscreen;

import android.graphics.Color;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * 一份背屏主题：背景 + 小部件列表，保存为 theme.json。
 * 颜色可写 "#AARRGGBB" / "#RRGGBB" 或整数；坐标为 976x596 画布上的像素。
 */
public final class ThemeDoc {

    public static final class Background {
        /** "solid" / "gradient" / "image" */
        public String type = "gradient";
        public int[] colors = {0xFF1A1A2E, 0xFF16213E};
        /** image 背景的文件名（相对 assetsDir），可为 png/jpg/gif/mp4。 */
        public String file;
    }

    public static final class Widget {
        /** clock / date / text / rect / circle / image / battery */
        public String type;
        public float x, y, w, h, size = 32f;
        public int color = 0xFFFFFFFF;
        public boolean bold;
        public float opacity = 1f;
        public String format, text, file;
        public int fill, border;
        public float borderW, radius;
    }

    public String id;
    public String name;
    public String author;
    /** 资源目录（theme.json 所在文件夹）。 */
    public String assetsDir;
    public Background bg = new Background();
    public List<Widget> widgets = new ArrayList<>();

    /** 解析 theme.json；格式错误返回 null。JSON 里带 "id" 时以它为准，否则用给定的 id。 */
    public static ThemeDoc fromJson(String id, String json) {
        try {
            JSONObject o = new JSONObject(json);
            ThemeDoc d = new ThemeDoc();
            // The name falls back to the id, and the author to an empty string.
            d.id = o.optString("id", id);
            d.name = o.optString("name", id);
            d.author = o.optString("author", "");
            JSONObject b = o.optJSONObject("bg");
            if (b != null) {
                d.bg.type = b.optString("type", "gradient");
                JSONArray cs = b.optJSONArray("colors");
                // An empty or missing colors array keeps the default two colors.
                if (cs != null && cs.length() > 0) {
                    d.bg.colors = new int[cs.length()];
                    for (int i = 0; i < cs.length(); i++) d.bg.colors[i] = color(cs.get(i));
                }
                // isNull is also true for a missing key, so an absent file and a JSON null both
                // give null.
                d.bg.file = b.isNull("file") ? null : b.optString("file", null);
            }
            JSONArray ws = o.optJSONArray("widgets");
            // A missing widgets array leaves the list empty; an entry that is not an object throws
            // and makes the whole document null.
            for (int i = 0; ws != null && i < ws.length(); i++) {
                JSONObject j = ws.getJSONObject(i);
                Widget w = new Widget();
                w.type = j.optString("type");
                w.x = (float) j.optDouble("x", 0);
                w.y = (float) j.optDouble("y", 0);
                w.w = (float) j.optDouble("w", 0);
                w.h = (float) j.optDouble("h", 0);
                w.size = (float) j.optDouble("size", 32);
                // An absent color stays opaque white; an absent fill or border comes out as 0,
                // which is fully transparent.
                w.color = j.has("color") ? color(j.get("color")) : 0xFFFFFFFF;
                w.bold = j.optBoolean("bold", false);
                w.opacity = (float) j.optDouble("opacity", 1);
                w.format = j.isNull("format") ? null : j.optString("format", null);
                w.text = j.isNull("text") ? null : j.optString("text", null);
                w.file = j.isNull("file") ? null : j.optString("file", null);
                w.fill = j.has("fill") ? color(j.get("fill")) : 0;
                w.border = j.has("border") ? color(j.get("border")) : 0;
                w.borderW = (float) j.optDouble("borderW", 0);
                w.radius = (float) j.optDouble("radius", 0);
                d.widgets.add(w);
            }
            return d;
        } catch (Exception e) {
            return null;
        }
    }

    private static int color(Object v) {
        // A JSON number keeps its low 32 bits, so 4294967295 becomes 0xFFFFFFFF. A string goes
        // through Color.parseColor, and its IllegalArgumentException on a bad value makes fromJson
        // return null.
        return v instanceof Number ? ((Number) v).intValue() : Color.parseColor(v.toString());
    }
}
