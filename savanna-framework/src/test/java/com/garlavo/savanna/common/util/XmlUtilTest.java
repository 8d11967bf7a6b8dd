/*
 * Tests XmlUtil and its helpers on an order document: loading it, validating it against a DTD,
 * reading nodes by dotted paths, mapping elements onto beans, saving it and writing maps as XML.
 * Further tests check that special characters in attributes and texts survive a write and reload.
 * They also check that XsdConverter writes dateTime offsets and reads fractions of a second. The
 * last test has two threads each round-trip dates through their own converter.
 */
package com.garlavo.savanna.common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;
import org.w3c.dom.Document;
import org.xml.sax.SAXException;

public class XmlUtilTest
{
    public static class Customer
    {
        private String m_name;
        private Date   m_born;

        public String getName() { return m_name; }
        public void setName(String name) { m_name = name; }
        public Date getBorn() { return m_born; }
        public void setBorn(Date born) { m_born = born; }
    }

    public static class Item
    {
        private String m_sku, m_kind;
        private int    m_qty;

        public String getSku() { return m_sku; }
        public void setSku(String sku) { m_sku = sku; }
        public String getKind() { return m_kind; }
        public void setKind(String kind) { m_kind = kind; }
        public int getQty() { return m_qty; }
        public void setQty(int qty) { m_qty = qty; }
    }

    /**
     * Bean target for toObject: the id attribute, the customer element and each repeated item
     * element map onto these properties, with the items collected into an array.
     */
    public static class Order
    {
        private long     m_id;
        private Customer m_customer;
        private Item[]   m_item;

        public long getId() { return m_id; }
        public void setId(long id) { m_id = id; }
        public Customer getCustomer() { return m_customer; }
        public void setCustomer(Customer customer) { m_customer = customer; }
        public Item[] getItem() { return m_item; }
        public void setItem(Item[] item) { m_item = item; }
    }

    /**
     * The second item has no kind attribute, and the test below removes its sku to make the
     * document invalid.
     */
    private static final String ORDER = "<?xml version=\"1.0\"?>\n"
        + "<!DOCTYPE order SYSTEM \"http://www.garlavo.com/dtd/order.dtd\">\n"
        + "<order id=\"7\"><customer><name>Ann</name><born>1980-05-06T10:11:12+08:00</born></customer>"
        + "<item kind=\"book\"><sku>A1</sku><qty>2</qty></item><item><sku>B2</sku><qty>3</qty></item></order>";

    @Test
    public void loadsValidatesConvertsAndSaves() throws Exception
    {
        Document doc = XmlUtil.load(new ByteArrayInputStream(ORDER.getBytes()), true);
        // Paths are dotted element names starting from the root; for an attribute the last part is
        // the attribute name, found here on the first item, the only one that has a kind.
        assertEquals("Ann", XmlUtil.getNode(doc, "order.customer.name").getTextContent());
        assertEquals("book", XmlUtil.getAttributeValue(doc, "order.item.kind"));

        Order order = (Order) XmlUtil.toObject(doc.getDocumentElement(), Order.class);
        assertEquals(7, order.getId());
        // The +08:00 offset is applied: 10:11:12 at +08:00 is 02:11:12 UTC, so both texts must
        // give the same instant.
        assertEquals(new XsdConverter().valueOf("1980-05-06T02:11:12Z", Date.class), order.getCustomer().getBorn());
        assertEquals(2, order.getItem().length);
        assertEquals("A1 2 book", order.getItem()[0].getSku() + " " + order.getItem()[0].getQty() + " " + order.getItem()[0].getKind());
        assertEquals(3, order.getItem()[1].getQty());

        // the DTD comes from /dtd/ on the classpath
        try
        {
            // Without its sku the second item must make the DTD reject the document.
            XmlUtil.validateXml(new ByteArrayInputStream(ORDER.replaceAll("<sku>B2</sku>", "").getBytes()));
            fail();
        }
        catch (SAXException ex)
        {
        }

        ByteArrayOutputStream os = new ByteArrayOutputStream();
        XmlUtil.save(os, doc);
        // Validating the saved bytes checks that the written form still passes the DTD.
        XmlUtil.validateXml(new ByteArrayInputStream(os.toByteArray()));

        Map map = new LinkedHashMap();
        // The MAP_TAG entry names the root element, an XmlKey key becomes an attribute, other keys
        // become child elements, and an int array becomes one elementOfInt child per value.
        map.put(XmlUtil.MAP_TAG, "req");
        map.put(new XmlKey("id"), "9");
        map.put("when", new Date(0));
        map.put("vals", new int[] {1, 2});
        assertEquals("<req id=\"9\"><when>" + new XsdConverter().valueOf(new Date(0), String.class) + "</when>"
            + "<vals><elementOfInt>1</elementOfInt><elementOfInt>2</elementOfInt></vals></req>", XmlUtil.toXml(map, null));
        assertEquals("b", new XmlBuffer().append("ab").delete(0, 1).toString());

        // the text of a document, in the encoding it was saved in
        doc = XmlUtil.load(new ByteArrayInputStream("<a>\u00e9</a>".getBytes("UTF-8")), false);
        // Even with ISO-8859-1 requested, the returned text must still hold the é as that
        // character.
        assertTrue(XmlUtil.toString(doc, "ISO-8859-1").endsWith("<a>\u00e9</a>"));
    }

    /** attribute values and texts with quotes, markup and the CDATA end are read back as written */
    @Test
    public void writesMarkupInAttributesAndTexts() throws Exception
    {
        Map map = new LinkedHashMap();
        map.put(XmlUtil.MAP_TAG, "req");
        // Quotes, "<" and "&" must be escaped in the attribute so that reloading gives back the
        // same value.
        map.put(new XmlKey("q"), "say \"a<b\" & go");
        // "]]>" in element text must be written so that the parser reads it back unchanged.
        map.put("text", "x]]>y");
        Document doc = XmlUtil.load(new ByteArrayInputStream(XmlUtil.toXml(map, null).getBytes("UTF-8")), false);
        assertEquals("say \"a<b\" & go", doc.getDocumentElement().getAttribute("q"));
        assertEquals("x]]>y", XmlUtil.getNode(doc, "req.text").getTextContent());
        // Index 3 is just after "<t>", so the value goes between the tags and must also be escaped
        // there.
        String xml = new XmlBuffer().append("<t></t>").insertValue(3, "a]]>b").toString();
        doc = XmlUtil.load(new ByteArrayInputStream(xml.getBytes("UTF-8")), false);
        assertEquals("a]]>b", doc.getDocumentElement().getTextContent());
    }

    /** dateTime values: the offset written +hh:mm, fractions of one to six digits read as parts of a second */
    @Test
    public void convertsXsdDateTimes()
    {
        XsdConverter converter = new XsdConverter();
        String text = (String) converter.valueOf(new Date(0), String.class);
        // Even Date(0) gets an explicit +hh:mm or -hh:mm offset rather than Z.
        assertTrue(text, text.matches(".*[+-]\\d\\d:\\d\\d"));
        assertEquals(new Date(0), converter.valueOf(text, Date.class));
        // Half a second written with three digits is the reference for the one-, two- and
        // six-digit forms below.
        Date half = (Date) converter.valueOf("2020-01-01T00:00:00.500Z", Date.class);
        assertEquals(half, converter.valueOf("2020-01-01T00:00:00.5Z", Date.class));
        assertEquals(half, converter.valueOf("2020-01-01T00:00:00.50+00:00", Date.class));
        assertEquals(half, converter.valueOf("2020-01-01T00:00:00.500000Z", Date.class));
    }

    /** dates converted by two threads at once */
    @Test
    public void convertsXsdDateTimesInTwoThreads() throws Exception
    {
        // A single slot, written by whichever thread fails; the joins below make that write
        // visible to the main thread.
        final Throwable[] failure = new Throwable[1];
        Thread[] threads = new Thread[2];
        for (int t = 0; t < threads.length; t++)
        {
            // Two different instants, so the two threads work on different strings.
            final Date date = new Date(t == 0 ? 0 : 1234567890123L);
            threads[t] = new Thread()
            {
                public void run()
                {
                    try
                    {
                        // Each thread has its own converter, so any state shared between instances
                        // would show up as a mismatch.
                        XsdConverter converter = new XsdConverter();
                        for (int n = 0; n < 2000; n++)
                            assertEquals(date, converter.valueOf(converter.valueOf(date, String.class), Date.class));
                    }
                    catch (Throwable th)
                    {
                        failure[0] = th;
                    }
                }
            };
            threads[t].start();
        }
        for (int t = 0; t < threads.length; t++)
            threads[t].join();
        assertNull(String.valueOf(failure[0]), failure[0]);
    }
}
