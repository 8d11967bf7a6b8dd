/*
 * Base class for schedulers that holds the message keys for scheduler errors and resolves them,
 * with arguments, through TextUtil.
 */
package com.garlavo.savanna.scheduler;

import com.garlavo.savanna.common.util.TextUtil;

public abstract class AbstractScheduler implements Scheduler {
  /**
   * The one bundle used by every getMessage lookup.
   */
  private static String RESOURCE_BUNDLE = "messages.savanna.scheduler";

  public static final String ERROR_START = "scheduler.error.start";

  public static final String ERROR_JOB_ADD = "scheduler.error.job.add";

  public static final String ERROR_JOB_REMOVE = "scheduler.error.job.remove";

  public static final String ERROR_JOB_LIST = "scheduler.error.job.list";

  protected String getMessage(String key, Object[] args) {
    return TextUtil.lookup(RESOURCE_BUNDLE, key, args);
  }
}
