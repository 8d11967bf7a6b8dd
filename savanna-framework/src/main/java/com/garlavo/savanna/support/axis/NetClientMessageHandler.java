package com.garlavo.savanna.support.axis;

import com.garlavo.savanna.common.logger.Logger;

import javax.servlet.http.HttpServletRequest;

import org.apache.axis.AxisFault;
import org.apache.axis.MessageContext;
import org.apache.axis.handlers.BasicHandler;
import org.apache.axis.transport.http.HTTPConstants;

/**
 * Request handler ("VBNet_handler") in front of every savanna SOAP service.
 * It logs the requests of .NET clients (user agent "MS Web Services Client
 * Protocol") and passes every message on unchanged.
 */
public class NetClientMessageHandler extends BasicHandler {
    private static Logger m_log = Logger.getInstance(NetClientMessageHandler.class);

    public void invoke(MessageContext msgContext) throws AxisFault {
        // The request is only present under the HTTP servlet transport; without it nothing is
        // logged.
        HttpServletRequest req = (HttpServletRequest) msgContext.getProperty(HTTPConstants.MC_HTTP_SERVLETREQUEST);
        String agent = req == null ? null : req.getHeader("User-Agent");
        // The message is never changed, so this handler can be removed from the chain without
        // changing any response.
        if (agent != null && agent.indexOf("MS Web Services Client Protocol") >= 0 && m_log.isDebugEnabled()) {
            m_log.debug(".NET client " + agent + " calls " + msgContext.getTargetService());
        }
    }
}
