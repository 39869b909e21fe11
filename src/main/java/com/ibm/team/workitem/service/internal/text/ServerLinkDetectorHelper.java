/*
 * Caches, per project area, the work item type names and the localized attachment and comment
 * words that a text link detector needs. getInstance keeps one helper per IAuditableCommon. Every
 * getter first calls updateCache. The first call loads all project areas at once. Later calls
 * reload only areas that clearCache has marked. The fInvalidated set also serves as the lock that
 * guards writes to the maps and the reads that combine all areas.
 */
package com.ibm.team.workitem.service.internal.text;

import com.ibm.team.foundation.common.TextLinkDetector;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.workitem.common.IAuditableCommon;
import com.ibm.team.workitem.common.IWorkItemCommon;
import com.ibm.team.workitem.common.internal.linkdetection.Messages;
import com.ibm.team.workitem.common.internal.linkdetection.WorkItemTextLinkDetector;
import com.ibm.team.workitem.common.internal.util.CollectionUtils;
import com.ibm.team.workitem.common.internal.util.ItemHandleAwareHashSet;
import com.ibm.team.workitem.common.internal.util.LocalizationContext;
import com.ibm.team.workitem.common.model.ItemProfile;
import com.ibm.team.workitem.service.internal.WorkItemServicePlugin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Server implementation
 */
public class ServerLinkDetectorHelper implements WorkItemTextLinkDetector.ILinkDetectorHelper {
	/**
	 * Loads only the item id, so resolveProjectAreas can list every project area cheaply.
	 */
	private static final ItemProfile<IProjectArea> TINY_PROFILE= ItemProfile.createProfile(IProjectArea.ITEM_TYPE, new String[] {IItem.ITEM_ID_PROPERTY});
	/**
	 * Fetches just the archived flag, which is enough for internalGetAllTypeNames to skip archived
	 * areas.
	 */
	private static final ItemProfile<IProjectArea> ARCHIVED_PROJECT_PROFLE= ItemProfile.createProfile(IProjectArea.ITEM_TYPE, new String[] {"archived"}); //$NON-NLS-1$
	/**
	 * One helper per IAuditableCommon, looked up by the map's key equality.
	 */
	private static volatile Map<IAuditableCommon, ServerLinkDetectorHelper> fgInstances= new ConcurrentHashMap<IAuditableCommon, ServerLinkDetectorHelper>();
	private static final Object fgLock= new Object();
	
	private final IAuditableCommon fAuditableCommon;
	/**
	 * Ids of areas whose cached entries are stale; the set is also the monitor for cache updates
	 * and aggregate reads.
	 */
	private final Set<UUID> fInvalidated;
	/**
	 * Null until the first full build succeeds; volatile so the unsynchronized isCacheInvalid sees
	 * the published set.
	 */
	private volatile Set<UUID> fProjectAreas;
	private HashMap<UUID, Collection<String>> fWorkItemTypes;
	private HashMap<UUID, String> fAttachmentNames;
	private HashMap<UUID, String> fCommentNames;

	/**
	 * Double-checked lookup: the second get inside fgLock ensures two racing threads create only
	 * one helper per key.
	 */
	public static ServerLinkDetectorHelper getInstance(IAuditableCommon auditableCommon) {
		ServerLinkDetectorHelper instance= fgInstances.get(auditableCommon);
		if (instance == null) {
			synchronized (fgLock) {
				instance = fgInstances.get(auditableCommon);
				if (instance == null) {
					instance= new ServerLinkDetectorHelper(auditableCommon);
					fgInstances.put(auditableCommon, instance);
				}
			}
		}
		return instance;
	}
	

	private ServerLinkDetectorHelper(IAuditableCommon auditableCommon) {
		fAuditableCommon= auditableCommon;
		fInvalidated= new ItemHandleAwareHashSet();
	}
	
	/**
	 * Removing the id makes isCacheInvalid true for that handle, and adding it to fInvalidated
	 * makes it true for a null handle. Both are done under the same lock that updateCache holds.
	 */
	public void clearCache(IProjectAreaHandle projectArea) {
		synchronized (fInvalidated) {
			if (fProjectAreas != null) {
				fProjectAreas.remove(projectArea.getItemId());
			}
			fInvalidated.add(projectArea.getItemId());
		}
	}
	
	/**
	 * For example, after clearCache(A), getAllTypeNames(A) reloads only A, while
	 * getAllTypeNames(null) reloads every id in fInvalidated.
	 */
	public void updateCache(IProjectAreaHandle projectAreaHandle) {
		if (!isCacheInvalid(projectAreaHandle)) {
			return;
		}

		synchronized (fInvalidated) {
			// Checked again under the lock because another thread may have finished the update
			// while this one waited.
			if (!isCacheInvalid(projectAreaHandle)) {
				return;
			}
			
			try {
				if (fProjectAreas == null) {
					Set<UUID> projectAreas= new HashSet<UUID>();
					fWorkItemTypes= new HashMap<UUID, Collection<String>>();
					fAttachmentNames= new HashMap<UUID, String>();
					fCommentNames= new HashMap<UUID, String>();
					for (IProjectArea projectArea: resolveProjectAreas()) {
						UUID projectUUID= projectArea.getItemId();
						Collection<String> typeNames= internalGetAllTypeNames(projectArea);
						fWorkItemTypes.put(projectUUID, typeNames);
						String name= internalGetAttachmentName(projectArea);
						if (name != null) {
							fAttachmentNames.put(projectUUID, name);
						}
						name= internalGetCommentName(projectArea);
						if (name != null) {
							fCommentNames.put(projectUUID, name);
						}
						// The loaded set is published only after every area is loaded, so a failure
						// part way leaves the cache unbuilt and the next call builds it again.
						projectAreas.add(projectUUID);
					}
					// A full build covers every area, so invalidations recorded before it no
					// longer matter.
					fInvalidated.clear();
					fProjectAreas= projectAreas;
					return;
				}

				List<IProjectAreaHandle> list;
				// The ids are copied into a list first, because the loop below removes from
				// fInvalidated and iterating it directly would then fail.
				if (projectAreaHandle == null) {
					list= new ArrayList<IProjectAreaHandle>();
					for (UUID projectUUId : fInvalidated) {
						list.add((IProjectAreaHandle) IProjectArea.ITEM_TYPE.createItemHandle(projectUUId, null));
					}
				} else {
					list= Collections.singletonList(projectAreaHandle);
				}
				for (IProjectAreaHandle handle : list) {
					UUID projectUUID= handle.getItemId();
					if (fWorkItemTypes != null) {
						fWorkItemTypes.put(projectUUID, internalGetAllTypeNames(handle));
					}
					if (fAttachmentNames != null) {
						// Unlike the full build, this path stores the result even when it is null.
						fAttachmentNames.put(projectUUID, internalGetAttachmentName(handle));
					}
					if (fCommentNames != null) {
						fCommentNames.put(projectUUID, internalGetCommentName(handle));
					}
					fProjectAreas.add(projectUUID);
					fInvalidated.remove(projectUUID);
				}
			} catch (TeamRepositoryException e) {
				WorkItemServicePlugin.getDefault().log("Error resolving type names for link detector", e); //$NON-NLS-1$
			}
		}
	}

	/**
	 * The cache is invalid if it was never built, if the caller asks for all areas while any area
	 * is marked, or if the requested area is not current.
	 */
	private boolean isCacheInvalid(IProjectAreaHandle projectAreaHandle) {
		if (fProjectAreas == null) {
			return true;
		}
		if (projectAreaHandle == null && fInvalidated.size() > 0) {
			return true;
		}
		if (projectAreaHandle != null && !fProjectAreas.contains(projectAreaHandle.getItemId())) {
			return true;
		}
		return false;
	}

	@SuppressWarnings("unchecked")
	public Collection<String> getAllTypeNames(IProjectAreaHandle handle) {
		updateCache(handle);
		if (fWorkItemTypes == null) {
			return Collections.emptyList();
		}
		if (handle != null) {
			Collection<String> collection= fWorkItemTypes.get(handle.getItemId());
			// An area with no cached entry yields an empty list instead of null.
			return (collection != null) ? collection : Collections.<String>emptyList();
		}
		// Held so that combining the areas cannot interleave with an update that is writing the
		// map.
		synchronized (fInvalidated) {
			return aggregateValues(fWorkItemTypes.values());
		}
	}
	
	/**
	 * An archived area contributes no type names; otherwise the names come from the
	 * IWorkItemCommon peer of the same repository service.
	 */
	private Collection<String> internalGetAllTypeNames(IProjectAreaHandle projectAreaHandle) throws TeamRepositoryException {
		IAuditableCommon auditableCommon= getAuditableCommons().get(0);
		IProjectArea projectArea= auditableCommon.resolveAuditable(projectAreaHandle, ARCHIVED_PROJECT_PROFLE, null);
		if (projectArea.isArchived()) {
			return Collections.emptySet();
		}
		IWorkItemCommon workItemCommon= auditableCommon.getPeer(IWorkItemCommon.class);
		return workItemCommon.fetchAllWorkItemTypesNames(projectAreaHandle, null);
	}
	
	public Collection<String> getAttachmentNames(IProjectAreaHandle handle) {
		updateCache(handle);
		if (handle != null) {
			// The singleton holds whatever the map has for the area, including null when no name
			// is cached.
			return Collections.singleton(fAttachmentNames.get(handle.getItemId()));
		}
		synchronized (fInvalidated) {
			// Union over all areas, so an identical word cached for several areas appears once.
			return new HashSet<String>(fAttachmentNames.values());
		}
	}
	
	/**
	 * Returns the localized attachment name.
	 */
	private String internalGetAttachmentName(IProjectAreaHandle projectArea) {
		IAuditableCommon auditableCommon= getAuditableCommons().get(0);
		try {
			// Looks up the message in the project area's localization context. A failure is logged
			// and null is returned, which the full build leaves out of the map.
			LocalizationContext projectAreaContext= LocalizationContext.createProjectAreaContext(auditableCommon, projectArea, null);
			String attachment= Messages.getString(projectAreaContext, "AttachmentLinkDetector.ATTACHMENT"); //$NON-NLS-1$
			return attachment;
		} catch (TeamRepositoryException e) {
			WorkItemServicePlugin.getDefault().log("Error localizing attachment names for link detector", e); //$NON-NLS-1$
		}
		return null;
	}
	
	public Collection<String> getComments(IProjectAreaHandle handle) {
		updateCache(handle);
		if (handle != null) {
			return Collections.singleton(fCommentNames.get(handle.getItemId()));
		}
		synchronized (fInvalidated) {
			return new HashSet<String>(fCommentNames.values());
		}
	}
	
	/**
	 * Returns the localized comment name.
	 */
	private String internalGetCommentName(IProjectAreaHandle projectArea) {
		IAuditableCommon auditableCommon= getAuditableCommons().get(0);
		try {
			LocalizationContext projectAreaContext= LocalizationContext.createProjectAreaContext(auditableCommon, projectArea, null);
			String comment= Messages.getString(projectAreaContext, "WorkItemTextLinkDetector.COMMENT"); //$NON-NLS-1$
			return comment;
		} catch (TeamRepositoryException e) {
			WorkItemServicePlugin.getDefault().log("Error localizing comment names for link detector", e); //$NON-NLS-1$
		}
		return null;
	}
	
	/**
	 * A single-element list; the internal loaders always take element 0.
	 */
	public List<IAuditableCommon> getAuditableCommons() {
		return Collections.singletonList(fAuditableCommon);
	}
	
	@SuppressWarnings("unused")
	public IAuditableCommon getAuditableCommon(IProjectAreaHandle projectArea) {
		return fAuditableCommon;
	}

	private List<IProjectArea> resolveProjectAreas() throws TeamRepositoryException {
		ItemProfile<IProjectArea> profile= TINY_PROFILE;
		// findAuditables results may contain nulls; these are dropped and the rest copied into a
		// new list.
		return new ArrayList<IProjectArea>(CollectionUtils.removeNulls(getAuditableCommons().get(0).findAuditables(profile, null)));
	}

	@SuppressWarnings("unused")
	public boolean isManaged(IProjectAreaHandle handle) {
		// A null handle counts as managed without touching the cache.
		if (handle == null) {
			return true;
		}
		updateCache(handle);
		// An area is managed when it has a type-name entry, which the full build creates for every
		// area it found.
		return fWorkItemTypes.containsKey(handle.getItemId());
	}

	public void cleanUp(TextLinkDetector linkDetector) {
		// nothing to do
	}

	public void initialize(TextLinkDetector linkDetector) {
		// nothing to do
	}
	
	/**
	 * Flattens per-area type lists into one set; for example A:[Defect, Task] and B:[Task] give
	 * {Defect, Task}.
	 */
	private Collection<String> aggregateValues(Collection<Collection<String>> collection) {
        Collection<String> result= new HashSet<String>();
        for (Collection<String> strings : collection) {
            result.addAll(strings);
        }
		return result;
	}

}
