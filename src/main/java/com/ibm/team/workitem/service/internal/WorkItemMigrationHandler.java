/*
 * Adapts repository items while exported data is imported, then repairs the imported data in bulk.
 * start reads an optional migration options file into a cleansing helper and a rewriter. preSave
 * handles each item state passed to it, applying version-gated changes, renaming duplicate
 * attribute identifiers, discarding items and rewriting work items. postAddTables runs bulk fixes
 * chosen by the exported data model version, and postImport synchronizes project areas, can delete
 * dangling work item links and builds the index. preSave counts states, and postImport does
 * nothing when that count is still zero, so the order start, preSave, postImport matters.
 */
package com.ibm.team.workitem.service.internal;

import com.ibm.team.links.common.ILink;
import com.ibm.team.links.common.ILinkHandle;
import com.ibm.team.links.common.service.ILinkService;
import com.ibm.team.links.internal.links.query.BaseAuditableLinkQueryModel;
import com.ibm.team.links.service.ILinkServiceLibrary;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.repository.common.FileLocator;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.model.Auditable;
import com.ibm.team.repository.common.model.Helper;
import com.ibm.team.repository.common.model.Item;
import com.ibm.team.repository.common.query.IItemQuery;
import com.ibm.team.repository.common.query.IItemQueryPage;
import com.ibm.team.repository.common.query.ast.IPredicate;
import com.ibm.team.repository.common.service.IQueryService;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.migration.AbstractMigrationHandler;
import com.ibm.team.repository.migration.blackboard.IUnknownProperties;
import com.ibm.team.repository.service.IItemServiceIterator;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.ItemServiceIteratorFactory;
import com.ibm.team.workitem.common.IWorkItemCommon;
import com.ibm.team.workitem.common.QueryIterator;
import com.ibm.team.workitem.common.internal.IWorkItemRepositoryService;
import com.ibm.team.workitem.common.internal.model.Approval;
import com.ibm.team.workitem.common.internal.model.ApprovalDescriptor;
import com.ibm.team.workitem.common.internal.model.Attribute;
import com.ibm.team.workitem.common.internal.model.WorkItem;
import com.ibm.team.workitem.common.internal.model.query.BaseTimeSheetEntryQueryModel;
import com.ibm.team.workitem.common.internal.model.query.BaseWorkItemQueryModel;
import com.ibm.team.workitem.common.internal.util.PermissionContext;
import com.ibm.team.workitem.common.internal.util.SequenceValue;
import com.ibm.team.workitem.common.internal.util.Utils;
import com.ibm.team.workitem.common.internal.util.WorkItemQueries;
import com.ibm.team.workitem.common.model.IApproval;
import com.ibm.team.workitem.common.model.IApprovals;
import com.ibm.team.workitem.common.model.IAttachment;
import com.ibm.team.workitem.common.model.IAttribute;
import com.ibm.team.workitem.common.model.ISubscriptions;
import com.ibm.team.workitem.common.model.ITimeSheetEntry;
import com.ibm.team.workitem.common.model.IWorkItem;
import com.ibm.team.workitem.common.model.ItemProfile;
import com.ibm.team.workitem.common.model.TagsAttributeType;
import com.ibm.team.workitem.common.model.WorkItemApprovals;
import com.ibm.team.workitem.service.IAuditableServer;
import com.ibm.team.workitem.service.IWorkItemServer;
import com.ibm.team.workitem.service.WorkItemServerLibraries;
import com.ibm.team.workitem.service.internal.lucene.IWorkItemIndexingService;
import com.ibm.team.workitem.service.internal.overlaybuffer.PatternCustomizer;

import java.net.URL;
import java.sql.Timestamp;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;

public class WorkItemMigrationHandler extends AbstractMigrationHandler {

	/**
	 * Used as the plugin id on every status built here and as the prefix of debug option keys.
	 */
	private static final String PLUGIN_ID = "com.ibm.team.workitem.service"; //$NON-NLS-1$
	/**
	 * Bundled folder that getFileURL searches, but only when a default file name is given.
	 */
	private static final String DB_MIGRATION_FOLDER = "/resources/dbmigration/";//$NON-NLS-1$
	private static final String MIGRATION_OPTIONS = "migrationOptions"; //$NON-NLS-1$
	private static final String OPTIONS_CLEANSING = "cleansing"; //$NON-NLS-1$

	/**
	 * Full debug option key: "com.ibm.team.workitem.service/behavior/postImport/createIndex".
	 */
	private static final String CREATE_INDEX_OPTION = "/behavior/postImport/createIndex"; //$NON-NLS-1$

	/**
	 * Index creation stays on unless the debug option reads exactly "false". An unset option
	 * yields true, and setCreateIndex can override the value before postImport.
	 */
	private boolean CREATE_INDEX = !Boolean.FALSE.toString().equals(
			Utils.getDebugOption(PLUGIN_ID + CREATE_INDEX_OPTION));

	/**
	 * Exported data model versions. Most are strings fed to less or convert; RTC_5_0_2 is an int
	 * and is passed through String.valueOf, giving "20".
	 */
	public static final String RTC_1_0_GA = "7";
	public static final String RTC_2_0_M1 = "8";
	public static final String RTC_2_0_M2D1 = "9";
	public static final String RTC_2_0_M2 = "10";
	public static final String RTC_2_0_M3D1 = "11";
	public static final String RTC_3_0_1_RC1 = "16";
	public static final String RTC_4_0_5 = "18";
	public static final String RTC_5_0 = "19";
	public static final int RTC_5_0_2 = 20;

	/**
	 * Sections of the options file keyed by section name. readMap returns an empty map instead of
	 * null, so the lookups in start need no null check.
	 */
	private Map<String, Map<String, String>> fOptions;
	/**
	 * Stays null when the options have no "cleansing" section; each cleansing step tests for null.
	 */
	private CleansingHelper fCleansingOptions;
	/**
	 * Stays null unless at least one rewriting pattern was read.
	 */
	private RewritingHelper fRewriter;
	/**
	 * Number of item states seen by preSave. postImport skips all its work when this is zero.
	 */
	private long fStateCount = 0;

	/**
	 * Attribute identifiers already used, per project area item id. Only current attribute states
	 * add to it.
	 */
	private final Map<UUID, Set<String>> fAttributeIds = new HashMap<UUID, Set<String>>();

	@Override
	public void start() {
		// super.start runs first, so options read afterwards can use whatever configuration the
		// base class prepares.
		super.start();
		fOptions = readMap(MIGRATION_OPTIONS, null);
		// Each active cleansing option is logged once here, so the migration log records which
		// discards will apply.
		if (fOptions.get(OPTIONS_CLEANSING) != null) {
			fCleansingOptions = new CleansingHelper(fOptions.get(OPTIONS_CLEANSING));
			if (fCleansingOptions.discardHistory()) {
				logInfo(Messages.getServerString("WorkItemMigrationHandler.INFO_DISCARD_HISTORY"));
			}
			if (fCleansingOptions.discardTagged()) {
				logInfo(NLS.bind(Messages.getServerString("WorkItemMigrationHandler.INFO_DISCARD_TAGGED"),
						fCleansingOptions.getTags()));
			}
			if (fCleansingOptions.keepTagged()) {
				logInfo(NLS.bind(Messages.getServerString("WorkItemMigrationHandler.INFO_KEEP_TAGGED"),
						fCleansingOptions.getTags()));
			}
			if (!fCleansingOptions.getProjects().isEmpty()) {
				logInfo(NLS.bind(Messages.getServerString("WorkItemMigrationHandler.INFO_DISCARD_PROJECT"),
						fCleansingOptions.getProjects()));
			}
			if (fCleansingOptions.discardDanglingLinks()) {
				logInfo(Messages.getServerString("WorkItemMigrationHandler.INFO_DISCARD_LINKS"));
			}
		}
		// Every pattern is logged, and the rewriter receives the same log, so rewrites show up
		// beside the patterns that caused them.
		List<PatternCustomizer> rewritingPatterns = readRewritingOptions(MIGRATION_OPTIONS, null);
		if (rewritingPatterns != null && rewritingPatterns.size() > 0) {
			fRewriter = new RewritingHelper(rewritingPatterns);
			fRewriter.setLog(getLog());
			for (PatternCustomizer rc : rewritingPatterns) {
				rc.logPattern(getLog());
			}
		}
	}

	protected void initializeMapping() {
		// do nothing here - the processing is done in the pre-save handling
	}

	@Override
	public IItem preSave(IItem item, boolean isCurrent, IUnknownProperties unknownProperties)
			throws TeamRepositoryException {
		// Counted before any dispatch, so discarded items and item types not handled here still
		// count as imported.
		fStateCount++;

		// Applies to every item type, not just work items, when the export is at or before version
		// "10" and that version is older than the current one.
		if (isMigratingFrom(RTC_2_0_M2)) {
			setPermissionContext(item, isCurrent);
		}

		// Only work items, attributes and attachments are changed. Any other item is returned as
		// it is.
		if (item instanceof IWorkItem) {
			return preSaveWorkItem((IWorkItem) item, isCurrent, unknownProperties);
		} else if (item instanceof IAttribute) {
			return preSaveAttribute((IAttribute) item, isCurrent, unknownProperties);
		} else if (item instanceof IAttachment) {
			return preSaveAttachment((IAttachment) item, isCurrent, unknownProperties);
		}

		return item;
	}

	private IWorkItem preSaveWorkItem(IWorkItem workItem, boolean isCurrent, IUnknownProperties unknownProperties) {
		// The two version upgrades run before cleansing and rewriting, so both of those see the
		// already migrated work item.
		if (isMigratingFrom(RTC_2_0_M1)) {
			migrateWorkItemFromPre2_0M2D1(workItem, isCurrent, unknownProperties);
		}

		if (isMigratingFrom(RTC_2_0_M2)) {
			migrateWorkItemFromPre2_0M3D1(workItem);
		}

		if (fCleansingOptions != null) {
			// Returns null for a discarded work item. The discard is logged only for the current
			// state, so an item with many history states produces one log line.
			if (fCleansingOptions.discard(getAuditableServer(), workItem, isCurrent)) {
				if(isCurrent) {
					logInfo(NLS.bind(Messages.getServerString("WorkItemMigrationHandler.WORK_ITEM_DISCARDED"), workItem.getId()));
				}
				return null;
			}
			// Predecessor links are cut only on the current state, so the kept state no longer
			// points at any history state.
			if (fCleansingOptions.discardHistory() && isCurrent) {
				removePredecessors((Auditable) workItem);
			}
		}

		// The rewriter runs only on work items that survived cleansing.
		if (fRewriter != null) {
			fRewriter.rewrite((WorkItem) workItem);
		}

		return workItem;
	}

	private IAttribute preSaveAttribute(IAttribute attribute, boolean isCurrent, IUnknownProperties unknownProperties)
			throws TeamRepositoryException {

		// Check uniqueness constraint internally
		if (isCurrent) {
			// Only current states reach the uniqueness check, so history states of one attribute
			// never collide with each other.
			checkUniquenessConstraint(attribute);
		}

		if (isMigratingFrom(RTC_2_0_M1)) {
			migrateAttributeFromPre2_0M2D1(attribute, isCurrent, unknownProperties);
		}
		return attribute;
	}

	/**
	 * Makes attribute identifiers unique within a project area, in the order the attributes
	 * arrive. If "foo" is already taken, a second "foo" becomes "foo.1"; a third tries "foo.1",
	 * finds it taken and becomes "foo.2". The original identifier stays in the set as well, and
	 * the rename is reported through logError to the plugin log.
	 */
	private void checkUniquenessConstraint(IAttribute attribute) {
		UUID projectItemId = attribute.getProjectArea().getItemId();

		Set<String> ids = fAttributeIds.get(projectItemId);
		if (ids == null) {
			ids = new HashSet<String>();
			fAttributeIds.put(projectItemId, ids);
		}

		if (ids.contains(attribute.getIdentifier())) {
			String newId = attribute.getIdentifier();

			// make the id valid by adding '.1', '.2', ...
			for (int sequence = 1; ids.contains(newId); sequence++) {
				newId = String.format("%s.%s", attribute.getIdentifier(), sequence); //$NON-NLS-1$  
			}

			logError(NLS.bind(Messages.getServerString("WorkItemMigrationHandler.DUPLICATE_ATTRIBUTE_ID_LOG"), //$NON-NLS-1$  
					attribute.getIdentifier(), projectItemId.getUuidValue(), newId));

			((Attribute) attribute).setIdentifier(newId);

			ids.add(newId);
		} else {
			ids.add(attribute.getIdentifier());
		}
	}

	/**
	 * Uses the same cleansing steps as work items, but there is no version migration or rewriting
	 * for attachments.
	 */
	private IAttachment preSaveAttachment(IAttachment attachment, boolean isCurrent,
			IUnknownProperties unknownProperties) throws TeamRepositoryException {
		if (fCleansingOptions != null) {
			if (fCleansingOptions.discard(getAuditableServer(), attachment, isCurrent)) {
				if(isCurrent) {
					logInfo(NLS.bind(Messages.getServerString("WorkItemMigrationHandler.ATTACHMENT_DISCARDED"), attachment.getId()));
				}
				return null;
			}
			if (fCleansingOptions.discardHistory() && isCurrent) {
				removePredecessors((Auditable) attachment);
			}
		}
		return attachment;
	}

	/**
	 * Clears all four predecessor references, so the saved state stands alone without history.
	 */
	private void removePredecessors(Auditable auditable) {
		auditable.setPredecessor(null);
		auditable.setMergePredecessor(null);
		auditable.setWorkingCopyPredecessor(null);
		auditable.setWorkingCopyMergePredecessor(null);
	}

	/**
	 * isCurrent is not used; the default migration context is set for history states and current
	 * states alike.
	 */
	private void setPermissionContext(IItem item, boolean isCurrent) {
		PermissionContext.setDefaultMigration(item);
	}

	private void migrateWorkItemFromPre2_0M3D1(IWorkItem workItem) {
		migrateCreatorToSubscriber(workItem);
	}

	/**
	 * Adds the creator to the subscribers only when not already present, so running it again adds
	 * no duplicate.
	 */
	private void migrateCreatorToSubscriber(IWorkItem workItem) {
		IContributorHandle creator = workItem.getCreator();

		ISubscriptions subscriptions = workItem.getSubscriptions();

		if (!subscriptions.contains(creator)) {
			subscriptions.add(creator);
		}
	}

	private void migrateWorkItemFromPre2_0M2D1(IWorkItem workItem, boolean isCurrent,
			IUnknownProperties unknownProperties) {

		// Runs for exports at or before version "8" that are older than the current version.
		migrateToNormalizedTags(workItem, unknownProperties);

		migrateSequenceValue(workItem);
	}

	/**
	 * With unknown properties present, the tags are always replaced. A missing old "tags" property
	 * is parsed as an empty string, not skipped.
	 */
	private void migrateToNormalizedTags(IWorkItem workItem, IUnknownProperties unknownProperties) {
		// Migrate tags to normalized tags.
		if (unknownProperties != null) {
			String oldTags = unknownProperties.getString(OLD_TAGS_ID);
			if (oldTags == null) {
				oldTags = ""; //$NON-NLS-1$
			}
			workItem.setTags2(TagsAttributeType.parseTags(oldTags));
		}
	}

	private void migrateSequenceValue(IWorkItem workItem) {
		// sequence value was stored as a string with space (' ') separated 2
		// parts.
		// the 2nd part is the equivalent string representation of a double
		// sequence value: Double.longBitsToDouble(value)
		// the 1st part is the string equivalent of the owner's item id
		SequenceValue sequenceValue = SequenceValue.NEW;
		// Example: a value made of the owner's UUID string, a space and a long number keeps its
		// decoded double. A value naming another owner, or one that does not split into exactly
		// two parts, falls back to NEW.
		String rawSequenceValue = ((WorkItem) workItem).getInternalSequenceValue();
		if (rawSequenceValue != null && rawSequenceValue.length() > 0) {
			try {
				String[] parts = rawSequenceValue.split(String.valueOf(' '));
				if (parts.length == 2) {
					UUID itemId = UUID.valueOf(parts[0]);
					if (itemId.equals(workItem.getOwner().getItemId())) {
						sequenceValue = SequenceValue.FACTORY
								.valueOf(Double.valueOf(Double.longBitsToDouble(Long.parseLong(parts[1]))));
					}
				}
			} catch (IllegalArgumentException x) {
				// keep default value of SequenceValue.NEW
			}
		}
		((WorkItem) workItem).setInternalSequenceValue(sequenceValue.serializeSequenceValue(workItem.getOwner()));
	}

	/**
	 * Used both as the unknown-property key for old tag strings and as the attribute identifier
	 * that is renamed.
	 */
	private static final String OLD_TAGS_ID = "tags";

	private void migrateAttributeFromPre2_0M2D1(IAttribute attribute, boolean isCurrent,
			IUnknownProperties unknownProperties) {
		// Renames the old tags attribute, matching the work item tags that migrateToNormalizedTags
		// moves to the normalized property.
		if (OLD_TAGS_ID.equals(attribute.getIdentifier())) {
			((Attribute) attribute).setIdentifier(IWorkItem.TAGS_PROPERTY);
		}
	}

	@Override
	public IStatus postAddTables() throws TeamRepositoryException {
		String versionOfExportedData = getVersionOfExportedData();
		// Exact string equality with the current version skips every bulk fix. A null exported
		// version does not match and carries on.
		if (versionOfExportedData != null && versionOfExportedData.equals(getCurrentVersion())) {
			// avoid unnecessary migration if the exported version is the same
			// as the current version
			return Status.OK_STATUS;
		}

		// for timesheet entries, set the time code id
		IStatus timeCodesStatus = updateTimesheetEntriesTimeCodes();

		IStatus migrateApprovalStatus = migrateApprovalWIs();

		IStatus migrateEmptyRankedWorkItemsStatus = migrateWorkItemsWithEmptyRank();

		// updateWorkItemTypes, migrateApprovalWIs and migrateWorkItemsWithEmptyRank compare the
		// export version segment by segment, as isMigratingFrom does, so a dotted one such as "0.2"
		// is older than any of theirs. A null version throws here, unlike convert, which tolerates it.
		IStatus synchronizeStatus = updateWorkItemTypes();

		// The four step statuses become children of one status, so an error in any step shows in
		// the combined severity.
		return new MultiStatus(PLUGIN_ID, IStatus.OK, new IStatus[] {
				timeCodesStatus, migrateApprovalStatus, migrateEmptyRankedWorkItemsStatus, synchronizeStatus },
				Messages.getServerString("WorkItemMigrationHandler.POST_ADD_TABLES_STATUS"), null); //$NON-NLS-1$
	}

	@Override
	public IStatus postImport() {

		if (fStateCount == 0) {
			// skip migration in case nothing was imported
			return Status.OK_STATUS;
		}

		final MultiStatus status = new MultiStatus(PLUGIN_ID, IStatus.OK,
				Messages.getServerString("WorkItemMigrationHandler.TITLE_POST_IMPORT"), null); //$NON-NLS-1$

		// Project areas are synchronized before links are cleaned and before indexing.
		IStatus synchronizeStatus = synchronizeProjectAreas();
		status.add(synchronizeStatus);

		if (fCleansingOptions != null && fCleansingOptions.discardDanglingLinks()) {
			IStatus discardDanglingLinksStatus = discardDanglingLinks();
			status.add(discardDanglingLinksStatus);
		}

		try {
			// The flag is set only on the indexing thread and only while indexing runs;
			// isMigrating reports it to other code on that thread.
			fgIsMigrating.set(Boolean.TRUE);
			IStatus indexStatus = indexWorkItems();
			if (indexStatus != null) {
				status.add(indexStatus);
			}
			return status;
		} finally {
			// Removing the value, instead of setting FALSE, returns the thread to the initial
			// value and leaves no entry on pooled threads.
			fgIsMigrating.remove();
		}
	}

	/**
	 * Deletes work item links where both references have type 0 and at least one referenced item
	 * is missing. The name filter binds the LIKE pattern to link type names starting with
	 * "com.ibm.team.workitem.linktype.".
	 */
	private IStatus discardDanglingLinks() {

		MultiStatus status = new MultiStatus(PLUGIN_ID, IStatus.OK,
				Messages.getServerString("WorkItemMigrationHandler.DISCARD_LINKS"), null); //$NON-NLS-1$

		BaseAuditableLinkQueryModel.AuditableLinkQueryModel linkModel = BaseAuditableLinkQueryModel.AuditableLinkQueryModel.ROOT;
		IItemQuery linkQuery = (IItemQuery) IItemQuery.FACTORY.newInstance(linkModel);
		IPredicate workItemLinks = linkModel.name()._like(linkQuery.newStringArg());
		IPredicate itemReference = linkModel.sourceRef().referenceType()._eq(0)._and(
				linkModel.targetRef().referenceType()._eq(0));
		IPredicate sourceMissing = linkModel.sourceRef().referencedItem()._isMissing();
		IPredicate targetMissing = linkModel.targetRef().referencedItem()._isMissing();
		IPredicate predicate = workItemLinks._and(itemReference)._and(sourceMissing._or(targetMissing));
		linkQuery.filter(predicate);
		Object[] parameters = new Object[] { "com.ibm.team.workitem.linktype.%" }; //$NON-NLS-1$

		// The two null arguments are passed through unchanged; every call to this query iterator
		// in this class passes null where a monitor or extra arguments could go.
		QueryIterator<ILinkHandle> linkIterator = getAuditableServer().getItemQueryIterator(linkQuery, parameters,
				null, null);
		try {
			IRepositoryItemService itemService = getRepositoryItemService();
			ILinkServiceLibrary linkServiceLibrary = (ILinkServiceLibrary) getLinkService().getServiceLibrary(
					ILinkServiceLibrary.class);

			try {

				while (linkIterator.hasNext(null)) {
					ILinkHandle handle = linkIterator.next(null);
					// Each link is fetched whole so its reference comments can be logged before it
					// is deleted.
					ILink link = (ILink) itemService.fetchItem(handle, IRepositoryItemService.COMPLETE);
					String sourceComment = link.getSourceRef().getComment();
					String targetComment = link.getTargetRef().getComment();
					getLog().info(
							NLS.bind(
									Messages.getServerString("WorkItemMigrationHandler.DISCARDING_LINK_PATTERN"), sourceComment, targetComment)); //$NON-NLS-1$
					// A failed delete is recorded with both comments and the loop moves on to the
					// next link.
					try {
						linkServiceLibrary.deleteLink(link);
					} catch (TeamRepositoryException e) {
						String errorMessage = NLS.bind(
								Messages.getServerString("WorkItemMigrationHandler.ERROR_DELETE_PATTERN"), //$NON-NLS-1$
								sourceComment, targetComment);
						status.add(handleException(e, errorMessage));
					}
				}
			} finally {
				// Closed in a finally block, so the iterator is released even when a fetch or the
				// service lookup throws.
				linkIterator.close();
			}
		} catch (TeamRepositoryException e) {
			status.add(handleException(e));
		}

		return status;
	}
	
	/**
	 * Looks up and sets time codes on time sheet entries, caching the codes of each project area
	 * so the server is asked once per area.
	 */
	public static class TimeCodeMigrationHelper {

		private final IWorkItemServer fWorkItemServer;

		/**
		 * Key is the project area item id; the value maps a time code label to its time code.
		 */
		private final Map<UUID, Map<String, IWorkItemCommon.ITimeCode>> fTimeCodes;

		public TimeCodeMigrationHelper(IWorkItemServer workItemServer) {
			fWorkItemServer = workItemServer;
			fTimeCodes = new HashMap<UUID, Map<String, IWorkItemCommon.ITimeCode>>();
		}

		public void updateTimeSheetEntry(ITimeSheetEntry entry) throws TeamRepositoryException {
			IWorkItemCommon.ITimeCode timeCode = getTimeCodeId(entry);
			// Id and label both come from the resolved code, so an entry whose label was not found
			// is relabelled with the fallback code.
			entry.setTimeCodeId(timeCode.getTimeCodeId());
			entry.setTimeCode(timeCode.getTimeCodeLabel());
		}

		public IWorkItemCommon.ITimeCode getTimeCodeId(ITimeSheetEntry entry) throws TeamRepositoryException {
			IProjectAreaHandle pa = entry.getProjectArea();
			Map<String, IWorkItemCommon.ITimeCode> map = fTimeCodes.get(pa.getItemId());
			if (map == null) {
				List<IWorkItemCommon.ITimeCode> timeCodes = fWorkItemServer.getTimeCodes(pa);
				// LinkedHashMap keeps the server's order, so "first available" means the first
				// code getTimeCodes returned. The capacity of twice the count avoids rehashing.
				map = new LinkedHashMap<String, IWorkItemCommon.ITimeCode>(timeCodes.size() * 2);
				for (IWorkItemCommon.ITimeCode timeCode : timeCodes) {
					map.put(timeCode.getTimeCodeLabel(), timeCode);
				}
				fTimeCodes.put(pa.getItemId(), map);
			}
			// Matching is by exact label. Returns null only when the project area has no time
			// codes, or when a code in the map is stored under a label equal to the entry's and is
			// itself null.
			IWorkItemCommon.ITimeCode timeCode = map.get(entry.getTimeCode());
			if (timeCode == null && !map.values().isEmpty()) {
				// fallback to first available
				return map.values().iterator().next();
			}
			return timeCode;
		}
	}

	private IStatus updateTimesheetEntriesTimeCodes() throws TeamRepositoryException {

		String versionOfExportedData = getVersionOfExportedData();
		// Runs only when the export version parses to a number below 16, for example "12". A null
		// or dotted version converts to Integer.MAX_VALUE and skips the step.
		if (convert(versionOfExportedData) >= convert(RTC_3_0_1_RC1)) {
			return Status.OK_STATUS;
		}

		IWorkItemServer workItemSever = getWorkItemServer();

		MultiStatus multiStatus = new MultiStatus(PLUGIN_ID, IStatus.OK,
				Messages.getServerString("WorkItemMigrationHandler.TIME_SHEET_ADDING_TIME_CODE_ID"), null); //$NON-NLS-1$

		TimeCodeMigrationHelper timeCodeMigrationHelper = new TimeCodeMigrationHelper(workItemSever);

		BaseTimeSheetEntryQueryModel.TimeSheetEntryQueryModel queryModel = BaseTimeSheetEntryQueryModel.TimeSheetEntryQueryModel.ROOT;
		IItemQuery itemQuery = (IItemQuery) IItemQuery.FACTORY.newInstance(queryModel);

		IQueryService queryService = getQueryService();
		// Results come in pages of 512. The first page gives the total result size, and later
		// pages are fetched by token and start position until hasNext is false.
		IItemQueryPage page = queryService.queryItems(itemQuery, IQueryService.EMPTY_PARAMETERS,
				512);
		int resultSize = page.getResultSize();
		if (resultSize > 0) {
			processTimeSheetEntryItems(page, timeCodeMigrationHelper, multiStatus);
			while (page.hasNext()) {
				page = (IItemQueryPage) queryService.fetchPage(page.getToken(), page.getNextStartPosition(),
						512);
				processTimeSheetEntryItems(page, timeCodeMigrationHelper, multiStatus);
			}
		}
		// Logs the total number of entries matched, taken from the first page, not a count of
		// successful saves.
		logInfo(NLS.bind(
				Messages.getServerString("WorkItemMigrationHandler.TIME_SHEET_INFO"), resultSize));  //$NON-NLS-1$
		return multiStatus;
	}

	private void processTimeSheetEntryItems(IItemQueryPage page, TimeCodeMigrationHelper timeCodeMigrationHelper,
			MultiStatus status) throws TeamRepositoryException {
		IRepositoryItemService itemService = getRepositoryItemService();
		List handles = page.getItemHandles();
		// Fetches the complete items for the whole page in one iterator before each is updated.
		IItemServiceIterator itemIterator = ItemServiceIteratorFactory.INSTANCE.createFetchItemsIterator(itemService,
				(IItemHandle[]) handles.toArray(new IItemHandle[handles.size()]), IRepositoryItemService.COMPLETE);
		while (itemIterator.hasNext()) {
			// The working copy is changed and saved; a failure in the update or the save
			// propagates and stops the whole step.
			ITimeSheetEntry workingCopy = (ITimeSheetEntry) itemIterator.next().getWorkingCopy();
			timeCodeMigrationHelper.updateTimeSheetEntry(workingCopy);
			itemService.saveItem(workingCopy);
		}
	}

	private IStatus synchronizeProjectAreas() {

		MultiStatus status = new MultiStatus(PLUGIN_ID, IStatus.OK,
				Messages.getServerString("WorkItemMigrationHandler.TITLE_SYNCHRONIZATION"), null); //$NON-NLS-1$

		IAuditableServer auditableServer = getAuditableServer();
		// Loads every project area, resolves them fully, and synchronizes only those that are
		// initialized.
		QueryIterator<IProjectAreaHandle> projectAreaIterator = WorkItemQueries.all(auditableServer,
				IProjectArea.ITEM_TYPE);

		IWorkItemRepositoryService workItemRepositoryService = getWorkItemRepositoryService();
		WorkItemServer workItemServer = (WorkItemServer) WorkItemServerLibraries.getLibrary(this,
				IWorkItemServer.class);

		try {
			ItemProfile<IProjectArea> fullProfile = ItemProfile.createFullProfile(IProjectArea.ITEM_TYPE);
			List<IProjectAreaHandle> projectAreaHandles = projectAreaIterator.toList(null);

			List<IProjectArea> projectAreas = auditableServer.resolveAuditables(projectAreaHandles, fullProfile, null);
			for (IProjectArea projectArea : projectAreas) {
				if (projectArea.isInitialized()) {
					// synchronize catches its own errors, so one failing project area does not
					// stop the others.
					IStatus syncStatus = synchronize(projectArea, workItemRepositoryService, workItemServer);
					status.add(syncStatus);
				}
			}

			return status;
		} catch (TeamRepositoryException e) {
			// Reached when the query or resolve fails; the areas already synchronized stay
			// synchronized.
			status.add(handleException(e));
		}
		return status;
	}

	private IStatus updateWorkItemTypes() {
		MultiStatus status = new MultiStatus(
			PLUGIN_ID,
			IStatus.OK,
			Messages.getServerString("WorkItemMigrationHandler.TITLE_SYNCHRONIZATION"),
			null
		);
		String versionStr = getVersionOfExportedData();

		// Runs only for exports older than version "20", compared segment by segment.
		if (less(versionStr, String.valueOf(RTC_5_0_2))) {
			IAuditableServer auditableServer = getAuditableServer();
			QueryIterator<IProjectAreaHandle> projectAreaIterator = WorkItemQueries.all(
				auditableServer,
				IProjectArea.ITEM_TYPE
			);
			WorkItemServer workItemServer = (WorkItemServer) WorkItemServerLibraries.getLibrary(
				this,
				IWorkItemServer.class
			);

			try {
				ItemProfile<IProjectArea> fullProfile = ItemProfile.createFullProfile(
					IProjectArea.ITEM_TYPE
				);
				List<IProjectAreaHandle> projectAreaHandles = projectAreaIterator.toList(
					null
				);
				List<IProjectArea> projectAreas = auditableServer.resolveAuditables(
					projectAreaHandles,
					fullProfile,
					null
				);

				// Uses the same loading as synchronizeProjectAreas, but updates types instead of
				// synchronizing the configuration.
				for (IProjectArea projectArea : projectAreas) {
					if (projectArea.isInitialized()) {
						IStatus syncStatus = updateTypes(projectArea, workItemServer);
						status.add(syncStatus);
					}
				}

				return status;
			} catch (TeamRepositoryException e) {
				status.add(handleException(e));
			}
		}

		return status;
	}

	private IStatus synchronize(IProjectAreaHandle projectArea,
			IWorkItemRepositoryService workItemRepositoryService, WorkItemServer workItemServer) {
		try {
			// Caches are flushed after synchronizing, so data loaded into them later reflects the
			// synchronized configuration.
			workItemRepositoryService.synchronizeConfiguration(projectArea);
			workItemServer.flushCaches(projectArea);
			return Status.OK_STATUS;
		} catch (Exception e) {
			return handleException(e);
		}
	}

	private IStatus updateTypes(IProjectAreaHandle projectArea, WorkItemServer workItemServer) {
		try {
			// Listeners are notified only after the types are updated, so they see the new types.
			workItemServer.updateWorkItemTypes(projectArea, null);
			workItemServer.notifyProjectConfigurationChanged(projectArea);
			return Status.OK_STATUS;
		} catch (Exception e) {
			return handleException(e);
		}
	}

	/**
	 * Any exception while building the index is turned into an error status, so postImport still
	 * returns its other results.
	 */
	private IStatus indexWorkItems() {
		try {
			if (CREATE_INDEX) {
				return getWorkItemIndexingService().createGlobalIndex();
			}
			return Status.OK_STATUS;
		} catch (Exception x) {
			return handleException(x);
		}
	}

	/**
	 * Uses the exception's own message as the status text.
	 */
	private IStatus handleException(Exception x) {
		return handleException(x, x.getMessage());
	}

	/**
	 * Writes an ERROR status to the plugin log, not the migration log, and also returns it so
	 * callers can add it to a MultiStatus.
	 */
	private IStatus handleException(Exception x, String message) {
		IStatus status = new Status(IStatus.ERROR, PLUGIN_ID, message, x);
		WorkItemServicePlugin.getDefault().log(status);
		return status;
	}

	/**
	 * A null exception gives an error status that carries only the message.
	 */
	private void logError(String message) {
		handleException(null, message);
	}

	/**
	 * Has effect only if called before postImport, which reads the flag.
	 */
	public void setCreateIndex(boolean createIndex) {
		CREATE_INDEX = createIndex;
	}

	private boolean isMigratingFrom(String version) {
		return isMigratingFrom(version, getVersionOfExportedData(), getCurrentVersion());
	}

	/**
	 * True when exportedVersion <= version < currentVersion. Example: exported "9", version "10",
	 * current "19" gives true; exported "11" gives false. A null exported version gives false
	 * without any comparison.
	 */
	public static boolean isMigratingFrom(String version, String exportedVersion, String currentVersion) {
		if (exportedVersion != null && lessEqual(exportedVersion, version) && less(version, currentVersion)) {
			return true;
		}
		return false;
	}

	private static boolean less(String left, String right) {
		return less(left, right, false);
	}

	private static boolean lessEqual(String left, String right) {
		return less(left, right, true);
	}

	/**
	 * Compares dot-separated segments as integers and treats missing segments as 0. "10" is
	 * greater than "9" numerically, and "2" equals "2.0". orEqual decides the result when every
	 * segment matches. A segment that is not a number makes Integer.valueOf throw
	 * NumberFormatException.
	 */
	private static boolean less(String left, String right, boolean orEqual) {
		String[] leftSegments = left.split("\\."); //$NON-NLS-1$
		String[] rightSegments = right.split("\\."); //$NON-NLS-1$

		int n = Math.max(leftSegments.length, rightSegments.length);
		for (int i = 0; i < n; i++) {
			int l = i < leftSegments.length ? Integer.valueOf(leftSegments[i]) : 0;
			int r = i < rightSegments.length ? Integer.valueOf(rightSegments[i]) : 0;
			if (l > r) {
				return false;
			} else if (l < r) {
				return true;
			}
		}
		return orEqual;
	}

	/**
	 * Returns an empty map, never null, when no file is configured or loading fails; the failure
	 * is logged with the URL that was tried.
	 */
	Map<String, Map<String, String>> readMap(String option, String defaultFile) {
		String mapURL = null;
		try {
			mapURL = getFileURL(option, defaultFile);
			if (mapURL != null && !mapURL.equals("")) { //$NON-NLS-1$
				return XMLMapReader.read(mapURL);
			}
		} catch (CoreException x) {
			WorkItemServicePlugin.getDefault().log(
					NLS.bind(Messages.getServerString("WorkItemMigrationHandler.ERROR_LOADING_FILE"), mapURL), x); //$NON-NLS-1$
		}
		return Collections.emptyMap();
	}

	/**
	 * Returns an empty list, never null, when no file is configured or loading fails.
	 */
	List<PatternCustomizer> readRewritingOptions(String option, String defaultFile) {
		String mapURL = null;
		try {
			mapURL = getFileURL(option, defaultFile);
			if (mapURL != null && !mapURL.equals("")) { //$NON-NLS-1$
				return XMLMigrationOptionsReader.read(mapURL);
			}
		} catch (CoreException x) {
			WorkItemServicePlugin.getDefault().log(
					NLS.bind(Messages.getServerString("WorkItemMigrationHandler.ERROR_LOADING_FILE"), mapURL), x); //$NON-NLS-1$
		}
		return Collections.emptyList();
	}

	/**
	 * Looks in order at the configuration property, then the debug option named by the plugin id
	 * plus the option string, then the bundled default file, which is used only when defaultFile
	 * is not null.
	 */
	private String getFileURL(String fileOption, String defaultFile) throws CoreException {
		String mapURL = (String) getConfigurationProperty(fileOption);

		if (mapURL == null || mapURL.length() == 0) {
			mapURL = Utils.getDebugOption(PLUGIN_ID + fileOption);
		}

		if (defaultFile != null) {
			if (mapURL == null || mapURL.length() == 0) {
				mapURL = getFileURL(DB_MIGRATION_FOLDER + defaultFile);
			}
		}
		return mapURL;

	}
	
	/**
	 * Looks the path up inside this plugin and returns null when the file is not found.
	 */
	private static String getFileURL(String path) throws CoreException {
		URL installURL = FileLocator.find(PLUGIN_ID, new Path(path));
		if (installURL == null) {
			return null;
		}

		return installURL.toString();
	}
	
	/**
	 * Per-thread flag that defaults to FALSE, so isMigrating never finds it null.
	 */
	private static ThreadLocal<Boolean> fgIsMigrating = new ThreadLocal<Boolean>() {
		@Override
		protected Boolean initialValue() {
			return Boolean.FALSE;
		}
	};
	
	/**
	 * Parses a plain integer version. Anything else, including null or a dotted value such as
	 * "3.0", becomes Integer.MAX_VALUE and so counts as newer than every constant.
	 */
	private static int convert(String version) {
		try {
			return Integer.valueOf(version);
		} catch (NumberFormatException e) {
			return Integer.MAX_VALUE;
		}
	}
	
	public static boolean isMigrating() {
		return fgIsMigrating.get().booleanValue();
	}
	
	/**
	 * Info and debug messages go to the migration log, while errors go to the plugin log through
	 * handleException.
	 */
	private void logInfo(String message) {
		getLog().info(message);
	}

	private void logDebug(String message) {
		getLog().debug(message);
	}
	
	/**
	 * Skipped entirely unless approval dates are supported, and otherwise runs only for exports
	 * older than version "17".
	 */
	private IStatus migrateApprovalWIs() throws TeamRepositoryException {
		if (! ApprovalDateRegistry.getInstance().isApprovalDateSupported()) {
			return Status.OK_STATUS;
		}
		MultiStatus status = new MultiStatus(PLUGIN_ID, IStatus.OK, "Migrate approval date for workitems", null);
		
		String versionStr = getVersionOfExportedData();
		logDebug("Start approval date migration for workitem data model version: " + versionStr);
		if (less(versionStr, "17")) { //$NON-NLS-1$
			runMigrateApprovalWIs(status);
		}

		return status;
	}

	/**
	 * Starts from OK_STATUS, so exports at version "20" or later report success without doing any
	 * work.
	 */
	private IStatus migrateWorkItemsWithEmptyRank() throws TeamRepositoryException {
		IStatus status = Status.OK_STATUS;

		String versionStr = getVersionOfExportedData();

		if (less(versionStr, String.valueOf(RTC_5_0_2))) {
			logDebug("Start empty ranked work items migration for the model version: " + versionStr);
			status = new EmptyRankWorkItemsMigrationHandler(getLog(), getWorkItemServer(), getAuditableServer(),
					getRepositoryItemService()).migrate();
		} else {
			logDebug("This version: " + versionStr + " does not have work items with empty rank. So no migration required.");
		}
		return status;
	}

	/**
	 * Selects work items in non-archived project areas that have at least one approval not in the
	 * pending state. When the registry names work item types, only those types are included.
	 */
	private void runMigrateApprovalWIs(MultiStatus status) throws TeamRepositoryException {
		BaseWorkItemQueryModel.WorkItemQueryModel workItemModel = BaseWorkItemQueryModel.WorkItemQueryModel.ROOT;
		IItemQuery workItemQuery = (IItemQuery) IItemQuery.FACTORY.newInstance(workItemModel);
		IPredicate WIPredicate = workItemModel.internalApprovals().stateIdentifier()._notEq(WorkItemApprovals.PENDING_STATE.getIdentifier());
		IPredicate predicate = workItemModel.projectArea().archived()._isFalse()._and(WIPredicate);
		Set<String> workitemTypes = ApprovalDateRegistry.getInstance().getWorkItemTypes();
		if (!workitemTypes.isEmpty()) {
			for (String wiType : workitemTypes) {
				logDebug("Registered workitem type - \"" + wiType + "\"");
			}
			predicate = predicate._and(workItemModel.workItemType()._in(workitemTypes.toArray(new String[workitemTypes.size()])));
		}
		workItemQuery.filter(predicate);
		// distinct keeps a work item from showing up once for each matching approval.
		workItemQuery.distinct();
		QueryIterator<IItemHandle> workItemIterator = getAuditableServer()
				.getItemQueryIterator(workItemQuery, IQueryService.EMPTY_PARAMETERS, null, null);
		
		migrateApprovalStateDate(workItemIterator, status);
	}
	
	private void migrateApprovalStateDate(QueryIterator<IItemHandle> workItemIterator, MultiStatus status)
			throws TeamRepositoryException {
		IRepositoryItemService itemSvc = getRepositoryItemService();
		int count = 0;
		try {
			while (workItemIterator.hasNext(null)) {
				IItemHandle wiHandle = workItemIterator.next(null);
				// A failure on one work item is logged and recorded, and the loop continues. Each
				// success adds an OK child status.
				try {
					IWorkItem wi = (IWorkItem) itemSvc.fetchItem(wiHandle, IRepositoryItemService.COMPLETE);
					this.migrateWorkItemApprovalDate(wi, itemSvc);
					count++;
					status.add(Status.OK_STATUS);
				} catch (TeamRepositoryException exp) {
					logError("Error migrating approval date for workitem: " + wiHandle.getItemId().toString());
					status.add(handleException(exp));
				}
			}
		} finally {
			workItemIterator.close();
		}
		logDebug(String.valueOf(count) + " workitem approval(s) migrated.");
	}

	/**
	 * Fills in missing state dates on approvals that are no longer pending, by searching the work
	 * item history for when each one changed state.
	 */
	public void migrateWorkItemApprovalDate(IWorkItem wi, IRepositoryItemService itemSvc) throws TeamRepositoryException {
		IWorkItem wc = (IWorkItem) wi.getWorkingCopy();
		logDebug("Start migrating workitem approvals: " + wc.getId());
		IApprovals wcApprovals = wc.getApprovals();

		// Keyed by approval internal id. The values are the working copy's approvals, so dates set
		// during the history walk land on the working copy that gets saved.
		Map<UUID, Approval> apprs2Migrate = new Hashtable<>();
		List<IApproval> wcApprs = wcApprovals.getContents();

		for(IApproval wcAppr : wcApprs) {
			Approval wcAppImpl = (Approval) wcAppr;
			if (!WorkItemApprovals.PENDING_STATE.getIdentifier().equals(wcAppr.getStateIdentifier())
					&& wcAppImpl.getStateDate() == null) {
				apprs2Migrate.put(wcAppImpl.getInternalId(), wcAppImpl);
			}
		}

		boolean need2Save = !apprs2Migrate.isEmpty();
		logDebug("Found " + apprs2Migrate.size() + " approvals to be migrated.");

		// The walk starts from the stored state wi, not the working copy, because only stored
		// states have predecessor states to fetch.
		visit(wcApprovals, apprs2Migrate, wi, itemSvc);
		
		// Saves only if at least one approval needed a date, so untouched work items get no new
		// state.
		if (need2Save) {
			logDebug("Save workitem approvals: " + wc.getId());
			itemSvc.saveItem(wc);
		}
	}
	
	/**
	 * Walks history from newest to oldest. An approval gets the modified time of the first state
	 * whose predecessor shows it in a different state or does not have it. Example: states S1
	 * pending at t1, S2 approved at t2, S3 approved at t3. At S3 the predecessor S2 matches, so
	 * nothing is set; at S2 the predecessor S1 differs, so the date becomes t2. Recursion depth
	 * grows with the number of history states visited.
	 */
	private void visit(IApprovals approvals,
			Map<UUID, Approval> remainingApprovals2Migrate, IWorkItem state,
			IRepositoryItemService itemSvc) throws TeamRepositoryException {

		// Stops as soon as every approval has a date, so the older history is not fetched.
		if (remainingApprovals2Migrate.isEmpty()) {
			return;
		}
		
		Timestamp stateChangedTS = ((Item) state).getModified();

		// The oldest state has no predecessor, so any approvals still left took their state when
		// this first state was created.
		if (state.getPredecessorState() == null) {
			Iterator<Map.Entry<UUID, Approval>> it = remainingApprovals2Migrate.entrySet().iterator();
			while(it.hasNext()) {
				Map.Entry<UUID, Approval> entry = it.next();
				Approval approval = entry.getValue();
				setStateDate(approval, stateChangedTS, it);
			}

			return;
		}

		// Each step fetches one older state from the repository.
		IWorkItem predecessor = (IWorkItem) itemSvc
				.fetchState(state.getPredecessorState(), IRepositoryItemService.COMPLETE);

		IApprovals predecessorApprovals = predecessor.getApprovals();
		Iterator<Map.Entry<UUID, Approval>> it = remainingApprovals2Migrate.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<UUID, Approval> entry = it.next();
			UUID uuid2Find = entry.getKey();
			Approval approval = entry.getValue();
			boolean fndPredecessorApproval = false;
			for (IApproval predecessorApproval : predecessorApprovals.getContents()) {
				if (!isMatch(uuid2Find, (Helper) predecessorApproval)) {
					continue;
				}

				fndPredecessorApproval = true;
				if (!predecessorApproval.getStateIdentifier().equals(approval.getStateIdentifier())) {
					setStateDate(approval, stateChangedTS, it);
				}
				break;
			}

			if (!fndPredecessorApproval) {
				setStateDate(approval, stateChangedTS, it);
			}
		}

		visit(approvals, remainingApprovals2Migrate, predecessor, itemSvc);

	}
	
	/**
	 * Removes the current entry through the caller's iterator, so the caller's loop can go on
	 * without a ConcurrentModificationException.
	 */
	private void setStateDate(Approval approval, Timestamp value, Iterator<Map.Entry<UUID, Approval>> remainingApprovalsIterator) {

		approval.setStateDate(value);
		remainingApprovalsIterator.remove();

		// Set Approval Descriptor's Cumulative State Date
		ApprovalDescriptor parentDescriptor = (ApprovalDescriptor) approval.getDescriptor();
		// The descriptor's cumulative date is set only if its cumulative state is not pending and
		// it has no date yet. Because the walk runs newest first, it takes the time of the most
		// recent state in which one of its approvals changed.
		if (parentDescriptor != null) {			
			if (!WorkItemApprovals.PENDING_STATE.getIdentifier().equals(parentDescriptor.getCumulativeStateIdentifier())
							&& parentDescriptor.getCumulativeStateDate() == null) {
				parentDescriptor.setCumulativeStateDate(value);
			}
		}
	}
		
	/**
	 * Approvals are matched across states by internal id, not by object identity.
	 */
	private static boolean isMatch(UUID uuid2Find, Helper predecessor) {
		return uuid2Find.equals(predecessor.getInternalId());
	}
	
	/**
	 * Each getter asks the handler for the service again on every call; nothing is cached in
	 * fields.
	 */
	private IQueryService getQueryService() {
		return (IQueryService) getService(IQueryService.class);
	}
	
	private IWorkItemServer getWorkItemServer() {
		return (IWorkItemServer) getService(IWorkItemServer.class);
	}
	
	private IAuditableServer getAuditableServer() {
		return (IAuditableServer) getService(IAuditableServer.class);
	}

	private ILinkService getLinkService() {
		return (ILinkService) getService(ILinkService.class);
	}

	private IWorkItemRepositoryService getWorkItemRepositoryService() {
		return (IWorkItemRepositoryService) getService(IWorkItemRepositoryService.class);
	}

	private IRepositoryItemService getRepositoryItemService() {
		return (IRepositoryItemService) getService(IRepositoryItemService.class);
	}
	
	private IWorkItemIndexingService getWorkItemIndexingService() {
		return (IWorkItemIndexingService) getService(IWorkItemIndexingService.class);
	}
}
