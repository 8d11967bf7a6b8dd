package com.garlavo.savanna.common.bean;

/**
 * The bean container: it creates the beans of its bean files and hands
 * them out by name.
 *
 * @see BeanManagerFactory
 */
public interface BeanManager
{
    /**
     * The bean of the given name; a bean made by a {@link BeanFactory} is
     * its product.
     */
    public Object getBean(String name);

    /**
     * In SimpleBeanManager, true only for top-level definitions that are not abstract.
     */
    public boolean isBeanDefined(String name);

    /**
     * Names of the top-level, non-abstract beans that have a class.
     */
    public String[] getBeanNames();

    /**
     * The names of the beans of the given type.
     */
    public String[] getBeanNames(Class clazz);

    /**
     * Reloads the bean files and creates the beans anew.
     */
    public void refresh();
}
