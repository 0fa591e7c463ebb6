/*
 * JSON helpers for reports: the UTF-8 size of an object's text, copying keys between objects, and
 * text output that lets null pass through.
 */
package cn.jiguang.alivesdk.report;

import java.nio.charset.StandardCharsets;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class ReportJsonHelper {

    /**
     * Counts encoded bytes, not characters: {"a":"é"} is 9 characters but 10 bytes.
     */
    public static int byteSize(JSONObject obj) {
        return obj.toString().getBytes(StandardCharsets.UTF_8).length;
    }

    /**
     * Copies every key of source into target; a null source adds nothing.
     */
    public static void merge(JSONObject target, JSONObject source) {
        // A null target also leaves everything unchanged.
        if (target == null || source == null) return;
        Iterator<String> keys = source.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            try {
                // A key already in target is overwritten with source's value.
                target.put(key, source.opt(key));
            } catch (JSONException ignored) {
            }
        }
    }

    public static String toJsonString(JSONObject obj) {
        return obj != null ? obj.toString() : null;
    }
}
