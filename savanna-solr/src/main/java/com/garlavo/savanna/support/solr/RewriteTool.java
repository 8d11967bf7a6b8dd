package com.garlavo.savanna.support.solr;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RewriteTool {
    /**
     * Pattern to scan key:*
     */
    private static Pattern starPattern = Pattern.compile("(\\w+:)(\\*)(\\)|\\s|$)");

    /**
     * Translate all key:* to range query key:[* TO *] in the given parameters
     */
    public static void rewrite(Map<String, String[]> paramMap, Set<String> params) {
        Set<String> paramNames = paramMap.keySet();
        for (String param : params) {
            // check if the request query contains the suppose to rewrite parameterNames
            if (paramNames.contains(param)) {
                // store all results when some does not need to be rewritten
                List<String> paramList = new ArrayList<>();
                String[] parameters = paramMap.get(param);
                for (String parameter : parameters) {
                    // rewrite and then add to the list
                    paramList.add(rewrite(parameter));
                }
                // Only overwrites a key already present, so paramMap must be mutable but its key
                // set does not change.
                paramMap.put(param, paramList.toArray(new String[paramList.size()]));
            }
        }
    }

    private static String rewrite(String param) {
        Matcher matcher = starPattern.matcher(param);
        if (!matcher.find())
            return param;
        // The trailing group must match and is put back via $3, so "a:*)" becomes "a:[* TO *])"
        // while "a:*x" stays unchanged.
        return matcher.replaceAll("$1[* TO *]$3");
    }
}
