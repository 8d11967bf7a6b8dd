/*
 * Holds a secret key as an algorithm name plus raw key bytes, built from text or from a byte
 * array. Both ways of setting the key go through setEncoded, which pads or cuts the bytes to the
 * configured key size. So setKeySize only affects key bytes set after it, and the constructors
 * always use the default size of -1.
 */
package com.garlavo.savanna.security;

import com.garlavo.savanna.common.util.NestedRuntimeException;

import java.io.UnsupportedEncodingException;

import javax.crypto.SecretKey;

public class TextSecretKey implements SecretKey
{
    static final long serialVersionUID = 6804573706750694432L;

    private String m_algorithm;

    private byte[] m_key;

    /**
     * 指定密钥大小 -1 = 至少24个字节 0 = 与密钥一致
     */
    private int m_keySize = -1;

    public TextSecretKey()
    {
    }

    public TextSecretKey(String algorithm, String key)
    {
        setAlgorithm(algorithm);
        setEncodedString(key);
    }

    public TextSecretKey(String algorithm, byte[] key)
    {
        setAlgorithm(algorithm);
        // 必须调用 setEncoded() 方法
        setEncoded(key);
    }

    public String getAlgorithm()
    {
        return m_algorithm;
    }

    public void setAlgorithm(String algorithm)
    {
        m_algorithm = algorithm;
    }

    public int getKeySize()
    {
        return m_keySize;
    }

    public void setKeySize(int size)
    {
        m_keySize = size;
    }

    public byte[] getEncoded()
    {
        // a copy: the JDK's ciphers wipe the bytes they are given once used
        return m_key == null ? null : (byte[]) m_key.clone();
    }

    public void setEncoded(byte[] key)
    {
        int padding = getKeySize();
        // Size 0 keeps the input length; any positive size cuts longer input, or zero-pads shorter
        // input, to exactly that size.
        if (padding == 0)
        {
            padding = key.length;
        }
        else if (padding == -1)
        {
            // 计算8的整数且大于24
            int div = key.length / 8;
            if (key.length % 8 != 0)
                div++;
            // Example with size -1: a 10-byte key gives div 1, rounded up to 2 and raised to 3, so
            // 24 bytes; a 30-byte key gives 4, so 32 bytes.
            if (div < 3) div = 3;
            padding = div * 8;
        }

        // 零填充
        m_key = new byte[padding];
        int n = 0;
        for (; n < padding && n < key.length; n++)
            m_key[n] = key[n];
        for (; n < padding; n++)
            m_key[n] = 0;
    }

    public void setEncodedString(String key)
    {
        // A "0x" prefix means the rest is read as pairs of hex digits, e.g. "0x0a1B" yields the
        // two bytes 0x0A and 0x1B; any other text is used as its UTF-8 bytes.
        if (key.startsWith("0x"))
        {
            int len = (key.length() - 2) / 2;
            byte[] b = new byte[len];
            int n = 2, k = 0;
            while (n < key.length())
            {
                int k1 = Character.digit(key.charAt(n++), 16);
                int k2 = Character.digit(key.charAt(n), 16);
                b[k] = (byte) (k1 * 16 + k2);
                n++;
                k++;
            }
            setEncoded(b);
        }
        else
        {
            try
            {
                setEncoded(key.getBytes("UTF-8"));
            }
            catch (UnsupportedEncodingException ex)
            {
                throw new NestedRuntimeException(ex);
            }
        }
    }

    public String getFormat()
    {
        return "RAW";
    }
}
