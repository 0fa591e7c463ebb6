package cn.jiguang.alivesdk;

import android.content.Context;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import backend.BackendStub;
import cn.jiguang.alivesdk.event.EventDispatcher;

/**
 * The example: a host app under Robolectric that starts the SDK against the backend stand-in.
 * Left out of the default test run; run it with mvn -B test -Dtest=ExampleHostApp.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleHostApp {

    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        Context context = RuntimeEnvironment.getApplication();
        // Meta-data with the app key, the stand-in started, debug mode (8193) and the test server on.
        BackendStub stub = Host.start(context, Host.APP_KEY);

        EventDispatcher.getInstance().sendEvent(context, 4097, null);
        Host.waitFor(() -> stub.calls.contains("/v1/login:0"));

        Bundle foreground = new Bundle();
        foreground.putBoolean("is_foreground", true);
        EventDispatcher.getInstance().sendEvent(context, 4098, foreground);

        Bundle wake = new Bundle();
        wake.putInt("type", 1);
        wake.putString("from_package", "com.example.waker");
        Bundle event = new Bundle();
        event.putParcelable("bundle", wake);
        EventDispatcher.getInstance().sendEvent(context, 12289, event);
        Host.waitFor(() -> !stub.reports.isEmpty());

        System.out.println("stand-in issued (uid=password): " + stub.issued);
        System.out.println("stand-in answered: " + stub.calls);
        System.out.println("stand-in received reports: " + stub.reports);
        stub.stop();
    }
}
