package com.garlavo.savanna.support.jms;

import java.util.EventObject;

/**
 * The outcome of an asynchronous JMS send (see AsyncActivemqCallback): its
 * source is the message, with its id and status, 1 when it was sent, -1 when
 * the send failed. It goes to the {@link JMSEventListener}s.
 */
public class JMSEvent extends EventObject {

	private static final long serialVersionUID = 1L;

	private int msgId;
	private int status;

	/**
	 * status is 1 for a successful send and -1 for a failed one.
	 */
	public JMSEvent(Object message, int msgId, int status) {
		super(message);
		this.msgId = msgId;
		this.status = status;
	}

	public int getMsgId() {
		return msgId;
	}

	/**
	 * @return 1 when the message was sent, -1 when the send failed.
	 */
	public int getStatus() {
		return status;
	}
}
