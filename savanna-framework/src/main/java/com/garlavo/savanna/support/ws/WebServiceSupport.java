package com.garlavo.savanna.support.ws;

import org.w3c.dom.Document;

/**
 * Customizes the WSDL generated for the SOAP services (a bean of this type is
 * called by the savanna Axis provider).
 */
public interface WebServiceSupport {

	/**
	 * Returns the WSDL to serve, changed from the generated one.
	 */
	public Document postProcessWSDL(Document doc);
}
