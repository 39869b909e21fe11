/*
 * Builds and reads the URIReference values the full-text index uses to name work items and
 * attachments, and picks a suggested category from scored search hits. A reference carries a
 * display name, a detail string, a type key and a repository-relative URI, and createItemHandle
 * turns that URI back into an item handle. getTopCategory resolves at most the first ten hits and
 * adds each hit's score to every prefix of its category path. It then drops archived or hidden
 * categories and returns the best-scoring path, preferring the deeper path on a tie. The only
 * shared state is a static flag that keeps a missing-item error to one log entry.
 */
package com.ibm.team.workitem.service.internal.lucene;

import com.ibm.team.foundation.common.URIReference;
import com.ibm.team.fulltext.common.model.IScoredResult;
import com.ibm.team.process.common.IProcessArea;
import com.ibm.team.process.common.IProcessAreaHandle;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.repository.common.IAuditableHandle;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.Location;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.workitem.common.IAuditableCommon;
import com.ibm.team.workitem.common.IWorkItemCommon;
import com.ibm.team.workitem.common.internal.util.CategoriesHelper;
import com.ibm.team.workitem.common.model.IAttachment;
import com.ibm.team.workitem.common.model.IAttachmentHandle;
import com.ibm.team.workitem.common.model.ICategory;
import com.ibm.team.workitem.common.model.ICategoryHandle;
import com.ibm.team.workitem.common.model.IWorkItem;
import com.ibm.team.workitem.common.model.ItemProfile;
import com.ibm.team.workitem.common.text.WorkItemTextUtilities;
import com.ibm.team.workitem.service.IAuditableServer;
import com.ibm.team.workitem.service.IWorkItemServer;
import com.ibm.team.workitem.service.internal.WorkItemServicePlugin;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.Assert;

public class FulltextHelper {
	
	
	/**
	 * The type key is the item type's namespace URI, a dot, then its name. The same string is
	 * written into references here and compared against in WorkItemIndexingParticipant.toHandles.
	 */
	public static final String WORKITEM_TYPE = IWorkItem.ITEM_TYPE.getNamespaceURI() + "." + IWorkItem.ITEM_TYPE.getName();
	public static final String ATTACHMENT_TYPE = IAttachment.ITEM_TYPE.getNamespaceURI() + "." + IAttachment.ITEM_TYPE.getName();
	/**
	 * Set the first time getTopCategory logs an ItemNotFoundException, so later missing items are
	 * skipped without logging for as long as the class stays loaded.
	 */
	private static boolean fgINFELogged = false;
	
	
	/**
	 * The name fills a bundle pattern with the work item id and the plain-text summary, and the
	 * details are the category's hierarchical name. If resolving the category or its name throws,
	 * the error is logged and null is returned, so callers must allow a null reference.
	 */
	public static URIReference createURIReference(IWorkItem item, IWorkItemCommon workItemCommon) {
		try {
			IAuditableCommon auditableCommon = workItemCommon.getAuditableCommon();
			String name = NLS.bind(Messages.getString("FulltextHelper.WORKITEM_NAME"), WorkItemTextUtilities.getWorkItemId(item), item.getHTMLSummary().getPlainText());
			ICategoryHandle categoryHandle = item.getCategory();
			ICategory category = (ICategory) auditableCommon.resolveAuditable(categoryHandle, ICategory.FULL_PROFILE, null);
			String details = workItemCommon.resolveHierarchicalName(category, null);
			Location itemLocation = Location.itemLocation(item, auditableCommon.getRepositoryURI());
			// The stored URI is relative; WorkItemIndexingParticipant.toHandles makes it absolute
			// again against the public repository URL before taking a handle.
			URI uri  = itemLocation.toRelativeUri();
			return new URIReference(name, details, WORKITEM_TYPE, uri);
		} catch (TeamRepositoryException e) {
			WorkItemServicePlugin.getDefault().log(NLS.bind(Messages.getString("FulltextHelper.ERROR_CREATING_URIREFERENCE_FOR_WORKITEM") , WorkItemTextUtilities.getWorkItemId(item)), e); //$NON-NLS-1$
			return null;
		}
			
	}
	

	public static URIReference createURIReference(IAttachment item, IAuditableServer server) {
		String name = item.getName();
		// An attachment with no content gets an empty detail string instead of a content type.
		String details = item.getContent() != null ? item.getContent().getContentType() : "";
		Location itemLocation = Location.itemLocation(item, server.getRepositoryURI());
		URI uri  = itemLocation.toRelativeUri();
		return new URIReference(name, details, ATTACHMENT_TYPE, uri);
	}
	

	/**
	 * Create a URIReference with only a URI.  Only good for matching.
	 */
	public static URIReference createPartialURIReference(IItemHandle itemHandle, IAuditableServer server) {
		Location itemLocation = Location.itemLocation(itemHandle, server.getRepositoryURI());
		URI uri  = itemLocation.toRelativeUri();
		// Name and details are fixed placeholders, so only the type and URI carry meaning. Any
		// handle that is not an attachment handle is typed as a work item.
		return new URIReference("name", "details",(itemHandle instanceof IAttachmentHandle) ? ATTACHMENT_TYPE : WORKITEM_TYPE, uri); //$NON-NLS-1$ //$NON-NLS-2$
	}
	

	
	public static IItemHandle createItemHandle(URIReference ref) throws TeamRepositoryException {
		// Parsing the reference's URI may throw TeamRepositoryException, which is passed on to the
		// caller.
		IItemHandle itemHandle = Location.location(ref.getURI()).getItemHandle();
		return itemHandle;
	}


	public static ICategoryHandle getTopCategory(IProjectAreaHandle projectArea, IContributorHandle currentUserProfileHandle, IScoredResult[] results, IAuditableServer server) 
	throws TeamRepositoryException {
		
		// With no hits there is nothing to score, so null is returned at once.
		if(results.length == 0){
			return null;
		}
		
		// Only the first ten hits, in the order given, are considered; fewer hits mean all of
		// them.
		int ITEMS_TO_CONSIDER = Math.min(10, results.length);
		
		IWorkItemServer workItemServer = (IWorkItemServer) server.getPeer(IWorkItemServer.class);	
			
		List<String> smallCategoryProfileProperties = new ArrayList<String>();
		smallCategoryProfileProperties.add(ICategory.ARCHIVED_PROPERTY);
		smallCategoryProfileProperties.add(ICategory.FILTERED_PROPERTY);
		smallCategoryProfileProperties.add(ICategory.PROJECT_AREA_PROPERTY);
		smallCategoryProfileProperties.addAll(ICategory.ASSOCIATED_TEAM_AREAS_PROPERTIES);

			
		ItemProfile<ICategory> smallCategoryProfile = ItemProfile.createProfile(ICategory.ITEM_TYPE, smallCategoryProfileProperties);
		ItemProfile<IWorkItem> smallWorkItemCategoryProfile = ItemProfile.createProfile(IWorkItem.ITEM_TYPE, new String[] { IWorkItem.CATEGORY_PROPERTY });
		Map<IWorkItem,Long> mapWorkItemToScore = new HashMap<IWorkItem, Long>(ITEMS_TO_CONSIDER);
		for (int i = 0; i < ITEMS_TO_CONSIDER; i++) {
			URIReference result = results[i].getResult();
			IItemHandle itemHandle = FulltextHelper.createItemHandle(result);
			try {
				// Every considered hit is cast to a work item and resolved with a profile holding
				// only its category, which keeps the lookup small.
				IWorkItem workItem = (IWorkItem) server.resolveAuditable((IAuditableHandle) itemHandle,
						smallWorkItemCategoryProfile, null);
				mapWorkItemToScore.put(workItem, results[i].getScore());
			} catch (ItemNotFoundException e) {
				if (!fgINFELogged) {
					WorkItemServicePlugin.getDefault().log(Messages.getString("FulltextHelper.ERROR_RESOLVING_WORKITEM"), e);  //$NON-NLS-1$
					fgINFELogged = true;
				}
			}
		}
		
		
		Map<String,Long> mapCategoryToScore = new HashMap<String, Long>();
		for(IWorkItem workitem : mapWorkItemToScore.keySet()){
			ICategoryHandle categoryHandle = workitem.getCategory();
			
			String hierarchicalName = workItemServer.resolveHierarchicalName(categoryHandle, null);
			
			// Example: "A/B/C" splits into A, B, C, and the loop builds the prefixes "A", "A/B"
			// and "A/B/C", each getting this item's score. Items scoring 5 in A/B and 3 in A/C
			// give totals of A=8, A/B=5 and A/C=3.
			String[] categoryParts = hierarchicalName.contains("/") ? hierarchicalName.split("/") : new String[]{hierarchicalName};  	 //$NON-NLS-1$ //$NON-NLS-2$
			for (int j = 0; j < categoryParts.length; j++) {
				String categoryPart = toString(categoryParts, j+1, "/"); //$NON-NLS-1$
				if(!mapCategoryToScore.containsKey(categoryPart)){
					mapCategoryToScore.put(categoryPart, mapWorkItemToScore.get(workitem));
				} else {
					mapCategoryToScore.put(categoryPart, mapCategoryToScore.get(categoryPart) + mapWorkItemToScore.get(workitem));
				}
			}
			
		}
		
		// Shared by all visibility checks in this call, so each process area is resolved once.
		Map<IProcessAreaHandle, IProcessArea> processAreaCache = new HashMap<IProcessAreaHandle, IProcessArea>();
		
		Set<Map.Entry<String, Long>> entries = mapCategoryToScore.entrySet();
		String bestCat = null;
		long bestFreq = 0;
		for (Map.Entry<String, Long> entry : entries) {
			
			// The summed path is looked up again by name in the given project area. Null means no
			// category with that path exists there, and the entry is skipped.
			ICategoryHandle categoryHandle =
				workItemServer.findCategoryByNamePath(
					projectArea, Arrays.asList(entry.getKey().split("/")), null);//$NON-NLS-1$ 
			if (categoryHandle == null) {
				continue;
			}
			
			ICategory category = (ICategory) server.resolveAuditable(categoryHandle, smallCategoryProfile, null);
			
			//Filter out the deleted categories.
			if(category.isArchived()) {
				continue;
			}
			
			//Filter out the categories that shouldn't be seen by the current team area.
			if(category.isFiltered()) {
				boolean isVisible = CategoriesHelper.isVisible(server, category, currentUserProfileHandle, processAreaCache, null);
				if (!isVisible) {
					continue;
				}
			}
			
			// A higher total always wins. On an equal total the new path wins only if it extends
			// the current best. So with A=5 and A/B=5, A/B is picked in either iteration order.
			if(entry.getValue() > bestFreq){
				bestFreq = entry.getValue();
				bestCat = entry.getKey();
			} else if(entry.getValue() == bestFreq && isMoreConcrete(bestCat,entry.getKey())) {
				bestFreq = entry.getValue();
				bestCat = entry.getKey();
			}
			
		}
		if (bestCat != null) {
			// The winner is returned as a handle found by its name path in the project area. Null
			// is returned when every candidate was skipped.
			return workItemServer.findCategoryByNamePath(projectArea,
					Arrays.asList(bestCat.split("/")), null); //$NON-NLS-1$
		} else {
			return null;
		}
	}
	
	
	private static boolean isMoreConcrete(String oldCat, String newCat) {
		// This is a plain string prefix test on the path names.
		return newCat.startsWith(oldCat);
	}


	/**
	 * Joins the first parts entries, each followed by delim, then deletes the last character. With
	 * a one-character delim, ["A","B","C"] and 2 give "A/B". The assertion fails if parts exceeds
	 * the array length.
	 */
	private static String toString(String[] strings, int parts, String delim) {
		Assert.isTrue(parts <= strings.length);
		StringBuilder builder = new StringBuilder();
		for (int i = 0; i < parts; i++) {
			builder.append(strings[i]).append(delim);
		}
		builder.delete(builder.length()-1, builder.length());
		return builder.toString();
	}
	

}
