package com.example.seccondscreen;

import android.content.Context;
import android.content.SharedPreferences;

/** 当前登录用户，保存在 "user" 偏好里，启动时 load。 */
public final class UserStore {
    private static final String PREFS = "user";

    public static String token, username, email, avatar, userCode;
    public static boolean isAdmin, isVip;
    public static int userId;

    private UserStore() {}

    public static boolean isLoggedIn() {
        return token != null && !token.isEmpty();
    }

    public static void load(Context ctx) {
        SharedPreferences p = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        token = p.getString("token", null);
        username = p.getString("username", null);
        email = p.getString("email", null);
        avatar = p.getString("avatar", null);
        isAdmin = p.getBoolean("isAdmin", false);
        isVip = p.getBoolean("isVip", false);
        userId = p.getInt("userId", 0);
        userCode = p.getString("userCode", null);
    }

    public static void save(Context ctx, String token, String username, String email, String avatar,
                            boolean isAdmin, boolean isVip, int userId, String userCode) {
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putString("token", token).putString("username", username).putString("email", email)
                .putString("avatar", avatar).putBoolean("isAdmin", isAdmin).putBoolean("isVip", isVip)
                .putInt("userId", userId).putString("userCode", userCode).apply();
        load(ctx);
    }

    public static void clear(Context ctx) {
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().clear().apply();
        load(ctx);
    }
}
