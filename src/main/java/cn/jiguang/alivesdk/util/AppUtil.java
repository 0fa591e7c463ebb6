/*
 * Reads facts about the host app and its network: manifest meta-data, version name, whether the
 * app is unchanged since install, and connectivity. Package-manager lookups that fail are logged
 * and give an empty string or false instead of throwing.
 */
package cn.jiguang.alivesdk.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.NetworkInfo;
import android.os.Bundle;

import cn.jiguang.alivesdk.log.Logger;

public class AppUtil {
    /** Manifest meta-data keys that the host app sets. */
    private static final String META_APPKEY = "JALIVE_APPKEY";
    private static final String META_CHANNEL = "JALIVE_CHANNEL";

    public static boolean isNetworkConnected(Context context) {
        NetworkInfo info = NetUtil.activeNetwork(context);
        // A network that exists but is still connecting counts as not connected.
        return info != null && info.isConnected();
    }

    public static String getAppKey(Context context) {
        return getMetaData(context, META_APPKEY);
    }

    public static String getChannel() {
        // Uses ContextHolder's context; with none set, the lookup fails inside getMetaData's try
        // and returns an empty string.
        return getMetaData(ContextHolder.getContext(), META_CHANNEL);
    }

    private static String getMetaData(Context context, String key) {
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle meta = info.metaData;
            Object value = meta != null ? meta.get(key) : null;
            // Values become text through toString, so a numeric entry such as 12345 returns
            // "12345"; a missing key or a missing meta-data block returns an empty string.
            return value != null ? value.toString() : "";
        } catch (Throwable e) {
            Logger.w("AppUtil", "read meta-data " + key + " failed:" + e.getMessage());
            return "";
        }
    }

    public static String getVersionName(Context context) {
        PackageInfo info = getPackageInfo(context);
        return info != null && info.versionName != null ? info.versionName : "";
    }

    /**
     * True while the app has not been updated since it was installed.
     */
    public static boolean isInstallation(Context context) {
        PackageInfo info = getPackageInfo(context);
        // Equal times mean the first install is still the current one, since an update moves
        // lastUpdateTime later; a failed lookup returns false.
        return info != null && info.firstInstallTime == info.lastUpdateTime;
    }

    private static PackageInfo getPackageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (Throwable e) {
            Logger.w("AppUtil", "get package info failed:" + e.getMessage());
            return null;
        }
    }
}
