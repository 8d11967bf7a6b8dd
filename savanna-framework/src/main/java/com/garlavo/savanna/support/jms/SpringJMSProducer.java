/*
 * Sends messages to one JMS destination through Spring's JmsTemplate, whose message converter
 * turns the payload into a JMS message. Plain sends convert directly. Sends with a type or a
 * property map attach a MessageProcessor that copies each map entry onto the outgoing message as a
 * typed JMS property just before it is sent. The template and destination must both be set before
 * any send.
 */
package com.garlavo.savanna.support.jms;

import com.garlavo.savanna.common.message.AbstractMessageProducer;
import com.garlavo.savanna.common.message.Message;
import com.garlavo.savanna.common.message.MessageContent;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.jms.Destination;
import javax.jms.JMSException;

import org.springframework.jms.core.JmsTemplate;
import org.springframework.jms.core.MessagePostProcessor;

/**
 * SpringJMSProducer
 */
public class SpringJMSProducer extends AbstractMessageProducer {

	/**
	 * Handles the connection and payload conversion for every send.
	 */
	private JmsTemplate template;
	private Destination destination;

	public void send(Object message) {
		template.convertAndSend(destination, message);
	}

	public void send(String type, Object message) {
		Map props = new HashMap();
		// The type travels as a string property under the MESSAGE_TYPE key.
		props.put(MESSAGE_TYPE, type);
		send(props, message);
	}

	public void send(Map properties, Object message) {
		MessagePostProcessor processor = new MessageProcessor(properties);
		template.convertAndSend(destination, message, processor);
	}

	/**
	 * Sets the destination. The <code>destination</code> is getting from <i>Spring Bean</i> configuration file,
	 * and it is used to send the specified message to this destination during {@link #send} method invocation.
	 * 
	 * @param destination
	 */
	public void setDestination(Destination destination) {
		this.destination = destination;
	}

	/**
	 * Gets the destination.
	 * 
	 * @return the destination
	 */
	public Destination getDestination() {
		return this.destination;
	}

	/**
	 * Sets the template.
	 * 
	 * @param template
	 */
	public void setTemplate(JmsTemplate template) {
		this.template = template;
	}

	/**
	 * MessageProcessor provides a custom way to process message properties.
	 */
	private static class MessageProcessor implements MessagePostProcessor {

		private Map properties;

		public MessageProcessor(Map properties) {
			this.properties = properties;
		}

		public javax.jms.Message postProcessMessage(javax.jms.Message message) throws JMSException {
			// Every key must be a String, or the cast throws ClassCastException.
			Iterator iter = this.properties.entrySet().iterator();
			while (iter.hasNext()) {
				Map.Entry element = (Map.Entry) iter.next();
				String name = (String) element.getKey();
				Object value = element.getValue();

				// Each wrapper type maps to the matching typed setter so receivers can read it
				// back with the same type; a null value sets no property at all.
				if (value == null) {
					// null values are skipped
				} else if (value instanceof String) {
					message.setStringProperty(name, (String) value);
				} else if (value instanceof Boolean) {
					message.setBooleanProperty(name, ((Boolean) value).booleanValue());
				} else if (value instanceof Byte) {
					message.setByteProperty(name, ((Byte) value).byteValue());
				} else if (value instanceof Double) {
					message.setDoubleProperty(name, ((Double) value).doubleValue());
				} else if (value instanceof Float) {
					message.setFloatProperty(name, ((Float) value).floatValue());
				} else if (value instanceof Integer) {
					message.setIntProperty(name, ((Integer) value).intValue());
				} else if (value instanceof Long) {
					message.setLongProperty(name, ((Long) value).longValue());
				} else if (value instanceof Short) {
					message.setShortProperty(name, ((Short) value).shortValue());
				} else {
					// Anything else goes to setObjectProperty, which under JMS rules accepts only
					// primitive wrappers and String, so other objects fail with
					// MessageFormatException.
					message.setObjectProperty(name, value);
				}
			}
			return message;
		}
	}

	/* (non-Javadoc)
	 * @see com.garlavo.savanna.common.message.MessageProducer#send(com.garlavo.savanna.common.message.Message,
	 * com.garlavo.savanna.common.message.MessageContent)
	 */
	@Override
	public void send(Message msg, MessageContent content) {
		throw new UnsupportedOperationException("Not supported yet.");
	}
}
