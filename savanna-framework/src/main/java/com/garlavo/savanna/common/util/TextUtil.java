package com.garlavo.savanna.common.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Array;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Text helpers: messages from resource bundles, <code>${VAR}</code> expansion
 * and string utilities.
 */
public class TextUtil
{
    /** The bundle of {@link #lookup(String, String, Object[])} when none is named. */
    public static final String DEFAULT_BUNDLE = "messages.savanna.common";

    /**
     * Group 1 is the name between "${" and "}". A name cannot contain '}', and "${}" is not
     * matched.
     */
    private static final Pattern VARIABLE = Pattern.compile("\\$\\{([^}]+)\\}");
    /**
     * Upper-case digits, so output is like "0AFF".
     */
    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    // =========================================================================
    // Messages
    // =========================================================================

    public static String lookup(String bundle, String key)
    {
        return lookup(bundle, key, (Object[]) null);
    }

    /**
     * The message of a key formatted with one argument; an <code>Object[]</code>
     * is taken as the arguments themselves.
     */
    public static String lookup(String bundle, String key, Object arg)
    {
        // A null argument becomes the single argument {null}.
        return lookup(bundle, key, arg instanceof Object[] ? (Object[]) arg : new Object[] {arg});
    }

    /**
     * The message of a key in a bundle (the default bundle when null),
     * formatted with the arguments. A key the bundle does not hold comes back
     * as that same key.
     */
    public static String lookup(String bundle, String key, Object[] args)
    {
        if (key == null)
        {
            // A null key gives null, not an exception.
            return null;
        }
        String pattern = key;
        try
        {
            pattern = ResourceBundle.getBundle(bundle == null ? DEFAULT_BUNDLE : bundle).getString(key);
        }
        catch (MissingResourceException ex)
        {
            // A missing bundle and a missing key both throw MissingResourceException; either way
            // the key comes back unformatted.
            return key;
        }
        // Without arguments the text is returned as written. With arguments MessageFormat applies,
        // where two single quotes give one, e.g. "it''s {0}".
        return args == null || args.length == 0 ? pattern : MessageFormat.format(pattern, args);
    }

    // =========================================================================
    // Expansion
    // =========================================================================

    /**
     * Replaces each <code>${name}</code> with the system property or, failing
     * that, the environment variable of that name. Unknown names stay.
     */
    public static String expand(String text)
    {
        return expand(text, null);
    }

    /**
     * Replaces each <code>${name}</code> with the map's value, the system
     * property or the environment variable of that name. Unknown names stay.
     */
    public static String expand(String text, Map values)
    {
        // Text without "${" is returned at once, untouched.
        if (text == null || text.indexOf("${") < 0)
        {
            return text;
        }
        Matcher m = VARIABLE.matcher(text);
        StringBuffer buf = new StringBuffer();
        while (m.find())
        {
            String name = m.group(1);
            // Lookup order is the map, then the system property, then the environment variable.
            Object value = values == null ? null : values.get(name);
            if (value == null)
                value = System.getProperty(name);
            if (value == null)
                value = System.getenv(name);
            // quoteReplacement keeps '$' and '\' in values literal. An unknown name puts the whole
            // "${name}" back unchanged.
            m.appendReplacement(buf, Matcher.quoteReplacement(value == null ? m.group() : value.toString()));
        }
        m.appendTail(buf);
        return buf.toString();
    }

    // =========================================================================
    // Strings
    // =========================================================================

    public static boolean isEmpty(String s)
    {
        // Whitespace-only text counts as empty.
        return s == null || s.trim().length() == 0;
    }

    public static boolean isSame(String s1, String s2)
    {
        return s1 == null ? s2 == null : s1.equals(s2);
    }

    public static boolean isInteger(String s)
    {
        // An optional sign and then digits. Only the form is checked, not whether it fits an int.
        return s != null && s.matches("[-+]?\\d+");
    }

    public static String trim(String s)
    {
        return s == null ? null : s.trim();
    }

    public static String rtrim(String s)
    {
        // A null text throws NullPointerException.
        int end = s.length();
        while (end > 0 && Character.isWhitespace(s.charAt(end - 1)))
            end--;
        return s.substring(0, end);
    }

    public static String lpad(String s, int len, char c)
    {
        StringBuffer buf = new StringBuffer();
        // Pads on the left up to len and never cuts, so lpad("7", 3, '0') gives "007" and a longer
        // text comes back unchanged.
        for (int n = s.length(); n < len; n++)
            buf.append(c);
        return buf.append(s).toString();
    }

    public static String rpad(String s, int len, char c)
    {
        StringBuffer buf = new StringBuffer(s);
        // rpad("ab", 4, '.') gives "ab..". Text already len or longer is not cut.
        while (buf.length() < len)
            buf.append(c);
        return buf.toString();
    }

    public static String uncaptalize(String s)
    {
        return s == null || s.length() == 0 ? s : Character.toLowerCase(s.charAt(0)) + s.substring(1);
    }

    /**
     * Capitalizes the first letter of each word and lowers the others.
     */
    public static String toTitleCase(String s)
    {
        StringBuffer buf = new StringBuffer(s.length());
        boolean start = true;
        for (int n = 0; n < s.length(); n++)
        {
            char c = s.charAt(n);
            buf.append(start ? Character.toUpperCase(c) : Character.toLowerCase(c));
            // A letter starts a word only after whitespace, so "hELLO wORLD" gives "Hello World"
            // and "x-ray" gives "X-ray".
            start = Character.isWhitespace(c);
        }
        return buf.toString();
    }

    /**
     * Splits a text at each separator; the parts are trimmed and empty parts
     * dropped. A null text gives no parts.
     */
    public static String[] split(String text, String separator)
    {
        List parts = new ArrayList();
        if (text != null)
        {
            int cur = 0, next;
            // The "<=" also reads the part after the last separator. For example, "a, b,,c" split
            // at "," gives a, b and c.
            while (cur <= text.length())
            {
                next = text.indexOf(separator, cur);
                if (next < 0)
                    next = text.length();
                String part = text.substring(cur, next).trim();
                if (part.length() > 0)
                    parts.add(part);
                cur = next + separator.length();
            }
        }
        return (String[]) parts.toArray(new String[parts.size()]);
    }

    public static String join(Object[] parts, String separator)
    {
        StringBuffer buf = new StringBuffer();
        for (int n = 0; n < parts.length; n++)
        {
            if (n > 0)
                buf.append(separator);
            // Null parts are written as "null".
            buf.append(parts[n]);
        }
        return buf.toString();
    }

    /**
     * The text after the first occurrence of the label.
     */
    public static String cut(String text, String label)
    {
        int idx = text.indexOf(label);
        // When the label is absent, the whole text comes back.
        return idx < 0 ? text : text.substring(idx + label.length());
    }

    /**
     * The text from the index on: "" past its end, null for null.
     */
    public static String substring(String text, int start)
    {
        // A negative start throws StringIndexOutOfBoundsException.
        return text == null ? null : text.substring(Math.min(start, text.length()));
    }

    public static int count(String text, String token)
    {
        int count = 0;
        // Occurrences do not overlap, so count("aaa", "aa") is 1.
        for (int idx = text.indexOf(token); idx >= 0; idx = text.indexOf(token, idx + token.length()))
            count++;
        return count;
    }

    public static String replace(String text, String from, String to)
    {
        // Every occurrence is replaced, taken literally rather than as a regular expression.
        return text == null ? null : text.replace(from, to);
    }

    /**
     * Replaces the first occurrences of a text, one after another, with the
     * given replacements.
     */
    public static String replace(String text, String from, String[] to)
    {
        StringBuffer buf = new StringBuffer();
        int cur = 0;
        // The n-th occurrence gets to[n], so "? and ?" with "?" and {"1", "2"} gives "1 and 2".
        // Later occurrences stay, and surplus replacements go unused.
        for (int n = 0; n < to.length; n++)
        {
            int idx = text.indexOf(from, cur);
            if (idx < 0)
                break;
            buf.append(text, cur, idx).append(to[n]);
            cur = idx + from.length();
        }
        return buf.append(text.substring(cur)).toString();
    }

    /**
     * Whether a text matches a wildcard pattern, where <code>*</code> stands for
     * any characters and <code>?</code> for one.
     */
    public static boolean matches(String pattern, String text)
    {
        if (pattern == null || text == null)
            return false;
        StringBuffer regex = new StringBuffer();
        for (int n = 0; n < pattern.length(); n++)
        {
            char c = pattern.charAt(n);
            if (c == '*')
                regex.append(".*");
            else if (c == '?')
                regex.append('.');
            else
                regex.append(Pattern.quote(String.valueOf(c)));
        }
        // String.matches requires the whole text to match, not just a part.
        return text.matches(regex.toString());
    }

    /**
     * Values as text; arrays are written element by element.
     */
    public static String toString(Object obj)
    {
        // Recursion prints nested and primitive arrays element by element, e.g. int[] {1, 2} gives
        // "[1, 2]".
        if (obj == null || !obj.getClass().isArray())
            return String.valueOf(obj);
        StringBuffer buf = new StringBuffer("[");
        int len = Array.getLength(obj);
        for (int n = 0; n < len; n++)
        {
            if (n > 0)
                buf.append(", ");
            buf.append(toString(Array.get(obj, n)));
        }
        return buf.append(']').toString();
    }

    public static String createUUID()
    {
        return new UUID().toString();
    }

    // =========================================================================
    // Encoding
    // =========================================================================

    public static String encode(byte[] b)
    {
        return Base64.encode(b);
    }

    public static String toHexString(byte[] b)
    {
        return toHexString(b, 0, b.length);
    }

    /**
     * Up to len bytes from off as hexadecimal digits.
     */
    public static String toHexString(byte[] b, int off, int len)
    {
        // The range is clipped at the end of the array; an offset past the end gives "".
        int end = Math.min(b.length, off + len);
        StringBuffer buf = new StringBuffer();
        for (int n = off; n < end; n++)
        {
            // High four bits first, then low. The mask drops sign extension, so byte -1 gives
            // "FF".
            buf.append(HEX[b[n] >> 4 & 15]).append(HEX[b[n] & 15]);
        }
        return buf.toString();
    }

    /**
     * A serializable object as Base64 text.
     */
    public static String serialize(Object obj) throws IOException
    {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        ObjectOutputStream os = new ObjectOutputStream(bos);
        os.writeObject(obj);
        // Closed before toByteArray so the stream's buffered data is flushed into bos.
        os.close();
        return Base64.encode(bos.toByteArray());
    }

    public static Object deserialize(String text) throws IOException, ClassNotFoundException
    {
        ObjectInputStream is = new ObjectInputStream(new ByteArrayInputStream(Base64.decode(text)));
        try
        {
            return is.readObject();
        }
        finally
        {
            // The stream is closed even when readObject throws.
            is.close();
        }
    }
}
