package com.melnevo.index.architecture.assessment;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.collections.TwoDimHashMap;

/**
 * A cache for string matches with regular expressions.
 */
public class PatternMatchingCache {

    /**
     * The cached match results, initialized with the given data.
     */
    private final TwoDimHashMap<String, String, Boolean> cacheData = new TwoDimHashMap<>();

    /**
     * Cache misses since last initializing the cache
     */
    private final TwoDimHashMap<String, String, Boolean> cacheMisses = new TwoDimHashMap<>();

    /**
     * Joins string and pattern into a single key for recordedQueries; a string that itself
     * contains this separator could produce the same key as a different pair.
     */
    private static final String SEPARATOR = "!#!";

    /**
     * Cache queries
     */
    private final Set<String> recordedQueries = new HashSet<>();

    private final Map<String, Pattern> compiledPatterns = new HashMap<>();

    /**
     * The initial entries are only counted as unused until they are queried. They are never added
     * to cacheMisses.
     */
    public PatternMatchingCache(TwoDimHashMap<String, String, Boolean> initialCacheData) {
        cacheData.putAll(initialCacheData);
    }

    /**
     * @return true if the string matches the pattern, otherwise false
     */
    public synchronized boolean matches(String string, String pattern) {
        // An empty pattern never matches and is not recorded, so entries with an empty pattern
        // always show up as unused.
        if (pattern.isEmpty()) {
            return false;
        }

        // The query is recorded before the lookup, so cache hits also count as used entries.
        recordedQueries.add(string + SEPARATOR + pattern);
        Boolean cacheValue = cacheData.getValue(string, pattern);
        if (cacheValue != null) {
            return cacheValue;
        }

        // Each pattern is compiled only once. An invalid regex throws PatternSyntaxException, and
        // nothing is cached for that query.
        Boolean match = compiledPatterns.computeIfAbsent(pattern, Pattern::compile).matcher(string).matches();
        cacheData.putValue(string, pattern, match);
        cacheMisses.putValue(string, pattern, match);
        return match;
    }

    /**
     * Returns the live map, not a copy, so later calls to matches can still change it.
     */
    public synchronized TwoDimHashMap<String, String, Boolean> getCacheMisses() {
        return cacheMisses;
    }

    /**
     * Returns the list of cache entries that have not been queried.
     */
    public synchronized PairList<String, String> getUnusedEntries() {

        PairList<String, String> unusedEntries = new PairList<>();

        for (String string : cacheData.getFirstKeys()) {
            for (String pattern : cacheData.getSecondKeys(string)) {
                if (!recordedQueries.contains(string + SEPARATOR + pattern)) {
                    unusedEntries.add(string, pattern);
                }
            }
        }

        return unusedEntries;
    }
}
