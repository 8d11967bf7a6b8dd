/*
 * Implements EmailService by recording each message in an in-memory list instead of delivering it;
 * callers inspect the list through getMessages or getFirstEmailMessage and empty it with
 * clearMessages.
 */
package com.garlavo.savanna.common.util;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import javax.mail.Session;

/**
 * Email service that only collects messages instead of sending them
 */
public class DummyJavaEmailService implements EmailService {

    private List messages;

    public DummyJavaEmailService() {
        // A synchronized list lets concurrent senders add messages; getMessages hands out this
        // live list, so iterating over it needs a lock on the list.
        messages = Collections.synchronizedList(new LinkedList());
    }

    public void setSession(Session session) {
    }

    public void setSendInSeperateThread(boolean sendInSeperateThread) {
    }

    /**
     * Accepts every address without checking EMAIL_REGEX.
     */
    public boolean isValidEmail(String email) {
        return true;
    }

    public void clearMessages() {
        messages.clear();
    }

    public List getMessages() {
        return messages;
    }

    public EmailMessage getFirstEmailMessage() {
        if (messages.size() > 0) {
            return (EmailMessage) messages.get(0);
        } else {
            return null;
        }
    }

    public void sendEmail(EmailMessage email) {
        messages.add(email);
    }

    /**
     * The thread flag is ignored and the message is recorded at once on the caller's thread.
     */
    public void sendEmail(EmailMessage email, boolean separateThread) {
        messages.add(email);
    }

}
