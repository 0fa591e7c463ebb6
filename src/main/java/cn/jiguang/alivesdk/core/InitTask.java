package cn.jiguang.alivesdk.core;

import android.content.Context;

import cn.jiguang.alivesdk.account.LoginManager;
import cn.jiguang.alivesdk.account.RegisterManager;
import cn.jiguang.alivesdk.store.RegistrationState;
import cn.jiguang.alivesdk.task.Task;

/**
 * The register-or-login step: an unregistered device registers (which logs it in on success),
 * a registered one logs in.
 */
public class InitTask extends Task {
    private final Context context;

    public InitTask(Context context) {
        this.context = context;
    }

    @Override
    public void run() {
        if (!RegistrationState.isRegistered()) {
            RegisterManager.getInstance().register(context);
        } else {
            LoginManager.getInstance().login(context);
        }
    }
}
