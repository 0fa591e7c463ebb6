package cn.jiguang.alivesdk;

import android.content.Context;
import android.os.Bundle;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import backend.BackendStub;
import cn.jiguang.alivesdk.event.EventDispatcher;
import cn.jiguang.alivesdk.http.HttpClient;
import cn.jiguang.alivesdk.store.RegistrationState;
import cn.jiguang.alivesdk.task.Task;
import cn.jiguang.alivesdk.task.TaskExecutor;
import cn.jiguang.alivesdk.util.ContextHolder;

/**
 * The host app's part: its manifest meta-data, the backend stand-in, and the SDK pointed at it.
 */
public class Host {
    public static final String APP_KEY = "4f1c2d3e5a6b7c8d9e0f1a2b";

    public static BackendStub start(Context context, String... acceptedAppKeys) throws Exception {
        // Robolectric gives each test a new application; the SDK's first event would hand it on.
        ContextHolder.setContext(context);
        Bundle meta = new Bundle();
        meta.putString("JALIVE_APPKEY", APP_KEY);
        meta.putString("JALIVE_CHANNEL", "example-channel");
        context.getApplicationInfo().metaData = meta;

        BackendStub stub = new BackendStub(acceptedAppKeys);
        Bundle debug = new Bundle();
        debug.putBoolean("debug_mode", true);
        EventDispatcher.getInstance().sendDirectEvent(8193, debug);
        DebugConfig.testServerEnabled = true;
        DebugConfig.registerTestUrl = stub.url("/v1/register");
        DebugConfig.loginTestUrl = stub.url("/v1/login");
        DebugConfig.reportTestUrl = stub.url("/v3/report");
        HttpClient.setCert(stub.certPem());
        return stub;
    }

    /** Stores an account as a finished registration would. */
    public static void registerAs(long uid) {
        RegistrationState.saveAppKey(APP_KEY);
        RegistrationState.saveRegistration(uid, "password", "rid" + uid, "");
        RegistrationState.markRegistered();
    }

    /** Polls until the condition holds, for 20 seconds at most. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            Thread.sleep(50);
        }
    }

    /** Waits until the SDK's background thread has run what was queued on it so far. */
    public static void drain() throws InterruptedException {
        drain(TaskExecutor::execute);
    }

    /** Waits until the SDK's upload thread has run what was queued on it so far. */
    public static void drainNetwork() throws InterruptedException {
        drain(TaskExecutor::executeNetwork);
    }

    private static void drain(Consumer<Task> executor) throws InterruptedException {
        final CountDownLatch done = new CountDownLatch(1);
        executor.accept(new Task() {
            @Override
            public void run() {
                done.countDown();
            }
        });
        if (!done.await(20, TimeUnit.SECONDS)) throw new AssertionError("background thread stuck");
    }
}
