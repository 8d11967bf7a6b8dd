package com.garlavo.savanna.scheduler;

import com.garlavo.savanna.common.bean.BeanInitializable;

/**
 * A job configured as a bean that adds itself to its scheduler once its
 * properties are set; it runs by its repeat expression.
 * <pre>
 * &lt;bean class="com.garlavo.savanna.common.search.SearchOptimizeJob">
 *   &lt;property name="scheduler" ref="scheduler"/>
 *   &lt;property name="repeatExpr" value="0 0 3/24"/>
 *   ...
 * &lt;/bean>
 * </pre>
 */
public abstract class AutoSchedulableJob extends Job implements BeanInitializable {

  private transient Scheduler m_scheduler;

  public void setScheduler(Scheduler scheduler) {
    m_scheduler = scheduler;
  }

  /**
   * Runs once the bean's properties are set, so setScheduler must already have been called by
   * then.
   */
  public void beanInitialize() {
    m_scheduler.addJob(this);
  }
}
