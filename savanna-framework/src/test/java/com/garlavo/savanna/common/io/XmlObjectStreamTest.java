/*
 * Round-trips data through XmlObjectOutputStream and XmlObjectInputStream, used like Java's object
 * streams: objects and raw byte blocks are written in order, then read back in the same order from
 * the bytes written. The first test writes a bean graph holding most value kinds the format
 * handles, followed by a second object in the same stream. The second test writes raw byte blocks
 * and reads them into a buffer larger or smaller than each block, then reads the object after
 * them. The third test writes strings with brackets, which are read back from the CDATA sections
 * they are written in. Each test closes the output before reading, and the input after reading.
 */
package com.garlavo.savanna.common.io;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.garlavo.savanna.common.db.DBObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class XmlObjectStreamTest
{
    /**
     * Each field has a getter and setter pair; the fields cover a string, a date, byte and int
     * arrays, a raw List, a raw Map and a DBObject.
     */
    public static class Node implements Serializable
    {
        static final long serialVersionUID = 1L;
        private String   m_name;
        private Date     m_when;
        private byte[]   m_data;
        private int[]    m_counts;
        private List     m_children;
        private Map      m_attrs;
        private DBObject m_record;

        public String getName() { return m_name; }
        public void setName(String name) { m_name = name; }
        public Date getWhen() { return m_when; }
        public void setWhen(Date when) { m_when = when; }
        public byte[] getData() { return m_data; }
        public void setData(byte[] data) { m_data = data; }
        public int[] getCounts() { return m_counts; }
        public void setCounts(int[] counts) { m_counts = counts; }
        public List getChildren() { return m_children; }
        public void setChildren(List children) { m_children = children; }
        public Map getAttrs() { return m_attrs; }
        public void setAttrs(Map attrs) { m_attrs = attrs; }
        public DBObject getRecord() { return m_record; }
        public void setRecord(DBObject record) { m_record = record; }
    }

    /** A bean graph with arrays, lists, maps, dates, byte[] of each tail length and a DBObject. */
    @Test
    public void roundTrip() throws Exception
    {
        Node root = new Node();
        // Accented letters, the XML special characters <&> and a surrogate pair test escaping and
        // characters outside the basic plane.
        root.setName("r\u00e9sum\u00e9 <&> \ud83d\ude00");
        // A millisecond-exact value, so a format that dropped milliseconds would fail the equality
        // check.
        root.setWhen(new Date(1234567890123L));
        // 0, -1, 127 and -128 cover the sign and both extremes; with child's empty array and the
        // list's arrays of length 1 to 4, lengths 0 to 5 are all covered.
        root.setData(new byte[] {0, -1, 127, -128, 42});
        root.setCounts(new int[] {3, 1, 2});
        Node child = new Node();
        child.setName("child");
        // An empty array, distinct from null.
        child.setData(new byte[0]);
        // The list mixes a bean, a string, byte arrays of length 1 to 4 and a null element that
        // has to keep its place.
        root.setChildren(new ArrayList(Arrays.asList(new Object[] {child, "s", new byte[] {1},
                new byte[] {1, 2}, new byte[] {1, 2, 3}, new byte[] {1, 2, 3, 4}, null})));
        Map attrs = new HashMap();
        // Keys and values of several types: an Integer value, a Long key with a BigDecimal whose
        // scale has to survive because BigDecimal.equals compares scale, and a String array
        // holding a null.
        attrs.put("n", new Integer(7));
        attrs.put(new Long(8), new BigDecimal("1.50"));
        attrs.put("names", new String[] {"a", null, "c"});
        root.setAttrs(attrs);
        // A DBObject named Order with two fields; model name, field names and values are compared
        // after reading.
        DBObject record = new DBObject("Order");
        record.set("id", new Integer(1));
        record.set("placed", new Date(5L));
        root.setRecord(record);

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        XmlObjectOutputStream out = new XmlObjectOutputStream(bytes);
        out.writeObject(root);
        // A second object in the same stream shows that reading stops at each object's end; it
        // holds the wrappers Boolean, Character and Double.
        out.writeObject(new Object[] {new Boolean(true), new Character('x'), new Double(0.5)});
        out.close();
        XmlObjectInputStream in = new XmlObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()));
        // Objects come back in the order they were written.
        Node copy = (Node) in.readObject();
        Object[] tail = (Object[]) in.readObject();
        in.close();

        assertEquals(root.getName(), copy.getName());
        assertEquals(root.getWhen(), copy.getWhen());
        assertArrayEquals(root.getData(), copy.getData());
        assertArrayEquals(root.getCounts(), copy.getCounts());
        List children = copy.getChildren();
        assertEquals(7, children.size());
        assertEquals("child", ((Node) children.get(0)).getName());
        assertEquals(0, ((Node) children.get(0)).getData().length);
        // A field never set comes back null, not as an empty list.
        assertNull(((Node) children.get(0)).getChildren());
        assertEquals("s", children.get(1));
        // Indices 2 to 5 hold the byte arrays of length 1 to 4.
        for (int n = 2; n < 6; n++)
            assertArrayEquals((byte[]) root.getChildren().get(n), (byte[]) children.get(n));
        assertNull(children.get(6));
        assertEquals(new Integer(7), copy.getAttrs().get("n"));
        assertEquals(new BigDecimal("1.50"), copy.getAttrs().get(new Long(8)));
        // The null inside the String array keeps its place.
        assertArrayEquals(new String[] {"a", null, "c"}, (String[]) copy.getAttrs().get("names"));
        assertEquals("Order", copy.getRecord().modelName());
        assertEquals(record.fields(), copy.getRecord().fields());
        assertEquals(record.values(), copy.getRecord().values());
        assertArrayEquals(new Object[] {Boolean.TRUE, new Character('x'), new Double(0.5)}, tail);
    }

    /** read(byte[], off, len) stores and counts no more than the array's bytes, nor more than len */
    @Test
    public void readsByteArrayIntoBuffer() throws Exception
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        XmlObjectOutputStream out = new XmlObjectOutputStream(bytes);
        // Two raw blocks of 4 and 6 bytes, then an object.
        out.write(new byte[] {1, 2, 3, 4}, 0, 4);
        out.write(new byte[] {5, 6, 7, 8, 9, 10}, 0, 6);
        out.writeObject("end");
        out.close();
        XmlObjectInputStream in = new XmlObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()));
        byte[] buf = new byte[8];
        // Asking for 8 bytes returns only the first block's 4, so buf[4] to buf[7] stay zero.
        assertEquals(4, in.read(buf, 0, 8));
        assertArrayEquals(new byte[] {1, 2, 3, 4, 0, 0, 0, 0}, buf);
        // Asking for 4 from the 6-byte block returns 5 to 8; the unread 9 and 10 do not stop
        // readObject from returning end.
        assertEquals(4, in.read(buf, 0, 4));
        assertArrayEquals(new byte[] {5, 6, 7, 8, 0, 0, 0, 0}, buf);
        assertEquals("end", in.readObject());
        in.close();
    }

    /** text that ends with a bracket, inside the CDATA section it is written in */
    @Test
    public void readsTextEndingWithBracket() throws Exception
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        XmlObjectOutputStream out = new XmlObjectOutputStream(bytes);
        // "a]]b" contains the sequence that closes a CDATA section and "see [1]" ends in a
        // bracket; both have to come back unchanged, with "end" after them.
        out.writeObject(new ArrayList(Arrays.asList(new Object[] {"see [1]", "a]]b", "end"})));
        out.close();
        XmlObjectInputStream in = new XmlObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()));
        assertEquals(Arrays.asList(new Object[] {"see [1]", "a]]b", "end"}), in.readObject());
        in.close();
    }
}
