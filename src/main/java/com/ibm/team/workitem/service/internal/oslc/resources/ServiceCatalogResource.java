/*
 * Serves the OSLC service catalog. The catalog lists a service provider for each project area that
 * is initialized and not archived. getRepresentation picks the output format: for OSLC Core 2.0 it
 * matches the requested content types in order against JSON and RDF/XML, and for any other version
 * it uses the XML service catalog. Every representation receives the repository URI of the current
 * request from the auditable server. getServiceDescriptors queries and resolves project areas
 * through that same server and fetches each provider resource from the handler registry.
 */
package com.ibm.team.workitem.service.internal.oslc.resources;

import com.ibm.team.calm.foundation.common.ContentType;
import com.ibm.team.calm.foundation.common.oslc.OSLCCoreIdentifiers;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.workitem.common.QueryIterator;
import com.ibm.team.workitem.common.internal.util.WorkItemQueries;
import com.ibm.team.workitem.common.model.ItemProfile;
import com.ibm.team.workitem.service.IAuditableServer;
import com.ibm.team.workitem.service.internal.oslc.IPath;
import com.ibm.team.workitem.service.internal.oslc.IPublisherInfo;
import com.ibm.team.workitem.service.internal.oslc.IResourceRepresentation;
import com.ibm.team.workitem.service.internal.oslc.IResourceRequest;
import com.ibm.team.workitem.service.internal.oslc.RequestParameters;
import com.ibm.team.workitem.service.internal.oslc.ResourceContext;
import com.ibm.team.workitem.service.internal.oslc.ResourceHandlerRegistry;
import com.ibm.team.workitem.service.internal.oslc.UnacceptableMediaTypeException;
import com.ibm.team.workitem.service.internal.oslc.representations.OSLCCoreServiceProviderJSONRepresentation;
import com.ibm.team.workitem.service.internal.oslc.representations.OSLCCoreServiceProviderRDFRepresentation;
import com.ibm.team.workitem.service.internal.oslc.representations.XMLServiceCatalogRepresentation;

import java.util.ArrayList;
import java.util.List;

public class ServiceCatalogResource extends Resource {  
    /**
     * Despite the name, this is the auditable server. It is used both for project area queries and
     * for the request's repository URI.
     */
    private final IAuditableServer fAuditableCommon;
    
    public ServiceCatalogResource(ResourceContext context, IAuditableServer auditableCommon) {
        super(context, "serviceCatalog");
        fAuditableCommon = auditableCommon;
    }

    @Override
    public IResourceRepresentation getRepresentation(IResourceRequest request) throws UnacceptableMediaTypeException 
    {    	
        // Only OSLC Core 2.0 requests go through content negotiation. Every other version falls
        // through to the XML catalog below, whatever content types were requested.
        if (OSLCCoreIdentifiers.VERSION_OSLC_CORE_20.equals(request.getOSLCVersion()))
        {
        	final List<ContentType> contentTypes = request.getRequestedContentTypes();
            // Content types are checked in the order the request lists them, and the first match
            // wins. For example, with a list whose first entry matches none of the types below and
            // whose second matches ContentType.RDF, the first is skipped and the RDF
            // representation is built for the second.
            for (ContentType contentType : contentTypes) {
                if (ContentType.JSON.sameMimeType(contentType)
                       || ContentType.JSON_DEPRECATED.sameMimeType(contentType))
                    return new OSLCCoreServiceProviderJSONRepresentation(this, request, 
                        fAuditableCommon.getRequestRepositoryURI());
                
                // The RDF representation is also given the matched content type, so it can answer
                // as RDF or as either XML type.
                if (ContentType.RDF.sameMimeType(contentType)
                        || ContentType.XML.sameMimeType(contentType)
                        || ContentType.XML_APP.sameMimeType(contentType))
                    return new OSLCCoreServiceProviderRDFRepresentation(this, request, contentType,
                        fAuditableCommon.getRequestRepositoryURI());
                }
            
        	// Reached when no listed type matched, an empty list included. The exception message
        	// is the list's string form.
        	throw new UnacceptableMediaTypeException(contentTypes.toString());
        }
        
        return new XMLServiceCatalogRepresentation(this, request, fAuditableCommon.getRequestRepositoryURI());
    }

    /**
     * Return a list of service descriptors for the resource
     * @return the list of descriptors
     * @throws TeamRepositoryException
     */
    public List<ServiceProviderResource> getServiceDescriptors() throws TeamRepositoryException {
    	List<ServiceProviderResource> serviceDescriptorResources = new ArrayList<ServiceProviderResource>(); 
    	// Finds handles for all project areas; archived and uninitialized ones are filtered out
    	// later, after they are resolved.
    	QueryIterator<IProjectAreaHandle> projectAreaIterator = WorkItemQueries.all(fAuditableCommon, IProjectArea.ITEM_TYPE);
    	List<IProjectAreaHandle> projectAreaHandles = projectAreaIterator.toList(null);
    	ItemProfile<IProjectArea> fullProfile = ItemProfile.createFullProfile(IProjectArea.ITEM_TYPE);
    	// Resolves the handles with the full project area profile, so that the initialized and
    	// archived flags can be read.
    	List<IProjectArea> projectAreas = fAuditableCommon.resolveAuditables(projectAreaHandles, fullProfile, null);
    	
    	for (IProjectArea projectArea : projectAreas) {
			// Project areas that are not yet initialized or are archived are skipped and get no
			// provider entry.
			if (projectArea.isInitialized() && !projectArea.isArchived()) {
				IPath path = ServiceProviderResource.createPath(projectArea);
				// Looks the provider up by the path built for its project area, with empty
				// parameters. The result is cast to ServiceProviderResource, so that path must
				// resolve to that type.
				ServiceProviderResource resource = (ServiceProviderResource)ResourceHandlerRegistry.getInstance().getResource(
						path, RequestParameters.EMPTY);
				serviceDescriptorResources.add(resource);
			}
	    }
    	// The order follows the list returned by resolveAuditables.
    	return serviceDescriptorResources;
    }

	/**
	 * Returns the title of the service catalog.
	 */
	public String getTitle() {
		// The title is a localized client string, not a value stored in the repository.
		return Messages.getClientString("ServiceCatalogResource.CATALOG_TITLE"); //$NON-NLS-1$
	}

	public IPublisherInfo getPublisherInfo() {
		// Returns a new CMPublisherInfo on each call.
		return new CMPublisherInfo();
	}
    public String getDomain() {
    	// The OSLC Change Management namespace URI, which is the domain of this catalog.
    	return "http://open-services.net/ns/cm#"; //$NON-NLS-1$
    }
}
