package cn.jiguang.alivesdk.task;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs SDK work off the caller's thread: one background thread for ordinary tasks and another
 * for uploads, so a slow upload never holds back registration or login.
 */
public class TaskExecutor {
    private static final ExecutorService worker = Executors.newSingleThreadExecutor();
    private static final ExecutorService network = Executors.newSingleThreadExecutor();

    public static void execute(Task task) {
        worker.execute(task);
    }

    public static void executeNetwork(Task task) {
        network.execute(task);
    }
}
