package com.garlavo.savanna.common.util;

import javax.mail.Session;

/**
 * Service for validating and sending email messages.
 */
public interface EmailService {

    /**
     * RegEx pattern for validating typical email syntax
     */
    public final static RegEx EMAIL_REGEX =
            new RegEx("(^[a-zA-Z0-9]([a-zA-Z0-9_\\-\\~\\.\\!\\#\\&\\'\\+\\=\\^\\`\\|]*)@([a-zA-Z0-9_\\-\\.]*)([.][a-zA-Z]{3,4})$)|" +
                    "(^[a-zA-Z0-9]([a-zA-Z0-9_\\-\\~\\.\\!\\#\\&\\'\\+\\=\\^\\`\\|]*)@([a-zA-Z0-9_\\-\\.]*)(\\.[a-zA-Z]{2,4})(\\.[a-zA_Z]{2})*$)");

    /**
     * tag for to address
     */
    public final static String TO_ADDRESS_KEY = "to_address";

    /**
     * tag for from
     */
    public final static String FROM_ADDRESS_KEY = "email_from";

    /**
     * tag for email subject
     */
    public final static String SUBJECT_KEY = "email_subject";

    /**
     * tag for if whether send the email in seperate thread
     */
    public final static String TAG_SEND_IN_SEPERATE_THREAD = "send_in_seperate_thread";

    /**
     * tag for attachment
     */
    public final static String ATTACHMENT = "attachment";

    /**
     * tag for bcc recipient(s)
     */
    public final static String BCC = "bcc";

    /**
     * tag for cc recipient(s)
     */
    public final static String CC = "cc";

    /**
     * Validates the syntax of the given email address.
     */
    public boolean isValidEmail(String email);

    /**
     * Sends an email
     *
     * @param email EmailMessage to send
     */
    public void sendEmail(EmailMessage email);

    /**
     * Sends an email, optionally in a separate thread
     */
    public void sendEmail(EmailMessage email, boolean sendInSeperateThread);

    /**
     * Sets the session of the email service
     */
    public void setSession(Session session);
    
    /**
     * Configures this email service to send emails
     * in separate thread
     */
    public void setSendInSeperateThread(boolean sendInSeperateThread);

}
