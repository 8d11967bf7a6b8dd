/*
 * Starts a GreenMail SMTP server on a free local port for the class, empties its mailboxes before
 * each test, and checks JavaEmailService both in this JVM, through a mail Session pointed at that
 * port, and through its main method in a child JVM. received waits up to about ten seconds (100
 * polls of 100 ms) for the expected number of messages, asserts that number and returns the first
 * message.
 */
package com.garlavo.savanna.support.j2ee;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.garlavo.savanna.common.util.EmailMessage;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import java.io.File;
import java.io.FileWriter;
import java.net.ServerSocket;
import java.util.Properties;
import java.util.Scanner;

import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.internet.MimeMessage;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * JavaEmailService sending to a GreenMail SMTP server on a free local port.
 */
public class JavaEmailServiceTest
{
    private static GreenMail s_smtp;
    private static int s_port;

    @BeforeClass
    public static void startSmtp() throws Exception
    {
        // Port 0 lets the system choose a free port; the socket is closed so that GreenMail can
        // bind that same port.
        ServerSocket socket = new ServerSocket(0);
        s_port = socket.getLocalPort();
        socket.close();
        s_smtp = new GreenMail(new ServerSetup(s_port, "127.0.0.1", "smtp"));
        s_smtp.start();
    }

    @AfterClass
    public static void stopSmtp()
    {
        s_smtp.stop();
    }

    @Before
    public void purge() throws Exception
    {
        // Purging keeps the counts in received limited to the current test's messages.
        s_smtp.purgeEmailFromAllMailboxes();
    }

    private static MimeMessage received(int count) throws Exception
    {
        // Stops polling as soon as count messages have arrived or after 100 polls.
        for (int n = 0; n < 100 && s_smtp.getReceivedMessages().length < count; n++)
        {
            Thread.sleep(100);
        }
        assertEquals(count, s_smtp.getReceivedMessages().length);
        // Every recipient gets the same message, so the first one is enough to check headers and
        // content.
        return s_smtp.getReceivedMessages()[0];
    }

    @Test
    public void sendsListsUtf8HtmlAndAttachment() throws Exception
    {
        Properties props = new Properties();
        props.put("mail.smtp.host", "127.0.0.1");
        props.put("mail.smtp.port", String.valueOf(s_port));
        JavaEmailService service = new JavaEmailService();
        service.setSession(Session.getInstance(props));
        assertTrue(service.isValidEmail("ann.lee@example.com"));
        assertFalse(service.isValidEmail("ann lee@example"));

        File file = File.createTempFile("report", ".txt");
        file.deleteOnExit();
        FileWriter w = new FileWriter(file);
        w.write("numbers");
        w.close();
        // Two addresses in the comma-separated "to" string, one cc and one bcc: four recipients in
        // all; the subject has non-ASCII characters to check its encoding.
        EmailMessage email = new EmailMessage("Grüße €", "shop@example.com", "ann@example.com, bob@example.com", "cy@example.com", "dan@example.com", true);
        email.setHtml("<p>Grüße</p>");
        email.addAttachment(file.getPath());
        service.sendEmail(email);

        // sent on its own thread: one message for each of the four recipients
        MimeMessage mm = received(4);
        assertEquals("Grüße €", mm.getSubject());
        assertEquals(2, mm.getRecipients(Message.RecipientType.TO).length);
        assertEquals("cy@example.com", mm.getRecipients(Message.RecipientType.CC)[0].toString());
        // The bcc recipient receives a copy but does not appear in the headers.
        assertEquals(null, mm.getRecipients(Message.RecipientType.BCC));
        Multipart mp = (Multipart) mm.getContent();
        // The HTML body is the first part, sent as UTF-8; the file is the second part under its
        // own name.
        assertTrue(mp.getBodyPart(0).getContentType().startsWith("text/html; charset=utf-8"));
        assertEquals("<p>Grüße</p>", mp.getBodyPart(0).getContent());
        assertEquals(file.getName(), mp.getBodyPart(1).getFileName());
        assertEquals("numbers", mp.getBodyPart(1).getContent());
    }

    @Test
    public void mainSendsTextToTheRecipient() throws Exception
    {
        // a JVM of its own, as the README runs it (GreenMail holds this JVM's default mail session)
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        // Passes the port as the mail.smtp.port system property, then the host, recipient, subject
        // and text as arguments.
        Process p = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), "-Dmail.smtp.port=" + s_port,
            JavaEmailService.class.getName(), "127.0.0.1", "ann@example.com", "test", "Hi There!").start();
        // The "\A" delimiter makes next() return the child's whole output as one token.
        String out = new Scanner(p.getInputStream(), "UTF-8").useDelimiter("\\A").next();
        assertEquals(0, p.waitFor());
        assertEquals("Email sent to ann@example.com!", out.trim());
        MimeMessage mm = received(1);
        assertEquals("test", mm.getSubject());
        assertEquals("Hi There!", ((Multipart) mm.getContent()).getBodyPart(0).getContent());
    }
}
