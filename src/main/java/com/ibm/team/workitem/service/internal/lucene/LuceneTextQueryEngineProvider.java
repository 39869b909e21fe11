/*
 * Answers text queries for work items by sending each QueryRequest subtype to the full-text
 * service and turning the hits into Scored handles with their scores. executeScoredQuery looks up
 * the auditable server, dispatches the request, and converts the list to an array. A
 * TeamRepositoryException is logged and yields an empty array. Text searches use a pattern lookup,
 * while similarity and alike searches use duplicate lookups by summary and description or by an
 * existing work item. Echo requests return their own items, and a reindex request builds part of
 * the global index and returns no hits.
 */
package com.ibm.team.workitem.service.internal.lucene;

import com.ibm.team.foundation.common.URIReference;
import com.ibm.team.foundation.common.util.FoundationLog;
import com.ibm.team.fulltext.common.model.IScoredResult;
import com.ibm.team.fulltext.common.service.IFullTextService;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.model.RepositoryFactory;
import com.ibm.team.repository.common.model.Scored;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.internal.textsearch.IInternalTextQueryEngineProvider;
import com.ibm.team.workitem.common.internal.search.AlikeSearch;
import com.ibm.team.workitem.common.internal.search.EchoSearch;
import com.ibm.team.workitem.common.internal.search.InternalReindex;
import com.ibm.team.workitem.common.internal.search.QueryRequest;
import com.ibm.team.workitem.common.internal.search.SimilaritySearch;
import com.ibm.team.workitem.common.internal.search.TextSearch;
import com.ibm.team.workitem.common.model.IWorkItemHandle;
import com.ibm.team.workitem.service.IAuditableServer;

import java.util.ArrayList;
import java.util.List;

public class LuceneTextQueryEngineProvider extends AbstractService implements IInternalTextQueryEngineProvider {
    
    /**
     * One logger shared by all instances; it is used only for query failures.
     */
    private static FoundationLog fgLogger = FoundationLog.getLog(LuceneTextQueryEngineProvider.class);

    public boolean canExecuteQuery(Object query) {
        return query instanceof QueryRequest; 
    }

    public Scored[] executeScoredQuery(Object query) {
        try {
            // The cast expects callers to have checked canExecuteQuery first; any other type
            // raises ClassCastException here.
            List<Scored> result = dispatchQuery(getAuditableServer(), (QueryRequest)query);
            return result.toArray(new Scored[result.size()]);
        }
        catch (TeamRepositoryException x) {
            fgLogger.error(Messages.getString("LuceneTextQueryEngineProvider.QUERY_EXECUTION_EXCEPTION"), x); //$NON-NLS-1$
            // Callers get no hits instead of an exception, so a failure looks like an empty result
            // apart from the log entry.
            return new Scored[0];
        }
    }

    private List<Scored> dispatchQuery(IAuditableServer auditableServer, QueryRequest request) throws TeamRepositoryException {
        if (request instanceof TextSearch) {
            TextSearch search= (TextSearch)request;
            return modernFind(auditableServer, search.getPattern());
        }
        else if (request instanceof SimilaritySearch) {
            SimilaritySearch search= (SimilaritySearch)request;
            return modernFindDuplicate(auditableServer, search.getSummary(), search.getDescription());
        }
        else if (request instanceof AlikeSearch) {
            AlikeSearch search= (AlikeSearch)request;
            return modernFindDuplicate(auditableServer, search.getWorkitem());
        } else if (request instanceof EchoSearch) {
        	EchoSearch echo=(EchoSearch)request;
        	// The echo items are returned unchanged, without calling the full-text service.
        	return echo.getItems();        	
        } else if (request instanceof InternalReindex) {
        	InternalReindex command=(InternalReindex)request;
        	// Builds the global index slice given by start index, length and lifespan; the request
        	// then falls through to an empty result.
        	GlobalIndexingUtil.createGlobalIndex(auditableServer, command.getStartIndex(), command.getLength(), command.getLifespan());
        }
        // Reached by reindex requests and by any request type not matched above.
        return new ArrayList<Scored>();
    }

    /* Modern fulltext search */
    private List<Scored> modernFind(IAuditableServer server, String text) throws TeamRepositoryException {
        IFullTextService service= (IFullTextService)server.getService(IFullTextService.class);
        // Searches across both work item and attachment documents for the pattern.
        IScoredResult[] r= service.find(text, new String[] { FulltextHelper.WORKITEM_TYPE, FulltextHelper.ATTACHMENT_TYPE }, FulltextHelper.WORKITEM_TYPE);
        return toScored(r);
    }
    private List<Scored> modernFindDuplicate(IAuditableServer server, IWorkItemHandle item) throws TeamRepositoryException {
        IFullTextService service= (IFullTextService)server.getService(IFullTextService.class);
        // The partial reference's URI string and type identify the source work item whose
        // duplicates are wanted.
        URIReference uriReference= FulltextHelper.createPartialURIReference(item, server);
        IScoredResult[] r= service.findDuplicateByReference(uriReference.getURI().toString(), uriReference.getType(), new String[] { FulltextHelper.WORKITEM_TYPE,
                        FulltextHelper.ATTACHMENT_TYPE });
        return toScored(r);
    }
    private List<Scored> modernFindDuplicate(IAuditableServer server, String name, String content) throws TeamRepositoryException {
        IFullTextService service= (IFullTextService)server.getService(IFullTextService.class);
        // Duplicates of a not-yet-saved text are sought by summary and description, again across
        // work item and attachment documents.
        IScoredResult[] r= service.findDuplicate(name, content, FulltextHelper.WORKITEM_TYPE, new String[] { FulltextHelper.WORKITEM_TYPE, FulltextHelper.ATTACHMENT_TYPE });
        return toScored(r);
    }
    private List<Scored> toScored(IScoredResult[] results) throws TeamRepositoryException {
        // Sized to the hit count; the hits keep the order the full-text service gave them.
        List<Scored> scoreds= new ArrayList<Scored>(results.length);
        for (IScoredResult result : results) {
            URIReference ref= result.getResult();
            // Each hit's URI reference is turned back into a repository item handle, and its score
            // is copied unchanged.
            IItemHandle itemHandle= FulltextHelper.createItemHandle(ref);
            Scored scored= RepositoryFactory.eINSTANCE.createScored();
            scored.setHandle(itemHandle);
            scored.setScore(result.getScore());
            scoreds.add(scored);
        }
        return scoreds;
    }

    /**
     * Gets the auditable server by querying for it as a service.
     *
     * @return reference to auditable server
     */
    private IAuditableServer getAuditableServer() {
        // Looked up on each query rather than cached.
        IAuditableServer service= (IAuditableServer)getService(IAuditableServer.class);
        return service;
    }
    
}
