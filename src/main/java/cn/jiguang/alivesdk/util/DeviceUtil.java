package cn.jiguang.alivesdk.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class DeviceUtil {
    /**
     * 0 when the last getDeviceId call made the id, 1 when it found it kept.
     */
    public static int deviceIdStatus = 0;

    /**
     * A random id made on the first call and kept, so the device keeps it across runs.
     */
    public static synchronized String getDeviceId(Context context) {
        SharedPreferences sp = context.getSharedPreferences("jalive_device", Context.MODE_PRIVATE);
        String id = sp.getString("device_id", null);
        if (id != null) {
            deviceIdStatus = 1;
            return id;
        }
        id = UUID.randomUUID().toString().replace("-", "");
        sp.edit().putString("device_id", id).apply();
        deviceIdStatus = 0;
        return id;
    }
}
