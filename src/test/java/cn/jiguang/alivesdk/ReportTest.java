package cn.jiguang.alivesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Bundle;

import java.io.File;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import backend.BackendStub;
import cn.jiguang.alivesdk.event.EventDispatcher;
import cn.jiguang.alivesdk.report.ReportFileStore;
import cn.jiguang.alivesdk.report.ReportUtils;

@RunWith(RobolectricTestRunner.class)
public class ReportTest {
    private Context context;
    private BackendStub stub;
    /**
     * The SDK's report folder under the app's files dir; reportFiles looks only at its normal/tmp
     * and prior/tmp subfolders.
     */
    private File reportDir;

    @Before
    public void setUp() throws Exception {
        ShadowLog.stream = System.out;
        context = RuntimeEnvironment.getApplication();
        reportDir = new File(context.getFilesDir(), "jalive_report");
        stub = Host.start(context, Host.APP_KEY);
    }

    @After
    public void tearDown() {
        stub.stop();
    }

    /**
     * The wake event nests its data under the key "bundle", which is the shape the tests send with
     * event 12289.
     */
    private static Bundle wake(int type, String fromPackage) {
        Bundle data = new Bundle();
        data.putInt("type", type);
        data.putString("from_package", fromPackage);
        Bundle event = new Bundle();
        event.putParcelable("bundle", data);
        return event;
    }

    private List<File> reportFiles() {
        List<File> files = new ArrayList<>();
        File[] folders = {new File(reportDir, "normal/tmp"), new File(reportDir, "prior/tmp")};
        for (File folder : folders) {
            // listFiles gives null for a folder that does not exist, which is skipped, so an empty
            // list means nothing is waiting.
            File[] found = folder.listFiles();
            if (found != null) files.addAll(Arrays.asList(found));
        }
        return files;
    }

    @Test
    public void wakeByAnotherAppArrivesWithContainerInfoAndBadWakesSendNothing() throws Exception {
        // A stored uid is needed for a report to be sent; the report must carry this 77.
        Host.registerAs(77);
        // Type 3 and an empty from_package are expected to send nothing; only the third wake, type
        // 2 from another app, should arrive.
        EventDispatcher.getInstance().sendEvent(context, 12289, wake(3, "com.other.app"));
        EventDispatcher.getInstance().sendEvent(context, 12289, wake(2, ""));
        EventDispatcher.getInstance().sendEvent(context, 12289, wake(2, "com.other.app"));
        Host.waitFor(() -> stub.reports.size() == 1);

        JSONObject report = stub.reports.get(0);
        JSONObject record = report.getJSONArray("content").getJSONObject(0);
        assertEquals(77, report.getLong("uid"));
        assertEquals(Host.APP_KEY, report.getString("app_key"));
        assertEquals("com.other.app", record.getString("from_package"));
        assertEquals(2, record.getInt("wake_type"));
        // The uploaded record's file is expected to be deleted afterwards.
        Host.waitFor(() -> reportFiles().isEmpty());
    }

    @Test
    public void reportArrayIsSplitIntoUploadsAndStopsAtTheSumLimit() throws Exception {
        Host.registerAs(77);
        // Each record carries 15000 chars of padding, about 15 KB, so twenty records make about
        // 300 KB.
        char[] pad = new char[15000];
        Arrays.fill(pad, 'x');
        JSONArray array = new JSONArray();
        for (int i = 0; i < 20; i++) {
            array.put(new JSONObject().put("i", i).put("pad", new String(pad)));
        }
        ReportUtils.reportArray(context, array);
        // 40 KiB an upload holds two of them; 200 KiB in all, thirteen.
        Host.waitFor(() -> stub.reports.size() == 7);
        // The thirteen records at two an upload fill six uploads with one left for the seventh,
        // and the sum of content lengths shows that the seven remaining records were dropped.
        int sent = 0;
        for (JSONObject report : stub.reports) {
            sent += report.getJSONArray("content").length();
        }
        assertEquals(13, sent);
        Host.waitFor(() -> reportFiles().isEmpty());
    }

    @Test
    public void reportWithCallbackGivesTheUploadResult() throws Exception {
        // Starts at 1, a value no outcome below uses; each assertion follows its call directly, so
        // the callback is expected to run before reportWithCallback returns.
        int[] result = {1};
        JSONObject record = new JSONObject().put("event", "tap");
        ReportUtils.reportWithCallback(context, record, code -> result[0] = code);
        assertEquals("no uid yet", -1, result[0]);

        Host.registerAs(77);
        ReportUtils.reportWithCallback(context, record, code -> result[0] = code);
        assertEquals(0, result[0]);
        assertEquals("tap", stub.reports.get(0).getJSONArray("content").getJSONObject(0).getString("event"));

        DebugConfig.reportTestUrl = stub.url("/missing/v3/report");
        ReportUtils.reportWithCallback(context, record, code -> result[0] = code);
        assertEquals("the server answered 404", -2, result[0]);

        int closedPort;
        // Binding port 0 and closing the socket leaves a free port with nothing listening, so the
        // connection is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        DebugConfig.reportTestUrl = "https://127.0.0.1:" + closedPort + "/v3/report";
        ReportUtils.reportWithCallback(context, record, code -> result[0] = code);
        // A refused connection gives -1, the same code as a missing uid.
        assertEquals("no connection", -1, result[0]);
    }

    @Test
    public void aFailedUploadKeepsItsFileForALaterFlush() throws Exception {
        Host.registerAs(77);
        DebugConfig.reportTestUrl = stub.url("/missing/v3/report");
        ReportUtils.reportObject(context, new JSONObject().put("event", "tap"));
        // The SDK thread is drained before the upload thread, so that work the first queues on the
        // second has run before files are counted.
        Host.drain();
        Host.drainNetwork();
        assertEquals(1, reportFiles().size());

        // Back-dating by an hour makes the file look like one from an earlier run, which the flush
        // is expected to send.
        reportFiles().get(0).setLastModified(System.currentTimeMillis() - 3600_000);
        DebugConfig.reportTestUrl = stub.url("/v3/report");
        ReportUtils.flushReportFiles(context);
        Host.waitFor(() -> reportFiles().isEmpty());
        assertEquals("tap", stub.reports.get(0).getJSONArray("content").getJSONObject(0).getString("event"));
    }

    @Test
    public void flushSendsOnlyFilesOfAnEarlierRun() throws Exception {
        File earlier = ReportFileStore.save(context, "/prior/tmp", new JSONObject().put("content", "earlier"));
        earlier.setLastModified(System.currentTimeMillis() - 3600_000);
        File current = ReportFileStore.save(context, "/normal/tmp", new JSONObject().put("content", "current"));

        ReportUtils.flushReportFiles(context);
        // Only the back-dated prior file is expected to be sent; the fresh normal file must stay.
        Host.waitFor(() -> !earlier.exists());
        assertEquals("earlier", stub.reports.get(0).getString("content"));
        // The pause gives a wrongful second upload time to arrive before the count is checked.
        Thread.sleep(300);
        assertEquals(1, stub.reports.size());
        assertTrue(current.exists());
    }

    @Test
    public void clearReportLogRemovesReportAndCacheFiles() throws Exception {
        ReportFileStore.save(context, "/normal/tmp", new JSONObject().put("content", "a"));
        // prior/nowrap is not listed by reportFiles, but clearReportLog must remove it with the
        // whole folder.
        ReportFileStore.save(context, "/prior/nowrap", new JSONObject().put("content", "b"));
        // An empty cache file in the files dir that clearReportLog is expected to delete as well.
        context.openFileOutput("jpush_stat_cache.json", Context.MODE_PRIVATE).close();

        ReportUtils.clearReportLog(context);
        assertFalse(reportDir.exists());
        assertFalse(new File(context.getFilesDir(), "jpush_stat_cache.json").exists());
    }
}
