package cn.jiguang.alivesdk.report;

import java.io.File;

public class ReportFileCleaner {

    /**
     * Removes a report file once it has been sent.
     */
    public static void clean(File file) {
        ReportFileStore.delete(file);
    }
}
