/*
 * Holds the same fields as Message so that a sent message can be kept as a history row under its
 * own id. MessagePersister.updateMessage creates it through Message.toHistory when the status is
 * SUCCESS. When no current message has the id, BasicMessageService.replay turns it back into a
 * message with toNewMsg and copies the content to go with it.
 */
package com.garlavo.savanna.common.message;

import java.io.Serializable;
import java.util.Date;

/**
 * The archived copy of a sent {@link Message} (table MESSAGE_HISTORY), under
 * the message's id; it can be sent again as a new message (see
 * {@link MessageService#replay(int)}).
 * 
 */
public abstract class MessageHistory implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Shares the id of the message it archives, which is also the content's msgId; replay reads
     * the content by this id before copying it into the new message.
     */
    private int id;
    /**
     * getMessageHistories passes filters named instance, app, groupId, msgFrom, msgTo, status and
     * transportType, with "*" or -1 for any filter not given.
     */
    private String instance;
    private String app;
    private Integer groupId;
    private String key;
    private String msgFrom;
    private String msgTo;
    /**
     * MessagePersister.updateMessage makes a history only from a message whose status is SUCCESS.
     */
    private String status;
    private String transportType;
    private int failAttempts;
    private String comments;
    private Date createTime;
    private Date updateTime;
    private Date lastSentTime;
    private Date nextDeliverTime;
    private String senderBeanName;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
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

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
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

    public int getFailAttempts() {
        return failAttempts;
    }

    public void setFailAttempts(int failAttempts) {
        this.failAttempts = failAttempts;
    }

    public String getComments() {
        return comments;
    }

    public void setComments(String comments) {
        this.comments = comments;
    }

    public Date getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }

    public Date getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(Date updateTime) {
        this.updateTime = updateTime;
    }

    public Date getLastSentTime() {
        return lastSentTime;
    }

    public void setLastSentTime(Date lastSentTime) {
        this.lastSentTime = lastSentTime;
    }

    public Date getNextDeliverTime() {
        return nextDeliverTime;
    }

    public void setNextDeliverTime(Date nextDeliverTime) {
        this.nextDeliverTime = nextDeliverTime;
    }

    public String getSenderBeanName() {
        return senderBeanName;
    }

    public void setSenderBeanName(String senderBeanName) {
        this.senderBeanName = senderBeanName;
    }

    /**
     * A new message to send again, of this transport.
     */
    public abstract Message toNewMsg();

}
