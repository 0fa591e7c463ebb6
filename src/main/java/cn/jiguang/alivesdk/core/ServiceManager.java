/*
 * Keeps one process-wide ServiceManager that turns a finished registration into a login, and
 * offers refresh, which queues InitTask's register-or-login step on TaskExecutor's single worker
 * thread once DebugConfig marks the SDK started.
 */
package cn.jiguang.alivesdk.core;

import android.content.Context;

import cn.jiguang.alivesdk.DebugConfig;
import cn.jiguang.alivesdk.account.LoginManager;
import cn.jiguang.alivesdk.log.Logger;
import cn.jiguang.alivesdk.task.TaskExecutor;
import cn.jiguang.alivesdk.util.ContextHolder;

public class ServiceManager {
    /**
     * Created when the class loads, so getInstance needs no locking and never returns null.
     */
    private static final ServiceManager instance = new ServiceManager();

    public static ServiceManager getInstance() {
        return instance;
    }

    public void onRegistered(Context context) {
        LoginManager.getInstance().login(context);
    }

    /**
     * Re-runs the register-or-login step, but only once the SDK has been started.
     */
    public static void refresh() {
        if (!DebugConfig.sdkInitialized) {
            Logger.d("ServiceManager", "sdk not initialized, skip refresh");
            return;
        }
        // InitTask gets whatever ContextHolder holds at this moment, so a context must have been
        // set before refresh runs.
        TaskExecutor.execute(new InitTask(ContextHolder.getContext()));
    }
}
