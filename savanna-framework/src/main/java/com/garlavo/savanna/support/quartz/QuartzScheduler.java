/*
 * Adapts Quartz to the framework's scheduler API and keeps jobs in a database reached through a
 * supplied DataSource. initialize builds the Quartz properties (instance name, instance ID, and a
 * driver delegate picked from the database product name) and registers this object as the Quartz
 * connection provider, so the job store's connections come from getConnection. Each job is stored
 * as a JobDetail that runs QuartzJob, with the real job class and bean properties in its data map
 * and a cron trigger named like the job; getJobs rebuilds Job objects from these. m_running is set
 * by start and cleared by stop or shutdown, and it also ends the connection retry waits.
 */
package com.garlavo.savanna.support.quartz;

import com.garlavo.savanna.common.bean.BeanDisposable;
import com.garlavo.savanna.common.bean.BeanInitializable;
import com.garlavo.savanna.common.logger.Logger;
import com.garlavo.savanna.common.util.BeanUtil;
import com.garlavo.savanna.common.util.Config;
import com.garlavo.savanna.common.util.TextUtil;
import com.garlavo.savanna.scheduler.AbstractScheduler;
import com.garlavo.savanna.scheduler.Job;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.sql.DataSource;

import org.quartz.CronTrigger;
import org.quartz.JobDataMap;
import org.quartz.JobDetail;
import org.quartz.Scheduler;
import org.quartz.Trigger;
import org.quartz.impl.StdSchedulerFactory;
import org.quartz.utils.ConnectionProvider;
import org.quartz.utils.DBConnectionManager;

public class QuartzScheduler extends AbstractScheduler 
implements ConnectionProvider,
BeanInitializable, BeanDisposable {

  private static Logger m_log = Logger.getInstance(QuartzScheduler.class);

  /**
   * Name under which this object is registered with Quartz's DBConnectionManager and referenced by
   * the job store's dataSource property.
   */
  private static final String DATASOURCE = "quartzdb";
  /**
   * Holds the generated instance ID so it survives restarts; the placeholder is expanded by
   * TextUtil.expand.
   */
  private static final String IDFILE     = 
    "${SAVANNA_HOME}/config/quartz.id";

  /**
   * Data-map keys written by addJob; the leading underscore marks them internal, so QuartzJob and
   * add skip them when copying bean properties.
   */
  static final String JDM_CLASS    = "_Class";
  static final String JDM_OWNER    = "_Owner";
  static final String JDM_CREATED  = "_Created";
  static final String JDM_MODIFIED = "_Modified";

  private Scheduler m_scheduler = null;
  private DataSource m_ds;
  private String m_id;
  private Properties m_props = null;
  private boolean m_autoRetry = true;
  private boolean m_autoStart = true;
  /**
   * Set when a connection attempt fails and cleared on success; getConnection only retries when
   * the previous attempt had already failed.
   */
  private boolean m_badConn = false;
  /**
   * volatile because getConnection reads it through isActive without holding this object's lock.
   */
  private volatile boolean m_running = false;

  public QuartzScheduler() {
    // Nothing to do
  }

  /**
   * Starts the scheduler on bean initialization unless setAutoStart(false) was called first.
   */
  public void beanInitialize() {
    if (m_autoStart) {
      start();
    }
  }

  public void beanDispose() {
    stop();
  }

  public void setDataSource(DataSource ds) {
    m_ds = ds;
  }

  public void setAutoRetry(boolean autoRetry) {
    m_autoRetry = autoRetry;
  }

  public void setAutoStart(boolean autoStart) {
    m_autoStart = autoStart;
  }

  // not synchronized: stop() holds the monitor while it waits for the threads that call it
  private boolean isActive() {
    return(m_running);
  }

  /**
   * The first failure after a success sets m_badConn and is rethrown at once. A later failure,
   * while m_badConn is still set, the scheduler is running and retry holds, is swallowed: the
   * thread waits and then tries again. This loops until a connection is obtained or the scheduler
   * stops. An interrupt during the wait rethrows the last failure.
   */
  public Connection getConnection() throws SQLException {
    SQLException sqlex = null;
    RuntimeException runex = null;
    boolean retry = m_autoRetry;
    // only retry on the scheduler's own threads
    if (retry) {
      // A null name, or a name containing neither the instance ID nor "_QuartzSchedulerThread",
      // turns retry off, so such callers see every failure immediately.
      String threadName = Thread.currentThread().getName();
      if (threadName == null) {
        retry = false;
      }
      else if ((!(threadName.indexOf(m_id) >= 0)) 
        && (!(threadName.indexOf("_QuartzSchedulerThread") >= 0))) {
          retry = false;
        }
    }
    for(;;) {
      // Attempts are serialized on the DataSource, so m_badConn is read and written by one thread
      // at a time.
      synchronized(m_ds) {
        try {
          Connection conn = m_ds.getConnection();
          m_badConn = false;
          return(conn);
        }
        catch(SQLException ex) {
          sqlex = ex;
          if (!(m_badConn && isActive() && retry)) {
            m_badConn = true;
            throw ex;
          }
        }
        catch(RuntimeException ex) {
          runex = ex;
          if (!(m_badConn && isActive() && retry)) {
            m_badConn = true;
            throw ex;
          }
        }
      }
      try {
        int count = 0;
        // count++ < 10 allows at most ten one-second sleeps, about ten seconds between attempts;
        // the wait ends early once stop or shutdown clears m_running.
        while((count++ < 10) && isActive() && retry) {
          Thread.sleep(1000);
        }
      }
      catch(InterruptedException ie) {
        // A RuntimeException seen in any attempt is rethrown in preference to an SQLException.
        if (runex == null) {
          throw sqlex;
        }
        else {
          throw runex;
        }
      }
    }
  }

  /**
   * Quartz's ConnectionProvider shutdown hook; it only clears m_running, which ends any pending
   * retry waits.
   */
  public synchronized void shutdown() 
  throws SQLException {
    m_running = false;
  }

  public void setProperties(Properties props) {
    m_props = props;
  }

  /**
   * Builds the Quartz scheduler once; later calls return at once until stop clears m_scheduler.
   * setDataSource and setProperties must have been called first, since m_ds and m_props are read
   * here.
   */
  private synchronized void initialize() {
    if (m_scheduler != null) {
      return;
    }
    if (m_ds == null) {
      throw new IllegalStateException("DataSource not defined!");
    }
    Properties env = new Properties();
    // Name
    String key = "org.quartz.scheduler.instanceName";
    // The host name is only a default; a value in m_props replaces it at the putAll below.
    env.put(key, Config.getHostName());
    // Data source
    key = "org.quartz.jobStore.dataSource";
    env.put(key, DATASOURCE); // set reference to datasource
    // Instance id
    key = "org.quartz.scheduler.instanceId";
    m_id = m_props.getProperty(key); // uses configured
    // An unset or "AUTO" ID is replaced by the ID stored in the file or by a new UUID, and it is
    // written back into m_props so the putAll below hands it to Quartz.
    if ((m_id == null) || ("AUTO".equals(m_id))) {
      try {
        m_id = this.getSchedulerId(); // generate & save
      }
      catch(IOException ex) {
        // If no ID was obtained, m_id is left as "AUTO" and initialization fails with a
        // RuntimeException.
        if (m_id == null) {
          m_id = "AUTO";
        }
        m_log.error(ex);
        throw new RuntimeException(ex.toString());
      }
      m_props.put(key, m_id);
    }
    m_log.info("ID=" + m_id);
    Connection conn = null;
    try {
      conn = m_ds.getConnection();
      DatabaseMetaData dmd = conn.getMetaData();
      String delegate = null;
      String dstype   = dmd.getDatabaseProductName();
      String sqltmpl  = null;
      // The delegate is chosen by an exact product-name match; any other product leaves it null
      // and Quartz's default delegate is used. For SQL Server and HSQL the row-lock query is also
      // replaced, with {0} left for the job store to fill in.
      if ("Microsoft SQL Server".equals(dstype)) {
        delegate = "org.quartz.impl.jdbcjobstore.MSSQLDelegate";
        sqltmpl  = "SELECT * FROM {0}LOCKS WITH"
          + " (UPDLOCK) WHERE LOCK_NAME=?"; 
      }
      else if ("Oracle".equals(dstype)) {
        delegate = "org.quartz.impl.jdbcjobstore."
          + "oracle.OracleDelegate";
      }
      else if ("PostgreSQL".equals(dstype)) {
        delegate = "org.quartz.impl.jdbcjobstore."
          + "PostgreSQLDelegate";
      }
      else if ("Apache Derby".equals(dstype)) {
        delegate = "org.quartz.impl.jdbcjobstore."
          + "CloudscapeDelegate";
      }
      else if ("HSQL Database Engine".equals(dstype)) {
        delegate = "org.quartz.impl.jdbcjobstore."
          + "HSQLDBDelegate";
        sqltmpl  = "SELECT * FROM {0}LOCKS "
          + "WHERE LOCK_NAME=?"; 
      }
      if (sqltmpl != null) {
        env.put("org.quartz.jobStore.selectWithLockSQL",
                sqltmpl);
      }
      // fall back to the generic delegate if the class is not available
      if (delegate != null) {
        ClassLoader loader 
        = Thread.currentThread().getContextClassLoader();
        try {
          // Loading the class checks that the delegate exists on the context class loader; any
          // error drops it, so startup falls back to the default delegate instead of failing.
          Class.forName(delegate, true, loader);
        }
        catch(Throwable th) {
          delegate = null;
        }
      }
      if (delegate != null) {
        key = "org.quartz.jobStore.driverDelegateClass";
        env.put(key, delegate);
      }
    }
    catch(SQLException ex) {
      // A failed metadata lookup is not fatal; the scheduler is still built, with the default
      // delegate.
      m_log.warn("Failed to get database type: using generic delegator");
      m_log.warn(ex);
    }
    finally {
      try {
        if (conn != null) {
          conn.close();
        }
      }
      catch(SQLException ex) {
        // ignored
      }
    }
    if (m_props != null) {
      // Applied last, so configured properties override the instance name, data source and
      // delegate set above.
      env.putAll(m_props);
    }
    // Register
    DBConnectionManager mgr = DBConnectionManager.getInstance();
    // The job store looks up "quartzdb", so every connection it uses comes through getConnection
    // and its retry rules.
    mgr.addConnectionProvider(DATASOURCE, this);
    try {
      StdSchedulerFactory factory 
      = new StdSchedulerFactory();
      factory.initialize(env);
      m_scheduler = factory.getScheduler();
    }
    catch(Throwable th) {
      m_log.fatal(th);
      throw new RuntimeException("Failed to create"
                                 + " Quartz scheduler");
    }
  }

  /**
   * Returns the first line of the ID file if the file exists. Otherwise it creates a UUID, stores
   * it in m_id, writes it to the file and returns it.
   */
  private String getSchedulerId() throws IOException {
    File f 
    = new File(TextUtil.expand(IDFILE));
    if (f.exists() == true) {
      FileReader fr = new FileReader(f);
      try {
        return(new BufferedReader(fr).readLine());
      }
      finally {
        fr.close();
      }
    }
    m_id = TextUtil.createUUID();
    FileWriter fw = new FileWriter(f);
    try {
      fw.write(m_id);
    }
    finally {
      fw.close();
    }
    return (m_id);
  }

  /**
   * Does nothing if already running. m_running becomes true only after Quartz starts, so a failed
   * start leaves the scheduler reported as stopped, and a later start tries the same Quartz
   * instance again.
   */
  public synchronized void start() {
    if (m_running == false) {
      initialize();
      try {
        m_log.debug("Start");
        m_scheduler.start();
        m_running = true;
      }
      catch (Throwable ex) {
        Object[] args = { ex };
        throw new RuntimeException(getMessage(
                                              ERROR_START, args));
      }
    }
  }

  public synchronized void stop() {
    if (m_scheduler != null) {
      try {
        if (m_running == true) {
          m_log.debug("Stop");
          m_running = false; // first: the threads that wait for a connection give up
          // true makes Quartz wait for executing jobs to finish before returning.
          m_scheduler.shutdown(true);
        }
        // Dropping the reference makes the next start, addJob or getJobs build a new Quartz
        // scheduler through initialize.
        m_scheduler = null;
      }
      catch (Throwable ex) {
        m_log.error(ex);
      }
    }
  }

  public int getStatus() {
    try {
      // Reports running only when a scheduler exists and a start succeeded; after Quartz calls
      // shutdown, m_running is false, so the status reads stopped.
      if ((m_scheduler != null) && (m_running == true)) {
        return (STATUS_RUNNING);
      }
      else {
        return (STATUS_STOPPED);
      }
    }
    catch (Throwable ex) {
      return(STATUS_ERROR);
    }
  }

  public void addJob(Job job) {
    m_log.debug("Add: " + job);
    try {
      initialize();
      JobDetail jd = new JobDetail(job.getName(),
                                   job.getGroup(), QuartzJob.class);
      // Modification time is stamped now; getCreated must be non-null, since getTime is called on
      // it below.
      job.setModified(new Date());
      // A non-durable detail is deleted by Quartz once no trigger refers to it; requesting
      // recovery makes Quartz re-run the job if its instance died mid-execution.
      jd.setDurability(false);
      jd.setVolatility(false);
      jd.setRequestsRecovery(true);
      JobDataMap jdm = jd.getJobDataMap();
      jdm.put(JDM_CLASS, job.getClass().getName());
      jdm.put(JDM_OWNER, job.getOwnerUserId());
      jdm.put(JDM_CREATED, job.getCreated().getTime());
      jdm.put(JDM_MODIFIED, job.getModified().getTime());
      // The remaining bean properties become data-map entries. Those held by the trigger, the
      // internal keys or the detail are removed first, and null values are skipped.
      HashMap prop = new HashMap();
      BeanUtil.copy(job, prop);
      prop.remove("name");
      prop.remove("groupName");
      prop.remove("status");
      prop.remove("calendarName");
      prop.remove("startTime");
      prop.remove("endTime");
      prop.remove("lastFireTime");
      prop.remove("nextFireTime");
      prop.remove("repeatExpr");
      prop.remove("ownerUserId");
      prop.remove("created");
      prop.remove("modified");
      Iterator i = prop.entrySet().iterator();
      Map.Entry entry;
      while(i.hasNext()) {
        entry = (Map.Entry)(i.next());
        if (entry.getValue() != null) {
          jdm.put(entry.getKey(), entry.getValue());
        }
      }
      Trigger trig;
      String expr = job.getRepeatExpr();
      if ((expr == null) || (expr.length() == 0)) {
        // one-shot job: fires once at the start time
        job.setEndTime(job.getStartTime());
        // The trigger takes the job's own name and group, which getJobs relies on when it looks
        // triggers up by job name.
        trig = new CronTrigger(job.getName(),
                               job.getGroup(), job.getName(), job.getGroup(), job
                               .getStartTime(), job.getEndTime(), "0/1 * * * * ? *");
      }
      else {
        trig = new CronTrigger(job.getName(),
                               job.getGroup(), job.getName(), job.getGroup(), job
                               .getStartTime(), job.getEndTime(), job.getRepeatExpr());
      }
      if (job.getCalendarName() != null) {
        trig.setCalendarName(job.getCalendarName());
      }
      // a job stored by an earlier run is replaced
      m_scheduler.deleteJob(job.getName(), job.getGroup());
      m_scheduler.scheduleJob(jd, trig);
    }
    catch(Throwable ex) {
      // Any failure, including one from initialize, becomes a RuntimeException with the
      // ERROR_JOB_ADD message naming the group and the job.
      m_log.error(ex);
      Object[] args = { job.getGroup(), job.getName(), ex };
      throw new RuntimeException(getMessage(
                                            ERROR_JOB_ADD, args));
    }
  }

  public void removeJob(String groupName, String jobName) {
    try {
      // Null names act as wildcards, as in getJobs, and each matching job is deleted in turn.
      Job[] job = getJobs(groupName, jobName);
      for (int n = 0; n < job.length; n++) {
        m_log.debug("Remove: " + job[n]);
        m_scheduler.deleteJob(job[n].getName(), job[n].getGroup());
      }
    }
    catch(Throwable ex) {
      m_log.error(ex);
      Object[] args = { groupName, jobName, ex };
      throw new RuntimeException(getMessage(
                                            ERROR_JOB_REMOVE, args));
    }
  }

  private void add(List list, Trigger t)
  throws Exception {
    // A null trigger, meaning there is no job of that name in the group, is skipped. Otherwise a
    // Job is rebuilt from the trigger and the stored detail, and its non-underscore data-map
    // entries become bean properties, as in QuartzJob.
    if (t != null) {
      String group = t.getGroup();
      String name  = t.getJobName();
      JobDetail jd = m_scheduler.getJobDetail(name, group);
      JobDataMap jdm = jd.getJobDataMap();
      Class cls = Class.forName(jdm.getString(JDM_CLASS));
      Job job = (Job)(cls.newInstance());
      job.setName(name);
      job.setGroup(group);
      job.setCalendarName(t.getCalendarName());
      if (t instanceof CronTrigger) {
        job.setRepeatExpr(((CronTrigger)t).getCronExpression());
      }
      job.setCreated(new Date(jdm.getLong(JDM_CREATED)));
      job.setModified(new Date(jdm.getLong(JDM_MODIFIED)));
      job.setStartTime(t.getStartTime());
      job.setEndTime(t.getEndTime());
      // Unlike QuartzJob, the last and next fire times are filled here, so listed jobs show them.
      job.setLastFireTime(t.getPreviousFireTime());
      job.setNextFireTime(t.getNextFireTime());
      String[] keys = jdm.getKeys();
      Properties prop = new Properties();
      String key;
      for(int n = 0; n < keys.length; n++) {
        key = keys[n];
        if (key.charAt(0) != '_') {
          prop.put(key, jdm.get(key));
        }
      }
      BeanUtil.copy(prop, job);
      list.add(job);
    }
  }

  public Job[] getJobs(String groupName, String jobName) {
    List list = new ArrayList();
    try {
      initialize();
      // Null arguments are wildcards. Both null lists every job of every trigger group; a null
      // group looks the job name up in each trigger group; a null name lists each job of the
      // group; two names fetch one job. Each lookup uses the trigger named like the job, as addJob
      // creates it.
      if ((groupName == null) && (jobName == null)) {
        String[] gn = m_scheduler.getTriggerGroupNames();
        String[] jn;
        for (int n = 0; n < gn.length; n++) {
          jn = m_scheduler.getJobNames(gn[n]);
          for (int k = 0; k < jn.length; k++) {
            add(list, m_scheduler.getTrigger(jn[k], gn[n]));
          }
        }
      }
      else if (groupName == null) {
        String[] gn = m_scheduler.getTriggerGroupNames();
        for (int n = 0; n < gn.length; n++) {
          add(list, m_scheduler.getTrigger(jobName, gn[n]));
        }
      }
      else if (jobName == null) {
        String[] jn = m_scheduler.getJobNames(groupName);
        for (int k = 0; k < jn.length; k++) {
          add(list, m_scheduler.getTrigger(jn[k], groupName));
        }
      }
      else {
        add(list, m_scheduler.getTrigger(jobName, groupName));
      }
      // Gives an empty array when nothing matches.
      return ((Job[]) (list.toArray(new Job[list.size()])));
    }
    catch(Throwable ex) {
      m_log.error(ex);
      Object[] args = { groupName, jobName, ex };
      throw new RuntimeException(getMessage(
                                            ERROR_JOB_LIST, args));
    }
  }

}
