/*
 * Rewrites each Solr document before JSON output so that, for the configured localization fields,
 * the value of the variant for the request's locale appears under the plain field name. With
 * fallback on, an empty or missing localized value is replaced by the plain field's own value, and
 * variants for other locales are dropped. writeResponse first renames entries in the response's
 * top-level named lists through LocalizationWriters, using the set of localized names that the
 * constructor builds.
 */
package com.garlavo.savanna.support.solr.localization;

import com.garlavo.savanna.common.util.TextUtil;

import java.io.IOException;
import java.io.Writer;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.solr.common.SolrDocument;
import org.apache.solr.common.util.NamedList;
import org.apache.solr.request.SolrQueryRequest;
import org.apache.solr.response.JSONWriter;
import org.apache.solr.response.SolrQueryResponse;
import org.apache.solr.search.ReturnFields;
import org.apache.solr.search.SolrReturnFields;

/**
 * Localization JSON formatted output writer: writes <code>field_&lt;locale&gt;</code> under the plain name
 * <code>field</code> (with fallback, the plain field when the localized one is empty), like
 * {@link LocalizationXMLWriter}.
 */
public class LocalizationJSONWriter extends JSONWriter {
	private static final String JSON_LOCALE = "locale";
	private String locale;
	private List<String> localizationFields;
	private Set<String> localizedSet = new HashSet<String>();
	private Boolean fallback = false;

	public LocalizationJSONWriter(Writer writer, SolrQueryRequest req, SolrQueryResponse rsp, List<String> fields,
			Boolean fallback) {
		super(writer, req, rsp);
		// Without a locale parameter the suffix is empty, so each localized name equals its plain
		// name. With locale=fr, the field title maps to title_fr.
		this.locale = req.getParams().get( JSON_LOCALE ) == null ? "" : "_" + req.getParams().get( JSON_LOCALE );
		this.localizationFields = fields;
		for( String field : fields )
			localizedSet.add( field + this.locale );
		this.fallback = fallback;
	}

	public void writeSolrDocument(String name, SolrDocument doc, ReturnFields returnFields, int idx) throws IOException {
		SolrDocument localized = new SolrDocument();
		for (String fname : doc.getFieldNames()) {
			Object val = doc.getFieldValue(fname);
			String fieldHit = null;
			for( String field : localizationFields ) {
				// Matching on the field plus an underscore makes title_fr and title_en belong to
				// title, while titles does not. If fields overlap, the first match wins.
				if( fname.equals( field ) || fname.startsWith( field + "_" ) ) {
					fieldHit = field;
					break;
				}
			}
			if( fieldHit == null ) {
				if( returnFields == null || returnFields.wantsField(fname) )
					localized.setField( fname, val );
			}
			else if( fname.equals( fieldHit + this.locale ) ) {
				// The variant for the request's locale is written under the plain name. With
				// fallback, an empty value is skipped so the plain field can take its place.
				if( ( returnFields == null || returnFields.wantsField(fname) ) && !( fallback && isEmpty(val) ) )
					localized.setField( fieldHit, val );
			}
			else if( fallback && fname.equals( fieldHit ) && isEmpty( doc.getFieldValue( fieldHit + this.locale ) ) )
				localized.setField( fieldHit, val );
		}
		if (doc.hasChildDocuments())
			localized.addChildDocuments(doc.getChildDocuments());
		// The fields were already filtered above. A new SolrReturnFields keeps the parent writer
		// from dropping plain names that the request never asked for.
		super.writeSolrDocument(name, localized, new SolrReturnFields(), idx);
	}

	public void writeResponse() throws IOException {
		@SuppressWarnings({"rawtypes"})
		NamedList lst = rsp.getValues();
		for (int i = 0; i < lst.size(); i++) {
			if( lst.getVal(i) instanceof NamedList<?> )
				LocalizationWriters.localizeNameList( (NamedList<?>)lst.getVal(i), localizedSet, locale );
		}
		super.writeResponse();
	}

	private boolean isEmpty(Object val) {
		// Treats null, and any value whose text is empty, as missing.
		return val == null || TextUtil.isEmpty(val.toString());
	}
}
