/*
 * Caches, per project area id, maps from literal string identifier to priority and to severity,
 * and from type id to work item type, each filled on first use from the work item server. Each
 * getter takes the work item's project area, fills that area's map once if it is absent, and then
 * looks up the work item's own value in it. Entries are never refreshed or removed, so
 * configuration changes made after the first lookup for an area stay unseen for the life of the
 * instance.
 */
package com.ibm.team.workitem.service.internal.rest;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.workitem.common.model.IAttribute;
import com.ibm.team.workitem.common.model.IEnumeration;
import com.ibm.team.workitem.common.model.IPriority;
import com.ibm.team.workitem.common.model.ISeverity;
import com.ibm.team.workitem.common.model.IWorkItem;
import com.ibm.team.workitem.common.model.IWorkItemType;
import com.ibm.team.workitem.common.model.Identifier;
import com.ibm.team.workitem.service.IWorkItemServer;

import java.util.HashMap;
import java.util.List;

/**
 * Retrieves attributes enumeration values as a local cache for the use in the REST
 *
 */
public class LocalConfigurationValueCache {

    private IWorkItemServer fWorkItemServer;
    /**
     * Outer key is the project area item id; the inner map is keyed by the literal's string
     * identifier.
     */
    private HashMap<UUID, HashMap<String, IPriority>> fPriorityCache;
    private HashMap<UUID, HashMap<String, ISeverity>> fSeverityCache;
    /**
     * The inner map is keyed by work item type id.
     */
    private HashMap<UUID, HashMap<String, IWorkItemType>> fTypeCache;

    public LocalConfigurationValueCache(IWorkItemServer workItemServer) {
        fWorkItemServer = workItemServer;
        fPriorityCache = new HashMap<UUID, HashMap<String, IPriority>>();
        fSeverityCache = new HashMap<UUID, HashMap<String, ISeverity>>();
        fTypeCache = new HashMap<UUID, HashMap<String, IWorkItemType>>();
    }

    /**
     * Returns null when the work item has no priority or when its identifier is not a literal of
     * the project area's priority enumeration.
     */
    public IPriority getPriority(IWorkItem workItem) throws TeamRepositoryException {
        HashMap<String, IPriority> priorities = fPriorityCache.get(workItem.getProjectArea().getItemId());
        // Only the first call for a project area queries the server; later calls reuse the stored
        // map.
        if (priorities == null) {
            priorities = new HashMap<String, IPriority>();
            IAttribute priorityAttribute = fWorkItemServer.findAttribute(workItem.getProjectArea(), 
                            IWorkItem.PRIORITY_PROPERTY, null);
            IEnumeration<IPriority> priorityEnumeration = fWorkItemServer.resolveEnumeration(priorityAttribute, null);
            for (IPriority priority : priorityEnumeration.getEnumerationLiterals()) {
                priorities.put(priority.getIdentifier2().getStringIdentifier(), priority);
            }
            fPriorityCache.put(workItem.getProjectArea().getItemId(), priorities);
        }
        Identifier<IPriority> priorityId = workItem.getPriority();
        return (priorityId != null) ? priorities.get(priorityId.getStringIdentifier()) : null;
    }

    /**
     * Returns null when the work item has no severity or when its identifier is not among the
     * project area's severity literals.
     */
    public ISeverity getSeverity(IWorkItem workItem) throws TeamRepositoryException {
        HashMap<String, ISeverity> severities = fSeverityCache.get(workItem.getProjectArea().getItemId());
        if (severities == null) {
            severities = new HashMap<String, ISeverity>();
            IAttribute severityAttribute = fWorkItemServer.findAttribute(workItem.getProjectArea(), 
                    IWorkItem.SEVERITY_PROPERTY, null);
            IEnumeration<ISeverity> severityEnumeration = fWorkItemServer.resolveEnumeration(severityAttribute, null);
            for (ISeverity severity : severityEnumeration.getEnumerationLiterals()) {
                severities.put(severity.getIdentifier2().getStringIdentifier(), severity);
            }
            fSeverityCache.put(workItem.getProjectArea().getItemId(), severities);
        }
        Identifier<ISeverity> severityId = workItem.getSeverity();
        return (severityId != null) ? severities.get(severityId.getStringIdentifier()) : null;
    }

    public IWorkItemType getWorkItemType(IWorkItem workItem) throws TeamRepositoryException {
        HashMap<String, IWorkItemType> types = fTypeCache.get(workItem.getProjectArea().getItemId());
        // The whole type list of the project area is loaded once and indexed by type id.
        if (types == null) {
            types = new HashMap<String, IWorkItemType>();
            List<IWorkItemType> typeList = fWorkItemServer.findWorkItemTypes(workItem.getProjectArea(), null);
            for (IWorkItemType type : typeList) {
                types.put(type.getIdentifier(), type);
            }
            fTypeCache.put(workItem.getProjectArea().getItemId(), types);
        }
        // Null when the work item's type id is not among the project area's types.
        return types.get(workItem.getWorkItemType());
    }
    
}
