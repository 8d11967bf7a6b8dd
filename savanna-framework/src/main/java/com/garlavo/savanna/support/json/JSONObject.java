package com.garlavo.savanna.support.json;

import java.util.Iterator;

/**
 * A JSON object: a bean or a Map written as JSON, or a JSON text read back
 * (see JSONUtil.readValue). The work is done by org.json.
 */
public class JSONObject {
    private final org.json.JSONObject json;

    /**
     * The JSON object of a bean (its getters), of a Map, or of an
     * org.json object.
     */
    public JSONObject(Object bean) {
        // wrap returns org.json objects unchanged and turns a Map into an object. For anything
        // else, the bean's getters are read.
        Object value = org.json.JSONObject.wrap(bean);
        json = value instanceof org.json.JSONObject ? (org.json.JSONObject) value : new org.json.JSONObject(bean);
    }

    public boolean has(String key) {
        return json.has(key);
    }

    public boolean isNull(String key) {
        return json.isNull(key);
    }

    public Iterator<String> keys() {
        return json.keys();
    }

    public boolean optBoolean(String key, boolean defaultValue) {
        return json.optBoolean(key, defaultValue);
    }

    /**
     * Throws when the key is missing or its value cannot be read as a string.
     */
    public String getString(String key) throws JSONException {
        try {
            return json.getString(key);
        } catch (org.json.JSONException ex) {
            throw new JSONException(ex);
        }
    }

    /**
     * Throws when the key is missing or its value is not an object.
     */
    public JSONObject getJSONObject(String key) throws JSONException {
        try {
            return new JSONObject(json.getJSONObject(key));
        } catch (org.json.JSONException ex) {
            throw new JSONException(ex);
        }
    }

    public JSONArray getJSONArray(String key) throws JSONException {
        try {
            return new JSONArray(json.getJSONArray(key));
        } catch (org.json.JSONException ex) {
            throw new JSONException(ex);
        }
    }

    public String toString() {
        return json.toString();
    }
}
