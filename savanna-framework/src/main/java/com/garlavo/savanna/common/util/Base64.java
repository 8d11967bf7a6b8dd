package com.garlavo.savanna.common.util;

/**
 * Base64 (RFC 2045 alphabet). The tables serve the streams that encode and
 * decode on the fly.
 */
public class Base64
{
    /** Value (0-63) to character. */
    public static final byte[] encode = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".getBytes();

    /** Character to value; '=' gives 0. */
    public static final byte[] decode = new byte[256];

    static
    {
        for (int n = 0; n < encode.length; n++)
        {
            // Characters outside the alphabet keep 0, like '='.
            decode[encode[n]] = (byte) n;
        }
    }

    public static String encode(byte[] input)
    {
        return java.util.Base64.getEncoder().encodeToString(input);
    }

    public static byte[] decode(String text)
    {
        // The MIME decoder skips line breaks and other characters outside the alphabet.
        return java.util.Base64.getMimeDecoder().decode(text);
    }
}
