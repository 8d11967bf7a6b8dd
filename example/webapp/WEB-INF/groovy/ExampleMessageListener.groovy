import com.garlavo.savanna.common.logger.Logger
import com.garlavo.savanna.common.message.MessageListener
import com.garlavo.savanna.support.jms.JMSEvent
import com.garlavo.savanna.support.jms.JMSEventListener

import javax.jms.MapMessage
import javax.jms.TextMessage

/**
 * The example application's listener (see the messaging beans of beans.xml): it logs the messages its JMS
 * consumer receives and the outcome of the asynchronous JMS sends.
 */
class ExampleMessageListener implements MessageListener, JMSEventListener {
    private static final Logger log = Logger.getInstance(ExampleMessageListener)

    void onMessage(Object incomingMessage) {
        def body = incomingMessage
        if (incomingMessage instanceof TextMessage) {
            body = incomingMessage.text
        } else if (incomingMessage instanceof MapMessage) {
            body = incomingMessage.mapNames.toList().collectEntries { [it, incomingMessage.getObject(it)] }
        }
        log.info("Message received from " + incomingMessage.JMSDestination + " (messageType "
                + incomingMessage.getStringProperty("messageType") + "): " + body)
    }

    void onJMSEvent(JMSEvent event) {
        log.info("JMS message " + event.msgId + (event.status == 1 ? " sent" : " not sent: " + event.source.comments))
    }
}
