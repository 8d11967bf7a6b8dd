package com.garlavo.savanna.common.message;

/**
 * Interface for listening messages.
 * 
 */
public interface MessageListener {

    /**
     * Called when a message is received.
     * 
     * @param incomingMessage
     *            The message object retrived from the incoming message.
     */
    public void onMessage(Object incomingMessage);

}
