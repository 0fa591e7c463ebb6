/*
 * Keeps one process-wide Context, preferring the application context over the one passed in; a
 * null argument leaves the stored value as it was.
 */
package cn.jiguang.alivesdk.util;

import android.content.Context;

public class ContextHolder {
    private static volatile Context appContext;

    public static void setContext(Context context) {
        if (context == null) return;
        Context app = context.getApplicationContext();
        appContext = app != null ? app : context;
    }

    public static Context getContext() {
        // Null until setContext has run with a non-null context.
        return appContext;
    }
}
