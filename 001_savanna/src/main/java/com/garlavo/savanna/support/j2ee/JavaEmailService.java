package com.garlavo.savanna.support.j2ee;

import com.garlavo.savanna.common.logger.Logger;
import com.garlavo.savanna.common.util.EmailMessage;
import com.garlavo.savanna.common.util.EmailService;
import com.garlavo.savanna.common.util.NestedRuntimeException;
import com.garlavo.savanna.common.util.RegEx;
import com.garlavo.savanna.common.util.TextUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.activation.FileDataSource;
import javax.mail.Address;
import javax.mail.BodyPart;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimeUtility;

import org.apache.commons.lang.StringUtils;

/**
 * Implementation of {@link EmailService} for a JavaMail Session.
 */
public class JavaEmailService implements EmailService {

    // ===== CONSTANTS =========================================================

    private static final String RESOURCE_BUNDLE = "messages.savanna.common";

    // ===== MEMBER VARIABLES ==================================================

    private Session m_session = null;

    private RegEx m_regex = new RegEx("^[a-zA-Z0-9]([a-zA-Z0-9_\\-\\~\\.]*)@[a-zA-Z0-9]([a-zA-Z0-9_\\-]*\\.)+([a-zA-Z]{2,3})(\\.[a-zA-Z]{2})?$");

    private boolean sendInSeperateThread;

    {
        sendInSeperateThread = true;
    }

    // ===== BEAN METHODS ======================================================

    public Session getSession() {
        return m_session;
    }

    /**
     * Set mail session.
     * 
     * @param session
     *            Mail session.
     */
    public void setSession(Session session) {
        m_session = session;
    }

    // ===== METHODS ===========================================================

    /** @inheritDoc */
    public boolean isValidEmail(String email) {
        return m_regex.matches(email);
    }

    /** @inheritDoc */
    public void sendEmail(EmailMessage email) {
        sendEmail(email, isSendInSeperateThread());
    }

    public void sendEmail(EmailMessage email, boolean separateThread) {
        if (m_session == null)
            throw new IllegalStateException(TextUtil.lookup(RESOURCE_BUNDLE, "email.error.no.session"));

        MimeMessage mm;
        String error = "email.error.message";
        String arg = email.getTo();

        try {
            // Very first, create an empty message
            mm = new MimeMessage(m_session);

            // To: is required
            error = "email.bad.to.address";
            arg = email.getTo();
            addRecipients(MimeMessage.RecipientType.TO, arg, mm);

            // From:
            if (!TextUtil.isEmpty(arg = email.getFrom())) {
                error = "email.bad.from.address";
                mm.setFrom(new InternetAddress(arg));
            } else {
                error = "email.bad.from.address";
                mm.setFrom();
            }

            // CC:
            if (!TextUtil.isEmpty(arg = email.getCC())) {
                error = "email.bad.cc.address";
                addRecipients(MimeMessage.RecipientType.CC, arg, mm);
            }

            // BCC:
            if (!TextUtil.isEmpty(arg = email.getBCC())) {
                error = "email.bad.bcc.address";
                addRecipients(MimeMessage.RecipientType.BCC, arg, mm);
            }

            // Reset error key and arg variable
            error = "email.error.message";
            arg = email.getTo();

            // Subject:
            String subject = email.getSubject();

            if (!TextUtil.isEmpty(subject)) {
                if (email.isUtf8())
                    subject = MimeUtility.encodeText(subject, "UTF-8", "B");

                mm.setSubject(subject);
            }

            // create and fill the first message part
            BodyPart messageBodyPart = new MimeBodyPart();

            String html = email.getHtml();

            if (TextUtil.isEmpty(html)) {
                if (email.isUtf8())
                    messageBodyPart.setContent(email.getText(), "text/plain;charset=utf-8");
                else
                    messageBodyPart.setContent(email.getText(), "text/plain");
            } else {
                if (email.isUtf8())
                    messageBodyPart.setContent(html, "text/html; charset=utf-8");
                else
                    messageBodyPart.setContent(html, "text/html");
            }

            // create the Multipart and add its parts to it
            MimeMultipart mp = new MimeMultipart();
            mp.addBodyPart(messageBodyPart);

            // Add file attachment (if any)
            String files[] = email.getAttachments();

            if (files.length > 0) {
                for (int n = 0; n < files.length; n++) {
                    // create a fileDataSource object for the file
                    File file = new File(files[n]);
                    DataSource source = new FileDataSource(file);
                    DataHandler dh = new DataHandler(source);

                    // Create a MimeBodyPart for the file
                    MimeBodyPart fp = new MimeBodyPart();
                    fp.setFileName(file.getName());
                    fp.setDisposition(Part.ATTACHMENT);
                    fp.setDescription(file.getName());
                    fp.setDataHandler(dh);

                    mp.addBodyPart(fp);
                }
            }

            mm.setContent(mp);
        } catch (Throwable ex) {
            String s = TextUtil.lookup(RESOURCE_BUNDLE, error, arg);
            throw new NestedRuntimeException(s, ex);
        }

        if (!separateThread) {
            try {
                Transport.send(mm);
            } catch (MessagingException ex) {
                String s = TextUtil.lookup(RESOURCE_BUNDLE, "email.error.send", email.getTo());
                throw new NestedRuntimeException(s, ex);
            }
        } else {
            SendMailThread thread = new SendMailThread(mm);
            thread.start();
        }
    }

    private void addRecipients(Message.RecipientType type, String arg, MimeMessage mm) throws AddressException,
            MessagingException {
        String[] emails = StringUtils.split(arg, ',');

        List tmpMails = new ArrayList();
        for (int index = 0; index < emails.length; index++) {
            InternetAddress mailAddress = new InternetAddress(emails[index]);
            tmpMails.add(mailAddress);
        }

        mm.setRecipients(type, (Address[]) tmpMails.toArray(new Address[0]));
    }

    // ===== MAIN ENTRY ========================================================

    public static void main(String[] argv) throws Exception {
        if (argv.length < 4) {
            System.out.println("Syntax:");
            System.out.println("JavaEmailer <smtp server> <to> <subject> <text>");
            System.out.println("JavaEmailer localhost jane.doe@mail.example test \"Hi There!\"");
            System.exit(1);
        }

        Properties props = new Properties();

        // Set the mail transport protocol
        props.put("mail.transport.protocol", "smtp");

        // Set the SMTP mail host
        props.put("mail.host", argv[0]);

        // Copy the rest of system properties
        props.putAll(System.getProperties());

        // EmailMessage
        EmailMessage email = new EmailMessage();
        email.setTo(argv[1]);
        email.setSubject(argv[2]);
        email.setText(argv[3]);

        JavaEmailService mailer = new JavaEmailService();
        mailer.setSession(Session.getDefaultInstance(props));
        mailer.sendEmail(email);

        System.out.println("Email sent to " + argv[0] + "!");
    }

    public boolean isSendInSeperateThread() {
        return sendInSeperateThread;
    }

    public void setSendInSeperateThread(boolean sendInSeperateThread) {
        this.sendInSeperateThread = sendInSeperateThread;
    }

    private static class SendMailThread extends Thread {

        private MimeMessage mm;
        private Logger logger;

        {
            logger = Logger.getInstance(SendMailThread.class);
        }

        public SendMailThread(MimeMessage m) {
            mm = m;
        }

        public void run() {
            try {
                Transport.send(mm);
                logger.info("Email send succesfully");
            } catch (MessagingException ex) {
                logger.info("Send mail fail" + ex.toString());
            }
        }
    }
}
