package com.garlavo.savanna.support.hibernate;

/**
 * Mapping files that a module adds to the session factory: the
 * <code>HibernateSessionFactoryBean</code> finds every bean of this type
 * through its <code>extConfigs</code> detector and loads its mapping
 * resources (classpath patterns, e.g. <code>com/acme/**&#47;*.hbm.xml</code>).
 */
public class HibernateConfig {
	/**
	 * Null leaves the session factory unchanged; each pattern may match several resources, and
	 * every match is loaded.
	 */
	private String[] mappingResources;

	public String[] getMappingResources() {
		return mappingResources;
	}

	public void setMappingResources(String[] mappingResources) {
		this.mappingResources = mappingResources;
	}
}
