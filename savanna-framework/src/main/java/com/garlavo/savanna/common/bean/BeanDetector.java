package com.garlavo.savanna.common.bean;

/**
 * Finds the beans of a type in the container, for example every
 * <code>HibernateConfig</code> that modules add to the bean files:
 *
 * <pre>
 * &lt;property name="extConfigs"&gt;
 *   &lt;bean class="com.garlavo.savanna.common.bean.BeanDetector"&gt;
 *     &lt;property name="type" value="com.garlavo.savanna.support.hibernate.HibernateConfig"/&gt;
 *   &lt;/bean&gt;
 * &lt;/property&gt;
 * </pre>
 */
public class BeanDetector implements BeanManagerAware
{
    /**
     * Must be set before getBeans is called; neither field is checked for null.
     */
    private BeanManager m_beanManager;
    private Class m_type;

    public void setBeanManager(BeanManager beanManager)
    {
        m_beanManager = beanManager;
    }

    public void setType(Class type)
    {
        m_type = type;
    }

    /**
     * The beans of the type, in the order of their names in the container.
     */
    public Object[] getBeans()
    {
        String[] names = m_beanManager.getBeanNames(m_type);
        Object[] beans = new Object[names.length];
        for (int n = 0; n < names.length; n++)
        {
            beans[n] = m_beanManager.getBean(names[n]);
        }
        return beans;
    }

    /**
     * Creates or fetches every bean just to count them.
     */
    public boolean isEmpty()
    {
        return getBeans().length == 0;
    }
}
