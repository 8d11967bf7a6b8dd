/*
 * Builds 128-bit identifiers from two halves and converts them to and from the 8-4-4-4-12 hex text
 * form. The low half, m_id[8] to m_id[15], is copied from m_rand, which the static initializer
 * fills once per class loader with random bits and the local address bytes. The high half, m_id[0]
 * to m_id[7], comes from the synchronized now(), which keeps the shared m_lastActive and m_counter
 * so timestamps differ within a millisecond. toString lays the bytes out in groups and caches the
 * result, and equality and hashing both use that string.
 */
package com.garlavo.savanna.common.util;

import java.io.Serializable;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Random;

public class UUID implements Serializable {

    // =========================================================================
    // Class Global Variables
    // =========================================================================
    static final long serialVersionUID= 5797998617493909630L;
    /**
     * Lowercase digits indexed by nibble value; toHex searches this table, so parsing only
     * recognises lowercase digits.
     */
    private static final char HEX[]= new char[]{ '0', '1', '2', '3'
                                                , '4', '5', '6', '7'
                                                , '8', '9', 'a', 'b'
                                                , 'c', 'd', 'e', 'f' };
    private static final long OFFSET= 0x1b21dd213814000L;
    /**
     * Ticks per millisecond: now() multiplies milliseconds by this, and the counter may take up to
     * FACTOR values (0 to 9999) within one millisecond before it must wait.
     */
    private static final long FACTOR= 10000L;

    // =========================================================================
    // Class Dynamic Variables
    // =========================================================================
    private static byte m_rand[]= new byte[8];
    /**
     * Millisecond of the previous now() call and the number of calls already made in it; both are
     * static, so all instances share them, and only the synchronized now() reads or writes them.
     */
    private static long m_lastActive= 0;
    private static int m_counter= 0;

    // =========================================================================
    // Class Static Initializer
    // =========================================================================
    static {

        // Generate random 64bits
        long seed= new Random().nextLong();
        // Spreads the random long over m_rand, lowest byte first.
        for(int n= 0; n < m_rand.length; n++) {
            m_rand[n]= (byte)(seed & 0xffL);
            seed>>= 8;
        }
        // Clears the top three bits and then sets the highest one, so byte 0 always falls in
        // 0x80..0x9f; for example 0xff becomes 0x9f. The constructor copies this byte to m_id[8].
        m_rand[0]&= 0x1f;
        m_rand[0]|= 0x80;

        // Add ip address
        try {
            // If the host lookup fails, the exception is swallowed and bytes 2 to 5 keep their
            // random values, so getIp then reports random numbers.
            InetAddress addr= InetAddress.getLocalHost();
            byte b[]= addr.getAddress();
            // Only the first four address bytes are copied, and in reverse: b[0] goes to m_rand[5]
            // and b[3] to m_rand[2]. The constructor moves these to m_id[13] and m_id[10].
            for(int n= 0; n < 4; n++) {
                m_rand[5 - n]= b[n];
            }
        }
        catch(UnknownHostException ex) { /* ignored */}
    }

    // =========================================================================
    // Class Dynamic.Private Variables
    // =========================================================================
    private byte m_id[]= new byte[16];
    /**
     * Transient, so after deserialization it is null and toString rebuilds it from m_id.
     */
    private transient String m_sid;

    // =========================================================================
    // Class Dynamic.Public Constructor
    // =========================================================================

    public UUID() {

        // Add time
        long now= now();
        // Stores the timestamp lowest byte first, so m_id[0] holds the lowest eight bits and
        // m_id[7] the highest.
        for(int n= 0; n < 8; n++) {
            m_id[n]= (byte)(now & 0xffL);
            now>>= 8;
        }
        // Clears the top two bits of the highest time byte and sets bit 4, so the byte lies in
        // 0x10..0x3f and the third text group starts with 1 or 3; the overwritten time bits are
        // lost.
        m_id[7]&= 0x3F;
        m_id[7]|= 0x10;

        // Add random value
        for(int n= 0; n < 8; n++) {
            // This half is identical for every instance created in the class loader; only the time
            // half differs.
            m_id[n + 8]= m_rand[n];
        }
    }

    public UUID(String uuid) throws IllegalArgumentException {
        // Only the length is checked; the offsets below skip positions 8, 13, 18 and 23, so the
        // dashes are never inspected.
        if(uuid == null || uuid.length() != 36) {
            throw new IllegalArgumentException("UUID must be 36 long!");
        }

        // The input must be lowercased because toHex matches only lowercase digits; the lowered
        // text is then cached, so toString returns it exactly as given.
        uuid= uuid.toLowerCase();
        m_sid= uuid;
        // Each hex pair goes back to the byte that toString prints at that position, undoing the
        // reversed order within each group; for example, characters 0-1 fill m_id[3] and
        // characters 34-35 fill m_id[10].
        m_id[3]= getHex(uuid, 0);
        m_id[2]= getHex(uuid, 2);
        m_id[1]= getHex(uuid, 4);
        m_id[0]= getHex(uuid, 6);
        m_id[5]= getHex(uuid, 9);
        m_id[4]= getHex(uuid, 11);
        m_id[7]= getHex(uuid, 14);
        m_id[6]= getHex(uuid, 16);
        m_id[9]= getHex(uuid, 19);
        m_id[8]= getHex(uuid, 21);
        m_id[15]= getHex(uuid, 24);
        m_id[14]= getHex(uuid, 26);
        m_id[13]= getHex(uuid, 28);
        m_id[12]= getHex(uuid, 30);
        m_id[11]= getHex(uuid, 32);
        m_id[10]= getHex(uuid, 34);
    }

    // =========================================================================
    // Class Dynamic.Static Methods
    // =========================================================================

    /**
     * Returns a timestamp that is unique within this class loader: the
     * milliseconds since the UUID epoch scaled by FACTOR plus a counter.
     */
    private static synchronized long now() {
        long now= System.currentTimeMillis();
        // For example, 1000 ms gives 10000000 before OFFSET is added, leaving room for FACTOR
        // distinct values within that millisecond.
        long ts= now * FACTOR;
        ts+= OFFSET;

        // A different millisecond restarts the counter; repeated calls within the same millisecond
        // add the counter, so their timestamps differ.
        if(now != m_lastActive) {
            m_counter= 0;
        }
        else {
            if(++m_counter > (FACTOR - 1)) {
                // counter exhausted, wait for the next millisecond
                while(now == m_lastActive) {
                    try {
                        Thread.sleep(1);
                    }
                    catch(InterruptedException ex) { /* ignored */}
                    now= System.currentTimeMillis();
                }
                // Recomputes from the new millisecond with a counter of 0, just as for a first
                // call.
                ts= now * FACTOR + OFFSET;
                m_counter= 0;
            }
            else {
                ts+= ++m_counter;
            }
        }

        m_lastActive= now;
        return ts;
    }

    private static void addHex(StringBuffer buf, byte b) {
        // The shift sign-extends negative bytes, so both nibbles are masked; for example,
        // (byte)0xa7 appends 'a' and then '7'.
        buf.append(HEX[(b >> 4) & 0xf]);
        buf.append(HEX[b & 0xf]);
    }

    private static byte getHex(String s, int offset) {
        // For example, "a7" gives (10 << 4) | 7 = 0xa7, stored as the byte -89.
        return (byte)((toHex(s.charAt(offset)) << 4) | toHex(s.charAt(offset + 1)));
    }

    private static byte toHex(char c) {
        for(byte n= 0; n < HEX.length; n++) {
            if(HEX[n] == c) return n;
        }
        // Any character outside lowercase 0-9a-f decodes as 0, so malformed hex produces a UUID
        // rather than an exception.
        return 0;
    }

    // =========================================================================
    // Class Dynamic.Public Methods
    // =========================================================================

    public String getIp() {
        StringBuffer buf= new StringBuffer();
        // Prints m_id[13] down to m_id[10] as unsigned decimals, which gives the four address
        // bytes in their original order.
        buf.append(m_id[13] & 0xff).append(".");
        buf.append(m_id[12] & 0xff).append(".");
        buf.append(m_id[11] & 0xff).append(".");
        buf.append(m_id[10] & 0xff);
        return buf.toString();
    }

    public int hashCode() {
        return toString().hashCode();
    }

    public boolean equals(Object obj) {
        // Two instances are equal when their string forms match; a UUID parsed from text compares
        // by the lowercased input it was given.
        return obj instanceof UUID && toString().equals(obj.toString());
    }

    public String toString() {
        // Built once and then cached; within each group the bytes are printed from the highest
        // index down, for example m_id[3], m_id[2], m_id[1], m_id[0] for the first group.
        if(m_sid == null) {
            StringBuffer buf= new StringBuffer(36);
            addHex(buf, m_id[3]);
            addHex(buf, m_id[2]);
            addHex(buf, m_id[1]);
            addHex(buf, m_id[0]);
            buf.append('-');
            addHex(buf, m_id[5]);
            addHex(buf, m_id[4]);
            buf.append('-');
            addHex(buf, m_id[7]);
            addHex(buf, m_id[6]);
            buf.append('-');
            addHex(buf, m_id[9]);
            addHex(buf, m_id[8]);
            buf.append('-');
            addHex(buf, m_id[15]);
            addHex(buf, m_id[14]);
            addHex(buf, m_id[13]);
            addHex(buf, m_id[12]);
            addHex(buf, m_id[11]);
            addHex(buf, m_id[10]);
            m_sid= buf.toString();
        }
        return m_sid;
    }

    public static UUID valueOf(String sid) throws IllegalArgumentException {
        // Null returns null; any other text goes to the parsing constructor, which throws if the
        // length is not 36.
        return sid == null ? null : new UUID(sid);
    }

}
