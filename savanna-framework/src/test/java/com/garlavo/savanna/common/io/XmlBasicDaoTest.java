/*
 * Checks XmlBasicDao, which stores each object as its own XML file in a per-class folder made from
 * the path template {0}, keyed by the primary-key fields configured for the class name. The first
 * test goes through create, a refused duplicate, update, find through the cache and through a
 * fresh reader, paged query and delete. The second uses a single numeric key.
 */
package com.garlavo.savanna.common.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.garlavo.savanna.common.cache.LRUCache;

import java.io.File;
import java.io.Serializable;
import java.util.Collections;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class XmlBasicDaoTest
{
    /**
     * Each test gets a fresh folder, so files from one test never reach another.
     */
    @Rule
    public TemporaryFolder m_tmp = new TemporaryFolder();

    public static class Item implements Serializable
    {
        static final long serialVersionUID = 1L;
        private String m_shop, m_sku;
        private int    m_qty;

        public Item() { }
        public Item(String shop, String sku, int qty) { m_shop = shop; m_sku = sku; m_qty = qty; }
        public String getShop() { return m_shop; }
        public void setShop(String shop) { m_shop = shop; }
        public String getSku() { return m_sku; }
        public void setSku(String sku) { m_sku = sku; }
        public int getQty() { return m_qty; }
        public void setQty(int qty) { m_qty = qty; }
    }

    /**
     * With key fields shop and sku, the file name joins the values with an underscore: s and a
     * give s_a.xml, as the file check below shows.
     */
    private XmlBasicDao newDao(LRUCache cache)
    {
        XmlBasicDao dao = new XmlBasicDao();
        dao.setPath(m_tmp.getRoot().getPath() + "/{0}/");
        dao.setPrimaryKeys(Collections.singletonMap(Item.class.getName(), "shop, sku"));
        dao.setCache(cache);
        return dao;
    }

    /** create, update, find, paged query and delete of files keyed by two fields, through an LRUCache */
    @Test
    public void storesOneFilePerObject() throws Exception
    {
        LRUCache cache = new LRUCache();
        BasicDao dao = newDao(cache);
        Item a = new Item("s", "a", 1);
        dao.create(a);
        dao.create(new Item("s", "b", 2));
        dao.create(new Item("s", "c", 3));
        try
        {
            // Same key as a: create has to throw a RuntimeException instead of overwriting the
            // file.
            dao.create(new Item("s", "a", 9));
            fail("duplicate key");
        }
        catch (RuntimeException expected)
        {
        }
        File file = new File(m_tmp.getRoot(), Item.class.getName() + "/s_a.xml");
        // Parsing throws unless the stored file is well-formed XML.
        DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file);
        assertEquals(3, cache.getSize());
        // find returns the cached instance itself, not a copy read back.
        assertSame(a, dao.find(Item.class, new Object[] {"s", "a"}));

        a.setQty(5);
        dao.update(a);
        // A reader without a cache has to read the file, which proves update wrote qty 5 to disk;
        // it finds by the joined key string s_a.
        BasicDao reader = newDao(null);
        assertEquals(5, ((Item) reader.find(Item.class, "s_a")).getQty());

        // Page 1 of size 1 gives a total count of 3, one value, and an array typed Item[].
        RecordSet page = reader.query(Item.class, 1, 1);
        assertEquals(3, page.getTotalCount());
        assertEquals(1, page.getValues().length);
        assertTrue(page.getValues() instanceof Item[]);
        // Page 3 of size 10 returns no values.
        assertEquals(0, reader.query(Item.class, 3, 10).getValues().length);

        // Deletes once by key array and once by the object.
        dao.delete(Item.class, new Object[] {"s", "b"});
        dao.delete(a);
        assertFalse(file.exists());
        assertNull(reader.find(Item.class, "s_a"));
        assertNull(reader.find(Item.class, "s_b"));
    }

    /** find and delete by a single number of four digits, as named on create */
    @Test
    public void findsAndDeletesByNumericId()
    {
        XmlBasicDao dao = newDao(null);
        dao.setPrimaryKeys(Collections.singletonMap(Item.class.getName(), "qty"));
        // The key 1234 can be passed as an Integer or as the string "1234".
        dao.create(new Item("s", "a", 1234));
        assertEquals("a", ((Item) dao.find(Item.class, new Integer(1234))).getSku());
        dao.delete(Item.class, new Integer(1234));
        assertNull(dao.find(Item.class, "1234"));
    }
}
