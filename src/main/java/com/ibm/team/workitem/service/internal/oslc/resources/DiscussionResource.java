/*
 * Represents a work item's discussion as a composite resource of attribute type "comments" and
 * resolves its two known child attributes by internal identifier. The "comment" attribute opens a
 * comment collection built from the work item, attribute and server passed in, with this
 * discussion as its parent. "discussionAbout" leads back to the resource that created this
 * discussion. Any other attribute yields null, and the title is always null.
 */
package com.ibm.team.workitem.service.internal.oslc.resources;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.workitem.common.internal.oslc.mappings.IAttributeDescriptor;
import com.ibm.team.workitem.common.model.IAttribute;
import com.ibm.team.workitem.common.model.IWorkItem;
import com.ibm.team.workitem.service.IWorkItemServer;
import com.ibm.team.workitem.service.internal.oslc.BadRequestException;
import com.ibm.team.workitem.service.internal.oslc.IAttributeResource;
import com.ibm.team.workitem.service.internal.oslc.IResource;
import com.ibm.team.workitem.service.internal.oslc.RequestParameters;
import com.ibm.team.workitem.service.internal.oslc.ResourceContext;

/**
 * Resource representation of a work item discussion.
 */
public class DiscussionResource extends CompositeResource {
    private static final String       DISCUSSION_ABOUT = "discussionAbout";  //$NON-NLS-1$
    private static final String       COMMENT          = "comment";          //$NON-NLS-1$

    /**
     * The work item, server and attribute are held only to build the comment collection; the
     * discussion reads nothing from them itself.
     */
    private final IWorkItem           fWorkItem;
    private final IWorkItemServer     fWorkItemServer;
    private final IAttribute          fAttribute;
    private final IResource           fParent;

    public DiscussionResource(ResourceContext context, IResource parent, IAttribute attribute, IWorkItem workItem, IWorkItemServer workItemServer) {
        super(context, "comments"); //$NON-NLS-1$
        this.fParent = parent;
        this.fAttribute = attribute;
        this.fWorkItem = workItem;
        this.fWorkItemServer = workItemServer;
    }

    @Override
    public IResource getChildResource(IAttributeResource attribute, RequestParameters parameters) throws TeamRepositoryException, BadRequestException {
        IAttributeDescriptor descriptor = attribute.getDescriptor();
        // Routing compares the descriptor's internal identifier, while the child context is named
        // after its reference name.
        if (COMMENT.equals(descriptor.getInternalIdentifier()))
            return new CommentCollectionResource(getContext().createChildContext(descriptor.getReferenceName()), fAttribute, fWorkItem, this, fWorkItemServer);
        if (DISCUSSION_ABOUT.equals(descriptor.getInternalIdentifier()))
            return fParent;
        return null;
    }

    @Override
    public String getTitle() throws TeamRepositoryException, BadRequestException {
        return null;
    }
}
