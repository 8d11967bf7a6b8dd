package com.garlavo.savanna.support.spring;

import com.garlavo.savanna.common.bean.BeanDisposable;
import com.garlavo.savanna.common.bean.BeanFactory;
import com.garlavo.savanna.common.bean.BeanInitializable;
import com.garlavo.savanna.common.bean.BeanManager;
import com.garlavo.savanna.common.bean.BeanManagerAware;
import com.garlavo.savanna.common.bean.BeanNameAware;
import com.garlavo.savanna.common.event.EventManager;
import com.garlavo.savanna.common.logger.Logger;

import java.util.EventListener;

import org.springframework.beans.BeansException;
import org.springframework.beans.FatalBeanException;
import org.springframework.beans.factory.config.DestructionAwareBeanPostProcessor;

/**
 * SpringBeanPostProcessor is a BeanPostProcessor used
 * to ensure that the lifecycle of Savanna beans behaves
 * as specified in the <tt>BeanInitializable</tt> and 
 * <tt>BeanDisposable</tt> interface contract.
 */
public class SpringBeanPostProcessor implements DestructionAwareBeanPostProcessor {
	/**
	 * The bean manager.
	 */
	private BeanManager m_beanManager;

	/**
	 * Constructor takes the bean manager as a parameter.
	 *
	 * @param beanManager The bean manager.
	 */
	public SpringBeanPostProcessor(BeanManager beanManager) {
		m_beanManager = beanManager;
	}

	/**
	 * Apply this BeanPostProcessor to the given new bean instance
	 * <i>before</i> any bean initialization callbacks (like
	 * InitializingBean's <code>afterPropertiesSet</code> or a
	 * custom init-method). The bean will already be populated
	 * with property values. The returned bean instance may be a
	 * wrapper around the original.
	 *
	 * @param bean The new bean instance.
	 * @param beanName The name of the bean.
	 * @return The instance to use, either the original or a wrapped one.
	 */
	public Object postProcessBeforeInitialization(Object bean, String beanName)
	  throws BeansException {
		// Name and manager are set before any init callback runs, so beanInitialize in
		// postProcessAfterInitialization can already use them.
		if (bean instanceof BeanNameAware) {
			((BeanNameAware) bean).setBeanName(beanName);
		}
		if (bean instanceof BeanManagerAware) {
			((BeanManagerAware) bean).setBeanManager(m_beanManager);
		}
		// Listeners are registered before initialization, so they may receive events before
		// beanInitialize has run; postProcessBeforeDestruction removes them again.
		if (bean instanceof EventListener) {
			EventManager.getInstance().addListener((EventListener) bean);
		}
	
		return bean;
	}

	/**
	 * Apply this BeanPostProcessor to the given new bean instance
	 * <i>after</i> any bean initialization callbacks (like
	 * InitializingBean's <code>afterPropertiesSet</code> or a
	 * custom init-method). The bean will already be populated
	 * with property values. The returned bean instance may be a
	 * wrapper around the original.
	 *
	 * @param bean The new bean instance.
	 * @param beanName The name of the bean.
	 * @return The instance to use, either the original or a wrapped one.
	 */
	public Object postProcessAfterInitialization(Object bean, String beanName)
	  throws BeansException {
		// handle initialization
		try {
			// This runs after Spring's own callbacks, so afterPropertiesSet and any init-method
			// have already completed.
			if (bean instanceof BeanInitializable) {
				((BeanInitializable) bean).beanInitialize();
			}
		} catch (Throwable th) {
			// Any Throwable, Errors included, is wrapped so Spring aborts creation of this bean.
			throw new FatalBeanException("Error initializing bean", th);
		}
	
		// handle factory
		if (bean instanceof com.garlavo.savanna.common.bean.BeanFactory) {
			try {
				// A Savanna BeanFactory is initialized first, then replaced by the object it
				// produces, so the container exposes the product rather than the factory.
				bean = ((BeanFactory) bean).getObject();
			} catch (Throwable th) {
				throw new FatalBeanException("Error creating bean", th);
			}
		}
	
		return bean;
	}
	
	/**
	 * Apply this BeanPostProcessor to the given new bean instance
	 * <i>before</i> any bean destroy callbacks (like
	 * DisposableBean's <code>destroy</code> or a
	 * custom destroy-method).
	 *
	 * @param bean The new bean instance.
	 * @param beanName The name of the bean.
	 */
	public void postProcessBeforeDestruction(Object bean, String beanName)
	  throws BeansException {
		try {
			if (bean instanceof BeanDisposable) {
				((BeanDisposable) bean).beanDispose();
			}
			// a disposed bean takes no more events
			if (bean instanceof EventListener) {
				EventManager.getInstance().removeListener((EventListener) bean);
			}
		} catch (Throwable th) {
			// Failures are only logged so the destruction of other beans goes on; if beanDispose
			// throws, the listener removal above is skipped.
			Logger.getInstance(getClass()).error(th);
		}
	}

}
