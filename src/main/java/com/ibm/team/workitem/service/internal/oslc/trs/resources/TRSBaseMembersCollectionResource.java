/*
 * Serves the paged base member list of the tracked resource set by chaining the base resources of
 * the registered providers, one item type and subtype after another. The constructor takes the
 * current item type and subtype from the request parameters, or falls back to the first registered
 * ones, and gets that provider's base resource. Listing and paging calls are delegated to that
 * base resource. getNextPage moves the delegate's next-page link onto this resource's URI, with
 * item type and subtype in the query; on the delegate's last page it moves to the registry's next
 * subtype or next item type at index 0. The inner page description exposes the next-page property,
 * worked out through getNextPage.
 */
package com.ibm.team.workitem.service.internal.oslc.trs.resources;

import com.ibm.team.calm.foundation.common.Property;
import com.ibm.team.calm.foundation.common.oslc.JazzIdentifiers;
import com.ibm.team.calm.foundation.common.oslc.OSLCCoreIdentifiers;
import com.ibm.team.calm.foundation.common.oslc.RDFIdentifiers;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.Location;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.workitem.common.internal.oslc.RTCIdentifiers;
import com.ibm.team.workitem.common.internal.oslc.mappings.AttributeRegistry;
import com.ibm.team.workitem.common.internal.oslc.mappings.IAttributeDescriptor;
import com.ibm.team.workitem.service.internal.oslc.BadRequestException;
import com.ibm.team.workitem.service.internal.oslc.IAttributeResource;
import com.ibm.team.workitem.service.internal.oslc.ICollectionResource;
import com.ibm.team.workitem.service.internal.oslc.ICollectionResult;
import com.ibm.team.workitem.service.internal.oslc.ICompositeResource;
import com.ibm.team.workitem.service.internal.oslc.IPagedResource;
import com.ibm.team.workitem.service.internal.oslc.IRequestParameter;
import com.ibm.team.workitem.service.internal.oslc.IResource;
import com.ibm.team.workitem.service.internal.oslc.RequestParameters;
import com.ibm.team.workitem.service.internal.oslc.ResourceContext;
import com.ibm.team.workitem.service.internal.oslc.ResourceHandlerRegistry;
import com.ibm.team.workitem.service.internal.oslc.ResourceUtils;
import com.ibm.team.workitem.service.internal.oslc.URLParameter;
import com.ibm.team.workitem.service.internal.oslc.resources.CompositeResource;
import com.ibm.team.workitem.service.internal.oslc.resources.Resource;
import com.ibm.team.workitem.service.internal.oslc.resources.URIResource;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

/**
 * Each instance stands for one item type and subtype position, fixed at construction; the
 * following position is carried in the next-page URI, not kept here.
 */
class TRSBaseMembersCollectionResource extends Resource implements IPagedResource {
	/**
	 * Base resource of the current provider; null when the registry holds no item type.
	 */
	private final IPagedResource fBaseResource;
	private final String fRequestRepositoryUrl;
	private final IItemType fCurrentItemType;
	/**
	 * Null stands for a provider registered without a subtype, which the registry stores under its
	 * root subtype id.
	 */
	private final String fCurrentSubTypeId;
	
	public TRSBaseMembersCollectionResource(ResourceContext context, RequestParameters parameters, String requestRepositoryUrl) throws BadRequestException, TeamRepositoryException {
		super(context, null);
		
		//Extract currentItemType & possibly subType from the URI
		IRequestParameter itemTypeParameter = parameters.getParameter(RTCIdentifiers.PARAM_ITEM_TYPE);
		if (itemTypeParameter != null) {
			String itemTypeId = itemTypeParameter.getValue();
			int pos = itemTypeId.lastIndexOf('.');
			// The value is split at its last dot into namespace and name, e.g.
			// "com.ibm.team.workitem.WorkItem" gives name "WorkItem" and namespace
			// "com.ibm.team.workitem"; a value without a dot makes substring(0, -1) throw.
			fCurrentItemType = IItemType.IRegistry.INSTANCE.getItemType(itemTypeId.substring(pos+1), itemTypeId.substring(0, pos));
		} else {
			// Registration order decides which item type comes first, because the registry keeps a
			// LinkedHashMap.
			fCurrentItemType = TRSRegistry.getTrackedResourceSetProviders().first();
		}
		if (fCurrentItemType != null) {
			IRequestParameter subTypeIdParameter = parameters.getParameter(RTCIdentifiers.PARAM_SUBTYPE_ID);			
			if (subTypeIdParameter != null) {
				fCurrentSubTypeId = subTypeIdParameter.getValue();
			} else {
				// Yields null when the first entry is the root subtype, matching the null used for
				// it everywhere in this class.
				fCurrentSubTypeId = TRSRegistry.getTrackedResourceSetProviders().firstSubType(fCurrentItemType);
			}
			// getProvider turns a null subtype back into the root id before the lookup.
			fBaseResource = TRSRegistry.getTrackedResourceSetProviders().getProvider(fCurrentItemType, fCurrentSubTypeId).getBase(context, parameters);	
		} else {
			fCurrentSubTypeId = null;
			fBaseResource = null;
		}
		fRequestRepositoryUrl = requestRepositoryUrl;
	}

	@Override
	public ICollectionResult getChildResources(RequestParameters parameters) throws TeamRepositoryException, BadRequestException {
		return fBaseResource.getChildResources(parameters);
	}

	@Override
	public boolean isPaged(RequestParameters parameters) throws TeamRepositoryException, BadRequestException {
		return fBaseResource.isPaged(parameters);
	}


	@Override
	public URI getCurrentPage() throws TeamRepositoryException, BadRequestException {
		return fBaseResource.getCurrentPage();
	}

	@Override
	public URI getNextPage(RequestParameters parameters) throws TeamRepositoryException, BadRequestException {
		// The delegate's own next-page URI; only its query is kept, and the path is replaced
		// below.
		URI nextPage = fBaseResource.getNextPage(parameters);
		IItemType nextItemType = fCurrentItemType;
		String nextSubTypeId = fCurrentSubTypeId;
		// The delegate marks its end by returning RDF nil, and the check compares string forms.
		boolean isCurrentItemTypeLastPage = nextPage.toString().equals(RDFIdentifiers.NIL.toString());
		if (isCurrentItemTypeLastPage) {
			// Is last page: get next provider's subtype or item type
			nextSubTypeId = TRSRegistry.getTrackedResourceSetProviders().hasNext(fCurrentItemType, fCurrentSubTypeId) ? TRSRegistry.getTrackedResourceSetProviders().next(fCurrentItemType, fCurrentSubTypeId) : null;
			if (nextSubTypeId == null) {
				nextItemType = TRSRegistry.getTrackedResourceSetProviders().hasNext(fCurrentItemType) ? TRSRegistry.getTrackedResourceSetProviders().next(fCurrentItemType) : null;
			} 
		}
		// Null after the last page of the last item type, and then the delegate's nil URI is
		// returned as it is, which ends the paging.
		if (nextItemType != null) {
			// If new item type or sub type is requested, always start at page 0		
			try {
				// The delegate's query is parsed as UTF-8 OSLC 2.0 parameters, so its own paging
				// values are carried over unless the last-page branch adds new ones.
				RequestParameters queryParams = URLParameter.createFromQueryString(nextPage.getQuery(), "UTF-8", OSLCCoreIdentifiers.VERSION_OSLC_CORE_20);
				// Written as namespace + "." + name, the form the constructor splits at the last
				// dot, so the next request rebuilds this position.
				queryParams.addParameter(RTCIdentifiers.PARAM_ITEM_TYPE, new URLParameter(nextItemType.getNamespaceURI()+"."+nextItemType.getName()));
				if (nextSubTypeId != null) {
					queryParams.addParameter(RTCIdentifiers.PARAM_SUBTYPE_ID, new URLParameter(nextSubTypeId));
				}
				
				if (isCurrentItemTypeLastPage) { // Is last page: restart at page 0 with the default page size
					queryParams.addParameter(RTCIdentifiers.PARAM_START_INDEX, new URLParameter(String.valueOf(0)));
					queryParams.addParameter(OSLCCoreIdentifiers.PARAM_PAGE_SIZE, new URLParameter(String.valueOf(100)));
				}
				// The whole URI string of this resource goes in as the path component, so the next
				// request comes back here and not to the delegate.
				nextPage = new URI(null,null, getURI().toString(), queryParams.toQueryString(false), null);
			} catch(UnsupportedEncodingException e) {
				// Both checked exceptions are wrapped so the method keeps its declared exception
				// types.
				throw new TeamRepositoryException(e);
			} catch(URISyntaxException e) {
				throw new TeamRepositoryException(e);
			}
		}
		return nextPage;
	}

	@Override
	public URI getPreviousPage(RequestParameters parameters) throws TeamRepositoryException, BadRequestException {
		// Paging only goes forward; no previous link is offered.
		return null;
	}

	@Override
	public ICompositeResource getPageDescription(RequestParameters parameters) throws TeamRepositoryException, BadRequestException {
		return new TRSBasePageDescription();
	}
	
	@Override
	public IResource getChildResource(String identifier) throws TeamRepositoryException, BadRequestException {
		return null;
	}

	@Override
	public String getTitle() throws TeamRepositoryException, BadRequestException {
		return null;
	}

	@Override
	public Location getLocation() throws TeamRepositoryException, BadRequestException {
		return null;
	}

	@Override
	public ICollectionResource update(List<RequestParameters> parameters, boolean store) throws TeamRepositoryException, BadRequestException {
		throw new UnsupportedOperationException();
	}

	@Override
	public IResource createResource(List<RequestParameters> parameters, boolean store) throws TeamRepositoryException, BadRequestException {
		throw new UnsupportedOperationException();
	}
	
	
	/**
	 * An inner class, not a static one, so it can call the enclosing resource's getNextPage and
	 * read fRequestRepositoryUrl.
	 */
	private class TRSBasePageDescription extends CompositeResource {
		private final List<IAttributeResource> fAttributes;

		public TRSBasePageDescription() {
			super(null, null);
			fAttributes = new ArrayList<IAttributeResource>();
			initializeAttributes();
		}
		
		private void initializeAttributes() {
			// Descriptor of the next-page property of the "base" resource kind in OSLC 2.0, which
			// is the one attribute this description lists.
			IAttributeDescriptor attributeDesc = AttributeRegistry.getInstance().getAttributeDescriptor("base", JazzIdentifiers.TRS_BASE_PROPERTY_NEXT_PAGE, OSLCCoreIdentifiers.VERSION_OSLC_CORE_20);
			IAttributeResource nextPageAttrRes = (IAttributeResource) ResourceHandlerRegistry.getInstance().getResource("attribute", attributeDesc);
			fAttributes.add(nextPageAttrRes);
		}

		@Override
		public List<IAttributeResource> getAttributes() throws TeamRepositoryException, BadRequestException {
			return fAttributes;
		}
		
		@Override
		public IResource getChildResource(IAttributeResource attribute, RequestParameters parameters) throws TeamRepositoryException, BadRequestException {
			// The property depends on the OSLC version of the request and is null if the attribute
			// has none for it.
			Property property = attribute.getDescriptor().getProperty(parameters.getOSLCVersion());
			if (property != null) {
				if (JazzIdentifiers.TRS_BASE_PROPERTY_NEXT_PAGE.equals(property)) {
					// The chained next page of the enclosing resource, so a client following it
					// moves across providers.
					URI nextPageURI = getNextPage(parameters);
					if (nextPageURI != null) {
						// The relative next-page URI is made into an OSLC resource URI against the
						// repository URL of the request.
						return new URIResource(ResourceUtils.getOSLCResourceURI(fRequestRepositoryUrl, nextPageURI));
					}
				}
			}
			// Any other attribute, or a missing next page, gives no child.
			return null;
		}

		@Override
		public String getTitle() throws TeamRepositoryException, BadRequestException {
			return null;
		}
	}
}
