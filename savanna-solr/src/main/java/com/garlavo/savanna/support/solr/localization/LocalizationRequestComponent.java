/*
 * Rewrites request parameters in prepare so that queries and returned fields use locale-specific
 * fields. When the first locale parameter is a known language_country pair, every configured field
 * name in each configured parameter is replaced by field_locale. With fallback on, the fl
 * parameter keeps the base field and gains the localized one as well. process adds nothing.
 */
package com.garlavo.savanna.support.solr.localization;

import com.garlavo.savanna.common.util.TextUtil;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.solr.common.params.MultiMapSolrParams;
import org.apache.solr.common.params.SolrParams;
import org.apache.solr.common.util.NamedList;
import org.apache.solr.handler.component.ResponseBuilder;
import org.apache.solr.handler.component.SearchComponent;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * LocalizationRequestComponent is responsible for replacing localized fields with given parameters, in order to request localized data<br/>
 */
public class LocalizationRequestComponent extends SearchComponent{
    private static Logger logger = LoggerFactory.getLogger( SearchComponent.class );
	private static final String LOCALIZED_FILEDS = "localizedFields";
	private static final String LOCALIZED_PARAMS = "localizedParams";
	private static final String FALLBACK = "fallback";
    private static final String FL = "fl";
    /**
     * Locale codes known to the JVM that carry a country, built as language_country, e.g. es_ES; a
     * request locale outside this set turns off rewriting.
     */
    private static final Set<String> availableLocaleSet = new HashSet<String>();

    static{
        Locale[] availableLocales = Locale.getAvailableLocales();
        for(Locale locale : availableLocales)
            if( ! TextUtil.isEmpty(locale.getCountry())) // avoid wrong locales: fr, es, de, no, &c.
                availableLocaleSet.add(locale.getLanguage() + "_" + locale.getCountry());
    }
	
	@SuppressWarnings("rawtypes")
	private List<String> localizedFields, localizedParams;
	private Boolean fallback = false;
	
	@SuppressWarnings("rawtypes")
	public void init( NamedList args ) {
		super.init(args);
		// localizedParams names the request parameters to rewrite, and localizedFields names the
		// base fields to localize.
		localizedFields = (List<String>)args.get( LOCALIZED_FILEDS );
		localizedParams = (List<String>)args.get( LOCALIZED_PARAMS );
		// The configured value is cast to Boolean, so it must be given as a boolean rather than a
		// string.
		fallback = args.get(FALLBACK) == null ? false : (Boolean)args.get(FALLBACK);
	}
	
	public String getDescription() {
		return "Localization Request Component";
	}

	public void prepare( ResponseBuilder rb ) throws IOException {
		localizedParams( rb );
	}

	public void process( ResponseBuilder rb ) throws IOException {}
	
	@SuppressWarnings({ "unchecked" })
	protected void localizedParams(ResponseBuilder rb) {
		SolrParams params = rb.req.getParams();
		Map<String, String[]> paramsMap = MultiMapSolrParams.asMultiMap(params);
	    String[] locales = paramsMap.get("locale");
	    // Only the first locale value counts; e.g. locale=es, which has no country, leaves every
	    // parameter unchanged.
	    if(locales != null && locales.length > 0 && availableLocaleSet.contains(locales[0])) {
	        String locale = locales[0];
	        String fieldLocalized;
	        for( String param : localizedParams ) {
	        	String[] paramValues = paramsMap.get( param );
	        	if( paramValues != null && paramValues.length > 0 ) {
	                List<String> paramValList = new LinkedList<String>();
	        		for( String paramVal : paramValues ) {
                        // A value that already contains _locale is kept as it is, so it is not
                        // suffixed twice.
                        if(paramVal.indexOf("_" + locale) > -1){
                            paramValList.add(paramVal);
                            continue;
                        }
	        		    for(String field : localizedFields) {
                            fieldLocalized = field + "_" + locale;
                            // Fallback for fl: if the field is one of the comma-separated entries,
                            // the localized name is appended instead of substituted, e.g.
                            // fl=id,title with locale es_ES becomes id,title,title_es_ES.
                            if(this.fallback && FL.equals(param) && contains(paramVal, field)){
                                if( ! paramVal.endsWith(",")) paramVal += ",";
                                paramVal += fieldLocalized;
                                continue;
                            }
                            // Whole-word replacement turns q=title:sol into title_es_ES:sol, while
                            // subtitle and title_x stay intact because letters and underscores are
                            // word characters; quoting keeps regex symbols in the names literal.
                            paramVal = paramVal.replaceAll("\\b" + Pattern.quote(field) + "\\b", Matcher.quoteReplacement(fieldLocalized));
                        }
                        paramValList.add(paramVal);
	        		}
	        		paramsMap.put(param, paramValList.toArray(new String[0]) );
	        		if( logger.isDebugEnabled() ) {
	        			// Logs the incoming values, because paramValues still holds the array from
	        			// before the rewrite.
	        			logger.debug( "{} param is localized:{}", param, Arrays.toString(paramValues) );
	        		}
	        	}
	        }
	    }
	    // The request params are always replaced by a new MultiMapSolrParams built from the map,
	    // even when nothing was localized.
	    rb.req.setParams(new MultiMapSolrParams(paramsMap));
	}

	private boolean contains(String fl, String field) {
		if(TextUtil.isEmpty(fl))
			return false;
        // E.g. "id, title" gives id and title after trimming, while a lone "," splits to an empty
        // array, for which the next check returns false.
        String[] fls = fl.split(",");
		if(fls.length <= 0)
			return false;
		for(String flField : fls)
			if(TextUtil.isSame(flField.trim(), field))
				return true;
		return false;
	}
}
