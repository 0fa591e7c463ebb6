/*
 * Logs a registered device in to the server and records the session. login() checks, in order, the
 * instance's loggedIn flag, the shared isRunning flag, that registration has completed, that the
 * app key is not flagged, that a network is available and that fewer than five counted failures
 * have occurred, then queues a LoginTask. The task sends the stored uid with app, ROM, network and
 * SDK-version data, encrypted the same way as registration. On code 0 it marks the login in memory
 * and in RegistrationState and notifies SessionManager; other codes go to handleLoginError.
 */
package cn.jiguang.alivesdk.account;

import android.content.Context;
import android.text.TextUtils;

import cn.jiguang.alivesdk.DebugConfig;
import cn.jiguang.alivesdk.collect.device.DeviceInfo;
import cn.jiguang.alivesdk.store.RegistrationState;
import cn.jiguang.alivesdk.http.HttpRequest;
import cn.jiguang.alivesdk.http.HttpResponse;
import cn.jiguang.alivesdk.http.HttpClient;
import cn.jiguang.alivesdk.http.CertConfig;
import cn.jiguang.alivesdk.session.SessionManager;
import cn.jiguang.alivesdk.task.Task;
import cn.jiguang.alivesdk.task.TaskExecutor;
import cn.jiguang.alivesdk.log.Logger;
import cn.jiguang.alivesdk.util.CryptoUtil;
import cn.jiguang.alivesdk.util.AppUtil;
import cn.jiguang.alivesdk.util.AuthKeys;
import cn.jiguang.alivesdk.util.BasicAuthEncoder;
import cn.jiguang.alivesdk.util.ErrorUtil;
import cn.jiguang.alivesdk.util.NetUtil;

import org.json.JSONObject;

public class LoginManager {
    /**
     * True from queuing until the task's finally block, so overlapping logins are rejected.
     */
    private static volatile boolean isRunning = false;
    /**
     * Private and only ever increased, so after five counted failures login() stops for the rest
     * of the process.
     */
    private static int loginCount = 0;

    /**
     * Instance state of the singleton, set only by a code-0 reply; only resetLogin() clears it,
     * which lets login() run again.
     */
    private boolean loggedIn = false;

    private static final class SingletonHolder {
        private static final LoginManager instance = new LoginManager();
    }

    public static LoginManager getInstance() {
        return SingletonHolder.instance;
    }

    /**
     * Clears only the in-memory flag; loginCount and RegistrationState are left untouched.
     */
    public void resetLogin() {
        loggedIn = false;
    }

    public void login(Context context) {
        if(loggedIn) {
            Logger.d("LoginManager", "has login ...");
            return;
        }

        if (isRunning) {
            Logger.d("LoginManager", "is runing...");
            return;
        }

        // Login needs the uid saved by registration, which the task reads when it sends.
        if (!RegistrationState.isRegistered()) {
            Logger.w("LoginManager", "not registered ...");
            return;
        }

        if (RegistrationState.isAppKeyError()) {
            Logger.ww("LoginManager", "appkey error");
            return;
        }

        if (!AppUtil.isNetworkConnected(context)) {
            Logger.ww("LoginManager", "no network");
            return;
        }

        if (loginCount >= 5) {
            Logger.w("LoginManager", "request times than 5");
            return;
        }

        // Set before queuing, so a call made before the task starts is already turned away.
        isRunning = true;
        TaskExecutor.execute(new LoginTask(context));
    }

    class LoginTask extends Task {
        private Context context;

        public LoginTask(Context context) {
            this.context = context;
        }

        @Override
        public void run() {
            doLogin(context);
        }

        private void doLogin(Context context) {
            try {

                JSONObject jo = new JSONObject();
                jo.put("version", 0x1c);
                // The uid is read at send time, which is why login() requires a completed
                // registration.
                jo.put("uid", RegistrationState.getUid());
                jo.put("time", System.currentTimeMillis());
                jo.put("appkey", AppUtil.getAppKey(context));
                jo.put("platform", 0);
                jo.put("rom", DeviceInfo.getRom(context));
                jo.put("network_type", NetUtil.getNetworkType(context));
                jo.put("business", 8192);
                // Two packed version numbers joined by a bar; see buildSdkType.
                jo.put("sdk_type", buildSdkType());

                Logger.d("LoginManager", "login json:" + jo.toString());
                String response = sendRequest(context, jo);
                Logger.d("LoginManager", "login response:" + response);
                // An empty string means sendRequest failed; the attempt is dropped without
                // changing loginCount.
                if (!TextUtils.isEmpty(response)) {
                    JSONObject resJo = new JSONObject(response);
                    int code = resJo.optInt("code", -1);
                    if (code == 0) {
                        // Set on the singleton, so later login() calls return at the first guard.
                        loggedIn = true;
                        RegistrationState.markLoggedIn();
                        Logger.dd("LoginManager", "login success");

                        SessionManager.onLoggedIn();

                    } else {

                        // A missing code arrives here as -1 and is counted as unhandled.
                        handleLoginError(context, code);
                    }
                }

            } catch (Throwable e) {
                Logger.w("LoginManager", "ConnectThread error:" + e.getMessage());
            } finally {
                // Cleared on every path, so a later login() can run.
                isRunning = false;
            }
        }

        /**
         * Follows the same request steps as registration, but with the login key pair and
         * endpoint. It returns the body only on HTTP 200, and an empty string otherwise or on any
         * exception.
         */
        public String sendRequest(Context context, JSONObject jsonObject) {
            try {
                String content = jsonObject != null ? jsonObject.toString() : "";
                if (TextUtils.isEmpty(content)) {
                    Logger.d("LoginManager", "report content is null or empty,give up http report");
                    return "";
                }
                HttpRequest rq = new HttpRequest("https://user.sdk.example/v1/login");

                if (DebugConfig.debugMode && DebugConfig.testServerEnabled && !TextUtils.isEmpty(DebugConfig.loginTestUrl)) {
                    String realUrl = DebugConfig.loginTestUrl;
                    Logger.d("LoginManager", "use test url:" + realUrl);
                    rq.setUrl(realUrl);
                }

                // A fresh 16-character key for each request, shared by the Authorization header
                // and the body encryption.
                String syncKey = BasicAuthEncoder.randomKey(16);
                String authKey = BasicAuthEncoder.encodeAuth(syncKey, AuthKeys.getLoginKeyId(), AuthKeys.getLoginSecret());
                byte[] bytes = CryptoUtil.encrypt(content, syncKey);
                // The length of the encrypted payload, not of the JSON text.
                rq.setHeader("Content-Length", String.valueOf(bytes.length));
                rq.setHeader("Authorization", "Basic " + authKey);
                rq.setConnectTimeout(30 * 1000);
                rq.setReadTimeout(30 * 1000);
                rq.setDoOutput(true);
                rq.setDoInput(true);

                if (!TextUtils.isEmpty(HttpClient.getCert())) {
                    CertConfig certConfig = new CertConfig(HttpClient.getCert());
                    rq.setCertConfig(certConfig);
                }

                rq.setBody(bytes);
                HttpResponse response = HttpClient.execute(context, rq);
                if (response != null && response.getStatusCode() == 200)
                    return response.getBody();

            } catch (Throwable e) {
                Logger.w("LoginManager", "register http error:" + e.getMessage());
            }
            return "";
        }

    }

    /**
     * Codes 1005, 1008 and 1009 set the persistent app-key error flag, which stops both login and
     * registration attempts. Code 1011 and every other code add one to loginCount.
     */
    public static void handleLoginError(Context context, int errorCode) {
        Logger.ee("LoginManager", "Login Failed with server error - code:" + errorCode);
        String errorDescription = ErrorUtil.getErrorDescription(errorCode);
        if (!TextUtils.isEmpty(errorDescription)) {
            Logger.ww("LoginManager", "Local error description: " + errorDescription);
        }
        if (1005 == errorCode) {
            RegistrationState.setAppKeyError(context, true);
        } else if (1009 == errorCode) {
            RegistrationState.setAppKeyError(context, true);
        } else if (1008 == errorCode) {
            RegistrationState.setAppKeyError(context, true);
        } else if (errorCode == 1011) {
            loginCount++;
        } else {   // Unhandled error

            // increase request count
            loginCount++;

            Logger.i("LoginManager", "Unhandled server response error code - " + errorCode);
        }
    }

    /**
     * Joins the two packed versions with a bar; with the strings here the result is
     * "328192|65536".
     */
    private String buildSdkType() {

        StringBuilder builder = new StringBuilder();

        // Core sdk version
        builder.append(parseVersion("5.2.0")).append("|");
        builder.append(parseVersion("1.0.0"));

        return builder.toString();

    }

    /**
     * Packs major.minor.patch into one int as (major << 16) + (minor << 8) + patch. For example,
     * "5.2.0" gives 327680 + 512 + 0 = 328192, and "1.0.0" gives 65536. Empty input returns 0.
     * Otherwise the string needs at least three numeric parts, or the split and parse steps throw.
     * Minor and patch must stay below 256 so the fields do not overlap.
     */
    private static int parseVersion(String version) {

        if (TextUtils.isEmpty(version)) {
            return 0;
        }

        String[] numbers = version.split("\\.");
        return (Integer.parseInt(numbers[0]) << 16) +
                (Integer.parseInt(numbers[1]) << 8) +
                Integer.parseInt(numbers[2]);
    }

}
