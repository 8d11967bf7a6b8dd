/*
 * Holds one message's payload in several stored forms: the header map as XML, and the message as
 * JSON, as XML and as Java-serialized bytes. The argument constructor builds all of these up
 * front. getMessageObject rebuilds the original object from the bytes, so the payload must be
 * Serializable.
 */
package com.garlavo.savanna.common.message;

import com.garlavo.savanna.common.util.NestedRuntimeException;
import com.garlavo.savanna.common.util.XmlUtil;
import com.garlavo.savanna.support.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Map;

/**
 * Message content.
 * 
 */
public class MessageContent implements Serializable {
    private static final long serialVersionUID = 3777144356927806615L;

    private int msgId;
    private String msgHeader;
    private String msgJson;
    private String msgXML;
    private byte[] msgObject;

    public MessageContent() {
    }

    /**
     * Constructor.
     * 
     * @param msgId
     *            the message id.
     * @param header
     *            MessageHeader.
     * @param message
     *            the message.
     */
    public MessageContent(int msgId, Map header, Object message) {
        setMsgId(msgId);
        try {
            // A null header leaves msgHeader null. HttpMessageProducer parses this string as an
            // XML document when sending.
            if (header != null) {
                setMsgHeader(XmlUtil.toXml(header, null));
            }
            setMsgJson(new JSONObject(message).toString());
            setMsgXML(XmlUtil.toXml(message, null));
            // Serialization failures are wrapped here and then reach the outer catch, which hands
            // them to NestedRuntimeException.valueOf.
            try {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                ObjectOutputStream oos = new ObjectOutputStream(baos);
                // Any object in the payload graph that is not Serializable makes writeObject
                // throw, so the content cannot be built.
                oos.writeObject(message);
                setMsgObject(baos.toByteArray());
            } catch (Exception e) {
                throw new NestedRuntimeException(e);
            }
        } catch (Exception e) {
            throw NestedRuntimeException.valueOf(e);
        }
    }

    public int getMsgId() {
        return msgId;
    }

    public void setMsgId(int msgId) {
        this.msgId = msgId;
    }

    public String getMsgHeader() {
        return msgHeader;
    }

    public void setMsgHeader(String msgHeader) {
        this.msgHeader = msgHeader;
    }

    public String getMsgJson() {
        return msgJson;
    }

    public void setMsgJson(String msgJson) {
        this.msgJson = msgJson;
    }

    public String getMsgXML() {
        return msgXML;
    }

    public void setMsgXML(String msgXML) {
        this.msgXML = msgXML;
    }

    public byte[] getMsgObject() {
        return msgObject;
    }

    public void setMsgObject(byte[] msgObject) {
        this.msgObject = msgObject;
    }

    /**
     * Get the message object.
     */
    public Object getMessageObject() {
        // Each call deserializes afresh from msgObject. A null msgObject makes the stream
        // constructor throw, and an empty one fails on reading the stream header; both are wrapped
        // in NestedRuntimeException.
        Object o = null;
        try {
            ByteArrayInputStream in = new ByteArrayInputStream(getMsgObject());
            ObjectInputStream ois = new ObjectInputStream(in);
            o = ois.readObject();
        } catch (Exception e) {
            throw new NestedRuntimeException(e);
        }
        return o;
    }
}
