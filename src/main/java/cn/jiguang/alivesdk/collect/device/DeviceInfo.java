/*
 * Reads device descriptors from android.os.Build constants and the display metrics; no value is
 * cached, so each call reads the current one.
 */
package cn.jiguang.alivesdk.collect.device;

import android.content.Context;
import android.os.Build;
import android.util.DisplayMetrics;

public class DeviceInfo {

    /**
     * The context argument is not used; the result is Build.DISPLAY.
     */
    public static String getRom(Context context) {
        return Build.DISPLAY;
    }

    public static String getModel() {
        return Build.MODEL;
    }

    public static String getManufacturer() {
        return Build.MANUFACTURER;
    }

    /**
     * The screen size in pixels as "width*height".
     */
    public static String getResolution(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        return dm.widthPixels + "*" + dm.heightPixels;
    }
}
