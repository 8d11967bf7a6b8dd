/*
 * Parses one JSON object from a stream with org.json and wraps the result in the framework's
 * JSONObject, turning org.json parse failures into the framework's JSONException.
 */
package com.garlavo.savanna.common.util;

import com.garlavo.savanna.support.json.JSONException;
import com.garlavo.savanna.support.json.JSONObject;

import java.io.InputStream;

import org.json.JSONTokener;

/**
 * JSON helpers.
 */
public class JSONUtil {

    /**
     * Reads a JSON object from a UTF-8 stream.
     */
    public static JSONObject readValue(InputStream in) throws JSONException {
        try {
            return new JSONObject(new org.json.JSONObject(new JSONTokener(in)));
        } catch (org.json.JSONException ex) {
            // Callers then handle only the framework's exception type, which is given the org.json
            // error.
            throw new JSONException(ex);
        }
    }
}
