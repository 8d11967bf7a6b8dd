/*
 * Starts the example application's beans once and checks its messaging. The tests cover HTTP and
 * JMS messages sent through MessageService, their stored state and failed attempts with retry
 * times, archived history, stored content, the REST listing, the JMS consumer, destination names
 * and the JMS-backed caches. A local HTTP server, started before the beans, records each request
 * to /in as one line; its URL is in the system property message.httpUrl only while the example
 * starts. Each test begins with the shared bean manager installed and the session closed. Messages
 * are tagged with a group number taken from the clock, so queries skip rows that earlier runs left
 * in the example database. Stored rows are read in fresh sessions inside rolled-back transactions.
 */
package com.garlavo.savanna.common.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.garlavo.savanna.common.bean.BeanManager;
import com.garlavo.savanna.common.bean.BeanManagerFactory;
import com.garlavo.savanna.common.cache.Cache;
import com.garlavo.savanna.common.event.EventManager;
import com.garlavo.savanna.common.message.persist.MessagePersister;
import com.garlavo.savanna.common.util.NestedRuntimeException;
import com.garlavo.savanna.common.util.TextUtil;
import com.garlavo.savanna.common.util.TransactionUtil;
import com.garlavo.savanna.common.util.XmlUtil;
import com.garlavo.savanna.support.activemq.ActiveMQQueueFactoryBean;
import com.garlavo.savanna.support.hibernate.HibernateExampleTest;
import com.garlavo.savanna.support.hibernate.HibernateSessionEvent;
import com.garlavo.savanna.support.jms.AsyncActivemqMsgConsumer;
import com.garlavo.savanna.support.jms.JMSEvent;
import com.garlavo.savanna.support.jms.JMSEventListener;
import com.garlavo.savanna.support.jms.JMSMsg;
import com.garlavo.savanna.support.spring.SpringBeanManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.jms.Connection;
import javax.jms.MapMessage;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.jms.Topic;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.command.ActiveMQQueue;
import org.apache.activemq.command.ActiveMQTextMessage;
import org.apache.activemq.command.ActiveMQTopic;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The messaging jobs of the example's beans (example/webapp/WEB-INF/beans.xml): its broker, producers,
 * consumer and caches, its HTTP messages POSTed to a local endpoint.
 */
public class MessagingExampleTest
{
    /**
     * Static because the server and beans are shared by all tests and started once.
     */
    private static HttpServer m_server;
    /**
     * Synchronized because the server's threads add to it while tests read it.
     */
    private static List m_posts = Collections.synchronizedList(new ArrayList());
    private static BeanManager m_bm;
    /** a group of this run's messages (the example database stays between runs) */
    private static Integer m_group = new Integer((int) (System.currentTimeMillis() / 1000 % 100000000));

    private MessageService m_service;
    private MessagePersister m_persister;

    @BeforeClass
    public static void start() throws Exception
    {
        // Port 0 lets the system choose a free port; a backlog of 0 takes the system default.
        m_server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        m_server.createContext("/in", new HttpHandler()
        {
            public void handle(HttpExchange ex) throws java.io.IOException
            {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                InputStream is = ex.getRequestBody();
                // Reads the body byte by byte until the end of the stream.
                for (int c = is.read(); c >= 0; c = is.read())
                    body.write(c);
                // Each post is recorded as method, Content-Type, the Connectiontimeout header and
                // the body as UTF-8, separated by spaces; tests compare whole lines.
                m_posts.add(ex.getRequestMethod() + " " + ex.getRequestHeaders().getFirst("Content-Type") + " "
                    + ex.getRequestHeaders().getFirst("Connectiontimeout") + " " + body.toString("UTF-8"));
                // A length of -1 means the response has no body.
                ex.sendResponseHeaders(200, -1);
                ex.close();
            }
        });
        m_server.start();
        // Set before the beans start, because message.run.http posts at start-up.
        System.setProperty("message.httpUrl", "http://127.0.0.1:" + m_server.getAddress().getPort() + "/in");
        try
        {
            m_bm = HibernateExampleTest.startExample();
        }
        finally
        {
            // Reset in finally, even when start-up fails, to a URL that is not the recording
            // server's.
            System.setProperty("message.httpUrl", "http://127.0.0.1:1/");
        }
    }

    @AfterClass
    public static void stop()
    {
        ((SpringBeanManager) m_bm).close();
        // Stops with no delay.
        m_server.stop(0);
    }

    @Before
    public void setUp()
    {
        // Installs the shared manager before every test, for code that reads beans through
        // BeanManagerFactory.
        BeanManagerFactory.setBeanManager(m_bm);
        m_service = (MessageService) m_bm.getBean("messageService");
        m_persister = (MessagePersister) m_bm.getBean("messagePersister");
        // Closing the session drops any entities an earlier test left in it.
        closeSession();
    }

    private static void closeSession()
    {
        // Sessions are closed by publishing an event, not by a call on a session object.
        EventManager.getInstance().publish(HibernateSessionEvent.CLOSE_SESSION_EVENT);
    }

    /** read in a new session (this thread's may have a copy) */
    private Message message(int id)
    {
        closeSession();
        // begin returns a flag that rollback receives back; rollback in finally ends the read-only
        // transaction however the read turns out.
        boolean txn = TransactionUtil.begin();
        try
        {
            return m_persister.getMessage(id);
        }
        finally
        {
            // Rolling back is enough, since these helpers only read.
            TransactionUtil.rollback(txn);
            closeSession();
        }
    }

    private MessageHistory history(int id)
    {
        closeSession();
        boolean txn = TransactionUtil.begin();
        try
        {
            return m_persister.getMessageHistory(id);
        }
        finally
        {
            TransactionUtil.rollback(txn);
            closeSession();
        }
    }

    /** waits up to 10 s for the message to be archived */
    private MessageHistory sent(int id) throws InterruptedException
    {
        // Polls every 100 ms, at most 100 times, while no history row exists; the final call reads
        // once more and returns null if the row never appeared.
        for (int n = 0; n < 100 && history(id) == null; n++)
            Thread.sleep(100);
        return history(id);
    }

    private static String closedUrl() throws Exception
    {
        // Binds a free port and closes it at once, so nothing is listening and a post there is
        // refused unless the port is taken again meanwhile.
        ServerSocket ss = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"));
        ss.close();
        return "http://127.0.0.1:" + ss.getLocalPort() + "/in";
    }

    private static Map map(String key, Object value)
    {
        // LinkedHashMap keeps insertion order, which fixes the order of form fields in the posted
        // body.
        Map map = new LinkedHashMap();
        map.put(key, value);
        return map;
    }

    private static Map form()
    {
        Map form = new LinkedHashMap();
        form.put("item", "tea & cake");
        form.put("count", "2");
        return form;
    }

    @Test
    public void httpFormIsPostedAndARefusedSendCountsAsAFailedAttempt() throws Exception
    {
        // sent at the start by the example's bean message.run.http, then archived
        int id = ((Integer) m_bm.getBean("message.run.http")).intValue();
        // In the body a space becomes + and & becomes %26, with fields in map order; 2000 is the
        // Connectiontimeout header sent.
        assertEquals("POST application/x-www-form-urlencoded 2000 item=tea+%26+cake&count=2", m_posts.get(0));
        MessageHistory sent = history(id);
        assertEquals(Message.STATUS_SUCCESS, sent.getStatus());
        assertNotNull(sent.getLastSentTime());
        // Once archived, the message row is gone.
        assertNull(message(id));

        // a settings header without proxy, timeouts nor credentials; refused
        Map settings = map("programDetail", map("Usecache", "false"));
        // The post to the closed port is refused, and the message stays with one failed attempt.
        int refused = m_service.sendMessage(new HttpMsg(settings, form(), closedUrl(), "refused", m_group));
        Message msg = message(refused);
        assertEquals(Message.STATUS_FAIL, msg.getStatus());
        assertEquals(1, msg.getFailAttempts());
        assertTrue(msg.getComments(), msg.getComments().indexOf("Connection refused") >= 0);
        // The first retry is due 1000 ms after creation; after the replay also fails, the next one
        // is due 31000 ms after creation.
        assertEquals(msg.getCreateTime().getTime() + 1000, msg.getNextDeliverTime().getTime());
        m_service.replay(refused);
        msg = message(refused);
        assertEquals(2, msg.getFailAttempts());
        assertEquals(msg.getCreateTime().getTime() + 31000, msg.getNextDeliverTime().getTime());

        // an archived message sent again: a new message with its content
        int posts = m_posts.size();
        m_service.replay(id);
        assertEquals(posts + 1, m_posts.size());
        // Replaying the archived message produces a post identical to the start-up one.
        assertEquals(m_posts.get(0), m_posts.get(posts));
    }

    @Test
    public void messageContentKeepsHeaderJsonXmlAndObject() throws Exception
    {
        // A header with a read timeout; the payload keeps insertion order, item then count.
        Map header = map("programDetail", map("Readtimeout", "5000"));
        HashMap payload = new LinkedHashMap();
        payload.put("item", "coffee");
        payload.put("count", new Integer(1));
        // Only the Message row built here is used; nothing is sent to the queue named none.
        Message msg = new JMSMsg("none", payload, "content", m_group).toMessage("i", "a", "f", Message.STATUS_CREATE, null);
        boolean txn = TransactionUtil.begin();
        try
        {
            m_persister.createMessage(msg, new MessageContent(0, header, payload));
            // commit's result replaces the flag that the rollback in finally receives.
            txn = TransactionUtil.commit(txn);
        }
        finally
        {
            TransactionUtil.rollback(txn);
            closeSession();
        }
        txn = TransactionUtil.begin();
        try
        {
            MessageContent content = m_persister.getMessageContent(msg.getId());
            // The header is stored as XML and converts back to the same nested map.
            Map read = XmlUtil.toMap(XmlUtil.createDocumentByContent(content.getMsgHeader()).getDocumentElement());
            assertEquals(header, read);
            // The JSON lists count before item, while the XML follows insertion order, item then
            // count.
            assertEquals("{\"count\":1,\"item\":\"coffee\"}", content.getMsgJson());
            assertEquals("<linkedHashMap><item>coffee</item><count>1</count></linkedHashMap>", content.getMsgXML());
            assertEquals(payload, content.getMessageObject());
        }
        finally
        {
            TransactionUtil.rollback(txn);
            closeSession();
        }
    }

    @Test
    public void contentThatCannotBeConvertedOrReadFails()
    {
        try
        {
            // Constructing content serializes the payload, so a plain Object fails at once, with
            // NotSerializableException in the message.
            new MessageContent(0, null, new Object());
            fail("an object that cannot be serialized");
        }
        catch (NestedRuntimeException ex)
        {
            assertTrue(ex.getMessage(), ex.getMessage().indexOf("NotSerializableException") >= 0);
        }
        MessageContent content = new MessageContent();
        // Two bytes are not a serialized object, so reading them fails with a
        // NestedRuntimeException.
        content.setMsgObject(new byte[] {1, 2});
        try
        {
            content.getMessageObject();
            fail("bytes of no object");
        }
        catch (NestedRuntimeException ex)
        {
        }
    }

    @Test
    public void restServiceListsMessagesAndHistoriesByFilters() throws Exception
    {
        // A group of its own keeps this test's rows apart from other tests' rows.
        Integer group = new Integer(m_group.intValue() + 1);
        int failed = m_service.sendMessage(new HttpMsg(null, form(), closedUrl(), "rest-1", group));
        m_service.sendMessage(new HttpMsg(null, form(), closedUrl(), "rest-2", group));
        int sent = m_service.sendMessage(new HttpMsg(null, form(), "http://127.0.0.1:" + m_server.getAddress().getPort()
            + "/in", "rest-3", group));
        closeSession();
        MessageRestService rest = (MessageRestService) m_bm.getBean("messageRestService");

        boolean txn = TransactionUtil.begin();
        try
        {
            // The filters include example, the group, STATUS_FAIL and HTTP POST; the two refused
            // messages match, with rest-1 first.
            MessageInfo[] infos = rest.queryMessages(null, "example", group, null, null, Message.STATUS_FAIL,
                Msg.TRANSPORT_HTTP_POST, null, null);
            assertEquals(2, infos.length);
            assertEquals(new Integer(failed), infos[0].getMsgId());
            assertEquals("rest-1", infos[0].getMsgKey());
            assertTrue(infos[0].getMsgXML(), infos[0].getMsgXML().startsWith("<string>item=tea+%26+cake"));
            // No message of the group is at SUCCESS: the delivered one has moved to history.
            assertEquals(0, rest.queryMessages(null, null, group, null, null, Message.STATUS_SUCCESS, null, null,
                null).length);
            // A different value in the first filter matches nothing.
            assertEquals(0, rest.queryMessages("other", null, group, null, null, null, null, null, null).length);
            infos = rest.queryMessageHistory("example", null, group, "example", null, null, null, null, null);
            assertEquals(1, infos.length);
            assertEquals(new Integer(sent), infos[0].getMsgId());
            // With a date one hour back in the last filter, no history row of the group is
            // returned.
            assertEquals(0, rest.queryMessageHistory(null, null, group, null, null, null, null, null,
                new Date(System.currentTimeMillis() - 3600000)).length);
        }
        finally
        {
            TransactionUtil.rollback(txn);
            closeSession();
        }
    }

    @Test
    public void jmsMessagesAreSentConsumedAndTheirOutcomeKept() throws Exception
    {
        // Synchronized because JMS events arrive on other threads.
        final List events = Collections.synchronizedList(new ArrayList());
        JMSEventListener listener = new JMSEventListener()
        {
            public void onJMSEvent(JMSEvent event)
            {
                // Recorded as id:status; the test looks for status -1 on the refused message and 1
                // on the delivered one.
                events.add(event.getMsgId() + ":" + event.getStatus());
            }
        };
        EventManager.getInstance().addListener(listener);
        HashMap order = new HashMap();
        order.put("item", "coffee");
        int id = m_service.sendMessage(new JMSMsg("orders", order, "jms-1", m_group));
        MessageHistory sent = sent(id);
        assertEquals(Message.STATUS_SUCCESS, sent.getStatus());
        assertEquals("orders", sent.getMsgTo());
        assertEquals("producer.orders", sent.getSenderBeanName());

        // the consumer has the message of the start (through JmsTemplate) and this one
        List received = ((AsyncActivemqMsgConsumer) m_bm.getBean("ordersConsumer")).getMessageReceived();
        // Waits up to 10 s for the consumer to hold two messages.
        for (int n = 0; n < 100 && received.size() < 2; n++)
            Thread.sleep(100);
        TextMessage text = (TextMessage) received.get(0);
        assertEquals("hello through JmsTemplate", text.getText());
        assertEquals("greeting", text.getStringProperty(MessageProducer.MESSAGE_TYPE));
        assertEquals("coffee", ((MapMessage) received.get(1)).getString("item"));
        // The expected correlation id is example.
        assertEquals("example", ((MapMessage) received.get(1)).getJMSCorrelationID());

        // the queue "full" takes one message and refuses the next
        sent(m_service.sendMessage(new JMSMsg("full", "first", "full-1", m_group)));
        // Sent after the first full message is delivered; this second one is refused, as the queue
        // takes only one.
        int refused = m_service.sendMessage(new JMSMsg("full", "second", "full-2", m_group));
        // Waits for the failure event before reading the row.
        for (int n = 0; n < 100 && !events.contains(refused + ":-1"); n++)
            Thread.sleep(100);
        Message msg = message(refused);
        assertEquals(Message.STATUS_FAIL, msg.getStatus());
        assertEquals(1, msg.getFailAttempts());
        assertTrue(msg.getComments(), msg.getComments().indexOf("Memory Limit") >= 0);
        assertTrue(events.toString(), events.contains(id + ":1"));
    }

    /** a long-running consumer keeps the last 100 messages it has received */
    @Test
    public void consumerKeepsTheLastMessagesItReceived() throws Exception
    {
        AsyncActivemqMsgConsumer consumer = new AsyncActivemqMsgConsumer();
        // 101 messages go into a consumer that keeps 100, so m0 is dropped and m1 comes first.
        for (int n = 0; n < 101; n++)
        {
            ActiveMQTextMessage msg = new ActiveMQTextMessage();
            msg.setText("m" + n);
            consumer.onMessage(msg);
        }
        assertEquals(100, consumer.getMessageReceived().size());
        assertEquals("m1", ((TextMessage) consumer.getMessageReceived().get(0)).getText());
    }

    @Test
    public void destinationsAreNamedByTheInstance() throws Throwable
    {
        // Destinations from the bean file carry the prefix example and a colon; a factory bean
        // made outside the file keeps the plain name.
        assertEquals(new ActiveMQQueue("example:orders"), m_bm.getBean("ordersQueue"));
        assertEquals(new ActiveMQTopic("example:caches"), m_bm.getBean("cachesTopic"));
        ActiveMQQueueFactoryBean plain = new ActiveMQQueueFactoryBean();
        plain.setQueueName("orders");
        assertEquals(new ActiveMQQueue("orders"), plain.getObject());
    }

    @Test
    public void jmsCachesInvalidateEachOthersEntries() throws Exception
    {
        Cache a = (Cache) m_bm.getBean("jmsCache.a");
        Cache b = (Cache) m_bm.getBean("jmsCache.b");
        // a's put does not drop its own entry
        a.put("k1", "a");
        // The 300 ms pause gives a message sent by a's own put time to come back before the check.
        Thread.sleep(300);
        assertEquals("a", a.get("k1"));
        // b's put drops a's entry, and only that
        b.put("k1", "b");
        // Polls until b's invalidation clears a's entry.
        for (int n = 0; n < 100 && a.get("k1") != null; n++)
            Thread.sleep(100);
        assertNull(a.get("k1"));
        Thread.sleep(300);
        assertEquals("b", b.get("k1"));
        // b's remove drops a's entry
        a.put("k2", "a");
        b.remove("k2");
        for (int n = 0; n < 100 && a.get("k2") != null; n++)
            Thread.sleep(100);
        assertNull(a.get("k2"));
    }

    /** a serializable object that counts the times it is read */
    public static class Note implements Serializable
    {
        static final long serialVersionUID = 1L;
        /**
         * Static, so the count can be read after the topic delivers, whichever instance was read.
         */
        static int read;

        private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
        {
            // Reads the fields as usual, then counts the read.
            in.defaultReadObject();
            read++;
        }
    }

    @Test
    public void jmsCachesReadOnlyTheClassesOfTheirKeys() throws Exception
    {
        Cache a = (Cache) m_bm.getBean("jmsCache.a");
        Cache b = (Cache) m_bm.getBean("jmsCache.b");
        // keys of other classes than String drop the other's entry too
        a.put(new Integer(1), "a");
        // Integer keys also invalidate the other cache's entry.
        b.put(new Integer(1), "b");
        for (int n = 0; n < 100 && a.get(new Integer(1)) != null; n++)
            Thread.sleep(100);
        assertNull(a.get(new Integer(1)));
        // another producer's message on the topic, an object of no key's class: not read
        Connection conn = new ActiveMQConnectionFactory("vm://example?create=false").createConnection();
        try
        {
            Session session = conn.createSession(false, Session.AUTO_ACKNOWLEDGE);
            // Sends a serialized Note as text on the caches topic.
            session.createProducer((Topic) m_bm.getBean("cachesTopic")).send(
                session.createTextMessage(TextUtil.serialize(new Note())));
        }
        finally
        {
            conn.close();
        }
        // Waits up to 2 s; Note.read staying 0 shows the caches never deserialized it.
        for (int n = 0; n < 20 && Note.read == 0; n++)
            Thread.sleep(100);
        assertEquals(0, Note.read);
    }
}
