/*
 * Base for message producers: it keeps the bean name assigned through setBeanName and reports
 * synchronous delivery by default, leaving all four send variants to subclasses.
 */
package com.garlavo.savanna.common.message;

import java.util.Map;

/**
 * Common class for MessageProducer implementation.
 * 
 */
public abstract class AbstractMessageProducer implements MessageProducer {

    private String beanName;

    /**
     * Return True if the producer is async.
     */
    public boolean isAsync() {
        // Subclasses that deliver asynchronously override this; otherwise it answers false.
        return false;
    }

    public void setBeanName(String beanName) {
        this.beanName = beanName;
    }

    public String getBeanName() {
        return beanName;
    }

    public abstract void send(Object message);

    public abstract void send(String type, Object message);

    public abstract void send(Map properties, Object message);

    public abstract void send(Message message, MessageContent msgContent);
    
}
