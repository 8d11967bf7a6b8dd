/*
 * Builds XML text in one StringBuffer through chained calls, each of which returns the same
 * buffer. Tag helpers write opening, closing and empty tags and attributes. appendValue and
 * insertValue decide how a value is written: numbers and booleans raw, byte arrays Base64 encoded,
 * and other text either raw or inside a CDATA section. Attribute values instead escape markup as
 * entities. Tags are not tracked, so callers must pair openTag with closeTag themselves.
 */
package com.garlavo.savanna.common.util;

import java.io.Serializable;

/**
 * The <code>XmlBuffer</code> is a structure string buffer provide some more
 * appending method than <code>java.lang.StringBuffer</code>.
 */
public class XmlBuffer implements Serializable {

    // =========================================================================
    // Class Global Variables
    // =========================================================================
    static final long serialVersionUID= -8966598847488478518L;

    // =========================================================================
    // Class Dynamic Variables
    // =========================================================================
    private StringBuffer m_buf= new StringBuffer();

    // =========================================================================
    // Class Dynamic.Public Methods
    // =========================================================================

    public XmlBuffer append(boolean b) {
        m_buf.append(b);
        return this;
    }

    public XmlBuffer openTag(String tag) {
        // Tag names are written as given, without escaping.
        m_buf.append('<').append(tag).append('>');
        return this;
    }

    public XmlBuffer appendHeader() {
        m_buf.append("<?xml version=\"1.0\"?>");
        return this;
    }

    public XmlBuffer appendHeader(String encoding) {
        m_buf.append("<?xml version=\"1.0\" encoding=\"");
        m_buf.append(encoding);
        m_buf.append("\"?>");
        return this;
    }

    public XmlBuffer closeTag(String tag) {
        m_buf.append("</").append(tag).append('>');
        return this;
    }

    public XmlBuffer append(char c) {
        m_buf.append(c);
        return this;
    }

    public XmlBuffer append(char[] str) {
        m_buf.append(str);
        return this;
    }

    public XmlBuffer append(char[] str, int offset, int len) {
        m_buf.append(str, offset, len);
        return this;
    }

    public XmlBuffer append(double d) {
        m_buf.append(d);
        return this;
    }

    public XmlBuffer append(float f) {
        m_buf.append(f);
        return this;
    }

    public XmlBuffer append(int i) {
        m_buf.append(i);
        return this;
    }

    public XmlBuffer append(long lng) {
        m_buf.append(lng);
        return this;
    }

    public XmlBuffer append(String str) {
        // Raw append: a String passed here is never escaped or wrapped, unlike one passed as an
        // Object.
        m_buf.append(str);
        return this;
    }

    public XmlBuffer append(Object obj) {
        // Overloads are chosen by static type, so a String typed as Object goes through
        // appendValue and may be wrapped in CDATA.
        return appendValue(obj);
    }

    public XmlBuffer append(String tag, Object value) {
        // Nothing is written for null or an empty string, so absent values leave no empty element;
        // any other value, even an empty byte array, still produces both tags.
        if (value != null && (!(value instanceof String) || ((String)value).length() > 0)) {
            openTag(tag);
            appendValue(value);
            closeTag(tag);
        }
        return this;
    }

    public XmlBuffer appendAttributeValue(Object obj) {
        appendValue("\"");
        // Null produces an empty quoted value, because appendValue appends nothing for it.
        if(obj == null || obj instanceof Number || obj instanceof Boolean || obj instanceof byte[]) {
            appendValue(obj);
        }
        else {
            // markup and quotes as entities: an attribute holds no CDATA section
            m_buf.append(obj.toString().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;"));
        }
        appendValue("\"");
        return this;
    }

    /**
     * Appends an attribute as <code> name="value"</code>, the value written by
     * {@link #appendAttributeValue(Object)}.
     */
    public XmlBuffer appendAttribute(String name, Object value) {
        // The value is always quoted, while the name is written unescaped.
        m_buf.append(' ').append(name).append('=');
        appendAttributeValue(value);
        return this;
    }

    public XmlBuffer append(String tag, Object value, Object attributes[][], boolean closeTag) {
        m_buf.append('<').append(tag);
        // Each row is {name, value} and the name is cast to String; attributes must not be null,
        // although it may be empty.
        for(int i= 0; i < attributes.length; i++) {
            Object anAttribute[]= attributes[i];
            m_buf.append(" ").append((String)anAttribute[0]).append("=");
            appendAttributeValue(anAttribute[1]);
        }
        // With closeTag set, a null value gives a self-closing tag and any other value a full
        // element; without it, the start tag is left open for the caller to close with closeTag.
        if (closeTag) {
            if (value != null) {
                m_buf.append('>');
                appendValue(value);
                closeTag(tag);
            } else {
                m_buf.append("/>");
            }
        } else {
            m_buf.append('>');
            // A null value appends nothing here, leaving only the open start tag.
            appendValue(value);
        }

        return this;
    }

    /**
     * Appends numbers and booleans as is, byte arrays Base64 encoded and any
     * other value as text, wrapped in a CDATA section if it contains markup.
     */
    public XmlBuffer appendValue(Object obj) {
        if(obj instanceof Number || obj instanceof Boolean) {
            m_buf.append(obj);
        }
        else if(obj instanceof byte[]) {
            // Encodes each three bytes as four characters looked up in Base64.encode; the & masks
            // drop the bits that sign extension adds for negative bytes.
            byte[] input= (byte[])obj;
            byte[] encode= Base64.encode;
            int b64;
            // The loop stops once fewer than three bytes remain. For example, 4 bytes give one
            // full group, and the tail then adds two characters and "==" for 8 characters in all;
            // 5 bytes end with three characters and "="; an empty array appends nothing.
            for(b64= 0; b64 < input.length - 2; b64+= 3) {
                m_buf.append((char)encode[((input[b64] >>> 2) & 63)]);
                m_buf.append((char)encode[(((input[b64 + 1] >>> 4) & 15) | ((input[b64] << 4) & 63))]);
                m_buf.append((char)encode[(((input[b64 + 2] >>> 6) & 3) | ((input[b64 + 1] << 2) & 63))]);
                m_buf.append((char)encode[(input[b64 + 2] & 63)]);
            }
            if(b64 < input.length) {
                m_buf.append((char)encode[((input[b64] >>> 2) & 63)]);
                if(b64 < input.length - 1) {
                    m_buf.append((char)encode[(((input[b64 + 1] >>> 4) & 15) | ((input[b64] << 4) & 63))]);
                    m_buf.append((char)encode[((input[b64 + 1] << 2) & 63)]);
                    m_buf.append('=');
                }
                else {
                    m_buf.append((char)encode[((input[b64] << 4) & 63)]);
                    m_buf.append("==");
                }
            }
        }
        else if(obj != null) {
            String s= obj.toString();
            // Text that contains no <, > or & is written raw, and quotes are left unchanged.
            if(s.indexOf('<') < 0 && s.indexOf('>') < 0 && s.indexOf('&') < 0) {
                m_buf.append(s);
            }
            else {
                // A "]]>" inside the text would end the section early, so it is split across two
                // sections: "a]]>b" becomes <![CDATA[a]]]]><![CDATA[>b]]>.
                m_buf.append("<![CDATA[").append(s.replace("]]>", "]]]]><![CDATA[>")).append("]]>");
            }
        }
        return this;
    }

    public XmlBuffer appendEmptyTag(String tag) {
        m_buf.append('<').append(tag).append("/>");
        return this;
    }

    /**
     * @see java.lang.StringBuffer#charAt(int)
     */
    public char charAt(int index) {
        return m_buf.charAt(index);
    }

    public XmlBuffer clear() {
        // Empties the contents so the instance can be reused.
        m_buf.delete(0, m_buf.length());
        return this;
    }

    /**
     * @see java.lang.StringBuffer#delete(int, int)
     */
    public XmlBuffer delete(int start, int end) {
        m_buf.delete(start, end);
        return this;
    }

    /**
     * @see java.lang.StringBuffer#insert(int, boolean)
     */
    public XmlBuffer insert(int offset, boolean b) {
        m_buf.insert(offset, b);
        return this;
    }

    /**
     * @see java.lang.StringBuffer#insert(int, char)
     */
    public XmlBuffer insert(int index, char c) {
        m_buf.insert(index, c);
        return this;
    }

    /**
     * @see java.lang.StringBuffer#insert(int, char[])
     */
    public XmlBuffer insert(int index, char[] str) {
        m_buf.insert(index, str);
        return this;
    }

    /**
     * @see java.lang.StringBuffer#insert(int, char[], int, int)
     */
    public XmlBuffer insert(int index, char[] str, int offset, int len) {
        m_buf.insert(index, str, offset, len);
        return this;
    }

    /**
     * @see java.lang.StringBuffer#insert(int, double)
     */
    public XmlBuffer insert(int index, double d) {
        m_buf.insert(index, d);
        return this;
    }

    /**
     * @see java.lang.StringBuffer#insert(int, float)
     */
    public XmlBuffer insert(int index, float f) {
        m_buf.insert(index, f);
        return this;
    }

    /**
     * @see java.lang.StringBuffer#insert(int, int)
     */
    public XmlBuffer insert(int index, int i) {
        m_buf.insert(index, i);
        return this;
    }

    /**
     * @see java.lang.StringBuffer#insert(int, long)
     */
    public XmlBuffer insert(int index, long lng) {
        m_buf.insert(index, lng);
        return this;
    }

    /**
     * @see java.lang.StringBuffer#insert(int, String)
     */
    public XmlBuffer insert(int index, String str) {
        m_buf.insert(index, str);
        return this;
    }

    /**
     * @see java.lang.StringBuffer#insert(int, Object)
     */
    public XmlBuffer insert(int index, Object obj) {
        // Like append(Object), this sends any Object through the insertValue encoding rather than
        // plain StringBuffer insertion.
        return insertValue(index, obj);
    }

    /**
     * Inserts a value at the given index, encoded the same way as
     * {@link #appendValue(Object)}.
     */
    public XmlBuffer insertValue(int index, Object value) {
        if(value instanceof Number || value instanceof Boolean) {
            m_buf.insert(index, value);
        }
        else if(value instanceof byte[]) {
            byte[] input= (byte[])value;
            byte[] encode= Base64.encode;
            int b64;
            // Uses the same encoding as appendValue, but index advances after each character so
            // the encoded text keeps its order.
            for(b64= 0; b64 < input.length - 2; b64+= 3) {
                m_buf.insert(index++, (char)encode[((input[b64] >>> 2) & 63)]);
                m_buf.insert(index++, (char)encode[(((input[b64 + 1] >>> 4) & 15) | ((input[b64] << 4) & 63))]);
                m_buf.insert(index++, (char)encode[(((input[b64 + 2] >>> 6) & 3) | ((input[b64 + 1] << 2) & 63))]);
                m_buf.insert(index++, (char)encode[(input[b64 + 2] & 63)]);
            }
            if(b64 < input.length) {
                m_buf.insert(index++, (char)encode[((input[b64] >>> 2) & 63)]);
                if(b64 < input.length - 1) {
                    m_buf.insert(index++, (char)encode[(((input[b64 + 1] >>> 4) & 15) | ((input[b64] << 4) & 63))]);
                    m_buf.insert(index++, (char)encode[((input[b64 + 1] << 2) & 63)]);
                    m_buf.insert(index++, '=');
                }
                else {
                    m_buf.insert(index++, (char)encode[((input[b64] << 4) & 63)]);
                    m_buf.insert(index++, "==");
                }
            }
        }
        else if(value != null) {
            String s= value.toString();
            if(s.indexOf('<') < 0 && s.indexOf('>') < 0 && s.indexOf('&') < 0) {
                m_buf.insert(index, s);
            }
            else {
                // The three parts are inserted at the same index in reverse order, each pushing
                // the one inserted before it to the right, so the result reads <![CDATA[, the
                // text, then ]]>.
                m_buf.insert(index, "]]>");
                m_buf.insert(index, s.replace("]]>", "]]]]><![CDATA[>"));
                m_buf.insert(index, "<![CDATA[");
            }
        }
        return this;
    }

    /**
     * @see java.lang.StringBuffer#length
     */
    public int length() {
        return m_buf.length();
    }

    public String toString() {
        // Returns a snapshot of the buffer; later appends do not change the returned string.
        return m_buf.toString();
    }

}
