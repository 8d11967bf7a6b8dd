package com.garlavo.savanna.common.message;

import com.garlavo.savanna.common.bean.BeanNameAware;

import java.util.Map;

import javax.jms.Destination;

/**
 * Message Producer.
 * 
 */
public interface MessageProducer extends BeanNameAware {

    /**
     * This is a compile-time constant, so it is inlined into the classes that use it. Changing it
     * takes effect only where those classes are recompiled.
     */
    public static final String MESSAGE_TYPE = "messageType";

    /**
     * Send the message.
     * 
     * @param message
     *            Object message.
     */
    public void send(Object message);

    /**
     * Send the message.
     * 
     * @param type
     *            Type of message.
     * @param message
     *            Object message.
     */
    public void send(String type, Object message);

    /**
     * Send the message.
     * 
     * @param properties
     *            Custom attributes.
     * @param message
     *            Object message.
     */
    public void send(Map properties, Object message);

    /**
     * Send the message.
     *
     * @param msg
     *            Message object.
     * @param msgContent
     *            MessageContent object.
     */
    public void send(Message msg, MessageContent msgContent);

    /**
     * Get the destination.
     * 
     * @return the destination.
     */
    public Destination getDestination();

    /**
     * Return the bean name.
     * 
     * @return bean name.
     */
    public String getBeanName();

    /**
     * Return True if the producer is async.
     */
    public boolean isAsync();

}
