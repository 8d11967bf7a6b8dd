/*
 * Maps the transaction manager's two-phase calls onto one begin/commit/rollback resource. Only a
 * fresh start opens the local transaction, and each failure of the resource reaches the manager as
 * a resource-manager error.
 */
package com.garlavo.savanna.support.j2ee;

import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

/**
 * An <code>XAResource</code> over the local transaction of a
 * {@link JtaTransactionAware} resource (e.g. a JDBC connection), so that the
 * transaction manager can enlist it: start begins the local transaction,
 * commit and rollback end it. Prepare always votes yes.
 */
public class JtaXaResource implements XAResource
{
    private JtaTransactionAware m_resource;
    private int m_timeout = 0;

    public JtaXaResource(JtaTransactionAware resource)
    {
        m_resource = resource;
    }

    public void start(Xid xid, int flags) throws XAException
    {
        // Only TMNOFLAGS begins; TMJOIN or TMRESUME continue the transaction already open, so
        // begin is not called twice.
        if (flags == TMNOFLAGS)
        {
            try
            {
                m_resource.begin();
            }
            catch (Throwable th)
            {
                throw error(th);
            }
        }
    }

    public void end(Xid xid, int flags) throws XAException
    {
    }

    public int prepare(Xid xid) throws XAException
    {
        // The local transaction is still open here, so any failure of the resource shows only
        // later, in commit.
        return XA_OK;
    }

    public void commit(Xid xid, boolean onePhase) throws XAException
    {
        try
        {
            m_resource.commit();
        }
        catch (Throwable th)
        {
            throw error(th);
        }
    }

    public void rollback(Xid xid) throws XAException
    {
        try
        {
            m_resource.rollback();
        }
        catch (Throwable th)
        {
            throw error(th);
        }
    }

    public void forget(Xid xid) throws XAException
    {
    }

    public Xid[] recover(int flag) throws XAException
    {
        // No branch is recorded, so the manager is never handed an in-doubt branch to finish.
        return new Xid[0];
    }

    public boolean isSameRM(XAResource xares) throws XAException
    {
        // Identity only: two wrappers over the same resource count as different managers, and each
        // gets its own start and commit.
        return xares == this;
    }

    public int getTransactionTimeout() throws XAException
    {
        return m_timeout;
    }

    public boolean setTransactionTimeout(int seconds) throws XAException
    {
        m_timeout = seconds;
        return true;
    }

    private XAException error(Throwable th)
    {
        // The cause is attached so that the resource's own exception stays visible behind the
        // generic error code.
        XAException ex = new XAException(XAException.XAER_RMERR);
        ex.initCause(th);
        return ex;
    }
}
