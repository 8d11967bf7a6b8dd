package com.garlavo.savanna.common.util;

import com.garlavo.savanna.common.bean.BeanManager;
import com.garlavo.savanna.common.bean.BeanManagerFactory;
import com.garlavo.savanna.common.logger.Logger;

import javax.transaction.Status;
import javax.transaction.UserTransaction;

/**
 * Demarcates JTA transactions through the configured
 * <code>UserTransaction</code> (the first bean of that type in the bean
 * container):
 * <pre>
 * boolean txn = TransactionUtil.begin();
 * try {
 *     ...
 *     txn = TransactionUtil.commit(txn);
 * } finally {
 *     TransactionUtil.rollback(txn);
 * }
 * </pre>
 */
public class TransactionUtil
{
    /**
     * Not to be instantiated; every method is static.
     */
    private TransactionUtil()
    {
    }

    public static UserTransaction getUserTransaction()
    {
        // Without a bean manager or a UserTransaction bean this throws IllegalStateException; with
        // several such beans the first name wins.
        BeanManager bm = BeanManagerFactory.getBeanManager();
        String[] names = bm == null ? new String[0] : bm.getBeanNames(UserTransaction.class);
        if (names.length == 0)
            throw new IllegalStateException("No UserTransaction configured!");
        return (UserTransaction) bm.getBean(names[0]);
    }

    /**
     * Begins a transaction unless one is already running.
     * @return whether a transaction was begun (and is to be ended by the caller)
     */
    public static boolean begin()
    {
        UserTransaction utx = getUserTransaction();
        try
        {
            // Any status other than no transaction counts as running, including one marked for
            // rollback. The caller then joins it and gets false, so only the outermost begin ends
            // the transaction.
            if (utx.getStatus() != Status.STATUS_NO_TRANSACTION)
                return false;
            utx.begin();
            return true;
        }
        catch (Exception ex)
        {
            throw new NestedRuntimeException(ex);
        }
    }

    /**
     * Commits the transaction if <code>txn</code> (that is, if it was begun
     * by the caller).
     * @return <code>false</code>: no transaction is left to roll back
     */
    public static boolean commit(boolean txn)
    {
        if (!txn)
            return false;
        try
        {
            getUserTransaction().commit();
            // Returning false turns the rollback in the finally block into a no-op. If commit
            // throws, txn stays true and rollback runs.
            return false;
        }
        catch (Exception ex)
        {
            throw new NestedRuntimeException(ex);
        }
    }

    /**
     * Rolls back the transaction if <code>txn</code> and it is still there;
     * errors are logged (it is called in <code>finally</code> blocks).
     */
    public static void rollback(boolean txn)
    {
        if (!txn)
            return;
        UserTransaction utx = getUserTransaction();
        try
        {
            // A failed commit may already have ended the transaction, hence the status check.
            if (utx.getStatus() != Status.STATUS_NO_TRANSACTION)
                utx.rollback();
        }
        catch (Exception ex)
        {
            // Logged, not thrown, so an exception from the try block is not replaced.
            Logger.getInstance(TransactionUtil.class).error(ex);
        }
    }
}
