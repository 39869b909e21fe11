/*
 * Backfills link-closure relations when no relation items exist yet. postAddTables checks for
 * relation items and, if it finds none, walks every link of the supported types page by page. For
 * each link it asks the closure service to build a relation. Failures become child statuses of one
 * MultiStatus, and one failure code also deletes the offending link. When relation items already
 * exist, the base handler's postAddTables runs instead.
 */
package com.ibm.team.workitem.service.internal.linkClosure;

import com.ibm.team.links.common.ILink;
import com.ibm.team.links.common.ILinkCollection;
import com.ibm.team.links.common.ILinkQueryPage;
import com.ibm.team.links.common.service.ILinkService;
import com.ibm.team.links.service.ILinkServiceLibrary;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.query.IItemQuery;
import com.ibm.team.repository.common.query.IItemQueryPage;
import com.ibm.team.repository.common.service.IQueryService;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.migration.AbstractMigrationHandler;
import com.ibm.team.workitem.common.internal.ILinkClosureService;
import com.ibm.team.workitem.common.internal.linkClosure.query.BaseRelationQueryModel;
import com.ibm.team.workitem.service.internal.Messages;

import java.util.Iterator;
import java.util.Set;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.Status;

public class LinkClosureMigrationHandler extends AbstractMigrationHandler
{
    @SuppressWarnings("unchecked")
    @Override
    protected void initializeMapping()
    {
        // No tables changed so no mapping
    }

    @Override
    public IStatus postAddTables() throws TeamRepositoryException
    {
        // The backfill runs only when isNew finds no relation items; otherwise no links are
        // touched here.
        if (this.isNew())
        {
           ILinkClosureService service = getService(ILinkClosureService.class);
           ILinkService linkService = getService(ILinkService.class);
           ILinkServiceLibrary linkServiceLibrary = (ILinkServiceLibrary)linkService.getServiceLibrary(ILinkServiceLibrary.class);
           // The supported link type ids are copied into an array because findLinks takes a String
           // array, and the result is the first page of matching links.
           final Set<String> tmpLinkTypeIdSet = ILinkClosureService.SUPPORTED_LINK_TYPES;
           ILinkQueryPage linkQueryPage = linkServiceLibrary.findLinks(tmpLinkTypeIdSet.toArray(new String[tmpLinkTypeIdSet.size()]));
           MultiStatus status = new MultiStatus("com.ibm.team.workitem.service", 0, Messages.getServerString("LinkClosureMigrationHandler.POST_ADD_RESULT"), null);
           // Each page is processed before next() is called, and a null page, including a null
           // first page, ends the loop.
           while (linkQueryPage != null)
           {
              processLinks(linkQueryPage.getLinks(), service,linkServiceLibrary, status);
              linkQueryPage = linkQueryPage.next();
           }
           // The status is returned even when nothing was added to it, giving the overall result
           // message with no children when every relation was added.
           return status;
        }
        return super.postAddTables();
    }

    private void processLinks(ILinkCollection linkCollection, ILinkClosureService service,  ILinkServiceLibrary library, MultiStatus status) throws TeamRepositoryException
    {
       Iterator<ILink>iterator = linkCollection.iterator();
       while(iterator.hasNext())
       {
           ILink link = iterator.next();
           // Only statuses whose severity matches ERROR are acted on, so OK or warning results
           // from the service leave no entry in the collected status.
           IStatus tmpAddStatus = service.addRelationFromExistingLink(link);
           if (tmpAddStatus.matches(IStatus.ERROR))
           {
              // Source and target references are resolved to item handles only on failure, so
              // their ids can go into the message.
              UUID tmpSourceUUID = ((IItemHandle)link.getSourceRef().resolve()).getItemId();
              UUID tmpTargetUUID = ((IItemHandle)link.getTargetRef().resolve()).getItemId();

              switch(tmpAddStatus.getCode())
              {
                 // For example, a result with code 10000 deletes the link through the link service
                 // library and records an INFO entry with the link type, both item ids and the
                 // service's message.
                 case 10000:
                   // Delete the link and record that it was removed
                   library.deleteLink(link);
                   status.add(new Status(IStatus.INFO,
                                         "com.ibm.team.workitem.service",
                                         NLS.bind(Messages.getServerString("LinkClosureMigrationHandler.LINK_DELETED"),
                                                  link.getLinkTypeId(),
                                                  new Object[]{tmpSourceUUID.getUuidValue(), tmpTargetUUID.getUuidValue(), tmpAddStatus.getMessage()})));
                   break;

                 // Codes 10001 and 10002 keep the link and record a WARNING with the same message
                 // arguments.
                 case 10001:
                 case 10002:
                   status.add(new Status(IStatus.WARNING,
                                         "com.ibm.team.workitem.service",
                                         NLS.bind(Messages.getServerString("LinkClosureMigrationHandler.CANNOT_ADD_LINK_CLOSURE_RELATION"),
                                                  link.getLinkTypeId(),
                                                  new Object[]{tmpSourceUUID.getUuidValue(), tmpTargetUUID.getUuidValue(), tmpAddStatus.getMessage()})));
                   break;

                 // Any other error code keeps the link and records an ERROR entry.
                 default:
                   status.add(new Status(IStatus.ERROR,
                                         "com.ibm.team.workitem.service",
                                         NLS.bind(Messages.getServerString("LinkClosureMigrationHandler.CANNOT_ADD_LINK_CLOSURE_RELATION"),
                                                  link.getLinkTypeId(),
                                                  new Object[]{tmpSourceUUID.getUuidValue(), tmpTargetUUID.getUuidValue(), tmpAddStatus.getMessage()})));
              }
           }
        }
     }

    /*
     * Is this a new schema or a migration? Do the migration if we see no relation items
     */
    private boolean isNew() throws TeamRepositoryException
    {
       IQueryService qs = getService(IQueryService.class);
       IItemQuery countQuery = IItemQuery.FACTORY.newInstance(BaseRelationQueryModel.RelationQueryModel.ROOT);
       // At most one relation item is requested, since only whether any exist matters; isNew is
       // true when the page reports nothing further.
       IItemQueryPage page = qs.queryItems(countQuery, IQueryService.EMPTY_PARAMETERS, 1);
       return !page.hasNext();
    }
 }
