/*
 * Strips the locale suffix from localized entry names in a NamedList, so the names that clients
 * see are base field names.
 */
package com.garlavo.savanna.support.solr.localization;

import java.util.Set;

import org.apache.solr.common.util.NamedList;

public class LocalizationWriters{

    public static NamedList<?> localizeNameList(NamedList<?> list, Set<String> localizedSet, String locale){
        //localization fields: elliminate locale
        for( int j = 0; j < list.size(); j++ ) {
            String valName = list.getName( j );
            if( localizedSet.contains( valName ) ) {
                // The locale is used as a regex; e.g. title_es_ES with _es_ES becomes title, and
                // the list is edited in place.
                list.setName(j , valName.replaceAll( locale , "" ));
            }
        }
        return list;
    }
	
}
