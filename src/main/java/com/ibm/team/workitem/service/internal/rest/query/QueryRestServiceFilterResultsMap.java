/*
 * Collects filter result strings grouped by a security context name, plus a separate pool of
 * results that belong to no context. Callers add results with addFilterResults or
 * addNonGcAwareFilterResults, then read them per context, as one merged set, or as the set of
 * known context names. Every getter returns a read-only view or copy, so the internal collections
 * change only through the add methods.
 */
package com.ibm.team.workitem.service.internal.rest.query;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class QueryRestServiceFilterResultsMap {
    /**
     * Registered by the constructor, so getFilteredItems(EMPTY_GC) and getKeys always include this
     * key even before any results are added.
     */
    private static final String EMPTY_GC = "";

    /**
     * Per-context lists are ArrayLists, so the same item added twice under one context is kept
     * twice until getAllFilteredItems merges them.
     */
    private Map <String, java.util.Collection<String>>  fFilteredItemsByGC;

    /**
     * A set, so adding the same item twice stores it once.
     */
    private Set <String> fNonGcAwareFilterResults;

    public QueryRestServiceFilterResultsMap () {
        fFilteredItemsByGC = new HashMap<String, java.util.Collection<String>>();
        fNonGcAwareFilterResults = new HashSet<String>();
        // add an entry for the empty security context
        fFilteredItemsByGC.put(EMPTY_GC,  new ArrayList<String>());
    }

    public void addNonGcAwareFilterResults (java.util.Collection<String> filteredItems) {
        fNonGcAwareFilterResults.addAll(filteredItems);

    }

    /**
     * A null context name is ignored entirely, while a null item collection still registers the
     * context with an empty list, so getKeys and getFilteredItems then report it.
     */
    public void addFilterResults (String gcName, java.util.Collection<String> filteredItems) {
        if (gcName == null) {
            return;
        }
        java.util.Collection<String> gcFilteredItems = fFilteredItemsByGC.get(gcName);
        if (gcFilteredItems == null) {
            gcFilteredItems = new ArrayList<String>();
            fFilteredItemsByGC.put(gcName, gcFilteredItems);
        }
        if (filteredItems != null) {
            gcFilteredItems.addAll(filteredItems);
        }
    }

    /**
     * Returns null for a context that was never added; otherwise a read-only view that also shows
     * items added to that context later.
     */
    public java.util.Collection<String> getFilteredItems (String gcName) {
        java.util.Collection<String> result = fFilteredItemsByGC.get(gcName);
        if (result != null) {
            result = Collections.unmodifiableCollection(result);
        }
        return result;
    }

    public java.util.Collection<String> getNonGcAwareFilteredItems() {
        return Collections.unmodifiableCollection(fNonGcAwareFilterResults);
    }

    /**
     * Builds a fresh union of the non-context pool and every context list, so duplicates across
     * contexts collapse into one entry.
     */
    public Set<String> getAllFilteredItems() {
        Set <String> result = new HashSet <String>();
        result.addAll(fNonGcAwareFilterResults);
        for (String key : fFilteredItemsByGC.keySet()) {
            result.addAll(fFilteredItemsByGC.get(key));
        }
        result = Collections.unmodifiableSet(result);
        return result;
    }

    public Set<String> getKeys() {
        return Collections.unmodifiableSet(fFilteredItemsByGC.keySet());
    }
}
