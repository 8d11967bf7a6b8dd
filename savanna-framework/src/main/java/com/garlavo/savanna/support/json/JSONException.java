package com.garlavo.savanna.support.json;

/**
 * A JSON text that cannot be read, or a value that is missing or of
 * another type than asked.
 */
public class JSONException extends Exception {
    private static final long serialVersionUID = -4144585377907783745L;

    /**
     * cause must not be null; its message becomes this exception's message.
     */
    public JSONException(Throwable cause) {
        super(cause.getMessage(), cause);
    }
}
