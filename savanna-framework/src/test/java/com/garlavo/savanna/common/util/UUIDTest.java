/*
 * Checks that UUID creates 36-character ids that parse back from upper case into an equal id
 * carrying the local host address. It also checks that 20000 ids made in a row are distinct and
 * that the time field follows the clock.
 */
package com.garlavo.savanna.common.util;

import static org.junit.Assert.assertEquals;

import java.net.InetAddress;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

public class UUIDTest
{
    @Test
    public void newIdsAreUniqueAndParseBack() throws Exception
    {
        UUID id = new UUID();
        assertEquals(36, id.toString().length());
        UUID parsed = UUID.valueOf(id.toString().toUpperCase());
        assertEquals(id, parsed);
        assertEquals(id.toString(), parsed.toString());
        assertEquals(InetAddress.getLocalHost().getHostAddress(), parsed.getIp());

        Set ids = new HashSet();
        for (int n = 0; n < 20000; n++)
            ids.add(TextUtil.createUUID());
        assertEquals(20000, ids.size());
    }

    /** the time field holds the 100 ns intervals since 1582-10-15 */
    @Test
    public void newIdsHoldTheTime()
    {
        long millis = System.currentTimeMillis();
        long time = java.util.UUID.fromString(new UUID().toString()).timestamp();
        // Subtracting the constant and dividing by 10000 turns 100 ns intervals into milliseconds
        // on the scale of currentTimeMillis; a difference of up to one minute is allowed.
        assertEquals(millis, (time - 0x1b21dd213814000L) / 10000, 60000);
    }
}
