/*
 * Starts the example web app in Jetty, which brings up its schedulers, and tests them through the
 * beans it defines. A java.util.logging handler on the scheduler package's logger copies each
 * record into a shared list as "logger name: message". waitForLog polls that list, so jobs that
 * run on scheduler threads are checked by what they log. Other tests build TimerSchedulers on the
 * same DAO to check that jobs are stored and loaded, drive the Quartz scheduler into a lost
 * database, and run jobs directly.
 */
package com.garlavo.savanna.scheduler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.garlavo.savanna.common.bean.BeanManagerFactory;
import com.garlavo.savanna.common.cache.Cache;
import com.garlavo.savanna.common.logger.Logger;
import com.garlavo.savanna.common.service.ServiceDefinition;
import com.garlavo.savanna.common.service.ServiceManagerFactory;
import com.garlavo.savanna.common.util.TransactionUtil;
import com.garlavo.savanna.support.java14.TimerScheduler;
import com.garlavo.savanna.support.quartz.QuartzScheduler;
import com.garlavo.savanna.support.spring.SpringBeanManager;
import com.garlavo.savanna.support.sql.SqlDataSource;

import java.io.File;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;

import javax.sql.DataSource;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The schedulers and jobs of the example web app (example/webapp/WEB-INF/scheduler.xml), run in Jetty.
 */
public class SchedulerExampleTest
{
    /**
     * Records from child loggers, such as one named after CmdJob, also reach the handlers on this
     * parent logger.
     */
    private static final java.util.logging.Logger LOG = java.util.logging.Logger.getLogger("com.garlavo.savanna.scheduler");
    /**
     * Logging threads write to this list and the test thread reads it, so each access locks on the
     * list itself.
     */
    private static final List<String> MESSAGES = new ArrayList<String>();
    private static Server server;

    @BeforeClass
    public static void startExample() throws Exception
    {
        Logger.getInstance(SchedulerExampleTest.class);
        // Level.ALL lets records of every level through to the handler.
        LOG.setLevel(Level.ALL);
        LOG.addHandler(new Handler()
        {
            public void publish(LogRecord record)
            {
                synchronized (MESSAGES)
                {
                    MESSAGES.add(record.getLoggerName() + ": " + record.getMessage());
                }
            }

            public void flush()
            {
            }

            public void close()
            {
            }
        });
        // Port 0 lets the server pick a free port; the tests here never connect over HTTP.
        server = new Server(0);
        // The web app's start-up creates the beans that bean() later fetches through
        // BeanManagerFactory. The path is relative to the working directory.
        server.setHandler(new WebAppContext("../example/webapp", "/"));
        server.start();
    }

    @AfterClass
    public static void stopExample() throws Exception
    {
        server.stop();
    }

    private static Object bean(String name)
    {
        return BeanManagerFactory.getBeanManager().getBean(name);
    }

    private static void waitForLog(String message) throws InterruptedException
    {
        // Polls at most 100 times, 100 ms apart (about 10 s), for an exact match of the whole
        // message.
        for (int n = 0; n < 100; n++)
        {
            synchronized (MESSAGES)
            {
                if (MESSAGES.contains(message))
                    return;
            }
            Thread.sleep(100);
        }
        // Lists everything logged so far, to show what came instead.
        fail("not logged: " + message + " in " + MESSAGES);
    }

    @Test
    public void timerSchedulerRunsCommandAndServiceJobs() throws Exception
    {
        Scheduler scheduler = (Scheduler) bean("timerScheduler");
        assertEquals(Scheduler.STATUS_RUNNING, scheduler.getStatus());
        // Waits until the scheduled jobs have run at least once.
        waitForLog(CmdJob.class.getName() + ": Exit code: 0");
        // Class.toString starts with "class ", so the expected text reads "Invoke: class <cipher
        // class>.encrypt".
        waitForLog(ServiceJob.class.getName() + ": Invoke: " + bean("textCipher").getClass() + ".encrypt");
        // A null group matches any group; the first job named uptime is taken.
        Job job = scheduler.getJobs(null, "uptime")[0];
        assertNotNull(job.getLastFireTime());
        assertEquals(Scheduler.STATUS_RUNNING, job.getStatus());
    }

    /** a command that writes much to its error output ends, its error output logged */
    @Test(timeout = 60000)
    public void cmdJobEndsAfterMuchErrorOutput() throws Exception
    {
        // dd writes 100 blocks of 1024 bytes, 102400 bytes in all, and then its record summary,
        // all to its standard error. The timeout fails the test if the job never ends.
        new CmdJob("errors", "dd if=/dev/zero of=/dev/stderr bs=1024 count=100").run();
        waitForLog(CmdJob.class.getName() + ": 100+0 records out");
    }

    /** a service method found by the stored arguments' number and types, these instances of its parameter types */
    @Test
    public void serviceJobCallsTheMethodThatFitsItsArguments()
    {
        // Registers the cache bean as a service of the same name, so that ServiceJob can look it
        // up.
        ServiceDefinition sd = new ServiceDefinition();
        sd.setName("exampleCache");
        sd.setBeanName("exampleCache");
        ((SpringBeanManager) ServiceManagerFactory.getServiceManager()).addServiceDefinition(sd);
        // Two arguments select the two-parameter put; the single Object[][] argument in the next
        // job selects a one-parameter put that this array fits.
        new ServiceJob("put", "exampleCache", "put", new Object[] {"job", "ran"}).run();
        new ServiceJob("puts", "exampleCache", "put", new Object[] {new Object[][] {{"job2", "ran"}}}).run();
        assertEquals("ran", ((Cache) bean("exampleCache")).get("job"));
        assertEquals("ran", ((Cache) bean("exampleCache")).get("job2"));
    }

    @Test
    public void timerSchedulerStoresItsJobsAndLoadsThemWhenItStarts()
    {
        int id = ((Scheduler) bean("timerScheduler")).getJobs(null, "uptime")[0].getId();
        Job[] stored;
        // The result of commit is stored back in txn before the finally block runs rollback. If
        // the lookup throws, rollback still runs on the value that begin returned.
        boolean txn = TransactionUtil.begin();
        try
        {
            stored = ((DaoJob) bean("daoJob")).findJobsByStatus(Scheduler.STATUS_ACTIVE);
            txn = TransactionUtil.commit(txn);
        }
        finally
        {
            TransactionUtil.rollback(txn);
        }
        boolean found = false;
        for (int n = 0; n < stored.length; n++)
            found |= stored[n].getId() == id && "uptime".equals(((CmdJob) stored[n]).getCommand());
        assertTrue("job " + id + " stored and active", found);

        // A new scheduler on the same DAO holds no jobs until start loads the stored ones. These
        // checks therefore see what storage kept, down to the service arguments and the repeat
        // expression.
        TimerScheduler scheduler = new TimerScheduler();
        scheduler.setDao((DaoJob) bean("daoJob"));
        scheduler.start();
        try
        {
            assertEquals("uptime", ((CmdJob) scheduler.getJobs(null, "uptime")[0]).getCommand());
            ServiceJob job = (ServiceJob) scheduler.getJobs(null, "encrypt")[0];
            assertEquals("textCipher", job.getServiceName());
            assertEquals("scheduled", job.getServiceArguments()[0]);
            assertEquals("0 */1", job.getRepeatExpr());
        }
        finally
        {
            scheduler.stop();
        }
    }

    @Test
    public void timerSchedulerKeepsAJobAddedAgainStored()
    {
        TimerScheduler scheduler = new TimerScheduler();
        scheduler.setDao((DaoJob) bean("daoJob"));
        // The same job object is added twice, the second time with a new repeat expression; the
        // loader must find the later expression.
        CmdJob job = new CmdJob("again", "true");
        scheduler.addJob(job);
        job.setRepeatExpr("*/7");
        scheduler.addJob(job);
        TimerScheduler loader = new TimerScheduler();
        loader.setDao((DaoJob) bean("daoJob"));
        // Starting loads the stored jobs; the assertion below reads the loader's job list after
        // stop.
        loader.start();
        loader.stop();
        // Removal comes before the assertion, so the stored job is deleted even when the assertion
        // fails.
        scheduler.removeJob(null, "again");
        assertEquals("*/7", loader.getJobs(null, "again")[0].getRepeatExpr());
    }

    /** TimerScheduler.start loads its jobs while those loaded before fire at once and remove themselves */
    @Test
    public void timerSchedulerStartsWhileItsJobsRemoveThemselves() throws Exception
    {
        // fired counts runs; scheduled counts calls to getRepeatExpr.
        final AtomicInteger fired = new AtomicInteger();
        final AtomicInteger scheduled = new AtomicInteger();
        TimerScheduler scheduler = new TimerScheduler();
        for (int n = 0; n < 3; n++)
        {
            Job job = new Job()
            {
                public void run()
                {
                    fired.incrementAndGet();
                }

                // a job that runs once, scheduled when those scheduled before it have fired
                public String getRepeatExpr()
                {
                    try
                    {
                        // Waits up to 20 × 50 ms = 1 s until every job scheduled so far has fired,
                        // then 100 ms more. The scheduler therefore reads this job while the
                        // earlier ones fire and remove themselves.
                        for (int i = 0; i < 20 && fired.get() < scheduled.get(); i++)
                            Thread.sleep(50);
                        Thread.sleep(100);
                    }
                    catch (InterruptedException ex)
                    {
                    }
                    scheduled.incrementAndGet();
                    return "";
                }
            };
            job.setName("once" + n);
            scheduler.addJob(job);
        }
        scheduler.start();
        // Waits up to 2 s for all three one-time jobs to leave the scheduler.
        for (int n = 0; n < 20 && scheduler.getJobs(null, null).length > 0; n++)
            Thread.sleep(100);
        scheduler.stop();
        assertEquals(3, fired.get());
        assertEquals(0, scheduler.getJobs(null, null).length);
    }

    @Test
    public void quartzSchedulerRunsCronJobFromItsJdbcStore() throws Exception
    {
        Job job = null;
        // Polls for up to 10 s. The cron expression 0/5 * * * * ? fires every fifth second, so a
        // run falls within the first 5 s.
        for (int n = 0; n < 100 && (job == null || job.getLastFireTime() == null); n++)
        {
            Thread.sleep(100);
            job = ((Scheduler) bean("quartzScheduler")).getJobs("DEFAULT", "date")[0];
        }
        assertNotNull(job.getLastFireTime());
        assertEquals("date", ((CmdJob) job).getCommand());
        assertEquals("0/5 * * * * ?", job.getRepeatExpr());
        waitForLog(CmdJob.class.getName() + ": Command: date");
        // File.length gives 0 for a missing file, so this passes only if the file exists and has
        // content.
        assertTrue(new File("../example/webapp/WEB-INF/config/quartz.id").length() > 0);
    }

    /** stopped while its database is lost and its thread waits for a connection; started again after */
    @Test
    public void quartzSchedulerStopsWhileItsDatabaseIsLost() throws Exception
    {
        final QuartzScheduler scheduler = (QuartzScheduler) bean("quartzScheduler");
        final int[] failures = new int[1];
        // Every connection request now fails. Only requests from Quartz's main scheduler thread,
        // whose name ends in _QuartzSchedulerThread, are counted.
        scheduler.setDataSource(new SqlDataSource()
        {
            public Connection getConnection() throws SQLException
            {
                if (Thread.currentThread().getName().endsWith("_QuartzSchedulerThread"))
                    failures[0]++;
                throw new SQLException("lost");
            }
        });
        // its cron job fires every 5 s: a second failure puts the thread in the wait for a connection
        for (int n = 0; n < 300 && failures[0] < 2; n++)
            Thread.sleep(100);
        assertTrue("waits for a connection", failures[0] >= 2);
        // stop runs on its own daemon thread with a 15 s join. A stop that hangs then fails the
        // assertion instead of blocking the run, and it cannot keep the JVM alive.
        Thread stop = new Thread()
        {
            public void run()
            {
                scheduler.stop();
            }
        };
        stop.setDaemon(true);
        stop.start();
        stop.join(15000);
        assertFalse("stopped", stop.isAlive());
        // Restores the real data source and restarts, which leaves the bean running for later
        // tests.
        scheduler.setDataSource((DataSource) bean("jdbcDataSource"));
        scheduler.start();
        assertEquals(Scheduler.STATUS_RUNNING, scheduler.getStatus());
    }

    @Test
    public void dummySchedulerRefusesJobs()
    {
        // The dummy scheduler refuses the job with an IllegalStateException.
        try
        {
            ((Scheduler) bean("dummyScheduler")).addJob(new CmdJob("ls", "ls"));
            fail();
        }
        catch (IllegalStateException ex)
        {
            assertEquals("The scheduler is not enabled", ex.getMessage());
        }
    }
}
