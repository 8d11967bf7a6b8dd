package com.garlavo.savanna.common.message.persist;

import com.garlavo.savanna.common.io.BasicDao;
import com.garlavo.savanna.common.message.Message;
import com.garlavo.savanna.common.message.MessageContent;
import com.garlavo.savanna.common.message.MessageHistory;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Keeps the messages, their histories and contents through the DAO (tables
 * MESSAGE, MESSAGE_HISTORY and MESSAGE_CONTENT of the Hibernate mapping
 * Message.hbm.xml). A message sent is moved to its history, under its id.
 * Its callers run it in a transaction.
 * 
 */
public class MessagePersister {

    /** The filter value that takes any value (the named queries "ByFilters"). */
    private static final String ANY = "*";

    private BasicDao dao;

    public void setDao(BasicDao dao) {
        this.dao = dao;
    }

    /**
     * Keeps a new message and its content, under the message's new id.
     */
    public void createMessage(Message msg, MessageContent content) {
        // The message is created first so its new id exists. The content is then stored under that
        // same id.
        dao.create(msg);
        content.setMsgId(msg.getId());
        dao.create(content);
    }

    public Message getMessage(int id) {
        return (Message) dao.find(Message.class, new Integer(id));
    }

    public MessageHistory getMessageHistory(int id) {
        return (MessageHistory) dao.find(MessageHistory.class, new Integer(id));
    }

    public MessageContent getMessageContent(int id) {
        return (MessageContent) dao.find(MessageContent.class, new Integer(id));
    }

    /**
     * Stores the message; a message sent (status SUCCESS) is moved to its history.
     */
    public void updateMessage(Message msg) {
        // Only SUCCESS moves the message. CREATE and FAIL stay in MESSAGE and are updated in
        // place. The content is not touched either way.
        if (Message.STATUS_SUCCESS.equals(msg.getStatus())) {
            dao.create(msg.toHistory());
            dao.delete(msg);
        } else {
            dao.update(msg);
        }
    }

    /**
     * The current messages that match the filters; a null filter takes any value.
     */
    public MessageList getMessages(String instance, String app, Integer groupId, String msgFrom, String msgTo,
            String status, String transportType, Date dateFrom, Date dateThru) {
        return new MessageList(dao.query(Message.class, "ByFilters", getFilters(instance, app, groupId, msgFrom,
                msgTo, status, transportType, dateFrom, dateThru)));
    }

    /**
     * The message histories that match the filters; a null filter takes any value.
     */
    public MessageHistoryList getMessageHistories(String instance, String app, Integer groupId, String msgFrom,
            String msgTo, String status, String transportType, Date dateFrom, Date dateThru) {
        return new MessageHistoryList(dao.query(MessageHistory.class, "ByFilters", getFilters(instance, app,
                groupId, msgFrom, msgTo, status, transportType, dateFrom, dateThru)));
    }

    private Map getFilters(String instance, String app, Integer groupId, String msgFrom, String msgTo,
            String status, String transportType, Date dateFrom, Date dateThru) {
        // These keys must match the parameter names of the named "ByFilters" queries.
        Map args = new HashMap();
        // A null string filter becomes "*". Passing "*" yourself has the same effect.
        args.put("instance", instance == null ? ANY : instance);
        args.put("app", app == null ? ANY : app);
        // -1 stands for any group.
        args.put("groupId", groupId == null ? new Integer(-1) : groupId);
        args.put("msgFrom", msgFrom == null ? ANY : msgFrom);
        args.put("msgTo", msgTo == null ? ANY : msgTo);
        args.put("status", status == null ? ANY : status);
        args.put("transportType", transportType == null ? ANY : transportType);
        // A null start date becomes the epoch, 1970-01-01 UTC.
        args.put("dateFrom", dateFrom == null ? new Date(0) : dateFrom);
        // 9999-12-31
        args.put("dateThru", dateThru == null ? new Date(253402214400000L) : dateThru);
        return args;
    }
}
