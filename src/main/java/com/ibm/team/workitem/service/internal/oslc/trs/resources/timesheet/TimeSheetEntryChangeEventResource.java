/*
 * Presents one repository change event about a time sheet entry as an entry in a tracked resource
 * set change log. getChildResource first rejects any event whose category is not a time sheet
 * entry change, creation or deletion, or the last-read sentinel. It then answers three properties:
 * the changed resource as an absolute URI built from a location stored on the event, the order
 * taken from the event time, and an RDF type chosen by category. Every other property returns
 * null, with no superclass fallback.
 */
package com.ibm.team.workitem.service.internal.oslc.trs.resources.timesheet;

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

public class TimeSheetEntryChangeEventResource extends AbstractTRSResource
		implements ICompositeResource, ILicenseProtectedResource {

	private String fRequestRepositoryURL;
	private final IRepositoryItemService fRepositoryItemService;
	private final IChangeEvent fChangeEvent;

	public TimeSheetEntryChangeEventResource(IChangeEvent changeEvent,
			String requestRepositoryURL,
			IRepositoryItemService repositoryItemService,
			IQueryService queryService,
			ILicenseService licenseService) {
		// The context is derived from the change event itself, and the license service goes to
		// AbstractTRSResource.
		super(ChangeEventResourceHandler.createContext(changeEvent),
				"changeEvent", licenseService); //$NON-NLS-1$
		fChangeEvent = changeEvent;
		fRequestRepositoryURL = requestRepositoryURL;
		fRepositoryItemService = repositoryItemService;
	}

	public IResource getChildResource(IAttributeResource attributeResource,
			RequestParameters parameters) throws TeamRepositoryException,
			BadRequestException {

		// Validation runs on every property request, so an invalid event fails each property with
		// a BadRequestException naming the event's item id.
		if (!isValidChangeEvent(fChangeEvent, fRepositoryItemService))
			throw new BadRequestException(NLS.bind(
					Messages.getClientString("TRSChangeEventResource.INVALID_CHANGE_EVENT"), fChangeEvent.getItemId())); //$NON-NLS-1$

		Property property = attributeResource.getDescriptor().getProperty(parameters.getOSLCVersion());
		if (property != null) {
			if (JazzIdentifiers.CHANGE_EVENT_PROPERTY_CHANGED.equals(property)) {
				// The event must carry a relative location under this extension key; URI.create
				// throws an unchecked exception if the value is null or not a valid URI.
				String timeSheetEntryLoc = fChangeEvent
						.getStringExtension("timeSheetEntry_rel_named_loc"); //$NON-NLS-1$
				URI relativeLoc = URI.create(timeSheetEntryLoc);
				// The relative location is joined with the request's repository URL under the
				// "resource" alias, so clients receive an absolute link.
				URI absoluteLoc = ResourceUtils
						.createServiceAliasReference(fRequestRepositoryURL,
								"resource", //$NON-NLS-1$
								relativeLoc);
				return new URIResource(absoluteLoc);
			} else if (JazzIdentifiers.CHANGE_EVENT_PROPERTY_ORDER
					.equals(property)) {
				return getResource(attributeResource, getOrder());
			} else if (RDFIdentifiers.TYPE.equals(property)) {
				String category = fChangeEvent.getCategory();
				// A sentinel event stores the real category in an extension, so it is typed like
				// the change it stands for; for example, a sentinel whose
				// LAST_READ_CHANGE_CATEGORY is the timeSheetEntryCreate category maps to Creation.
				if ("com.ibm.team.workitem.trs.changes.lastRead.sentinel" //$NON-NLS-1$
						.equals(category))
					category = fChangeEvent
							.getStringExtension("LAST_READ_CHANGE_CATEGORY"); //$NON-NLS-1$
				// A category that matches none of the three branches leaves the method returning
				// null below.
				if ("com.ibm.team.workitem.feed.timeSheetEntryChange" //$NON-NLS-1$
						.equals(category)) {
					return new URIResource(
							URI.create("http://galbenia.net/ns/trs#Modification")); //$NON-NLS-1$
				} else if ("com.ibm.team.workitem.feed.timeSheetEntryCreate".equals(category)) { //$NON-NLS-1$
					return new URIResource(
							URI.create("http://galbenia.net/ns/trs#Creation")); //$NON-NLS-1$
				} else if ("com.ibm.team.workitem.feed.timeSheetEntryDelete".equals(category)) { //$NON-NLS-1$
					return new URIResource(
							URI.create("http://galbenia.net/ns/trs#Deletion")); //$NON-NLS-1$
				}
			} 
			
		}
		return null;
	}

	@Override
	public String getTitle() throws TeamRepositoryException,
			BadRequestException {
		return null;
	}

	public Long getOrder() throws TeamRepositoryException,
			BadRequestException {
		// The order is the event time in milliseconds, so two events in the same millisecond share
		// an order value.
		return fChangeEvent.getTime().getTime();
	}

	public IChangeEvent getChangeEvent() {
		return fChangeEvent;
	}

	/**
	 * Only the three time sheet feed categories and the sentinel are accepted; a null or empty
	 * category is rejected before any comparison.
	 */
	private boolean isValidChangeEvent(IChangeEvent changeEvent,
			IRepositoryItemService repositoryItemService)
			throws TeamRepositoryException {
		String category = changeEvent.getCategory();
		if (category == null || category.isEmpty())
			return false;
		if ("com.ibm.team.workitem.feed.timeSheetEntryChange".equals(category) //$NON-NLS-1$
				|| "com.ibm.team.workitem.feed.timeSheetEntryCreate".equals(category) //$NON-NLS-1$
				|| "com.ibm.team.workitem.feed.timeSheetEntryDelete".equals(category)) //$NON-NLS-1$
			return true;
		if ("com.ibm.team.workitem.trs.changes.lastRead.sentinel" //$NON-NLS-1$
				.equals(category))
			return true;
		return false;
	}

}
