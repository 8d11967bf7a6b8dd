/*
 * Stems each token's text in place with NLSpanishLightStemmer, but leaves tokens whose
 * KeywordAttribute is set unchanged. When withOriginal is true, incrementToken captures the
 * unstemmed token with a position increment of zero before stemming. It returns the stemmed form
 * first and replays the captured original on the next call, so both forms share one position. The
 * saved state is the only data carried from one call to the next.
 */
package com.garlavo.savanna.support.solr.filter;

import java.io.IOException;

import org.apache.lucene.analysis.TokenFilter;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;
import org.apache.lucene.analysis.tokenattributes.KeywordAttribute;
import org.apache.lucene.analysis.tokenattributes.PositionIncrementAttribute;
import org.apache.lucene.util.AttributeSource;

/**
 * A {@link TokenFilter} that applies {@link NLSpanishLightStemmer} to stem Spanish
 * words.
 * <p>
 * To prevent terms from being stemmed use an instance of
 * {@link SetKeywordMarkerFilter} or a custom {@link TokenFilter} that sets
 * the {@link KeywordAttribute} before this {@link TokenStream}.
 * </p>   
 */
public class NLSpanishLightStemFilter extends TokenFilter {
    private final NLSpanishLightStemmer stemmer;
    private final boolean withOriginal;
    private final CharTermAttribute termAtt = addAttribute(CharTermAttribute.class);
    private final KeywordAttribute keywordAttr = addAttribute(KeywordAttribute.class);
    private final PositionIncrementAttribute posAtt = addAttribute(PositionIncrementAttribute.class);
    /**
     * Pending unstemmed copy of the last token, non-null only between the call that stemmed it and
     * the next call.
     */
    private AttributeSource.State save = null;
    
    public NLSpanishLightStemFilter(TokenStream input, boolean stemSpanish, boolean withOriginal) {
        super(input);
        stemmer = new NLSpanishLightStemmer(stemSpanish); 
        this.withOriginal = withOriginal;
    }

    @Override
    public boolean incrementToken() throws IOException {
    	// A pending original is emitted before a new token is pulled from input, so each stem and
    	// its original stay adjacent.
    	if (save != null) {
    		restoreState(save); 
    		save = null;
    		return true;
    	}

        if (!input.incrementToken()) {
            return false;
        }
        final int oldLen = termAtt.length();

        // Empty terms pass through without stemming and without a duplicate copy.
        if (oldLen == 0) {
        	return true;
        }

        final int origOffset = posAtt.getPositionIncrement();
        if (withOriginal) {
        	posAtt.setPositionIncrement(0);
        	// Captured before stemming, so the copy holds the original text with increment 0; e.g.
        	// a token with increment 1 yields the stem at 1, then the original at 0.
        	save = this.captureState();
        }
 
        if (!keywordAttr.isKeyword()) {
            char[] buffer = termAtt.resizeBuffer(oldLen);        		
            // The stemmer rewrites the attribute's own buffer and returns the new length, and
            // setLength then cuts the term to that length.
            final int newlen = stemmer.stem(buffer, oldLen);
            termAtt.copyBuffer(buffer, 0, oldLen); 
            termAtt.setLength(newlen);
        }
        posAtt.setPositionIncrement(origOffset);
        
        return true;
    }
}
