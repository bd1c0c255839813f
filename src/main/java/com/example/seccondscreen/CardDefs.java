package com.example.seccondscreen;

import android.content.Context;

import java.io.File;

/**
 * 小组件定义（id + 中文名 + 副标题 + 描述 + 渐变色 + 存储 key）
 */
public final class CardDefs {
    private CardDefs() {}

    public static final class Def {
        public final String slug;
        public final String title;        // 中文卡片名
        public final String subtitle;     // 角标小副标题
        public final String desc;         // 描述文字
        public final int color1, color2;  // 渐变色
        public final String icon;         // 封面大字/emoji
        public final String storageKey;   // 存进度的 key，null=无进度卡片

        Def(String slug, String title, String subtitle, String desc,
            int color1, int color2, String icon, String storageKey) {
            this.slug = slug; this.title = title; this.subtitle = subtitle;
            this.desc = desc; this.color1 = color1; this.color2 = color2;
            this.icon = icon; this.storageKey = storageKey;
        }
    }

    /**
     * 按 slug 查找内置小组件
     */
    public static Def bySlug(String slug) {
        if (slug == null) return null;
        // A linear scan over ALL; the first Def with a matching slug wins.
        for (Def d : ALL) if (d.slug.equals(slug)) return d;
        return null;
    }

    /**
     * 按 slug 查找小组件（先查内置表，再 fallback 到文件系统存在性）。
     * 动态下载的小组件会用 slug hash 分配一个稳定颜色 + emoji 图标，
     * 这样同一个下载的小组件多次启动渲染样式一致。
     */
    public static Def bySlug(Context ctx, String slug) {
        Def d = bySlug(slug);
        if (d != null) return d;
        if (ctx == null || slug == null || slug.isEmpty()) return null;
        // Only slugs that have an HTML file on disk get a fallback Def; unknown slugs return null.
        if (!new File(ctx.getFilesDir(), "cards/" + slug + ".html").isFile()) return null;
        // 为下载到的小组件生成 fallback Def（颜色 hash 稳定 + 通用 emoji）
        String prettyTitle = slug.replaceAll("^\\d+-?", "").replace('-', ' ').replace('_', ' ');
        if (!prettyTitle.isEmpty()) prettyTitle = Character.toUpperCase(prettyTitle.charAt(0)) + prettyTitle.substring(1);
        else prettyTitle = slug;
        // 15 种配色, 根据 slug hash 稳定选取
        int[] palette = {
            0xFF6366F1, 0xFF10B981, 0xFFF59E0B, 0xFFEF4444,
            0xFF3B82F6, 0xFF8B5CF6, 0xFFEC4899, 0xFF14B8A6,
            0xFFF97316, 0xFF06B6D4, 0xFF84CC16, 0xFF7C3AED,
            0xFFDB2777, 0xFF0EA5E9, 0xFF22C55E
        };
        // The hash is stable for a given string, so the same downloaded slug always gets the same
        // colors. The mask keeps Integer.MIN_VALUE, which Math.abs leaves negative, at 0.
        int idx = Math.abs(slug.hashCode()) & Integer.MAX_VALUE;
        int c1 = palette[idx % palette.length];
        // The second color comes from the hash shifted right by 3, so it usually differs from c1
        // but can be the same.
        int c2 = palette[(idx >> 3) % palette.length];
        // storageKey is null, so downloaded cards are treated as cards without saved progress.
        return new Def(slug, prettyTitle, "服务器下载",
            "外部卡片：" + prettyTitle + "。",
            c1, c2, "🎫", null);
    }

    /**
     * 内置默认小组件
     */
    public static final Def[] ALL = {
        new Def("clicker", "点按计数", "狂点解压",
            "背屏上的大号解压金币，每点一下 +1，自动保留最高纪录。",
            0xFF6366F1, 0xFF8B5CF6, "👆", "clickerBest"),
        new Def("memory", "记忆翻牌", "翻牌配对",
            "4×3 记忆翻牌，找出相同的一对 emoji，挑战更少翻牌次数。",
            0xFF10B981, 0xFF34D399, "🎲", null),
        new Def("g2048", "2048 Mini", "背屏版",
            "为背屏重排的 2048：上下左右滑动合并数字，上滑退出，最高分本地保存。",
            0xFFF59E0B, 0xFFFBBF24, "2048", "r2048best"),
        new Def("breakout", "打砖块", "经典小游戏",
            "点按屏幕左右侧移动挡板接球，自动发球，打碎全部砖块通关。",
            0xFFEF4444, 0xFFF87171, "🧱", null),
        new Def("todo", "我的待办", "轻量清单",
            "背屏随手勾选今日待办，进度条一目了然，勾选状态本地保留。",
            0xFF3B82F6, 0xFF60A5FA, "✅", "todoDoneV1"),
    };

    /** 内置小组件的 slug 列表 */
    public static String[] defaultSlugs() {
        // Keeps the order of ALL.
        String[] s = new String[ALL.length];
        for (int i = 0; i < ALL.length; i++) s[i] = ALL[i].slug;
        return s;
    }
}
