/*
 * Wraps an org.json JSONObject in lenient getters that return defaults or null for missing and
 * JSON-null keys instead of throwing. Nested objects and arrays come back wrapped again, so whole
 * trees can be walked with the same rules. Some getters coerce values, such as the text "null" and
 * empty strings.
 */
package com.pelnoro.shared.objects;

import android.text.Html;

import com.google.common.base.Function;
import com.google.common.collect.Collections2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONObjectEx {
    public JSONObject parent;

    /**
     * StringUtils.isNumeric accepts only digits, so "-1", "1.5" and a missing key all give false.
     */
    public boolean isNumeric(String string) {
        try {
            return StringUtils.isNumeric(getString(string));
        } catch (JSONException e) {
            return false;
        }
    }

    public static JSONObjectEx parse(String json) {
        try {
            return new JSONObjectEx(new JSONObject(json));
        } catch (Exception e) {
            return null;
        }
    }

    public JSONObjectEx(JSONObject parent2) {
        parent = parent2;
    }

    /**
     * Each char of separator splits, and empty tokens are dropped. Non-numeric tokens become 0,
     * e.g. "1,2,,x" with "," -> [1, 2, 0]. A missing, null or empty value gives an empty list.
     */
    public ArrayList<Long> getLongs(String key, String separator) throws JSONException {
        // Collections2.transform returns a lazy view, so copying it into an ArrayList converts
        // each token once.
        return new ArrayList<>(Collections2.transform(Arrays.asList(StringUtils.split(StringUtils.defaultString(getString(key)), separator)), new Function<String, Long>() {
            @Override
            public Long apply(String input) {
                return LongEx.valueOf(input);
            }
        }));
    }

    /**
     * Requires the key to hold an array of objects; unlike getJSONObjects, a missing key or a
     * non-array value throws.
     */
    public Collection<JSONObjectEx> getJSONObjects2(String key) throws JSONException {
        List<JSONObjectEx> result = new ArrayList<>();
        JSONArray array = parent.getJSONArray(key);
        for (int n = 0; n < array.length(); n++) {
            result.add(new JSONObjectEx(array.getJSONObject(n)));
        }
        return result;
    }

    /**
     * Accepts either an object, whose values become the elements, or an array of objects. A
     * missing or null key gives an empty list.
     */
    public Collection<JSONObjectEx> getJSONObjects(String key) throws JSONException {
        try {
            JSONObjectEx value = getJSONObject(key);
            if (value == null) {
                return new ArrayList<>();
            } else {
                // The transformed collection is a lazy view, so each iteration wraps the map
                // values in new JSONObjectEx instances.
                return Collections2.transform(JSONEx.getHashMap(value.parent).values(), new Function<JSONObject, JSONObjectEx>() {
                    @Override
                    public JSONObjectEx apply(JSONObject input) {
                        return new JSONObjectEx(input);
                    }
                });
            }
        } catch (JSONException e) {
            // Reached when the key holds something other than an object, such as an array; a
            // non-array value makes this step throw.
            JSONArray array = getJSONArray(key);
            Collection<JSONObjectEx> result = new ArrayList<>();
            for (int n = 0; n < array.length(); n++) {
                result.add(new JSONObjectEx(array.getJSONObject(n)));
            }
            return result;
        }
    }

    /**
     * Returns null for a missing key. Each value is read with getLong, so JSON null or the text
     * "null" becomes 0.
     */
    public Map<String, Long> getMap(String key) throws JSONException {
        JSONObjectEx object = getJSONObject(key);
        if (object == null) {
            return null;
        }
        HashMap<String, Long> result = new HashMap<>();
        for (Iterator<String> iterator = object.parent.keys(); iterator.hasNext(); ) {
            String nav_key = iterator.next();
            long nav_value = object.getLong(nav_key);
            result.put(nav_key, nav_value);
        }
        return result;
    }

    public static Function<JSONObjectEx, Long> transformToId = new Function<JSONObjectEx, Long>() {
        @Override
        public Long apply(JSONObjectEx item) {
            try {
                // Returns null when "id" cannot be read as a long, so mapped id collections may
                // contain nulls.
                return item.getLong("id");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return null;
        }
    };

    public JSONObjectEx getJSONObject(String key) throws JSONException {
        // A present key holding JSON null is treated the same as a missing key.
        if ((!this.parent.has(key)) || (this.parent.isNull(key))) {
            return null;
        }
        return new JSONObjectEx(this.parent.getJSONObject(key));
    }

    public List<String> getStringArray(String key) throws JSONException {
        if ((!this.parent.has(key)) || (this.parent.isNull(key))) {
            return null;
        }
        JSONArray arr = this.parent.getJSONArray(key);
        List<String> item = new ArrayList<>();
        for (int i = 0; i < arr.length(); i++)
            item.add(String.valueOf(arr.get(i)));
        return item;
    }

    public JSONArray getJSONArray(String key) throws JSONException {
        if ((!this.parent.has(key)) || (this.parent.isNull(key))) {
            return null;
        }
        return this.parent.getJSONArray(key);
    }

    public String getString(String key, String default_value) throws JSONException {
        // default_value is used only for a missing key; a present key holding "", JSON null or the
        // text "null" returns null instead.
        if (this.parent.has(key)) {
            String value = this.parent.getString(key);
            if ("null".equals(value)) {
                value = null;
            }
            if ("".equals(value)) {
                value = null;
            }
            return value;
        }
        return default_value;
    }

    public String getString(String key) throws JSONException {
        return getString(key, null);
    }

    public float getFloat(String key, float default_value) throws JSONException {
        return (float) getDouble(key, default_value);
    }

    public double getDouble(String key, double default_value) throws JSONException {
        if ((!this.parent.has(key)) || (this.parent.isNull(key))) {
            return default_value;
        }
        return this.parent.getDouble(key);
    }

    public int getInt(String key, int default_value) throws JSONException {
        if ((!this.parent.has(key)) || (this.parent.isNull(key))) {
            return default_value;
        }
        return this.parent.getInt(key);
    }

    public int getInt(String key) throws JSONException {
        return getInt(key, 0);
    }

    public long getLong(String key) throws JSONException {
        return getLong(key, 0);
    }

    public long getLong(String key, long default_value) throws JSONException {
        if ((!this.parent.has(key)) || (this.parent.isNull(key))) {
            return default_value;
        }
        // The text "null" gives 0 rather than default_value, so getLong("a", 5) on {"a":"null"}
        // returns 0.
        if ("null".equals(this.parent.getString(key))) {
            return 0;
        }
        return this.parent.getLong(key);
    }

    public boolean getBoolean(String key) throws JSONException {
        try {
            // org.json accepts true and false booleans as well as "true" or "false" strings;
            // anything else falls through to the integer check.
            return this.parent.getBoolean(key);
        } catch (JSONException e) {
            // A missing key gives getInt's 0, so false; non-zero numbers are true; non-numeric
            // text throws.
            int value = getInt(key);
            return value != 0;
        }
    }

    public String getHtml(String key) throws JSONException {
        if (!this.parent.has(key)) {
            return null;
        }
        // Strips HTML markup and decodes entities, returning plain text; a JSON null value is read
        // as text instead of giving null.
        return Html.fromHtml(this.parent.getString(key)).toString();
    }

    public boolean has(String name) {
        if ((!this.parent.has(name)) || (this.parent.isNull(name))) {
            return false;
        }
        return true;
    }

    public ArrayList<String> getAllKeys() {
        ArrayList<String> result = new ArrayList<>();
        for (Iterator<String> iterator = this.parent.keys(); iterator.hasNext(); ) {
            result.add(iterator.next());
        }
        return result;
    }

    @Override
    public String toString() {
        return this.parent.toString();
    }
}
