package cn.jiguang.alivesdk.http;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Mutable settings for one HttpClient.execute call: URL, headers, timeouts, input and output
 * flags, an optional CertConfig and a body. Nothing is checked here; execute reads each field when
 * it opens the connection.
 */
public class HttpRequest {
    private String url;
    /**
     * LinkedHashMap keeps headers in the order first set; setting the same name again replaces the
     * value in its old place.
     */
    private final Map<String, String> headers = new LinkedHashMap<>();
    /**
     * Milliseconds; the default 0 means HttpURLConnection waits without limit.
     */
    private int connectTimeout;
    private int readTimeout;
    private boolean doOutput;
    /**
     * Input on and output off by default, so a fresh request is sent as a GET.
     */
    private boolean doInput = true;
    private CertConfig certConfig;
    private byte[] body;

    public HttpRequest(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * Returns the field itself, so a caller's changes to the map reach the request.
     */
    public Map<String, String> getHeaders() {
        return headers;
    }

    public void setHeader(String name, String value) {
        headers.put(name, value);
    }

    public int getConnectTimeout() {
        return connectTimeout;
    }

    public void setConnectTimeout(int connectTimeout) {
        this.connectTimeout = connectTimeout;
    }

    public int getReadTimeout() {
        return readTimeout;
    }

    public void setReadTimeout(int readTimeout) {
        this.readTimeout = readTimeout;
    }

    public boolean isDoOutput() {
        return doOutput;
    }

    public void setDoOutput(boolean doOutput) {
        this.doOutput = doOutput;
    }

    public boolean isDoInput() {
        return doInput;
    }

    public void setDoInput(boolean doInput) {
        this.doInput = doInput;
    }

    public CertConfig getCertConfig() {
        return certConfig;
    }

    public void setCertConfig(CertConfig certConfig) {
        this.certConfig = certConfig;
    }

    public byte[] getBody() {
        return body;
    }

    public void setBody(byte[] body) {
        this.body = body;
    }
}
