/*
 * Presents one enumeration change event as an entry in a tracked resource set change log.
 * getChildResource first rejects any event whose category is not one of the three enumeration feed
 * categories. It then answers three properties: the changed enumeration's URI, the event order,
 * and the RDF type. The URI is built from the event's enumeration_id extension and its context
 * UUID. The order is the event time in milliseconds. The type is chosen by category as creation,
 * modification or deletion. Any other property, or a changed property without the extension,
 * yields null.
 */
package com.ibm.team.workitem.service.internal.oslc.trs.resources.enumeration;

import com.ibm.team.calm.foundation.common.Property;
import com.ibm.team.calm.foundation.common.oslc.JazzIdentifiers;
import com.ibm.team.calm.foundation.common.oslc.RDFIdentifiers;
import com.ibm.team.repository.common.IChangeEvent;
import com.ibm.team.repository.common.ILicenseService;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.service.IQueryService;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.workitem.service.internal.oslc.BadRequestException;
import com.ibm.team.workitem.service.internal.oslc.IAttributeResource;
import com.ibm.team.workitem.service.internal.oslc.ICompositeResource;
import com.ibm.team.workitem.service.internal.oslc.IResource;
import com.ibm.team.workitem.service.internal.oslc.RequestParameters;
import com.ibm.team.workitem.service.internal.oslc.ResourceUtils;
import com.ibm.team.workitem.service.internal.oslc.resources.AbstractTRSResource;
import com.ibm.team.workitem.service.internal.oslc.resources.ILicenseProtectedResource;
import com.ibm.team.workitem.service.internal.oslc.resources.Messages;
import com.ibm.team.workitem.service.internal.oslc.resources.URIResource;
import com.ibm.team.workitem.service.internal.oslc.trs.resources.ChangeEventResourceHandler;

import java.net.URI;
import java.net.URISyntaxException;

public class EnumerationChangeEventResource extends AbstractTRSResource implements ICompositeResource, ILicenseProtectedResource {

	/**
	 * URL of the incoming request's repository, used as the base for the absolute link to the
	 * changed enumeration.
	 */
	private String fRequestRepositoryURL;
	private final IRepositoryItemService fRepositoryItemService;
	private final IChangeEvent fChangeEvent;

	public EnumerationChangeEventResource(IChangeEvent changeEvent, String requestRepositoryURL,
			IRepositoryItemService repositoryItemService, IQueryService queryService, ILicenseService licenseService) {

		super(ChangeEventResourceHandler.createContext(changeEvent), "changeEvent", licenseService); //$NON-NLS-1$

		fChangeEvent = changeEvent;
		fRequestRepositoryURL = requestRepositoryURL;
		fRepositoryItemService = repositoryItemService;
	}

	@Override
	public IResource getChildResource(IAttributeResource attribute, RequestParameters parameters) throws TeamRepositoryException,
			BadRequestException {

		// The check runs on every child lookup, so an event of an unsupported category fails with
		// BadRequestException naming its item id instead of yielding any property.
		if (!isValidChangeEvent(fChangeEvent, fRepositoryItemService)) {
			throw new BadRequestException(NLS.bind(Messages.getClientString("TRSChangeEventResource.INVALID_CHANGE_EVENT"), //$NON-NLS-1$
					fChangeEvent.getItemId()));
		}

		// The property is resolved for the request's OSLC version; when the attribute has none for
		// that version, the method falls through and returns null.
		Property property = attribute.getDescriptor().getProperty(parameters.getOSLCVersion());
		if (property != null) {
			if (JazzIdentifiers.CHANGE_EVENT_PROPERTY_CHANGED.equals(property)) {

				String enumerationId = fChangeEvent.getStringExtension("enumeration_id"); //$NON-NLS-1$
				if (enumerationId != null) {
					URI enumerationIdURI = null;

					// Try to create a URI from the identifier as a path first
					try {
						// The multi-argument URI constructor percent-quotes characters that are
						// not legal in a path; for example, "my enum" becomes "my%20enum", so
						// URI.create below receives a legal string.
						enumerationIdURI = new URI(null, null, enumerationId, null);
					} catch (URISyntaxException e) {
						// enumerationId has a malformed path; fall back to ResourceUtils
						enumerationIdURI = ResourceUtils.createURI(enumerationId);
					}
					
					// If neither attempt produced a URI, the raw identifier is kept as is and
					// passed to URI.create unchanged.
					if (enumerationIdURI != null){
						enumerationId = enumerationIdURI.toString();
					}
					
					URI relativeLoc = URI.create(enumerationId);
					// The relative id is placed under "oslc/enumerations/" plus the event's
					// context UUID on the request repository URL; for example, "severity" ends up
					// under that project-scoped enumerations path.
					URI absoluteLoc = ResourceUtils.createServiceAliasReference(fRequestRepositoryURL, "oslc/enumerations/" //$NON-NLS-1$
							+ fChangeEvent.getContextId().getUuidValue(), relativeLoc);
					return new URIResource(absoluteLoc);
				}

			} else if (JazzIdentifiers.CHANGE_EVENT_PROPERTY_ORDER.equals(property)) {
				// The order is the event timestamp in epoch milliseconds, so a later event gets a
				// larger value.
				return getResource(attribute, getOrder());
			} else if (RDFIdentifiers.TYPE.equals(property)) {
				// The type follows the category; any category other than these three has already
				// been rejected by the validity check above.
				if ("com.ibm.team.feeds.workItem.enumerationChange".equals(fChangeEvent.getCategory())) { //$NON-NLS-1$
					return new URIResource(URI.create("http://galbenia.net/ns/trs#Modification")); //$NON-NLS-1$
				} else if ("com.ibm.team.feeds.workItem.enumerationCreate".equals(fChangeEvent.getCategory())) { //$NON-NLS-1$
					return new URIResource(URI.create("http://galbenia.net/ns/trs#Creation")); //$NON-NLS-1$
				} else if ("com.ibm.team.feeds.workItem.enumerationDelete".equals(fChangeEvent.getCategory())) { //$NON-NLS-1$
					return new URIResource(URI.create("http://galbenia.net/ns/trs#Deletion")); //$NON-NLS-1$
				}
			}
		}

		return null;
	}

	@Override
	public String getTitle() throws TeamRepositoryException, BadRequestException {
		return null;
	}

	public Long getOrder() throws TeamRepositoryException, BadRequestException {
		return fChangeEvent.getTime().getTime();
	}

	public IChangeEvent getChangeEvent() {
		return fChangeEvent;
	}

	public static boolean isValidChangeEvent(IChangeEvent changeEvent, IRepositoryItemService repositoryItemService)
			throws TeamRepositoryException {

		String category = changeEvent.getCategory();

		// A null or empty category is rejected before any string comparison.
		if (category == null || category.isEmpty()) {
			return false;
		}

		// Only the three enumeration feed categories pass; they are the same three that the
		// provider lists in getChangeCategories.
		if (!"com.ibm.team.feeds.workItem.enumerationChange".equals(category) //$NON-NLS-1$
				&& !"com.ibm.team.feeds.workItem.enumerationCreate".equals(category) //$NON-NLS-1$
				&& !"com.ibm.team.feeds.workItem.enumerationDelete".equals(category)) { //$NON-NLS-1$
			return false;
		}

		return true;
	}
}
