/*
 * Receives messages from one configured JMS destination and passes each one to a list of framework
 * listeners, keeping the most recent ones for inspection. Setters supply the factory, destination
 * and optional config service before beanInitialize opens the connection, session and consumer and
 * registers this object as the JMS listener. beanDispose closes them. start and stop pause or
 * resume delivery on the open connection, reaching the underlying connection when the factory
 * hands out a pooled wrapper.
 */
package com.garlavo.savanna.support.jms;

import com.garlavo.savanna.common.bean.BeanDisposable;
import com.garlavo.savanna.common.bean.BeanInitializable;
import com.garlavo.savanna.common.logger.Logger;
import com.garlavo.savanna.config.BasicConfigService;
import com.garlavo.savanna.support.j2ee.JmsUtil;

import java.util.ArrayList;
import java.util.List;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.Destination;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;
import javax.jms.Session;

import org.apache.activemq.ActiveMQConnection;
import org.apache.activemq.pool.PooledConnection;

public class AsyncActivemqMsgConsumer implements BeanInitializable, MessageListener, BeanDisposable {

	private static final Logger logger = Logger.getInstance(AsyncActivemqMsgConsumer.class);

	private ConnectionFactory connectionFactory;
	private BasicConfigService configService;
	private Destination destination;

	/**
	 * Null until beanInitialize succeeds; start, stop and beanDispose use whatever it left here.
	 */
	Connection connection = null;
	Session session = null;
	MessageConsumer consumer = null;

	/**
	 * Raw javax.jms messages, oldest first, capped at 100 by onMessage.
	 */
	private List messageReceived = new ArrayList();
	/**
	 * Every entry must be a com.garlavo.savanna.common.message.MessageListener, since onMessage
	 * casts each one.
	 */
	private List messageListeners = new ArrayList();

	/* (non-Javadoc)
	 * @see com.garlavo.savanna.common.bean.BeanInitializable#beanInitialize()
	 */
	@Override
	public void beanInitialize() throws Throwable {
		try {
			connection = connectionFactory.createConnection();
			// The client ID comes from the config service's instance ID, or from null when no
			// config service is set. It is set before the session is created because JMS allows a
			// client ID only before the connection is first used.
			if (connection instanceof ActiveMQConnection && !((ActiveMQConnection) connection).isStarted()) {
				connection.setClientID(JmsUtil.getClientID(configService == null ? null : configService
						.getInstanceID()));
			} else {
				connection.setClientID(JmsUtil.getClientID(configService == null ? null : configService
						.getInstanceID()));
			}
			// Non-transacted with automatic acknowledgement, so each message is acknowledged once
			// onMessage returns; the listener is registered before connection.start so no message
			// arrives without a handler.
			session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
			consumer = session.createConsumer(destination);
			consumer.setMessageListener(this);
			connection.start();
		} catch (Exception e) {
			// Failures are logged, not rethrown, so a misconfigured consumer leaves the bean
			// created but receiving nothing.
			logger.error(e);
			JmsUtil.close(session);
			JmsUtil.close(connection);
		}
	}

	/* (non-Javadoc)
	 * @see javax.jms.MessageListener#onMessage(javax.jms.Message)
	 */
	@Override
	public void onMessage(javax.jms.Message msg) {
		logger.info("Receive Message:" + msg);
		this.messageReceived.add(msg);
		// the last 100 messages are kept
		if (this.messageReceived.size() > 100) this.messageReceived.remove(0);

		// Listeners run on the JMS delivery thread in list order; an exception from one skips the
		// rest and propagates out of onMessage.
		for (int i = 0; i < messageListeners.size(); i++) {
			((com.garlavo.savanna.common.message.MessageListener) messageListeners.get(i)).onMessage(msg);
		}
	}

	@Override
	public void beanDispose() throws Throwable {
		JmsUtil.close(consumer);
		JmsUtil.close(session);
		JmsUtil.close(connection);
	}

	public void start() {
		try {
			if (connection instanceof PooledConnection) {
				((PooledConnection) connection).getConnection().start();
			} else {
				connection.start();
			}
		} catch (Exception e) {
			logger.error(e);
		}
	}

	public void stop() {
		try {
			if (connection instanceof PooledConnection) {
				((PooledConnection) connection).getConnection().stop();
			} else {
				connection.stop();
			}
		} catch (Exception e) {
			logger.error(e);
		}
	}

	/**
	 * @return Returns the connectionFactory.
	 */
	public ConnectionFactory getConnectionFactory() {
		return connectionFactory;
	}

	/**
	 * @param connectionFactory The connectionFactory to set.
	 */
	public void setConnectionFactory(ConnectionFactory connectionFactory) {
		this.connectionFactory = connectionFactory;
	}

	/**
	 * @return Returns the configService.
	 */
	public BasicConfigService getConfigService() {
		return configService;
	}

	/**
	 * @param configService The configService to set.
	 */
	public void setConfigService(BasicConfigService configService) {
		this.configService = configService;
	}

	/**
	 * @return Returns the destination.
	 */
	public Destination getDestination() {
		return destination;
	}

	/**
	 * @param destination The destination to set.
	 */
	public void setDestination(Destination destination) {
		this.destination = destination;
	}

	public List getMessageReceived() {
		return messageReceived;
	}

	public void setMessageReceived(List messageReceived) {
		this.messageReceived = messageReceived;
	}

	/**
	 * @return Returns the messageListeners.
	 */
	public List getMessageListeners() {
		return messageListeners;
	}

	/**
	 * @param messageListeners The messageListeners to set.
	 */
	public void setMessageListeners(List messageListeners) {
		this.messageListeners = messageListeners;
	}

}
