package com.garlavo.savanna.support.axis;

import org.apache.axis.EngineConfiguration;
import org.apache.axis.Handler;
import org.apache.axis.deployment.wsdd.WSDDProvider;
import org.apache.axis.deployment.wsdd.WSDDService;

/**
 * The WSDD provider <code>java:SAVANNA/RPC</code> that AxisEngineConfiguration
 * deploys the savanna services with. Axis finds it through
 * META-INF/services/org.apache.axis.deployment.wsdd.Provider.
 */
public class WSDDSavannaRPCProvider extends WSDDProvider {
    /**
     * Deployments refer to this name as java:SAVANNA/RPC, so renaming it breaks them.
     */
    public String getName() {
        return "SAVANNA/RPC";
    }

    public Handler newProviderInstance(WSDDService service, EngineConfiguration registry)
            throws Exception {
        // Each deployed service gets its own provider.
        return new SavannaRPCProvider();
    }
}
