package com.garlavo.savanna.common.message;

/**
 * sendMessage returns the id that replay takes.
 */
public interface MessageService {

    /**
     * Send the message.
     * 
     * @param msg
     *            the message to send.
     * @return the message id.
     */
    public int sendMessage(Msg msg);

    /**
     * Replay the specified message.
     * 
     * @param msgId
     *            the message id.
     */
    public void replay(int msgId);

}
