package com.garlavo.savanna.common.message;

import com.garlavo.savanna.common.util.Clock;
import com.garlavo.savanna.common.util.UrlUtil;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The HttpMessage means the msg is delivered by HTTP protocol.
 * 
 */
public class HttpMsg extends Msg {

    private static final long serialVersionUID = -8146053988306239210L;

    /**
     * Starts empty so getMsgHeader is not null. The constructors skip a null map so this empty one
     * is kept.
     */
    private Map msgHeader = new HashMap();

    private String contentType;

    /**
     * Constructor.
     * 
     * @param msgHeader
     *            Http Header Info.
     * @param contentType
     *            the ctonentType
     * @param message
     *            the message.
     * @param msgTo
     *            the destination.
     * @param key
     *            the unique key.
     * @param groupId
     *            the group id.
     */
    public HttpMsg(Map msgHeader, String contentType, String message, String msgTo, String key, Integer groupId) {
        // The payload is stored as given. contentType may be null.
        super(msgTo, key, message, groupId);
        if (msgHeader != null)
            this.setMsgHeader(msgHeader);
        this.setContentType(contentType);
    }

    /**
     * Constructor.
     * 
     * @param msgHeader
     *            Http Header Info.
     * @param message
     *            the message payload.
     * @param msgTo
     *            the destination.
     * @param key
     *            the unique key.
     * @param groupId
     *            the group id.
     */
    public HttpMsg(Map msgHeader, Map message, String msgTo, String key, Integer groupId) {
        // The payload starts null and stays null when the form map is null or empty.
        super(msgTo, key, null, groupId);
        if (msgHeader != null)
            this.setMsgHeader(msgHeader);
        this.setContentType(HTTP_CONTENTTYPE_X_WWW_FORM_URLENCODED);
        if (message != null && message.size() > 0) {
            StringBuilder msgBuilder = new StringBuilder();
            // The pairs follow the map's iteration order. Values are URL-encoded and keys are not,
            // so {a=x, b=y} gives "a=" + encode(x) + "&b=" + encode(y).
            for (Iterator keyItr = message.keySet().iterator(); keyItr.hasNext();) {
                String k = String.valueOf(keyItr.next());
                msgBuilder.append(k);
                msgBuilder.append("=");
                msgBuilder.append(UrlUtil.encode(String.valueOf(message.get(k))));
                // The separator goes only between pairs and never trails.
                if (keyItr.hasNext())
                    msgBuilder.append("&");
            }
            this.setMessage(msgBuilder.toString());
        }
    }

    public Map getMsgHeader() {
        return msgHeader;
    }

    public void setMsgHeader(Map msgHeader) {
        this.msgHeader = msgHeader;
    }

    public String getContentType() {
        return contentType;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    @Override
    public Message toMessage(String instance, String app, String msgFrom, String status, String senderBeanName) {
        // Only addressing and delivery state are set here. The header, content type and payload go
        // into MessageContent separately.
        HttpMessage msg = new HttpMessage();
        msg.setInstance(instance);
        msg.setApp(app);
        msg.setGroupId(this.getGroupId());
        msg.setKey(this.getKey());
        msg.setMsgFrom(msgFrom);
        msg.setMsgTo(this.getDestination());
        msg.setStatus(status);
        msg.setTransportType(TRANSPORT_HTTP_POST);
        // A new message has no failed attempts. Its create, update and next-deliver times are one
        // instant, so it is due at once.
        msg.setFailAttempts(0);
        Date now = Clock.now();
        msg.setCreateTime(now);
        msg.setUpdateTime(now);
        msg.setNextDeliverTime(now);
        msg.setSenderBeanName(senderBeanName);
        return msg;
    }

}
