package cn.jiguang.alivesdk.session;

import cn.jiguang.alivesdk.log.Logger;
import cn.jiguang.alivesdk.report.ReportUtils;
import cn.jiguang.alivesdk.util.ContextHolder;

public class SessionManager {

    /**
     * Starts the session's work once the device is logged in: reports left by an earlier run go
     * out first.
     */
    public static void onLoggedIn() {
        Logger.dd("SessionManager", "session started");
        ReportUtils.flushReportFiles(ContextHolder.getContext());
    }
}
