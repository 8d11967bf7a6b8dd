package com.garlavo.savanna.common.bean;

/**
 * A bean called by its container once its properties are set.
 */
public interface BeanInitializable
{
    /**
     * Called after the properties are set and before any init-method. A throw aborts creation of
     * the bean.
     */
    public void beanInitialize() throws Throwable;
}
