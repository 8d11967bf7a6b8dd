/*
 * Builds a Hibernate SessionFactory lazily on the first getObject, from a Configuration filled by
 * the setters. The class also serves as Hibernate's TransactionManagerLookup and
 * ConnectionProvider: setJtaTransactionManager and setDataSource name this class in the
 * Configuration, so Hibernate creates its own instance while building. That instance reads the
 * transaction manager and data source from the thread-local cargo, which initialize fills before
 * buildSessionFactory and clears after it. initialize fixes the order: dialect, mappings, extra
 * configs, cache strategies, interceptor, cache properties, build, then optional schema update and
 * pre-caching.
 */
package com.garlavo.savanna.support.hibernate;

import com.garlavo.savanna.common.bean.BeanDetector;
import com.garlavo.savanna.common.bean.BeanDisposable;
import com.garlavo.savanna.common.bean.BeanFactory;
import com.garlavo.savanna.common.bean.BeanManager;
import com.garlavo.savanna.common.bean.BeanManagerFactory;
import com.garlavo.savanna.common.db.DBAdapter;
import com.garlavo.savanna.common.db.DBConnectException;
import com.garlavo.savanna.common.event.EventManager;
import com.garlavo.savanna.common.logger.Logger;
import com.garlavo.savanna.common.util.ClassUtil;
import com.garlavo.savanna.common.util.Config;
import com.garlavo.savanna.common.util.NestedRuntimeException;
import com.garlavo.savanna.common.util.SqlUtil;
import com.garlavo.savanna.common.util.TextUtil;
import com.garlavo.savanna.common.util.UrlUtil;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.sql.DataSource;
import javax.transaction.TransactionManager;

import org.hibernate.ConnectionReleaseMode;
import org.hibernate.HibernateException;
import org.hibernate.Interceptor;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;
import org.hibernate.WrongClassException;
import org.hibernate.cfg.Configuration;
import org.hibernate.cfg.Environment;
import org.hibernate.connection.ConnectionProvider;
import org.hibernate.dialect.Dialect;
import org.hibernate.mapping.Table;
import org.hibernate.tool.hbm2ddl.DatabaseMetadata;
import org.hibernate.transaction.TransactionManagerLookup;

public class HibernateSessionFactoryBean implements BeanFactory, BeanDisposable, TransactionManagerLookup, ConnectionProvider
{
    /**
     * Per-thread hand-off of the transaction manager and data source to instances that Hibernate
     * creates during buildSessionFactory; set only for the length of initialize.
     */
    private static ThreadLocal m_cargo = new ThreadLocal();
    
    /**
     * Maps each initialized Configuration to its DataSource; getAllConfigs returns this same map,
     * not a copy.
     */
    private static Map m_allCfgs = new HashMap();
    
    private Logger m_log = Logger.getInstance(getClass());
    private TransactionManager m_tm;
    private DataSource m_ds;
    private String m_detectedDbtype;
    private Configuration m_cfg;
    private SessionFactory m_sessionFactory;
    private String[] m_mappingResources;
    private BeanDetector m_extConfigs;
    private BeanDetector overrideInterceptor;
    private boolean m_schemaUpdate = false;
    private Set m_preCacheEntities = new HashSet();
    private Map m_entityCacheStrategies;
    private Map m_collectionCacheStrategies;
    
    /**
     * Cargo is present only when Hibernate creates the instance inside initialize on the same
     * thread; an instance built any other way starts with both fields null until the setters run.
     */
    public HibernateSessionFactoryBean()
    {
        Map cargo = (Map)m_cargo.get();
        if (cargo != null)
        {
            m_tm = (TransactionManager)cargo.get("transactionManager");
            m_ds = (DataSource)cargo.get("dataSource");
        }
    }
    
    static Map getAllConfigs()
    {
        return m_allCfgs;
    }
    
    /**
     * Synchronized lazy creation, so every setter and initialize share one Configuration;
     * connections are released only when the session closes unless the supplied properties
     * override it.
     */
    protected synchronized Configuration getConfig()
    {
        if (m_cfg == null)
        {
            m_cfg = new Configuration();
            m_cfg.setProperty(
                Environment.RELEASE_CONNECTIONS, 
                ConnectionReleaseMode.ON_CLOSE.toString());
        }
        return m_cfg;
    }
    
    /**
     * Setting the lookup class to this class's name is what makes Hibernate call
     * getTransactionManager on the instance created through the cargo.
     */
    public void setJtaTransactionManager(TransactionManager tm)
    {
        getConfig().setProperty(
            "hibernate.transaction.manager_lookup_class", 
            getClass().getName());
        m_tm = tm;
    }

    /**
     * Likewise names this class as the connection provider, so Hibernate's connections come from
     * getConnection on that instance.
     */
    public void setDataSource(DataSource dataSource)
    {
        getConfig().setProperty(
            "hibernate.connection.provider_class", 
            getClass().getName());
        m_ds = dataSource;
    }
    
    public void setHibernateProperties(Properties props)
    {
        getConfig().addProperties(props);
    }
    
    public void setMappingResources(String[] resources)
    {
        m_mappingResources = resources;
    }
    
    /**
     * Each resource path may match several classpath URLs, and every match is added; an exception
     * skips the rest of that resource's URLs but not the following resources.
     */
    protected void addMappingResources(String[] resources, Configuration config)
    {
        // m_detectedDbtype is only filled when detectDialect had to detect the dialect; with an
        // explicit hibernate.dialect it stays null and every stream is added unconverted.
        String dbType = m_detectedDbtype;
        for (int i = 0; i < resources.length; i++)
        {
            try
            {
                URL[] urls = ClassUtil.getResources(resources[i]);
                for (int n = 0 ; n < urls.length ; n++)
                {
                    if (m_log.isDebugEnabled())
                        m_log.debug("Load " + resources[i] + " :" + urls[n]);
                    InputStream is = UrlUtil.getInputStream(urls[n]);
                    if (dbType != null && !DBAdapter.isMSSQL(dbType)){
                        is = HibernateDBAdapter.convertMappingFileInputStream(dbType, is);
                    }
                    config.addInputStream(is);
                }
            }
            catch(Exception ex)
            {
                m_log.error(ex);
            }
        }
    }
    
    private void detectDialect()
    {
        String propertyName = "hibernate.dialect";
        if (TextUtil.isEmpty(getConfig().getProperty(propertyName)))
        {
            String dialect = DBAdapter.getHibernateDialect(detectDBType());
            getConfig().setProperty(propertyName, dialect);
            m_log.info("Dialect detected: " + dialect);
        }
    }
    
    /**
     * Opens one connection from m_ds (which must be set), reads the product name, caches it, and
     * always closes the connection; a SQLException becomes a DBConnectException.
     */
    private String detectDBType()
    {
        if (m_detectedDbtype != null)
            return m_detectedDbtype;
        
        Connection conn = null;
        try
        {
            conn = m_ds.getConnection();
            DatabaseMetaData dmd = conn.getMetaData();
            return m_detectedDbtype = dmd.getDatabaseProductName();
        }
        catch(SQLException ex)
        {
            throw new DBConnectException("getDatabaseProductName", ex);
        }
        finally
        {
            SqlUtil.close(conn);
        }
    }
    
    public void setSchemaUpdate(boolean schemaUpdate)
    {
        m_schemaUpdate = schemaUpdate;
    }
    
    public void setEntityCacheStrategies(Map strategies)
    {
        m_entityCacheStrategies = strategies; // set once the mappings are loaded
    }
    
    /**
     * Keys are mapped class names, values strategy names. Classes with no mapping are skipped, so
     * mappings must already be in the Configuration.
     */
    private void addEntityCacheStrategies(Map strategies, Configuration config)
    {
        Iterator i = strategies.entrySet().iterator();
        while (i.hasNext())
        {
            Map.Entry entry = (Map.Entry)i.next();
            String className = (String)entry.getKey();
            
            if (config.getClassMapping(className) == null)
            {
                if (m_log.isDebugEnabled())
                    m_log.debug("No mapping for " + className);
                continue;
            }
            
            String strategy = (String)entry.getValue();
            // An empty value or "no-cache" turns into a null strategy, which is still passed on,
            // so the class ends up uncached.
            if (TextUtil.isEmpty(strategy) || "no-cache".equals(strategy))
            {
                m_log.debug("No cache for " + className);
                strategy = null;
            }
            config.setCacheConcurrencyStrategy(className, strategy);
            // Every read-only entity is also queued for preCache; for example, a class mapped to
            // "read-only" is cached and then fully loaded once at startup.
            if ("read-only".equals(strategy))
                m_preCacheEntities.add(className);
        }
    }
    
    /**
     * Adds to the set, so a name given here and also derived from a read-only strategy is loaded
     * only once.
     */
    public void setPreCacheEntities(List entities)
    {
        m_preCacheEntities.addAll(entities);
    }
    
    public void setCollectionCacheStrategies(Map strategies)
    {
        m_collectionCacheStrategies = strategies; // set once the mappings are loaded
    }
    
    /**
     * Same rules as the entity version, keyed by collection role; no pre-caching is queued for
     * collections.
     */
    private void addCollectionCacheStrategies(Map strategies, Configuration config)
    {
        Iterator i = strategies.entrySet().iterator();
        while (i.hasNext())
        {
            Map.Entry entry = (Map.Entry)i.next();
            String colRole = (String)entry.getKey();
            
            if (config.getCollectionMapping(colRole) == null)
            {
                m_log.debug("No mapping for " + colRole);
                continue;
            }
            
            String strategy = (String)entry.getValue();
            if (TextUtil.isEmpty(strategy) || "no-cache".equals(strategy))
            {
                m_log.debug("No cache for " + colRole);
                strategy = null;
            }
            config.setCollectionCacheConcurrencyStrategy(colRole, strategy);
        }
    }

    public void setInterceptor(Interceptor interceptor)
    {
        setInterceptor(getConfig(), interceptor);
    }
    
    /**
     * Each key is an event type and each value a List of listener class names, turned into the
     * String array that Configuration.setListeners takes.
     */
    public void setEventListeners(Map eventListeners) {
    	Iterator itr = eventListeners.entrySet().iterator();
    	while ( itr.hasNext() ) {
    		Map.Entry entry = (Map.Entry)itr.next();
    		List listeners = (List)entry.getValue();
    		getConfig().setListeners((String)entry.getKey(), (String[])listeners.toArray(new String[listeners.size()]));
    	}
    }

    public void setExtConfigs(BeanDetector detector)
    {
        m_extConfigs = detector;
    }
    
    public void setOverrideInterceptor(BeanDetector overrideInterceptor)
    {
        this.overrideInterceptor = overrideInterceptor;
    }

    /**
     * Runs once, from getObject, under its lock.
     */
    private void initialize() throws Exception
    {
        Map cargo = new HashMap();
        cargo.put("transactionManager", m_tm);
        cargo.put("dataSource", m_ds);
        // Must precede buildSessionFactory so the provider and lookup instances Hibernate creates
        // can read m_tm and m_ds.
        m_cargo.set(cargo);

        m_log.info("Initialize");

        Configuration cfg = getConfig();
        m_allCfgs.put(cfg, m_ds);
        detectDialect();
        if (m_mappingResources != null)
            addMappingResources(m_mappingResources, cfg);
        extConfig(cfg);
        if (m_entityCacheStrategies != null)
            addEntityCacheStrategies(m_entityCacheStrategies, cfg);
        if (m_collectionCacheStrategies != null)
            addCollectionCacheStrategies(m_collectionCacheStrategies, cfg);
        // Runs after all mappings and strategies, so an interceptor found here replaces any set
        // through setInterceptor.
        overrideInterceptor(cfg);
        overrideCacheProperties(cfg);
        m_sessionFactory = cfg.buildSessionFactory();

        // Cleared only after a successful build.
        m_cargo.set(null);
        
        int classes = 0;
        int tables = 0;
        
        // Both counts only feed the log line below; abstract tables are left out of the table
        // count.
        Iterator i = cfg.getClassMappings();
        while (i.hasNext())
        {
            classes++;
            i.next();
        }

        Iterator i1 = cfg.getTableMappings();
        while (i1.hasNext())
        {
            Table table = (Table)i1.next();
            if (table.isPhysicalTable())
                tables++;
        }
        
        m_log.info("Loaded " + classes + " classes " + tables + " tables");
        
        if (m_schemaUpdate)
            updateSchema();
        // Runs even without a schema update; preCache itself decides whether second-level caching
        // is off.
        preCache();
    }
    
    private void overrideInterceptor(Configuration cfg){
        if (overrideInterceptor == null || overrideInterceptor.isEmpty())
        {
            m_log.info("Override Interceptor is not defined.");
        }
        else
        {
            // Only the first detected bean is used, and a bean that is not an Interceptor is
            // ignored without a message.
            Object bean = overrideInterceptor.getBeans()[0];
            if (bean instanceof Interceptor) {
            	setInterceptor(cfg, (Interceptor)bean);
                try {
                    // Looked up by reflection; a missing method or an exception thrown by it is
                    // logged as a warning and does not stop initialization.
                    Method method = bean.getClass().getMethod("setTransactionManager", TransactionManager.class);
                    method.invoke(bean, m_tm);
                } catch (Exception e) {
                    m_log.warn("interceptor doesn't find setTransactionManager method.");
                }
        	}
        }
    }
    
    private void setInterceptor(Configuration cfg, Interceptor interceptor) {
	    cfg.setInterceptor(interceptor);
	    if (interceptor instanceof ConfigurationAware){
	    	((ConfigurationAware)interceptor).setConfiguration(cfg);
	    }
    }
    
    /**
     * With a region, a bean named "cacheStrategy." plus the region name is looked up; for a region
     * named "orders" that is "cacheStrategy.orders".
     */
    private void overrideCacheProperties(Configuration cfg) {
        if (Config.isDebug())
        {
            m_log.info("Generate statistics in debug mode");
            cfg.setProperty(Environment.GENERATE_STATISTICS, "true");
        }
        
        // No region means the Configuration keeps whatever cache settings it already has.
        String cacheRegion = HibernateCacheProvider.getCacheRegion(m_ds);
        if (TextUtil.isEmpty(cacheRegion))
        {
            m_log.debug("Use default dao cache strategy (no overriden region found)");
            return;
        }
        
        BeanManager bm = BeanManagerFactory.getBeanManager();
        
        String strategyName = "cacheStrategy." + cacheRegion;
        if (bm.isBeanDefined(strategyName))
        {
            m_log.info("Use custom dao cache strategy: " + strategyName);
            mergeConfig(cfg, bm.getBean(strategyName));
            
            // The custom provider is only a default; a provider set by the merged strategy stays
            // in place.
            if (TextUtil.isEmpty(cfg.getProperty(Environment.CACHE_PROVIDER)))
                cfg.setProperty(
                    Environment.CACHE_PROVIDER, 
                    HibernateCacheProvider.class.getName());
            
        }
        else
        {
            m_log.info(strategyName + " not found in cache-strategy configuration, disable cache");
            // Turning off the second-level cache here also makes preCache skip its work.
            cfg.setProperty(Environment.USE_SECOND_LEVEL_CACHE, "false");
            cfg.setProperty(Environment.USE_QUERY_CACHE, "false");
        }
    }
    
    private void extConfig(Configuration cfg)
    {
        if (m_extConfigs == null || m_extConfigs.isEmpty())
        {
            m_log.debug("Extra config not defined.");
            return;
        }
        
        for (int i = 0 ; i < m_extConfigs.getBeans().length ; i++)
        {
            Object cfgObj = m_extConfigs.getBeans()[i];
            mergeConfig(cfg, cfgObj);
        }
    }
    
    /**
     * An object may be both a HibernateConfig and a HibernateCacheStrategies and then gets both
     * merges; objects of any other type are ignored.
     */
    private void mergeConfig(Configuration cfg, Object cfgObj)
    {
        if (cfgObj instanceof HibernateConfig)
        {
            HibernateConfig extCfg = (HibernateConfig)cfgObj;
            m_log.info("Merge extra Hibernate config: " + cfgObj);
            
            if (extCfg.getMappingResources() != null)
                addMappingResources(extCfg.getMappingResources(), cfg);
        }
        
        if (cfgObj instanceof HibernateCacheStrategies)
        {
            HibernateCacheStrategies extCache = (HibernateCacheStrategies)cfgObj;
            if (extCache.getHibernateProperties() != null)
                cfg.addProperties(extCache.getHibernateProperties());
            
            if (extCache.getEntityCacheStrategies() != null)
                addEntityCacheStrategies(extCache.getEntityCacheStrategies(), cfg);
            
            if (extCache.getCollectionCacheStrategies() != null)
                addCollectionCacheStrategies(extCache.getCollectionCacheStrategies(), cfg);
        }
    }
    
    /**
     * Applies the update script inside a JTA transaction begun on m_tm; any failure rolls back,
     * logs a rollback error, and still propagates the original exception.
     */
    private void updateSchema() throws Exception
    {
        m_log.info("Updating database schema");
        m_tm.begin();
        boolean txn = true;
        Statement stmt = null;
        try
        {
            Configuration config = getConfig();
            // getCurrentSession depends on the session context Hibernate is configured with, which
            // has to find the transaction begun above.
            Session session = m_sessionFactory.getCurrentSession();
            Connection conn = session.connection();
            Dialect dialect = Dialect.getDialect(config.getProperties());
            DatabaseMetadata metadata = new DatabaseMetadata(conn, dialect);
            stmt = conn.createStatement();
            // The script is what Hibernate computes from the live database metadata; each
            // statement is logged at debug level before it runs.
            String[] sql = config.generateSchemaUpdateScript(dialect, metadata);
            for (int n = 0 ; n < sql.length ; n++)
            {
                m_log.debug(sql[n]);
                
                stmt.executeUpdate(sql[n]);
            }
            m_tm.commit();
            txn = false;
        }
        finally
        {
            SqlUtil.close(stmt);
            if (txn)
            {
                try
                {
                    m_tm.rollback();
                }
                catch(Exception ex)
                {
                    m_log.error(ex);
                }
            }
            // the session of this thread holds the connection taken above: closed
            EventManager.getInstance().publish(HibernateSessionEvent.CLOSE_SESSION_EVENT);
        }
    }
    
    /**
     * Call only after initialize, since m_cfg and m_sessionFactory are read directly; only the
     * exact value "false" in any case skips it, and an unset property does not.
     */
    public void preCache()
    {
        String useSLC = m_cfg.getProperty(Environment.USE_SECOND_LEVEL_CACHE);
        if ("false".equalsIgnoreCase(useSLC))
        {
            m_log.info("No pre cache when second level cache is disabled");
            return;
        }
        
        m_log.info("Pre cache entities: " + m_preCacheEntities);
        if (m_preCacheEntities == null || m_preCacheEntities.isEmpty())
            return;

        Session session = m_sessionFactory.openSession();
        Transaction txn = session.beginTransaction();
        try
        {
            Iterator i = m_preCacheEntities.iterator();
            while (i.hasNext())
            {
                String entity = (String)i.next();
                try
                {
                    // Loading every row with a plain HQL query fills the second-level cache for
                    // the entity.
                    List list = session.createQuery("from " + entity).list();
                    if (m_log.isInfoEnabled())
                        m_log.info("Pre cache " + entity + ", number: " + list.size());
                }
                catch(WrongClassException we)
                {
                    // A WrongClassException is only logged, so the remaining entities still load.
                    m_log.warn("Fail to load entity: " +entity + ", cause: " + we.getMessage());
                }
                catch(HibernateException e)
                {
                    m_log.warn("Fail to load entity: " + entity);
                    throw e;
                }
            }
            txn.commit();
        }
        catch(Exception e)
        {
            // Any other failure rolls back and is rethrown wrapped in NestedRuntimeException,
            // which fails getObject.
            txn.rollback();
            throw new NestedRuntimeException(e);
        }
        finally
        {
            session.close();
        }
    }
    
    /**
     * Called on the instance Hibernate creates, whose m_tm came from the cargo; null means no
     * transaction manager was supplied.
     */
    public TransactionManager getTransactionManager(Properties props) throws HibernateException
    {
        if (m_tm == null)
            throw new HibernateException("TransactionManager not configured!");
        return m_tm;
    }
    
    public String getUserTransactionName()
    {
        return null;
    }
    
    /**
     * Checks only that a data source arrived through the cargo; the properties are not read.
     */
    public void configure(Properties props) throws HibernateException
    {
        if (m_ds == null)
            throw new HibernateException("DataSource not configured!");
    }
    
    public Connection getConnection() throws SQLException
    {
        return m_ds.getConnection();
    }
    
    public void closeConnection(Connection conn) throws SQLException
    {
        if (conn != null)
            conn.close();
    }
    
    /**
     * Does nothing, so the data source is not shut down here.
     */
    public void close()
    {
    }
    
    public boolean supportsAggressiveRelease()
    {
        return false;
    }

    /**
     * Synchronized so concurrent callers build the factory only once; if initialize throws, the
     * field stays null and the next call tries again.
     */
    public synchronized Object getObject() throws Throwable
    {
        if (m_sessionFactory == null)
            initialize();
        return m_sessionFactory;
    }

    /**
     * Closes the factory only if getObject ever built it.
     */
    public void beanDispose()
    {
        if (m_sessionFactory != null)
            m_sessionFactory.close();
    }
}
