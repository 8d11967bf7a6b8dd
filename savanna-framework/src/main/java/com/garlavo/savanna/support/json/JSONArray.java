package com.garlavo.savanna.support.json;

/**
 * A JSON array read from a JSON object. The work is done by org.json.
 */
public class JSONArray {
    private final org.json.JSONArray json;

    /**
     * Built only by JSONObject in this package.
     */
    JSONArray(org.json.JSONArray json) {
        this.json = json;
    }

    public int length() {
        return json.length();
    }

    /**
     * Throws when the index is out of range or the value cannot be read as a string.
     */
    public String getString(int index) throws JSONException {
        try {
            return json.getString(index);
        } catch (org.json.JSONException ex) {
            throw new JSONException(ex);
        }
    }
}
