/*
 * Stand-in: the SDK hides some of its strings behind this decoder. They are not decoded here and
 * no working decoder is written; every call gives an empty string.
 */
package cn.jiguang.alivesdk.util;

public class ByteStringDecoder {

    public static String decode(byte[] bytes) {
        return "";
    }
}
