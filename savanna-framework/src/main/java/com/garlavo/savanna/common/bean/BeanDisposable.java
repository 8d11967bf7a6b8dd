package com.garlavo.savanna.common.bean;

/**
 * A bean called by its container when the container closes.
 */
public interface BeanDisposable
{
    /**
     * Throws Throwable so an implementation need not wrap checked exceptions.
     */
    public void beanDispose() throws Throwable;
}
