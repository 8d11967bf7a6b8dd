package com.garlavo.savanna.common.message;

import java.util.Date;

/**
 * Rest Mehod for message.
 * 
 */
public interface MessageRestService {

    /**
     * Query current running messages.
     * 
     * @param instance
     *            the Msg Instance.
     * @param app
     *            the Msg Application.
     * @param groupId
     *            the Msg Group id.
     * @param msgFrom
     *            the Msg From.
     * @param msgTo
     *            the Msg Destination.
     * @param status
     *            the Msg Status
     * @param transportType
     *            the Msg TransportType
     * @param dateFrom
     *            the Msg create from date.
     * @param dateThru
     *            the Msg create thru date.
     * 
     * @return MessageInfo array.
     */
    public MessageInfo[] queryMessages(String instance, String app, Integer groupId, String msgFrom, String msgTo,
            String status, String transportType, Date dateFrom, Date dateThru);

    /**
     * Query message histories.
     * 
     * @param instance
     *            the Msg Instance.
     * @param app
     *            the Msg Application.
     * @param groupId
     *            the Msg Group id.
     * @param msgFrom
     *            the Msg From.
     * @param msgTo
     *            the Msg Destination.
     * @param status
     *            the Msg Status
     * @param transportType
     *            the Msg TransportType
     * @param dateFrom
     *            the Msg create from date.
     * @param dateThru
     *            the Msg create thru date.
     * 
     * @return MessageInfo array.
     */
    public MessageInfo[] queryMessageHistory(String instance, String app, Integer groupId, String msgFrom,
            String msgTo, String status, String transportType, Date dateFrom, Date dateThru);
}
