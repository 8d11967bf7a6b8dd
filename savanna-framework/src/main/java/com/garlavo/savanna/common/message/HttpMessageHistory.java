/*
 * History record of an HTTP message that can be turned back into a fresh HttpMessage for
 * resending. toNewMsg keeps the routing and identity fields but resets the delivery state.
 */
package com.garlavo.savanna.common.message;

import com.garlavo.savanna.common.util.Clock;

import java.util.Date;

/**
 * Message history info.
 * 
 */
public class HttpMessageHistory extends MessageHistory {

    private static final long serialVersionUID = 8170550751535237152L;

    public Message toNewMsg() {
        // The clock is read once, so the create, update and next-deliver times are equal and the
        // new message is due at once.
        Date now = Clock.now();
        Message msg = new HttpMessage();
        msg.setApp(this.getApp());
        msg.setComments(this.getComments());
        msg.setCreateTime(now);
        msg.setFailAttempts(0);
        msg.setGroupId(this.getGroupId());
        msg.setInstance(this.getInstance());
        msg.setKey(this.getKey());
        // Attempts restart at zero and no send time is kept. The id is not copied, so the result
        // is a new message rather than the old one.
        msg.setLastSentTime(null);
        msg.setMsgFrom(this.getMsgFrom());
        msg.setMsgTo(this.getMsgTo());
        msg.setNextDeliverTime(now);
        msg.setSenderBeanName(this.getSenderBeanName());
        msg.setStatus(Message.STATUS_CREATE);
        msg.setTransportType(this.getTransportType());
        msg.setUpdateTime(now);
        return msg;
    }

}
