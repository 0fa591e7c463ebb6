/*
 * Wraps android.util.Log so that most SDK logging depends on DebugConfig.debugMode, which each
 * call reads afresh, so turning debug mode on or off affects the very next message.
 */
package cn.jiguang.alivesdk.log;

import android.util.Log;

import cn.jiguang.alivesdk.DebugConfig;

/**
 * v, d, i, w and e print only in debug mode; dd, ww and ee always print.
 */
public class Logger {
    public static void v(String tag, String msg) {
        if (DebugConfig.debugMode) Log.v(tag, msg);
    }

    public static void d(String tag, String msg) {
        if (DebugConfig.debugMode) Log.d(tag, msg);
    }

    public static void i(String tag, String msg) {
        if (DebugConfig.debugMode) Log.i(tag, msg);
    }

    public static void w(String tag, String msg) {
        if (DebugConfig.debugMode) Log.w(tag, msg);
    }

    public static void e(String tag, String msg) {
        if (DebugConfig.debugMode) Log.e(tag, msg);
    }

    /**
     * The doubled-letter methods skip the debug check and print in every mode, including release
     * builds.
     */
    public static void dd(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void ww(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void ee(String tag, String msg) {
        Log.e(tag, msg);
    }
}
