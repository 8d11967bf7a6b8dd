/*
 * Reports, for each document, the highlighted words that resemble no word of the user's query, and
 * treats them as synonyms that the analysis matched. After the parent highlighter runs, process
 * (only when distrib is not false) and finishStage each read the <em>-wrapped words per document
 * from the highlighting section. They split the plain query into lowercase words and add a
 * "synonyms" entry holding per-document sets and a combined "ALL" set. A query that looks like
 * Solr syntax yields no query words, so that entry stays empty. Afterwards the highlighting
 * section is dropped from the response if init turned it off.
 */
package com.garlavo.savanna.support.solr.synonyms;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.apache.solr.common.util.NamedList;
import org.apache.solr.common.util.SimpleOrderedMap;
import org.apache.solr.core.PluginInfo;
import org.apache.solr.handler.component.HighlightComponent;
import org.apache.solr.handler.component.ResponseBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SynonymsComponent extends HighlightComponent {
    private static Logger logger = LoggerFactory.getLogger(SynonymsComponent.class);
    /**
     * The lazy match takes each <em> span separately, so "<em>a</em> x <em>b</em>" gives two
     * groups rather than one that spans the gap.
     */
    Pattern highlightPattern = Pattern.compile("<em>.+?</em>");
    /**
     * Matches a field prefix such as "title:" or "*:", parentheses, a leading or space-preceded +
     * or - term, and "~". Any match marks the query as syntax, and no words are extracted from it.
     */
    Pattern expressionPattern = Pattern.compile("(^[\\w]*|^[\\*]):|\\(.*\\)|^[-+].+|\\s[-+].+|~");

    private static final String HIGHLIGHT_FIELD = "highlighting";
    private static final String SYNNONYMS_FIELD = "synonyms";
    /**
     * Which distance limit applies depends on the longer word: 7 characters or more allows a
     * Levenshtein distance of 4, and shorter words allow 3.
     */
    private static final int LONG_WORD_SIMILAR_EDIT_DIATANCE = 4;
    private static final int SHORT_WORD_SIMILAR_EDIT_DIATANCE = 3;
    private static final int SHORT_WORD_LENGTH = 7;
    /**
     * The words must agree on at least their first 3 characters before the edit distance is
     * considered at all.
     */
    private static final int SAME_PREFIX_LENGTH = 3;

    /**
     * Both switches default to true and are only changed by init.
     */
    private boolean highlight = true;
    private boolean synonyms = true;

    public void init(PluginInfo info) {
        super.init(info);
        // A missing argument keeps true, while a present one is cast to Boolean, so a non-boolean
        // config value fails here with ClassCastException.
        highlight = info.initArgs.get(HIGHLIGHT_FIELD) == null ? true : (Boolean) info.initArgs.get(HIGHLIGHT_FIELD);
        synonyms = info.initArgs.get(SYNNONYMS_FIELD) == null ? true : (Boolean) info.initArgs.get(SYNNONYMS_FIELD);
    }

    @Override
    public String getDescription() {
        return "Synonyms";
    }

    protected String synonymsResponseField() {
        return SYNNONYMS_FIELD;
    }

    public void process(ResponseBuilder rb) throws IOException {
        super.process(rb);

        // With distrib=false the method returns right after parent highlighting, so neither adding
        // synonyms nor removing highlighting happens in process; those steps then run only in
        // finishStage.
        boolean isDistrib = rb.req.getParams().getBool("distrib", true); // true if distributed search

        if (!isDistrib)
            return;

        @SuppressWarnings("unchecked")
        NamedList<Object> sumData = (NamedList<Object>) rb.rsp.getValues().get(highlightingResponseField());

        // With no highlighting section there are no words to compare, so the response is left
        // unchanged.
        if (sumData == null)
            return;

        if (synonyms) {
            if (logger.isDebugEnabled()) {
                logger.debug("synonyms component start to do its business in process()");
            }
            Map<String, Set<String>> docIdAndHighlightWords = getDocIdAndHighlightWordsFromNamedList(sumData);
            Set<String> originQueryWords = getWordsFromOriginQueryStr(rb.getQueryString());
            rb.rsp.add(synonymsResponseField(), getSynonyms(docIdAndHighlightWords, originQueryWords));
        }
        // Removal comes after the synonyms are built because they are read from this same section.
        if (!highlight) {
            rb.rsp.getValues().remove(highlightingResponseField());
        }
    }

    public void finishStage(ResponseBuilder rb) {
        super.finishStage(rb);
        @SuppressWarnings("unchecked")
        NamedList<Object> sumData = (NamedList<Object>) rb.rsp.getValues().get(highlightingResponseField());

        if (sumData == null)
            return;

        if (synonyms) {
            if (logger.isDebugEnabled()) {
                logger.debug("synonyms component start to do its business in finishStage()");
            }
            Map<String, Set<String>> docIdAndHighlightWords = getDocIdAndHighlightWordsFromNamedList(sumData);
            Set<String> originQueryWords = getWordsFromOriginQueryStr(rb.getQueryString());
            rb.rsp.add(synonymsResponseField(), getSynonyms(docIdAndHighlightWords, originQueryWords));
        }

        if (!highlight) {
            rb.rsp.getValues().remove(highlightingResponseField());
        }
    }

    /**
     * A highlighted word survives only if it is similar to none of the query words. Documents with
     * no survivors are left out, and "ALL", added last, is the union across documents. An empty
     * query-word set, as returned for syntax queries, gives an empty map, so every highlighted
     * word would otherwise count as a synonym.
     */
    protected Object getSynonyms(Map<String, Set<String>> docIdAndHighlightWords, Set<String> originQueryWords) {
        SimpleOrderedMap synonymsMap = new SimpleOrderedMap();
        if (!originQueryWords.isEmpty()) {
            Set<String> allSynonyms = new HashSet<String>();
            for (Map.Entry<String, Set<String>> entry : docIdAndHighlightWords.entrySet()) {
                Set<String> highlightWordsPerDoc = entry.getValue();
                Set<String> synonymsPerDoc = new HashSet<String>();
                for (String highlightWord : highlightWordsPerDoc) {
                    if (!isHighlightWordSimilarWithOriginQueryWord(highlightWord, originQueryWords)) {
                        synonymsPerDoc.add(highlightWord);
                    }
                }
                if (!synonymsPerDoc.isEmpty()) {
                    synonymsMap.add(entry.getKey(), synonymsPerDoc);
                    allSynonyms.addAll(synonymsPerDoc);
                }
            }
            if (!allSynonyms.isEmpty()) {
                synonymsMap.add("ALL", allSynonyms);
            }
        }
        return synonymsMap;
    }

    /**
     * Each highlighting entry is expected as doc id -> SimpleOrderedMap of field -> snippets, with
     * snippets as String[] or List. Other snippet types are logged and skipped. The LinkedHashMap
     * keeps the highlighting's document order, and documents without any <em> word are dropped.
     */
    private Map<String, Set<String>> getDocIdAndHighlightWordsFromNamedList(NamedList<Object> sumData) {
        Map<String, Set<String>> docIdAndHighlightWords = new LinkedHashMap<String, Set<String>>();
        Iterator<Map.Entry<String, Object>> iterator = sumData.iterator();
        while (iterator.hasNext()) {
            @SuppressWarnings("unchecked")
            Set<String> highlightWordsPerDoc = new HashSet<String>();
            Map.Entry<String, Object> entry = iterator.next();
            SimpleOrderedMap subMap = (SimpleOrderedMap) entry.getValue();
            for (int subIndex = 0; subIndex < subMap.size(); subIndex++) {
                List<String> highlightPhrase;
                if (subMap.getVal(subIndex) instanceof String[]) {
                    highlightPhrase = Arrays.asList((String[]) subMap.getVal(subIndex));
                } else if (subMap.getVal(subIndex) instanceof List) {
                    highlightPhrase = (List<String>) subMap.getVal(subIndex);
                } else {
                    logger.warn("return neither String[] or List, subMap: " + subMap.jsonStr() + " index: " + subIndex);
                    continue;
                }
                for (String phrase : highlightPhrase) {
                    Set<String> highlightWords = getWordsFromHighlight(phrase);
                    highlightWordsPerDoc.addAll(highlightWords);
                }
            }
            if (!highlightWordsPerDoc.isEmpty()) {
                docIdAndHighlightWords.put(entry.getKey(), highlightWordsPerDoc);
            }
        }
        return docIdAndHighlightWords;
    }

    /**
     * Example: "Red Car"^2 and bike loses its quotes, giving Red Car^2 and bike. Split on single
     * spaces, dropping and/or and cutting at ^, this yields {red, car, bike}.
     */
    public Set<String> getWordsFromOriginQueryStr(String originQueryString) {
        Set<String> originQueryWords = new HashSet<String>();
        Matcher matcher = expressionPattern.matcher(originQueryString);
        if (matcher.find()) {
            return originQueryWords;
        } else {
            originQueryString = originQueryString.replaceAll("\"", "");
            String[] queryParts = originQueryString.split(" ");
            if (queryParts.length > 0) {
                for (String part : queryParts) {
                    if (!"and".equalsIgnoreCase(part) && !"or".equalsIgnoreCase(part)) {
                        if (part.contains("^")) {
                            part = part.substring(0, part.indexOf("^"));
                        }
                        originQueryWords.add(part.toLowerCase());
                    }
                }
            }
        }
        return originQueryWords;
    }


    /**
     * Similar means equal ignoring case, or sharing a prefix of at least 3 characters and falling
     * within the distance limit. Example: running vs runner first differ at index 4, and the
     * longer word has 7 letters, so the limit is 4. Their distance is 3, so the pair counts as
     * similar and running is not a synonym. The prefix check is case-sensitive, which works
     * because both sides are already lowercased by their extractors.
     */
    public boolean isHighlightWordSimilarWithOriginQueryWord(String highlightWord, Set<String> originQueryWords) {
        for (String originQueryWord : originQueryWords) {
            if (highlightWord.equalsIgnoreCase(originQueryWord)) {
                return true;
            } else if(StringUtils.indexOfDifference(highlightWord, originQueryWord) >=SAME_PREFIX_LENGTH && isLongerWordInRequestEditDistance(highlightWord, originQueryWord)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Both branches compare against the same longer length, so exactly one limit (4 or 3) applies
     * to each pair.
     */
    private boolean isLongerWordInRequestEditDistance(String highlightWord, String originQueryWord) {
        return (getLongerWordLength(highlightWord, originQueryWord) >= SHORT_WORD_LENGTH
                && StringUtils.getLevenshteinDistance(highlightWord, originQueryWord) <= LONG_WORD_SIMILAR_EDIT_DIATANCE)
                || (getLongerWordLength(highlightWord, originQueryWord) < SHORT_WORD_LENGTH
                && StringUtils.getLevenshteinDistance(highlightWord, originQueryWord) <= SHORT_WORD_SIMILAR_EDIT_DIATANCE);
    }

    private int getLongerWordLength(String word1, String word2) {
        return word1.length() >= word2.length() ? word1.length() : word2.length();
    }

    /**
     * Example: "a <em>Fast</em> <em>car</em>" gives {fast, car}. lastIndexOf skips to the
     * innermost <em> if a match happens to contain more than one opening tag.
     */
    public Set<String> getWordsFromHighlight(String highlightSentence) {
        Set<String> words = new HashSet<String>();
        Matcher matcher = highlightPattern.matcher(highlightSentence);
        while (matcher.find()) {
            String group = matcher.group();
            String highlightWord = group.substring(group.lastIndexOf("<em>") + 4, group.indexOf("</em>"));
            words.add(highlightWord.toLowerCase());
        }
        return words;
    }
}
