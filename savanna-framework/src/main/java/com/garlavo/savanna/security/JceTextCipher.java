/*
 * Encrypts and decrypts strings with a JCE Cipher built from the configured key, and carries
 * ciphertext as Base64 text. Each encrypt or decrypt call builds and initialises a new Cipher from
 * the key's algorithm name, so the key must be set before either is used. Text survives a round
 * trip only when the same key does both steps.
 */
package com.garlavo.savanna.security;

import com.garlavo.savanna.common.util.Base64;
import com.garlavo.savanna.common.util.NestedRuntimeException;

import java.security.Key;

import javax.crypto.Cipher;

public class JceTextCipher implements TextCipher
{
    private Key m_key;

    public JceTextCipher()
    {
    }

    public JceTextCipher(Key key)
    {
        setKey(key);
    }

    public void setKey(Key key)
    {
        m_key = key;
    }

    /**
     * Returns a new Cipher on each call, so callers never share cipher state; any lookup or init
     * failure, such as an algorithm the provider lacks, is rethrown as NestedRuntimeException.
     */
    protected synchronized Cipher getEncrypter()
    {
        try
        {
            Cipher cipher = Cipher.getInstance(m_key.getAlgorithm());
            cipher.init(Cipher.ENCRYPT_MODE, m_key);
            return cipher;
        }
        catch (Exception ex)
        {
            throw new NestedRuntimeException(ex);
        }
    }

    protected synchronized Cipher getDecrypter()
    {
        try
        {
            Cipher cipher = Cipher.getInstance(m_key.getAlgorithm());
            cipher.init(Cipher.DECRYPT_MODE, m_key);
            return cipher;
        }
        catch (Exception ex)
        {
            throw new NestedRuntimeException(ex);
        }
    }

    /**
     * Encrypts the UTF-8 bytes of the text with the key's algorithm and
     * returns the result Base64 encoded.
     */
    public String encrypt(String text)
    {
        Cipher cipher = getEncrypter();
        // Null or empty text comes back unchanged, yet the cipher is built first, so a bad key
        // still throws.
        if (text == null || text.length() == 0 || cipher == null) return text;
        try
        {
            // 加密文本
            byte[] cipherByte = cipher.doFinal(text.getBytes("UTF-8"));
            // 对拟密文进行Base64转换
            return Base64.encode(cipherByte);
        }
        catch (Exception ex)
        {
            throw new NestedRuntimeException("text.error.encrypt", text, ex);
        }
    }

    /**
     * Decodes the Base64 text, decrypts it with the key's algorithm and
     * returns the result as a UTF-8 string.
     */
    public String decrypt(String text)
    {
        Cipher cipher = getDecrypter();
        // Null or empty input passes through unchanged here too, after the cipher is built.
        if (text == null || text.length() == 0 || cipher == null) return text;
        try
        {
            byte cipherText[] = Base64.decode(text);
            return new String(cipher.doFinal(cipherText), "UTF-8");
        }
        catch (Exception ex)
        {
            throw new NestedRuntimeException("text.error.decrypt", text, ex);
        }
    }
}
