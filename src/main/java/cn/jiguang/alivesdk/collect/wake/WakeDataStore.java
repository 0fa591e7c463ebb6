package cn.jiguang.alivesdk.collect.wake;

import android.content.Context;
import android.os.Bundle;

import cn.jiguang.alivesdk.log.Logger;
import cn.jiguang.alivesdk.report.ReportUtils;

import org.json.JSONObject;

public class WakeDataStore {

    /**
     * Reports one wake by another app: the bundle's values and the wake type, under the base
     * info whose "type" names the record's kind.
     */
    public static void report(Context context, Bundle data, int type) {
        try {
            JSONObject record = new JSONObject();
            for (String key : data.keySet()) {
                record.put(key, JSONObject.wrap(data.get(key)));
            }
            record.put("wake_type", type);
            ReportUtils.reportObject(context, ReportUtils.fillBaseInfo(context, record, "android_awake"));
        } catch (Exception e) {
            Logger.w("WakeDataStore", "report wake data failed:" + e.getMessage());
        }
    }
}
