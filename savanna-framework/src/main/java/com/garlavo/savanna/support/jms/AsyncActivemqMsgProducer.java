/*
 * Sends framework messages to one JMS destination using ActiveMQ's asynchronous send; the broker's
 * answer reaches an AsyncActivemqCallback that updates the persisted message. beanInitialize runs
 * init once to reach the ActiveMQ connection, enable async send, and open a transacted session and
 * persistent producer; clear closes them all for both failed setup and beanDispose. send(Message,
 * MessageContent) turns the payload into a text, map or object JMS message, stamps IDs from the
 * framework message, sends with a callback and commits. The other send overloads wrap the payload
 * in a fresh JMSMessage and take that path.
 */
package com.garlavo.savanna.support.jms;

import com.garlavo.savanna.common.bean.BeanDisposable;
import com.garlavo.savanna.common.bean.BeanInitializable;
import com.garlavo.savanna.common.logger.Logger;
import com.garlavo.savanna.common.message.AbstractMessageProducer;
import com.garlavo.savanna.common.message.Message;
import com.garlavo.savanna.common.message.MessageContent;
import com.garlavo.savanna.common.message.persist.MessagePersister;
import com.garlavo.savanna.config.BasicConfigService;
import com.garlavo.savanna.support.j2ee.JmsUtil;

import java.io.Serializable;
import java.util.Iterator;
import java.util.Map;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.DeliveryMode;
import javax.jms.Destination;
import javax.jms.MapMessage;
import javax.jms.Session;

import org.apache.activemq.ActiveMQConnection;
import org.apache.activemq.ActiveMQMessageProducer;
import org.apache.activemq.pool.PooledConnection;

public class AsyncActivemqMsgProducer extends AbstractMessageProducer implements BeanInitializable, BeanDisposable {

	private static final Logger logger = Logger.getInstance(AsyncActivemqMsgProducer.class);

	private BasicConfigService configService;
	private MessagePersister messagePersistService;

	private ConnectionFactory connectionFactory;
	private Destination destination;
	/**
	 * connection is what the factory returned, possibly a pooled wrapper; activeMQConnection is
	 * the ActiveMQ connection reached through it, and session and producer are built on that.
	 */
	private Connection connection;
	private Session session;
	private ActiveMQMessageProducer producer;
	private ActiveMQConnection activeMQConnection;

	private long timeToLive = -1L;

	/* (non-Javadoc)
	 * @see com.garlavo.savanna.common.bean.BeanInitializable#beanInitialize()
	 */
	@Override
	public void beanInitialize() throws Throwable {
		init();
	}

	private void init() {
		// Makes init a no-op once a connection has been created.
		if (connection != null) {
			return;
		}

		try {
			// The factory may return a pooled wrapper or a direct ActiveMQ connection; any other
			// kind leaves activeMQConnection null and fails setup below.
			connection = getConnectionFactory().createConnection();

			// Try to retrieve ActiveMQConnection
			if (connection instanceof PooledConnection
					&& ((PooledConnection) connection).getConnection() instanceof ActiveMQConnection) {
				activeMQConnection = ((PooledConnection) connection).getConnection();
			} else if (connection instanceof ActiveMQConnection) {
				activeMQConnection = (ActiveMQConnection) connection;
			}

			if (activeMQConnection == null) {
				throw new RuntimeException("Invalid Configuration. Please check the connectionFactory and retry.");
			}

			// Async send lets producer.send return without waiting for the broker, with results
			// delivered to the callback; the window size, in bytes, bounds unacknowledged data
			// before further sends block.
			activeMQConnection.setUseAsyncSend(true);
			activeMQConnection.setProducerWindowSize(1024000);

			if (!activeMQConnection.isStarted()) {
				activeMQConnection.setClientID(JmsUtil.getClientID(getConfigService() == null ? null
						: getConfigService().getInstanceID()));
				activeMQConnection.start();
			}

			// Enable transaction
			session = activeMQConnection.createSession(true, Session.AUTO_ACKNOWLEDGE);
			// The cast holds because the session comes from an ActiveMQConnection, and only
			// ActiveMQMessageProducer offers send with an AsyncCallback.
			producer = (ActiveMQMessageProducer) session.createProducer(destination);
			producer.setDeliveryMode(DeliveryMode.PERSISTENT);
			producer.setTimeToLive(timeToLive);
		} catch (Exception e) {
			logger.error(e);
			clear();
		}
	}

	/* (non-Javadoc)
	 * @see com.garlavo.savanna.common.bean.BeanDisposable#beanDispose()
	 */
	@Override
	public void beanDispose() throws Throwable {
		clear();
	}

	private void clear() {
		JmsUtil.close(producer);
		JmsUtil.close(session);
		JmsUtil.close(connection);
		JmsUtil.close(activeMQConnection);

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

	/* (non-Javadoc)
	 * @see com.garlavo.savanna.common.message.MessageProducer#send(java.lang.Object)
	 */
	public void send(Object message) {
		Message msg = new JMSMessage();
		send(msg, new MessageContent(0, null, message));
	}

	/* (non-Javadoc)
	 * @see com.garlavo.savanna.common.message.MessageProducer#send(java.lang.String, java.lang.Object)
	 */
	public void send(String type, Object message) {
		send(message);
	}

	/* (non-Javadoc)
	 * @see com.garlavo.savanna.common.message.MessageProducer#send(java.util.Map, java.lang.Object)
	 */
	public void send(Map properties, Object message) {
		send(message);
	}

	@Override
	public void send(Message msg, MessageContent content) {
		Object message = content.getMessageObject();
		if (message == null) {
			logger.error("Fail to deserialize message from message content, contentId:" + content.getMsgId());
		}
		if (logger.isDebugEnabled()) {
			logger.debug("try to deliver message:" + message);
		}
		try {
			javax.jms.Message jmsMessage = null;
			// Branch order matters: String and most Map implementations are also Serializable, so
			// a HashMap, for example, becomes a MapMessage rather than an ObjectMessage.
			if (message instanceof String) {
				jmsMessage = session.createTextMessage(String.valueOf(message));

			} else if (message instanceof Map) {
				jmsMessage = session.createMapMessage();
				Map msgMap = (Map) message;
				// Keys are turned into strings with String.valueOf; values go through
				// MapMessage.setObject, which under JMS accepts only primitive wrappers, String
				// and byte arrays, so other values throw.
				Iterator iterator = msgMap.keySet().iterator();
				while (iterator.hasNext()) {
					Object next = iterator.next();
					((MapMessage) jmsMessage).setObject(String.valueOf(next), msgMap.get(next));
				}
			} else if (message instanceof Serializable) {
				jmsMessage = session.createObjectMessage((Serializable) message);
			}

			// Correlation ID carries the framework message's instance and the message ID its key;
			// JMS providers assign their own JMSMessageID on send, so only the correlation ID is
			// sure to reach receivers as set.
			jmsMessage.setJMSCorrelationID(msg.getInstance());
			jmsMessage.setJMSMessageID(msg.getKey());

			producer.send(jmsMessage, new AsyncActivemqCallback(messagePersistService, msg));
			// Because the session is transacted, the message is not delivered to the destination
			// until this commit.
			session.commit();
		} catch (Exception e) {
			logger.error(e);
			throw new RuntimeException(e);
		}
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

	public long getTimeToLive() {
		return timeToLive;
	}

	public void setTimeToLive(long timeToLive) {
		this.timeToLive = timeToLive;
	}

	public void setMessagePersistService(MessagePersister messagePersistService) {
		this.messagePersistService = messagePersistService;
	}

	/* (non-Javadoc)
	 * @see com.garlavo.savanna.common.message.MessageProducer#isAsync()
	 */
	@Override
	public boolean isAsync() {
		// Tells callers that the delivery outcome arrives through AsyncActivemqCallback, not on
		// return from send.
		return true;
	}

}
