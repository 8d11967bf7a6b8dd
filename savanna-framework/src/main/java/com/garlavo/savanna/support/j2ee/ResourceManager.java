package com.garlavo.savanna.support.j2ee;

import com.garlavo.savanna.common.bean.BeanDisposable;
import com.garlavo.savanna.common.logger.Logger;
import com.garlavo.savanna.common.util.NestedRuntimeException;

import java.util.ArrayList;
import java.util.List;

import javax.transaction.Synchronization;
import javax.transaction.Transaction;
import javax.transaction.TransactionManager;

/**
 * Disposes resources (e.g. persistence managers) at the end of the JTA
 * transaction in which they were handed out. A resource added outside a
 * transaction is left to its user.
 */
public class ResourceManager implements Synchronization
{
    private Logger m_log = Logger.getInstance(ResourceManager.class);
    private TransactionManager m_tm;
    /**
     * One list per thread, holding the resources of the transaction that thread is in.
     */
    private ThreadLocal m_resources = new ThreadLocal();

    public void setTransactionManager(TransactionManager tm)
    {
        m_tm = tm;
    }

    /**
     * Registers a resource to be disposed when the current transaction ends.
     */
    public void addResource(BeanDisposable resource)
    {
        List list = (List) m_resources.get();
        try
        {
            // Only the first resource of a transaction registers this as its synchronization.
            // Later resources go into the same list.
            if (list == null)
            {
                Transaction txn = m_tm.getTransaction();
                if (txn == null)
                {
                    m_log.debug("No transaction, not managed: " + resource);
                    return;
                }
                txn.registerSynchronization(this);
                m_resources.set(list = new ArrayList());
            }
        }
        catch (Exception ex)
        {
            // A failure to look up or join the transaction reaches the caller unchecked, and the
            // resource is not added.
            throw new NestedRuntimeException(ex);
        }
        list.add(resource);
    }

    public void beforeCompletion()
    {
    }

    /**
     * Disposes the resources of the thread's transaction.
     */
    public void afterCompletion(int status)
    {
        List list = (List) m_resources.get();
        // The list is unbound before disposing, so the thread's next transaction starts a new list
        // even if a dispose fails.
        m_resources.set(null);
        for (int n = 0; list != null && n < list.size(); n++)
        {
            try
            {
                ((BeanDisposable) list.get(n)).beanDispose();
            }
            catch (Throwable th)
            {
                // A failing dispose is logged and the rest are still disposed.
                m_log.error(th);
            }
        }
    }
}
