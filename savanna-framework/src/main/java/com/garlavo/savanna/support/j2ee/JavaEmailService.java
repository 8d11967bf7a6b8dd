/*
 * Builds a MIME message from an EmailMessage and sends it through JavaMail, either on the calling
 * thread or on a new SendMailThread. setSession must be called before sending.
 * sendEmail(EmailMessage) chooses the path from the sendInSeperateThread flag, which starts true.
 * While the message is built, a message key and an argument record the current step, so a failure
 * is reported with text from the messages.savanna.common bundle naming the offending address.
 * Synchronous send failures are rethrown as NestedRuntimeException, while threaded ones are only
 * logged.
 */
package com.garlavo.savanna.support.j2ee;

import com.garlavo.savanna.common.logger.Logger;
import com.garlavo.savanna.common.util.EmailMessage;
import com.garlavo.savanna.common.util.EmailService;
import com.garlavo.savanna.common.util.NestedRuntimeException;
import com.garlavo.savanna.common.util.TextUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.mail.Address;
import javax.mail.BodyPart;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimeUtility;

/**
 * <p>Simple emailer using Java Mail API.</p>
 */

public class JavaEmailService implements EmailService {

	/**
	 * Null until setSession is called; sendEmail throws IllegalStateException while it is null.
	 */
	private Session m_session = null;
	/**
	 * Used by sendEmail(EmailMessage); with true the caller neither waits for delivery nor sees
	 * transport errors.
	 */
	private boolean sendInSeperateThread = true;

	private static final String RESOURCE_BUNDLE = "messages.savanna.common";

	/**
	 * Constructor.
	 */
	public JavaEmailService() {
		super();
	}

	/**
	 * Getter for session.
	 */
	public Session getSession() {
		return m_session;
	}

	/**
	 * Setter for session.
	 */
	public void setSession(Session session) {
		m_session = session;
	}

	/**
	 * Test if an email address is valid.
	 */
	public boolean isValidEmail(String email) {
		// EMAIL_REGEX is not declared in this class, so it is the constant inherited from the
		// EmailService interface.
		return EMAIL_REGEX.matches(email);
	}

	/**
	 * Send email.
	 */
	public void sendEmail(EmailMessage email) {
		sendEmail(email, isSendInSeperateThread());
	}

	/**
	 * Send an email.
	 *
	 * @throws NestedRuntimeException internal exception (most likely mail server is down.)
	 */
	public void sendEmail(EmailMessage email, boolean separateThread) {
		// Checked first, so a missing session fails before any message is built.
		if (m_session == null) throw new IllegalStateException(TextUtil.lookup(RESOURCE_BUNDLE, "email.error.no.session"));

		// begin building information
		String error = "email.error.message";
		String arg = email.getTo();

		MimeMessage mm;
		try {
			// create message
			mm = new MimeMessage(m_session);

			// add recipients
			error = "email.bad.to.address";
			arg = email.getTo();
			addRecipients(Message.RecipientType.TO, arg, mm);

			// set from
			if (!TextUtil.isEmpty(arg=email.getFrom())) {
				error = "email.bad.from.address";
				mm.setFrom(new InternetAddress(arg));
			} else {
				error = "email.bad.from.address";
				mm.setFrom();
			}

			// add cc's
			if (!TextUtil.isEmpty(arg=email.getCC())) {
				error = "email.bad.cc.address";
				addRecipients(Message.RecipientType.CC, arg, mm);
			}

			// add bcc's
			if (!TextUtil.isEmpty(arg=email.getBCC())) {
				error = "email.bad.bcc.address";
				addRecipients(Message.RecipientType.BCC, arg, mm);
			}

			// create subject
			error = "email.error.message";
			arg = email.getTo();
			String subject = email.getSubject();
			if (!TextUtil.isEmpty(subject)) {
				// UTF-8 subjects are B-encoded as MIME encoded-words so non-ASCII characters can
				// be carried in the header.
				if (email.isUtf8()) {
					subject = MimeUtility.encodeText(subject, "UTF-8", "B");
				}

				mm.setSubject(subject);
			}

			BodyPart messageBodyPart = new MimeBodyPart();

			// create message body
			String html = email.getHtml();
			// HTML takes precedence: the plain text is used only when the HTML is empty, so
			// exactly one body part precedes the attachments.
			if (TextUtil.isEmpty(html)) {
				if (email.isUtf8()) {
					messageBodyPart.setContent(email.getText(), "text/plain;charset=utf-8");
				} else {
					messageBodyPart.setContent(email.getText(), "text/plain");
				}
			} else {
				if (email.isUtf8()) {
					messageBodyPart.setContent(html, "text/html; charset=utf-8");
				} else {
					messageBodyPart.setContent(html, "text/html");
				}
			}

			MimeMultipart mp = new MimeMultipart();
			mp.addBodyPart(messageBodyPart);

			// add attachments
			String[] files = email.getAttachments();
			// Each path becomes its own attachment part, named and described by the file's last
			// path segment.
			if (files.length > 0) {
				for (int n=0; n<files.length; n++) {
					File file = new File(files[n]);

					// wrap the file as data source
					DataHandler dh = new DataHandler(new FileDataSource(file));

					// add the file as attachment part
					MimeBodyPart fp = new MimeBodyPart();
					fp.setFileName(file.getName());
					fp.setDisposition("attachment");
					fp.setDescription(file.getName());
					fp.setDataHandler(dh);
					mp.addBodyPart(fp);
				}
			}

			// add the Multipart to the message
			mm.setContent(mp);

		} catch (Throwable ex) {
			String s = TextUtil.lookup(RESOURCE_BUNDLE, error, arg);
			throw new NestedRuntimeException(s, ex);
		}

		// send the thing off
		if (!separateThread){
			// send the thing off
			try {
				// Synchronous path: the caller sees a transport failure as NestedRuntimeException
				// naming the To address.
				Transport.send(mm);
			} catch (MessagingException ex) {
				String s = TextUtil.lookup(RESOURCE_BUNDLE, "email.error.send", email.getTo());
				throw new NestedRuntimeException(s, ex);
			}
		} else{
			// A new untracked thread is started for every message, so this method returns before
			// delivery.
			SendMailThread sendMailThrHandle = new SendMailThread(mm);
			sendMailThrHandle.start();
		}
	}

	/**
	 * Splits a comma-separated list into InternetAddress objects and replaces all recipients of
	 * the given type; an address that cannot be parsed throws AddressException, which sendEmail
	 * reports with the matching address error.
	 */
	private void addRecipients(Message.RecipientType type, String arg, MimeMessage mm) throws AddressException, MessagingException{
		String[] emails = TextUtil.split(arg, ",");
		InternetAddress mailAddress;

		List tmpMails = new ArrayList();
		for(int index = 0; index < emails.length; index++){
			mailAddress = new InternetAddress(emails[index]);
			tmpMails.add(mailAddress);
		}
		mm.setRecipients(type, (Address[])tmpMails.toArray(new Address[] {}));
	}
	/**
	 * Test driver
	 */
	public static void main(String argv[]) throws Exception {
		// check parameters
		if (argv.length < 4) {
			// Needs four arguments: SMTP host, recipient, subject and text.
			System.out.println("Syntax:");
			System.out.println("JavaEmailer <smtp server> <to> <subject> <text>");
			System.out.println("JavaEmailer localhost someone@mail.example test \"Hi There!\"");
			System.exit(1);
		}

		// configure properties
		Properties props = new Properties();
		props.put("mail.transport.protocol", "smtp");
		props.put("mail.host", argv[0]);
		// System properties are added last, so a mail.host or mail.transport.protocol set there
		// overrides the values just put.
		props.putAll(System.getProperties());

		// create message
		EmailMessage email = new EmailMessage();
		email.setTo(argv[1]);
		email.setSubject(argv[2]);
		email.setText(argv[3]);

		// mail it
		JavaEmailService mailer = new JavaEmailService();
		mailer.setSession(Session.getDefaultInstance(props));
		// Uses the default threaded send, so the success line is printed once the thread has
		// started, not after delivery.
		mailer.sendEmail(email);
		System.out.println("Email sent to " + argv[1] + "!");
	}

	public boolean isSendInSeperateThread() {
		return sendInSeperateThread;
	}

	public void setSendInSeperateThread(boolean sendInSeperateThread) {
		this.sendInSeperateThread = sendInSeperateThread;
	}

	/**
	 * This class is used to make sending a mail completely asynchronous. Thus it
	 * will not block any method call it is invoked from.
	 *
	 */
	private class SendMailThread extends Thread{

		private MimeMessage mm;

		/**
		 * Logger for the outcome of sends made on this thread.
		 */
		private Logger logger = Logger.getInstance(SendMailThread.class);

		public SendMailThread(MimeMessage m){
			mm = m;
		}

		/**
		 * Sends the message built by sendEmail; a MessagingException is logged at info level and
		 * not rethrown, since no caller is waiting for it.
		 */
		public void run(){
			try {
				// send the thing off
				Transport.send(mm);
				logger.info("Email sent succesfully");
			} catch (MessagingException ex) {
				logger.info("Failed to send mail: " + ex.toString());
			}
		}// run
	}// EndSendMailThread
}
