package cn.jiguang.alivesdk;

/**
 * Switches read across the SDK. The test URLs replace the default server addresses only while
 * debugMode and testServerEnabled are both on.
 */
public class DebugConfig {
    public static volatile boolean debugMode = false;
    public static volatile boolean testServerEnabled = false;
    public static volatile boolean sdkInitialized = false;
    public static volatile String registerTestUrl = "";
    public static volatile String loginTestUrl = "";
    public static volatile String reportTestUrl = "";
}
