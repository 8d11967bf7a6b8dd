package com.garlavo.savanna.support.java14;

import com.garlavo.savanna.common.bean.BeanDisposable;
import com.garlavo.savanna.common.bean.BeanInitializable;
import com.garlavo.savanna.common.event.ApplicationEvent;
import com.garlavo.savanna.common.event.ApplicationEventListener;
import com.garlavo.savanna.common.logger.Logger;
import com.garlavo.savanna.common.util.NestedRuntimeException;
import com.garlavo.savanna.common.util.TextUtil;
import com.garlavo.savanna.common.util.TransactionUtil;
import com.garlavo.savanna.scheduler.AbstractScheduler;
import com.garlavo.savanna.scheduler.DaoJob;
import com.garlavo.savanna.scheduler.Job;
import com.garlavo.savanna.scheduler.JobException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Timer based scheduler implemented JDK 1.4 java.util.Timer APIs.
 */
public class TimerScheduler extends AbstractScheduler
	implements BeanInitializable, BeanDisposable, ApplicationEventListener {

   static Logger m_log = Logger.getInstance(TimerScheduler.class);
   private boolean m_started = false;
   private DaoJob m_dao; 
   private Timer m_timer;
   private Map m_jobs = Collections.synchronizedMap(new HashMap());

   //-----------------------------------------------------------------------------
   public void setDao(DaoJob dao) {
      m_dao = dao;
   }
   
   //-----------------------------------------------------------------------------
   public void addJob(final Job job) {
      // A job that was added before is removed first, so the new one replaces it.
      if(isJobAdded(job)) removeJob(job);
      if(m_dao != null) 
         createOrUpdateJob(job);
      TimerTask task = null;
      if(m_started) task = schedule(job);
      m_jobs.put(job, task);
   }
   
   private boolean isJobAdded(Job job) {
      return m_jobs.containsKey(job);
   }

   //-----------------------------------------------------------------------------
   private TimerTask schedule(final Job job) {
      final Job timerTaskJob = job;
      final long period = getPeriod(job.getRepeatExpr());
      TimerTask task = new TimerTask() { 
         public void run() {
            timerTaskJob.setLastFireTime(new Date());
            timerTaskJob.setStatus(3); // running
            try {
               timerTaskJob.run();
            } catch(JobException e) {
               m_log.error(e);
               timerTaskJob.setStatus(5); // error
            }
            if(period == 0) {
               timerTaskJob.setEndTime(new Date());
               timerTaskJob.setStatus(4); // ended
               removeJob(timerTaskJob);
            }
         } 
      };
      if(job.getStartTime() == null) {
         if(period == 0) m_timer.schedule(task, 0);
         else m_timer.schedule(task, 0, period);
      } else {
         if(period == 0) m_timer.schedule(task, job.getStartTime());
         else m_timer.schedule(task, job.getStartTime(), period);
      }
      return task;
   }

   //-----------------------------------------------------------------------------
   public Job[] getJobs(String groupName, String jobName) {
      if(groupName == null && jobName == null) 
         return (Job[])m_jobs.keySet().toArray(new Job[0]);
        
      List jobList = new ArrayList();
      for(Iterator iter = m_jobs.keySet().iterator(); iter.hasNext();) {
         Job job = (Job)iter.next();
         boolean groupMatch = true;
         boolean jobNameMatch = true;
         if(groupName != null) 
            groupMatch = groupName.equals(job.getGroup());
         if(jobName != null)
            jobNameMatch = jobName.equals(job.getName());
         if(groupMatch && jobNameMatch)
            jobList.add(job);
      }
      return (Job[])jobList.toArray(new Job[0]);
   }
   
   //-----------------------------------------------------------------------------
   public int getStatus() {
      try {
         if(m_timer == null ) return 4; // ended
         else return 3; // running
      } catch(Throwable ex) {
         return 5; // error
      }
   }
   
   //-----------------------------------------------------------------------------
   public void removeJob(String groupName, String jobName) {
      Job[] jobs = getJobs(groupName, jobName);
      for(int i = 0;i < jobs.length; ++i)
         removeJob(jobs[i]);
   }
   
   //-----------------------------------------------------------------------------
   public synchronized void start() {
      if(m_timer == null ) m_timer = new Timer();
      m_started = true;
      loadPendingJobs();      
   }

   //-----------------------------------------------------------------------------
   public synchronized void stop() { 
      m_started = false;
      if(m_timer != null) 
         m_timer.cancel();
      m_timer = null;
   }

   //-----------------------------------------------------------------------------
   private long getPeriod(String repeatExpr) {
      String[] parts = TextUtil.split(repeatExpr, " ");
      try {
          if(parts.length <= 0) return 0;
         Long period = parsePeriod(parts[0]);
         if(period != null) return period.longValue()*1000;
          if(parts.length <= 1) return 0;
         period = parsePeriod(parts[1]);
         if(period != null ) return period.longValue()*1000*60;
          if(parts.length <= 2) return 0;
         period = parsePeriod(parts[2]);
         if(period == null) return 0; // no period is specified
         else return period.longValue()*1000*60*60; 
      } catch(NumberFormatException e) {
         throw new NestedRuntimeException("Invalid repeat expr: " + repeatExpr, e);
      }
   }

   //-----------------------------------------------------------------------------
   private Long parsePeriod(String part) {
      final int idx = part.indexOf('/');
      return idx < 0 ? null : new Long(part.substring(idx + 1));
   }

   //-----------------------------------------------------------------------------
   final void removeJob(Job job) {
      if(m_jobs != null) {
         TimerTask task = (TimerTask)m_jobs.get(job);
         if(task != null) 
            task.cancel();
         m_jobs.remove(job);
      }
      if(m_dao != null) 
         deleteJob(job);
   }

   //-----------------------------------------------------------------------------
   private void deleteJob(Job job) {
      if(job.getId() == 0) return;
      boolean txn = TransactionUtil.begin();
      try {
         m_dao.delete(job);
         txn = TransactionUtil.commit(txn);
      } catch(Exception ex) {
         Logger.getInstance(getClass()).error(ex);
      } finally {
         TransactionUtil.rollback(txn);
      }
   }

   //-----------------------------------------------------------------------------
   private void createOrUpdateJob(Job job) {
      boolean txn = TransactionUtil.begin();
      try {
         if(job.getId() == 0)
            m_dao.create(job);
         else
            m_dao.update(job);
         txn = TransactionUtil.commit(txn);
      } catch(Exception ex) {
         Logger.getInstance(getClass()).error(ex);
      } finally {
         TransactionUtil.rollback(txn);
      }
   }

   //-----------------------------------------------------------------------------
   private Job[] loadJobsFromDB() {
      boolean txn = TransactionUtil.begin();
      Job[] jobs = new Job[0];
      try {
         jobs = m_dao.findJobsByStatus(2);
         txn = TransactionUtil.commit(txn);
      } catch(Exception ex) {
         Logger.getInstance(getClass()).error(ex);
      } finally {
         TransactionUtil.rollback(txn);
      }
      
      return jobs;
   }

   //-----------------------------------------------------------------------------
   private void loadPendingJobs() {
       if(m_dao != null) { // db configured
          Job[] jobs = loadJobsFromDB();
          for(int i = 0;i < jobs.length; ++i) {
             Job job = jobs[i];
             m_jobs.put(job, null);
          }
       }
       if(!m_jobs.isEmpty()) { 
          for(Iterator iter = m_jobs.keySet().iterator();iter.hasNext();) {
             Job job = (Job)iter.next();
             TimerTask task = schedule(job);
             m_jobs.put(job, task);
          }
       }
   }

   //-----------------------------------------------------------------------------
   public void beanInitialize() throws Throwable {
   }

   //-----------------------------------------------------------------------------
   public void beanDispose() throws Throwable {
      stop();
   }

   //-----------------------------------------------------------------------------
   public void onApplicationEvent(ApplicationEvent event) {
      if(event.isStartup() == true)
         start();
   }
}
