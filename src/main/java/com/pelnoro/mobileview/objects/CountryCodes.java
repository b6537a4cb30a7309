/*
 * Builds a singleton table of country calling codes from two asset JSON files. The constructor
 * merges names from names.json and numbers from phone.json into items, keyed by the upper-cased
 * country key. trim then drops entries without a number and splits entries whose number contains "
 * and " into several entries. getItem looks keys up regardless of case, and getAllValues returns a
 * cached name-sorted list. A JSON error while building is printed and leaves whatever was loaded
 * up to that point.
 */
package com.pelnoro.mobileview.objects;

import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.pelnoro.shared.objects.AssetsEx;
import com.pelnoro.shared.objects.JSONObjectEx;
import com.pelnoro.shared.objects.StringEx;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class CountryCodes {

    /**
     * The key-only constructor makes a placeholder that onDataJSON fills in. For split entries,
     * key keeps the country key while the map key carries a numeric suffix.
     */
    public class CountryCodeItem {
        public String key;
        public String name;
        public String number;

        public CountryCodeItem(String key, String name, String number) {
            this.key = key;
            this.name = name;
            this.number = number;
        }

        public CountryCodeItem(String key) {
            this.key = key;
        }
    }

    public static final Comparator<CountryCodeItem> comparatorForName = new Comparator<CountryCodeItem>() {
        @Override
        public int compare(CountryCodeItem item1, CountryCodeItem item2) {
            return StringEx.compareIgnoreCase(item1.name, item2.name);
        }
    };

    public static final Function<CountryCodeItem, String> transformToName = new Function<CountryCodeItem, String>() {
        @Override
        public String apply(CountryCodeItem input) {
            return input.name;
        }
    };

    private static CountryCodes instance;

    private HashMap<String, CountryCodeItem> items = new HashMap<>();

    private ArrayList<CountryCodeItem> allValues;

    /**
     * The key is upper-cased to match how entries are stored. Split entries are reachable only
     * under their suffixed keys, such as KEY.1.
     */
    public CountryCodeItem getItem(String key) {
        if (key == null)
            return null;

        return items.get(key.toUpperCase());
    }

    public static synchronized CountryCodes getInstance() {
        if (instance == null)
            instance = new CountryCodes();

        return instance;
    }

    /**
     * The list is built on the first call only, so later changes to items do not show up in it.
     * Every caller receives the same list object.
     */
    public synchronized ArrayList<CountryCodeItem> getAllValues() {
        if (allValues == null) {
            allValues = new ArrayList<>(getInstance().getItems().values());
            Collections.sort(allValues, comparatorForName);
        }

        return allValues;
    }

    public CountryCodes() {
        try {
            onDataJSON(0, new JSONObjectEx(new JSONObject(AssetsEx.getString("names.json"))));
            onDataJSON(1, new JSONObjectEx(new JSONObject(AssetsEx.getString("phone.json"))));

            trim();
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public HashMap<String, CountryCodeItem> getItems() {
        return items;
    }

    private void trim() {
        // Matching keys are collected first and removed afterwards, so the map is not changed
        // while its key set is being filtered. An entry counts as empty when its number is null,
        // empty or just "+"; this drops countries that appear only in names.json.
        ArrayList<String> list = new ArrayList<>(Collections2.filter(items.keySet(), new Predicate<String>() {
            @Override
            public boolean apply(String input) {
                return StringUtils.isEmpty(StringUtils.removeStart(items.get(input).number, "+"));
            }
        }));

        for (String key : list)
            items.remove(key);

        // The loop walks a copy of the values because entries are added and removed inside it.
        // Each entry whose number contains " and " is replaced by entries KEY.1, KEY.2 and so on,
        // one per split piece, each keeping the original key and name and getting a "+" prefix.
        for (CountryCodeItem item : new ArrayList<>(items.values())) {
            if (!item.number.contains(" and "))
                continue;

            String[] array = StringUtils.split(item.number, " and ");
            int i = 1;
            for (String value : array) {
                items.put(item.key + "." + i, new CountryCodeItem(item.key, item.name, StringEx.addPrefix(value, "+")));
                i++;
            }

            items.remove(item.key);
        }
    }

    /**
     * Type 0 sets names and any other type sets numbers with a "+" prefix. A key present in either
     * file gets an entry, so a country found in only one file ends up with a null name or a null
     * number. Keys are upper-cased, so "us" and "US" merge into one entry.
     */
    private void onDataJSON(int type, JSONObjectEx json) {
        for (String key : json.getAllKeys()) {
            if (!items.containsKey(key.toUpperCase()))
                items.put(key.toUpperCase(), new CountryCodeItem(key.toUpperCase()));

            CountryCodeItem item = items.get(key.toUpperCase());
            try {
                if (type == 0)
                    item.name = json.getString(key);
                else
                    item.number = StringEx.addPrefix(json.getString(key), "+");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
