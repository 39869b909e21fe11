/*
 * Resolves the configuration URI for a work item link by following a link-type-to-attribute
 * mapping to a deliverable, then to that deliverable's configuration management link. Resolved
 * attributes are cached per attribute id, and URIs are cached per deliverable id. A deliverable
 * without a link is cached as NO_CONFIGURATION, so later calls skip the server lookup. URIs are
 * resolved only when the supplied IWorkItemCommon is an IWorkItemServer.
 */
package com.ibm.team.workitem.service.internal;

import com.ibm.team.links.common.ILink;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.workitem.common.ILinkConfigurationContext;
import com.ibm.team.workitem.common.IWorkItemCommon;
import com.ibm.team.workitem.common.internal.util.ConfigurationManagementUtil;
import com.ibm.team.workitem.common.model.IAttribute;
import com.ibm.team.workitem.common.model.IDeliverableHandle;
import com.ibm.team.workitem.common.model.IWorkItem;
import com.ibm.team.workitem.service.IWorkItemServer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class LinkConfigurationContext implements ILinkConfigurationContext {
	
	private IWorkItemCommon fWorkItemCommon;
	/**
	 * Marker stored in the URI cache for deliverables with no configuration link; it is checked
	 * with ==, so only this exact instance means no link.
	 */
	private static String NO_CONFIGURATION = ""; //$NON-NLS-1$
	private Map<String, String> fLinkTypeToAttributeMap; 
	private Map<String, IAttribute> fAttributeMap = new HashMap<String, IAttribute>();
	private Map<UUID, String> fDeliverableToConfigurationURIMap = new HashMap<UUID, String>();

	protected LinkConfigurationContext(Map<String, String> linkTypeToAttributeMap, IWorkItemCommon workItemCommon) {
		this.fLinkTypeToAttributeMap = linkTypeToAttributeMap;
		this.fWorkItemCommon = workItemCommon;		
	}
	
	public boolean containsLinkTypeId(String linkTypeId) {
		return this.fLinkTypeToAttributeMap.containsKey(linkTypeId);
	}
	
	public boolean hasVersionedLinks() {
		return ! this.fLinkTypeToAttributeMap.isEmpty();
	}
	
	/**
	 * Returns the mapped attribute ids without duplicates, in the order the map returns them, with
	 * the derivedFromPlannedFor id reported as "target". The list is empty and immutable when
	 * there is no mapping.
	 */
	public List<String> getMappedConfigurationManagementAttributeNames() {
		if (! this.hasVersionedLinks()) return Collections.emptyList();
		List<String> attributeNames = new ArrayList<String>();
		for (Iterator<String> i = fLinkTypeToAttributeMap.values().iterator(); i.hasNext();) {
			String attributeName = i.next();
			if (attributeName.equals("com.ibm.team.workitem.ple.derivedFromPlannedFor")) { //$NON-NLS-1$
				attributeName = "target"; //$NON-NLS-1$
			}
			if (! attributeNames.contains(attributeName)) {
				attributeNames.add(attributeName);
			}
		}
		return attributeNames;
	}
	
	/**
	 * Returns null as soon as any step finds nothing: no server, an unmapped link type, an
	 * unresolvable attribute, no deliverable value, or a cached no-link marker.
	 */
	public String getConfigurationManagementUriForWorkItemByLinkType(IWorkItem workItem, String linkTypeId) throws TeamRepositoryException {	
			IWorkItemServer workItemServer = (fWorkItemCommon instanceof IWorkItemServer) ? (IWorkItemServer)fWorkItemCommon : null;
			if (workItemServer == null) return null;
			final String mappedAttributeId = this.fLinkTypeToAttributeMap.get(linkTypeId);
			if (mappedAttributeId == null) return null;
			IAttribute mappedAttribute = (IAttribute)this.fAttributeMap.get(mappedAttributeId);
			// Only attributes that were found are cached, so a failed lookup is tried again on
			// every call.
			if (mappedAttribute == null) {
				mappedAttribute = ConfigurationManagementUtil.getMappedAttribute(mappedAttributeId,
						workItem, workItemServer);
				if (mappedAttribute == null) return null;

				this.fAttributeMap.put(mappedAttributeId, mappedAttribute);
			}

			IDeliverableHandle targetDeliverable = ConfigurationManagementUtil.getMappedAttributeValue(mappedAttribute, workItem,
						workItemServer);
			if (targetDeliverable == null) return null;
			
			String configurationURI = this.fDeliverableToConfigurationURIMap.get(targetDeliverable.getItemId());
			if (configurationURI == NO_CONFIGURATION) return null;
			if (configurationURI != null) return configurationURI;
			
			ILink gcLink = workItemServer.getConfigurationManagementLinkForRelease(targetDeliverable);
			if (gcLink != null) {
				configurationURI = gcLink.getTargetRef().createURI().toString();
			}

			// Caching the marker as well as real URIs means each deliverable's link is fetched
			// from the server at most once per context.
			if (configurationURI == null) {
				this.fDeliverableToConfigurationURIMap.put(targetDeliverable.getItemId(), NO_CONFIGURATION);
			} else {
				this.fDeliverableToConfigurationURIMap.put(targetDeliverable.getItemId(), configurationURI);
			}

			return configurationURI;
	}

}
