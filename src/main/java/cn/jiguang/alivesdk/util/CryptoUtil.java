/*
 * Encrypts UTF-8 text with AES in ECB mode using the key string's UTF-8 bytes as the key; lengths
 * other than 16, 24 or 32 bytes make init throw.
 */
package cn.jiguang.alivesdk.util;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class CryptoUtil {

    /**
     * AES with the 16-character key (its UTF-8 bytes), PKCS5 padding.
     */
    public static byte[] encrypt(String content, String key) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"));
        // Padding rounds up to whole 16-byte blocks: 16 bytes in give 32 out.
        return cipher.doFinal(content.getBytes(StandardCharsets.UTF_8));
    }
}
