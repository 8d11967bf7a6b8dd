/*
 * Hooks servlet session lifecycle events so SessionUtil's registry follows the container. Each new
 * session is wrapped in a WebSession and added, and each destroyed one is removed. When the
 * servlet context holds a positive Integer under "waitingRoom", a new session first gets copies of
 * the waiting-room init parameters as session attributes.
 */
package com.garlavo.savanna.support.web;

import com.garlavo.savanna.common.logger.Logger;
import com.garlavo.savanna.common.session.SessionUtil;

import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

public class WebSessionListener implements HttpSessionListener
{
    public void sessionCreated(HttpSessionEvent evt)
    {
        Logger logger = Logger.getInstance(WebSessionListener.class);
        HttpSession session = evt.getSession();
        // Any other value skips the waiting-room setup, including a missing attribute, a
        // non-Integer, zero or a negative number; each blank or whitespace-only init parameter is
        // skipped on its own.
        Object waitingRoom = session.getServletContext().getAttribute("waitingRoom");
        if (waitingRoom != null && waitingRoom instanceof Integer
                && (Integer) waitingRoom > 0)
        {
            if (logger.isDebugEnabled())
            {
                logger.debug("New session and find the waitting room redirect flag");
            }
            String completeURL = session.getServletContext().getInitParameter("waitRmRedirectURL");
            if (completeURL != null && !"".equals(completeURL.trim()))
            {
                // The room number is added as parameter i, joined with & when the URL already has
                // a query; e.g. with waitingRoom 3, "/wait" becomes "/wait?i=3" and "/wait?a=1"
                // becomes "/wait?a=1&i=3".
                if(completeURL.indexOf("?")!=-1){
                    completeURL=completeURL+"&i="+waitingRoom.toString();	
                }else{
                    completeURL=completeURL+"?i="+waitingRoom.toString();
                }
                session.setAttribute("waitRmRedirectURL", completeURL);
            }

            completeURL = session.getServletContext().getInitParameter("waitRmForwardURL");
            if (completeURL != null && !"".equals(completeURL.trim()))
            {
                session.setAttribute("waitRmForwardURL", completeURL);
            }
            completeURL = session.getServletContext().getInitParameter("waitRmNotProcessServlet");
            if (completeURL != null && !"".equals(completeURL.trim()))
            {
                session.setAttribute("waitRmNotProcessServlet", completeURL);
            }
        }
        SessionUtil.addSession(new WebSession(session));
    }

    public void sessionDestroyed(HttpSessionEvent evt) {
        // This builds a new wrapper around the container's session rather than reusing the one
        // added in sessionCreated.
        SessionUtil.removeSession(new WebSession(evt.getSession()));
    }
}
