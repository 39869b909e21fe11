/*
 * Registers item resolvers that let the web items framework load OSLC change requests and plans
 * over HTTP. getItemResolvers builds a fresh resolver for each of the two resource kinds on every
 * call. Each resolver looks up its resource description when constructed. For a batch of handles,
 * it loads every resource through one HTTP client obtained from the HTTP service. No item writers
 * are supplied.
 */
package com.ibm.team.workitem.service.internal.rest.items;

import com.ibm.team.calm.foundation.common.IHttpClient;
import com.ibm.team.calm.foundation.common.internal.OSLCResource;
import com.ibm.team.calm.foundation.common.linking.OSLCResourceDescription;
import com.ibm.team.calm.foundation.common.linking.OSLCResourceDescriptionRegistry;
import com.ibm.team.calm.foundation.server.IHttpService;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.rtc.common.internal.service.web.items.AttributeInfo;
import com.ibm.team.rtc.common.internal.service.web.items.Handle;
import com.ibm.team.rtc.common.internal.service.web.items.IItemResolver;
import com.ibm.team.rtc.common.internal.service.web.items.IItemTypeProvider;
import com.ibm.team.rtc.common.internal.service.web.items.IItemWriter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

public class CMItemTypeProvider extends AbstractService implements IItemTypeProvider {
	/**
	 * Bound to exactly one resource description id, which is also the only item type id it reports
	 * as applicable.
	 */
	private class OSLCResolver implements IItemResolver<OSLCResource>
	{
		private final OSLCResourceDescription fDescription;
		private final Set<String> fApplicableItemTypeIds;

		/**
		 * An unregistered id fails immediately with IllegalArgumentException naming the id, so
		 * getItemResolvers throws if either description is missing.
		 */
		public OSLCResolver(String resourceId) {
			fApplicableItemTypeIds = Collections.singleton(resourceId);
			fDescription = OSLCResourceDescriptionRegistry.getInstance().getResourceDescription(resourceId);
			if(fDescription == null)
				throw new IllegalArgumentException(resourceId);
		}
		
		@Override
		public Collection<String> getApplicableItemTypeIds() {
			return fApplicableItemTypeIds;
		}

		/**
		 * Each handle's item id is passed to the description as the resource to load; the
		 * attributes and write arguments are not used. One HTTP client is fetched per batch and
		 * shared by all loads. Resources that come back null are dropped, so the result can be
		 * shorter than the handle list and positions need not match.
		 */
		@Override
		public List<OSLCResource> readItems(List<Handle> handles,
				Collection<AttributeInfo> attributes, boolean write)
				throws TeamRepositoryException {
			List<OSLCResource> result = new ArrayList<OSLCResource>(handles.size());
			IHttpClient httpClient = getService(IHttpService.class).getHttpClient(true);
			for(Handle handle : handles){
				OSLCResource resource = fDescription.loadResource(handle.getItemId(), null, httpClient); 
				if(resource != null)
					result.add(resource);
			}
			return result;
		}
		
	}
	
	@Override
	public Collection<IItemResolver<?>> getItemResolvers() throws TeamRepositoryException {
		return Arrays.<IItemResolver<?>>asList(new OSLCResolver(OSLCResourceDescription.ID_CM_CHANGE_REQUEST),
			new OSLCResolver(OSLCResourceDescription.ID_CM_PLAN));
	}

	@Override
	public Collection<IItemWriter<?>> getItemWriters() throws TeamRepositoryException {
		return null;
	}
}
