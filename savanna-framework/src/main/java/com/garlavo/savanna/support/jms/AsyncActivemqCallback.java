/*
 * Records the broker's verdict on one asynchronous ActiveMQ send in the persisted message store.
 * The producer creates one instance per send, holding the persister and the message whose id is
 * looked up again when ActiveMQ calls onSuccess or onException. Each outcome reloads the stored
 * row in a fresh transaction, updates status, timestamps and retry fields, commits, then publishes
 * a JMSEvent so listeners learn the result. If the row no longer exists, the transaction is rolled
 * back and nothing is published.
 */
package com.garlavo.savanna.support.jms;

import com.garlavo.savanna.common.event.EventManager;
import com.garlavo.savanna.common.message.Message;
import com.garlavo.savanna.common.message.persist.MessagePersister;
import com.garlavo.savanna.common.util.Clock;
import com.garlavo.savanna.common.util.DateTimeUtil;
import com.garlavo.savanna.common.util.TransactionUtil;

import java.util.Date;

import javax.jms.JMSException;

import org.apache.activemq.AsyncCallback;

public class AsyncActivemqCallback implements AsyncCallback {

	private MessagePersister msgPersister;

	private Message jmsMessage;

	/**
	 * Constructor.
	 * 
	 */
	public AsyncActivemqCallback(MessagePersister msgPersister, Message jmsMsg) {
		this.msgPersister = msgPersister;
		jmsMessage = jmsMsg;
	}

	/* (non-Javadoc)
	 * @see org.apache.activemq.AsyncCallback#onException(javax.jms.JMSException)
	 */
	@Override
	public void onException(JMSException exception) {
		TransactionUtil.begin();
		Message msg = msgPersister.getMessage(jmsMessage.getId());
		if (msg == null) {
			TransactionUtil.rollback(true);
			return;
		}
		msg.setComments(exception.getMessage());
		// Backs off by 30 to the power of the failures so far, using the count before the
		// increment below: 0 prior failures adds 1 second, 1 adds 30, 2 adds 900.
		msg.setNextDeliverTime(DateTimeUtil.dateAddSeconds(msg.getNextDeliverTime(), (int) Math.pow(30,
				msg.getFailAttempts())));
		msg.setStatus(Message.STATUS_FAIL);
		msg.setUpdateTime(Clock.now());
		msg.setFailAttempts(msg.getFailAttempts() + 1);
		msgPersister.updateMessage(msg);
		TransactionUtil.commit(true);
		EventManager.getInstance().publish(new JMSEvent(msg, msg.getId(), -1), true);
	}

	/* (non-Javadoc)
	 * @see org.apache.activemq.AsyncCallback#onSuccess()
	 */
	@Override
	public void onSuccess() {
		TransactionUtil.begin();
		Message msg = msgPersister.getMessage(jmsMessage.getId());
		if (msg == null) {
			TransactionUtil.rollback(true);
			return;
		}
		Date now = Clock.now();
		msg.setStatus(Message.STATUS_SUCCESS);
		msg.setUpdateTime(now);
		msg.setFailAttempts(0);
		msg.setLastSentTime(now);
		msg.setNextDeliverTime(null);
		msgPersister.updateMessage(msg);
		TransactionUtil.commit(true);

		TransactionUtil.begin();
		EventManager.getInstance().publish(new JMSEvent(msg, msg.getId(), 1));
		TransactionUtil.commit(true);
	}
}
