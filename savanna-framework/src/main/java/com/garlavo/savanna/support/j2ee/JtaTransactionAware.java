package com.garlavo.savanna.support.j2ee;

/**
 * A resource with a local transaction that takes part in JTA transactions
 * through a {@link JtaXaResource}.
 */
public interface JtaTransactionAware
{
    /**
     * Called by JtaXaResource.start with no flags. commit and rollback end what it began.
     */
    public void begin() throws Throwable;

    public void commit() throws Throwable;

    public void rollback() throws Throwable;
}
