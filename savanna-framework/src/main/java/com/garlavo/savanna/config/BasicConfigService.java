package com.garlavo.savanna.config;

/**
 * The settings of this instance of the application. Its id prefixes the names the instance uses on shared
 * servers (Redis cache namespaces, JMS destinations and client ids), so that several instances can share them.
 */
public class BasicConfigService {

	/**
	 * Null until set; nothing here checks for null or for a duplicate id.
	 */
	private String instanceID;

	public String getInstanceID() {
		return instanceID;
	}

	public void setInstanceID(String instanceID) {
		this.instanceID = instanceID;
	}
}
