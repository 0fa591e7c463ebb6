package cn.jiguang.alivesdk.util;

public class ErrorUtil {

    /**
     * A short text for the server codes that the account managers act on; empty for the rest.
     */
    public static String getErrorDescription(int code) {
        switch (code) {
            case 1005:
                return "app key does not match the package name";
            case 1008:
                return "app key is not valid";
            case 1009:
                return "app key is not enabled for this platform";
            case 1011:
                return "request refused by the server";
            default:
                return "";
        }
    }
}
