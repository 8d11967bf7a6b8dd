/*
 * Converts a JMS-bound Msg into a persisted JMSMessage marked for JMS transport and due for
 * delivery immediately.
 */
package com.garlavo.savanna.support.jms;

import com.garlavo.savanna.common.message.Message;
import com.garlavo.savanna.common.message.Msg;
import com.garlavo.savanna.common.util.Clock;

import java.io.Serializable;
import java.util.Date;

public class JMSMsg extends Msg {

	/**
	 * Version ID
	 */
	private static final long serialVersionUID = -6104731196985045746L;

	/**
	 * Constructor
	 */
	public JMSMsg(String destination, Serializable message, String key, Integer groupId) {
		// The superclass takes key before message, so the arguments are reordered here.
		super(destination, key, message, groupId);
	}

	@Override
	public Message toMessage(String instance, String app, String msgFrom, String status, String senderBeanName) {
		Message msg = new JMSMessage();
		msg.setInstance(instance);
		msg.setApp(app);
		msg.setGroupId(getGroupId());
		msg.setKey(getKey());
		msg.setMsgFrom(msgFrom);
		msg.setMsgTo(getDestination());
		msg.setStatus(status);
		msg.setTransportType(TRANSPORT_JMS);
		msg.setFailAttempts(0);
		Date now = Clock.now();
		msg.setCreateTime(now);
		msg.setUpdateTime(now);
		msg.setNextDeliverTime(now);
		// The sender bean name is built from the destination, for example destination "orders"
		// gives "producer.orders".
		msg.setSenderBeanName("producer." + getDestination());
		return msg;
	}
}
