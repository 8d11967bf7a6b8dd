/*
 * Marks messages sent over JMS so that their history records are JMSMessageHistory objects, whose
 * toNewMsg builds a JMSMessage again.
 */
package com.garlavo.savanna.support.jms;

import com.garlavo.savanna.common.message.Message;
import com.garlavo.savanna.common.message.MessageHistory;

public class JMSMessage extends Message {

	/**
	 * Version ID
	 */
	private static final long serialVersionUID = 3914629897756013148L;

	/* (non-Javadoc)
	 * @see com.garlavo.savanna.common.message.Message#toHistory()
	 */
	@Override
	public MessageHistory toHistory() {
		// Copies each listed field unchanged, including id and retry state; a field added to
		// Message must be added here to be kept in history.
		MessageHistory result = new JMSMessageHistory();
		result.setApp(getApp());
		result.setComments(getComments());
		result.setCreateTime(getCreateTime());
		result.setFailAttempts(getFailAttempts());
		result.setGroupId(getGroupId());
		result.setId(getId());
		result.setInstance(getInstance());
		result.setKey(getKey());
		result.setLastSentTime(getLastSentTime());
		result.setMsgFrom(getMsgFrom());
		result.setMsgTo(getMsgTo());
		result.setNextDeliverTime(getNextDeliverTime());
		result.setSenderBeanName(getSenderBeanName());
		result.setStatus(getStatus());
		result.setTransportType(getTransportType());
		result.setUpdateTime(getUpdateTime());
		return result;
	}
}
