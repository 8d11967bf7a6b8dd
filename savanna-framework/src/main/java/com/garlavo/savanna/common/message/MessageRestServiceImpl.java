/*
 * Query service that asks the persister for matching live messages or history records and pairs
 * each one with its stored content as a MessageInfo. Content is fetched one record at a time by
 * id, so n results cost n extra persister calls. setMsgPersister must be called before any query.
 */
package com.garlavo.savanna.common.message;

import com.garlavo.savanna.common.message.persist.MessageHistoryList;
import com.garlavo.savanna.common.message.persist.MessageList;
import com.garlavo.savanna.common.message.persist.MessagePersister;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class MessageRestServiceImpl implements MessageRestService {

    private MessagePersister msgPersister;

    public MessageInfo[] queryMessages(String instance, String app, Integer groupId, String msgFrom, String msgTo,
            String status, String transportType, Date dateFrom, Date dateThru) {
        MessageList list = msgPersister.getMessages(instance, app, groupId, msgFrom, msgTo, status, transportType,
                dateFrom, dateThru);
        // A total count of zero returns an empty array without reading the values.
        if (list.getTotalCount() == 0)
            return new MessageInfo[0];
        Message[] msgs = list.getValues();
        List result = new ArrayList(msgs.length);
        for (int i = 0; i < msgs.length; i++) {
            // Content is looked up by the record's own id. If the persister returns null content,
            // the MessageInfo constructor throws and the whole query fails.
            result.add(new MessageInfo(msgs[i], msgPersister.getMessageContent(msgs[i].getId())));
        }
        return (MessageInfo[]) result.toArray(new MessageInfo[0]);
    }

    public MessageInfo[] queryMessageHistory(String instance, String app, Integer groupId, String msgFrom,
            String msgTo, String status, String transportType, Date dateFrom, Date dateThru) {
        MessageHistoryList list = msgPersister.getMessageHistories(instance, app, groupId, msgFrom, msgTo, status,
                transportType, dateFrom, dateThru);
        if (list.getTotalCount() == 0)
            return new MessageInfo[0];
        MessageHistory[] msgs = list.getValues();
        List result = new ArrayList(msgs.length);
        for (int i = 0; i < msgs.length; i++) {
            // For HTTP messages, toHistory copies the id, so a history record's id still finds the
            // content stored under the original message id.
            result.add(new MessageInfo(msgs[i], msgPersister.getMessageContent(msgs[i].getId())));
        }
        return (MessageInfo[]) result.toArray(new MessageInfo[0]);
    }

    public void setMsgPersister(MessagePersister msgPersister) {
        this.msgPersister = msgPersister;
    }

}
