/*
 * Turns a stored JMS message history record into a new JMSMessage in create status, due for
 * delivery at once.
 */
package com.garlavo.savanna.support.jms;

import com.garlavo.savanna.common.message.Message;
import com.garlavo.savanna.common.message.MessageHistory;
import com.garlavo.savanna.common.util.Clock;

import java.util.Date;

public class JMSMessageHistory extends MessageHistory {

	/**
	 * Serial Version UID
	 */
	private static final long serialVersionUID = 6838269319648392500L;

	/**
	 * Constructor
	 */
	public JMSMessageHistory() {

	}

	@Override
	public Message toNewMsg() {
		// One timestamp is shared, so creation, update and next delivery times are equal. The id
		// is not copied, and retry state restarts at zero failures with no last send, while
		// routing fields, key and comments carry over.
		Date now = Clock.now();
		Message msg = new JMSMessage();
		msg.setApp(getApp());
		msg.setComments(getComments());
		msg.setCreateTime(now);
		msg.setFailAttempts(0);
		msg.setGroupId(getGroupId());
		msg.setInstance(getInstance());
		msg.setKey(getKey());
		msg.setLastSentTime(null);
		msg.setMsgFrom(getMsgFrom());
		msg.setMsgTo(getMsgTo());
		msg.setNextDeliverTime(now); // ASAP
		msg.setSenderBeanName(getSenderBeanName());
		msg.setStatus(Message.STATUS_CREATE);
		msg.setTransportType(getTransportType());
		msg.setUpdateTime(now);
		return msg;
	}
}
