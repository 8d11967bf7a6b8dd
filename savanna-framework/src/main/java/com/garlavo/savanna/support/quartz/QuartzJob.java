/*
 * Runs a scheduled job inside Quartz. The job detail's data map names a job class, which is loaded
 * once per class name into a shared cache. The class is instantiated fresh for each firing, filled
 * from the trigger, the detail and the map, and then run. Map keys starting with an underscore
 * hold bookkeeping values written by QuartzScheduler.addJob, so they are not copied as bean
 * properties. Any failure is logged, stored as the execution result and rethrown as a
 * JobExecutionException.
 */
package com.garlavo.savanna.support.quartz;

import com.garlavo.savanna.common.logger.Logger;
import com.garlavo.savanna.common.util.BeanUtil;

import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;

import org.quartz.CronTrigger;
import org.quartz.JobDataMap;
import org.quartz.JobDetail;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.Trigger;

public class QuartzJob implements org.quartz.Job {

  /**
   * Class cache keyed by class name, shared by every firing on every thread; entries are never
   * removed.
   */
  private static Hashtable m_map = new Hashtable();

  public void execute(JobExecutionContext context) throws JobExecutionException {
    try {
      Trigger trigger = context.getTrigger();
      JobDetail jobDetail = context.getJobDetail();
      JobDataMap map = jobDetail.getJobDataMap();
      com.garlavo.savanna.scheduler.Job job
      = null;
      String clsName = map.getString(QuartzScheduler.JDM_CLASS);
      Class cls = null;
      // cache of job classes already loaded
      synchronized(m_map) {
        // The lookup, the load and the put run under one lock, so two firings of a not yet cached
        // class load and store it only once.
        cls = (Class)(m_map.get(clsName));
        if (cls == null) {
          Thread thread = Thread.currentThread();
          ClassLoader loader = thread.getContextClassLoader();
          cls = Class.forName(clsName, true, loader);
          m_map.put(clsName, cls);
        }
      }
      // A new job object is made for each firing, so no bean state carries over between runs.
      job = ((com.garlavo.savanna.scheduler.Job)(cls.newInstance()));
      job.setName(jobDetail.getName());
      job.setGroup(jobDetail.getGroup());
      job.setCalendarName(trigger.getCalendarName());
      job.setStartTime(trigger.getStartTime());
      job.setEndTime(trigger.getEndTime());
      // Creation and modification times travel through the data map as epoch milliseconds.
      job.setCreated(new Date(map.getLong(QuartzScheduler.JDM_CREATED)));
      job.setModified(new Date(map.getLong(QuartzScheduler.JDM_MODIFIED)));
      Iterator keys = map.keySet().iterator();
      Iterator values= map.values().iterator();
      Properties prop = new Properties();
      String field;
      Object value;
      while(keys.hasNext()) {
        field = (String)(keys.next());
        value = values.next();
        // keys starting with '_' are internal entries
        if (field.charAt(0) != '_') {
          prop.put(field, value);
        }
      }
      BeanUtil.copy(prop, job);
      // Only cron triggers carry a repeat expression; for any other trigger it stays unset.
      if (trigger instanceof CronTrigger) {
        job.setRepeatExpr(((CronTrigger)trigger).getCronExpression());
      }
      job.run();
    }
    catch(Exception ex) {
      Logger.getInstance(QuartzJob.class).error(ex.toString());
      context.setResult(ex);
      throw new JobExecutionException(ex);
    }
    catch(Throwable th) {
      Logger.getInstance(QuartzJob.class).error(th);
      context.setResult(th);
      throw new JobExecutionException(th.toString());
    }
  }

}
