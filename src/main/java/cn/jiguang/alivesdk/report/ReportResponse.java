package cn.jiguang.alivesdk.report;

/**
 * Outcome of one report upload: code 0, -1, -2 or -3 as HttpClient.post sets them, plus the
 * server's body, empty when no connection was made.
 */
public class ReportResponse {
    private final int code;
    private final String response;

    public ReportResponse(int code, String response) {
        this.code = code;
        this.response = response;
    }

    public int getCode() {
        return code;
    }

    public String getResponse() {
        return response;
    }
}
