package com.garlavo.savanna.support.j2ee;

import com.garlavo.savanna.common.logger.Logger;
import com.garlavo.savanna.common.util.TextUtil;
import com.garlavo.savanna.common.util.UUID;

import javax.jms.Connection;
import javax.jms.MessageConsumer;
import javax.jms.MessageProducer;
import javax.jms.Session;

/**
 * JMS helpers: client ids of this instance and quiet closing.
 */
public class JmsUtil
{
    /**
     * Only static helpers; never instantiated.
     */
    private JmsUtil()
    {
    }

    /**
     * A new client id of a connection of the instance: the instance id (when
     * there is one) and a unique id, since a client id is taken by one
     * connection at a time.
     */
    public static String getClientID(String instanceId)
    {
        String id = new UUID().toString();
        // With no instance id, the client id is the bare unique id. Otherwise it is the instance
        // id, a colon, then the unique id.
        return TextUtil.isEmpty(instanceId) ? id : instanceId + ":" + id;
    }

    /**
     * Each close is quiet: null is skipped and a failure is only logged at debug level, so a
     * cleanup path can go on closing the rest.
     */
    public static void close(MessageProducer producer)
    {
        try
        {
            if (producer != null) producer.close();
        }
        catch (Exception ex)
        {
            Logger.getInstance(JmsUtil.class).debug(ex);
        }
    }

    public static void close(MessageConsumer consumer)
    {
        try
        {
            if (consumer != null) consumer.close();
        }
        catch (Exception ex)
        {
            Logger.getInstance(JmsUtil.class).debug(ex);
        }
    }

    public static void close(Session session)
    {
        try
        {
            if (session != null) session.close();
        }
        catch (Exception ex)
        {
            Logger.getInstance(JmsUtil.class).debug(ex);
        }
    }

    public static void close(Connection connection)
    {
        try
        {
            if (connection != null) connection.close();
        }
        catch (Exception ex)
        {
            Logger.getInstance(JmsUtil.class).debug(ex);
        }
    }
}
