/*
 * A no-op scheduler that always reports itself disabled. Start, stop and removeJob do nothing,
 * getJobs returns an empty array, and addJob throws IllegalStateException with a localized
 * message.
 */
package com.garlavo.savanna.scheduler;

public class DummyScheduler extends AbstractScheduler {

  public void start() {
  }

  public void stop() {
  }

  public int getStatus() {
    return STATUS_DISABLED;
  }

  public void addJob(Job job) {
    throwDisabledException();
  }

  public void removeJob(String groupName, String jobName) {
  }

  public Job[] getJobs(String groupName, String jobName) {
    return new Job[0]; 
  }

  private void throwDisabledException() {
    String e = getMessage("scheduler.error.not.enabled", null);
    throw new IllegalStateException(e);
  }
}
