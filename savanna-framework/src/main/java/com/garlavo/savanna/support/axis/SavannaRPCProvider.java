package com.garlavo.savanna.support.axis;

import com.garlavo.savanna.common.bean.BeanManager;
import com.garlavo.savanna.common.bean.BeanManagerFactory;
import com.garlavo.savanna.common.service.ServiceManagerFactory;
import com.garlavo.savanna.support.ws.WebServiceSupport;

import org.apache.axis.AxisFault;
import org.apache.axis.MessageContext;
import org.apache.axis.providers.java.RPCProvider;
import org.w3c.dom.Document;

/**
 * RPC provider that calls the service bean of the ServiceManager that the
 * SOAP service is named after, instead of a new instance of its class. The
 * WSDL it generates goes through every WebServiceSupport bean.
 */
public class SavannaRPCProvider extends RPCProvider {
    /**
     * clsName is ignored: the bean is looked up by the SOAP service name, so each deployed service
     * name must match a service known to the ServiceManager.
     */
    protected Object makeNewServiceObject(MessageContext msgContext, String clsName)
            throws Exception {
        return ServiceManagerFactory.getServiceManager().getService(msgContext.getService().getName());
    }

    public void generateWSDL(MessageContext msgContext) throws AxisFault {
        super.generateWSDL(msgContext);

        BeanManager bm = BeanManagerFactory.getBeanManager();
        String[] names = bm.getBeanNames(WebServiceSupport.class);
        for (int n = 0; n < names.length; n++) {
            // The document is read again on each pass so each bean post-processes the previous
            // bean's output; with no such beans the WSDL from super stays unchanged.
            Document doc = (Document) msgContext.getProperty("WSDL");
            msgContext.setProperty("WSDL", ((WebServiceSupport) bm.getBean(names[n])).postProcessWSDL(doc));
        }
    }
}
