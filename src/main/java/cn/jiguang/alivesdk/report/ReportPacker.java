package cn.jiguang.alivesdk.report;

import org.json.JSONArray;
import org.json.JSONObject;

public class ReportPacker {

    /**
     * The non-empty objects of the array, in order, as a new array.
     */
    public static JSONArray pack(JSONArray source) {
        JSONArray packed = new JSONArray();
        if (source == null) return packed;
        for (int i = 0; i < source.length(); i++) {
            JSONObject obj = source.optJSONObject(i);
            if (obj != null && obj.length() > 0) {
                packed.put(obj);
            }
        }
        return packed;
    }
}
