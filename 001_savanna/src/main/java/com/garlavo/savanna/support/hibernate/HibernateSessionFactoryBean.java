package com.garlavo.savanna.support.hibernate;

import com.garlavo.savanna.common.bean.BeanDetector;
import com.garlavo.savanna.common.bean.BeanDisposable;
import com.garlavo.savanna.common.bean.BeanFactory;
import com.garlavo.savanna.common.bean.BeanManager;
import com.garlavo.savanna.common.bean.BeanManagerFactory;
import com.garlavo.savanna.common.logger.Logger;
import com.garlavo.savanna.common.util.ClassUtil;
import com.garlavo.savanna.common.util.NestedRuntimeException;
import com.garlavo.savanna.common.util.SqlUtil;
import com.garlavo.savanna.common.util.TextUtil;
import com.garlavo.savanna.common.util.UrlUtil;

import java.net.URL;
import java.sql.Connection;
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
import org.hibernate.connection.ConnectionProvider;
import org.hibernate.dialect.Dialect;
import org.hibernate.mapping.Table;
import org.hibernate.tool.hbm2ddl.DatabaseMetadata;
import org.hibernate.transaction.TransactionManagerLookup;

public class HibernateSessionFactoryBean 
                      implements BeanFactory, BeanDisposable, 
                      TransactionManagerLookup, ConnectionProvider {
    private static ThreadLocal m_cargo = new ThreadLocal();
    
    private static Map m_allCfgs = new HashMap();
    
    private Logger m_log = Logger.getInstance(getClass());
    private TransactionManager m_tm;
    private DataSource m_ds;
    private Configuration m_cfg;
    private SessionFactory m_sessionFactory;
    private BeanDetector m_extConfigs;
    private boolean m_schemaUpdate = false;
    private Set m_preCacheEntities = new HashSet();
    
    public HibernateSessionFactoryBean() {
        Map cargo = (Map)m_cargo.get();
        if(cargo != null) {
         m_tm = (TransactionManager)cargo.get("transactionManager");
            m_ds = (DataSource)cargo.get("dataSource");
        }
    }
    
    static Map getAllConfigs() {
        return m_allCfgs;
    }
    
    private synchronized Configuration getConfig() {
        if(m_cfg == null) {
            m_cfg = new Configuration();
            m_cfg.setProperty("hibernate.connection.release_mode",
			            ConnectionReleaseMode.ON_CLOSE.toString());
        }
        return m_cfg;
    }
    
    
	/**
	 * enable JTA TransactionManager
	 */
	public void setJtaTransactionManager(TransactionManager tm) {
        getConfig().setProperty("hibernate.transaction.manager_lookup_class", getClass().getName());
        m_tm = tm; // dependency injection 
	}

	public void setDataSource(DataSource dataSource) {
        getConfig().setProperty("hibernate.connection.provider_class", getClass().getName());
        m_ds = dataSource; // dependency injection
	} 

	public void setHibernateProperties(Properties props) {
        getConfig().addProperties(props);
	}    

	public void setMappingResources(String[] resources) {
        Configuration config = getConfig();
        addMappingResources(resources, config);
	}       
    
    private void addMappingResources(String[] resources, Configuration config) {
        for(int i=0; i<resources.length; i++) {
            try {
                URL[] urls = ClassUtil.getResources(resources[i]);
                for(int n=0; n<urls.length; n++) {
                    m_log.debug("Load " + resources[i] + " :" + urls[n]);
                    config.addInputStream(UrlUtil.getInputStream(urls[n]));
                }
            }
            catch(Exception ex) { // log and continue with the next resource
                m_log.error(ex);
            }
        }
    }

    public void setSchemaUpdate(boolean schemaUpdate) {
        m_schemaUpdate = schemaUpdate;
    }

    
    public void setEntityCacheStrategies(Map strats) {        
        Configuration config = getConfig();
        addEntityCacheStrategies(strats, config);
    }
    
    private void addEntityCacheStrategies(Map strats, Configuration config) {
        for(Iterator i=strats.entrySet().iterator(); i.hasNext();) {
            Map.Entry entry = (Map.Entry)i.next();
            String className = (String)entry.getKey();
            if(config.getClassMapping(className) == null){
                m_log.debug("No mapping for "+className);
                continue;
            }
            String strategy = (String)entry.getValue();
            if(TextUtil.isEmpty(strategy) || "no-cache".equals(strategy)){
              m_log.debug("No cache for "+className);
              strategy = null;
            }
            config.setCacheConcurrencyStrategy(className, strategy);
            
            // pre-cache
            if ("read-only".equals(strategy)) {
            	m_preCacheEntities.add(className);
            }
        }
    }
    
    public void setPreCacheEntities(List entities) {        
        m_preCacheEntities.addAll(entities);
    }

    public void setCollectionCacheStrategies(Map strats) {          
        Configuration config = getConfig();
        addCollectionCacheStrategies(strats, config);
    }
    
    private void addCollectionCacheStrategies(Map strats, Configuration config) {
        for(Iterator i=strats.entrySet().iterator(); i.hasNext();) {
            Map.Entry entry = (Map.Entry)i.next();
            String colRole = (String)entry.getKey();
            if(config.getCollectionMapping(colRole) == null){
                m_log.debug("No mapping for "+colRole);
                continue;
            }
            String strategy = (String)entry.getValue();
            if(TextUtil.isEmpty(strategy) || "no-cache".equals(strategy)){
              m_log.debug("No cache for "+colRole);
              strategy = null;
            }           
            config.setCollectionCacheConcurrencyStrategy(colRole, strategy);
        }
    }
 
    public void setInterceptor(Interceptor interceptor) {
        getConfig().setInterceptor(interceptor);
    }
    
    /**
     * set event listeners
     */
    public void setEventListeners(Map eventListeners) {
        Iterator itr = eventListeners.entrySet().iterator();
        while (itr.hasNext()) {
        	Map.Entry entry = (Map.Entry) itr.next();
        	List listeners = (List)entry.getValue();
            getConfig().setListeners((String)entry.getKey(), (String[])listeners.toArray(new String[listeners.size()]));
        }
    }

    
    public void setExtConfigs(BeanDetector acd) {
        m_extConfigs = acd;
    }
    
    private void initialize() throws Exception {
        Map cargo = new HashMap();
        cargo.put("transactionManager", m_tm);
        cargo.put("dataSource", m_ds);
        m_cargo.set(cargo);
        
        m_log.info("Initialize");
        Configuration cfg = getConfig();
        m_allCfgs.put(cfg, m_ds);
        extConfig(cfg);
        overrideCacheProperties(cfg);
        m_sessionFactory = cfg.buildSessionFactory();
        m_cargo.set(null);
        
        int classes = 0;
        int tables = 0;
        for (Iterator classIterator = cfg.getClassMappings(); classIterator.hasNext();) {
            classes++;
            classIterator.next();
        }
        for (Iterator tableIterator = cfg.getTableMappings(); tableIterator.hasNext();) {
            Table table = (Table)tableIterator.next();
            if (table.isPhysicalTable()) {
                tables++;
            }
        }
        m_log.info("Loaded " + classes + " classes " + tables + " tables");
        if(m_schemaUpdate) {
            updateSchema();
        }
        
        // pre-cache
        preCache();
    }


    /**
     * Applies the bean "cacheStrategy.&lt;region&gt;" for the data source's
     * cache region, or disables caching if no such bean is defined.
     */
    private void overrideCacheProperties(Configuration cfg) {
        String cacheRegion = HibernateCacheProvider.getCacheRegion(m_ds);
        if(TextUtil.isEmpty(cacheRegion)) {
            m_log.debug("Use default dao cache strategy (no overriden region found)");
            return;
        }
        BeanManager bm = BeanManagerFactory.getBeanManager();
        String strategyName = "cacheStrategy." + cacheRegion;
        if(bm.isBeanDefined(strategyName)) {
            m_log.info("Use custom dao cache strategy: " + strategyName);       
            mergeConfig(cfg, bm.getBean(strategyName));
            // use HibernateCacheProvider if no provider is defined in strategy
            if(TextUtil.isEmpty(cfg.getProperty("hibernate.cache.provider_class"))) {
                cfg.setProperty("hibernate.cache.provider_class", 
                        (cacheProviderClass==null?(cacheProviderClass=loadClass("com.garlavo.savanna.support.hibernate.HibernateCacheProvider")):cacheProviderClass).getName());
            }
        }
        else {
            m_log.info(strategyName + " not found in cache-strategy configuration, disable cache");  
            cfg.setProperty("hibernate.cache.use_second_level_cache", "false"); 
            cfg.setProperty("hibernate.cache.use_query_cache", "false");
        }
    }
    
    private void extConfig(Configuration cfg) {
        if(m_extConfigs==null || m_extConfigs.isEmpty()) {
            m_log.debug("Extra config not defined.");
            return;
        }
        
        // merge ext-config
        for(int i=0; i<m_extConfigs.getBeans().length; i++){
            mergeConfig(cfg, m_extConfigs.getBeans()[i]);
        }
    }

    private void mergeConfig(Configuration cfg, Object cfgObj) {
     if(cfgObj instanceof HibernateConfig) {
         HibernateConfig extCfg = null;
         extCfg = (HibernateConfig)cfgObj;
         m_log.info("Merge extra Hibernate config: " + cfgObj);
         if(extCfg.getMappingResources() != null) {
                addMappingResources(extCfg.getMappingResources(), cfg);
         }
        }
        if(cfgObj instanceof HibernateCacheStrategies) {            
            HibernateCacheStrategies extCache = (HibernateCacheStrategies)cfgObj;
            if(extCache.getHibernateProperties()!=null){
                cfg.mergeProperties(extCache.getHibernateProperties());
            }
            if(extCache.getEntityCacheStrategies()!=null) {
                addEntityCacheStrategies(extCache.getEntityCacheStrategies(), cfg);
            }
            if(extCache.getCollectionCacheStrategies()!=null) {
                addCollectionCacheStrategies(extCache.getCollectionCacheStrategies(), cfg);
            }
        }
    }
    
    /**
	 * Execute Schema updates
	 */
	private void updateSchema() throws Exception {
	    m_log.info("Updating database schema");
	    m_tm.begin();
	    boolean txn = true; // begins transaction for updating schema 
        Statement stmt = null;
	    try {	        
	        Configuration config = getConfig();
	        Session session = m_sessionFactory.getCurrentSession();
		    Connection conn = session.connection();
		    Dialect dialect = Dialect.getDialect(config.getProperties());
            DatabaseMetadata metadata = new DatabaseMetadata(conn, dialect);
            stmt = conn.createStatement();
            String[] sql = config.generateSchemaUpdateScript(dialect, metadata);
    		for (int n = 0; n < sql.length; n++) {
    			m_log.debug(sql[n]);
    			stmt.executeUpdate(sql[n]);
    		}
    		m_tm.commit();
    		txn = false;
	    } finally {
	        SqlUtil.close(stmt);
	        if(txn) {
	            try {
	                m_tm.rollback();
	            } catch(Exception ex) {
	                m_log.error(ex);
	            }
	        }
	    }
    }
    
    /**
     * pre-cache read-only entities
     */
    public void preCache() {
    	String useSLC = m_cfg.getProperty("hibernate.cache.use_second_level_cache");
    	if ("false".equalsIgnoreCase(useSLC)) {
    		m_log.info("No pre cache when second level cache is disabled");
    		return;
    	}
    	m_log.info("Pre cache entities: "+m_preCacheEntities); 
    	if (m_preCacheEntities != null && !m_preCacheEntities.isEmpty()) {
	    	Session session = m_sessionFactory.openSession();
	        Transaction txn = session.beginTransaction();
	    	try {
		    	Iterator i = m_preCacheEntities.iterator();
		    	while (i.hasNext()) {
		    		String entity = (String)i.next();
			    	try {
				    	List list = session.createQuery("from "+entity).list();
				    	if (m_log.isInfoEnabled()) m_log.info("Pre cache "+entity+", number: "+list.size());
			    	} catch(WrongClassException we) {
			    		m_log.warn("Fail to load entity: "+entity+", cause: "+we.getMessage());
			    	} catch(HibernateException e) {
			    		m_log.warn("Fail to load entity: "+entity);
			    		throw e;
			    	}
		    	}
		        txn.commit();
	    	} catch(Exception e ) {
	    		txn.rollback();
	    		throw new NestedRuntimeException(e);
	    	} finally {
	            session.close();
	    	}
	    }    	
    }
    
    // ------ implement TransactionManagerLookup ------
    public TransactionManager getTransactionManager(Properties props) throws HibernateException {
        if(m_tm == null) {
            throw new HibernateException("TransactionManager not configured!");
        }
        return m_tm;
    }
    
    public String getUserTransactionName() {
        return null;
    }
    
    
    // ------ implement ConnectionProvider ------
    public void configure(Properties props) throws HibernateException {
        if(m_ds == null) {
            throw new HibernateException("DataSource not configured!");
        }
    }

    public Connection getConnection() throws SQLException {
        return m_ds.getConnection();
    }

    public void closeConnection(Connection conn) throws SQLException {
        if(conn != null) {
            conn.close();
        }
    }
 
    // ------ implement ConnectionProvider ------
    public void close() {
    }

    public boolean supportsAggressiveRelease() {
        return false;
    }
    
    
    // ------ implement BeanFactory ------   
    public synchronized Object getObject() throws Throwable {
        if(m_sessionFactory == null) {
            initialize();
        }    
        return m_sessionFactory;
    }
    
    // ------ implement BeanDisposable ------
    public void beanDispose() {
        if(m_sessionFactory != null) {
            m_sessionFactory.close();
        }
    }
    
    
	static Class cacheProviderClass;


	static Class loadClass(String className)
	  {
	    try {
	      return Class.forName(className); } catch (ClassNotFoundException e) {
	      throw new NoClassDefFoundError(e.getMessage());
	    }
	  }
}
