/*
 * Wraps one page of MessageHistory rows with the counts RecordCount takes from the same RecordSet.
 */
package com.garlavo.savanna.common.message.persist;

import com.garlavo.savanna.common.io.RecordCount;
import com.garlavo.savanna.common.io.RecordSet;
import com.garlavo.savanna.common.message.MessageHistory;

/**
 * A page of message histories.
 */
public class MessageHistoryList extends RecordCount {
    static final long serialVersionUID = 1L;
    private MessageHistory[] values;

    public MessageHistoryList(RecordSet rs) {
        super(rs);
        // Throws ClassCastException unless the values array was created as a MessageHistory array.
        values = (MessageHistory[]) rs.getValues();
    }

    public MessageHistory[] getValues() {
        return values;
    }
}
