/*
 * Reads two attributes of a schema filter entry, stemSpanish (default true) and withOriginal
 * (default false), and passes them to each NLSpanishLightStemFilter it creates.
 */
package com.garlavo.savanna.support.solr.filter;

import java.util.Map;

import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.util.TokenFilterFactory;

/**
 * Factory for {@link NLSpanishLightStemFilter}, so that a schema can use it:
 * <pre>
 * &lt;filter class="com.garlavo.savanna.support.solr.filter.NLSpanishLightStemFilterFactory" stemSpanish="true" withOriginal="true"/&gt;
 * </pre>
 */
public class NLSpanishLightStemFilterFactory extends TokenFilterFactory {
    private final boolean stemSpanish;
    private final boolean withOriginal;

    public NLSpanishLightStemFilterFactory(Map<String, String> args) {
        super(args);
        // Lucene's getBoolean removes each key it reads from args, so any key left over is an
        // attribute this factory does not know, and the check below rejects it with the leftovers
        // listed.
        stemSpanish = getBoolean(args, "stemSpanish", true);
        withOriginal = getBoolean(args, "withOriginal", false);
        if (!args.isEmpty()) {
            throw new IllegalArgumentException("Unknown parameters: " + args);
        }
    }

    @Override
    public TokenStream create(TokenStream input) {
        return new NLSpanishLightStemFilter(input, stemSpanish, withOriginal);
    }
}
