package com.garlavo.savanna.support.axis;

import org.apache.axis.EngineConfiguration;
import org.apache.axis.EngineConfigurationFactory;
import org.apache.axis.WSDDEngineConfiguration;
import org.apache.axis.configuration.EngineConfigurationFactoryFinder;

/**
 * Wraps the default Axis configuration factory so the server side uses AxisEngineConfiguration;
 * the client side is passed through as is.
 */
public class AxisEngineConfigurationFactory implements EngineConfigurationFactory {
    /**
     * Created once and then returned to every caller; m_ignore is true only while the finder is
     * being asked for the default factory.
     */
    private static EngineConfigurationFactory m_factory = null;
    private static boolean  m_ignore   = false;
    private EngineConfiguration m_server;
    private EngineConfiguration m_client;

    private AxisEngineConfigurationFactory(EngineConfigurationFactory factory) {
        // The default server configuration must be a WSDDEngineConfiguration, or this cast throws
        // and newFactory fails.
        m_server = new AxisEngineConfiguration((WSDDEngineConfiguration) factory.getServerEngineConfig());
        m_client = factory.getClientEngineConfig();
    }

    /**
     * The EngineConfigurationFactoryFinder mechanism calls this.  It returns
     * the already created factory if there is one.  Otherwise it asks the
     * EngineConfigurationFactoryFinder for the default factory and wraps
     * its server configuration in an AxisEngineConfiguration.
     */
    public static EngineConfigurationFactory newFactory(Object param) {
        if (m_factory != null) {
            return m_factory;
        } else if (m_ignore) {
            return null;
        }

        // The finder calls back into this method; the ignore flag keeps it from recursing
        m_ignore = true;
        EngineConfigurationFactory factory = EngineConfigurationFactoryFinder.newFactory(param);
        m_ignore = false;

        // If the finder finds no factory, nothing is cached and the next call asks again.
        if (factory != null) m_factory = new AxisEngineConfigurationFactory(factory);
        return m_factory;
    }

    /**
     * Get the server-side engine configuration, which wraps the default
     * server configuration.
     */
    public EngineConfiguration getServerEngineConfig() {
        return m_server;
    }

    /**
     * Get the client-side configuration of the default factory.
     */
    public EngineConfiguration getClientEngineConfig() {
        return m_client;
    }
}
