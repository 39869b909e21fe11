/*
 * Presents one saved change event as a TRS change entry for the time sheet entry shape feed.
 * getChildResource first rejects events whose category is unknown. For the changed property it
 * returns the URI of the project area's shape resource, for order the event time in milliseconds,
 * and for the type a Creation, Modification or Deletion URI picked by category. Events with the
 * last-read sentinel category take their real category from a string extension before that
 * mapping. isValidChangeEvent is static so callers can screen events before building a resource.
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

public class TimeSheetEntryShapeChangeEventResource extends AbstractTRSResource
        implements ICompositeResource, ILicenseProtectedResource {

    /**
     * Repository base URL of the request; used as the prefix of the changed-resource URI.
     */
    private String fRequestRepositoryURL;
    private final IChangeEvent fChangeEvent;

    public TimeSheetEntryShapeChangeEventResource(IChangeEvent changeEvent, String requestRepositoryURL,
            IQueryService queryService, ILicenseService licenseService) {
        // The resource context is derived from the event itself, with "changeEvent" as the
        // resource type name.
        super(ChangeEventResourceHandler.createContext(changeEvent), "changeEvent", licenseService);
        fChangeEvent = changeEvent;
        fRequestRepositoryURL = requestRepositoryURL;
    }

    /* (non-Javadoc)
     * @see com.ibm.team.workitem.service.internal.oslc.ICompositeResource#getChildResource(com.ibm.team.workitem.service.internal.oslc.IAttributeResource, com.ibm.team.workitem.service.internal.oslc.RequestParameters)
     */
    public IResource getChildResource(IAttributeResource attribute, RequestParameters parameters) throws TeamRepositoryException, BadRequestException {
        // Validation comes first, so an unknown category fails with BadRequestException for any
        // requested property and not only for the type.
        if (!isValidChangeEvent(fChangeEvent)) {
            throw new BadRequestException(NLS.bind(Messages.getClientString("TRSChangeEventResource.INVALID_CHANGE_EVENT"), fChangeEvent.getItemId())); //$NON-NLS-1$
        }
        Property property = attribute.getDescriptor().getProperty(parameters.getOSLCVersion());
        if (property != null) {
            if (JazzIdentifiers.CHANGE_EVENT_PROPERTY_CHANGED.equals(property)) {
                // The context id is the project area id that the generator set. The path is
                // appended to the request URL with no separator added.
                URI absoluteLoc = ResourceUtils.createURI(fRequestRepositoryURL + "oslc/context/" + fChangeEvent.getContextId().getUuidValue() //$NON-NLS-1$
                        + "/trs/shapes/timeSheetEntry"); //$NON-NLS-1$
                return new URIResource(absoluteLoc);
            } else if (JazzIdentifiers.CHANGE_EVENT_PROPERTY_ORDER.equals(property)) {
                // Order is the event time in milliseconds from getOrder, so later events sort
                // after earlier ones.
                return getResource(attribute, getOrder());
            } else if (RDFIdentifiers.TYPE.equals(property)) {
                String category = fChangeEvent.getCategory();
                // A sentinel event keeps the category of the change it marks in the
                // LAST_READ_CHANGE_CATEGORY extension; that value then picks the type below.
                if ("com.ibm.team.workitem.trs.changes.lastRead.sentinel".equals(category)) //$NON-NLS-1$
                    category = (String)fChangeEvent.getStringExtension("LAST_READ_CHANGE_CATEGORY"); //$NON-NLS-1$
                // Each of the three categories written by TimeSheetEntryShapeChangeEventGenerator
                // maps to exactly one TRS change type.
                if ("com.ibm.team.feeds.timeSheetEntry.shape.statesChange".equals(category)) { //$NON-NLS-1$
                    return new URIResource(URI.create("http://galbenia.net/ns/trs#Modification")); //$NON-NLS-1$
                } else if ("com.ibm.team.feeds.timeSheetEntry.shape.statesCreate".equals(category)) { //$NON-NLS-1$
                    return new URIResource(URI.create("http://galbenia.net/ns/trs#Creation")); //$NON-NLS-1$
                } else if ("com.ibm.team.feeds.timeSheetEntry.shape.statesDelete".equals(category)) { //$NON-NLS-1$
                    return new URIResource(URI.create("http://galbenia.net/ns/trs#Deletion")); //$NON-NLS-1$
                }
            }
        }
        // Reached for unhandled properties, and for a type request whose (possibly substituted)
        // category is none of the three.
        return null;
    }

    /* (non-Javadoc)
     * @see com.ibm.team.workitem.service.internal.oslc.resources.AbstractTRSResource#getTitle()
     */
    @Override
    public String getTitle() throws TeamRepositoryException, BadRequestException {
        // Change entries carry no title.
        return null;
    }

    public Long getOrder() throws TeamRepositoryException, BadRequestException {
        // Milliseconds since the epoch of the event's time, also used as the order value in
        // getChildResource.
        return fChangeEvent.getTime().getTime();
    }

    public IChangeEvent getChangeEvent() {
        return fChangeEvent;
    }

    /**
     * True for the three shape categories and for the sentinel. The sentinel is accepted without
     * checking its extension, so a sentinel with another stored category still passes here but
     * gets no type.
     */
    public static boolean isValidChangeEvent(IChangeEvent changeEvent) throws TeamRepositoryException {
        String category = changeEvent.getCategory();
        if ((category == null) || category.isEmpty()) {
            return false;
        } else if ("com.ibm.team.feeds.timeSheetEntry.shape.statesChange".equals(category) || "com.ibm.team.feeds.timeSheetEntry.shape.statesCreate".equals(category) || "com.ibm.team.feeds.timeSheetEntry.shape.statesDelete".equals(category)) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            return true;
        } else if ("com.ibm.team.workitem.trs.changes.lastRead.sentinel".equals(category)) { //$NON-NLS-1$
            return true;
        } else {
            return false;
        }
    }
}
