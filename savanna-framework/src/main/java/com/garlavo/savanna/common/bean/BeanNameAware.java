package com.garlavo.savanna.common.bean;

/**
 * A bean that is handed its name in the container.
 */
public interface BeanNameAware
{
    /**
     * Receives the definition's id: its id, else its name, else a generated UUID.
     */
    public void setBeanName(String name);
}
