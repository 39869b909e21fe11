/*
 * Maintains a stored transitive closure of work-item links for the supported link types as
 * Relation items, each holding a source item ID, a target item ID and the link type ID as its
 * name. To add a relation, the service first reads the direct links through the link service and
 * checks for duplicates, single-value endpoints and cycles. It then queries the stored closure for
 * the ancestors and descendants of both ends and saves one Relation per missing (ancestor,
 * descendant) pair. To remove one, it works out which ancestor/descendant pairs are no longer
 * reachable by another path and deletes those Relation items.
 */
package com.ibm.team.workitem.service.internal.linkClosure;

import com.ibm.team.links.common.IItemReference;
import com.ibm.team.links.common.ILink;
import com.ibm.team.links.common.ILinkCollection;
import com.ibm.team.links.common.ILinkQueryPage;
import com.ibm.team.links.common.IReference;
import com.ibm.team.links.common.factory.IReferenceFactory;
import com.ibm.team.links.common.registry.ILinkType;
import com.ibm.team.links.common.registry.ILinkTypeRegistry;
import com.ibm.team.links.common.service.ILinkService;
import com.ibm.team.links.service.ILinkServiceLibrary;
import com.ibm.team.repository.common.IContext;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.query.IDataQuery;
import com.ibm.team.repository.common.query.IDataRow;
import com.ibm.team.repository.common.query.IItemQuery;
import com.ibm.team.repository.common.query.ast.IInListValueSource;
import com.ibm.team.repository.common.query.ast.IPredicate;
import com.ibm.team.repository.common.query.ast.IUUIDField;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.workitem.common.QueryIterator;
import com.ibm.team.workitem.common.internal.ILinkClosureService;
import com.ibm.team.workitem.common.internal.linkClosure.LinkClosureFactory;
import com.ibm.team.workitem.common.internal.linkClosure.Relation;
import com.ibm.team.workitem.common.internal.linkClosure.query.BaseRelationQueryModel;
import com.ibm.team.workitem.common.linkClosure.IRelation;
import com.ibm.team.workitem.common.linkClosure.IRelationHandle;
import com.ibm.team.workitem.common.model.IWorkItem;
import com.ibm.team.workitem.common.model.IWorkItemHandle;
import com.ibm.team.workitem.service.IAuditableServer;
import com.ibm.team.workitem.service.internal.Messages;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

public class LinkClosureService extends AbstractService implements
		ILinkClosureService {

	/**
	 * Adapts a plain Java iterator to the value source that `_inLargeList` predicates consume; it
	 * reads the wrapped iterator directly, so each instance can feed only one predicate.
	 */
	private static class InListIterator implements
			IInListValueSource<UUID> {

		private final Iterator<? extends UUID> fHandles;

		public InListIterator(Iterator<? extends UUID> handles) {
			fHandles = handles;
		}

		public UUID next() throws TeamRepositoryException {
			return fHandles.next();
		}

		public boolean hasNext() throws TeamRepositoryException {
			return fHandles.hasNext();
		}
	}

	/**
	 * Link types outside this set are ignored: removeRelation returns OK without doing anything,
	 * while both public add methods throw IllegalArgumentException.
	 */
	private static final Set<String> SUPPORTED_LINK_TYPES = ILinkClosureService.SUPPORTED_LINK_TYPES;
	
	/**
	 * One closure lookup for a single work item. With findSources true it collects the sources of
	 * stored relations whose target is that item; with false it collects the targets of relations
	 * whose source is that item.
	 */
	public static final class ClosureRequest {
		
		private final UUID fWorkItemItemId;
		private final boolean fFindSources;
		/**
		 * Filled in place by evaluateClosureRequests and read by the caller afterwards; several
		 * requests may share one collection, which then receives the union of their matches.
		 */
		private final Collection<UUID> fResult;
		
		public ClosureRequest(UUID workItemItemId, boolean findSources, Collection<UUID> result) {
			super();
			fWorkItemItemId = workItemItemId;
			fFindSources = findSources;
			fResult = result;
		}
		
		public UUID getWorkItemItemId() {
			return fWorkItemItemId;
		}
		
		public boolean isFindSources() {
			return fFindSources;
		}
		
		public Collection<UUID> getResult() {
			return fResult;
		}
		
	}
	
	/**
	 * Computes the Cartesian factors for a new source→target relation. requiredSources receives
	 * the source plus its ancestors, and requiredTargets the target plus its descendants; when
	 * both ends are multi-valued, items already related to the other side are filtered out.
	 * Example with S's ancestor P and T's descendant D, and no prior overlap: sources {P,S} and
	 * targets {T,D}, from which addRelation derives the four pairs P→T, P→D, S→T and S→D.
	 */
	private void buildRequiredSourcesAndTargetsSetForAddOp (ILinkType linkType, UUID source, UUID target, 
			Collection<UUID> requiredSources,
			Collection<UUID> requiredTargets) throws TeamRepositoryException {
		
		Collection<UUID> sourcesOfSource = new HashSet<UUID>(); //sources of first param
		Collection<UUID> targetsOfTarget = new HashSet<UUID>(); //targets of second param
		Collection<UUID> sourcesOfTarget = new HashSet<UUID>(); // sources of second param
		Collection<UUID> targetsOfSource = new HashSet<UUID>(); // targets of first param
		

		// The four lookups are answered by a single query in evaluateClosureRequests; the last two
		// only feed the multi-valued filter below.
		List<ClosureRequest> requests = Arrays.asList(new ClosureRequest [] {
			new ClosureRequest(source, true, sourcesOfSource),
			new ClosureRequest(target, false, targetsOfTarget),
				
			new ClosureRequest(target, true, sourcesOfTarget),
			new ClosureRequest(source, false, targetsOfSource)});
		evaluateClosureRequests(linkType.getLinkTypeId(), requests);
		
		
		// The closure query returns only relatives, so the endpoints themselves are added here to
		// make them part of the cross product and of the cycle check in addRelation.
		sourcesOfSource.add(source);
		targetsOfTarget.add(target);
		
		// An ancestor that is already a source of the target needs no pairing with it, and a
		// descendant that is already a target of the source likewise; in the single-valued case
		// nothing is filtered.
		if (linkType.getSourceEndPointDescriptor().isMultiValued() && linkType.getTargetEndPointDescriptor().isMultiValued()) {		
			for (UUID sourceOfSource : sourcesOfSource) {
				if (!sourcesOfTarget.contains(sourceOfSource)) {
					requiredSources.add(sourceOfSource);
				}
			}
			
			for (UUID targetOfTarget : targetsOfTarget) {
				if (!targetsOfSource.contains(targetOfTarget)) {
					requiredTargets.add(targetOfTarget);
				}
			}
		} else {
			requiredSources.addAll(sourcesOfSource);
			requiredTargets.addAll(targetsOfTarget);
		}
	}
	
	/**
	 * Computes which closure pairs lose their only path when source→target is removed. The
	 * existing direct sources of the target and direct targets of the source, minus the endpoints
	 * being unlinked, are the alternative paths. Everything reachable through them is kept.
	 */
	private void buildRequiredSourcesAndTargetsSetForRemoveOp (ILinkType linkType, UUID source, UUID target,
			Collection<UUID> requiredSources,
			Collection<UUID> requiredTargets,
			Collection<UUID> existingTargetsOfSource,
			Collection<UUID> existingSourcesOfTarget) throws TeamRepositoryException {

		Collection<UUID> sourcesOfSource = new HashSet<UUID>(); //sources of first param
		Collection<UUID> targetsOfTarget = new HashSet<UUID>(); //targets of second param
		Collection<UUID> sourcesOfTarget = new HashSet<UUID>(); // sources of second param
		Collection<UUID> targetsOfSource = new HashSet<UUID>(); // targets of first param
		
		// Seeded below with the target's other direct sources and, through the shared
		// ClosureRequests, filled with all of their ancestors.
		Collection<UUID> srcsOfTrgtExclSrcsOfSrc = new HashSet<UUID>(); // the target's other sources and their sources
		Collection<UUID> trgtsOfSrcExclTrgtsOfTrgt = new HashSet<UUID>(); // the source's other targets and their targets

		// Capacity covers the four fixed requests plus at most one request per existing direct
		// neighbour.
		List<ClosureRequest> requests = new ArrayList<ClosureRequest>(4 + existingSourcesOfTarget.size() + existingTargetsOfSource.size());
		requests.add(new ClosureRequest(source, true, sourcesOfSource));
		requests.add(new ClosureRequest(target, false, targetsOfTarget));
			
		requests.add(new ClosureRequest(target, true, sourcesOfTarget));
		requests.add(new ClosureRequest(source, false, targetsOfSource));
		
		// The source is skipped because its own path is the one being removed; each other direct
		// source counts itself and also asks for its ancestors.
		for (UUID existingSourceOfTarget : existingSourcesOfTarget) {
			if (!source.equals(existingSourceOfTarget)) {
				requests.add(new ClosureRequest(existingSourceOfTarget, true, srcsOfTrgtExclSrcsOfSrc));
				srcsOfTrgtExclSrcsOfSrc.add(existingSourceOfTarget);
			}
		}
		
		for (UUID existingTargetOfSource : existingTargetsOfSource) {
			if (!target.equals(existingTargetOfSource)) {
				requests.add(new ClosureRequest(existingTargetOfSource, false, trgtsOfSrcExclTrgtsOfTrgt));
				trgtsOfSrcExclTrgtsOfTrgt.add(existingTargetOfSource);
			}
		}
		
		evaluateClosureRequests(linkType.getLinkTypeId(), requests);
		
		if (linkType.getSourceEndPointDescriptor().isMultiValued() && linkType.getTargetEndPointDescriptor().isMultiValued()) {
			// required sources are sources of target excluding those still reached through the target's other sources
			// required targets are targets of the source excluding those still reached through the source's other targets
			for (UUID sourceOfTarget : sourcesOfTarget) {
				if (!srcsOfTrgtExclSrcsOfSrc.contains(sourceOfTarget)) {
					requiredSources.add(sourceOfTarget);
				}
			}
			
			for (UUID targetOfSource : targetsOfSource) {
				if (!trgtsOfSrcExclTrgtsOfTrgt.contains(targetOfSource)) {
					requiredTargets.add(targetOfSource);
				}
			}
		} else {
			//required sources are sources of the source and the source of the original relation
			requiredSources.addAll(sourcesOfSource);
			//required targets are targets of the target and the target of the original relation
			requiredTargets.addAll(targetsOfTarget);
			
			// Unlike the add case, sourcesOfSource and targetsOfTarget here do not contain the
			// endpoints, so they are added explicitly.
			requiredSources.add(source);
			requiredTargets.add(target);
		}
	}

	/**
	 * Answers every ClosureRequest with one data query: the per-request predicates are ORed,
	 * restricted to the link type, and each returned (source, target) row is handed to every
	 * request it matches. An empty request list issues no query and leaves all results untouched.
	 */
	private void evaluateClosureRequests(String linkTypeId,
			List<ClosureRequest> requests)
			throws TeamRepositoryException {
		
		IPredicate queryPredicate = null;
		for (ClosureRequest closureRequest : requests) {
			// Finding sources of an item means matching rows where that item is the target, and
			// vice versa.
			IUUIDField comparedField = closureRequest.isFindSources() ? BaseRelationQueryModel.RelationQueryModel.ROOT.target().itemId() : BaseRelationQueryModel.RelationQueryModel.ROOT.source().itemId();
			IPredicate predicate = comparedField._eq(closureRequest.getWorkItemItemId());
			if (queryPredicate == null) {
				queryPredicate = predicate;
			} else {
				queryPredicate = queryPredicate._or(predicate);
			}
		}
		
		if(queryPredicate != null) {
			IDataQuery query = IDataQuery.FACTORY.newInstance(BaseRelationQueryModel.RelationQueryModel.ROOT);
			query.filter(BaseRelationQueryModel.RelationQueryModel.ROOT.name()._eq(linkTypeId)._and(queryPredicate));
			// Selection order fixes the row layout read below: column 0 is the source ID and
			// column 1 the target ID.
			query.select(BaseRelationQueryModel.RelationQueryModel.ROOT.source().itemId(), BaseRelationQueryModel.RelationQueryModel.ROOT.target().itemId());
			QueryIterator<IDataRow> iterator = ((IAuditableServer)getService(IAuditableServer.class)).getDataRowQueryIterator(query, null, null, null);
			try {
				while (iterator.hasNext(null)) {
					IDataRow row = iterator.next(null);
					UUID sourceItemId = row.getUUID(0);
					UUID targetItemId = row.getUUID(1);
					// A row can satisfy several requests, for example both a find-sources request
					// for its target and a find-targets request for its source, so every request
					// is checked rather than stopping at the first.
					for (ClosureRequest closureRequest : requests) {
						if (closureRequest.isFindSources() && closureRequest.getWorkItemItemId().equals(targetItemId)) {
							closureRequest.getResult().add(sourceItemId);
						} else if (!closureRequest.isFindSources() && closureRequest.getWorkItemItemId().equals(sourceItemId)) {
							closureRequest.getResult().add(targetItemId);
						}
					}
				}
			} finally {
				// Closed in finally so the server-side query iterator is released even when
				// reading a row throws.
				iterator.close();
			} 
		}
	}
	
	/**
	 * Removes the closure contribution of a direct link. Unsupported link types succeed silently,
	 * and the link must still be found among the direct links or error status 10004 is returned.
	 */
	public IStatus removeRelation(String linkTypeId, UUID sourceItemId, UUID targetItemId) throws TeamRepositoryException {
		if(!SUPPORTED_LINK_TYPES.contains(linkTypeId)) {
			return Status.OK_STATUS;
		}
		IRepositoryItemService service = (IRepositoryItemService)getService(IRepositoryItemService.class);
		
		ILinkType linkType = ILinkTypeRegistry.INSTANCE.getLinkType(linkTypeId);
		Collection<UUID> existingSourcesOfTarget = new ArrayList<UUID>();
		Collection<UUID> existingTargetsOfSource = new ArrayList<UUID>();
		
		// The direct neighbours serve twice: as the existence check and as the alternative paths
		// that protect shared closure pairs from deletion.
		getExistingLinksForSourceAsSourceOrTargetAsTarget(linkType, sourceItemId, targetItemId, existingTargetsOfSource, existingSourcesOfTarget);
		
		// the relation must exist
		if (!existingSourcesOfTarget.contains(sourceItemId) || !existingTargetsOfSource.contains(targetItemId)) {
			// relation doesn't exist
			return createStatus(10004, Messages.getServerString("LinkClosureService.ERROR_DOES_NOT_EXIST")); //$NON-NLS-1$
		}
	
		// set up required sources and targets
		Collection<UUID> targets = new ArrayList<UUID>();
		Collection<UUID> sources = new ArrayList<UUID>();
		// Argument order here is sources then targets, followed by the existing targets of the
		// source and the existing sources of the target, matching the method's parameter list.
		buildRequiredSourcesAndTargetsSetForRemoveOp(linkType, sourceItemId, targetItemId, sources, targets, existingTargetsOfSource,
				existingSourcesOfTarget);
				
		// Every stored relation of the link type with a source in sources and a target in targets
		// is deleted.
		IItemQuery query = IItemQuery.FACTORY.newInstance(BaseRelationQueryModel.RelationQueryModel.ROOT);
		// Because the filter is sources × targets, a removed pair such as C→T is deleted when C is
		// an ancestor of S that is not also reached through T's other sources.
		IPredicate predicate = BaseRelationQueryModel.RelationQueryModel.ROOT.target().itemId()._inLargeList(new InListIterator(targets.iterator()));
		predicate = predicate._and(BaseRelationQueryModel.RelationQueryModel.ROOT.source().itemId()._inLargeList(new InListIterator(sources.iterator())));
		query.filter(predicate._and(BaseRelationQueryModel.RelationQueryModel.ROOT.name()._eq(linkTypeId)));
		QueryIterator<IRelationHandle> iterator = ((IAuditableServer)getService(IAuditableServer.class)).getItemQueryIterator(query, null, null, null);
		try {
			
			while (iterator.hasNext(null)) {
				IRelationHandle handle = iterator.next(null);
				service.deleteItem(handle);
			}
		} finally {
			iterator.close();
		} 
		
		return Status.OK_STATUS;
	}
	
	/**
	 * Adds a relation for a link being created; newLink true makes an existing identical direct
	 * link and any occupied single-valued endpoint an error.
	 */
	public IStatus addRelation(String linkTypeId, UUID sourceItemId, UUID targetItemId) throws TeamRepositoryException {
		if (sourceItemId == null || targetItemId == null || linkTypeId == null || !SUPPORTED_LINK_TYPES.contains(linkTypeId)) {
			throw new IllegalArgumentException();
		}
		return addRelation(linkTypeId, sourceItemId, targetItemId, true);
	}
	
	/**
	 * Adds closure relations for a link that is already saved. Both references must resolve to
	 * item handles; otherwise, as with null, unsaved or unsupported links,
	 * IllegalArgumentException is thrown.
	 */
	public IStatus addRelationFromExistingLink(ILink link) throws TeamRepositoryException {
		if (link == null || link.isNewItem() || !SUPPORTED_LINK_TYPES.contains(link.getLinkTypeId())) {
			throw new IllegalArgumentException();
		}
			
		Object source = link.getSourceRef().resolve();
		Object target = link.getTargetRef().resolve();
		if (source == null || !(source instanceof IItemHandle) || target == null || !(target instanceof IItemHandle)) {
			throw new IllegalArgumentException();
		}
		return addRelation(link.getLinkTypeId(), ((IItemHandle) source).getItemId(), ((IItemHandle) target).getItemId(), false);
	}
	
	/**
	 * Validates and then materialises the closure. Checks run in a fixed order: duplicate (10003),
	 * single-valued target (10002), single-valued source (10001), then cycle (10000). Only after
	 * all pass are Relation items saved.
	 */
	private IStatus addRelation(String linkTypeId, UUID source, UUID target, boolean newLink)
			throws TeamRepositoryException {
		IRepositoryItemService service = (IRepositoryItemService)getService(IRepositoryItemService.class);
		
		ILinkType linkType = ILinkTypeRegistry.INSTANCE.getLinkType(linkTypeId);
		Collection<UUID> existingSourcesOfTarget = new ArrayList<UUID>();
		Collection<UUID> existingTargetsOfSource = new ArrayList<UUID>();
		
		getExistingLinksForSourceAsSourceOrTargetAsTarget(linkType, source, target, existingTargetsOfSource, existingSourcesOfTarget);
		
		// For an existing link the link itself is among the direct links, so the duplicate check
		// only applies to new links.
		if (newLink && existingSourcesOfTarget.contains(source)) {
			// assert not already there
			return createStatus(10003, Messages.getServerString("LinkClosureService.ERROR_ALREADY_EXISTS")); //$NON-NLS-1$
		}
		
		// For an existing link, one direct target is the link itself and is allowed; more than one
		// means the single-value rule is already broken. For a new link, any existing target
		// conflicts.
		if (linkType.getTargetEndPointDescriptor().isSingleValued()) {
			// assert we are not overwriting something
			if (!existingTargetsOfSource.isEmpty() && (newLink || existingTargetsOfSource.size() > 1)) {
				return createStatus(10002, Messages.getServerString("LinkClosureService.ERROR_SINGLE_VALUE_CONSTRAIN_TARGET")); //$NON-NLS-1$
			}
		}
		
		if(linkType.getSourceEndPointDescriptor().isSingleValued()) {
			// assert we are not overwriting something
			if (!existingSourcesOfTarget.isEmpty() && (newLink || existingSourcesOfTarget.size() > 1)) {
				return createStatus(10001, Messages.getServerString("LinkClosureService.ERROR_SINGLE_VALUE_CONSTRAIN_SOURCE")); //$NON-NLS-1$
			}
		}
		
		Collection<UUID> newSources = new ArrayList<UUID>();
		Collection<UUID> newTargets = new ArrayList<UUID>();
		buildRequiredSourcesAndTargetsSetForAddOp(linkType, source, target, newSources,
				newTargets);
		
		// newTargets holds the target and its descendants, so finding the source there means
		// source is reachable from target, or equals it; the mirror check on newSources catches
		// the same loop from the other side.
		if (newTargets.contains(source) || newSources.contains(target)) {
			//assert no circular dependencies
			return createStatus(10000, Messages.getServerString("LinkClosureService.ERROR_CIRCULAR_DEPENDENCY")); //$NON-NLS-1$
		}
	
		List<IRelation> existingRelations = null;
		// Stored relations are only looked up when some pairs may already exist; for a new link
		// with a single-valued end, existingRelations stays null and every pair is saved.
		if (!newLink || (linkType.getSourceEndPointDescriptor().isMultiValued() && linkType.getTargetEndPointDescriptor().isMultiValued())) {
			existingRelations = getExistingRelations(linkTypeId, newSources,
					newTargets);
		}
		for(UUID from : newSources) {
			for (UUID to : newTargets) {
				// Linear scan per pair, so the cost grows with |newSources| × |newTargets| × the
				// number of existing relations found.
				if (!checkRelationExists(from, to, existingRelations)) {
					Relation r = createRelation(linkTypeId, from, to);
					service.saveItem(r);
				}
			}
		}
		return Status.OK_STATUS;
	}
	
	/**
	 * Builds an unsaved Relation whose endpoints are work-item handles made from the bare IDs,
	 * without state IDs, placed in the public context.
	 */
	private Relation createRelation(String linkType, UUID source, UUID target) {
		Relation relation = LinkClosureFactory.eINSTANCE.createRelation();
		relation.initNew();
		relation.setName(linkType);
		relation.setSource((IWorkItemHandle)IWorkItem.ITEM_TYPE.createItemHandle(source, null));
		relation.setTarget((IWorkItemHandle)IWorkItem.ITEM_TYPE.createItemHandle(target, null));
		relation.setContextId(IContext.PUBLIC);

		return relation;
	}
	
	/**
	 * Fetches complete Relation items of the link type whose source is in sources and whose target
	 * is in targets, so that checkRelationExists can compare their endpoint IDs.
	 */
	private List<IRelation> getExistingRelations(String linkTypeId,
			Collection<UUID> sources, Collection<UUID> targets) throws TeamRepositoryException {
		
		IItemQuery query = IItemQuery.FACTORY.newInstance(BaseRelationQueryModel.RelationQueryModel.ROOT);
		IPredicate predicate = BaseRelationQueryModel.RelationQueryModel.ROOT.target().itemId()._inLargeList(new InListIterator(targets.iterator()));
		predicate = predicate._and(BaseRelationQueryModel.RelationQueryModel.ROOT.source().itemId()._inLargeList(new InListIterator(sources.iterator())));
		query.filter(predicate._and(BaseRelationQueryModel.RelationQueryModel.ROOT.name()._eq(linkTypeId)));
		QueryIterator<IRelationHandle> iterator = ((IAuditableServer)getService(IAuditableServer.class)).getItemQueryIterator(query, null, null, null);
		
		IRepositoryItemService service = (IRepositoryItemService)getService(IRepositoryItemService.class);
		List<IRelation> existingRelations = new ArrayList<IRelation>();
		try {
			
			while (iterator.hasNext(null)) {
				IRelationHandle handle = iterator.next(null);
				existingRelations.add((IRelation) service.fetchItem(handle, IRepositoryItemService.COMPLETE));
			}
		} finally {
			iterator.close();
		} 
		return existingRelations;
	}
	
	/**
	 * Null or empty input counts as no match, which is how addRelation saves every pair when it
	 * skipped the lookup.
	 */
	private boolean checkRelationExists(UUID source, UUID target,
			List<IRelation> existingRelations) {
		
		if(existingRelations != null && !existingRelations.isEmpty()) {
			for (IRelation existingRelation : existingRelations) {
				if (existingRelation.getSource().getItemId().equals(source) && existingRelation.getTarget().getItemId().equals(target)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Every validation failure becomes an ERROR status with the given code rather than an
	 * exception, so callers must inspect the returned status.
	 */
	private IStatus createStatus(int code, String message) {
		return new Status(IStatus.ERROR, "com.ibm.team.workitem.service", code, message, null);
	}
	
	/**
	 * Collects direct links of the link type from the link service rather than from the stored
	 * closure. Targets of links whose source is sourceItemUUID go into targets, and sources of
	 * links whose target is targetItemUUID go into sources. A single link can feed both
	 * collections.
	 */
	private void getExistingLinksForSourceAsSourceOrTargetAsTarget(
			ILinkType linkType, UUID sourceItemUUID, UUID targetItemUUID, Collection<UUID> targets,
			Collection<UUID> sources) throws TeamRepositoryException {
		ILinkServiceLibrary linkServiceLibrary = (ILinkServiceLibrary)((ILinkService)getService(ILinkService.class)).getServiceLibrary(ILinkServiceLibrary.class);
		IItemType sourceItemType = linkType.getSourceEndPointDescriptor().getReferencedItemType();
		IItemType targetItemType = linkType.getTargetEndPointDescriptor().getReferencedItemType();
		// A reference is built only when the endpoint descriptor names an item type; otherwise
		// null is passed in that position of the query.
		IItemReference sourceRef = sourceItemType != null ? IReferenceFactory.INSTANCE.createReferenceToItem(sourceItemType.createItemHandle(sourceItemUUID, null)) : null;
		IItemReference targetRef = targetItemType != null ? IReferenceFactory.INSTANCE.createReferenceToItem(targetItemType.createItemHandle(targetItemUUID, null)) : null;
		ILinkQueryPage linksPage = linkServiceLibrary.findLinks(new String [] {linkType.getLinkTypeId()}, false, new IReference[] {sourceRef}, null, true, new IReference[] {targetRef}, null, true);
		do {
			ILinkCollection linksCollection = linksPage.getLinks();
			for (ILink link : linksCollection) {
				UUID sourceUUID = ((IItemHandle)link.getSourceRef().resolve()).getItemId(); //FIXME handle error cases
				UUID targetUUID = ((IItemHandle)link.getTargetRef().resolve()).getItemId();
				// Separate ifs rather than else-if so the direct link source→target itself lands
				// in both collections, which removeRelation relies on for its existence check.
				if (sourceItemUUID.equals(sourceUUID)) {
					targets.add(targetUUID);
				} 
				if (targetItemUUID.equals(targetUUID)) {
					sources.add(sourceUUID);
				}
			}
			
			// Pages are read until next() returns null; the first page is always processed, even
			// when it holds no links.
			linksPage = linksPage.next();
		} while(linksPage != null);
	}
	

}
