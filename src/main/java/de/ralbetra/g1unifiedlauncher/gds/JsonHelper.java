/*
 * Wraps org.json calls so that JSON errors are logged under the class tag instead of thrown. The
 * builders put values into objects and arrays. The readers first check the key with hasKey and
 * then read it. On a missing key, a null object or a JSONException they return a default: -1 for
 * ints, an empty string for strings, and null for objects and arrays. Callers cannot tell such a
 * default apart from a stored value equal to it.
 */
package de.ralbetra.g1unifiedlauncher.gds;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonHelper {
    private static final String TAG = "JsonHelper";

    /**
     * Returns a new object holding one entry; if the put fails, the object comes back empty rather
     * than null.
     */
    public <T> JSONObject add(String key, T value) {
        JSONObject resultObj = new JSONObject();
        add(resultObj, key, value);
        return resultObj;
    }

    public <T> void add(JSONObject obj, String key, T value) {
        try {
            obj.put(key, value);
        } catch (JSONException e) {
            Log.e(TAG, "Invalid JSON value", e);
        }
    }

    /**
     * Wraps the pair in its own one-entry object before appending, so the array receives {key:
     * value} and not a bare value.
     */
    public <T> void add(JSONArray arr, String key, T value) {
        JSONObject obj = add(key, value);
        if(obj != null)
            arr.put(obj);
    }

    public void add(JSONArray arr, JSONObject obj) {
        if(obj != null)
            arr.put(obj);
    }

    public String objToString(JSONObject obj) {
        return obj.toString();
    }

    public String objToString(JSONArray arr) {
        return arr.toString();
    }

    public JSONObject stringToObj(String str) {
        try {
            return new JSONObject(str);
        } catch (JSONException e) {
            Log.e(TAG, "Invalid JSON string", e);
            return null;
        }
    }

    /**
     * Writes only when rootKey exists; if rootKey holds something other than an object,
     * getJSONObject throws, which is logged, and nothing is written.
     */
    public <T> void addToRootKey(JSONObject obj, String rootKey, String key, T value) {
        try {
            if (hasKey(obj, rootKey))
                add(obj.getJSONObject(rootKey), key, value);
        } catch (JSONException e) {
            Log.e(TAG, "Root key is not found!", e);
        }
    }

    public JSONObject getJSONObjectFromRootKey(JSONObject obj, String rootKey, String key) {
        try {
            if (hasKey(obj, rootKey))
                return obj.getJSONObject(rootKey).getJSONObject(key);
        } catch (JSONException e) {
            Log.e(TAG, "Root key is not found!", e);
        }
        return null;
    }

    public JSONArray getJSONArrayFromRootKey(JSONObject obj, String rootKey, String key) {
        try {
            if (hasKey(obj, rootKey))
                return obj.getJSONObject(rootKey).getJSONArray(key);
        } catch (JSONException e) {
            Log.e(TAG, "Root key is not found!", e);
        }
        return null;
    }

    /**
     * With obj {"a":{"b":5}}, rootKey "a" and key "b" give 5; a missing "a" gives -1 without
     * logging, while a missing or non-numeric "b" is logged and gives -1.
     */
    public int getIntFromRootKey(JSONObject obj, String rootKey, String key) {
        try {
            if (hasKey(obj, rootKey))
                return obj.getJSONObject(rootKey).getInt(key);
        } catch (JSONException e) {
            Log.e(TAG, "Root key is not found!", e);
        }
        return -1;
    }

    public String getStringFromRootKey(JSONObject obj, String rootKey, String key) {
        try {
            if (hasKey(obj, rootKey))
                return obj.getJSONObject(rootKey).getString(key);
        } catch (JSONException e) {
            Log.e(TAG, "Root key is not found!", e);
        }
        return "";
    }

    public int getInt(JSONObject obj, String key) {
        try {
            if (hasKey(obj, key))
                return obj.getInt(key);
        } catch (JSONException e) {
            Log.e(TAG, "Key is not found!", e);
        }
        return -1;
    }

    public String getString(JSONObject obj, String key) {
        try {
            if (hasKey(obj, key))
                return obj.getString(key);
        } catch (JSONException e) {
            Log.e(TAG, "Key is not found!", e);
        }
        return "";
    }

    public JSONObject getJSONObject(JSONObject obj, String key) {
        try {
            if (hasKey(obj, key))
                return obj.getJSONObject(key);
        } catch (JSONException e) {
            Log.e(TAG, "Key is not found!", e);
        }
        return null;
    }

    /**
     * A null obj counts as having no keys, so every getter returns its default for it.
     */
    public boolean hasKey(JSONObject obj, String key) {
        if(obj != null)
            return obj.has(key);
        else
            return false;
    }
}
