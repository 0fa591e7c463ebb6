package cn.jiguang.alivesdk.report;

/**
 * A one-method listener that is handed an integer result code.
 */
public interface ReportCallback {
    void onResult(int code);
}
