package com.garlavo.savanna.scheduler;

public interface Scheduler {

  /**
   * Status codes shared by schedulers and jobs; each new Job starts as STATUS_ACTIVE, and
   * DummyScheduler always reports STATUS_DISABLED.
   */
  int STATUS_DISABLED = 1;

  int STATUS_ACTIVE = 2;

  int STATUS_RUNNING = 3;

  int STATUS_STOPPED = 4;

  int STATUS_ERROR = 5;

  /**
   * Group every new Job belongs to until setGroup changes it.
   */
  String DEFAULT_GROUP = "DEFAULT";

  /**
   * Start the scheduler to schedule jobs.
   */
  void start();

  /**
   * Stop the scheduler to prevent it from scheduling jobs.
   */
  void stop();

  /**
   * Returns current status of the scheduler.
   *
   * @return current status of the scheduler.
   */
  int getStatus();

  /**
   * Add a job to the scheduler.
   *
   * @param job the job to add
   */
  void addJob(Job job);

  /**
   * Remove a job with given group name and job name.
   *
   * @param groupName the group name to which the job belong.
   * @param jobName the job name
   */
  void removeJob(String groupName, String jobName);

  /**
   * Retrieve the jobs with given group name and job name pattern.
   *
   * @param groupName the group name to which the jobs belong
   * @param jobName the job name pattern
   * @return an array of <tt>Job</tt> elements
   */
  Job[] getJobs(String groupName, String jobName);
}
