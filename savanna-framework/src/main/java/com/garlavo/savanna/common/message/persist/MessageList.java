/*
 * Wraps one page of Message rows with the counts RecordCount takes from the same RecordSet.
 */
package com.garlavo.savanna.common.message.persist;

import com.garlavo.savanna.common.io.RecordCount;
import com.garlavo.savanna.common.io.RecordSet;
import com.garlavo.savanna.common.message.Message;

/**
 * A page of messages.
 */
public class MessageList extends RecordCount {
    static final long serialVersionUID = 1L;
    private Message[] values;

    public MessageList(RecordSet rs) {
        super(rs);
        // Throws ClassCastException unless the values array was created as a Message array.
        values = (Message[]) rs.getValues();
    }

    public Message[] getValues() {
        return values;
    }
}
