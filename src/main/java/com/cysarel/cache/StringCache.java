/*
 * Stores strings, and lists of strings joined with "#,#", in a DiskLruCache under the app's files
 * directory, one value per key. getInstance creates the instance on first call and returns it
 * afterwards. I/O errors are printed and swallowed: get then returns "" and put leaves the entry
 * as it was.
 */
package com.cysarel.cache;

import android.content.Context;

import com.jakewharton.disklrucache.DiskLruCache;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class StringCache {

    private DiskLruCache cache;
    private static StringCache instance;

    private StringCache(Context context) {
        try {
            // App version 1, one value per entry, and a size limit of Integer.MAX_VALUE bytes.
            cache = DiskLruCache.open(context.getApplicationContext().getFilesDir(), 1, 1, Integer.MAX_VALUE);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static StringCache getInstance(Context context) {
        if (instance == null) instance = new StringCache(context);
        return instance;
    }

    public String get(String key) {
        try {
            DiskLruCache.Snapshot snapshot = cache.get(key);
            if(snapshot != null){
                return snapshot.getString(0);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        // A missing key, a read error and a stored empty string all return "".
        return "";
    }

    public void put(String key, String value) {
        try {
            DiskLruCache.Editor editor = cache.edit(key);
            editor.set(0, value);
            // The commit replaces any value already stored under the key.
            editor.commit();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void putList(String key, List<String> values) {
        StringBuilder builder = new StringBuilder();
        String value;
        if(values == null){
            // A null list is stored as "" and reads back as an empty list, the same as an empty
            // list.
            value = "";
        }else{
            for (String item : values){
                builder.append(item).append("#,#");
            }
            // Drops the trailing separator: ["a","b"] builds "a#,#b#,#" and is stored as "a#,#b".
            if (builder.length() > 0) {
                builder.delete(builder.length() - 3,builder.length());
            }
            value = builder.toString();
        }
        put(key, value);
    }

    public List<String> getList(String key) {
        String value = get(key);
        // A missing key or an empty list gives "", which would split into [""].
        if (value.isEmpty()) {
            return Collections.emptyList();
        }
        // The list from Arrays.asList is fixed-size.
        String[] items = value.split("#,#");
        return Arrays.asList(items);
    }
}
