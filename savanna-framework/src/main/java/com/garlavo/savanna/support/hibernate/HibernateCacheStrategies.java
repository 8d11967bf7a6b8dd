/*
 * Holds one bean's cache settings: its name, Hibernate properties, and maps of entity and
 * collection cache strategies. Each setter stores the object it is given and each getter returns
 * that same object, without copying or checking it. The map contents are not read here.
 */
package com.garlavo.savanna.support.hibernate;

import com.garlavo.savanna.common.bean.BeanNameAware;

import java.util.Map;
import java.util.Properties;

public class HibernateCacheStrategies implements BeanNameAware {
	private String name;
	private Properties properties;
	private Map entityCacheStrategies;
	private Map collectionCacheStrategies;
    
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
    
	/**
	 * The container's bean name becomes this object's name through setName.
	 */
	public void setBeanName(String name) {
		this.setName(name);
	}

    
	public Properties getHibernateProperties() {
		return properties;
	}

	public void setHibernateProperties(Properties properties) {
		this.properties = properties;
	}

	public Map getEntityCacheStrategies() {
		return entityCacheStrategies;
	}

	public void setEntityCacheStrategies(Map entityCacheStrategies) {
		this.entityCacheStrategies = entityCacheStrategies;
	}

	public Map getCollectionCacheStrategies() {
		return collectionCacheStrategies;
	}

	public void setCollectionCacheStrategies(Map collectionCacheStrategies) {
		this.collectionCacheStrategies = collectionCacheStrategies;
	}
    
    public String toString() {
    	// Returns null when neither setName nor setBeanName has been called.
    	return name;
    }        
}
