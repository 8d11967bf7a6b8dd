/*
 * Lets an object be handed a Hibernate Configuration through a setter.
 */
package com.garlavo.savanna.support.hibernate;

import org.hibernate.cfg.Configuration;

public interface ConfigurationAware {
	public void setConfiguration(Configuration cfg);
}
