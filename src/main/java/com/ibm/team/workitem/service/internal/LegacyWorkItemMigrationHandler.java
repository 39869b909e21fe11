/*
 * Adjusts work item, category, iteration, attachment and attribute data while an export from an
 * older repository version is imported. Each step is guarded by isMigratingFrom, which is true
 * when the exported version is at or below the step's version and the step's version is below the
 * current one, so older exports pass through every later step in turn. Static maps are read from
 * XML when the class loads, and instance configuration maps are read when the handler is
 * constructed. The import first asks shouldImportItem to filter items, then initializeMapping and
 * handleUnknownFeatures remap old features. Next preSave rewrites or defers each item,
 * preDeferredSave retries the deferred ones, and postImport cleans up links and can build the
 * search index.
 */
package com.ibm.team.workitem.service.internal;

import com.ibm.team.foundation.common.text.XMLString;
import com.ibm.team.links.common.IItemReference;
import com.ibm.team.links.common.ILinkCollection;
import com.ibm.team.links.common.factory.IReferenceFactory;
import com.ibm.team.links.common.service.ILinkService;
import com.ibm.team.links.service.ILinkServiceLibrary;
import com.ibm.team.process.common.IIteration;
import com.ibm.team.process.common.IIterationHandle;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.process.common.ProcessCommon;
import com.ibm.team.process.internal.common.query.BaseProjectAreaQueryModel;
import com.ibm.team.repository.common.FileLocator;
import com.ibm.team.repository.common.IAuditableHandle;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.model.Item;
import com.ibm.team.repository.common.query.IItemQuery;
import com.ibm.team.repository.migration.AbstractMigrationHandler;
import com.ibm.team.repository.migration.blackboard.IMigrationDataStore;
import com.ibm.team.repository.migration.blackboard.IUnknownProperties;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.workitem.common.IAuditableCommon;
import com.ibm.team.workitem.common.QueryIterator;
import com.ibm.team.workitem.common.internal.model.Attachment;
import com.ibm.team.workitem.common.internal.model.Category;
import com.ibm.team.workitem.common.internal.model.Comment;
import com.ibm.team.workitem.common.internal.model.DefaultModel;
import com.ibm.team.workitem.common.internal.model.WorkItem;
import com.ibm.team.workitem.common.internal.model.query.BaseAttachmentQueryModel;
import com.ibm.team.workitem.common.internal.util.Utils;
import com.ibm.team.workitem.common.model.CategoryId;
import com.ibm.team.workitem.common.model.IAttachment;
import com.ibm.team.workitem.common.model.IAttachmentHandle;
import com.ibm.team.workitem.common.model.IAttribute;
import com.ibm.team.workitem.common.model.IAttributeHandle;
import com.ibm.team.workitem.common.model.ICategory;
import com.ibm.team.workitem.common.model.ICategoryHandle;
import com.ibm.team.workitem.common.model.IComment;
import com.ibm.team.workitem.common.model.IWorkItem;
import com.ibm.team.workitem.common.workflow.IWorkflowInfo;
import com.ibm.team.workitem.service.IAuditableServer;
import com.ibm.team.workitem.service.IWorkItemServer;
import com.ibm.team.workitem.service.internal.lucene.IWorkItemIndexingService;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Pattern;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.util.FeatureMap;
import org.eclipse.emf.ecore.xml.type.AnyType;

/**
 * A migration handler for the work item service.
 * 
 * When migrating from 0.2:
 * 
 * - The iterations that are the target of the work item are mapped from old
 * interval items to new iterations.
 * 
 * - Truncates descriptions and internal comments that are too long. 
 * 
 * When migrating from 0.4:
 * 
 * - Drops work items and attachments that are listed in the drop map.
 * 
 */
public class LegacyWorkItemMigrationHandler extends AbstractMigrationHandler {

	/**
	 * Prefix for every debug option key and the bundle searched by FileLocator for the default map
	 * files.
	 */
	private static final String PLUGIN_ID = "com.ibm.team.workitem.service"; //$NON-NLS-1$

	private static final String DB_MIGRATION_FOLDER = "/resources/dbmigration/"; //$NON-NLS-1$

	private static final String CREATE_INDEX_OPTION = "/behavior/postImport/createIndex"; //$NON-NLS-1$
	/**
	 * True unless the debug option is exactly the lowercase string "false", so a missing or empty
	 * option enables index creation; setCreateIndex can override it per instance.
	 */
	private boolean CREATE_INDEX = !Boolean.FALSE.toString().equals(Utils.getDebugOption(PLUGIN_ID + CREATE_INDEX_OPTION));
	
	private static final String REFRESH_HTML_OPTION = "/behavior/import/refreshHTML"; //$NON-NLS-1$
	/**
	 * Same rule as CREATE_INDEX: only the exact value "false" turns it off.
	 */
	private static final boolean REFRESH_HTML = !Boolean.FALSE.toString().equals(Utils.getDebugOption(PLUGIN_ID + REFRESH_HTML_OPTION));
	
	private static final String INTERVAL_ITERATION_MAP_OPTION = "/behavior/import/intervalIterationMap"; //$NON-NLS-1$
	private static final String INTERVAL_MAP_ID = "intervalMap"; //$NON-NLS-1$
	/**
	 * Maps old interval UUID strings to new iteration UUID strings. An empty value means the work
	 * item target is cleared.
	 */
	private static Map fgIntervalMap;
	static {
		try {
			// A null or empty option makes the reload fall back to the bundled
			// interval-iteration-map.xml.
			reloadIntervalIterationMap(Utils.getDebugOption(PLUGIN_ID + INTERVAL_ITERATION_MAP_OPTION));
		} catch (CoreException x) {
			// The reload sets the map to an empty map before reading, so a read failure leaves an
			// empty map rather than null.
			WorkItemServicePlugin.getDefault().log("Exception while reading iteration migration mapping", x);
		}
	}
	
	/**
	 * Length limit, in characters of XML text, above which descriptions and internal comments are
	 * truncated.
	 */
	private static final int LARGE_STRING_SIZE = 32000;
	
	private static final String CATEGORIES_MAP_OPTION = "/behavior/import/categoriesMap"; //$NON-NLS-1$
	private static final String CATEGORY_MIGRATION_MAP_ID = "categoryMigrationMap"; //$NON-NLS-1$
	private static final String PROJECT_AREA_KEY = "projectArea"; //$NON-NLS-1$
	/**
	 * Configuration read from categories-map.xml; only the projectArea key is consumed, by
	 * getProjectArea.
	 */
	private static Map fgCategoryMigrationMap;
	static {
		try {
			reloadCategoriesMap(Utils.getDebugOption(PLUGIN_ID + CATEGORIES_MAP_OPTION));
		} catch (CoreException x) {
			WorkItemServicePlugin.getDefault().log("Exception while reading category migration mapping", x);
		}
	}
	
	private static final String DROP_WORK_ITEM_MAP_OPTION = "/behavior/import/dropWorkItemMap"; //$NON-NLS-1$
	private static final String DROP_WORK_ITEM_MAP_ID = "dropWorkItemMap"; //$NON-NLS-1$
	private static final String DROP_ATTACHMENT_MAP_ID = "dropAttachmentMap"; //$NON-NLS-1$
	/**
	 * Keys are work item UUID strings to skip on import; values are not read here.
	 */
	private static Map fgDropWorkItemMap;
	/**
	 * Keys are attachment UUID strings to skip on import.
	 */
	private static Map fgDropAttachmentMap;
	static {
		try {
			// The debug option overrides the bundled drop-work-item-map.xml when it is non-empty.
			String mapURL = getFileURL(DROP_WORK_ITEM_MAP_OPTION, "drop-work-item-map.xml");
			// The value "none" becomes an empty URL, which makes reloadDropWorkItemMap leave both
			// drop maps empty so nothing is dropped.
			if ("none".equals(mapURL)) {
				mapURL = "";
			}
			reloadDropWorkItemMap(mapURL);
		} catch (CoreException x) {
			WorkItemServicePlugin.getDefault().log("Exception while reading drop work item mapping", x);
		}
	}
	
	private static final String CONFIGURATION_OPTION_07_08 = "/behavior/import/configuration07_08"; //$NON-NLS-1$

	public void handleUnknownFeatures(Object object, Map unhandledAttributes, Map unhandledReferences) {

		// Only 0.4-era exports carry the old "product" reference. unhandledReferences maps each
		// EReference to a list of AnyType values.
		if (isMigratingFrom("0.4") && object instanceof IWorkItem && unhandledReferences != null) {
			IWorkItem workItem = (IWorkItem)object;
			for (Iterator iter = unhandledReferences.entrySet().iterator(); iter.hasNext();) {
				Map.Entry entry = (Map.Entry) iter.next();
				// convert category reference
				if ("product".equals(((EReference) entry.getKey()).getName()) && ((List) entry.getValue()).size() > 0) {
					// Only the first value of the reference is examined. Its attributes are
					// scanned for the one named like the item ID property.
					FeatureMap anyAttribute = ((AnyType) ((List) entry.getValue()).get(0)).getAnyAttribute();
					for (Iterator iter2 = anyAttribute.iterator(); iter2.hasNext();) {
						FeatureMap.Entry featureEntry = (FeatureMap.Entry) iter2.next();
						if (IItem.ITEM_ID_PROPERTY.equals(featureEntry.getEStructuralFeature().getName())) {
							// The referenced product's item ID is reused as the category UUID;
							// this pairs with the Product-to-category type mapping in
							// initializeMapping.
							UUID uuid = UUID.valueOf((String)featureEntry.getValue());
							ICategoryHandle category = (ICategoryHandle)ICategory.ITEM_TYPE.createItemHandle(uuid, null);
							workItem.setCategory(category);
						}
					}
				}
			}
		}
	}

	public void initializeMapping() {

		// work item  - category
		if (isMigratingFrom("0.4")) {
			// Old Product items are imported as categories, keeping their item IDs so the handles
			// built in handleUnknownFeatures resolve.
			addTypeMapping("Product", ICategory.ITEM_TYPE.getName());
			// The old work item "categories" property is loaded into the tags property; updateTags
			// later normalizes that text for 0.7 exports.
			addPropertyMapping(IWorkItem.ITEM_TYPE.getName(), "categories", IWorkItem.TAGS_PROPERTY);
		}
	}

	public boolean shouldImportItem(String itemType, String itemId) throws TeamRepositoryException {

		// Each branch tests both the version range and the item type. The first match decides, and
		// anything unmatched is imported.
		if (isMigratingFrom("0.2") && IIteration.ITEM_TYPE.getName().equals(itemType)) {
			return shouldImportInterval(itemId);
		}
		
		if (isMigratingFrom("0.4")) {
			if (IWorkItem.ITEM_TYPE.getName().equals(itemType)) {
				return shouldImportWorkItem(itemId);
			}
			if (IAttachment.ITEM_TYPE.getName().equals(itemType)) {
				return shouldImportAttachment(itemId);
			}
		}
		
		if (isMigratingFrom("0.7")) {
			if (IAttribute.ITEM_TYPE.getName().equals(itemType)) {
				return shouldImportAttribute(itemId);
			}
			if (ICategory.ITEM_TYPE.getName().equals(itemType)) {
				return shouldImportCategory(itemId);
			}
		}

		return true;
	}

	/* (non-Javadoc)
	 * @see com.ibm.team.repository.migration.AbstractMigrationHandler#preSave(com.ibm.team.repository.common.IItem, boolean, com.ibm.team.repository.migration.blackboard.IUnknownProperties)
	 */
	@Override
	public IItem preSave(IItem item, boolean isCurrent, IUnknownProperties unknownProperties) throws TeamRepositoryException {
		
		// Steps run in ascending version order, so an item from an old export receives every later
		// adjustment in turn.
		if (isMigratingFrom("0.2")) {
			if (item instanceof IWorkItem) {
				IWorkItem workItem = (IWorkItem)item;
				// Target remapping happens before truncation; both work on the same in-memory work
				// item that is returned for saving.
				refreshHTML(workItem);
				updateTargetInterval(workItem);
				truncateLargeStrings(workItem);
			} else if (item instanceof IIteration) {
				IIteration interval = (IIteration)item;
				initializeIterationId(interval);
			}
		}
		
		if (isMigratingFrom("0.3")) {
			if (item instanceof IWorkItem) {
				IWorkItem workItem = (IWorkItem)item;
				updateCategory(workItem);
				updateEnumerations(workItem);
			} else if (item instanceof ICategory) {
				ICategory category = (ICategory)item;
				initializeCategoryId(category);
			}
		}
		
		if (isMigratingFrom("0.4") && item instanceof IWorkItem) {
			IWorkItem workItem = (IWorkItem)item;
			updateWorkItemReferences(workItem);
		}
		
		if (isMigratingFrom("0.5")) {
			if (item instanceof IWorkItem) {
			}
		}
		
		if (isMigratingFrom("0.7")) {
			if (item instanceof ICategory) {
				ICategory category = (ICategory)item;
				// Category IDs still hold the project area ID as a path segment; resolving it may
				// need project areas that have not been imported yet.
				boolean successful = migrateProjectAreaId(category);
				if (!successful) {
					IMigrationDataStore dataStore = getMigrationDataStore();
					// Returning null postpones the save; the data store keeps the item with its
					// isCurrent flag and unknown properties for preDeferredSave.
					dataStore.storeDeferredItem(item, isCurrent, unknownProperties);
					return null;
				}
			}
			
			if (item instanceof IIteration) {
				IIteration iteration = (IIteration)item;
				// The iteration overload always returns true, so iterations are never deferred
				// here.
				boolean successful = migrateProjectAreaId(iteration);
				if (!successful) {
					IMigrationDataStore dataStore = getMigrationDataStore();
					dataStore.storeDeferredItem(item, isCurrent, unknownProperties);
					return null;
				}
			}
	
			if (item instanceof IAttachment) {
				IAttachment attachment = (IAttachment)item;
				setCreationAttributes(attachment);
			}
	
			if (item instanceof IWorkItem) {
				IWorkItem workItem = (IWorkItem)item;
				setResolver(workItem);
				updateTags(workItem);
				updateWorkItemType(workItem);
				replaceCustomAttributes(workItem);
				// Runs after the tag, type and attribute steps; it only replaces the project area
				// handle when the current one is listed as obsolete.
				updateObsoleteReferences(workItem);
			}
			
			if (item instanceof IAttribute) {
				IAttribute attribute = (IAttribute)item;
				replaceDependencies(attribute);
			}
		}
		
		if (isMigratingFrom("0.8")) {
			if (item instanceof IWorkItem) {
				IWorkItem workItem = (IWorkItem)item;
				// Uses the 0.8-0.9 type map; for exports older than 0.8 this runs after the 0.7
				// type replacement, so both mappings can apply in sequence.
				updateWorkItemType08_09(workItem);
			}
		}
		
		return item;
	}

	/* (non-Javadoc)
	 * @see com.ibm.team.repository.migration.AbstractMigrationHandler#preDeferredSave(com.ibm.team.repository.common.IItem, boolean, com.ibm.team.repository.migration.blackboard.IUnknownProperties)
	 */
	@Override
	public IItem preDeferredSave(IItem item, boolean isCurrent, IUnknownProperties unknownProperties) throws TeamRepositoryException {
		
		if (isMigratingFrom("0.7")) {
			if (item instanceof ICategory) {
				ICategory category = (ICategory)item;
				// Second attempt, after more project areas have been imported and can be found by
				// readProjectAreaIds.
				boolean successful = migrateProjectAreaId(category);
				if (!successful) {
					// There is no further deferral pass, so an unresolved project area here aborts
					// the import with the category's UUID and internal ID.
					throw new TeamRepositoryException("Project area UUID of category not found: " + category.getItemId().getUuidValue() + ", " + category.getCategoryId().getInternalRepresentation());
				}
			}
			
			if (item instanceof IIteration) {
			}
		}
			
		return item;
	}

	/* (non-Javadoc)
	 * @see com.ibm.team.repository.migration.AbstractMigrationHandler#postImport()
	 */
	@Override
	public IStatus postImport() throws TeamRepositoryException {
		
		// The superclass status is returned only when no index is built; otherwise the indexing
		// status replaces it.
		IStatus status = super.postImport();
		IAuditableServer auditableServer = getAuditableServer();
		
		if (isMigratingFrom("0.3")) {
		}

		if (isMigratingFrom("0.4")) {
			// Links are dropped before migrateLinks runs, so later link steps never see links that
			// start at dropped work items.
			dropWorkItemLinks(auditableServer);
			migrateLinks(auditableServer);
		}
		
		if (isMigratingFrom("0.6")) {
		}

		if (isMigratingFrom("0.7")) {
			// Attachments are re-saved before links are cleaned up and parent references migrated.
			fixAttachmentId(auditableServer);
			deleteObsoleteLinks(auditableServer);
			migrateParentReferences(auditableServer);
		}

		if (CREATE_INDEX) {
			// Builds one global index after all items and links are in place.
			return getWorkItemIndexingService().createGlobalIndex();
		}

		return status;
	}

	private void refreshHTML(IWorkItem workItem) {
		if (!REFRESH_HTML) {return;}
	}

	private void initializeIterationId(IIteration interval) {
	}

	private void updateTargetInterval(IWorkItem workItem) {
		// The result may be null when the map sends the old interval to the empty value.
		workItem.setTarget(convertInterval(workItem.getTarget()));
	}

	public static IIterationHandle convertInterval(IIterationHandle oldInterval) {
		// A missing target is looked up under the empty-string key, so a map entry with that key
		// assigns a target to work items that had none.
		String oldUUID = "";
		if (oldInterval != null) {
			oldUUID = ((IAuditableHandle)oldInterval).getItemId().getUuidValue();
		}
		// Example: if the map holds A→B, a target A becomes a new handle for B; A→"" gives null;
		// an unmapped C is returned unchanged.
		String newUUID = (String)fgIntervalMap.get(oldUUID);
		if (newUUID != null) {
			// explicitly mapped in XML file
			if (!newUUID.equals("")) {
				// map to non-null iteration UUID
				return (IIterationHandle)IIteration.ITEM_TYPE.createItemHandle(UUID.valueOf(newUUID), null);
			} else {
				// map to null iteration
				return null;
			}
		} else {
			// not explicitly mapped by user, leave target as is
			return oldInterval;
		}
	}

	private boolean shouldImportInterval(String itemId) {
		// Example: with A→B, interval A is not imported because B replaces it; with A→A or no
		// entry for A, it is imported. An A→"" entry also skips A.
		String newUUID = (String)fgIntervalMap.get(itemId);
		//not mapped, or mapped to itself, import it
		if (newUUID == null || itemId.equals(newUUID)) {
			return true;
		}
		// should be mapped to something else, do not import itemId
		return false;
	}

	public static void reloadIntervalIterationMap(String mapURL) throws CoreException {
		// Reset first, so a missing file or a failed read leaves an empty map rather than a stale
		// one.
		fgIntervalMap = Collections.EMPTY_MAP;
		
		if (mapURL == null || mapURL.equals("")) {
			mapURL = getFileURL("/resources/dbmigration/interval-iteration-map.xml");
		}
		if (mapURL == null || mapURL.equals("")) {
			return;
		}
		
		Map map = XMLMapReader.read(mapURL);
		// The XML may hold several named maps; only the one with INTERVAL_MAP_ID is used.
		if (map.containsKey(INTERVAL_MAP_ID)) {
			fgIntervalMap = (Map)map.get(INTERVAL_MAP_ID);
		}
	}

	/**
	 * Check the work item description and internal comments to see if any
	 * are too long. Truncate them if so.
	 * 
	 * @param workItem
	 */
	private void truncateLargeStrings(IWorkItem workItem) {
		// Records whether anything changed, so one log line is written per work item no matter how
		// many strings were cut.
		boolean truncated = false;

		// work item description
		if (workItem.getHTMLDescription().getXMLText().length() > LARGE_STRING_SIZE) {
			String truncatedString = truncateString(workItem.getHTMLDescription().getXMLText());
			workItem.setHTMLDescription(XMLString.createFromXMLText(truncatedString));
			truncated = true;
		}
		
		// internal comments
		List internalComments = ((WorkItem)workItem).getInternalComments();
		for (int i = 0; i < internalComments.size(); i++) {
			IComment comment = (IComment)internalComments.get(i);
			// Each comment over the limit is truncated on its own; shorter comments are left
			// untouched.
			if (comment.getHTMLContent().getXMLText().length() > LARGE_STRING_SIZE) {
				String truncatedString = truncateString(comment.getHTMLContent().getXMLText());
				((Comment)comment).setContent(truncatedString);
				truncated = true;
			}
		}
		
		if (truncated) {
			// Written to standard output with the summary and numeric ID so truncated items can be
			// found after the import.
			System.out.println("Truncated Work Item Description / Comment: " + workItem.getHTMLSummary().getPlainText() + " Id: " + workItem.getId());
		}
	}

	private void initializeCategoryId(ICategory category) {
	}

	private void updateCategory(IWorkItem workItem) {
		((WorkItem)workItem).setProjectArea(getProjectArea());
	}

	/**
	 * Look up the project area using the mapping read from the migration map file.
	 * 
	 * @return
	 */
	private IProjectAreaHandle getProjectArea() {
		// The value is a project area UUID string from categories-map.xml.
		String uuid = (String)fgCategoryMigrationMap.get(PROJECT_AREA_KEY);
		if (uuid == null) return null;
		
		return (IProjectAreaHandle)IProjectArea.ITEM_TYPE.createItemHandle(UUID.valueOf(uuid), null);
	}

	/**
	 * Read the migration mapping from the given URL.
	 * 
	 * @param mapURL
	 * @throws CoreException 
	 */
	public static void reloadCategoriesMap(String mapURL) throws CoreException {
		// Reset first, like the interval map, so failures leave an empty map.
		fgCategoryMigrationMap = Collections.EMPTY_MAP;
		
		if (mapURL == null || mapURL.equals("")) {
			// Unlike the drop map, an empty URL falls back to the bundled categories-map.xml.
			mapURL = getFileURL(DB_MIGRATION_FOLDER + "categories-map.xml"); //$NON-NLS-1$
		}
		if (mapURL == null || mapURL.equals("")) {
			return;
		}
		
		Map map = XMLMapReader.read(mapURL);
		if (map.containsKey(CATEGORY_MIGRATION_MAP_ID)) {
			fgCategoryMigrationMap = (Map)map.get(CATEGORY_MIGRATION_MAP_ID);
		}
	}

	private void updateEnumerations(IWorkItem workItem) {
	}

	private boolean shouldImportWorkItem(String itemId) {
		// Work items whose UUID is a key of the drop map are skipped.
		return !fgDropWorkItemMap.containsKey(itemId);
	}

	private boolean shouldImportAttachment(String itemId) {
		// Attachments whose UUID is a key of the drop attachment map are skipped.
		return !fgDropAttachmentMap.containsKey(itemId);
	}

	private void updateWorkItemReferences(IWorkItem workItem) {
	}

	private void dropWorkItemLinks(IAuditableCommon auditableCommon) throws TeamRepositoryException {
		
		ILinkService linkService = getLinkService();
		// Link queries and deletions go through the service library of the link service.
		ILinkServiceLibrary linkServiceLibrary = (ILinkServiceLibrary)linkService.getServiceLibrary(ILinkServiceLibrary.class);

		// Iterates the same keys that shouldImportWorkItem used, so links are cleaned only for
		// work items that were skipped.
		Set<String> uuidSet = fgDropWorkItemMap.keySet();
		int i = 0;
		for (String uuid : uuidSet) {
			// for each dropped work item, drop links to work items starting at that work item
			WorkItemServicePlugin.getDefault().log("Dropping links to dropped work item: " + uuid + " (" + (++i) + "/" + uuidSet.size() + ")");
			// A handle built only from the UUID is enough to make a reference, even though the
			// work item itself was never imported.
			IItemHandle handle = auditableCommon.createAuditableHandle(IWorkItem.ITEM_TYPE, UUID.valueOf(uuid), null);

			IItemReference reference = IReferenceFactory.INSTANCE.createReferenceToItem(handle);
			// getAllLinksFromHereOn collects the links found for that reference; deleteLinks is
			// skipped when there are none.
			ILinkCollection resultSet = linkServiceLibrary.findLinks(reference).getAllLinksFromHereOn();
			if (!resultSet.isEmpty()) {
				linkServiceLibrary.deleteLinks(resultSet);
			}
		}
	}

	/**
	 * Read the migration mapping from the given URL.
	 * 
	 * @param mapURL
	 * @throws CoreException 
	 */
	public static void reloadDropWorkItemMap(String mapURL) throws CoreException {
		// Both maps are reset together; when the URL is empty both stay empty and shouldImport*
		// lets every item through.
		fgDropWorkItemMap = Collections.EMPTY_MAP;
		fgDropAttachmentMap = Collections.EMPTY_MAP;
		
		if (mapURL == null || mapURL.equals("")) {
			return;
		}
		
		Map map = XMLMapReader.read(mapURL);
		if (map.containsKey(DROP_WORK_ITEM_MAP_ID)) {
			// Each named map is optional; a file with only one of them leaves the other empty.
			fgDropWorkItemMap = (Map)map.get(DROP_WORK_ITEM_MAP_ID);
		}
		if (map.containsKey(DROP_ATTACHMENT_MAP_ID)) {
			fgDropAttachmentMap = (Map)map.get(DROP_ATTACHMENT_MAP_ID);
		}
	}
	
	private void migrateLinks(IAuditableCommon auditableCommon) throws TeamRepositoryException {
	}
	
	/**
	 * Instance fields initialize in textual order, so this map must be declared before every field
	 * that calls getConfigurationMap07_08.
	 */
	private Map<String, Map<String, String>> fConfiguration07_08 = readMap(CONFIGURATION_OPTION_07_08, "migration_configuration_0.7-0.8.xml");

	private Map<String, String> getConfigurationMap07_08(String key) {
		// The configuration file holds named maps, such as tagsMap and typeMap, keyed by ID.
		Map<String, String> map = fConfiguration07_08.get(key);
		if (map != null) {
			return map;
		}
		WorkItemServicePlugin.getDefault().log("No configuration with id '" + key + "' found");
		// Returns an immutable empty map, so callers that need to write must copy it, as
		// fProjectAreaIdMap does.
		return Collections.emptyMap();
	}

	private void fixAttachmentId(IAuditableServer auditableServer) throws TeamRepositoryException {
		BaseAttachmentQueryModel.AttachmentQueryModel model = BaseAttachmentQueryModel.AttachmentQueryModel.ROOT;
		IItemQuery query = (IItemQuery)IItemQuery.FACTORY.newInstance(model);
		
		// Selects only attachments whose numeric id is still -1.
		query.filter(model.id()._eq(-1));
		
		IWorkItemServer workItemServer = (IWorkItemServer)auditableServer.getServerLibrary(IWorkItemServer.class);
		// Iterates handles page by page; the iterator is closed in finally even when a save
		// throws.
		QueryIterator<IAttachmentHandle> iter = auditableServer.getItemQueryIterator(query, null, null, null);
		try {
			while (iter.hasNext(null)) {
				// Resolves the full profile, because saveAttachment is given a working copy of the
				// complete item.
				IAttachment migrationAttachment = (IAttachment)auditableServer.resolveAuditable(iter.next(null), IAttachment.FULL_PROFILE, null);
				workItemServer.saveAttachment((IAttachment)migrationAttachment.getWorkingCopy(), null);
			}
		} finally {
			iter.close();
		}
	}

	/**
	 * Only the keys of the configured map are used, as link type IDs; the values are ignored.
	 */
	private Set<String> fObsoleteLinkTypes = getConfigurationMap07_08("obsoleteLinkTypesMap").keySet();

	/**
	 * Delete all links of the obsolete link types listed in the configuration.
	 * 
	 * @param auditableServer
	 * @throws TeamRepositoryException 
	 */
	private void deleteObsoleteLinks(IAuditableServer auditableServer) throws TeamRepositoryException {
		ILinkService linkService = getLinkService();
		ILinkServiceLibrary linkServiceLibrary = (ILinkServiceLibrary)linkService.getServiceLibrary(ILinkServiceLibrary.class);
		for (String linkTypeId : fObsoleteLinkTypes) {
			// Each listed type ID is queried for unregistered links, and every link found is
			// deleted.
			ILinkCollection links = linkServiceLibrary.findUnregisteredLinks(linkTypeId);
			linkServiceLibrary.deleteLinks(links);
		}
	}

	private void migrateParentReferences(IAuditableServer auditableServer) throws TeamRepositoryException {
	}

	/**
	 * Copied into a HashMap because readProjectAreaIds adds entries, and the configuration map may
	 * be the immutable empty map.
	 */
	private Map<String, String> fProjectAreaIdMap = new HashMap<String, String>(getConfigurationMap07_08("projectAreaIdMap"));

	private boolean migrateProjectAreaId(ICategory category) throws TeamRepositoryException {
		// Categories that already have a project area are left as they are and counted as
		// migrated.
		if (category.getProjectArea() != null) return true;
		
		CategoryId categoryId = category.getCategoryId();

		// The project area ID is expected as the second non-empty segment of the category ID path.
		final int idIndex = 1;		
		// Example: "/root/projA/ui/" splits to [root, projA, ui], and the project area ID is
		// projA.
		List<String> segments = split(categoryId.getInternalRepresentation(), "/");
		// A path with fewer than two segments cannot hold a project area ID, so the import fails
		// instead of deferring.
		if (segments.size() <= idIndex) {
			throw new TeamRepositoryException("Project area ID of category not found: " + category.getItemId().getUuidValue() + ", " + categoryId.getInternalRepresentation());
		}

		String id = segments.get(idIndex);
		String uuid = fProjectAreaIdMap.get(id);
		
		if (uuid == null || uuid.length() == 0) {
			// Only on a cache miss are all project areas queried, and the map is filled for later
			// lookups.
			readProjectAreaIds();
		}
		
		uuid = fProjectAreaIdMap.get(id);
		if (uuid == null || uuid.length() == 0) {
			// A false result makes preSave defer the category and preDeferredSave throw.
			return false;
		}
		((Category)category).setProjectArea((IProjectAreaHandle)IProjectArea.ITEM_TYPE.createItemHandle(UUID.valueOf(uuid), null));
		
		// remove project area ID from category ID
		segments.remove(idIndex);
		((Category)category).setCategoryId(CategoryId.createCategoryId(concat(segments, "/")));
		
		return true;
	}

	private boolean migrateProjectAreaId(IIteration iteration) throws TeamRepositoryException {
		return true;
	}

	private void readProjectAreaIds() throws TeamRepositoryException {

		// The data store keeps each imported item's unknown properties, which is where the old
		// areaId survives.
		IMigrationDataStore dataStore = getMigrationDataStore();
		IAuditableServer auditableServer = getAuditableServer();
		IRepositoryItemService itemService = getRepositoryItemService();

		BaseProjectAreaQueryModel.ProjectAreaQueryModel model = BaseProjectAreaQueryModel.ProjectAreaQueryModel.ROOT;
		IItemQuery query = (IItemQuery)IItemQuery.FACTORY.newInstance(model);

		// Iterates every project area handle in the repository; the iterator is closed in finally.
		QueryIterator<IProjectAreaHandle> iter = auditableServer.getItemQueryIterator(query, null, null, null);
		try {
			while (iter.hasNext(null)) {
				IProjectAreaHandle handle = iter.next(null);
				
				IUnknownProperties properties = dataStore.fetchUnknownProperties(handle);
				if (properties != null) {
					String areaId = properties.getString("areaId");
					// Existing entries win, so configured mappings and earlier finds are never
					// overwritten.
					if (areaId != null && fProjectAreaIdMap.get(areaId) == null) {
						fProjectAreaIdMap.put(areaId, handle.getItemId().getUuidValue());
					}
				}
				
				// Fetches only the name property, which is enough to map the area's name as a
				// second key.
				IProjectArea projectArea = (IProjectArea)itemService.fetchItem(
						handle, 
						new String[] {ProcessCommon.getPropertyName(IProjectArea.class, "name")});
				String name = projectArea.getName();
				// Names and area IDs share one map, so a category segment can match either; the
				// first writer of a key wins.
				if (name != null && fProjectAreaIdMap.get(name) == null) {
					fProjectAreaIdMap.put(name, handle.getItemId().getUuidValue());
				}
			}
		} finally {
			iter.close();
		}
	}

	/**
	 * Split the input string at every occurrence of the delimiter.  Empty segments are
	 * discarded.
	 * 
	 * @param string
	 * @param delimiter
	 * @return
	 */
	private List<String> split(String string, String delimiter) {
		// String.split treats the delimiter as a regular expression and already drops trailing
		// empty strings; the loop removes the others.
		List<String> segments = new ArrayList<String>(Arrays.asList(string.split(delimiter)));
		// Example: "/a//b/" splits to ["", "a", "", "b"], and after the loop only [a, b] remains.
		for (Iterator<String> iter = segments.iterator(); iter.hasNext(); ) {
			if ("".equals(iter.next())) iter.remove();
		}
		return segments;
	}
	
	/**
	 * Combine the given segments with the given delimiter, the reverse of split().
	 * 
	 * @param segments
	 * @param delimiter
	 * @return
	 */
	private String concat(List<String> segments, String delimiter) {
		// Starts and ends with the delimiter: [a, b] gives "/a/b/", and an empty list gives "/".
		StringBuffer buffer = new StringBuffer(delimiter);
		for (String segment : segments) {
			buffer.append(segment);
			buffer.append(delimiter);
		}
		return buffer.toString();
	}
	
	public void setProjectAreaIdMap(Map<String, String> projectAreaIdMap) {
		// Replaces the cache; the map given must accept put if readProjectAreaIds later runs.
		fProjectAreaIdMap = projectAreaIdMap;
	}
	
	private void setCreationAttributes(IAttachment attachment) {
		// A missing creator is filled from the last modifier.
		if (attachment.getCreator() == null) {
			((Attachment)attachment).setCreator(attachment.getModifiedBy());
		}
		// A missing creation date is filled from the modification timestamp.
		if (attachment.getCreationDate() == null) {
			((Attachment)attachment).setCreationDate(((Item)attachment).getModified());
		}
	}

	private void setResolver(IWorkItem workItem) throws TeamRepositoryException {
		// The owner is filled first, so copying it to the resolver below never copies null.
		if (workItem.getOwner() == null) {
			workItem.setOwner((IContributorHandle)IContributor.ITEM_TYPE.createItemHandle(DefaultModel.NULL_CONTRIBUTOR_ITEM_ID, null));
		}
		if (((WorkItem)workItem).getResolver() == null) {
			IWorkItemServer workItemServer = getWorkItemServer();
			// The workflow decides by the state group of the current state; with no workflow info
			// the null contributor is used.
			IWorkflowInfo findWorkflowInfo = workItemServer.findWorkflowInfo(workItem, null);
			// Only state group 2 makes the owner the resolver; every other group gets the null
			// contributor.
			if (findWorkflowInfo != null && findWorkflowInfo.getStateGroup(workItem.getState2()) == 2) {
				((WorkItem)workItem).setResolver(workItem.getOwner());
			} else {
				((WorkItem)workItem).setResolver((IContributorHandle)IContributor.ITEM_TYPE.createItemHandle(DefaultModel.NULL_CONTRIBUTOR_ITEM_ID, null));
			}
		}
	}

	/**
	 * Matches a dash with whitespace on both sides, so "a - b" splits but a hyphenated word like
	 * "drag-drop" stays whole.
	 */
	private Pattern fDashSeparator = Pattern.compile("\\s+-\\s+");
	/**
	 * Collapses whitespace around commas so later steps see bare commas.
	 */
	private Pattern fCommaSeparator = Pattern.compile("\\s*,\\s*");
	private Pattern fWhitespace = Pattern.compile("\\s+");
	private Pattern fComma = Pattern.compile(",");

	/**
	 * Built at construction from tagsMap; setReplacementTags can replace it.
	 */
	private Map<Pattern, String> fReplacementTags = readReplacementTags(getConfigurationMap07_08("tagsMap"));

	private Map<Pattern, String> readReplacementTags(Map<String, String> replacements) {
		Map<Pattern, String> replacementTags =
			new TreeMap<Pattern,String>(new Comparator<Pattern>() {
				public int compare(Pattern o1, Pattern o2) {
					String p1 = o1.pattern();
					String p2 = o2.pattern();
					int result = p2.length() - p1.length();
					if (result != 0) return result;
					return p1.compareTo(p2);
				}
			});
		for (Map.Entry<String, String> entry : replacements.entrySet()) {
			// The key is compiled as a regular expression and must be a whole tag: it is preceded
			// by line start or a space and followed by a comma or line end.
			replacementTags.put(Pattern.compile("(^| )" + entry.getKey() + "(,|$)"), entry.getValue());
		}
		return replacementTags;
	}
	
	public void setReplacementTags(Map<String, String> replacements) {
		fReplacementTags = readReplacementTags(replacements);
	}

	private void updateTags(IWorkItem workItem) {
		String tags = workItem.getTags();
		// updateTag lowercases its input, so tags must not be null here.
		workItem.setTags(updateTag(tags));
	}

	public String updateTag(String tag) {
		// Example: "UI - Bug Fix" becomes "ui - bug fix", then "ui,bug fix" after the dash step.
		String newTag = tag.toLowerCase();
		
		newTag = fDashSeparator.matcher(newTag).replaceAll(",");
		newTag = fCommaSeparator.matcher(newTag).replaceAll(",");
		
		// With commas present, spaces inside a tag are removed ("ui,bugfix"); without commas,
		// spaces separate tags ("foo bar" → "foo,bar").
		if (newTag.contains(",")) {
			newTag = fWhitespace.matcher(newTag).replaceAll("");
		} else {
			newTag = fWhitespace.matcher(newTag).replaceAll(",");
		}

		// Normalizes every separator to comma plus space, giving "ui, bugfix"; the replacement
		// patterns rely on this spacing.
		newTag = fComma.matcher(newTag).replaceAll(", ");

		for (Map.Entry<Pattern, String> entry : fReplacementTags.entrySet()) {
			// Groups 1 and 2 put back the surrounding space or comma. The value is used as
			// replacement text, so $ and backslash in it act as in replaceAll. With
			// bugfix→bug-fix, "ui, bugfix" becomes "ui, bug-fix".
			newTag = entry.getKey().matcher(newTag).replaceAll("$1" + entry.getValue() + "$2");
		}

		return newTag;
	}

	private Map<String, String> fReplacementTypes = getConfigurationMap07_08("typeMap");

	private void updateWorkItemType(IWorkItem workItem) {
		// Old work item type ID mapped to a new one; unmapped types are left unchanged.
		String newType = fReplacementTypes.get(workItem.getWorkItemType());
		if (newType != null) {
			((WorkItem)workItem).setWorkItemType(newType);
		}
	}

	/**
	 * Keys are obsolete attribute UUIDs and values their replacements; a malformed UUID string in
	 * the configuration is handed to UUID.valueOf when the handler is constructed.
	 */
	private Map<UUID, IAttributeHandle> fReplacementAttributes = readReplacementAttributes(getConfigurationMap07_08("attributeMap"));
	/**
	 * Keys are project area UUID strings; values are the UUIDs that replace them on work items.
	 */
	private Map<String, String> fObsoleteProjectAreas = getConfigurationMap07_08("obsoleteProjectAreasMap");
	/**
	 * Only the keys are used, as category item IDs that are not imported.
	 */
	private Set<String> fObsoleteCategories = getConfigurationMap07_08("obsoleteCategoriesMap").keySet();

	private Map<UUID, IAttributeHandle> readReplacementAttributes(Map<String, String> replacements) {
		Map<UUID, IAttributeHandle> replacementAttributes = new HashMap<UUID, IAttributeHandle>();
		for (Map.Entry<String, String> entry : replacements.entrySet()) {
			// The replacement handle is built from the map value, and the old UUID from the key is
			// the lookup key.
			IAttributeHandle replacement = (IAttributeHandle)IAttribute.ITEM_TYPE.createItemHandle(UUID.valueOf(entry.getValue()), null);
			replacementAttributes.put(UUID.valueOf(entry.getKey()), replacement);
		}
		return replacementAttributes;
	}
	
	public void setReplacementAttributes(Map<String, String> replacements) {
		fReplacementAttributes = readReplacementAttributes(replacements);
	}

	public void setObsoleteProjectAreas(Map<String, String> obsoleteProjectAreas) {
		fObsoleteProjectAreas = obsoleteProjectAreas;
	}

	public void setObsoleteCategories(Set<String> obsoleteCategories) {
		fObsoleteCategories = obsoleteCategories;
	}

	private boolean shouldImportAttribute(String itemId) {
		// A replaced attribute is not imported, since every reference to it is rewritten to its
		// replacement.
		return !fReplacementAttributes.containsKey(UUID.valueOf(itemId));
	}

	private void replaceDependencies(IAttribute attribute) {
		replaceAttributes(attribute.getDependencies());
	}

	private void replaceCustomAttributes(IWorkItem workItem) {
		replaceAttributes(workItem.getCustomAttributes());
	}

	private void replaceAttributes(List<IAttributeHandle> attributes) {
		// Replaces matching entries by index, in place, keeping the list's order and size.
		for (int i = 0; i < attributes.size(); i++) {
			IAttributeHandle handle = attributes.get(i);
			IAttributeHandle replacement = fReplacementAttributes.get(handle.getItemId());
			if (replacement != null) {
				attributes.set(i, replacement);
			}
		}
	}

	private boolean shouldImportCategory(String itemId) {
		return !fObsoleteCategories.contains(itemId);
	}
	
	private void updateObsoleteReferences(IWorkItem workItem) {
		// A work item without a project area is looked up under the empty-string key.
		String replacement = fObsoleteProjectAreas.get(workItem.getProjectArea() != null ? workItem.getProjectArea().getItemId().getUuidValue() : "");
		if (replacement != null) {
			((WorkItem)workItem).setProjectArea((IProjectAreaHandle)IProjectArea.ITEM_TYPE.createItemHandle(UUID.valueOf(replacement), null));
		}
	}
	
	private static final String CONFIGURATION_OPTION_08_09 = "/behavior/import/configuration08_09"; //$NON-NLS-1$
	/**
	 * Declared before fReplacementTypes08_09, which reads it during instance initialization.
	 */
	private Map<String, Map<String, String>> fConfiguration08_09 = readMap(CONFIGURATION_OPTION_08_09, "migration_configuration_0.8-0.9.xml");

	private Map<String, String> getConfigurationMap08_09(String key) {
		Map<String, String> map = fConfiguration08_09.get(key);
		if (map != null) {
			return map;
		}
		// Same fallback as the 0.7-0.8 lookup: logs and returns an immutable empty map.
		WorkItemServicePlugin.getDefault().log("No configuration with id '" + key + "' found");
		return Collections.emptyMap();
	}

	private Map<String, String> fReplacementTypes08_09 = getConfigurationMap08_09("typeMap");

	private void updateWorkItemType08_09(IWorkItem workItem) {
		// Same old-to-new type lookup as updateWorkItemType, from the 0.8-0.9 configuration.
		String newType = fReplacementTypes08_09.get(workItem.getWorkItemType());
		if (newType != null) {
			((WorkItem)workItem).setWorkItemType(newType);
		}
	}

	public void setCreateIndex(boolean createIndex) {
		// Affects only this instance; postImport reads the value when it finishes.
		CREATE_INDEX = createIndex;
	}

	private boolean isMigratingFrom(String version) {
		// Example: exported "0.4" and current "0.9" give true for "0.4" through "0.8" and false
		// for "0.2" and "0.3".
		if (lessEqual(getVersionOfExportedData(), version) &&
				less(version, getCurrentVersion())) {return true;}
		return false;
	}

	private boolean less(String left, String right) {
		return less(left, right, false);
	}

	private boolean lessEqual(String left, String right) {
		return less(left, right, true);
	}

	private boolean less(String left, String right, boolean orEqual) {
		// Segments are compared as integers, so "0.10" ranks above "0.9"; a non-numeric segment
		// makes Integer.valueOf throw NumberFormatException.
		String[] leftSegments = left.split("\\.");
		String[] rightSegments = right.split("\\.");
		
		int n = Math.max(leftSegments.length, rightSegments.length);
		for (int i = 0; i < n; i++) {
			// Missing segments count as 0, so "1" and "1.0" compare equal and the result falls
			// through to orEqual.
			int l = i < leftSegments.length ? Integer.valueOf(leftSegments[i]) : 0;
			int r = i < rightSegments.length ? Integer.valueOf(rightSegments[i]) : 0;
			
			if (l > r) return false;
			if (l < r) return true;
		}
		return orEqual;
	}

	private Map<String, Map<String, String>> readMap(String option, String defaultFile) {
		String mapURL = null;
		try {
			// The debug option wins; otherwise the default file in the bundle's dbmigration folder
			// is used.
			mapURL = getFileURL(option, defaultFile);
			if (mapURL == null || mapURL.equals("")) {
				// An unresolved file is logged and yields an empty map, so the handler still
				// constructs.
				WorkItemServicePlugin.getDefault().log("File not found (default: " + defaultFile + "): " + mapURL);
			} else {
				Map<String, Map<String, String>> map = XMLMapReader.read(mapURL);
				if (map != null) return map;
			}
		} catch (CoreException x) {
			WorkItemServicePlugin.getDefault().log("Exception loading file (default: " + defaultFile + "): " + mapURL, x);
		}
		// Never returns null; a read failure or a null result from the reader gives an immutable
		// empty map.
		return Collections.emptyMap();
	}

	private static String getFileURL(String fileOption, String defaultFile) throws CoreException {
		// The option value is used as a URL as it is, with no check that it exists.
		String mapURL = Utils.getDebugOption(PLUGIN_ID + fileOption);
		if (mapURL == null || mapURL.equals("")) {
			mapURL = getFileURL(DB_MIGRATION_FOLDER + defaultFile);
		}
		return mapURL;
	}

	private static String getFileURL(String path) throws CoreException {
		// Returns null when the bundle has no file at that path, which callers treat like an empty
		// URL.
		URL installURL = FileLocator.find(PLUGIN_ID, new Path(path));
		if (installURL == null) {
			return null;
		} else {
			return installURL.toString();
		}
	}
	
	private IWorkItemServer getWorkItemServer() {
		// Each accessor looks the service up again through the superclass rather than caching it.
		return (IWorkItemServer)getService(IWorkItemServer.class);
	}

	private IAuditableServer getAuditableServer() {
		return (IAuditableServer)getService(IAuditableServer.class);
	}

	private ILinkService getLinkService() {
		return (ILinkService)getService(ILinkService.class);
	}

	private IRepositoryItemService getRepositoryItemService() {
		return (IRepositoryItemService)getService(IRepositoryItemService.class);
	}

	private IMigrationDataStore getMigrationDataStore() {
		return (IMigrationDataStore)getService(IMigrationDataStore.class);
	}

	private IWorkItemIndexingService getWorkItemIndexingService() {
		return (IWorkItemIndexingService)getService(IWorkItemIndexingService.class);
	}
	
}
