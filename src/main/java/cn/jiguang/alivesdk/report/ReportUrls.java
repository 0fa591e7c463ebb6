package cn.jiguang.alivesdk.report;

import android.content.Context;
import android.text.TextUtils;

import java.util.Collections;
import java.util.Set;

import cn.jiguang.alivesdk.DebugConfig;
import cn.jiguang.alivesdk.log.Logger;

public class ReportUrls {

    /**
     * The report server's address; the test URL replaces it when debug mode, the test-server
     * switch and a non-empty URL are all set.
     */
    public static Set<String> getUrls(Context context) {
        if (DebugConfig.debugMode && DebugConfig.testServerEnabled && !TextUtils.isEmpty(DebugConfig.reportTestUrl)) {
            Logger.d("ReportUrls", "use test url:" + DebugConfig.reportTestUrl);
            return Collections.singleton(DebugConfig.reportTestUrl);
        }
        return Collections.singleton("https://stats.sdk.example/v3/report");
    }
}
