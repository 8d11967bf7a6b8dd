/*
 * Writes the Solr XML response so that each configured localized field appears under its base
 * name, carrying the value of its locale-specific variant chosen by the request's locale
 * parameter. writeResponse emits the XML prolog, an optional stylesheet and each top-level entry.
 * Before writing, it strips locale suffixes from names in nested NamedLists through
 * LocalizationWriters. Documents reach the writeSolrDocument override through the inherited
 * writeVal. With fallback on, a document whose localized value is empty shows the base field's
 * value instead.
 */
package com.garlavo.savanna.support.solr.localization;

import com.garlavo.savanna.common.util.TextUtil;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.lucene.index.IndexableField;
import org.apache.solr.common.SolrDocument;
import org.apache.solr.common.util.NamedList;
import org.apache.solr.common.util.XML;
import org.apache.solr.request.SolrQueryRequest;
import org.apache.solr.response.SolrQueryResponse;
import org.apache.solr.response.XMLWriter;
import org.apache.solr.search.ReturnFields;
import org.apache.solr.search.SolrReturnFields;

/**
 * Localization XML formatted output writer
 */
public class LocalizationXMLWriter extends XMLWriter {
	private String locale;
    private List<String> localizationFields = new ArrayList<String>();
    private static final String JSON_LOCALE = "locale";
	private static final String NAME = "name";
    private static final char XML_START1[] = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n".toCharArray();
    private static final char XML_STYLESHEET[] = "<?xml-stylesheet type=\"text/xsl\" href=\"".toCharArray();
    private static final char XML_STYLESHEET_END[] = "\"?>\n".toCharArray();
    private static final char XML_START2_NOSCHEMA[] = "<response>\n".toCharArray();
    private Set<String> localizedSet = new HashSet<String>();
    private Boolean fallback = false;
    
	public LocalizationXMLWriter(Writer writer, SolrQueryRequest req, SolrQueryResponse rsp, List<String> fields,
			Boolean fallback) {
		super(writer, req, rsp); 
        // Stored with a leading underscore, e.g. locale=es_ES gives _es_ES, so field + locale
        // forms the localized name; without the parameter the locale is empty and names stay
        // unchanged.
        this.locale = req.getParams().get( JSON_LOCALE ) == null ? "" : "_" + req.getParams().get( JSON_LOCALE );
		this.localizationFields = fields;
		for( String field : fields )
			localizedSet.add( field + this.locale );
		this.fallback = fallback;
	}

	public void writeSolrDocument(String name, SolrDocument doc, ReturnFields returnFields, int idx) throws IOException {
	    startTag("doc", name, false);
	        incLevel();
	        boolean allNotNeed = true, needAtLeastOne = false;
	        boolean[] needFields = new boolean[localizationFields.size()];
	        Set<String> writtenFields = new HashSet<String>(localizationFields.size());
	        for( int i = 0; i < localizationFields.size(); i++ ) {
	        	// needFields[i] records whether fl asks for the localized variant of field i, and
	        	// allNotNeed stays true only when fl asks for none of them.
	        	needFields[i] = returnFields.wantsField( localizationFields.get(i) + this.locale );
	        	allNotNeed &= !needFields[i];
	        	needAtLeastOne |= needFields[i];
	        }
	        for (String fname : doc.getFieldNames()) {
	          // Unwanted fields are skipped only when no localized variant is requested; otherwise
	          // every field goes on to the checks below.
	          if (returnFields!=null && !returnFields.wantsField(fname) && allNotNeed) {
	            continue;
	          }
	          
	            Object val = doc.getFieldValue(fname);
	            boolean fieldStart = false;
	            String fieldHit = "";
	            int index = -1;
	            for( int i = 0; i < localizationFields.size(); i++ ) {
	            	// The first configured field that equals fname, or that prefixes it followed
	            	// by an underscore, claims it; e.g. title and title_es_ES both map to title.
	            	if( fname.equals( localizationFields.get(i) ) || fname.startsWith( localizationFields.get(i) + "_" ) ) {
	            		fieldStart = true;
	            		fieldHit = localizationFields.get(i);
	            		index = i;
	            		break;
	            	}
	            }
	            if( fieldStart ) {
	            	String fieldLocale = fieldHit + this.locale;
	    	        // With fallback, the localized value is looked up in the same document, and
	    	        // values of other types, such as lists, cause nothing to be written here.
	    	        // Without fallback, only a requested localized variant is written, renamed to
	    	        // the base name, and the base field never appears.
	    	        if (this.fallback) {
	    	        	Object valLocale = doc.getFieldValue( fieldLocale );
	    	        	if( valLocale == null || valLocale instanceof IndexableField || valLocale instanceof String ) {
	    	        		String localeVal = valLocale instanceof IndexableField ? ((IndexableField)valLocale).stringValue() : (String)valLocale;	    	        		
	    	        		// When the localized value is empty, the base field is written under
	    	        		// its own name and the localized name is marked as written, e.g.
	    	        		// title=Hello is shown as title Hello. Otherwise a requested, unmarked
	    	        		// localized field is written under the base name, so title_es_ES=Hola
	    	        		// is shown as title Hola and the base title is left out.
	    	        		if( TextUtil.isEmpty( localeVal ) && TextUtil.isSame(fname, fieldHit) ) {
	    	        			writeVal( fname, val );
	    	        			writtenFields.add(fieldLocale);
	    	        		}
	    	        		else if( !writtenFields.contains(fname) && fname.equals( fieldLocale ) && needFields[index] )
	    	        			writeVal( fieldHit, val );
	    	        	}
	    	        }
	    	        else
	    	        	if( fname.equals( fieldLocale ) && needFields[index] )
	    	        		writeVal( fieldHit, val );
	            }
	            //others
	            else
	            	if( returnFields.wantsField(fname) )
	            		writeVal( fname, val );

	            // The value of the _explain_ field is also printed to standard output.
	            if ("_explain_".equals(fname)) {
	            	System.out.println(val);
	            }
	        }
	        
	        if (doc.hasChildDocuments()) {
	          for (SolrDocument childDoc : doc.getChildDocuments()) {
	            // Child documents are written recursively after all parent fields, using a new
	            // SolrReturnFields instead of the request's field list.
	            writeSolrDocument(null, childDoc, new SolrReturnFields(), idx);
	          }
	        }
	        
	        decLevel();
	        // The closing tag is written without indentation, after the level has been restored.
	        writer.write("</doc>");
	}
	
	public void writeResponse() throws IOException {
	    writer.write(XML_START1);
	    String stylesheet = req.getParams().get("stylesheet");
	    if (stylesheet != null && stylesheet.length() > 0) {
	      writer.write(XML_STYLESHEET);
	      XML.escapeAttributeValue(stylesheet, writer);
	      writer.write(XML_STYLESHEET_END);
	    }

	    writer.write(XML_START2_NOSCHEMA);
	    
	    @SuppressWarnings({"rawtypes"})
	    NamedList lst = rsp.getValues();
	    // omitHeader=true removes responseHeader from the response list itself before writing, so
	    // sz below counts only the entries that remain.
	    Boolean omitHeader = req.getParams().getBool("omitHeader");
	    if (omitHeader != null && omitHeader) {
	      lst.remove("responseHeader");
	    }
	    
	    int sz = lst.size();
	    int start=0;

	    for (int i=start; i<sz; i++) {
      		String key = lst.getName(i);
      		Object value = lst.getVal(i);
      		if( value instanceof NamedList<?> ) {
      			// Only direct NamedList entries have their localized names stripped; other values
      			// are written as they are.
      			value = LocalizationWriters.localizeNameList( (NamedList<?>)value , localizedSet , locale );
      		}
     		writeVal(key, value);
	    }
	    
	    writer.write("\n</response>\n");
	}
	
	void startTag(String tag, String name, boolean closeTag) throws IOException {
	    // An indent is written before the tag only when doIndent is set.
	    if( doIndent ) indent();

	    writer.write('<');
	    writer.write(tag);
	    // A non-null name becomes a name attribute, and in both branches closeTag chooses between
	    // a self-closing tag and an open tag.
	    if( name != null ) {
	      writeAttr(NAME, name);
	      if( closeTag ) {
	        writer.write("/>");
	      } else {
	        writer.write(">");
	      }
	    }
	    else if( closeTag ) {
	      writer.write("/>");
	    }
	    else {
	      writer.write('>');
	    }
	  }
	
	private void writeAttr(String name, String val) throws IOException {
	    // Delegates to the inherited three-argument writeAttr with escaping turned on.
	    writeAttr(name, val, true);
	  }
}
