/*
 * Decides from string options which work items and attachments to discard while their versions are
 * processed, and exposes the parsed options. The options name tags to discard or to keep, with
 * discard taking precedence when both are given. They also give a comma-separated list of project
 * area names and flags for history and dangling links. For each item, discard must be called on
 * the current version before its history versions: that call records the item id when the item is
 * discarded, and a history version is discarded only if its id matches or history discarding is
 * on. Project names are resolved to project areas on first use and then cached.
 */
package com.ibm.team.workitem.service.internal;

import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.workitem.common.QueryIterator;
import com.ibm.team.workitem.common.internal.util.ItemHandleAwareHashSet;
import com.ibm.team.workitem.common.internal.util.WorkItemQueries;
import com.ibm.team.workitem.common.model.IAttachment;
import com.ibm.team.workitem.common.model.IWorkItem;
import com.ibm.team.workitem.common.model.ItemProfile;
import com.ibm.team.workitem.common.model.TagsAttributeType;
import com.ibm.team.workitem.service.IAuditableServer;

import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

class CleansingHelper {

	private static final String OPTION_DISCARD_HISTORY = "discardHistory"; //$NON-NLS-1$
	private static final String OPTION_DISCARD_TAGGED = "discardTagged"; //$NON-NLS-1$
	private static final String OPTION_DISCARD_PROJECTS = "discardProjects"; //$NON-NLS-1$
	private static final String OPTION_DISCARD_LINKS = "discardDanglingLinks"; //$NON-NLS-1$
	
	private static final String OPTION_KEEP_TAGGED = "keepTagged"; //$NON-NLS-1$
	/**
	 * Null when neither tag option is given; TRUE discards items carrying a listed tag, FALSE
	 * keeps only items carrying one.
	 */
	private Boolean fDiscardTagged = null;
	private List<String> fTags = Collections.emptyList();
	private Boolean fDiscardHistory = false;
	private Boolean fDiscardDanglingLinks = false;
	
	
	/**
	 * Id of the current item that was last discarded, or null if the last current item was kept;
	 * history versions compare against it.
	 */
	private UUID fDiscarded;
	private Set<String> fProjects;
	/**
	 * Built lazily by getProjectsToDrop; stays empty if no names were given or resolution failed
	 * before any match.
	 */
	private ItemHandleAwareHashSet<IProjectAreaHandle> fProjectsToDrop;

	public CleansingHelper(Map<String, String> options) {
		String discardHistory = options.get(OPTION_DISCARD_HISTORY);
		String discardProjects = options.get(OPTION_DISCARD_PROJECTS);
		String discardDanglingLinks = options.get(OPTION_DISCARD_LINKS);
		String discardTagged = options.get(OPTION_DISCARD_TAGGED);
		String keepTagged = options.get(OPTION_KEEP_TAGGED);
		
		// parseBoolean yields false for a missing option and for any text other than true,
		// ignoring case.
		fDiscardHistory = Boolean.parseBoolean(discardHistory);
		fDiscardDanglingLinks = Boolean.parseBoolean(discardDanglingLinks);
		
		// An empty string counts as absent, so keepTagged is used only when discardTagged is
		// missing or empty.
		if (discardTagged != null && discardTagged.length() > 0) {
			fDiscardTagged = Boolean.TRUE;
			fTags = TagsAttributeType.parseTags(discardTagged);
		} else if (keepTagged != null && keepTagged.length() > 0) {
			fDiscardTagged = Boolean.FALSE;
			fTags = TagsAttributeType.parseTags(keepTagged);
		}
		
		fProjects = parseString(discardProjects);
	}

	/**
	 * Splits on commas and trims each part; null gives an empty set, and duplicates collapse, so
	 * "A, B,A" gives {A, B}.
	 */
	private Set<String> parseString(String commataString) {
		if (commataString == null) {
			return Collections.emptySet();
		}
		Set<String> set = new HashSet<String>();
		for (String part : commataString.split(",")) { //$NON-NLS-1$
			set.add(part.trim());
		}
		return set;
	}

	public boolean discard(IAuditableServer auditableServer, IWorkItem workItem, boolean isCurrent) {
		ItemHandleAwareHashSet<IProjectAreaHandle> dropProjects = getProjectsToDrop(auditableServer);
		if (!isCurrent) {
			// is history version
			if (!fDiscardHistory && !workItem.getItemId().equals(fDiscarded)) {
				// current was not discarded, history must not be discarded either
				return false;
			}
			return true;
		}
		
		// current item
		boolean discard = discardByTag(workItem) || dropProjects.contains(workItem.getProjectArea());
		// Recording or clearing the id here decides the fate of the history versions processed
		// next for this item.
		fDiscarded =  discard ? workItem.getItemId() : null;
		return discard;
	}

	public boolean discard(IAuditableServer auditableServer, IAttachment attachment, boolean isCurrent) {
		ItemHandleAwareHashSet<IProjectAreaHandle> dropProjects = getProjectsToDrop(auditableServer);
		if (!isCurrent) {
			// is history version
			if (!fDiscardHistory && !attachment.getItemId().equals(fDiscarded)) {
				// current was not discarded, history must not be discarded either
				return false;
			}
			return true;
		}
		
		// current item
		boolean discard = dropProjects.contains(attachment.getProjectArea());
		fDiscarded =  discard ? attachment.getItemId() : null;
		return discard;
	}
	
	private ItemHandleAwareHashSet<IProjectAreaHandle> getProjectsToDrop(IAuditableServer auditableServer) {
		if (fProjectsToDrop == null) {
			fProjectsToDrop = new ItemHandleAwareHashSet<IProjectAreaHandle>();
			// The names are copied so that found names can be removed, leaving only the unmatched
			// ones to log.
			Set<String> projectNames = new HashSet<String>(getProjects());
			if (!projectNames.isEmpty()) {
				// Every project area in the repository is fetched and resolved with the default
				// profile so that names can be compared exactly.
				QueryIterator<IProjectAreaHandle> projectAreaIterator = WorkItemQueries.all(auditableServer, IProjectArea.ITEM_TYPE);
				try {
					List<IProjectAreaHandle> handles = projectAreaIterator.toList(null);
					List<IProjectArea> projectAreas = auditableServer.resolveAuditables(handles, ItemProfile.PROJECT_AREA_DEFAULT, null);
					for (IProjectArea project : projectAreas) {
						if (projectNames.contains(project.getName())) {
							fProjectsToDrop.add(project);
							projectNames.remove(project.getName());
						}
					}
					for (String name : projectNames) {
						WorkItemServicePlugin.getDefault().log(NLS.bind(Messages.getServerString("CleansingHelper.PROJECT_NOT_FOUND"), name)); //$NON-NLS-1$
					}
				} catch (TeamRepositoryException e) {
					// The names still unmatched are logged, and areas added before the failure
					// stay in the set; resolution is not retried because fProjectsToDrop is no
					// longer null.
					WorkItemServicePlugin.getDefault().log(NLS.bind(Messages.getServerString("CleansingHelper.ERROR_RESOLVING_PROJECTS"), projectNames)); //$NON-NLS-1$
				}
			}
		}
		return fProjectsToDrop;
	}

	private boolean discardByTag(IWorkItem workItem) {
		// With no tag rule configured, tags never cause a discard.
		if (fDiscardTagged == null || fTags.isEmpty()) {
			return false;
		}
		List<String> tags = workItem.getTags2();
		// Example: discardTagged "obsolete" discards an item tagged obsolete and keeps others;
		// keepTagged "obsolete" keeps that item and discards items without the tag.
		for (String tag : fTags) {
			if (tags.contains(tag)) {
				return fDiscardTagged;
			}
		}
		return !fDiscardTagged;
	}

	public boolean discardHistory() {
		return fDiscardHistory ;
	}
	
	
	public boolean discardTagged() {
		// Null-safe comparisons tell apart the three states of fDiscardTagged, so neither check is
		// true when no tag option was given.
		return Boolean.TRUE.equals( fDiscardTagged );
	}
	
	public boolean keepTagged() {
		return Boolean.FALSE.equals(fDiscardTagged);
	}

	public List<String> getTags() {
		return fTags;
	}

	public Set<String> getProjects() {
		return fProjects;
	}

	public boolean discardDanglingLinks() {
		return Boolean.TRUE.equals( fDiscardDanglingLinks );
	}
}
