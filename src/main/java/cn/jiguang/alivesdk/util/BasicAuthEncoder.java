package cn.jiguang.alivesdk.util;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;

/**
 * Builds the credentials of the Authorization: Basic header.
 */
public class BasicAuthEncoder {
    private static final String CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    private static final SecureRandom random = new SecureRandom();

    public static String randomKey(int length) {
        StringBuilder sb = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            sb.append(CHARS.charAt(random.nextInt(CHARS.length())));
        }
        return sb.toString();
    }

    /**
     * "keyId:sealed", where sealed is the syncKey encrypted with the secret, so that the server,
     * which knows the secret of each key id, can recover the syncKey and open the body.
     */
    public static String encodeAuth(String syncKey, String keyId, String secret) throws Exception {
        String sealed = base64(CryptoUtil.encrypt(syncKey, secret));
        return base64((keyId + ":" + sealed).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * "user:digest", where digest is the SHA-256 of user, str and password in hex, so that the
     * server can check that the body came from a holder of the password.
     */
    public static String encode(String str, String user, String password) throws Exception {
        byte[] hash = MessageDigest.getInstance("SHA-256")
                .digest((user + str + password).getBytes(StandardCharsets.UTF_8));
        StringBuilder digest = new StringBuilder();
        for (byte b : hash) {
            digest.append(String.format("%02x", b));
        }
        return base64((user + ":" + digest).getBytes(StandardCharsets.UTF_8));
    }

    private static String base64(byte[] bytes) {
        return Base64.encodeToString(bytes, Base64.NO_WRAP);
    }
}
