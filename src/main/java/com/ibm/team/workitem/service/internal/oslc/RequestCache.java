/*
 * Keeps one cache per thread, holding attribute types looked up by attribute id, optionally
 * qualified by project area, plus a set of classes expanded to all their supertypes. getCache
 * creates the thread's instance on first use, and clearCache discards it, so the next getCache on
 * that thread starts empty.
 */
package com.ibm.team.workitem.service.internal.oslc;

import com.ibm.team.process.common.IProjectAreaHandle;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * This cache is used to hold on to artifacts that are used over and over by all
 * handlers in the lifetime of a request on a single thread. This cache should
 * never be retained across multiple requests.
 */
public class RequestCache {

    private static ThreadLocal<RequestCache> fgThreadLocal = new ThreadLocal<RequestCache>();
    
    private Map<String, ResourceAttributeType> fTypeMap;

    private Set<Class<?>> fParentContext;

    public RequestCache() {
        fTypeMap = new HashMap<String, ResourceAttributeType>();
        fParentContext = new HashSet<Class<?>>();
    }

    /**
     * Creates the cache on first use in each thread, so callers never get null.
     */
    public static RequestCache getCache() {
        RequestCache result = fgThreadLocal.get();
        if (result == null) {
            result = new RequestCache();
            fgThreadLocal.set(result);
        }
        return result;
    }

    /**
     * Removes the thread's instance entirely; a thread reused for a later request then gets a
     * fresh, empty cache.
     */
    public static void clearCache() {
        fgThreadLocal.remove();
    }

    /**
     * Recursively adds the class, its superclass chain and every interface. For example, adding
     * ArrayList makes hasParent true for List, Collection and Object; the set absorbs interfaces
     * reached more than once.
     */
    public void addParent(Class<?> clazz) {
        fParentContext.add(clazz);
        Class<?> superclass = clazz.getSuperclass();
        if (superclass != null)
            addParent(superclass);
        for (Class<?> superinterface : clazz.getInterfaces()) {
            addParent(superinterface);
        }
    }

    public boolean hasParent(Class<?> clazz) {
        return fParentContext.contains(clazz);
    }

    public void setType(String attrId, ResourceAttributeType type) {
        fTypeMap.put(attrId, type);
    }

    public ResourceAttributeType getType(String attrId) {
        return fTypeMap.get(attrId);
    }
    
    public ResourceAttributeType getType(String attrId, IProjectAreaHandle projectArea) {
        return fTypeMap.get(getKey(attrId, projectArea));
    }
    
    public void setType(String attrId, IProjectAreaHandle projectArea, ResourceAttributeType type) {
        fTypeMap.put(getKey(attrId, projectArea), type);
    }
    
    /**
     * The attribute id and the project area UUID are joined with no separator. Keyed entries share
     * one map with the unqualified entries written by setType(attrId, type).
     */
    private String getKey(String attrId, IProjectAreaHandle projectArea) {
        return attrId + projectArea.getItemId().getUuidValue();
    }
}
