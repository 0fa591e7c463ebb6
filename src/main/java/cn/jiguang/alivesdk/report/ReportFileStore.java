package cn.jiguang.alivesdk.report;

import android.content.Context;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import cn.jiguang.alivesdk.log.Logger;
import cn.jiguang.alivesdk.task.Task;
import cn.jiguang.alivesdk.task.TaskExecutor;

import org.json.JSONObject;

/**
 * Report files under the app's files dir, one file per upload, kept until the upload is done.
 */
public class ReportFileStore {
    private static final String ROOT = "jalive_report";
    /**
     * When this process started storing reports: older files were left by an earlier run.
     */
    private static final long PROCESS_START = System.currentTimeMillis();

    private static File root(Context context) {
        return new File(context.getFilesDir(), ROOT);
    }

    public static File save(Context context, String subPath, JSONObject json) {
        try {
            File dir = new File(root(context), subPath);
            if (!dir.isDirectory() && !dir.mkdirs()) {
                Logger.w("ReportFileStore", "can't create " + dir);
                return null;
            }
            File file = File.createTempFile("report", ".json", dir);
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(json.toString().getBytes(StandardCharsets.UTF_8));
            }
            return file;
        } catch (Exception e) {
            Logger.w("ReportFileStore", "save report failed:" + e.getMessage());
            return null;
        }
    }

    public static void delete(File file) {
        if (file != null && file.exists() && !file.delete()) {
            Logger.w("ReportFileStore", "can't delete " + file);
        }
    }

    public static void clear(Context context) {
        deleteTree(root(context));
    }

    private static void deleteTree(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteTree(child);
            }
        }
        delete(file);
    }

    /**
     * Uploads the files that an earlier run left in prior/tmp and normal/tmp, oldest first, up to
     * ReportUtils.getMaxBytes of each folder per flush. A sent file is removed by the upload.
     */
    public static void flush(final Context context) {
        if (context == null) return;
        TaskExecutor.executeNetwork(new Task() {
            @Override
            public void run() {
                flushFolder(context, "prior");
                flushFolder(context, "normal");
            }
        });
    }

    private static void flushFolder(Context context, String type) {
        File[] files = new File(root(context), type + File.separator + "tmp").listFiles();
        if (files == null) return;
        Arrays.sort(files, (a, b) -> Long.compare(a.lastModified(), b.lastModified()));
        long maxBytes = ReportUtils.getMaxBytes(type);
        long bytes = 0;
        for (File file : files) {
            // Compared in whole seconds, as some file systems keep no finer time.
            if (file.lastModified() / 1000 >= PROCESS_START / 1000) continue;
            bytes += file.length();
            if (bytes > maxBytes) break;
            try {
                byte[] data = new byte[(int) file.length()];
                try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
                    in.readFully(data);
                }
                ReportUtils.uploadToUrls(context, new JSONObject(new String(data, StandardCharsets.UTF_8)), file);
            } catch (Exception e) {
                Logger.w("ReportFileStore", "flush " + file.getName() + " failed:" + e.getMessage());
            }
        }
    }
}
