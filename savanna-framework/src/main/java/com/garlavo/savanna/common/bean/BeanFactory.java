package com.garlavo.savanna.common.bean;

/**
 * A bean that makes another: the container hands out its product instead of
 * the bean itself.
 */
public interface BeanFactory
{
    /**
     * SimpleBeanManager.getBean calls this on every lookup, not once, so products may differ per
     * call.
     */
    public Object getObject() throws Throwable;
}
