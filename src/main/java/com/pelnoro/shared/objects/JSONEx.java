package com.pelnoro.shared.objects;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class JSONEx {
    /**
     * Each key of the object with its value as an object.
     */
    public static Map<String, JSONObject> getHashMap(JSONObject object) throws JSONException {
        Map<String, JSONObject> result = new LinkedHashMap<>();
        for (Iterator<String> iterator = object.keys(); iterator.hasNext(); ) {
            String key = iterator.next();
            result.put(key, object.getJSONObject(key));
        }
        return result;
    }

    /**
     * The object's values, each read as a long.
     */
    public static List<Long> getLongArray(JSONObject object) throws JSONException {
        List<Long> result = new ArrayList<>();
        for (Iterator<String> iterator = object.keys(); iterator.hasNext(); ) {
            result.add(object.getLong(iterator.next()));
        }
        return result;
    }
}
