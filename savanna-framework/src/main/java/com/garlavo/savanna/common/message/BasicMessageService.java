package com.garlavo.savanna.common.message;

import com.garlavo.savanna.common.bean.BeanManagerFactory;
import com.garlavo.savanna.common.io.ObjectNotFoundException;
import com.garlavo.savanna.common.logger.Logger;
import com.garlavo.savanna.common.message.persist.MessagePersister;
import com.garlavo.savanna.common.util.Clock;
import com.garlavo.savanna.common.util.DateTimeUtil;
import com.garlavo.savanna.common.util.TransactionUtil;
import com.garlavo.savanna.config.BasicConfigService;

import java.util.Date;
import java.util.Map;

/**
 * Stores and forwards messages: a message is kept with its content through
 * the {@link MessagePersister}, then handed to the producer bean named by its
 * sender bean name. The outcome of a send of a synchronous producer is kept
 * here (an asynchronous producer's callback keeps it): a message sent moves to
 * its history, a failed send counts as a failed attempt and puts the next
 * delivery off by 30^attempts seconds.
 * 
 */
public class BasicMessageService implements MessageService {

    private static final Logger logger = Logger.getInstance(BasicMessageService.class);

    private MessagePersister messagePersister;

    private BasicConfigService configService;

    private String app;

    private String msgFrom;

    private String senderBeanName;

    /**
     * Sends the message.
     * 
     * @return the id of the message kept.
     */
    public int sendMessage(Msg msg) {
        // The instance id is null when no config service is set. A new message starts with status
        // CREATE.
        Message message = msg.toMessage(configService == null ? null : configService.getInstanceID(), app, msgFrom,
                Message.STATUS_CREATE, senderBeanName);
        // Only an HttpMsg carries a header.
        Map header = msg instanceof HttpMsg ? ((HttpMsg) msg).getMsgHeader() : null;
        MessageContent content = new MessageContent(0, header, msg.getMessage());
        // The result of commit is handed to the rollback in finally, which runs whether or not the
        // create succeeded.
        boolean txn = TransactionUtil.begin();
        try {
            messagePersister.createMessage(message, content);
            txn = TransactionUtil.commit(txn);
        } finally {
            TransactionUtil.rollback(txn);
        }
        // Sent after the commit, so a failed send never undoes the stored message.
        send(message, content);
        return message.getId();
    }

    /**
     * Sends the message again: a current message as it is, an archived one as
     * a new message with a copy of its content.
     */
    public void replay(int msgId) {
        Message message;
        MessageContent content;
        boolean txn = TransactionUtil.begin();
        try {
            // Content is looked up by the same id whether the message is current or archived.
            message = messagePersister.getMessage(msgId);
            content = messagePersister.getMessageContent(msgId);
            if (message == null) {
                MessageHistory history = messagePersister.getMessageHistory(msgId);
                if (history == null) {
                    throw new ObjectNotFoundException(Message.class, new Integer(msgId));
                }
                // An archived message is sent as a new message with its own copy of the content,
                // so the history is left as it is.
                message = history.toNewMsg();
                MessageContent copy = new MessageContent();
                copy.setMsgHeader(content.getMsgHeader());
                copy.setMsgJson(content.getMsgJson());
                copy.setMsgXML(content.getMsgXML());
                copy.setMsgObject(content.getMsgObject());
                messagePersister.createMessage(message, copy);
                content = copy;
            }
            txn = TransactionUtil.commit(txn);
        } finally {
            TransactionUtil.rollback(txn);
        }
        send(message, content);
    }

    private void send(Message message, MessageContent content) {
        // The producer is looked up by bean name on every send and must be a MessageProducer.
        MessageProducer producer = (MessageProducer) BeanManagerFactory.getBeanManager().getBean(
                message.getSenderBeanName());
        // Taken before the send, so the sent and update times are those of the attempt's start.
        Date now = Clock.now();
        try {
            producer.send(message, content);
            // An asynchronous producer's callback records the outcome, so nothing is updated here.
            if (producer.isAsync()) {
                return;
            }
            logger.info("Message " + message.getId() + " sent to " + message.getMsgTo());
            message.setStatus(Message.STATUS_SUCCESS);
            message.setFailAttempts(0);
            message.setLastSentTime(now);
            message.setNextDeliverTime(null);
        } catch (RuntimeException e) {
            logger.warn("Message " + message.getId() + " not sent to " + message.getMsgTo() + ": " + e.getMessage());
            message.setComments(e.getMessage());
            // The delay uses the count from before this failure: 1 s, then 30 s, 900 s and 27000
            // s. It is added to the previous next delivery time. Once failAttempts reaches 7, 30^7
            // exceeds the int range and the cast yields Integer.MAX_VALUE.
            message.setNextDeliverTime(DateTimeUtil.dateAddSeconds(message.getNextDeliverTime(), (int) Math.pow(30,
                    message.getFailAttempts())));
            message.setStatus(Message.STATUS_FAIL);
            // Incremented only after the delay has been computed.
            message.setFailAttempts(message.getFailAttempts() + 1);
        }
        message.setUpdateTime(now);
        boolean txn = TransactionUtil.begin();
        try {
            // The outcome is saved in its own transaction, apart from the one that created the
            // message.
            messagePersister.updateMessage(message);
            txn = TransactionUtil.commit(txn);
        } finally {
            TransactionUtil.rollback(txn);
        }
    }

    public void setMessagePersister(MessagePersister messagePersister) {
        this.messagePersister = messagePersister;
    }

    public void setConfigService(BasicConfigService configService) {
        this.configService = configService;
    }

    /**
     * The application of the messages sent.
     */
    public void setApp(String app) {
        this.app = app;
    }

    /**
     * The sender of the messages sent.
     */
    public void setMsgFrom(String msgFrom) {
        this.msgFrom = msgFrom;
    }

    /**
     * The producer bean of the messages whose transport does not name its own
     * (HttpMsg).
     */
    public void setSenderBeanName(String senderBeanName) {
        this.senderBeanName = senderBeanName;
    }

}
