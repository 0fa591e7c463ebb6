/*
 * Drives the SDK under Robolectric against a BackendStub that Host.start creates, then checks the
 * stub's recorded calls, strings such as "/v1/login:0". The tests cover a first start with a
 * report file left by an earlier run, repeated login after resetLogin, an app key the stub answers
 * with 1008, and an unknown uid answered with 1011. Host.drain and Host.waitFor pace each step,
 * since SDK work runs on background threads.
 */
package cn.jiguang.alivesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.File;
import java.util.Collections;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import backend.BackendStub;
import cn.jiguang.alivesdk.account.LoginManager;
import cn.jiguang.alivesdk.account.RegisterManager;
import cn.jiguang.alivesdk.event.EventDispatcher;
import cn.jiguang.alivesdk.report.ReportFileStore;
import cn.jiguang.alivesdk.store.RegistrationState;

/**
 * The managers' counters and LoginManager's logged-in flag live as long as the process, so the
 * tests run in name order, the one that uses up the login attempts last.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AccountTest {
    private Context context;
    /**
     * Assigned by Host.start in each test and stopped in tearDown, so every test needs its own
     * stub.
     */
    private BackendStub stub;

    @Before
    public void setUp() {
        // Sends Robolectric's log output to standard out so log lines show with the test results.
        ShadowLog.stream = System.out;
        context = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        stub.stop();
    }

    private int count(String call) {
        // Counts exact matches, so "/v1/login:0" and "/v1/login:1011" are tallied apart.
        return Collections.frequency(stub.calls, call);
    }

    @Test
    public void a_startRegistersLogsInAndFlushesReportsOfAnEarlierRun() throws Exception {
        stub = Host.start(context, Host.APP_KEY);
        // Saved under normal/tmp, one of the two folders that ReportFileStore.flush reads.
        File left = ReportFileStore.save(context, "/normal/tmp", new JSONObject().put("content", "earlier"));
        // Moving the time back an hour puts the file before this process began, which flushFolder
        // requires before it uploads a file.
        left.setLastModified(System.currentTimeMillis() - 3600_000);

        // Event 4098 goes out before event 4097; the empty call list shows it reached neither
        // register nor login.
        EventDispatcher.getInstance().sendEvent(context, 4098, null);
        Thread.sleep(300);
        Host.drain();
        assertTrue("foreground change before the start does nothing", stub.calls.isEmpty());

        EventDispatcher.getInstance().sendEvent(context, 4097, null);
        // Also waits for the back-dated file to disappear, as a sent report file is removed by the
        // upload.
        Host.waitFor(() -> count("/v1/login:0") == 1 && !left.exists());
        assertEquals(1, count("/v1/register:0"));
        // The stub issued exactly one uid, the one now saved in RegistrationState.
        assertEquals(Collections.singleton(RegistrationState.getUid()), stub.issued.keySet());
        // The first report the stub received carries the back-dated file's content.
        assertEquals("earlier", stub.reports.get(0).getString("content"));
    }

    @Test
    public void b_foregroundChangeLogsInAgainOnlyAfterResetLogin() throws Exception {
        stub = Host.start(context, Host.APP_KEY);
        // Clears the logged-in state that the first test left in this process, so event 4097 leads
        // to a login again.
        LoginManager.getInstance().resetLogin();
        EventDispatcher.getInstance().sendEvent(context, 4097, null);
        Host.waitFor(() -> count("/v1/login:0") == 1);

        EventDispatcher.getInstance().sendEvent(context, 4098, null);
        Thread.sleep(300);
        Host.drain();
        assertEquals("a logged-in device does not log in again", 1, count("/v1/login:0"));

        // After another reset, event 4098 does bring a second login.
        LoginManager.getInstance().resetLogin();
        EventDispatcher.getInstance().sendEvent(context, 4098, null);
        Host.waitFor(() -> count("/v1/login:0") == 2);
    }

    @Test
    public void c_refusedAppKeyStopsRegisterAndLogin() throws Exception {
        // Started without Host.APP_KEY; the stub answers register with 1008, the code ErrorUtil
        // describes as an app key that is not valid.
        stub = Host.start(context);
        EventDispatcher.getInstance().sendEvent(context, 4097, null);
        Host.waitFor(() -> count("/v1/register:1008") == 1);
        Thread.sleep(100);
        Host.drain();
        assertTrue(RegistrationState.isAppKeyError());
        assertFalse(RegistrationState.isRegistered());

        // With the app-key error stored, neither a direct register nor a login after
        // Host.registerAs(10001) reaches the stub, so the only recorded call is the first
        // register.
        RegisterManager.getInstance().register(context);
        Host.registerAs(10001);
        LoginManager.getInstance().resetLogin();
        LoginManager.getInstance().login(context);
        Host.drain();
        assertEquals(1, stub.calls.size());
    }

    @Test
    public void d_unknownUidIsCountedUntilFiveFailuresStopLogin() throws Exception {
        stub = Host.start(context, Host.APP_KEY);
        // A uid the stub never issued, so each login is answered with 1011.
        Host.registerAs(424242);
        LoginManager.getInstance().resetLogin();
        for (int i = 1; i <= 6; i++) {
            LoginManager.getInstance().login(context);
            Host.drain();
            // Example: on the sixth pass the count stays 5, so the sixth login made no request.
            assertEquals(Math.min(i, 5), count("/v1/login:1011"));
        }
        assertEquals(5, stub.calls.size());
    }
}
