/*
 * Checks that JceTextCipher round-trips text with a DESede key derived from a passphrase and with
 * an AES key given as an encoded string. Also checks that SqlPasswordCipher gives a fixed
 * ciphertext, which its static decryptPassword reverses.
 */
package com.garlavo.savanna.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import com.garlavo.savanna.support.sql.SqlPasswordCipher;

import org.junit.Test;

public class JceTextCipherTest
{
    @Test
    public void encryptsAndDecryptsWithTheSameCipher()
    {
        JceTextCipher cipher = new JceTextCipher(new TextSecretKey("DESede", "my secret"));
        // Non-ASCII characters must survive the round trip.
        String encrypted = cipher.encrypt("h\u00e9llo w\u00f6rld");
        assertNotEquals("h\u00e9llo w\u00f6rld", encrypted);
        assertEquals("h\u00e9llo w\u00f6rld", cipher.decrypt(encrypted));

        TextSecretKey aes = new TextSecretKey();
        aes.setAlgorithm("AES");
        aes.setKeySize(0);
        aes.setEncodedString("0x000102030405060708090a0b0c0d0e0f");
        JceTextCipher aesCipher = new JceTextCipher(aes);
        assertEquals("text", aesCipher.decrypt(aesCipher.encrypt("text")));
    }

    @Test
    public void decryptsSqlPassword()
    {
        // A fixed expected value shows that this encryption gives the same output for the same
        // input.
        assertEquals("+VgHbM2zOVI=", new SqlPasswordCipher().encrypt("dbpass!"));
        assertEquals("dbpass!", SqlPasswordCipher.decryptPassword("+VgHbM2zOVI="));
    }
}
