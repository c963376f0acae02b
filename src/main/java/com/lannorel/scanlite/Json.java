/*
 * The JSON that DriveBackup reads and writes, on top of the platform's org.json. obj turns an
 * object's text into plain Java values: a Map for an object, a List for an array, and String,
 * Number, Boolean or null for the rest. Text that is not a JSON object fails as a server Fail, so a
 * garbled Drive answer ends the pass like any other server failure. q quotes a string literal.
 */
package com.lannorel.scanlite;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Minimal JSON helpers for the Drive REST answers and upload metadata. */
final class Json {
    private Json() {}

    /** The object in {@code text} as a Map; Fail("server") when it is not a JSON object. */
    static Map<String, Object> obj(String text) throws DriveBackup.Fail {
        try {
            return map(new JSONObject(text));
        } catch (JSONException e) {
            throw new DriveBackup.Fail("server", "bad JSON: " + e.getMessage());
        }
    }

    /** The JSON string literal for {@code s}, quotes and escapes included. */
    static String q(String s) {
        return JSONObject.quote(s);
    }

    private static Map<String, Object> map(JSONObject o) throws JSONException {
        Map<String, Object> m = new LinkedHashMap<>();
        for (Iterator<String> keys = o.keys(); keys.hasNext(); ) {
            String k = keys.next();
            m.put(k, value(o.get(k)));
        }
        return m;
    }

    private static Object value(Object v) throws JSONException {
        if (v instanceof JSONObject) return map((JSONObject) v);
        if (v instanceof JSONArray) {
            JSONArray a = (JSONArray) v;
            List<Object> l = new ArrayList<>();
            for (int i = 0; i < a.length(); i++) l.add(value(a.get(i)));
            return l;
        }
        return v == JSONObject.NULL ? null : v;
    }
}
