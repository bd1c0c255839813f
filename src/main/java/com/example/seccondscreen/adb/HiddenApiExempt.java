package com.example.seccondscreen.adb;

import java.lang.reflect.Method;

/** Lifts the platform's hidden-API limits (Android 9+) through VMRuntime; a no-op where there are none. */
public final class HiddenApiExempt {
    private HiddenApiExempt() {}

    public static void exemptAll() {
        try {
            Method forName = Class.class.getDeclaredMethod("forName", String.class);
            Method getMethod = Class.class.getDeclaredMethod("getDeclaredMethod", String.class, Class[].class);
            Class<?> vmRuntime = (Class<?>) forName.invoke(null, "dalvik.system.VMRuntime");
            Method getRuntime = (Method) getMethod.invoke(vmRuntime, "getRuntime", null);
            Method setExemptions = (Method) getMethod.invoke(vmRuntime, "setHiddenApiExemptions",
                    new Class[]{String[].class});
            setExemptions.invoke(getRuntime.invoke(null), (Object) new String[]{"L"});
        } catch (Throwable ignored) {
            // No hidden-API policy here (or already exempt): nothing to lift.
        }
    }
}
