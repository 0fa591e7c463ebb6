/*
 * Runs SDK events on one dedicated background looper thread, so queued events are handled one at a
 * time in the order they were posted. sendEvent stores the caller's context in ContextHolder and
 * posts a message whose what field is the event code and whose data is the event bundle. dispatch
 * later reads that stored context back for the init and wake-report events. sendDirectEvent skips
 * the queue and runs on the caller's thread. Exceptions from the handlers are logged and
 * swallowed, so one failing event does not stop the thread.
 */
package cn.jiguang.alivesdk.event;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.TextUtils;

import cn.jiguang.alivesdk.DebugConfig;
import cn.jiguang.alivesdk.core.InitTask;
import cn.jiguang.alivesdk.core.ServiceManager;
import cn.jiguang.alivesdk.log.Logger;
import cn.jiguang.alivesdk.util.ContextHolder;
import cn.jiguang.alivesdk.task.TaskExecutor;
import cn.jiguang.alivesdk.collect.wake.WakeDataStore;

public class EventDispatcher {

    /**
     * Volatile is needed for the double-checked locking in getInstance, so that other threads see
     * a fully constructed dispatcher.
     */
    private static volatile EventDispatcher instance;
    private final HandlerThread eventThread;
    private final Handler eventHandler;

    /**
     * The first call creates the dispatcher and starts its event thread; every later call returns
     * that same object.
     */
    public static EventDispatcher getInstance() {
        if (instance == null) {
            synchronized (EventDispatcher.class) {
                if (instance == null) {
                    instance = new EventDispatcher();
                }
            }
        }
        return instance;
    }

    private EventDispatcher() {
        // 初始化独立的事件处理线程
        eventThread = new HandlerThread("JAlive-Event-Dispatcher");
        // The thread must be started before getLooper is called, because getLooper returns null
        // for a thread that has not started.
        eventThread.start();
        eventHandler = new Handler(eventThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                EventDispatcher.this.dispatch(msg);
            }
        };

        Logger.d("EventDispatcher", "EventDispatcher initialized");
    }

    private void dispatch(Message msg) {
        try {
            int eventCode = msg.what;
            Bundle data = msg.getData();

            if (data == null) {
                Logger.w("EventDispatcher", "Event data is null for event: " + eventCode);
                return;
            }

            Logger.d("EventDispatcher", "Processing event: " + eventCode);

            // Event 4097 ignores the bundle, 4098 reads a foreground flag and 12289 reads a nested
            // wake bundle; any other code is only logged.
            switch (eventCode) {
                case 4097:
                    initSdk();
                    break;
                case 4098:
                    handleForegroundChange(data);
                    break;
                case 12289:
                    reportWakedData(data);
                    break;
                default:
                    Logger.w("EventDispatcher", "Unknown event code: " + eventCode);
                    break;
            }
        } catch (Exception e) {
            Logger.e("EventDispatcher", "Error processing event: " + e.getMessage());
        }
    }

    private void handleForegroundChange(Bundle data) {
        try {
            // A missing key reads as false. The flag is only logged, and ServiceManager.refresh
            // runs for both states.
            boolean isForeground = data.getBoolean("is_foreground", false);
            Logger.d("EventDispatcher", "Foreground state changed: " + (isForeground ? "foreground" : "background"));
            ServiceManager.refresh();
        } catch (Exception e) {
            Logger.e("EventDispatcher", "Error handling foreground change: " + e.getMessage());
        }
    }

    /**
     * 发送事件
     */
    public void sendEvent(Context context, int eventCode, Bundle eventData) {
        // The context is set at send time but read when the event is processed. A later sendEvent
        // that is still queued behind this one can therefore replace the context this event will
        // see.
        ContextHolder.setContext(context);

        Message message = Message.obtain(eventHandler, eventCode);
        // A null payload becomes an empty bundle, so the event is still dispatched rather than
        // dropped.
        message.setData(eventData != null ? eventData : new Bundle());
        eventHandler.sendMessage(message);
    }

    /**
     * 直接发送事件（不通过Handler队列）
     */
    public void sendDirectEvent(int eventCode, Bundle eventData) {
        // Runs synchronously on the calling thread; 8193, which sets the debug flag, is the only
        // code handled.
        switch (eventCode) {
            case 8193:
                setDebugMode(eventData);
                break;
            default:
                Logger.w("EventDispatcher", "Unknown event code for direct sending: " + eventCode);
                break;
        }
    }

    private void initSdk() {
        Context initContext = ContextHolder.getContext();
        // The flag is set before InitTask even starts, because the task runs asynchronously and is
        // not awaited.
        DebugConfig.sdkInitialized = true;
        Logger.dd("EventDispatcher", "init sdk version:1.0.0,build:100");
        
        // 使用TaskExecutor执行初始化任务
        TaskExecutor.execute(new InitTask(initContext));
    }

    private void setDebugMode(Bundle data) {
        // Without a default, a missing key reads as false and turns debug mode off.
        DebugConfig.debugMode = data.getBoolean("debug_mode");
    }

    private void reportWakedData(Bundle bundle) {
        Context ctx = ContextHolder.getContext();
        Bundle wakenData = bundle.getParcelable("bundle");
        
        if (ctx == null) {
            Logger.ww("EventDispatcher", "[reportWakedData] context was null");
            return;
        }
        
        if (wakenData == null) {
            Logger.ww("EventDispatcher", "[reportWakedData] bundle was null");
            return;
        }

        // The type comes from the nested bundle first and falls back to the outer one. For
        // example, a nested bundle with no type and an outer type of 4 gives 4.
        int type = wakenData.getInt("type", -1);
        if (type == -1) {
            type = bundle.getInt("type", -1);
        }
        
        // Only the single-bit values 1, 2, 4, 8, 16 and 32 pass; a combined value such as 3 is
        // rejected.
        if (type != 1 && type != 2 &&
            type != 4 && type != 8 &&
            type != 16 && type != 32) {
            Logger.ww("EventDispatcher", "[reportWData] wrong type:" + type);
            return;
        }
        
        // The resolved type is written back, so the stored bundle carries it even when it came
        // from the outer bundle.
        wakenData.putInt("type", type);
        Logger.d("EventDispatcher", "action - reportWakedData" + wakenData.toString());

        String packageName = wakenData.getString("from_package");
        if (TextUtils.isEmpty(packageName)) {
            Logger.w("EventDispatcher", "[waked]empty packageName waked from ");
            return;
        }
        
        WakeDataStore.report(ctx, wakenData, type);
    }
}
