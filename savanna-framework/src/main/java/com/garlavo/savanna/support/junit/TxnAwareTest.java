/*
 * Each test runs inside a transaction begun in setUp. By default tearDown rolls it back. If
 * commitAfterRun returns true, tearDown commits instead, and when the commit throws a
 * RuntimeException it rolls back and rethrows.
 */
package com.garlavo.savanna.support.junit;

import com.garlavo.savanna.common.util.TransactionUtil;

import junit.framework.TestCase;

/**
 * Base class for unit tests run in a transaction; the transaction
 * is rolled back in 'tearDown' unless commitAfterRun() returns true.
 *
 */
public abstract class TxnAwareTest extends TestCase {

    /**
     * Value returned by TransactionUtil.begin, passed back to commit or rollback.
     */
    protected boolean txn;
    
    public TxnAwareTest() {
    }

    protected void setUp() throws Exception {
        super.setUp();
        txn = TransactionUtil.begin();
    }

    protected void tearDown() throws Exception {
        if(!commitAfterRun()) {
            TransactionUtil.rollback(txn);
            return;
        }

        try {
            txn = TransactionUtil.commit(txn);
        } catch(RuntimeException ex) {
            TransactionUtil.rollback(txn);
            throw ex;
        }

        super.tearDown();
    }

    protected boolean commitAfterRun() {
        return false;
    }

    /**
     * Ends the current transaction with a literal true instead of txn and begins a new one,
     * without storing begin's result.
     */
    protected void refreshTxn(boolean commitPreviousTxn) {
        if(commitPreviousTxn)
            TransactionUtil.commit(true);
        else
            TransactionUtil.rollback(true);
        TransactionUtil.begin();
    }
}
