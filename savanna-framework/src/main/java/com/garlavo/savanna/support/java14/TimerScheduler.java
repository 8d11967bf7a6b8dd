/*
 * Runs Job objects on a java.util.Timer, optionally keeping them in a DaoJob store. addJob records
 * each job in a synchronized map from job to its TimerTask, with a null task until the scheduler
 * is started. start creates a daemon Timer, adds the store's active jobs to the map and schedules
 * every entry. Each job's repeat expression is parsed into a period in milliseconds and an
 * optional time of day; a period of 0 runs the job once, then removes it from the map and the
 * store. stop cancels the Timer, and a later start schedules everything again with fresh tasks.
 */
package com.garlavo.savanna.support.java14;

import com.garlavo.savanna.common.bean.BeanDisposable;
import com.garlavo.savanna.common.event.ApplicationEvent;
import com.garlavo.savanna.common.event.ApplicationEventListener;
import com.garlavo.savanna.common.logger.Logger;
import com.garlavo.savanna.common.util.Clock;
import com.garlavo.savanna.common.util.DateTimeUtil;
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
 *  <pre>
 *  &lt;bean id="scheduler"
 * 		class="com.garlavo.savanna.support.java14.TimerScheduler"
 * 		property="dao ref="jdoDao">
 * 	&lt;/bean>
 *  </pre>
 * <p>While adding a job, a RepeatExpr is needed, it may follow this format
 * (space separated, each part optionally followed by "/interval"): </p>
 * <p>
 * ss[/n] [mm[/n] [HH[/n]]] </p>
 * @see Job
 */

public class TimerScheduler extends AbstractScheduler
	implements BeanDisposable, ApplicationEventListener
{
	private static final Logger m_log = Logger.getInstance(TimerScheduler.class);
	private boolean m_started = false;
	private DaoJob m_dao;
	private Timer m_timer;
	/**
	 * Maps each Job to its TimerTask, or to null while it is not scheduled; because it is a
	 * HashMap keyed by the Job object, re-adding depends on Job's equals and hashCode.
	 */
	private Map m_jobs = Collections.synchronizedMap(new HashMap());

	public void setDao(DaoJob dao) {
		m_dao = dao;	
	}

	public void addJob(Job job) 
	{		
		// Re-adding replaces the old entry: its task is cancelled and its stored row deleted, and
		// the reset id makes createOrUpdateJob create a fresh row.
		if (isJobAdded(job)) {
			removeJob(job);	
			// its row is deleted: stored again as a new one
			job.setId(0);
		}

		// Store errors are only logged, so the job is still kept and scheduled in memory.
		if (m_dao != null) {
			createOrUpdateJob(job);	
		}
		
		TimerTask task = null;
		if (m_started) {
			task = schedule(job); 			
		}

		m_jobs.put(job, task);
	}

	private boolean isJobAdded(Job job) {
		return m_jobs.containsKey(job);
	}

	private Date getStartTime(String HHmmss) 
	{
		// Returns the next occurrence of HH:mm:ss, today's or, if that moment has come,
		// tomorrow's; at 09:00, "08:00:00" gives 08:00:00 tomorrow and "10:00:00" gives 10:00:00
		// today.
		if (TextUtil.isEmpty(HHmmss)) {
			return null;	
		}
		
		Date now = Clock.now();

		Date startTime = DateTimeUtil.parseDate(DateTimeUtil.formatDate(now, "yyyy-MM-dd")
			+ " " + HHmmss, "yyyy-MM-dd HH:mm:ss");

		if (DateTimeUtil.compare(now, startTime) >= 0) {
			Date tomorrow = DateTimeUtil.dateAddDays(now, 1);
			startTime = DateTimeUtil.parseDate(DateTimeUtil.formatDate(tomorrow, "yyyy-MM-dd")
					+ " " + HHmmss, "yyyy-MM-dd HH:mm:ss");
		}
		return startTime;
	}

	private TimerTask schedule(Job job) 
	{
		// A new TimerTask is built on each call because a Timer rejects a task it has already
		// scheduled; the repeat expression is parsed now, so a bad one throws here.
		final Job timerTaskJob = job;
		final PeriodInfo periodInfo = getPeriodInfo(job.getRepeatExpr());
		final TimerTask task = new TimerTask() {
			public void run() {
				timerTaskJob.setLastFireTime(Clock.now());
				// running
				timerTaskJob.setStatus(STATUS_RUNNING);
				try {
					timerTaskJob.run();
				}catch (JobException e) {
					m_log.error(e);
					// failed
					timerTaskJob.setStatus(STATUS_ERROR);
				}catch (RuntimeException re) {
					m_log.error(re);
					timerTaskJob.setStatus(STATUS_ERROR);
				}
				// A one-shot job removes itself after its run, cancelling this task and deleting
				// its stored row.
				if (periodInfo.period == 0) {
					timerTaskJob.setEndTime(Clock.now());
					// finished
					timerTaskJob.setStatus(STATUS_STOPPED);
					removeJob(timerTaskJob);
				}
			}
		};

		// A time of day from the repeat expression wins over the job's own start time; with
		// neither, the first run is immediate. Repeats use Timer's fixed-delay scheduling.
		Date startTime = periodInfo.startTime != null ? periodInfo.startTime : job.getStartTime();
		if (startTime == null) {
			if (periodInfo.period == 0){
				m_timer.schedule(task, 0);

			}else { 
				m_timer.schedule(task, 0, periodInfo.period);
			}
			
		}else {
			
			if (periodInfo.period == 0){
				m_timer.schedule(task, startTime);

			}else {
				m_timer.schedule(task, startTime, periodInfo.period);
			}
		}
		
		return task;
	}
	
	public Job[] getJobs(String groupName, String jobName) {
		
		if (groupName == null && jobName == null) 
		{
			return (Job[])m_jobs.keySet().toArray(new Job[0]);
		}

		List jobList = new ArrayList();
		// Iterates over a copy of the keys so adds and removes on other threads do not disturb the
		// loop; a null filter argument matches any value.
		Iterator iter = new ArrayList(m_jobs.keySet()).iterator();
		while (iter.hasNext()) 
		{
			Job job = (Job) iter.next();
			boolean groupMatch = true;
			boolean jobNameMatch = true;
			if (groupName != null) {
				groupMatch = groupName.equals(job.getGroup());
			}

			if (jobName != null) {
				jobNameMatch = jobName.equals(job.getName());					
			}
			
			if (groupMatch && jobNameMatch) {
				jobList.add(job);
			}
		}
		
		return (Job[])jobList.toArray(new Job[0]);
	}

	public int getStatus() {
		try 
		{
			if (m_timer == null) {
				return STATUS_STOPPED;	
			}
			
			return STATUS_RUNNING;

		}catch (Throwable ex){
			return STATUS_ERROR;
		}	
		
	}

	public void removeJob(String groupName, String jobName) {	
		Job[] jobs = getJobs(groupName, jobName);
		for (int i = 0; i < jobs.length; i ++) {
			removeJob(jobs[i]);
		}
	}
	
	public synchronized void start() {
		if (m_timer == null) {
			// The daemon thread does not keep the JVM alive; the Timer is reused across start
			// calls until stop clears it.
			m_timer = new Timer(this.toString(), true);
		}
		m_started = true;
		loadPendingJobs();
	}

	public synchronized void stop() {
		m_started = false;
		if (m_timer != null) {
			m_timer.cancel();
		}
		m_timer = null;
	}

	private PeriodInfo getPeriodInfo(String repeatExpr) 
	{
		PeriodInfo periodInfo = new PeriodInfo();
		long periodInMS = 0;
		String HH = null;
		String mm = null;
		String ss = null;


		// Fields are seconds, minutes and hours, each a number or value/interval, and the last
		// field that has an interval sets the period. For example, "10 0/2 8" gives ss=10, mm=00,
		// a period of 2*60*1000 = 120000 ms, and HH=08 for a first run at the next 08:00:10.
		String[] parts = TextUtil.split(repeatExpr, " ");
		try {
			if (parts.length > 0) {
				Long[] interval = parsePeriod(parts[0]);
				if (interval != null) {
					if (interval[1] != null) {
						periodInMS = interval[1].longValue() * 1000;
					}
					if (interval[0] != null) {
						ss = TextUtil.lpad(String.valueOf(interval[0]), 2, '0');
					}
				}
				if (parts.length > 1) {
					interval = parsePeriod(parts[1]);
					if (interval != null) {
						if (interval[1] != null) {
							periodInMS = interval[1].longValue() * 1000 * 60;
						}

						if (interval[0] != null) {
							mm = TextUtil.lpad(String.valueOf(interval[0]), 2, '0');
						}
					}
					if (parts.length > 2) {
						interval = parsePeriod(parts[2]);
						if (interval != null) {
							if (interval[1] != null) {
								periodInMS = interval[1].longValue() * 1000 * 60 * 60;
							}

							if (interval[0] != null) {
								HH = TextUtil.lpad(String.valueOf(interval[0]), 2, '0');
							}
						}						
					}
				}
			}
			// A fixed start time arises only when an hour is given; missing minutes or seconds
			// default to 00.
			if (HH != null) 
			{
				String HHmmss = new StringBuffer(HH).append(":").append(mm == null ? "00" : mm).append(":")
						.append(ss == null ? "00" : ss).toString();
				Date startTime = getStartTime(HHmmss);
				periodInfo.startTime = startTime;
			}
		}catch (NumberFormatException e) {
			throw new NestedRuntimeException("Invalid repeat expr: " + repeatExpr, e);		
		}
		periodInfo.period = periodInMS;
		return periodInfo;
	}	

	private Long[] parsePeriod(String part) 
	{
		int idx = part.indexOf('/');
		// Returns null for a part that has no '/' and is not an integer, which getPeriodInfo
		// ignores; otherwise [value, interval], so "30" gives [30, null] and "0/15" gives [0, 15].
		if (idx < 0 && !TextUtil.isInteger(part)) {
			return null;	
		}
		
		Long[] rtn = new Long[2];
		if (idx < 0) {
			rtn[0] = new Long(part);				
		}else {
			// a non-numeric field such as the "*" of "*/10" fixes no value
			if (TextUtil.isInteger(part.substring(0, idx))) {
				rtn[0] = new Long(part.substring(0, idx));
			}
			rtn[1] = new Long(part.substring(idx + 1));
		}
		return rtn;
	}

	private void removeJob(Job job) {
		if (m_jobs != null) 
		{
			TimerTask task = (TimerTask)m_jobs.get(job);
			if (task != null) {
				task.cancel();	
			}
			m_jobs.remove(job);	
		}
		// Removal also deletes the stored row, so loadJobsFromDB will not bring the job back at
		// the next start.
		if (m_dao != null) {
			deleteJob(job);	
		}
	}
	
	private void deleteJob(Job job) {	   	    
	    // Id 0 marks a job that was never stored, so there is no row to delete.
	    if (job.getId() == 0) {
			return;	
		}

		boolean txn = TransactionUtil.begin();
		try {
			m_dao.delete(job);
			txn = TransactionUtil.commit(txn);
		} catch (Exception ex) {
			Logger.getInstance(getClass()).error(ex);
		} finally {
			TransactionUtil.rollback(txn);
		}
	}

	private void createOrUpdateJob(Job job) {
		boolean txn = TransactionUtil.begin();
		try {
			if (job.getId() == 0) {
				m_dao.create(job);	
			} else {
				m_dao.update(job);	
			}
			txn = TransactionUtil.commit(txn);
		} catch (Exception ex) {
			Logger.getInstance(getClass()).error(ex);
		} finally {
			TransactionUtil.rollback(txn);
		}
	}

	/**
	 * On a store error the error is logged and an empty array is returned, so start goes on with
	 * the in-memory jobs.
	 */
	private Job[] loadJobsFromDB() {
		boolean txn = TransactionUtil.begin();
		Job[] jobs = new Job[0];
		try {
			// scheduled jobs
			jobs = m_dao.findJobsByStatus(STATUS_ACTIVE);
			txn = TransactionUtil.commit(txn);
		} catch (Exception ex) {
			Logger.getInstance(getClass()).error(ex);
		} finally {
			TransactionUtil.rollback(txn);
		}
		return jobs;
	}
	
	private void loadPendingJobs() {
		if (m_dao != null) {
			Job[] jobs = loadJobsFromDB();
			for (int i = 0; i < jobs.length; i ++) {
				Job job = jobs[i];
				m_jobs.put(job, null);				
			}
		}
		
		// The map's lock is held while iterating, as a synchronized map requires; put only
		// replaces values of existing keys, so the iteration stays valid.
		if (!m_jobs.isEmpty()) synchronized (m_jobs) {
			Iterator iter = m_jobs.keySet().iterator();
			while (iter.hasNext()) {
				Job job = (Job)iter.next();
				TimerTask task = schedule(job);
				m_jobs.put(job, task);
			}
		}
	}

	/**
	 * Holds the result of getPeriodInfo: a period of 0 means run once, and a null startTime means
	 * no fixed time of day.
	 */
	private class PeriodInfo{
		public long period;// milliseconds
		public Date startTime;
	} 

	public void beanDispose() throws Throwable {
		stop();		
	}

	public void onApplicationEvent(ApplicationEvent event) {
		if (event.isStartup()) {
			start();
		}
	}

	public String toString(){
		return "TimerScheduler-"
			+ Integer.toHexString(hashCode());	
	}
}
