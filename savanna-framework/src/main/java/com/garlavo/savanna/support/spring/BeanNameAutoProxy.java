/*
 * Decides for each bean whether Spring's auto-proxy creator wraps it in a proxy, using the bean's
 * name. getAdvicesAndAdvisorsForBean rejects factory beans unless the flag allows them. It then
 * tests the name against each configured pattern through isMatch, and the first hit proxies the
 * bean.
 */
package com.garlavo.savanna.support.spring;

import com.garlavo.savanna.common.util.TextUtil;

import org.springframework.aop.TargetSource;
import org.springframework.aop.framework.autoproxy.AbstractAutoProxyCreator;
import org.springframework.beans.factory.FactoryBean;

/** An auto proxy that creates a proxy depending on the
 *  bean name. Proxies are created only when the bean name is matched.
 */
public class BeanNameAutoProxy extends AbstractAutoProxyCreator {
    static final long serialVersionUID = 3646050409626009246L;

    /**
     * Default false, so beans implementing FactoryBean are never proxied unless this is switched
     * on.
     */
    private boolean m_autoProxyFactoryBean = false;

    private String[] m_beanNames;

    public boolean isAutoProxyFactoryBean() {
        return m_autoProxyFactoryBean;
    }
    public void setAutoProxyFactoryBean(boolean b) {
        m_autoProxyFactoryBean = b;
    }

    public void setBeanNames(String[] str) {
        m_beanNames = str;
    }

    /**
     * Passes the pattern first and the bean name second to TextUtil.matches.
     */
    protected boolean isMatch(String beanName, String mapped) {
        return TextUtil.matches(mapped, beanName);
    }

    protected Object[] getAdvicesAndAdvisorsForBean(Class beanClass,
                                                    String beanName,
                                                    TargetSource targetSource) {
        if (!isAutoProxyFactoryBean() && FactoryBean.class.isAssignableFrom(beanClass)) {
            return DO_NOT_PROXY;
        }

        // With no names set, or an empty array, every bean falls through to DO_NOT_PROXY.
        if (m_beanNames != null) {
            for (int i=0; i<m_beanNames.length; i++) {
                if (isMatch(beanName, m_beanNames[i])) {
                    // Proxies with only the interceptors configured on this creator itself, adding
                    // none per bean.
                    return PROXY_WITHOUT_ADDITIONAL_INTERCEPTORS;
                }
            }
        }
        return DO_NOT_PROXY;
    }

}
