package com.garlavo.savanna.common.io;

import com.garlavo.savanna.common.db.DBObject;
import com.garlavo.savanna.common.logger.Logger;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Serializable;
import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Writes primitive data types and graphs of Java objects to an OutputStream as XML.
 * </p><p>
 * Primitive wrapper values are converted to XML blocks with the form:
 * <pre>
 *    &lt;<em>Type</em>&gt;<em>Data</em>&lt;/<em>Type</em>&gt;
 * </pre>
 * where <em>Type</em> identifies the data type and <em>Data</em> is the text of the value.
 * </p><p>
 * Arrays, lists, collections, maps and <code>DBObject</code> instances are written element by
 * element. Any other object must implement <code>Serializable</code>; it is written through its
 * Java Beans properties that have both a getter and a setter.
 * </p>
 */
public class XmlObjectOutputStream extends AbstractObjectOutputStream {

    /**
     * Output and encode byte array.
     */
    private Base64OutputStream m_b64os;

    /**
     * Map Java class (type) to XML tag.
     */
    private static Map m_classToTag = new HashMap();

    /**
     * Add a mapping of Java class to XML tag.
     *
     * @param clazz Java class.
     * @param tag   XML tag written for values of this class.
     */
    private static void addMapping(Class clazz, String tag) {
        m_classToTag.put(clazz, tag);
    }

    /**
     * Construct an XML ObjectOutputStream writing a string at a time.
     *
     * @param out XML of the serialized object is writen to this stream.
     * @throws java.io.IOException
     */
    public XmlObjectOutputStream(OutputStream out) throws IOException {
        super(out);
        // The declaration goes first. The reader skips it as a '?' tag.
        writeRaw("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
        // This stream writes to the same output as writeRaw, so it must be flushed before more raw
        // text is written.
        m_b64os = new Base64OutputStream(out);
    }

    /**
     * Save an object to the output stream.
     *
     * @param obj Object to be serialized
     * @throws java.io.IOException If there is an error serializing the object.
     */
    public void writeObject(Object obj) throws IOException {
        String tag;

        // The order of the tests matters. A String goes to CDATA before the class map is
        // consulted, byte[] goes to Base64 before other arrays, and DBObject is tested before
        // Serializable. The class map matches the exact class only, so a subclass of a mapped type
        // falls through to later branches.
        if (obj == null) {
            writeRaw("<Null/>");
        } else if (obj instanceof String) {
            writeUTF(obj.toString());
        } else if ((tag = (String) m_classToTag.get(obj.getClass())) != null) {
            // Written as toString text and read back through the wrapper's String constructor.
            write(tag, obj.toString());
        } else if (obj instanceof byte[]) {
            write((byte[]) obj);
        } else if (obj instanceof Date) {
            // Milliseconds since the epoch, read back with Long.parseLong.
            write("Date", String.valueOf(((Date) obj).getTime()));
        } else if (obj.getClass().isArray()) {
            int len = Array.getLength(obj);
            // The component type becomes the class attribute and the length becomes len. An empty
            // array omits len, which the reader also takes as 0.
            write("Array", obj.getClass().getComponentType().getName(), len);
            for (int n = 0; n < len; n++) {
                writeObject(Array.get(obj, n));
            }
            writeRaw("</Array>");
        } else if (obj instanceof List) {
            List list = (List) obj;
            int len = list.size();
            // Lists carry no len. The reader reads entries until the end tag.
            write("List", obj.getClass().getName(), 0);
            for (int n = 0; n < len; n++) {
                writeObject(list.get(n));
            }
            writeRaw("</List>");
        } else if (obj instanceof Collection) {
            Collection c = (Collection) obj;
            write("List", obj.getClass().getName(), 0);
            // Other collections are written in their iterator's order.
            for (Iterator i = c.iterator(); i.hasNext(); ) {
                writeObject(i.next());
            }
            writeRaw("</List>");
        } else if (obj instanceof Map) {
            Map m = (Map) obj;
            write("Map", obj.getClass().getName(), 0);
            for (Iterator i = m.entrySet().iterator(); i.hasNext();) {
                Map.Entry entry = (Map.Entry) i.next();
                // Key then value, the order in which the reader reads them.
                writeObject(entry.getKey());
                writeObject(entry.getValue());
            }
            writeRaw("</Map>");
        } else if (DBObject.class.equals(obj.getClass())) {
            DBObject dbo = (DBObject) obj;
            List fields = dbo.fields();
            List values = dbo.values();
            // The model name goes in the class attribute. The reader passes it to the DBObject
            // constructor.
            write("DBObject", dbo.modelName(), 0);
            int len = fields.size();
            for (int n = 0; n < len; n++) {
                // Field names become element names and are paired with values by index.
                tag = (String) fields.get(n);
                writeRaw("<");
                writeRaw(tag);
                writeRaw(">");
                writeObject(values.get(n));
                writeRaw("</");
                writeRaw(tag);
                writeRaw(">");
            }
            writeRaw("</DBObject>");
        } else if (obj instanceof Serializable) {
            PropertyDescriptor[] pd;
            try {
                BeanInfo bi = Introspector.getBeanInfo(obj.getClass());
                pd = bi.getPropertyDescriptors();
            }
            catch (IntrospectionException ex) {
                throw new NestedIOException(ex);
            }

            write("Bean", obj.getClass().getName(), 0);
            for (int n = 0; n < pd.length; n++) {
                Method m = pd[n].getReadMethod();
                // Only properties that have a setter are written, because the reader sets every
                // property it finds.
                if (m == null || pd[n].getWriteMethod() == null) {
                    continue;
                }
                writeRaw("<");
                writeRaw(pd[n].getName());
                writeRaw(">");
                try {
                    // A failing getter is logged, and its property element is left without a
                    // value.
                    writeObject(m.invoke(obj, null));
                }
                catch (Exception ex) {
                    Logger.getInstance(getClass()).error(ex);
                }
                writeRaw("</");
                writeRaw(pd[n].getName());
                writeRaw(">");
            }
            writeRaw("</Bean>");
        } else {
            throw new IllegalArgumentException("Unsupported type: " + obj.getClass());
        }
    }

    /**
     * Write a string as a CDATA section, or a null marker if the string is <code>null</code>.
     *
     * @param str Text to write.
     */
    public void writeUTF(String str) throws IOException {
        if (str == null) {
            writeRaw("<Null/>");
        } else {
            // Strings are always written as CDATA. The reader also accepts plain text.
            writeRaw("<String><![CDATA[");
            writeRaw(str);
            writeRaw("]]></String>");
        }
    }

    /**
     * Close the XML stream. The output is closed, too.
     *
     * @throws java.io.IOException If there is an exception closing the stream.
     */
    public void close() throws IOException {
        // m_b64os writes to the same stream, so it is closed before the parent.
        m_b64os.close();
        super.close();
    }

    /**
     * Write part of a byte array as a Base64 encoded <code>Array</code> element of type
     * <code>byte</code>, marking the number of bytes written.
     *
     * @param b   Bytes to be written
     * @param off Offset in <code>b</code> to starting writing.
     * @param len Number of bytes to be written.
     * @throws java.io.IOException If there is an exception writing.
     */
    public void write(byte[] b, int off, int len) throws IOException {
        // len is the byte count the reader uses to size and decode the Base64 text. For example, 5
        // bytes give len="5" and 8 Base64 characters.
        writeRaw("<Array class=\"byte\" len=\"");
        writeRaw(String.valueOf(len));
        writeRaw("\">");
        m_b64os.write(b, off, len);
        // Flushing puts the encoded text ahead of "</Array>".
        m_b64os.flush();
        writeRaw("</Array>");
    }

    /**
     * Start saving an object with a record type field.
     *
     * @param tag  Type of field marker, e. g. "String".
     * @param clazz Object clazz.
     * @param len  Number of element in a list or map. A value of zero means no length specified.
     */
    private void write(String tag, String clazz, int len) throws IOException {
        writeRaw("<");
        writeRaw(tag);
        writeRaw(" class=\"");
        writeRaw(clazz);
        // Zero omits len, and the reader then sees m_length as 0.
        if (len == 0) {
            writeRaw("\">");
        } else {
            writeRaw("\" len=\"");
            writeRaw(String.valueOf(len));
            writeRaw("\">");
        }
    }

    /**
     * Write a string field.
     *
     * @param tag   Tag marking data type.
     * @param value Value to save.
     * @throws java.io.IOException If there is a exception writing.
     */
    private void write(String tag, String value) throws IOException {
        writeRaw("<");
        writeRaw(tag);
        writeRaw(">");
        writeRaw(value);
        writeRaw("</");
        writeRaw(tag);
        writeRaw(">");
    }

    static
    {
        // These tag names must match those in XmlObjectInputStream.process. Character is written
        // as "Char".
        addMapping(String.class, "String");
        addMapping(Short.class, "Short");
        addMapping(Integer.class, "Integer");
        addMapping(Long.class, "Long");
        addMapping(Float.class, "Float");
        addMapping(Double.class, "Double");
        addMapping(Character.class, "Char");
        addMapping(Byte.class, "Byte");
        addMapping(Boolean.class, "Boolean");
        addMapping(BigDecimal.class, "BigDecimal");
        addMapping(BigInteger.class, "BigInteger");
    }
}
