/*
 * Runtime exception thrown when a job fails. It carries a message key, plus the job's qualified
 * name and the cause's text as message arguments.
 */
package com.garlavo.savanna.scheduler;

import com.garlavo.savanna.common.util.NestedRuntimeException;

public class JobException extends NestedRuntimeException {
 
  static final long serialVersionUID = -9094348609968800135L;

  /**
   * @param job the job that failed
   * @param cause the source exception
   */
  public JobException(Job job, Throwable cause) {
    super("scheduler.error.job.exec", getArgs(job, cause), cause);
  }

  private static Object[] getArgs(Job job, Throwable cause) {
    String name = job.getName();
    String group = job.getGroup();
    // A job in group DEFAULT named backup yields "DEFAULT/backup"; a null or empty group leaves
    // the bare name.
    if (group != null && group.length() > 0) {
      name = group + "/" + name;
    }
    return new Object[] {name, cause.toString()};
  }
}
