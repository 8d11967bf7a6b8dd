package com.garlavo.savanna.common.bean;

/**
 * A bean that is handed the container that creates it.
 */
public interface BeanManagerAware
{
    /**
     * Called before the properties are set, so property setters may already use the container.
     */
    public void setBeanManager(BeanManager beanManager);
}
