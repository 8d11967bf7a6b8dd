/*
 * Flat, serializable view that joins a queued message or a history record with its stored content,
 * for results of the REST query service. Both constructors copy the same sixteen metadata fields
 * plus the header, JSON and XML content. Along the way key becomes msgKey, senderBeanName becomes
 * msgSenderBeanName and the four times become dates. The serialized object bytes are not carried
 * over. The XML has its CDATA markers removed on the way in.
 */
package com.garlavo.savanna.common.message;

import java.io.Serializable;
import java.util.Date;

/**
 * Merged Message & MessageContent for Rest Service.
 * 
 */
public class MessageInfo implements Serializable {

    private static final long serialVersionUID = -6704011974485947908L;

    /**
     * Numeric fields use wrapper types, so each can hold null.
     */
    private Integer msgId;
    private String instance;
    private String app;
    private Integer groupId;
    private String msgKey;
    private String msgFrom;
    private String msgTo;
    private String status;
    private String transportType;
    private Integer failAttempts;
    private String comments;
    /**
     * createDate, updateDate, lastSentDate and nextDeliveryDate are filled from the source's
     * createTime, updateTime, lastSentTime and nextDeliverTime respectively.
     */
    private Date createDate;
    private Date updateDate;
    private Date lastSentDate;
    private Date nextDeliveryDate;
    private String msgSenderBeanName;
    private String msgHeader;
    private String msgJson;
    private String msgXML;

    /**
     * Builds the view for a message still in the queue. msg, msgContent and msgContent's XML must
     * all be non-null, since each is dereferenced here.
     */
    public MessageInfo(Message msg, MessageContent msgContent) {
        this.setMsgId(msg.getId());
        this.setInstance(msg.getInstance());
        this.setApp(msg.getApp());
        this.setGroupId(msg.getGroupId());
        this.setMsgKey(msg.getKey());
        this.setMsgFrom(msg.getMsgFrom());
        this.setMsgTo(msg.getMsgTo());
        this.setStatus(msg.getStatus());
        this.setTransportType(msg.getTransportType());
        this.setFailAttempts(msg.getFailAttempts());
        this.setComments(msg.getComments());
        this.setCreateDate(msg.getCreateTime());
        this.setUpdateDate(msg.getUpdateTime());
        this.setLastSentDate(msg.getLastSentTime());
        this.setNextDeliveryDate(msg.getNextDeliverTime());
        this.setMsgSenderBeanName(msg.getSenderBeanName());
        this.setMsgHeader(msgContent.getMsgHeader());
        this.setMsgJson(msgContent.getMsgJson());
        // Both replaceAll arguments are regular expressions. The first escapes both "[" so it
        // matches the literal "<![CDATA["; a lone "]" is literal, so "]]>" needs no escaping. Only
        // the markers are removed, keeping their inner text: "<a><![CDATA[x<y]]></a>" becomes
        // "<a>x<y</a>". Any "]]>" elsewhere in the text is removed as well.
        this.setMsgXML(msgContent.getMsgXML().replaceAll("<!\\[CDATA\\[", "").replaceAll("]]>", ""));
    }

    /**
     * Same mapping for an archived record, so the live and history queries return one shape. Here
     * too msgHistory, msgContent and its XML must be non-null.
     */
    public MessageInfo(MessageHistory msgHistory, MessageContent msgContent) {
        this.setMsgId(msgHistory.getId());
        this.setInstance(msgHistory.getInstance());
        this.setApp(msgHistory.getApp());
        this.setGroupId(msgHistory.getGroupId());
        this.setMsgKey(msgHistory.getKey());
        this.setMsgFrom(msgHistory.getMsgFrom());
        this.setMsgTo(msgHistory.getMsgTo());
        this.setStatus(msgHistory.getStatus());
        this.setTransportType(msgHistory.getTransportType());
        this.setFailAttempts(msgHistory.getFailAttempts());
        this.setComments(msgHistory.getComments());
        this.setCreateDate(msgHistory.getCreateTime());
        this.setUpdateDate(msgHistory.getUpdateTime());
        this.setLastSentDate(msgHistory.getLastSentTime());
        this.setNextDeliveryDate(msgHistory.getNextDeliverTime());
        this.setMsgSenderBeanName(msgHistory.getSenderBeanName());
        this.setMsgHeader(msgContent.getMsgHeader());
        this.setMsgJson(msgContent.getMsgJson());
        // Same CDATA stripping as the message constructor; the two must be changed together to
        // keep results consistent.
        this.setMsgXML(msgContent.getMsgXML().replaceAll("<!\\[CDATA\\[", "").replaceAll("]]>", ""));
    }

    public Integer getMsgId() {
        return msgId;
    }

    public void setMsgId(Integer msgId) {
        this.msgId = msgId;
    }

    public String getInstance() {
        return instance;
    }

    public void setInstance(String instance) {
        this.instance = instance;
    }

    public String getApp() {
        return app;
    }

    public void setApp(String app) {
        this.app = app;
    }

    public Integer getGroupId() {
        return groupId;
    }

    public void setGroupId(Integer groupId) {
        this.groupId = groupId;
    }

    public String getMsgKey() {
        return msgKey;
    }

    public void setMsgKey(String msgKey) {
        this.msgKey = msgKey;
    }

    public String getMsgFrom() {
        return msgFrom;
    }

    public void setMsgFrom(String msgFrom) {
        this.msgFrom = msgFrom;
    }

    public String getMsgTo() {
        return msgTo;
    }

    public void setMsgTo(String msgTo) {
        this.msgTo = msgTo;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getTransportType() {
        return transportType;
    }

    public void setTransportType(String transportType) {
        this.transportType = transportType;
    }

    public Integer getFailAttempts() {
        return failAttempts;
    }

    public void setFailAttempts(Integer failAttempts) {
        this.failAttempts = failAttempts;
    }

    public String getComments() {
        return comments;
    }

    public void setComments(String comments) {
        this.comments = comments;
    }

    public Date getCreateDate() {
        return createDate;
    }

    public void setCreateDate(Date createDate) {
        this.createDate = createDate;
    }

    public Date getUpdateDate() {
        return updateDate;
    }

    public void setUpdateDate(Date updateDate) {
        this.updateDate = updateDate;
    }

    public Date getLastSentDate() {
        return lastSentDate;
    }

    public void setLastSentDate(Date lastSentDate) {
        this.lastSentDate = lastSentDate;
    }

    public Date getNextDeliveryDate() {
        return nextDeliveryDate;
    }

    public void setNextDeliveryDate(Date nextDeliveryDate) {
        this.nextDeliveryDate = nextDeliveryDate;
    }

    public String getMsgSenderBeanName() {
        return msgSenderBeanName;
    }

    public void setMsgSenderBeanName(String msgSenderBeanName) {
        this.msgSenderBeanName = msgSenderBeanName;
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
}
