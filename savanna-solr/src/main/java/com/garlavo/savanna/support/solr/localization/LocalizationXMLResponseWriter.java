/*
 * Builds Solr XML responses through LocalizationXMLWriter, handing it the localized field list and
 * fallback flag that init reads once from the writer's configuration.
 */
package com.garlavo.savanna.support.solr.localization;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

import org.apache.solr.common.util.NamedList;
import org.apache.solr.request.SolrQueryRequest;
import org.apache.solr.response.SolrQueryResponse;
import org.apache.solr.response.XMLResponseWriter;
import org.apache.solr.response.XMLWriter;

/**
 * Localization XML formatted output filter
 */
public class LocalizationXMLResponseWriter extends XMLResponseWriter {
	private static final String LOCALIZED_FILEDS = "localizedFields";
	private static final String FALLBACK = "fallback";
    /**
     * Base names of localized fields, filled in init and shared by all requests.
     */
    private List<String> localizationFields = new ArrayList<String>();
    private Boolean fallback = false;
    
    @SuppressWarnings("rawtypes")
	public void init(NamedList namedList) {
        super.init(namedList);
        List<String> fields = (List<String>) namedList.get(LOCALIZED_FILEDS);
        if (fields != null && fields.size() > 0) {
        	localizationFields.addAll(fields);
        }
		// A missing fallback entry leaves the flag false.
		fallback = namedList.getBooleanArg(FALLBACK) == null ? false : namedList.getBooleanArg(FALLBACK);
    }
    
    public void write(Writer writer, SolrQueryRequest req, SolrQueryResponse rsp) throws IOException {
        XMLWriter w = new LocalizationXMLWriter(writer, req, rsp, localizationFields, fallback);
        try {
            w.writeResponse();
        } finally {
            // close runs even when writing the response fails.
            w.close();
        }
    }
}
