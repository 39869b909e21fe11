/*
 * Exposes the items of one item type as a queryable collection resource. getChildResources wraps
 * the request parameters with this resource's mapping, type and repository URL, hands them to a
 * new ItemCollectionQuerySupport, and returns its results as the children. Single-child lookup and
 * last-modified both return null, and the ETag combines the current user with a last-modified
 * query over the item type.
 */
package com.ibm.team.workitem.service.internal.roa.resources;

import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.workitem.common.IAuditableCommon;
import com.ibm.team.workitem.common.IQueryCommon;
import com.ibm.team.workitem.common.QueryIterator;
import com.ibm.team.workitem.common.internal.util.WorkItemQueries;
import com.ibm.team.workitem.service.internal.roa.BadRequestException;
import com.ibm.team.workitem.service.internal.roa.ICollectionResource;
import com.ibm.team.workitem.service.internal.roa.IResource;
import com.ibm.team.workitem.service.internal.roa.RequestParameters;
import com.ibm.team.workitem.service.internal.roa.ResourceContext;

import java.sql.Timestamp;
import java.util.List;

/**
 * Collection resource for generic item collections. Represents a set of
 * items that match the queried criteria.
 */
public class ItemCollectionResource extends Resource implements ICollectionResource {

    /**
     * Both services go straight to the query helper; a null fAuditableCommon also turns off the
     * ETag.
     */
    private final IAuditableCommon fAuditableCommon;
    private final IQueryCommon fQueryCommon;
    private final IItemType fItemType;
    private String fTitle;

    public ItemCollectionResource(ResourceContext context, IItemType itemType, String attributeType, String title, IAuditableCommon auditableCommon, IQueryCommon queryCommon) {
        super(context, attributeType);
        fAuditableCommon= auditableCommon;
        fQueryCommon= queryCommon;
        fItemType= itemType;
        fTitle= title;
    }

    @Override
    public List<IResource> getChildResources(RequestParameters parameters) throws TeamRepositoryException, BadRequestException {

        // The resource type from getType doubles as the attribute type the query helper hands to
        // the generic factory.
        MappedParameters mapped= new MappedParameters(parameters, getMapping(), getType(), getContext().getRepositoryURL());
        ItemCollectionQuerySupport querySupport= new ItemCollectionQuerySupport(fItemType, getType(), fAuditableCommon, fQueryCommon);
        List<IResource> resources= querySupport.queryResources(mapped);
        return resources;
    }

    /**
     * Always null, so a single item cannot be reached through this method.
     */
    @Override
    public IResource getChildResource(String identifier) throws TeamRepositoryException, BadRequestException {
        // XXX: Nothing for now
        return null;
    }

    @Override
    public String getTitle() throws TeamRepositoryException, BadRequestException {
        return fTitle;
    }

    @Override
    public Timestamp getLastModified() throws TeamRepositoryException, BadRequestException {
        // XXX: needed?
        return null;
    }

    @Override
    protected String getETag() throws TeamRepositoryException, BadRequestException {

        // Without the auditable service no ETag is produced.
        if (fAuditableCommon == null) {
            return null;
        }

        // XXX: this is not the ideal solution. we should get this into the query and limit the results inside the DB.

        QueryIterator<Timestamp> iterator= WorkItemQueries.lastModified(fAuditableCommon, fItemType);
        // Only the first timestamp of the lastModified query is used; an empty result or a null
        // first entry means no ETag.
        List<Timestamp> lastModified= iterator.toList(null);
        if (lastModified.isEmpty() || lastModified.get(0) == null) {
            return null;
        }
        // The current user's UUID is followed directly by the epoch milliseconds with no
        // separator, so the tag differs per user and changes when that timestamp changes.
        return String.format("%s%d", fAuditableCommon.getUser().getItemId().getUuidValue(), lastModified.get(0).getTime()); //$NON-NLS-1$
    }

}
