/*
 * Adjusts items while a repository import is saved and then runs follow-up work once the import is
 * done. preSave picks a path by item type. Work items have duplicate comment ids replaced when the
 * data comes from version M4 or earlier. Attributes are aligned with the built-in attribute
 * descriptors. Attachment names are shortened when the data comes from M5 or earlier. postImport
 * sets a per-thread flag, which isMigrating() reports, while it recreates built-in attributes,
 * numbers deliverables (M4 data only) and may rebuild the global index, gathering each step's
 * status into a MultiStatus.
 */
package com.ibm.team.workitem.service.internal;

import com.ibm.team.foundation.common.util.FoundationLog;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.repository.common.FileLocator;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.migration.AbstractMigrationHandler;
import com.ibm.team.repository.migration.blackboard.IUnknownProperties;
import com.ibm.team.workitem.common.internal.model.Attribute;
import com.ibm.team.workitem.common.internal.model.Comment;
import com.ibm.team.workitem.common.internal.model.Deliverable;
import com.ibm.team.workitem.common.internal.model.WorkItem;
import com.ibm.team.workitem.common.internal.util.Utils;
import com.ibm.team.workitem.common.model.AttributeDescriptor;
import com.ibm.team.workitem.common.model.AttributeIdentifiers;
import com.ibm.team.workitem.common.model.AttributeType;
import com.ibm.team.workitem.common.model.AttributeTypes;
import com.ibm.team.workitem.common.model.IAttachment;
import com.ibm.team.workitem.common.model.IAttribute;
import com.ibm.team.workitem.common.model.IDeliverable;
import com.ibm.team.workitem.common.model.IWorkItem;
import com.ibm.team.workitem.common.model.ItemProfile;
import com.ibm.team.workitem.service.IAuditableServer;
import com.ibm.team.workitem.service.IWorkItemServer;
import com.ibm.team.workitem.service.WorkItemServerLibraries;
import com.ibm.team.workitem.service.internal.lucene.IWorkItemIndexingService;

import java.net.URL;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;

public class LegacyWorkItemMigrationHandler3 extends AbstractMigrationHandler {

	private final static String PLUGIN_ID = "com.ibm.team.workitem.service"; //$NON-NLS-1$

	private final static String DB_MIGRATION_FOLDER = "/resources/dbmigration/"; //$NON-NLS-1$

	private final static String CREATE_INDEX_OPTION = "/behavior/postImport/createIndex"; //$NON-NLS-1$

	/**
	 * True unless the debug option is exactly "false", so a missing option (null) leaves index
	 * creation on; setCreateIndex can override it later.
	 */
	private boolean CREATE_INDEX = ! Boolean.FALSE.toString().equals(Utils.getDebugOption(PLUGIN_ID + CREATE_INDEX_OPTION));

	/**
	 * Data version strings passed to isMigratingFrom; M4 and M5D1 share the value "5", so a check
	 * against either one tests the same range.
	 */
	public final static String M4 = "5"; //$NON-NLS-1$

	public final static String M5D1 = "5"; //$NON-NLS-1$

	public final static String M5 = "6"; //$NON-NLS-1$

	public final static String M6 = "7"; //$NON-NLS-1$
	
	public void initializeMapping() {
		
	}

	/**
	 * Items are changed in place and the same instance is returned; types other than these three
	 * pass through untouched.
	 */
	public IItem preSave(IItem item, boolean newItem, IUnknownProperties propNames) throws TeamRepositoryException {
		if (item instanceof IWorkItem) {
			return preSaveWorkItem((IWorkItem)item, newItem, propNames);
		} else if (item instanceof IAttribute) {
			return preSaveAttribute((IAttribute)item, newItem, propNames);
		} else if (item instanceof IAttachment) {
			return preSaveAttachment((IAttachment)item, newItem, propNames);
		}
		return item;
	}
	
	private IWorkItem preSaveWorkItem(IWorkItem workItem, boolean newItem, IUnknownProperties propNames) {
		// True when the exported data is at version 5 or lower and the running version is above 5.
		if (isMigratingFrom(M4)) {
			fixDuplicateCommentIds(workItem);
		}
		return workItem;
	}

	private IAttribute preSaveAttribute(IAttribute attribute, boolean newItem, IUnknownProperties propNames) throws TeamRepositoryException {
		updateBuiltInAttribute(attribute);
		return attribute;
	}
	
	private IAttachment preSaveAttachment(IAttachment attachment, boolean newItem, IUnknownProperties propNames) throws TeamRepositoryException {
		if (isMigratingFrom(M5)) {
			truncateName(attachment);
		}
		return attachment;
	}
	
	/**
	 * The flag is set before any step so code running on this thread can see it through
	 * isMigrating(), and the finally block resets it even if a step throws. Each step catches its
	 * own exceptions and turns them into an ERROR status, so a failing step does not stop the
	 * later ones.
	 */
	public IStatus postImport() {
		try {
			fgIsMigrating.set(Boolean.TRUE);
			MultiStatus status = new MultiStatus(PLUGIN_ID, IStatus.OK, "Work Item Post-Import", null); //$NON-NLS-1$
			status.add(updateBuiltInAttributes());
			if (isMigratingFrom(M4)) {
				status.add(initializeDeliverableSequenceValues());
			}
			// The result of createGlobalIndex is passed through as is, so a null status is skipped
			// rather than added.
			IStatus indexStatus = indexWorkItems();
			if (indexStatus != null) {
				status.add(indexStatus);
			}
			return status;
		} finally {
			fgIsMigrating.remove();
		}			
	}

	/**
	 * The first comment with a given id keeps it, and each later repeat gets a freshly generated
	 * UUID. Example: ids A, B, A become A, B, C. The cast to WorkItem is needed to reach the
	 * internal comment list, which is changed in place.
	 */
	private void fixDuplicateCommentIds(IWorkItem workItem) {
		Set<UUID> seen = new HashSet<UUID>();
		List<Comment> comments = ((WorkItem)workItem).getInternalComments();
		for (Iterator<Comment> i = comments.iterator(); i.hasNext();)
		{
			Comment comment = i.next();
			UUID uuid = comment.getInternalId();
			if (seen.contains(uuid)) {
				uuid = UUID.generate();
				comment.setInternalId(uuid);
			}
			seen.add(uuid);
		}
	}

	/**
	 * In each project area the deliverables are sorted newest first, and each gets its list
	 * position as its sequence value, so the newest is 0. Any exception ends the whole loop with
	 * an ERROR status, and deliverables saved before that point stay saved.
	 */
	private IStatus initializeDeliverableSequenceValues() {
		try {
			IAuditableServer auditableServer = getAuditableServer();
			IWorkItemServer workItemServer = getWorkItemServer();
			List<IProjectArea> projectAreas = auditableServer.findAuditables(ItemProfile.PROJECT_AREA_DEFAULT, null);
			for (Iterator<IProjectArea> i = projectAreas.iterator(); i.hasNext();) {
				IProjectArea projectArea = (IProjectArea)i.next();
				List<IDeliverable> deliverables = new ArrayList<IDeliverable>(workItemServer.findDeliverablesByProjectArea(projectArea, true, IDeliverable.FULL_PROFILE, null));
				// Differing creation dates sort descending, so a deliverable created later comes
				// first. A null date sorts before any non-null date. Equal dates, or two null
				// dates, fall back to names in descending order.
				Collections.sort(deliverables, new Comparator<IDeliverable>() {
					public int compare(IDeliverable o1, IDeliverable o2) {
					  	Timestamp time1 = o1.getCreationDate();
						Timestamp time2 = o2.getCreationDate();
						if (time1 != null && time2 != null && ! time1.equals(time2)) {
							return time2.compareTo(time1);
						}
						if (time1 == null && time2 != null) {
							return -1;
						}
						if (time2 == null && time1 != null) {
							return 1;
						}
						return o2.getName().compareTo(o1.getName());
					}});
				for (int j = 0; j < deliverables.size(); ++j) {
					IDeliverable deliverable = (IDeliverable)deliverables.get(j).getWorkingCopy();
					((Deliverable)deliverable).setSequenceValue(j);
					deliverable.setCreationDate(null);
					workItemServer.saveDeliverable(deliverable, null);
				}
			}
			return Status.OK_STATUS;
		} catch (Exception x) {
			return handleException(x);
		}		
	}
	
	/**
	 * Does nothing unless the name exceeds the stored length limit. Otherwise the name is
	 * shortened by Utils, and the attachment id and the old and new lengths are logged before the
	 * name is replaced.
	 */
	private void truncateName(IAttachment attachment) {
		String value = attachment.getName();
		if (! Utils.isTooLong(IAttachment.ITEM_TYPE, IAttachment.NAME_PROPERTY, value)) {
			return;
		}
		String truncated = Utils.shorten(IAttachment.ITEM_TYPE, IAttachment.NAME_PROPERTY, value);
		WorkItemServicePlugin.getDefault().log(NLS.bind(Messages.getServerString("WorkItemMigrationHandler.TRUNCATE_ATTACHMENT_NAME"), //$NON-NLS-1$
			Integer.valueOf(attachment.getId()),
			new Object[] {
				Integer.valueOf(value.length()),
				Integer.valueOf(truncated.length())
			}));
		attachment.setName(truncated);
	}

	/**
	 * Looks up a built-in descriptor by identifier. If none is found, the built-in flag is
	 * cleared. Otherwise the type, read-only flag, internal flag and full-text kind are copied
	 * from the descriptor, but only where they differ.
	 */
	private void updateBuiltInAttribute(IAttribute attribute) {
		AttributeDescriptor descriptor = findAttributeDescriptor(attribute.getIdentifier());
		if (descriptor == null) {
			if (attribute.isBuiltIn()) {
				((Attribute)attribute).setBuiltIn(false);
			}
			return;
		}
		if (! equals(descriptor.getIdentifier(), attribute.getIdentifier())) {
			return;
		}
		if (! equals(descriptor.getAttributeType(), attribute.getAttributeType())) {
			((Attribute)attribute).setAttributeType(descriptor.getAttributeType());
		}
		if (descriptor.isReadOnly() != attribute.isReadOnly()) {
			((Attribute)attribute).setReadOnly(descriptor.isReadOnly());
		}
		if (descriptor.isInternal() != attribute.isInternal()) {
			((Attribute)attribute).setInternal(descriptor.isInternal());
		}
		if (! equals(getFullTextKind(descriptor), attribute.getFullTextKind())) {
			((Attribute)attribute).setFullTextKind(getFullTextKind(descriptor));
		}
	}
	
	/**
	 * FULL_TEXT_KIND_DEFAULT is compared by reference. Any other value is taken from the
	 * descriptor, and the default is replaced by the attribute type's own default kind.
	 */
	private String getFullTextKind(AttributeDescriptor descriptor) {
		if (descriptor.getFullTextKind() != IAttribute.FULL_TEXT_KIND_DEFAULT) {
			return descriptor.getFullTextKind();
		}
		AttributeType attributeType = AttributeTypes.getAttributeType(descriptor.getAttributeType());
		return attributeType.getDefaultFullTextKind();
	}
	
	/**
	 * Null-tolerant equality: two nulls are equal, and a null on only one side is not equal.
	 */
	private boolean equals(Object left, Object right) {
		if (left == right) {
			return true;
		}
		if (left == null) {
			return false;
		}
		return left.equals(right);
	}

	/**
	 * Calls createBuiltInAttributes for every project area. An exception in one area stops the
	 * rest and yields an ERROR status.
	 */
	private IStatus updateBuiltInAttributes() {
		try {
			IAuditableServer auditableServer = getAuditableServer();
			WorkItemServer workItemServer = (WorkItemServer) WorkItemServerLibraries.getLibrary(auditableServer, IWorkItemServer.class);
			List<IProjectArea> projectAreas = auditableServer.findAuditables(ItemProfile.PROJECT_AREA_DEFAULT, null);
			for (Iterator<IProjectArea> i = projectAreas.iterator(); i.hasNext();) {
				IProjectArea projectArea = (IProjectArea)i.next();
				((WorkItemServer)workItemServer).createBuiltInAttributes(projectArea, null);
			}
			return Status.OK_STATUS;
		} catch (Exception x) {
			return handleException(x);
		}
	}

	/**
	 * When index creation is off, the indexing service is not looked up at all.
	 */
	private IStatus indexWorkItems() {
		try {
			return CREATE_INDEX ? getWorkItemIndexingService().createGlobalIndex() : Status.OK_STATUS;
		} catch (Exception x) {
			return handleException(x);
		}
	}

	/**
	 * Logs the exception and wraps it, with its message, in an ERROR status so that callers can
	 * return it instead of throwing.
	 */
	private IStatus handleException(Exception x) {
		FoundationLog log = FoundationLog.getLog(PLUGIN_ID);
		log.error(x.getMessage(), x);
		return new Status(IStatus.ERROR, PLUGIN_ID, x.getMessage(), x);
	}

	public void setCreateIndex(boolean createIndex) {
		CREATE_INDEX = createIndex;
	}
	
    private boolean isMigratingFrom(String version) {
    	return isMigratingFrom(version, getVersionOfExportedData(), getCurrentVersion());
    }

    /**
     * True when exportedVersion ≤ version < currentVersion. Example: with exported "5" and current
     * "7", the check for "5" is true, and with exported "6" it is false. A null exportedVersion
     * always gives false.
     */
    public static boolean isMigratingFrom(String version, String exportedVersion, String currentVersion) {
        return exportedVersion != null &&
            lessEqual(exportedVersion, version) &&
            less(version, currentVersion);
    }
    
    private static boolean less(String left, String right) {
       return less(left, right, false);
    }
    
    private static boolean lessEqual(String left, String right) {
       return less(left, right, true);
    }
        
    /**
     * Compares dot-separated numeric segments from left to right, counting missing segments as 0,
     * so "5" equals "5.0". Example: "5.1" against "6" gives true at the first segment, since 5 <
     * 6. A non-numeric segment throws NumberFormatException.
     */
    private static boolean less(String left, String right, boolean orEqual) {
       String leftSegments[] = left.split("\\.");
       String rightSegments[] = right.split("\\.");
       int n = Math.max(leftSegments.length, rightSegments.length);
       for (int i = 0; i < n; ++i) {
          int l = i < leftSegments.length ? Integer.valueOf(leftSegments[i]).intValue() : 0;
          int r = i < rightSegments.length ? Integer.valueOf(rightSegments[i]).intValue() : 0;
          if (l > r) return false;
          if (l < r) return true;
       }
       return orEqual;
    }

	/**
	 * A map is returned only when a file URL is found and XMLMapReader yields a non-null result.
	 * In all other cases, including a missing file and a CoreException, the problem is logged and
	 * an empty immutable map is returned.
	 */
	Map<String, Map<String, String>> readMap(String option, String defaultFile) {
        String mapURL = null;
    	try {
            mapURL = getFileURL(option, defaultFile);
            if (mapURL == null || mapURL.equals("")) {
            	WorkItemServicePlugin.getDefault().log("File not found (default: " + defaultFile + "): " + mapURL, new IllegalStateException());
            } else {
                Map<String, Map<String, String>>  map = XMLMapReader.read(mapURL);
                if (map != null) {
                    return map;
                }
            }
    	} catch (CoreException x) {
        	WorkItemServicePlugin.getDefault().log("Exception loading file (default: " + defaultFile + "): " + mapURL, x);
    	}
    	return Collections.emptyMap();
	}
	
	/**
	 * A URL set in the debug option takes precedence; the file in the migration folder under
	 * defaultFile is used only when the option is null or empty.
	 */
	private static String getFileURL(String fileOption, String defaultFile) throws CoreException {
        String mapURL = Utils.getDebugOption(PLUGIN_ID + fileOption);
        if (mapURL == null || mapURL.equals("")) {
        	mapURL = getFileURL(DB_MIGRATION_FOLDER + defaultFile);
        }
        return mapURL;
    }

	/**
	 * Returns null when the path is not found in the plug-in, which readMap reports as a missing
	 * file.
	 */
	private static String getFileURL(String path) throws CoreException {
		URL installURL = FileLocator.find(PLUGIN_ID, new Path(path));
		if (installURL == null) {
		    return null;
		}
		return installURL.toString();
	}

	/**
	 * Linear search of the built-in descriptors; the first exact identifier match wins, and null
	 * means the identifier is not built in.
	 */
	private AttributeDescriptor findAttributeDescriptor(String attributeIdentifier) {
		for (AttributeDescriptor descriptor : AttributeIdentifiers.ATTRIBUTE_DESCRIPTORS) {
			if (descriptor.getIdentifier().equals(attributeIdentifier)) {
				return descriptor;
			}
		}
		return null;
	}
	
	/**
	 * Per-thread flag. Its initial value of FALSE means isMigrating() is false on any thread not
	 * inside postImport.
	 */
	private static ThreadLocal<Boolean> fgIsMigrating = new ThreadLocal<Boolean>() {
		protected Boolean initialValue() {
		    return Boolean.FALSE;
		}
	};
	
	public static boolean isMigrating() {
		return fgIsMigrating.get().booleanValue();
	}

	private IWorkItemServer getWorkItemServer() {
		return (IWorkItemServer) getService(IWorkItemServer.class);
	}
	
	private IAuditableServer getAuditableServer() {
		return (IAuditableServer) getService(IAuditableServer.class);
	}
	
	private IWorkItemIndexingService getWorkItemIndexingService() {
		return (IWorkItemIndexingService)getService(IWorkItemIndexingService.class);
	}

}
