/*
 * Supplies Hibernate's current session for JTA-bound callers. currentSession first checks that the
 * factory has a transaction manager with an in-progress transaction, then buildOrObtainSession
 * returns this thread's session for the factory, opening one on first use. Sessions live in a
 * static per-thread map shared by every instance and keyed by factory. Nothing here closes them
 * when the transaction ends; they stay until a close event reaches onHibernateSessionEvent, which
 * the constructor subscribes to.
 */
package com.garlavo.savanna.support.hibernate;

import com.garlavo.savanna.common.event.EventManager;
import com.garlavo.savanna.common.logger.Logger;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.transaction.Transaction;
import javax.transaction.TransactionManager;

import org.hibernate.ConnectionReleaseMode;
import org.hibernate.HibernateException;
import org.hibernate.classic.Session;
import org.hibernate.context.CurrentSessionContext;
import org.hibernate.engine.SessionFactoryImplementor;
import org.hibernate.util.JTAHelper;

public class GarlavoJTASessionContext implements CurrentSessionContext, HibernateSessionEventListener
{
    private static final long serialVersionUID = 1416054005238930007L;
    protected final SessionFactoryImplementor factory;
    /**
     * Per thread, a Map from factory to its open Session; null until the first
     * buildOrObtainSession on the thread and reset to null by a close event.
     */
    private static ThreadLocal currentSession = new ThreadLocal();
    private static final Logger log = Logger.getInstance(GarlavoJTASessionContext.class);

    public GarlavoJTASessionContext(SessionFactoryImplementor factory)
    {
        this.factory = factory;
        // Registers during construction so close events published through EventManager reach this
        // context; each instance registers on its own.
        EventManager.getInstance().addListener(this);
    }

    public Session currentSession()
        throws HibernateException
    {
        TransactionManager transactionManager = factory.getTransactionManager();
        if (transactionManager == null)
            throw new HibernateException("No TransactionManagerLookup specified");
        Transaction txn = null;
        try
        {
            txn = transactionManager.getTransaction();
            if (txn == null)
                throw new HibernateException("Unable to locate current JTA transaction");
            // A transaction whose status JTAHelper does not count as in progress fails here,
            // before any session is opened.
            if (!JTAHelper.isInProgress(txn.getStatus()))
                throw new HibernateException("Current transaction is not in progress");
        }
        catch (HibernateException e)
        {
            // Rethrown unchanged so the checks above keep their own messages instead of being
            // wrapped by the Throwable handler below.
            throw e;
        }
        catch (Throwable t)
        {
            throw new HibernateException("Problem locating/validating JTA transaction", t);
        }
        return buildOrObtainSession();
    }
    
    /**
     * Receive hibernate session events, close all sessions
     * if receive all sessions close event
     *
     */
    public void onHibernateSessionEvent(HibernateSessionEvent sessionEvt)
    {
        log.debug("Receive hibernate session event in JTASessionContext");
        if (sessionEvt.isClose())
        {
            log.debug("Receive hibernate session close event, begin close all hibernate sessions");
            Map currentSessionMap = (Map)currentSession.get();
            if (currentSessionMap != null)
            {
                synchronized (currentSessionMap)
                {
                    Iterator iter = currentSessionMap.entrySet().iterator();
                    while (iter.hasNext())
                    {
                        Map.Entry entry = (Map.Entry)iter.next();
                        Session curSession = (Session)currentSessionMap.get(entry.getKey());
                        if (curSession.isOpen())
                            curSession.close();
                    }

                    currentSessionMap.clear();
                    // Clearing the ThreadLocal makes the next buildOrObtainSession on this thread
                    // start a fresh map, so later calls open new sessions.
                    currentSession.set(null);
                }
            }
            log.debug("Close all hibernate sessions");
        }
    }

    protected Session buildOrObtainSession()
    {
        Map currentSessionMap = (Map)currentSession.get();
        if (currentSessionMap == null)
        {
            currentSessionMap = new HashMap();
            currentSession.set(currentSessionMap);
        }
        synchronized (currentSessionMap)
        {
            if (currentSessionMap.containsKey(factory))
            {
                log.debug("Return existing hibernate session for current thread(factory:" + factory + ")");
                return (Session)currentSessionMap.get(factory);
            }
            log.debug("Return new created hibernate session for current thread(factory:" + factory + ")");
            // Auto flush, auto close and connection release come from the three hooks below, so a
            // subclass can change them without touching this method.
            Session curSession = factory.openSession(null, isAutoFlushEnabled(), isAutoCloseEnabled(), getConnectionReleaseMode());
            currentSessionMap.put(factory, curSession);
            return curSession;
        }
    }

    protected boolean isAutoCloseEnabled()
    {
        return false;
    }

    protected boolean isAutoFlushEnabled()
    {
        return true;
    }

    protected ConnectionReleaseMode getConnectionReleaseMode()
    {
        return ConnectionReleaseMode.AFTER_STATEMENT;
    }
}
