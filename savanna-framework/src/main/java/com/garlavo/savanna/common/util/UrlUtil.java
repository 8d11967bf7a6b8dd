/*
 * Static helpers that join path parts, percent-encode and percent-decode text as UTF-8, and open
 * streams on URLs. getOutputStream writes a file URL straight to disk and uses decode to turn the
 * URL's escaped path back into a file name. Any UnsupportedEncodingException is rethrown unchecked
 * as NestedRuntimeException.
 */
package com.garlavo.savanna.common.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;

/**
 * URL helpers.
 */
public class UrlUtil
{
    private static final String ENCODING = "UTF-8";

    /**
     * Joins two parts of a path or URL with one slash.
     */
    public static String concat(String base, String path)
    {
        if (base == null || base.length() == 0)
            return path;
        if (path == null || path.length() == 0)
            return base;
        boolean slash = base.endsWith("/") || base.endsWith(File.separator);
        if (path.startsWith("/") || path.startsWith(File.separator))
            return slash ? base + path.substring(1) : base + path;
        // For example, ("a", "b") and ("a/", "/b") both give "a/b". Only one leading separator is
        // dropped, so ("a/", "//b") gives "a//b".
        return slash ? base + path : base + "/" + path;
    }

    public static String decode(String s)
    {
        try
        {
            // URLDecoder reads '+' as a space, so each plus is escaped first to keep it literal:
            // "a+b" stays "a+b".
            return URLDecoder.decode(s.replace("+", "%2B"), ENCODING);
        }
        catch (UnsupportedEncodingException ex)
        {
            throw new NestedRuntimeException(ex);
        }
    }

    public static String encode(String s)
    {
        try
        {
            return URLEncoder.encode(s, ENCODING);
        }
        catch (UnsupportedEncodingException ex)
        {
            throw new NestedRuntimeException(ex);
        }
    }

    public static InputStream getInputStream(URL url) throws IOException
    {
        URLConnection con = url.openConnection();
        // Caching is off so that each call reads the resource anew.
        con.setUseCaches(false);
        return con.getInputStream();
    }

    /**
     * A stream that writes to a file URL, or posts to any other URL.
     */
    public static OutputStream getOutputStream(URL url) throws IOException
    {
        if ("file".equals(url.getProtocol()))
        {
            // getFile keeps escapes such as %20, which must be decoded to name the real file.
            return new FileOutputStream(new File(decode(url.getFile())));
        }
        URLConnection con = url.openConnection();
        con.setDoOutput(true);
        return con.getOutputStream();
    }
}
