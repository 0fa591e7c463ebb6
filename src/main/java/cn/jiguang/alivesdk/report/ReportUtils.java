/*
 * Turns JSON report records into uploaded batches. sendReport flushes stored report files, then,
 * on a task thread, packs the records with ReportPacker and splits them with partitionArray. It
 * wraps each part with container info (uid, app key, SDK versions, network, channel, app version),
 * saves it to a file and uploads it on a network task. uploadToUrls tries each configured report
 * URL in turn until one returns 0, and cleans the file on success. reportWithCallback sends one
 * object without saving a file and passes the result code to a callback.
 */
package cn.jiguang.alivesdk.report;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.webkit.URLUtil;

import cn.jiguang.alivesdk.store.RegistrationState;
import cn.jiguang.alivesdk.http.HttpClient;
import cn.jiguang.alivesdk.task.Task;
import cn.jiguang.alivesdk.task.TaskExecutor;
import cn.jiguang.alivesdk.log.Logger;
import cn.jiguang.alivesdk.util.AppUtil;
import cn.jiguang.alivesdk.util.AuthKeys;
import cn.jiguang.alivesdk.util.BasicAuthEncoder;
import cn.jiguang.alivesdk.util.ByteStringDecoder;
import cn.jiguang.alivesdk.util.NetUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReportUtils {

    private static String pendingTag = "";

    /**
     * Walks the array from last to first and skips null or empty objects. With needLimit, it
     * starts a new part whenever adding an object would push the current part past
     * singleByteLimit. An object larger than that limit still goes into a part of its own. Example
     * with a 40 KB part limit and [A 30 KB, B 20 KB, C 15 KB]: C gives 15 KB, B raises it to 35
     * KB, A would make 65 KB, so the result is [[C, B], [A]]. Without needLimit, every non-empty
     * object goes into one part in reverse order.
     */
    public static ArrayList<JSONArray> partitionArray(JSONArray originArr, boolean needLimit, int singleByteLimit, int sumByteLimit) {
        ArrayList<JSONArray> list = new ArrayList<>();
        if (originArr == null || originArr.length() == 0) return list;
        JSONArray arrSingleTag = new JSONArray();

        int singleByteSize = 0;
        int sumByteSize = 0;
        for (int i = originArr.length() - 1; i >= 0; i--) {
            JSONObject obj = originArr.optJSONObject(i);
            if (obj == null || obj.length() == 0) continue;

            if (needLimit) {
                try {
                    // An object whose size cannot be computed is logged and skipped, and the
                    // running totals stay unchanged.
                    int objByteSize = ReportJsonHelper.byteSize(obj);
                    // The total check comes first. The object that would cross sumByteLimit ends
                    // the loop, so it and every lower-index object are left out of all parts.
                    if (sumByteSize + objByteSize > sumByteLimit) {
                        break;
                    }
                    if (singleByteSize + objByteSize > singleByteLimit) { // 单个分片超标
                        if (arrSingleTag.length() > 0) {
                            list.add(arrSingleTag);
                        }
                        arrSingleTag = new JSONArray();
                        arrSingleTag.put(obj);
                        singleByteSize = objByteSize;
                    } else {
                        arrSingleTag.put(obj);
                        singleByteSize += objByteSize;
                    }
                    sumByteSize += objByteSize;
                } catch (Exception e) {
                    Logger.w("ReportUtils", "partition exception:" + e.getMessage());
                    continue;
                }
            } else {
                arrSingleTag.put(obj);
            }
        }

        if (arrSingleTag.length() > 0) {
            list.add(arrSingleTag);
        }
        return list;
    }


    public static void flushReportFiles(Context context) {
        ReportFileStore.flush(context);
    }

    public static void reportArray(final Context context, JSONArray result) {
        // Only this entry point applies the size limits; reportObject and reportArrayOnce pass
        // false, so their records go into a single part of any size.
        sendReport(context, result, false, true);
    }

    public static void reportObject(final Context context, JSONObject result) {
        JSONArray jsonArr = new JSONArray();
        jsonArr.put(result);
        sendReport(context, jsonArr, false, false);
    }

    public static void reportArrayOnce(final Context context, JSONArray result) {
        sendReport(context, result, false, false);
    }

    /**
     * 上报完成后回调
     */
    public static void reportWithCallback(final Context context, JSONObject result, ReportCallback callback) {
        reportWithoutStore(context, result, callback);
    }

    public static void sendReport(Context context, JSONArray result,
                                  final boolean priority, final boolean needLimit) {
        // The report counts as empty when it is null, has no elements, or has exactly one element
        // that is null or an empty object.
        int reportLength = result != null ? result.length() : 0;
        boolean isEmpty = (reportLength == 0);
        if (reportLength == 1) {
            JSONObject obj = result.optJSONObject(0);
            isEmpty = obj == null || obj.length() == 0;
        }

        // Stored files are flushed on the caller's thread before the emptiness check, so this
        // happens even for an empty report.
        flushReportFiles(context);
        if (isEmpty) {
            Logger.d("ReportUtils", "report is empty, no need upload");
        } else {
            TaskExecutor.execute(new Task() {
                @Override
                public void run() {
                    uploadPartitions(context, result, priority, needLimit);
                }
            });
        }
    }

    private static void uploadPartitions(final Context context, JSONArray result,
                                         final boolean priority, final boolean needLimit) {
        try {
            JSONArray source = ReportPacker.pack(result);
            if (source == null || source.length() <= 0) {
                Logger.d("ReportUtils", "origin data is empty");
                return;
            }
            final JSONObject containerInfo = buildContainerInfo(context);
            String logTag = priority ? "prior" : "normal";

            // When needLimit is set, parts are capped at 40 KiB (40960 bytes) each and 200 KiB
            // (204800 bytes) in total.
            ArrayList<JSONArray> listPartition = partitionArray(source, needLimit, 40 * 1024, 200 * 1024);
            boolean wrapFailed = false;
            // Without container info, each part is still written under the nowrap directory and
            // then deleted right away, so nothing is sent.
            if (containerInfo == null) {
                Logger.w("ReportUtils", "wrap data failed");
                wrapFailed = true;
            }

            for (JSONArray arr : listPartition) {
                final JSONObject wrapArr = wrapContent(arr, containerInfo);
                // The subdirectory combines the priority and the wrap state. For example, a normal
                // report with container info is saved under /normal/tmp.
                final File file = ReportFileStore.save(context,
                        File.separator + logTag + File.separator + (containerInfo != null ? "tmp" : "nowrap"), wrapArr);

                if (wrapFailed) { // 打包数据失败，就不上传了
                    ReportFileStore.delete(file);
                } else {
                    TaskExecutor.executeNetwork(new Task() {
                        @Override
                        public void run() {
                            // A sent file is removed by the upload; a failed one stays for a later flush.
                            uploadToUrls(context, wrapArr, file);
                        }
                    });
                }

            }
        } catch (Throwable t) {
            Logger.e("ReportUtils", "report exception:" + t.getMessage());
        }
    }

    private static JSONObject wrapContent(JSONArray result, JSONObject containerInfo) {
        JSONObject outObj = new JSONObject();
        try {
            // Records go under "content", and the container fields are then merged into the same
            // top-level object beside them.
            outObj.put("content", result);
        } catch (JSONException ignored) {
        }
        ReportJsonHelper.merge(outObj, containerInfo);
        return outObj;
    }

    /**
     * Returns null when fillContainerInfo reports a missing uid or app key, or when it throws, so
     * callers must check before wrapping.
     */
    public static JSONObject buildContainerInfo(Context context) {
        try {
            JSONObject containerObj = new JSONObject();
            if (!fillContainerInfo(containerObj, context)) {
                return null;
            }
            return containerObj;
        } catch (Exception e) {
            Logger.w("ReportUtils", "wrapContainerInfo exception:" + e);
        }

        return null;
    }

    /**
     * 填充通用的扩展字段。
     */
    public static JSONObject fillBaseInfo(Context context, JSONObject jsonObject, String type) {
        // A null argument makes a new object, so callers must use the returned object rather than
        // the one they passed in.
        if (jsonObject == null) {
            jsonObject = new JSONObject();
        }
        try {
            jsonObject.put("itime", RegistrationState.getReportTime());
            jsonObject.put("type", type);
        } catch (JSONException e) {
            Logger.w("ReportUtils", "fillBase exception:" + e);
        }
        return jsonObject;
    }

    public static boolean fillContainerInfo(JSONObject containerObj, Context context) throws JSONException {
        containerObj.put("platform", "");
        long uid = RegistrationState.getUid();
        // A uid of 0 or an empty app key returns false and leaves the object partly filled; a
        // missing app version only logs and still returns true.
        if (uid == 0) {
            Logger.w("ReportUtils", "miss uid when wrap container info");
            return false;
        }
        containerObj.put("uid", uid);

        String appKey = RegistrationState.getAppKey();
        if (TextUtils.isEmpty(appKey)) {
            Logger.w("ReportUtils", "miss app_key when wrap container info");
            return false;
        }
        containerObj.put("app_key", appKey);
        containerObj.put("core_sdk_ve", "5.2.0");
        containerObj.put("alive_sdk_ver", "1.0.0");
        containerObj.put("network_type", NetUtil.getNetworkType(context));
        containerObj.put("channel", AppUtil.getChannel());
        if (!TextUtils.isEmpty(AppUtil.getVersionName(context))) {
            containerObj.put("app_version", AppUtil.getVersionName(context));
        } else {
            Logger.ww("ReportUtils", "miss app version when wrap container info,but continue report...");
        }

        return true;
    }

    private static boolean isValidUrl(String url) {
        Logger.v("ReportUtils", "Action - checkURLisValide");
        if (TextUtils.isEmpty(url))
            return false;
        // Only http and https URLs pass; the caller removes plain http separately on newer
        // devices.
        if (!(URLUtil.isHttpsUrl(url) || URLUtil.isHttpUrl(url))) {
            Logger.w("ReportUtils", "checkURLisValide failed:" + url);
            return false;
        }

        return true;
    }

    public static int uploadToUrls(Context context, JSONObject jsonObject, File file) {
        // Returns 0 on the first success. It returns -1 for empty content, and also when every URL
        // failed without an auth or general error, including when there is no usable URL. It
        // returns -2 with no network, or when any URL answered -3 or -1.
        if (jsonObject == null || jsonObject.length() == 0) {
            Logger.w("ReportUtils", "upload content is empty, do nothing");
            return -1;
        }

        if (!AppUtil.isNetworkConnected(context)) {
            Logger.w("ReportUtils", "no network, give up upload");
            return -2;
        }

        Set<String> urlSet = ReportUrls.getUrls(context);
        String https_prefix = getHttpsPrefix();

        Logger.d("ReportUtils", "start upload with " + urlSet.size());

        // 记录整体状态
        boolean hasAuthError = false;
        boolean hasGeneralError = false;
        int validUrlCount = 0;
        int totalUrls = 0;

        for (String temp_url : urlSet) {
            if (TextUtils.isEmpty(temp_url)) {
                Logger.v("ReportUtils", "skip empty url");
                continue;
            }

            String rebuild_real_url = temp_url;
            // A URL with no scheme gets the https prefix. The report path is appended only when
            // "/v3/report" appears nowhere in the URL.
            if (!rebuild_real_url.startsWith("https://") && !rebuild_real_url.startsWith("http://") &&
                    !rebuild_real_url.contains("https://")) {
                rebuild_real_url = https_prefix + rebuild_real_url;
            }

            if (!rebuild_real_url.contains("/v3/report")) {
                rebuild_real_url += "/v3/report";
            }

            if (!isValidUrl(rebuild_real_url)) {
                Logger.d("ReportUtils", "skip invalid url:" + rebuild_real_url);
                continue;
            }

            // On API level 28 and above, URLs that still lack https are skipped.
            if (Build.VERSION.SDK_INT >= 28 && !rebuild_real_url.startsWith("https://")) {
                Logger.w("ReportUtils", "skip http url at device since 28, report_url=" + rebuild_real_url + ", url=" + temp_url);
                continue;
            }

            validUrlCount++;
            totalUrls++;
            Logger.d("ReportUtils", "trying url [" + totalUrls + "/" + validUrlCount + "]: " + rebuild_real_url);

            ReportResponse result = HttpClient.post(rebuild_real_url, jsonObject.toString(), context, 3);
            int responseCode = result.getCode();

            // The first URL that returns 0 ends the loop, so the remaining URLs are never tried.
            switch (responseCode) {
                case 0: {
                    String json = ReportJsonHelper.toJsonString(jsonObject);
                    // Only the log copy is truncated, to its first 1024 characters plus a note of
                    // the full length; the uploaded body is untouched.
                    if (json != null && json.length() > 1024) {
                        json = json.substring(0, 1024) + "...(truncated, length=" + json.length() + ")";
                    }
                    Logger.d("ReportUtils", "upload success to url [" + totalUrls + "/" + validUrlCount + "]: " + rebuild_real_url);
                    Logger.v("ReportUtils", "upload success json=" + json);
                    ReportFileCleaner.clean(file);
                    return 0;
                }

                // An auth or general error only sets a flag and moves on to the next URL; the flag
                // decides the final code once every URL has failed.
                case -3: // 登陆错误
                    hasAuthError = true;
                    Logger.w("ReportUtils", "auth error for url [" + totalUrls + "/" + validUrlCount + "]: " + rebuild_real_url +
                            ", continue trying next url");
                    continue;

                case -1:
                    hasGeneralError = true;
                    Logger.w("ReportUtils", "general error for url [" + totalUrls + "/" + validUrlCount + "]: " + rebuild_real_url +
                            ", response=" + result.getResponse());
                    continue;

                default:
                    Logger.w("ReportUtils", "upload failed for url [" + totalUrls + "/" + validUrlCount + "]: " + rebuild_real_url +
                            ", continue trying next url");
                    continue;
            }
        }

        Logger.w("ReportUtils", "all urls tried failed. validUrlCount=" + validUrlCount + ", hasAuthError=" + hasAuthError + ", hasGeneralError=" + hasGeneralError);

        // An auth error and a general error both map to -2. Other non-zero codes leave the result
        // at -1.
        if (hasAuthError) {
            Logger.w("ReportUtils", "return ERROR due to auth error encountered");
            return -2;
        }

        if (hasGeneralError) {
            Logger.w("ReportUtils", "return ERROR due to general error encountered");
            return -2;
        }

        Logger.w("ReportUtils", "return FAILED, all upload attempts failed");
        return -1;
    }

    public static String getHttpsPrefix() {
        return "https://";
    }

    /**
     * 清除存储的上报记录
     */
    public static void clearReportLog(Context context) {
        // Clears the stored report files, then deletes a named cache file from the app's private
        // files directory. A failed delete is only logged.
        Logger.d("ReportUtils", "clearReportLogFile with appkey changed ");
        ReportFileStore.clear(context);
        deleteCacheFile(context, "jpush_stat_cache.json");
    }

    private static void deleteCacheFile(Context context, String name) {
        try {
            context.deleteFile(name);
        } catch (Throwable t) {
            Logger.d("ReportUtils", "delete file failed:" + t.getMessage());
        }
    }

    /**
     * Uploads on the caller's thread and blocks until the URLs have been tried, with no file to
     * clean afterwards. The callback gets -1 for empty input or missing container info. It is not
     * called at all if an exception is thrown. Stored files are flushed afterwards in every case.
     */
    private static void reportWithoutStore(final Context context, JSONObject result, ReportCallback callback) {
        try {
            if (result != null && result.length() > 0) {
                JSONObject containerInfo = buildContainerInfo(context);
                if (containerInfo == null) {
                    Logger.w("ReportUtils", "wrap data failed");
                    if (callback != null) {
                        callback.onResult(-1);
                    }
                } else {
                    JSONArray ja = new JSONArray();
                    ja.put(result);
                    JSONObject wArr = wrapContent(ja, containerInfo);
                    int ret = uploadToUrls(context, wArr, null);
                    if (callback != null) {
                        callback.onResult(ret);
                    }
                }
            } else if (callback != null) {
                callback.onResult(-1);
            }
        } catch (Exception e) {
            Logger.e("ReportUtils", "reportWithoutStore exception:" + e.getMessage());
        }

        flushReportFiles(context);
    }

    /**
     * 存文件上报时，最大分批次文件大小
     */
    public static long getMaxBytes(String type) {
        // Matches by suffix: a type ending in "prior" gets 512000 bytes (500 KiB), and every other
        // type gets 1048576 bytes (1 MiB). A null type throws NullPointerException.
        if (type.endsWith("prior")) {
            return 512000L;
        } else if (type.endsWith("normal")) {
            return 1048576L;
        }
        return 1048576L;
    }


    public static String buildBasicAuth(String str) {
        // Any failure while encoding is logged and yields null, so callers must handle a missing
        // header value.
        try {
            return BasicAuthEncoder.encode(str, AuthKeys.getUsername(), AuthKeys.getPassword());
        } catch (Throwable e) {
            Logger.e("getBasicAuthorization", "basic authorization encode failed");
        }
        return null;
    }

    public final static String encodedValueA = ByteStringDecoder.decode(new byte[]{});
    public final static String encodedValueB = ByteStringDecoder.decode(new byte[]{});
}
