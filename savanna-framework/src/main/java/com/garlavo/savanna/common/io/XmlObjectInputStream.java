/*
 * Reads one object graph from a text stream of tagged elements, one element per value, using
 * characters obtained through readUTFChar. readObject skips declarations, comments and empty tag
 * names, then process picks a decoder by tag name; Array, Bean, DBObject, List and Map recurse
 * until they meet an end tag. readTag clears and refills the shared fields m_class and m_length
 * from the tag's attributes, so a caller must use them before its next readTag call. Text content
 * goes through readValue, and byte arrays are Base64 text decoded by the byte-array overload of
 * readValue.
 */
package com.garlavo.savanna.common.io;

import com.garlavo.savanna.common.db.DBObject;
import com.garlavo.savanna.common.util.Base64;
import com.garlavo.savanna.common.util.BeanClass;

import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidObjectException;
import java.io.StreamCorruptedException;
import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Collection;
import java.util.Date;
import java.util.Map;

/**
 * XmlObjectInputStream
 */
public class XmlObjectInputStream extends AbstractObjectInputStream {
	/**
	 * Value of the class attribute of the last tag read; readTag resets it to null, so a tag
	 * without the attribute leaves it null.
	 */
	private String			m_class;
	/**
	 * Value of the len attribute of the last tag read, or 0 when absent.
	 */
	private int				m_length;
	/**
	 * Scratch buffer shared by readTag, readValue and readAttributes; each clears it first, so its
	 * content is valid only until the next of these calls.
	 */
	private StringBuffer	m_buf			= new StringBuffer();

	/**
	 * Constructs a object input stream.
	 */
	public XmlObjectInputStream(InputStream in) {
		super(in);
	}

	/**
	 * Reads an object from stream.
	 */
	public Object readObject() throws IOException, ClassNotFoundException {
		String tag = null;
		while (true) {
			tag = readTag();
			if (tag.length() == 0)
				continue; // empty tag name
			if (tag.charAt(0) == '?')
				continue; // declaration
			if (tag.charAt(0) == '!')
				continue; // comment
			break;
		}
		return process(tag);
	}

	/**
	 * Reads the bytes of a byte array element from the stream.
	 */
	public int read(byte[] b, int off, int len) throws IOException {
		String tag = null;
		while (true) {
			tag = readTag();
			if (tag.length() == 0)
				continue; // empty tag name
			if (tag.charAt(0) == '?')
				continue; // declaration
			if (tag.charAt(0) == '!')
				continue; // comment
			break;
		}
		// A self-closing <Null/> element reads as zero bytes.
		if (tag.equals("Null/"))
			return 0;
		if (!tag.equals("Array"))
			throw new InvalidObjectException("Expected <Array>, but found <" + tag + ">");
		if (!"byte".equals(m_class))
			throw new InvalidObjectException("Expected byte[], but found " + m_class + "[]");
		// Decodes at most len bytes, then consumes the closing </Array>.
		int n = readValue(b, off, len);
		tag = readTag();
		return n;
	}

	private Object process(String tag) throws IOException, ClassNotFoundException {
		switch (tag.charAt(0)) {
		case 'A':
			if (tag.equals("Array")) {
				// Byte arrays hold one Base64 text of m_length bytes rather than child elements.
				if ("byte".equals(m_class)) {
					byte[] bytes = new byte[m_length];
					readValue(bytes, 0, m_length);
					readTag(); // </Array>
					return bytes;
				} else {
					// m_class and m_length are used here, before the loop, because each readTag
					// inside the loop overwrites them.
					Class clazz = resolveClass(m_class);
					Object array = Array.newInstance(clazz, m_length);
					Object obj;
					int n = 0;
					while (true) {
						tag = readTag();
						if (isEndTag(tag))
							break;
						obj = process(tag);
						Array.set(array, n, obj);
						n++;
					}
					return array;
				}
			}
			break;
		case 'B':
			if (tag.equals("Bean")) {
				// Resolved before the loop for the same reason: the readTag calls below reset
				// m_class.
				Class clazz = resolveClass(m_class);
				BeanClass beanClass = getBeanClass(clazz);
				Object bean = newInstance(clazz);
				while (true) {
					// Each property is a wrapper element named after it holding one value element,
					// e.g. <name><String>abc</String></name>; readObject reads the value and
					// readEndTag consumes </name>.
					tag = readTag();
					if (isEndTag(tag))
						break;
					Object val = readObject();
					readEndTag(tag);
					beanClass.setValue(bean, tag, val);
				}
				return bean;
			} else if (tag.equals("Boolean")) {
				return new Boolean(readValue());
			} else if (tag.equals("Byte")) {
				return new Byte(readValue());
			} else if (tag.equals("BigDecimal")) {
				return new BigDecimal(readValue());
			} else if (tag.equals("BigInteger")) {
				return new BigInteger(readValue());
			}
			break;
		case 'C':
			if (tag.equals("Char")) {
				// Only the first character of the text is kept.
				return new Character(readValue().charAt(0));
			}
			break;
		case 'D':
			if (tag.equals("Date")) {
				// The text is a millisecond count parsed as a long.
				return new Date(Long.parseLong(readValue()));
			} else if (tag.equals("Double")) {
				return new Double(readValue());
			} else if (tag.equals("DBObject")) {
				// Fields use the same wrapper layout as Bean properties, keyed by the wrapper tag
				// name.
				DBObject dbo = new DBObject(m_class);
				while (true) {
					tag = readTag();
					if (isEndTag(tag))
						break;
					dbo.set(tag, readObject());
					readEndTag(tag);
				}
				return dbo;
			}
			break;
		case 'F':
			if (tag.equals("Float")) {
				return new Float(readValue());
			}
			break;
		case 'I':
			if (tag.equals("Integer")) {
				return new Integer(readValue());
			}
			break;
		case 'L':
			if (tag.equals("Long")) {
				return new Long(readValue());
			} else if (tag.equals("List")) {
				Class clazz = resolveClass(m_class);
				Collection collection = (Collection)newInstance(clazz);
				while (true) {
					tag = readTag();
					if (isEndTag(tag))
						break;
					// List items are value elements directly, with no wrapper.
					collection.add(process(tag));
				}
				return collection;
			}
			break;
		case 'M':
			if (tag.equals("Map")) {
				Class clazz = resolveClass(m_class);
				Map map = (Map)newInstance(clazz);
				while (true) {
					tag = readTag();
					if (isEndTag(tag))
						break;
					// Each entry is a key element followed by a value element; the key's tag is
					// already consumed, so process reads it, while readObject reads the next tag
					// for the value.
					map.put(process(tag), readObject());
				}
				return map;
			}
			break;
		case 'N':
			if (tag.equals("Null/")) {
				return null;
			}
			break;
		case 'S':
			if (tag.equals("String")) {
				return readValue();
			} else if (tag.equals("Short")) {
				return new Short(readValue());
			}
			break;
		}
		// Unknown names, and names that only share a first letter with a known one, end here.
		throw new InvalidObjectException("<" + tag + "> is not an object");
	}

	private boolean isEndTag(String tag) {
		return tag.charAt(0) == '/';
	}

	/**
	 * Skips whitespace up to '<', failing on any other text; the name ends at '>' or at
	 * whitespace, in which case readAttributes consumes the rest including '>'. A self-closing
	 * <Null/> therefore yields the name "Null/".
	 */
	private String readTag() throws IOException {
		char c;
		m_class = null;
		m_length = 0;
		m_buf.delete(0, m_buf.length());
		while ((c = readUTFChar()) != '<') {
			if (!Character.isWhitespace(c))
				throw new StreamCorruptedException("Expecting <");
		}
		while ((c = readUTFChar()) != '>') {
			if (Character.isWhitespace(c)) {
				String name = m_buf.toString();
				readAttributes();
				return name;
			}
			m_buf.append(c);
		}
		return m_buf.toString();
	}

	/**
	 * Only checks for "</" and skips to '>'; the closing name is not compared with tag.
	 */
	private void readEndTag(String tag) throws IOException {
		char c;
		while ((c = readUTFChar()) != '<') {
			if (!Character.isWhitespace(c))
				throw new StreamCorruptedException("Expecting </" + tag + ">");
		}
		if (readUTFChar() != '/')
			throw new StreamCorruptedException("Expecting </" + tag + ">");
		while ((c = readUTFChar()) != '>')
			; // nothing
	}

	/**
	 * Collects text up to '<'; if '/' follows, that is the end tag and the text is the value.
	 * Otherwise only a CDATA section may follow, and only with no text before it.
	 */
	private String readValue() throws IOException {
		char c;
		m_buf.delete(0, m_buf.length());
		while ((c = readUTFChar()) != '<') {
			m_buf.append(c);
		}
		if ((c = readUTFChar()) == '/') {
			// end tag follows the text content
			while (readUTFChar() != '>')
				;
			return m_buf.toString();
		}
		if (m_buf.length() > 0)
			throw new IOException("Found unexpected mix of content and tags!");
		if (c == '!') {
			// CDATA section
			if (readUTFChar() != '[' || readUTFChar() != 'C' || readUTFChar() != 'D' || readUTFChar() != 'A' || readUTFChar() != 'T'
					|| readUTFChar() != 'A' || readUTFChar() != '[')
				throw new IOException("Expected <![CDATA[...]]> but found something else!");
			// Brackets are kept until ]]> is seen; e.g. "a]]]>" appends 'a', then the third ']' as
			// text, then breaks on '>', giving "a]".
			while (true) {
				if ((c = readUTFChar()) == ']') {
					if ((c = readUTFChar()) == ']') {
						// a bracket of the text may come before the closing ]]>
						while ((c = readUTFChar()) == ']')
							m_buf.append(']');
						if (c == '>')
							break;
						m_buf.append("]]");
					} else {
						m_buf.append("]");
					}
				}
				m_buf.append(c);
			}
			// Skips the end tag that follows the CDATA section.
			while ((c = readUTFChar()) != '>')
				;
			return m_buf.toString();
		}

		// Collects the element name for the error message.
		do {
			m_buf.append(c);
		} while (Character.isJavaIdentifierPart(c = readUTFChar()));
		throw new IOException("Unexpected <" + m_buf + "> found!");
	}

	/**
	 * Decodes Base64 content of m_length bytes into the buffer.
	 */
	private int readValue(byte[] b, int off, int len) throws IOException {
		if (len > m_length)
			len = m_length;
		// end stops full three-byte groups before they could overrun len; e.g. len 5 gives end
		// off+3, so one full group is written and the last two bytes come from the partial group
		// below.
		int end = off + (len > m_length ? m_length : len) - 2;
		int n = off;
		byte b1, b2, b3, b4;
		while (n < end) {
			b1 = Base64.decode[readUTFChar()];
			b2 = Base64.decode[readUTFChar()];
			b3 = Base64.decode[readUTFChar()];
			b4 = Base64.decode[readUTFChar()];
			b[n++] = (byte)((b1 << 2 & 0xFF) | (b2 >>> 4 & 0x03));
			b[n++] = (byte)((b2 << 4 & 0xFF) | (b3 >>> 2 & 0x0F));
			b[n++] = (byte)((b3 << 6 & 0xFF) | (b4 & 0x3F));
		}
		n = n - off;
		// A partial group still consumes four characters but writes only as many bytes as fit in
		// len.
		if (n < m_length && n < len) {
			b1 = Base64.decode[readUTFChar()];
			b2 = Base64.decode[readUTFChar()];
			b3 = Base64.decode[readUTFChar()];
			b4 = Base64.decode[readUTFChar()];
			if (n < len)
				b[off + n++] = (byte)((b1 << 2 & 0xFF) | (b2 >>> 4 & 0x03));
			if (n < len)
				b[off + n++] = (byte)((b2 << 4 & 0xFF) | (b3 >>> 2 & 0x0F));
			if (n < len)
				b[off + n++] = (byte)((b3 << 6 & 0xFF) | (b4 & 0x3F));
		}
		// Skips the unread groups so the stream sits at the end tag; e.g. m_length 7 and len 4
		// decode two groups, then k starts at 6 and one more group of four characters is skipped.
		for (int k = (n + 2) / 3 * 3; k < m_length; k += 3) {
			readUTFChar();
			readUTFChar();
			readUTFChar();
			readUTFChar();
		}
		return n;
	}

	/**
	 * Reads name="value" pairs until '>', skipping whitespace and '?', which also covers a
	 * declaration's closing "?>"; only class and len are kept, other attributes are read and
	 * dropped.
	 */
	private void readAttributes() throws IOException {
		char c;
		while (true) {
			if (Character.isWhitespace(c = readUTFChar()) || c == '?')
				continue;
			if (c == '>')
				break;
			m_buf.delete(0, m_buf.length());
			do {
				m_buf.append(c);
			} while ((c = readUTFChar()) != '=');
			String name = m_buf.toString();

			m_buf.delete(0, m_buf.length());
			while (readUTFChar() != '"')
				; // nothing
			while ((c = readUTFChar()) != '"')
				m_buf.append(c);
			if ("class".equals(name))
				m_class = m_buf.toString();
			else if ("len".equals(name))
				m_length = Integer.parseInt(m_buf.toString());
		}
	}
}
