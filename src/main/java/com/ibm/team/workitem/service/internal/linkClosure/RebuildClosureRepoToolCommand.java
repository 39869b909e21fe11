/*
 * Rebuilds the link closure table of a stopped repository offline, in three passes run from
 * execute after the server check, the database check and a login. First every existing relation
 * row is queried and deleted item by item. Then every link whose type is in
 * ILinkClosureService.SUPPORTED_LINK_TYPES is passed back to the closure service to regenerate
 * relations, and links rejected with one specific error code are removed from the repository.
 * Finally the rebuilt rows are queried and counted. A debug parameter set to true adds per-row and
 * per-link log lines and sorts the queries by relation name.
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
import com.ibm.team.repository.common.query.IDataQuery;
import com.ibm.team.repository.common.query.IDataRow;
import com.ibm.team.repository.common.transport.services.TeamServiceRegistry;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repotools.commands.local.LocalRepositoryCommand;
import com.ibm.team.workitem.common.QueryIterator;
import com.ibm.team.workitem.common.internal.ILinkClosureService;
import com.ibm.team.workitem.common.internal.linkClosure.LinkClosureFactory;
import com.ibm.team.workitem.common.internal.linkClosure.RelationHandle;
import com.ibm.team.workitem.common.internal.linkClosure.query.BaseRelationQueryModel.RelationQueryModel;
import com.ibm.team.workitem.service.IAuditableServer;
import com.ibm.team.workitem.service.internal.Messages;

import java.util.Set;

import org.eclipse.core.runtime.IStatus;

public class RebuildClosureRepoToolCommand extends LocalRepositoryCommand {

    /**
     * Exit codes of execute; a complete rebuild returns 0 from rebuildLinkClosureTable instead.
     */
    private final static int RC_SERVER_IS_RUNNING = 1;
    private final static int RC_DATABASE_DOES_NOT_EXIST = 2;
    private final static int RC_FAILED_TO_ACQUIRE_LINK_CLOSURE_SERVICE = 3;
    
    @Override
    protected int execute() throws TeamRepositoryException, Exception {
        // The registry is started before the checks, so it is started even when a check makes
        // execute return early.
        TeamServiceRegistry.INSTANCE.start();
        // A running server makes the tool return code 1 before the database is touched.
        if (isServerRunning()) {
            return RC_SERVER_IS_RUNNING;
        }
        if (!databaseExists()) {
            logDatabaseDoesNotExistMessage();
            return RC_DATABASE_DOES_NOT_EXIST;
        }
        

        boolean loginSuccessful = false;
        
        // The try/finally ties logout to a successful login, so the session is closed even when
        // the rebuild throws.
        try {
            loginSuccessful = login();

            return rebuildLinkClosureTable();
        } finally {
            if (loginSuccessful) {
                logout();
            }
        }
    }

    private int rebuildLinkClosureTable() throws TeamRepositoryException {
        // Boolean.parseBoolean yields true only for the text true in any letter case; a missing or
        // different value turns debug output off.
        boolean showDebugInfo = Boolean.parseBoolean(getParameter("debug"));
        ILinkClosureService linkClosureServices = (ILinkClosureService) getService(ILinkClosureService.class);
        // This check comes before step 1, so a failed lookup returns code 3 and leaves every
        // existing closure row in place.
        if (linkClosureServices == null) {
            logError(Messages.getServerString("RebuildClosureRepoToolCommand.ERROR_CANNOT_INITIALIZE_SERVICE"));
            return RC_FAILED_TO_ACQUIRE_LINK_CLOSURE_SERVICE;
        }
        
        
        
        //Step 1: Get rid of all existing closure table entries, one row at a time
        IDataQuery query = (IDataQuery) IDataQuery.FACTORY.newInstance(RelationQueryModel.ROOT);
        int count = 0;
        // The item id is always column 0; in debug mode name, source id and target id follow as
        // columns 1 to 3, which is why the loop reads indexes 1, 2 and 3 there.
        query.select(RelationQueryModel.ROOT.itemId());
        if(showDebugInfo) {
            query.select(RelationQueryModel.ROOT.name(), RelationQueryModel.ROOT.source().itemId(), RelationQueryModel.ROOT.target().itemId());
            query.orderByAsc(RelationQueryModel.ROOT.name());
        }
        IAuditableServer auditServer = (IAuditableServer) getService(IAuditableServer.class);
        QueryIterator<IDataRow> iterator = auditServer.getDataRowQueryIterator(query, null, null, null);
        
        IRepositoryItemService service = (IRepositoryItemService) getService(IRepositoryItemService.class);
        try {
            for (; iterator.hasNext(null); /* empty */ ) {
                IDataRow row = iterator.next(null);
                if (showDebugInfo) {
                    String linkTypeId = (String)row.getString(1);
                    UUID source = (UUID)row.getUUID(2);
                    UUID target = (UUID)row.getUUID(3);
                    
                    logExtraInfo(NLS.bind(Messages.getServerString("RebuildClosureRepoToolCommand.INFO_OLD_CLOSURE_LINK"), 
                            linkTypeId, 
                            new Object[] {  source.getUuidValue(), 
                                            target.getUuidValue() }),
                                            null);
                }
                // Deletion goes through a bare handle that carries only the row's item id taken
                // from column 0.
                RelationHandle relationHandle = LinkClosureFactory.eINSTANCE.createRelationHandle();
                relationHandle.setItemId(row.getUUID(0));
                service.deleteItem(relationHandle);
                count++;
            }
        } finally {
            // Closed in finally so the iterator is released even when a delete throws partway
            // through.
            iterator.close();
        }
        logInfo(NLS.bind(Messages.getServerString("RebuildClosureRepoToolCommand.INFO_ENTRIES_DELETED"), Integer.valueOf(count), new Object[0]));

        
        //Step 2: Recompute all links
        ILinkServiceLibrary linkServiceLibrary = (ILinkServiceLibrary) ((ILinkService) getService(ILinkService.class)).getServiceLibrary(ILinkServiceLibrary.class);
        // Only link types the closure service supports are read back; links of other types
        // contribute no relations.
        Set<String> linksTypes = ILinkClosureService.SUPPORTED_LINK_TYPES;
        ILinkQueryPage linksPage = linkServiceLibrary.findLinks(linksTypes.toArray(new String[linksTypes.size()]));
        int count1 = 0;
        // Each page is processed and then replaced by its successor until next() yields null.
        for (; linksPage != null; linksPage = linksPage.next()) {
            ILinkCollection linkCollection = linksPage.getLinks();
                
            for (ILink link : linkCollection) {
                // count1 counts every link visited, including those later rejected or deleted.
                count1++;
                IStatus status = linkClosureServices.addRelationFromExistingLink(link);
                String linkType = link.getLinkTypeId();
                // Both ends are resolved for every link, not only in debug mode, because the error
                // message below also needs the source and target ids.
                UUID source = ((IItemHandle)link.getSourceRef().resolve()).getItemId(); 
                UUID target = ((IItemHandle)link.getTargetRef().resolve()).getItemId();
                if (showDebugInfo) {
                    logExtraInfo(NLS.bind(Messages.getServerString("RebuildClosureRepoToolCommand.INFO_LINK_PROCESSED"), 
                            linkType, 
                            new Object[] {  source.getUuidValue(), 
                                            target.getUuidValue() }),
                                            null);
                }
                
                // Only statuses matching ERROR are acted on; any other status lets the link pass
                // without further logging.
                if (status.matches(IStatus.ERROR)) {
                    //Links rejected with status code 10000 are deleted, other errors are only reported
                    if (status.getCode() == 10000) {
                        linkServiceLibrary.deleteLink(link);
                        if (showDebugInfo) {
                            logExtraInfo(NLS.bind(Messages.getServerString("RebuildClosureRepoToolCommand.INFO_LINK_DELETED"), 
                                    linkType, 
                                    new Object[] {  source.getUuidValue(), 
                                                    target.getUuidValue(),
                                                    status.getMessage() }));
                        }
                    }
                    else {
                        // Other errors leave the link in place and are logged whether or not debug
                        // is on.
                        logError(NLS.bind(Messages.getServerString("RebuildClosureRepoToolCommand.INFO_ERROR_PROCESSING"), 
                                source.getUuidValue(),
                                new Object[] {  target.getUuidValue(), 
                                                status.getMessage() }));
                    }
                }
                
            }
        }
        logInfo(NLS.bind(Messages.getServerString("RebuildClosureRepoToolCommand.INFO_ALL_LINKS_PROCESSED"), 
                Integer.valueOf(count1), new Object[0]));
            
        //Step 3: Query all rows again and report them
        query = (IDataQuery) IDataQuery.FACTORY.newInstance(RelationQueryModel.ROOT);
        int count2 = 0;
        // This query selects no item id, so the columns shift down by one compared with step 1:
        // name is 0, source 1, target 2.
        query.select(RelationQueryModel.ROOT.name(), RelationQueryModel.ROOT.source().itemId(), RelationQueryModel.ROOT.target().itemId());
        if(showDebugInfo) {
            query.orderByAsc(RelationQueryModel.ROOT.name());
        }
        iterator = ((IAuditableServer) getService(IAuditableServer.class)).getDataRowQueryIterator(query, null, null, null);
        try {
            for (; iterator.hasNext(null); /* empty */ ) {
                IDataRow row = iterator.next(null);
                if (showDebugInfo) {
                    String linkTypeId = (String)row.getString(0);
                    UUID source = (UUID)row.getUUID(1);
                    UUID target = (UUID)row.getUUID(2);
                    
                    logExtraInfo(NLS.bind(Messages.getServerString("RebuildClosureRepoToolCommand.INFO_NEW_CLOSURE_LINK"), 
                            linkTypeId, 
                            new Object[] {  source.getUuidValue(), 
                                            target.getUuidValue() }),
                                            null);
                }
                // Every row is counted, debug or not, so the logged total is the number of
                // relation rows after the rebuild.
                count2++;
            }
        } finally {
            iterator.close();
        }
        logInfo(NLS.bind(Messages.getServerString("RebuildClosureRepoToolCommand.INFO_ALL_CLOSURE_LINKS"), Integer.valueOf(count2), new Object[0]));
        
        // 0 is returned even if some links were rejected in step 2; those rejections show only in
        // the log.
        return 0;
    }
}
