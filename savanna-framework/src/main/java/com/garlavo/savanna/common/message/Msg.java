package com.garlavo.savanna.common.message;

import java.io.Serializable;

/**
 * A request to send a message: the payload, where it goes, its unique key and
 * group. {@link MessageService#sendMessage(Msg)} keeps it as a {@link Message}
 * (see {@link #toMessage}) with its content and hands it to the producer of its
 * transport.
 * 
 */
public abstract class Msg implements Serializable {

    private static final long serialVersionUID = 1L;

    public static final String TRANSPORT_HTTP_POST = "HTTP_POST";

    public static final String TRANSPORT_JMS = "JMS";

    public static final String HTTP_CONTENTTYPE_X_WWW_FORM_URLENCODED = "application/x-www-form-urlencoded";

    /**
     * Becomes the stored message's msgTo, i.e. the URL for HTTP.
     */
    private String destination;

    private String key;

    /**
     * For an HttpMsg built from a form map, this is replaced by the encoded form string.
     */
    private Serializable message;

    private Integer groupId;

    /**
     * Constructor.
     * 
     * @param destination
     *            where the message goes.
     * @param key
     *            the unique key.
     * @param message
     *            the payload: a String or another Serializable.
     * @param groupId
     *            the group id.
     */
    public Msg(String destination, String key, Serializable message, Integer groupId) {
        this.destination = destination;
        this.key = key;
        this.message = message;
        this.groupId = groupId;
    }

    public String getDestination() {
        return destination;
    }

    public String getKey() {
        return key;
    }

    public Serializable getMessage() {
        return message;
    }

    /**
     * Only a String can be set here. Any other Serializable payload must come through the
     * constructor.
     */
    public void setMessage(String message) {
        this.message = message;
    }

    public Integer getGroupId() {
        return groupId;
    }

    /**
     * The message to keep, of this transport.
     * 
     * @param instance
     *            the sending instance.
     * @param app
     *            the sending application.
     * @param msgFrom
     *            the sender.
     * @param status
     *            the status, {@link Message#STATUS_CREATE}.
     * @param senderBeanName
     *            the producer bean that sends it, unless the transport names its own.
     */
    public abstract Message toMessage(String instance, String app, String msgFrom, String status, String senderBeanName);

}
