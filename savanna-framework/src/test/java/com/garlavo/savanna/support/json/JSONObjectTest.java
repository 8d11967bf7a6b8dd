/*
 * Parses a nested JSON document through JSONUtil into the package's JSONObject and checks walking
 * down nested objects, array access, optional and null lookups, and the message thrown for a
 * missing key. It then turns a plain bean into message JSON through MessageContent and reads that
 * JSON back with org.json, so the check of the written side does not rely on the package's own
 * parser.
 */
package com.garlavo.savanna.support.json;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.garlavo.savanna.common.message.MessageContent;
import com.garlavo.savanna.common.util.JSONUtil;

import java.io.ByteArrayInputStream;
import java.io.Serializable;
import java.util.Iterator;

import org.junit.Test;

public class JSONObjectTest
{
    /**
     * Its two getters are its only properties, so the written JSON is expected to hold exactly two
     * keys, id and qty.
     */
    public static class Order implements Serializable
    {
        public String getId() { return "A-1"; }
        public int getQty() { return 3; }
    }

    @Test
    public void readsSolrStatusAndWritesBeans() throws Exception
    {
        String text = "{\"cluster\":{\"collections\":{\"books\":{\"shards\":{\"shard1\":{\"replicas\":"
            + "{\"core_node2\":{\"core\":\"books_shard1_replica_n1\",\"state\":\"active\"}}}}}}},"
            + "\"config\":{\"first-components\":[\"localization\"],\"fallback\":true,\"none\":null}}";
        JSONObject json = JSONUtil.readValue(new ByteArrayInputStream(text.getBytes("UTF-8")));
        assertTrue(json.has("cluster"));
        // The collections object has a single key, so the first key the iterator gives is books
        // whatever order the keys are kept in.
        Iterator it = json.getJSONObject("cluster").getJSONObject("collections").keys();
        assertEquals("books", it.next());
        JSONObject replicas = json.getJSONObject("cluster").getJSONObject("collections").getJSONObject("books")
            .getJSONObject("shards").getJSONObject("shard1").getJSONObject("replicas");
        assertEquals("books_shard1_replica_n1", replicas.getJSONObject("core_node2").getString("core"));
        JSONObject config = json.getJSONObject("config");
        assertEquals(1, config.getJSONArray("first-components").length());
        assertEquals("localization", config.getJSONArray("first-components").getString(0));
        assertTrue(config.optBoolean("fallback", false));
        // A key that is absent yields the given default, false here.
        assertFalse(config.optBoolean("other", false));
        // isNull is expected to be true both for a key whose value is JSON null and for a key that
        // does not exist.
        assertTrue(config.isNull("none") && config.isNull("missing"));
        try
        {
            // Unlike the opt methods, getJSONObject on an absent key must throw, so reaching
            // fail() means the lookup returned normally.
            config.getJSONObject("missing");
            fail();
        }
        catch (JSONException ex)
        {
            assertEquals("JSONObject[\"missing\"] not found.", ex.getMessage());
        }

        org.json.JSONObject order = new org.json.JSONObject(new MessageContent(1, null, new Order()).getMsgJson());
        assertEquals(2, order.length());
        assertEquals("A-1", order.getString("id"));
        assertEquals(3, order.getInt("qty"));
    }
}
