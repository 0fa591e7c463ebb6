package cn.jiguang.alivesdk.util;

/**
 * The SDK's own credentials: a key id and 16-character secret for each account call, and the
 * user and password that sign reports.
 */
public class AuthKeys {

    public static String getRegisterKeyId() {
        return "alive-register-1";
    }

    public static String getRegisterSecret() {
        return "r3GkT9qWz2LmV8xA";
    }

    public static String getLoginKeyId() {
        return "alive-login-1";
    }

    public static String getLoginSecret() {
        return "L7pNc4YhQe1sBw6D";
    }

    public static String getUsername() {
        return "alive-report";
    }

    public static String getPassword() {
        return "Xk2vR8mP5tJ9fH3c";
    }
}
