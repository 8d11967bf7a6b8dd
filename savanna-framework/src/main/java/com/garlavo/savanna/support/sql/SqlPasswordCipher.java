/*
 * Decrypts text with a DESede key that the constructor builds from fixed text; decryptPassword
 * creates a new cipher on every call.
 */
package com.garlavo.savanna.support.sql;

import com.garlavo.savanna.security.JceTextCipher;
import com.garlavo.savanna.security.TextSecretKey;

/**
 * Hard coded password cipher source.
 */
public class SqlPasswordCipher extends JceTextCipher {
    public SqlPasswordCipher() {
        setKey(new TextSecretKey("DESede", "SQL_PASSWORD_KEY"));
    }

    public static String decryptPassword(String encryptedText) {
        return new SqlPasswordCipher().decrypt(encryptedText);
    }
}
