/*
 * Stores the registration flags, credentials, app key and login time in one private preferences
 * file, read through ContextHolder's context unless a context is passed in. isRegistered needs
 * both the registered flag and a positive uid, so markRegistered and saveRegistration must both
 * have run. Writes use apply: the disk write happens later, but reads in the same process see the
 * new value at once.
 */
package cn.jiguang.alivesdk.store;

import android.content.Context;
import android.content.SharedPreferences;

import cn.jiguang.alivesdk.util.ContextHolder;

/**
 * The device's account with the server, kept in SharedPreferences so that it outlives the process.
 */
public class RegistrationState {
    private static final String PREFS = "jalive_registration";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * ContextHolder must hold a context first; with none, calling getSharedPreferences on null
     * throws NullPointerException.
     */
    private static SharedPreferences prefs() {
        return prefs(ContextHolder.getContext());
    }

    public static boolean isRegistered() {
        // Example: the flag true but no uid saved reads uid 0 and returns false.
        return prefs().getBoolean("registered", false) && getUid() > 0;
    }

    public static void markRegistered() {
        prefs().edit().putBoolean("registered", true).apply();
    }

    public static void saveRegistration(long uid, String password, String registrationId, String extra) {
        prefs().edit().putLong("uid", uid).putString("password", password)
                .putString("registration_id", registrationId).putString("extra", extra).apply();
    }

    public static void markResponseReceived() {
        prefs().edit().putBoolean("response_received", true).apply();
    }

    public static void saveAppKey(String appKey) {
        prefs().edit().putString("app_key", appKey).apply();
    }

    public static String getAppKey() {
        return prefs().getString("app_key", "");
    }

    public static long getUid() {
        return prefs().getLong("uid", 0);
    }

    public static boolean isAppKeyError() {
        return prefs().getBoolean("app_key_error", false);
    }

    /**
     * Uses the passed context instead of ContextHolder's, so it does not depend on ContextHolder
     * having been set.
     */
    public static void setAppKeyError(Context context, boolean error) {
        prefs(context).edit().putBoolean("app_key_error", error).apply();
    }

    public static void markLoggedIn() {
        prefs().edit().putLong("login_time", System.currentTimeMillis()).apply();
    }

    /**
     * The time stamped on reports, in seconds.
     */
    public static long getReportTime() {
        // Taken from the system clock at each call, not from the stored login_time.
        return System.currentTimeMillis() / 1000;
    }
}
