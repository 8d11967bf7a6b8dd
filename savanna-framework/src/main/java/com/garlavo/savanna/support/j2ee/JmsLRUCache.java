/*
 * Keeps LRU caches in several processes consistent over a JMS topic: each put or remove publishes
 * the key, and every other cache on that topic removes the same key when the message arrives. Keys
 * travel as Java-serialized Base64 text. beanInitialize creates the session, producer and
 * consumer; before it runs, sends fail and are only logged, so no change is published.
 */
package com.garlavo.savanna.support.j2ee;

import com.garlavo.savanna.common.bean.BeanDisposable;
import com.garlavo.savanna.common.bean.BeanInitializable;
import com.garlavo.savanna.common.cache.LRUCache;
import com.garlavo.savanna.common.logger.Logger;
import com.garlavo.savanna.common.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import javax.jms.Connection;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;
import javax.jms.MessageProducer;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.jms.Topic;

public class JmsLRUCache extends LRUCache implements BeanInitializable, BeanDisposable,
        MessageListener
{
    private Connection m_conn;
    /**
     * The topic name defaults to this class's name, so caches left at the default share one topic.
     */
    private String m_destination = JmsLRUCache.class.getName();
    private Session m_session;
    private MessageProducer m_mp;
    private MessageConsumer m_mc;
    /**
     * Synchronized because it is filled while put or remove holds the cache lock, but read on the
     * JMS delivery thread, which does not take that lock.
     */
    private Set m_keyClasses = Collections.synchronizedSet(new HashSet());

    public void setJmsConnection(Connection conn)
    {
        m_conn = conn;
    }

    public void setJmsDestination(String destination)
    {
        m_destination = destination;
    }

    public void beanInitialize() throws JMSException
    {
        if (m_session == null)
        {
            // A non-transacted session with automatic acknowledgement, so each message is sent and
            // acknowledged at once.
            m_session = m_conn.createSession(false, Session.AUTO_ACKNOWLEDGE);
        }

        Topic topic = m_session.createTopic(m_destination);

        if (m_mp == null)
        {
            m_mp = m_session.createProducer(topic);
        }

        if (m_mc == null)
        {
            // No selector, and noLocal is true, so messages published on this connection are not
            // delivered back to it and a local put is not undone by its own message.
            m_mc = m_session.createConsumer(topic, null, true);
            m_mc.setMessageListener(this);
        }
    }

    public void beanDispose() throws JMSException
    {
        // Closed in reverse order of creation; the connection, which is set from outside, stays
        // open.
        if (m_mc != null) m_mc.close();
        if (m_mp != null) m_mp.close();
        if (m_session != null) m_session.close();
    }

    public synchronized Object put(Object key, Object obj)
    {
        // The key is published before the entry is stored; a send failure is only logged, so the
        // local change still happens.
        sendDirtyMessage(key);
        return super.put(key, obj);
    }

    public synchronized Object remove(Object key)
    {
        sendDirtyMessage(key);
        return super.remove(key);
    }

    /**
     * The key serialized as Base64 text; the classes written are kept: only
     * they are read back from the messages of the topic (a key of another
     * class is in no entry of this cache).
     */
    protected String encodeKey(Object key) throws IOException
    {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        ObjectOutputStream os = new ObjectOutputStream(bos)
        {
            protected void annotateClass(Class cl)
            {
                m_keyClasses.add(cl.getName());
            }
        };
        os.writeObject(key);
        os.close();
        return Base64.encode(bos.toByteArray());
    }

    protected Object decodeKey(String key) throws IOException, ClassNotFoundException
    {
        ObjectInputStream is = new ObjectInputStream(new ByteArrayInputStream(Base64.decode(key)))
        {
            protected Class resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException
            {
                if (!m_keyClasses.contains(desc.getName()))
                    throw new InvalidClassException(desc.getName(), "not a class of this cache's keys");
                return super.resolveClass(desc);
            }
        };
        try
        {
            return is.readObject();
        }
        finally
        {
            is.close();
        }
    }

    private void sendDirtyMessage(Object key)
    {
        try
        {
            m_mp.send(m_session.createTextMessage(encodeKey(key)));
        }
        catch (Exception ex)
        {
            Logger.getInstance(getClass()).error(ex);
        }
    }

    public void onMessage(Message msg)
    {
        if (!(msg instanceof TextMessage)) return;
        try
        {
            // super.remove is called so that the removal is not published again, which would send
            // messages back and forth between caches.
            super.remove(decodeKey(((TextMessage) msg).getText()));
        }
        catch (Exception ex)
        {
            // Failures, including a key of a class this cache never wrote, are logged and the
            // message is dropped.
            Logger.getInstance(getClass()).error(ex);
        }
    }

    public boolean isLocal()
    {
        return false;
    }
}
