/*
 * Base type for the work that TaskExecutor queues; subclasses supply run.
 */
package cn.jiguang.alivesdk.task;

public abstract class Task implements Runnable {
}
