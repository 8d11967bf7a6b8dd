/*
 * Provides the shared pieces for subclasses that read object graphs. A UTF-8 decoder pulls one
 * byte at a time from the wrapped stream and returns Java chars. Class names are looked up through
 * the thread's context class loader. BeanClass lookups are cached for the life of the stream, and
 * objects are created through their no-argument constructors. Subclasses implement readObject and
 * read on top of these; lookup and creation failures come out as ClassNotFoundException and
 * IOException.
 */
package com.garlavo.savanna.common.io;

import com.garlavo.savanna.common.util.BeanClass;
import com.garlavo.savanna.common.util.ClassUtil;
import com.garlavo.savanna.common.util.NestedRuntimeException;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Base of the streams that read object graphs from UTF-8 text.
 */
public abstract class AbstractObjectInputStream
{
    private InputStream m_in;
    /**
     * Holds the second char of a four-byte sequence until the next call asks for it; 0 means
     * nothing is pending.
     */
    private char        m_lowSurrogate;
    private Map         m_beanClasses = new HashMap();

    public AbstractObjectInputStream(InputStream in)
    {
        m_in = in;
    }

    public abstract Object readObject() throws IOException, ClassNotFoundException;

    public abstract int read(byte[] b, int off, int len) throws IOException;

    /**
     * Reads the next character of the UTF-8 text.
     * @throws EOFException at the end of the stream
     */
    protected char readUTFChar() throws IOException
    {
        // A pending low surrogate is handed out first, so a supplementary character comes out as
        // two calls in order.
        if (m_lowSurrogate != 0)
        {
            char c = m_lowSurrogate;
            m_lowSurrogate = 0;
            return c;
        }
        int b = readByte();
        if (b < 0x80)
            return (char) b;
        // Java evaluates operands left to right, so the readByte calls consume the continuation
        // bytes in sequence; for example 0xC3 then 0xA9 gives (0x03 << 6) | 0x29 = 0xE9.
        if (b < 0xE0)
            return (char) ((b & 0x1F) << 6 | readByte() & 0x3F);
        if (b < 0xF0)
            return (char) ((b & 0x0F) << 12 | (readByte() & 0x3F) << 6 | readByte() & 0x3F);
        // A code point above 0xFFFF does not fit one char, so it is split: the high surrogate is
        // returned now and the low one is kept for the next call.
        int cp = (b & 0x07) << 18 | (readByte() & 0x3F) << 12 | (readByte() & 0x3F) << 6 | readByte() & 0x3F;
        m_lowSurrogate = Character.lowSurrogate(cp);
        return Character.highSurrogate(cp);
    }

    private int readByte() throws IOException
    {
        int b = m_in.read();
        if (b < 0)
            throw new EOFException();
        return b;
    }

    /**
     * Resolves a class name, primitive types included.
     */
    protected Class resolveClass(String name) throws ClassNotFoundException
    {
        try
        {
            // Uses the context class loader of the calling thread, so classes visible to the
            // application can be resolved.
            return ClassUtil.resolveClass(name, Thread.currentThread().getContextClassLoader());
        }
        catch (NestedRuntimeException ex)
        {
            // Turns the unchecked lookup failure into the checked exception that readObject
            // declares, keeping the underlying cause.
            throw new ClassNotFoundException(name, ex.getCause());
        }
    }

    /**
     * The property access of the class, looked up once per stream.
     */
    protected BeanClass getBeanClass(Class clazz)
    {
        // The cache belongs to this stream instance, so each class is introspected at most once
        // per stream.
        BeanClass beanClass = (BeanClass) m_beanClasses.get(clazz);
        if (beanClass == null)
        {
            beanClass = new BeanClass(clazz);
            m_beanClasses.put(clazz, beanClass);
        }
        return beanClass;
    }

    /**
     * Creates an object through the constructor without arguments.
     */
    protected Object newInstance(Class clazz) throws IOException
    {
        try
        {
            // Any failure, such as a missing public no-argument constructor, is wrapped as an
            // IOException.
            return clazz.newInstance();
        }
        catch (Exception ex)
        {
            throw new NestedIOException(ex);
        }
    }

    public void close() throws IOException
    {
        m_in.close();
    }
}
