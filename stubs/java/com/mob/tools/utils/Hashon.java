/*
 * Stand-in for com.mob's Hashon (that SDK is not served): compact JSON to and from HashMap. Nested
 * objects come back as HashMap, arrays as ArrayList, whole numbers as Integer (Long when they do
 * not fit), JSON null as null; text that is not a JSON object gives an empty map.
 */
package com.mob.tools.utils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class Hashon {
    public String fromHashMap(HashMap<String, Object> map) {
        return new JSONObject(map).toString();
    }

    public HashMap<String, Object> fromJson(String json) {
        try {
            return toMap(new JSONObject(json));
        } catch (Throwable t) {
            return new HashMap<String, Object>();
        }
    }

    private static HashMap<String, Object> toMap(JSONObject json) throws Throwable {
        HashMap<String, Object> map = new HashMap<String, Object>();
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            map.put(key, toJava(json.get(key)));
        }
        return map;
    }

    private static Object toJava(Object value) throws Throwable {
        if (value instanceof JSONObject) {
            return toMap((JSONObject) value);
        } else if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            ArrayList<Object> list = new ArrayList<Object>();
            for (int i = 0; i < array.length(); i++) {
                list.add(toJava(array.get(i)));
            }
            return list;
        }
        return value == JSONObject.NULL ? null : value;
    }
}
