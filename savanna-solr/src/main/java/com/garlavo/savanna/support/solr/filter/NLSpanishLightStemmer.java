package com.garlavo.savanna.support.solr.filter;

import org.apache.lucene.analysis.es.SpanishLightStemmer;

/**
 * Light stemmer for Spanish (accents folded, plural and gender endings removed, see
 * {@link SpanishLightStemmer}); when Spanish stemming is off, words are left as they are.
 */
public class NLSpanishLightStemmer extends SpanishLightStemmer {
    private final boolean stemSpanish;

    public NLSpanishLightStemmer(boolean stemSpanish) {
        this.stemSpanish = stemSpanish;
    }

    @Override
    public int stem(char s[], int len) {
        // When off, the length is returned unchanged, so the term keeps all its characters.
        if (!stemSpanish) {
            return len;
        }
        return super.stem(s, len);
    }
}
