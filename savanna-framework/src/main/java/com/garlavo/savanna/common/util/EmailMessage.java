/*
 * Holds one mutable, serializable email: to, cc and bcc address strings, sender, subject, optional
 * HTML and plain-text bodies, attachment file names and a UTF-8 flag, with no validation or
 * sending logic of its own.
 */
package com.garlavo.savanna.common.util;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class EmailMessage implements Serializable {

    static final long serialVersionUID = -3537054844751280475L;

    private String m_to;

    private String m_from;

    private String m_cc;

    private String m_bcc;

    private String m_subject;

    private String m_html;

    private String m_text;

    /**
     * Attachment file names in the order they were added; the list is only ever appended to.
     */
    private List m_files = new ArrayList();

    private boolean utf8;

    public EmailMessage() {
    }

    /**
     * Sets addresses, subject and encoding only; text, HTML and attachments are added afterwards
     * through their setters.
     */
    public EmailMessage(String subject, String from, String to, String cc, String bcc, boolean isUtf8) {
        setSubject(subject);
        setFrom(from);
        setTo(to);
        setCC(cc);
        setBCC(bcc);
        setUtf8(isUtf8);
    }

    public String getFrom() {
        return m_from;
    }

    public void setFrom(String from) {
        this.m_from = from;
    }

    public String getTo() {
        return m_to;
    }

    public void setTo(String addresses) {
        this.m_to = addresses;
    }

    public String getCC() {
        return m_cc;
    }

    public void setCC(String addresses) {
        this.m_cc = addresses;
    }

    public String getBCC() {
        return m_bcc;
    }

    public void setBCC(String addresses) {
        this.m_bcc = addresses;
    }

    public String getSubject() {
        return m_subject;
    }

    public void setSubject(String subject) {
        this.m_subject = subject;
    }

    public String getText() {
        return m_text;
    }

    public void setText(String text) {
        this.m_text = text;
    }

    public String getHtml() {
        return m_html;
    }

    public void setHtml(String html) {
        this.m_html = html;
    }

    public String[] getAttachments() {
        // Copies the names into a new array, so changing the returned array leaves the message's
        // list untouched.
        return (String[]) m_files.toArray(new String[m_files.size()]);
    }

    public void addAttachment(String filename) {
        m_files.add(filename);
    }

    /**
     * The to field is always printed, as "null" when unset, while from, cc, bcc and subject appear
     * only when non-empty; bodies and attachments are never included.
     */
    public String toString() {
        StringBuffer buf = new StringBuffer();
        buf.append("email={");
        buf.append("to=").append(getTo());

        if (!TextUtil.isEmpty(getFrom())) {
            buf.append(", from=").append(getFrom());
        }

        if (!TextUtil.isEmpty(getCC())) {
            buf.append(", cc=").append(getCC());
        }

        if (!TextUtil.isEmpty(getBCC())) {
            buf.append(", bcc=").append(getBCC());
        }

        if (!TextUtil.isEmpty(getSubject())) {
            buf.append(", subject=").append(getSubject());
        }

        buf.append("}");

        return buf.toString();
    }

    public boolean isUtf8() {
        return utf8;
    }

    public void setUtf8(boolean utf8) {
        this.utf8 = utf8;
    }

}
