/*
 * Registers the device with a server once, obtaining a uid, password and registration ID that are
 * saved through RegistrationState. register() runs a chain of guards on the calling thread and, if
 * they all pass, sets the shared isRunning flag and hands a RegisterTask to TaskExecutor. The task
 * builds a JSON description of the app and device, encrypts it, posts it and parses the reply. A
 * reply with code 0 stores the credentials and notifies ServiceManager, while other codes go to
 * handleRegisterError, which either flags the app key as bad or raises requestCount. Both static
 * fields are shared by every caller, and isRunning is only cleared by the task's finally block.
 */
package cn.jiguang.alivesdk.account;

import android.content.Context;
import android.text.TextUtils;

import cn.jiguang.alivesdk.DebugConfig;
import cn.jiguang.alivesdk.collect.device.DeviceInfo;
import cn.jiguang.alivesdk.store.RegistrationState;
import cn.jiguang.alivesdk.core.ServiceManager;
import cn.jiguang.alivesdk.http.HttpRequest;
import cn.jiguang.alivesdk.http.HttpResponse;
import cn.jiguang.alivesdk.http.HttpClient;
import cn.jiguang.alivesdk.http.CertConfig;
import cn.jiguang.alivesdk.task.Task;
import cn.jiguang.alivesdk.task.TaskExecutor;
import cn.jiguang.alivesdk.log.Logger;
import cn.jiguang.alivesdk.util.CryptoUtil;
import cn.jiguang.alivesdk.util.AppUtil;
import cn.jiguang.alivesdk.util.AuthKeys;
import cn.jiguang.alivesdk.util.DeviceUtil;
import cn.jiguang.alivesdk.util.BasicAuthEncoder;
import cn.jiguang.alivesdk.util.ErrorUtil;

import org.json.JSONObject;

public class RegisterManager {
    /**
     * Guards against overlapping registrations: true from the moment a task is queued until its
     * doRegister finally block runs.
     */
    private static volatile boolean isRunning = false;
    /**
     * Counts server replies whose code is non-zero and not one of the three app-key codes. It is
     * private and only ever increased, so once it reaches 5, register() refuses to try again for
     * the life of the process. Network failures and empty replies are not counted.
     */
    private static int requestCount = 0;

    /**
     * Holder idiom: the instance is built on the first getInstance() call, and class
     * initialization rules ensure it is built only once.
     */
    private static final class SingletonHolder {
        private static final RegisterManager instance = new RegisterManager();
    }

    public static RegisterManager getInstance() {
        return SingletonHolder.instance;
    }

    /**
     * Register - request uid, password, registrationID;
     */
    public void register(Context context) {
        // The guards run in order and each returns quietly. For example, after four counted
        // failures requestCount is 4, so a fifth attempt still runs; if that attempt also fails,
        // the next call stops at the count check.
        if (isRunning) {
            Logger.d("ConnectManager", "is runing...");
            return;
        }
        if (RegistrationState.isRegistered()) {
            Logger.d("ConnectManager", "has registered ...");
            return;
        }
        if (RegistrationState.isAppKeyError()) {
            Logger.dd("ConnectManager", "appkey error");
            return;
        }
        if (!AppUtil.isNetworkConnected(context)) {
            Logger.dd("ConnectManager", "no network");
            return;
        }
        if (requestCount >= 5) {
            Logger.w("ConnectManager", "request times than 5");
            return;
        }
        // Set before queuing, so a second call made before the task even starts is already
        // rejected.
        isRunning = true;
        TaskExecutor.execute(new RegisterTask(context));
    }

    /**
     * A non-static inner class; it keeps the Context that was passed to register() and uses the
     * outer class's shared flags.
     */
    class RegisterTask extends Task {
        private Context context;

        public RegisterTask(Context context) {
            this.context = context;
        }

        @Override
        public void run() {
            doRegister(context);
        }

        private void doRegister(Context context) {
            try {

                // Many fields are sent as a single space or an empty string. Only the package
                // name, app key, version name, OS release and API level, model, installation flag,
                // resolution, manufacturer, and device ID with its status carry data.
                JSONObject jo = new JSONObject();
                jo.put("ver", 0x1c);
                jo.put("platform", 0);
                jo.put("imei", " ");
                jo.put("imsi", " ");
                jo.put("pkgname", context.getPackageName());
                jo.put("appkey", AppUtil.getAppKey(context));
                jo.put("strApkVersion", AppUtil.getVersionName(context));
                // The OS release and the API level are joined with a comma, such as "13,33".
                jo.put("systemversion", android.os.Build.VERSION.RELEASE + "," + android.os.Build.VERSION.SDK_INT);
                jo.put("modelnumber", DeviceInfo.getModel());
                jo.put("basebandversion", " ");
                jo.put("buildnumber", "");
                jo.put("channel", "");
                jo.put("PushSDKVer", " ");
                jo.put("StatisticSDKVer", " ");
                jo.put("ShareSDKVer", " ");
                jo.put("CoreSDKVer", "5.2.0");
                jo.put("SmartAliveSDKVer", "1.0.0");
                jo.put("installation", AppUtil.isInstallation(context) ? 1 : 0);
                jo.put("resolution", DeviceInfo.getResolution(context));
                jo.put("manufacturer", DeviceInfo.getManufacturer());
                String deviceId = DeviceUtil.getDeviceId(context);
                jo.put("DeviceIDStatus", DeviceUtil.deviceIdStatus + "");
                jo.put("DeviceId", deviceId);
                jo.put("serial_number", " ");
                jo.put("android_id", "");
                jo.put("mac_address", "");
                jo.put("business", 8192);
                jo.put("accountID", " ");

                Logger.d("ConnectManager", "register json:" + jo.toString());

                String response = sendRequest(context, jo);
                // The response carries the account password, so only its length is logged
                Logger.d("ConnectManager", "register response length:" + (response == null ? 0 : response.length()));
                // Every sendRequest failure returns an empty string, so nothing below runs and no
                // counter changes; the finally block still clears isRunning.
                if (!TextUtils.isEmpty(response)) {
                    // Marked before the body is parsed, so a reply that then fails JSON parsing
                    // still counts as received.
                    RegistrationState.markResponseReceived();
                    JSONObject resJo = new JSONObject(response);
                    int code = resJo.optInt("code", -1);
                    // A missing or non-numeric code becomes -1, which goes to handleRegisterError
                    // and is counted as unhandled.
                    if (code == 0) {
                        long uid = resJo.optLong("uid", -1);
                        String password = resJo.optString("password", "");
                        String rid = resJo.optString("RegistrationID", "");

                        // All three values must be present, with uid above zero, before anything
                        // is saved. A partial reply leaves the device unregistered, so a later
                        // register() call can try again.
                        if (uid <= 0 || TextUtils.isEmpty(password) || TextUtils.isEmpty(rid)) {
                            Logger.ww("ConnectManager", "code is 0,but uid,password,registrationID is empty");
                        } else {
                            Logger.dd("ConnectManager", "resgiter success, registrationID:" + rid);

                            RegistrationState.saveAppKey(AppUtil.getAppKey(context));
                            // The fourth argument is always an empty string here.
                            RegistrationState.saveRegistration(uid, password, rid, "");
                            RegistrationState.markRegistered();

                        }

                        // Reached for every code-0 reply, including the incomplete case above
                        // where nothing was saved.
                        ServiceManager.getInstance().onRegistered(context);

                    } else {

                        handleRegisterError(context, code);
                    }
                }

            } catch (Throwable e) {
                // Any failure, including a JSON parse error, is logged and swallowed; it does not
                // increment requestCount.
                Logger.w("ConnectManager", "ConnectThread error:" + e.getMessage());
            } finally {
                // Cleared on every path, so register() can run again later.
                isRunning = false;
            }
        }

        /**
         * Returns the response body only for HTTP 200. A null response, any other status, empty
         * content or any exception yields an empty string.
         */
        public String sendRequest(Context context, JSONObject jsonObject) {
            try {

                String content = jsonObject != null ? jsonObject.toString() : "";
                if (TextUtils.isEmpty(content)) {
                    Logger.d("ConnectManager", "report content is null or empty,give up http report");
                    return "";
                }
                HttpRequest rq = new HttpRequest("https://user.sdk.example/v1/register");

                // The test URL replaces the default only when debug mode, the test-server switch
                // and a non-empty URL are all set.
                if (DebugConfig.debugMode && DebugConfig.testServerEnabled && !TextUtils.isEmpty(DebugConfig.registerTestUrl)) {
                    String realUrl = DebugConfig.registerTestUrl;
                    Logger.d("ConnectManager", "use test url:" + realUrl);
                    rq.setUrl(realUrl);
                }

                // A new 16-character key is drawn for every request and passed both to encodeAuth
                // and to encrypt, so the Authorization header and the encrypted body use the same
                // key.
                String syncKey = BasicAuthEncoder.randomKey(16);
                String authKey = BasicAuthEncoder.encodeAuth(syncKey, AuthKeys.getRegisterKeyId(), AuthKeys.getRegisterSecret());
                byte[] bytes = CryptoUtil.encrypt(content, syncKey);
                // The header carries the length of the encrypted bytes actually sent, not the
                // length of the JSON text.
                rq.setHeader("Content-Length", String.valueOf(bytes.length));
                rq.setHeader("Authorization", "Basic " + authKey);
                rq.setConnectTimeout(30 * 1000);
                rq.setReadTimeout(30 * 1000);
                rq.setDoOutput(true);
                rq.setDoInput(true);

                // When HttpClient holds a non-empty certificate string, it is attached to this
                // request through CertConfig.
                if (!TextUtils.isEmpty(HttpClient.getCert())) {
                    Logger.d("ConnectManager", "use cert:" + HttpClient.getCert());
                    CertConfig certConfig = new CertConfig(HttpClient.getCert());
                    rq.setCertConfig(certConfig);
                }

                rq.setBody(bytes);
                HttpResponse response = HttpClient.execute(context, rq);
                if (response != null && response.getStatusCode() == 200)
                    return response.getBody();

            } catch (Throwable e) {
                Logger.w("ConnectManager", "register http error:" + e.getMessage());
            }
            return "";
        }
    }

    /**
     * Codes 1005, 1008 and 1009 set the persistent app-key error flag, which makes every later
     * register() call return early. Code 1011 and any other code increment requestCount. For
     * example, code -1 from a reply without a code lands in the final branch, is logged as
     * unhandled and raises requestCount by one.
     */
    public static void handleRegisterError(Context context, int errorCode) {
        Logger.ee("ConnectManager", "Register Failed with server error - code:" + errorCode);
        // The description is only logged; it does not affect which branch is taken.
        String errorDescription = ErrorUtil.getErrorDescription(errorCode);
        if (!TextUtils.isEmpty(errorDescription)) {
            Logger.ww("ConnectManager", "Local error description: " + errorDescription);
        }
        if (1005 == errorCode) {
            RegistrationState.setAppKeyError(context, true);
        } else if (1009 == errorCode) {
            RegistrationState.setAppKeyError(context, true);
        } else if (1008 == errorCode) {
            RegistrationState.setAppKeyError(context, true);
        } else if (errorCode == 1011) {
            requestCount++;
        } else {   // Unhandled error

            // increase request count
            requestCount++;

            Logger.i("ConnectManager", "Unhandled server response error code - " + errorCode);
        }
    }
}
