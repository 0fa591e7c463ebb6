/*
 * Sends HTTP requests through HttpURLConnection and wraps report uploads. post builds an
 * HttpRequest with a JSON body, a Basic Authorization header from ReportUtils and, when the static
 * cert is non-empty, a CertConfig; execute opens the connection, applies the request's settings,
 * writes the body and reads the status and body through read. post turns the outcome into a
 * ReportResponse code and repeats only when execute throws.
 */
package cn.jiguang.alivesdk.http;

import android.content.Context;
import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import cn.jiguang.alivesdk.log.Logger;
import cn.jiguang.alivesdk.report.ReportResponse;
import cn.jiguang.alivesdk.report.ReportUtils;

public class HttpClient {
    /**
     * The server certificate (PEM) that requests trust; none by default.
     */
    private static volatile String cert = "";

    public static String getCert() {
        return cert;
    }

    /**
     * Later post calls read the field when they build their request; volatile makes a value set on
     * one thread visible to the upload thread.
     */
    public static void setCert(String value) {
        cert = value;
    }

    /**
     * Sends the request, a POST when it has output, and returns the status and body. A failed
     * connection throws.
     */
    public static HttpResponse execute(Context context, HttpRequest request) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(request.getUrl()).openConnection();
        try {
            // The custom socket factory applies only to HTTPS URLs whose request carries a
            // CertConfig; plain HTTP ignores it.
            if (conn instanceof HttpsURLConnection && request.getCertConfig() != null) {
                ((HttpsURLConnection) conn).setSSLSocketFactory(request.getCertConfig().getSocketFactory());
            }
            conn.setConnectTimeout(request.getConnectTimeout());
            conn.setReadTimeout(request.getReadTimeout());
            conn.setDoInput(request.isDoInput());
            conn.setDoOutput(request.isDoOutput());
            // The method follows doOutput alone, so doOutput true means POST even when the body is
            // null.
            conn.setRequestMethod(request.isDoOutput() ? "POST" : "GET");
            for (Map.Entry<String, String> header : request.getHeaders().entrySet()) {
                conn.setRequestProperty(header.getKey(), header.getValue());
            }
            // A null body sends nothing; try-with-resources closes the stream, ending the body
            // before getResponseCode asks for the status.
            if (request.isDoOutput() && request.getBody() != null) {
                try (OutputStream out = conn.getOutputStream()) {
                    out.write(request.getBody());
                }
            }
            // Sends the request if it has not gone yet and blocks for the status line, bounded by
            // the timeouts set above.
            int status = conn.getResponseCode();
            // For 400 and above the body comes from getErrorStream, as getInputStream throws on
            // error statuses; getErrorStream can return null, which read turns into an empty
            // string.
            InputStream in = status < 400 ? conn.getInputStream() : conn.getErrorStream();
            return new HttpResponse(status, read(in));
        } finally {
            // Runs whether the method returns or throws.
            conn.disconnect();
        }
    }

    /**
     * Posts a report signed with the report credentials, trying up to tries times while the
     * connection fails: 0 for HTTP 200, -3 for 401, -1 with the body for another status and -2
     * when no connection was made.
     */
    public static ReportResponse post(String url, String body, Context context, int tries) {
        HttpRequest request = new HttpRequest(url);
        request.setHeader("Content-Type", "application/json");
        request.setHeader("Authorization", "Basic " + ReportUtils.buildBasicAuth(body));
        // Both timeouts are 30000 ms.
        request.setConnectTimeout(30 * 1000);
        request.setReadTimeout(30 * 1000);
        request.setDoOutput(true);
        // A null or empty cert leaves the system's trust in place.
        if (!TextUtils.isEmpty(cert)) {
            request.setCertConfig(new CertConfig(cert));
        }
        request.setBody(body.getBytes(StandardCharsets.UTF_8));
        // With tries at 0 or less the loop never runs and the result is -2. Example: tries 3, two
        // connection failures, then a 500 reply gives -1 with the 500 body after three attempts.
        for (int i = 0; i < tries; i++) {
            try {
                HttpResponse response = execute(context, request);
                // Any reply, whatever its status, ends the loop; only an exception leads to
                // another attempt.
                if (response.getStatusCode() == 200) return new ReportResponse(0, response.getBody());
                if (response.getStatusCode() == 401) return new ReportResponse(-3, response.getBody());
                return new ReportResponse(-1, response.getBody());
            } catch (Exception e) {
                Logger.w("HttpClient", "post failed (" + (i + 1) + "/" + tries + "):" + e.getMessage());
            }
        }
        return new ReportResponse(-2, "");
    }

    private static String read(InputStream in) throws IOException {
        // A null stream gives an empty string rather than an exception.
        if (in == null) return "";
        try (InputStream input = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Reads in 4096-byte chunks into memory and decodes once as UTF-8 at the end, so a
            // multi-byte character split across chunks stays whole.
            byte[] buffer = new byte[4096];
            int n;
            while ((n = input.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }
}
