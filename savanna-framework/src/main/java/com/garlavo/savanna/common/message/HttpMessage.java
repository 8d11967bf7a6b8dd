/*
 * Message subtype for HTTP delivery. Its toHistory copies sixteen fields into an
 * HttpMessageHistory, so the history record keeps the message's id, key, status, attempt count and
 * timestamps.
 */
package com.garlavo.savanna.common.message;

/**
 * Message for HTTP transport.
 * 
 */
public class HttpMessage extends Message {

    private static final long serialVersionUID = 4034953242392696162L;

    @Override
    public MessageHistory toHistory() {
        // The result is typed HttpMessageHistory so that its toNewMsg can later rebuild an
        // HttpMessage from it.
        MessageHistory result = new HttpMessageHistory();
        result.setApp(this.getApp());
        result.setComments(this.getComments());
        result.setCreateTime(this.getCreateTime());
        result.setFailAttempts(this.getFailAttempts());
        result.setGroupId(this.getGroupId());
        // The id is carried over, unlike in HttpMessageHistory.toNewMsg, so the history record
        // shares the message's identity.
        result.setId(this.getId());
        result.setInstance(this.getInstance());
        result.setKey(this.getKey());
        result.setLastSentTime(this.getLastSentTime());
        result.setMsgFrom(this.getMsgFrom());
        result.setMsgTo(this.getMsgTo());
        result.setNextDeliverTime(this.getNextDeliverTime());
        result.setSenderBeanName(this.getSenderBeanName());
        result.setStatus(this.getStatus());
        result.setTransportType(this.getTransportType());
        result.setUpdateTime(this.getUpdateTime());
        return result;
    }

}
