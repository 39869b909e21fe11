/*
 * Converts work items, attributes and categories from older exported data while they are imported,
 * then finishes the conversion after the import. Each step is gated by isMigratingFrom, which
 * compares the exported data's version with the version that step upgrades from. During import,
 * the preSave hooks rewrite items or hold them back, and they record lookup tables in the
 * migration data store under string keys. postImport later reads those tables to create
 * attributes, deliverables and category associations. Several tables keep parallel lists, where
 * index i of each list describes one entry, and fields cache the last fetched table until a store
 * clears it.
 */
package com.ibm.team.workitem.service.internal;

import com.ibm.team.foundation.common.text.XMLString;
import com.ibm.team.foundation.common.util.IMemento;
import com.ibm.team.foundation.common.util.XMLMemento;
import com.ibm.team.process.common.IDevelopmentLine;
import com.ibm.team.process.common.IDevelopmentLineHandle;
import com.ibm.team.process.common.IIteration;
import com.ibm.team.process.common.IIterationHandle;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.process.common.ITeamArea;
import com.ibm.team.process.common.ITeamAreaHandle;
import com.ibm.team.process.common.ITeamAreaHierarchy;
import com.ibm.team.repository.common.FileLocator;
import com.ibm.team.repository.common.IAuditableHandle;
import com.ibm.team.repository.common.IContent;
import com.ibm.team.repository.common.IExtensibleItem;
import com.ibm.team.repository.common.IHelper;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.model.Content;
import com.ibm.team.repository.common.model.Helper;
import com.ibm.team.repository.common.model.RepositoryPackage;
import com.ibm.team.repository.migration.AbstractMigrationHandler;
import com.ibm.team.repository.migration.blackboard.IArbitraryProperties;
import com.ibm.team.repository.migration.blackboard.IDynamicElement;
import com.ibm.team.repository.migration.blackboard.IDynamicItem;
import com.ibm.team.repository.migration.blackboard.IDynamicItemHandle;
import com.ibm.team.repository.migration.blackboard.IMigrationDataStore;
import com.ibm.team.repository.migration.blackboard.IUnknownProperties;
import com.ibm.team.repository.migration.blackboard.PropertyNotFoundException;
import com.ibm.team.repository.migration.internal.blackboard.BlackboardFactory;
import com.ibm.team.repository.migration.internal.blackboard.DynamicElement;
import com.ibm.team.workitem.common.IWorkItemCommon;
import com.ibm.team.workitem.common.QueryIterator;
import com.ibm.team.workitem.common.internal.WorkItemCommon;
import com.ibm.team.workitem.common.internal.model.Approval;
import com.ibm.team.workitem.common.internal.model.ApprovalDescriptor;
import com.ibm.team.workitem.common.internal.model.Attribute;
import com.ibm.team.workitem.common.internal.model.Category;
import com.ibm.team.workitem.common.internal.model.DefaultModel;
import com.ibm.team.workitem.common.internal.model.Deliverable;
import com.ibm.team.workitem.common.internal.model.EnumerationAttributeType;
import com.ibm.team.workitem.common.internal.model.WorkItem;
import com.ibm.team.workitem.common.internal.model.impl.ApprovalDescriptorImpl;
import com.ibm.team.workitem.common.internal.util.CategoriesManager;
import com.ibm.team.workitem.common.internal.util.ItemHandleAwareHashMap;
import com.ibm.team.workitem.common.internal.util.ItemHandleAwareHashSet;
import com.ibm.team.workitem.common.internal.util.Utils;
import com.ibm.team.workitem.common.internal.util.WorkItemQueries;
import com.ibm.team.workitem.common.model.AttributeDescriptor;
import com.ibm.team.workitem.common.model.AttributeIdentifiers;
import com.ibm.team.workitem.common.model.AttributeType;
import com.ibm.team.workitem.common.model.AttributeTypes;
import com.ibm.team.workitem.common.model.IApproval;
import com.ibm.team.workitem.common.model.IApprovalDescriptor;
import com.ibm.team.workitem.common.model.IAttribute;
import com.ibm.team.workitem.common.model.IAttributeHandle;
import com.ibm.team.workitem.common.model.ICategory;
import com.ibm.team.workitem.common.model.ICategoryHandle;
import com.ibm.team.workitem.common.model.IDeliverable;
import com.ibm.team.workitem.common.model.IDeliverableHandle;
import com.ibm.team.workitem.common.model.IEnumeration;
import com.ibm.team.workitem.common.model.ILiteral;
import com.ibm.team.workitem.common.model.IResolution;
import com.ibm.team.workitem.common.model.IState;
import com.ibm.team.workitem.common.model.IWorkItem;
import com.ibm.team.workitem.common.model.Identifier;
import com.ibm.team.workitem.common.model.ItemProfile;
import com.ibm.team.workitem.service.IAuditableServer;
import com.ibm.team.workitem.service.IWorkItemServer;
import com.ibm.team.workitem.service.WorkItemServerLibraries;
import com.ibm.team.workitem.service.internal.lucene.IWorkItemIndexingService;
import com.ibm.team.workitem.service.internal.query.PredefinedQueryRegistry;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;

public class LegacyWorkItemMigrationHandler2 extends AbstractMigrationHandler {
    private static final String PLUGIN_ID = "com.ibm.team.workitem.service"; //$NON-NLS-1$
    private static final String DB_MIGRATION_FOLDER = "/resources/dbmigration/"; //$NON-NLS-1$
    private static final String CREATE_INDEX_OPTION = "/behavior/postImport/createIndex"; //$NON-NLS-1$
    /**
     * Index creation after import stays on unless the debug option for createIndex is exactly
     * "false". An unset option gives null, which does not equal "false", so CREATE_INDEX is true.
     * setCreateIndex can override it later.
     */
    private boolean CREATE_INDEX = !Boolean.FALSE.toString().equals(Utils.getDebugOption(PLUGIN_ID + CREATE_INDEX_OPTION));

    /**
     * These version labels are compared segment by segment in less. "0.10" and "0.11" count as
     * later than "0.9" because 10 and 11 compare as integers, and all three are earlier than "2".
     */
    public static final String M1 = "0.9"; //$NON-NLS-1$

    public static final String M2D1 = "0.10"; //$NON-NLS-1$

    public static final String M2 = "0.11"; //$NON-NLS-1$

    public static final String M3D1 = "2"; //$NON-NLS-1$

    public static final String M3 = "3"; //$NON-NLS-1$

    public static final String M4D1 = "4"; //$NON-NLS-1$

    public static final String M4 = "5"; //$NON-NLS-1$
    
    /**
     * Only for data from "0.11" or earlier is the old "description" property of categories mapped
     * onto the current description property.
     */
    public void initializeMapping() {
        if (isMigratingFrom(M2)) {
            addPropertyMapping(ICategory.ITEM_TYPE.getName(), "description", ICategory.DESCRIPTION_PROPERTY); //$NON-NLS-1$
        }
    }

    /**
     * Every exported item is offered for import; the preSave hooks below return null for the items
     * they hold back or withhold.
     */
    public boolean shouldImportItem(String itemType, String itemId) throws TeamRepositoryException {
        return true;
    }

    @Override
    public IItem preSave(IItem item, boolean isCurrent, IUnknownProperties unknownProperties) throws TeamRepositoryException {
        return internalPreSave(item, isCurrent, unknownProperties, false);
    }

    @Override
    public IItem preDeferredSave(IItem item, boolean isCurrent, IUnknownProperties unknownProperties) throws TeamRepositoryException {
        return internalPreSave(item, isCurrent, unknownProperties, true);
    }

    /**
     * Routes by item kind, and any other item passes through unchanged. The isDeferred flag only
     * affects work items.
     */
    private IItem internalPreSave(IItem item, boolean isCurrent, IUnknownProperties unknownProperties, boolean isDeferred) throws TeamRepositoryException {
        if (item instanceof IWorkItem) {
            return preSaveWorkItem((IWorkItem)item, isCurrent, unknownProperties, isDeferred);
        } else if (item instanceof IAttribute) {
            return preSaveAttribute((IAttribute)item, isCurrent, unknownProperties);
        } else if (item instanceof ICategory) {
            return preSaveCategory((ICategory)item, isCurrent, unknownProperties);
        } else {
            return item;
        }
    }

    private IWorkItem preSaveWorkItem(IWorkItem workItem, boolean isCurrent, IUnknownProperties unknownProperties, boolean isDeferred) throws TeamRepositoryException {
        // On the first, non-deferred pass for data that needs the M3 or M4D1 steps, the work item
        // is parked in the data store and null is returned. The deferred call later runs this
        // whole method again with isDeferred true. The asserts below rely on this: whenever
        // isMigratingFrom(M3) or isMigratingFrom(M4D1) holds, this branch has already returned on
        // the first pass, so reaching them means isDeferred is true.
        if (!isDeferred && (isMigratingFrom(M3) || isMigratingFrom(M4D1))) {
            IMigrationDataStore dataStore = getMigrationDataStore();
            dataStore.storeDeferredItem(workItem, isCurrent, unknownProperties);
            return null;
        }
        if (isMigratingFrom(M3) || isMigratingFrom(M4D1)) {
            removeDuplicateReferences(workItem);
        }
        // State, resolution and approvals are rebuilt from the exported properties that the
        // current model did not take in.
        if (isMigratingFrom(M1)) {
            migrateStateResolution(workItem, unknownProperties);
            migrateApprovals(workItem, unknownProperties);
        }
        if (isMigratingFrom(M2)) {
            updateTarget(workItem, isCurrent, unknownProperties);
        }
        if (isMigratingFrom(M3)) {
            Assert.isTrue(isDeferred);
            updateCustomAttributeValues(workItem);
            // Custom values are moved off the old string extensions before the summary is
            // shortened. Both steps only change this work item in memory before it is returned for
            // saving.
            truncateSummary(workItem);
        }
        if (isMigratingFrom(M4D1)) {
            Assert.isTrue(isDeferred);
            // The old version string becomes a found-in deliverable handle. A missing category, or
            // one equal to NULL_CATEGORY_ITEM_ID, is pointed at the project area's unassigned
            // category. Both steps use tables that postImport and category saves also use.
            updateFoundIn(workItem, unknownProperties);
            updateUnassignedCategory(workItem);
        }
        if (isMigratingFrom(M2D1)) {
            // Custom attribute handles are swapped for the replacement handles in the attribute
            // mapping; createCustomAttributes later creates attributes under those same ids.
            updateCustomAttributes(workItem);
        }
        return workItem;
    }

    private IAttribute preSaveAttribute(IAttribute attribute, boolean isCurrent, IUnknownProperties unknownProperties) throws TeamRepositoryException {
        if (isMigratingFrom(M3) || isMigratingFrom(M4D1)) {
            removeDuplicateAttributes(attribute);
        }
        // The "state" and "resolution" renames, and the "version" rename below, run before
        // updateBuiltInAttribute, so the descriptor lookup there already sees the new identifiers.
        if (isMigratingFrom(M1)) {
            migrateStateResolution(attribute);
        }
        if (isMigratingFrom(M4D1)) {
            migrateVersion(attribute);
        }
        // Runs for every import, whatever the version. Identifiers that have a built-in descriptor
        // get the descriptor's type, display name, flags and full-text kind, and all other
        // identifiers lose the built-in flag. Doing this before storeCustomAttribute means the
        // stored properties already carry the corrected values.
        updateBuiltInAttribute(attribute);
        if (isMigratingFrom(M3)) {
            updateCustomAttributeType(attribute);
        }
        // Attributes from "0.10" or earlier are only recorded and never returned; after import
        // they are rebuilt by createBuiltInAttributes and createCustomAttributes. For data after
        // "0.10" up to "3", only identifiers in DROP_ATTRIBUTES are withheld. The rest are
        // returned after their definition is recorded for updateCustomAttributeValues.
        if (isMigratingFrom(M2D1) || isMigratingFrom(M3)) {
            storeCustomAttribute(attribute, isCurrent, unknownProperties);
            if (isMigratingFrom(M2D1)) {
                return null;
            } else {
                if (isMigratingFrom(M3)) {
                    if (shouldDropAttribute(attribute)) {
                        return null;
                    }
                }
            }
        }
        return attribute;
    }

    private ICategory preSaveCategory(ICategory category, boolean isCurrent, IUnknownProperties unknownProperties) throws TeamRepositoryException {
        // Categories with this fixed id are never imported. When the M4D1 step applies,
        // updateUnassignedCategory moves work items that referenced it to the unassigned category.
        if (category.getItemId().equals(NULL_CATEGORY_ITEM_ID)) {
            return null;
        }
        if (isMigratingFrom(M3) || isMigratingFrom(M4D1)) {
            removeDuplicateTeamAreas(category);
        }
        if (isMigratingFrom(M2)) {
            updateDescription(category, isCurrent, unknownProperties);
        }
        if (isMigratingFrom(M4D1)) {
            // The default team area is added to the team area list before the category is
            // recorded. Recording uses the category's own handle, so later work items point to
            // this exact category.
            updateCategoryConstraint(category);
            updateCategoryId((Category)category);
            storeUnassignedCategory(category, isCurrent);
        }
        return category;
    }

    /**
     * The superclass handles the unknown item first. For data from "0.11" or earlier, "Interval"
     * items are also kept, so their ids can serve as iteration handles.
     */
    public void handleUnknownItem(IDynamicItem item, boolean isCurrent) throws TeamRepositoryException {
        super.handleUnknownItem(item, isCurrent);
        if (isMigratingFrom(M2)) {
            if ("Interval".equals(item.getTypeName())) {
                storeInterval(item, isCurrent);
            }
        }
    }

    /**
     * The thread-local flag lets code running on this thread during doPostImport call
     * isMigrating(). Removing it in finally resets the thread to its initial FALSE, even when a
     * step throws.
     */
    public IStatus postImport() throws TeamRepositoryException {
        try {
            fgIsMigrating.set(Boolean.TRUE);
            doPostImport();
        } finally {
            fgIsMigrating.remove();
        }
        return createOKStatus();
    }

    /**
     * The M3 associations run before the M4D1 associations, because
     * migrateTeamAreaAssociationsM4D1 rewrites the team areas and defaults that the M3 step sets
     * on categories. Indexing and query sync run last, over the finished data.
     */
    private void doPostImport() throws TeamRepositoryException {
        super.postImport();
        if (isMigratingFrom(M2D1)) {
            createAttributes();
        }
        updateBuiltInAttributes();
        if (isMigratingFrom(M2)) {
            migrateCategoryXML();
        }
        if (isMigratingFrom(M3D1)) {
            migrateTeamAreaAssociationsM3();
        }
        if (isMigratingFrom(M3)) {
            migrateTeamAreaAssociationsM4D1();
        }
        if (isMigratingFrom(M4D1)) {
            createDeliverables();
            updateCategoryConstraints();
        }
        if (CREATE_INDEX) {
            getWorkItemIndexingService().createGlobalIndex();
        }
        syncPredefinedQueries(getAuditableServer());
    }

    /**
     * Synchronizes each project area's predefined queries once all migrated data is in place.
     */
    private void syncPredefinedQueries(IAuditableServer auditableServer) throws TeamRepositoryException {
        List<IProjectArea> projectAreas = auditableServer.findAuditables(ItemProfile.PROJECT_AREA_DEFAULT, null);
        for (IProjectArea projectArea : projectAreas) {
            PredefinedQueryRegistry.synchronizeQueries(auditableServer, projectArea, null);
        }
    }

    /**
     * Old integers become identifiers through their decimal text, so a stored state of 3 becomes
     * the state identifier "3". A null properties object only logs. If "state" is missing, neither
     * field changes; if only "resolution" is missing, the state is set and the resolution is not.
     */
    private void migrateStateResolution(IWorkItem workItem, IUnknownProperties unknownProperties) {
        if (unknownProperties == null) {
            WorkItemServicePlugin.getDefault().log("Old state/resolution not found"); //$NON-NLS-1$
            return;
        }
        try {
            workItem.setState2(Identifier.create(IState.class, Integer.toString(unknownProperties.getInt("state")))); //$NON-NLS-1$
            workItem.setResolution2(Identifier.create(IResolution.class, Integer.toString(unknownProperties.getInt("resolution")))); //$NON-NLS-1$
        } catch (PropertyNotFoundException x) {
            WorkItemServicePlugin.getDefault().log("Exception while migrating state/resolution", x); //$NON-NLS-1$
        }
    }

    /**
     * Renames the old attribute identifiers to the current property names, matching the fields set
     * on work items in the method above.
     */
    private void migrateStateResolution(IAttribute attribute) {
        if ("state".equals(attribute.getIdentifier())) { //$NON-NLS-1$
            ((Attribute)attribute).setIdentifier(IWorkItem.STATE_PROPERTY);
        }
        if ("resolution".equals(attribute.getIdentifier())) { //$NON-NLS-1$
            ((Attribute)attribute).setIdentifier(IWorkItem.RESOLUTION_PROPERTY);
        }
    }

    /**
     * Rebuilds shared approval descriptors from the type and name that each exported approval
     * element carries. Each approval is matched to its element by internal id. Approvals with the
     * same type and name end up pointing at one descriptor, which is created the first time that
     * pair appears. After all approvals are linked, each descriptor's cumulative state is
     * recomputed.
     */
    private void migrateApprovals(IWorkItem workItem, IUnknownProperties unknownProperties) {
        if (unknownProperties == null) {
            return;
        }
        try {
            List<IApproval> approvals = ((WorkItem)workItem).getInternalApprovals();
            if (approvals == null || approvals.size() == 0) {
                return;
            }
            // Keys each exported helper element by the internal id stored under
            // "blackboarditem.key", so each approval can find its element directly.
            Map<UUID, IDynamicElement> descriptorProperties = new HashMap<UUID, IDynamicElement>();
            List<IDynamicElement> elements = unknownProperties.getDynamicReferencedHelpers("internalApprovals"); //$NON-NLS-1$
            for (IDynamicElement element: elements) {
                descriptorProperties.put(element.getUUID("blackboarditem.key"), element); //$NON-NLS-1$
            }
            for (int i = 0; i < approvals.size(); i++) {
                IApproval approval = approvals.get(i);
                IDynamicElement descriptorProperty = descriptorProperties.get(((Helper)approval).getInternalId());
                String type = descriptorProperty.getString("typeIdentifier"); //$NON-NLS-1$
                String name = descriptorProperty.getString("name"); //$NON-NLS-1$
                IApprovalDescriptor descriptor = null;
                // The descriptor list is read again on each pass, so a descriptor created for an
                // earlier approval is found and reused here.
                List<IApprovalDescriptor> descriptors = workItem.getApprovals().getDescriptors();
                for (IApprovalDescriptor current: descriptors) {
                    if (current.getTypeIdentifier().equals(type) && current.getName().equals(name)) {
                        descriptor = current;
                        break;
                    }
                }
                if (descriptor == null) {
                    descriptor = workItem.getApprovals().createDescriptor(type, name);
                    workItem.getApprovals().add(descriptor);
                }
                ((Approval)approval).setDescriptorId(((ApprovalDescriptor)descriptor).getId());
            }
            // Runs only after every approval has its descriptor id, so each cumulative state
            // counts all linked approvals.
            List<IApprovalDescriptor> descriptors = workItem.getApprovals().getDescriptors();
            for (IApprovalDescriptor descriptor: descriptors) {
                ((ApprovalDescriptorImpl)descriptor).updateCumulativeState();
            }
        } catch (PropertyNotFoundException x) {
            WorkItemServicePlugin.getDefault().log("Exception while migrating approvals", x); //$NON-NLS-1$
        }
    }

    //----------------------------------------------------------------------
    // Custom Attributes
    
    private void updateCustomAttributes(IWorkItem workItem) throws TeamRepositoryException {
        replaceAttributes(workItem.getProjectArea(), workItem.getCustomAttributes());
    }

    /**
     * Rewrites the list in place, index by index. Each handle maps to the replacement stored for
     * its project area and origin. When none exists, createReplacement records a new one, so the
     * same origin in the same project area yields the same replacement across all work items.
     */
    private void replaceAttributes(IProjectAreaHandle projectArea, List<IAttributeHandle> attributes) throws TeamRepositoryException {
        for (int i = 0; i < attributes.size(); i++) {
            IAttributeHandle attribute = attributes.get(i);
            IAttributeHandle replacement = findReplacement(projectArea, attribute);
            if (replacement == null) {
                replacement = createReplacement(projectArea, attribute);
            }
            attributes.set(i, replacement);
        }
    }

    /**
     * Only current states of custom attributes are recorded; of a built-in attribute only its uuid
     * is kept, by project area and identifier, so that createBuiltInAttributes can map it to the
     * new built-in attribute. The properties are stored under a key built from the attribute's
     * uuid, so readCustomAttribute and createCustomAttributes can rebuild the attribute later.
     */
    private void storeCustomAttribute(IAttribute attribute, boolean isCurrent, IUnknownProperties unknownProperties) throws TeamRepositoryException {
        if (!isCurrent) {
            return;
        }
        if (findAttributeDescriptor(attribute.getIdentifier()) != null) {
            IArbitraryProperties properties = IArbitraryProperties.FACTORY.createArtitraryProperties();
            properties.setString(ORIGIN_PROPERTY, attribute.getItemId().getUuidValue());
            // Uses the project area uuid, a dot and the identifier in place of the attribute uuid.
            // This lets createBuiltInAttributes rebuild the same key from a new built-in attribute
            // without knowing the old uuid.
            getMigrationDataStore().storeArbitraryProperties(getAttributeKey(attribute.getProjectArea().getItemId().getUuidValue() + '.' + attribute.getIdentifier()), properties);
            return;
        }
        try {
            IMigrationDataStore dataStore = getMigrationDataStore();
            IArbitraryProperties properties = IArbitraryProperties.FACTORY.createArtitraryProperties();
            properties.setString(IAttribute.IDENTIFIER_PROPERTY, attribute.getIdentifier());
            properties.setString(IAttribute.TYPE_PROPERTY, attribute.getAttributeType());
            properties.setString(IAttribute.DISPLAY_NAME_PROPERTY, attribute.getDisplayName());
            properties.setReferencedItems(IAttribute.DEPENDENCIES_PROPERTY, new ArrayList<IItemHandle>(attribute.getDependencies()));
            properties.setBoolean(IAttribute.INTERNAL_PROPERTY, isInternal(attribute, unknownProperties));
            dataStore.storeArbitraryProperties(getAttributeKey(attribute.getItemId().getUuidValue()), properties);
        } catch (PropertyNotFoundException x) {
            WorkItemServicePlugin.getDefault().log("Exception while migrating attribute", x); //$NON-NLS-1$
        }
    }

    /**
     * Any nonzero internalFlags value, such as 1 or 4, means internal, and 0 means not internal.
     * The attribute's own setting decides only when the properties object is null or has no
     * internalFlags.
     */
    private boolean isInternal(IAttribute attribute, IUnknownProperties unknownProperties) {
        try {
            if (unknownProperties != null) {
                if (unknownProperties.getInt("internalFlags") != 0) { //$NON-NLS-1$
                    return true;
                } else {
                    return false;
                }
            }
        } catch (PropertyNotFoundException x) {
        }
        return attribute.isInternal();
    }

    /**
     * Builds an unsaved attribute from the properties that storeCustomAttribute recorded under the
     * handle's uuid. It gets the handle's item id and the given project area.
     * updateCustomAttributeValues reads only its identifier and type.
     */
    private IAttribute readCustomAttribute(IProjectAreaHandle projectArea, IAttributeHandle handle) throws TeamRepositoryException {
        IMigrationDataStore dataStore = getMigrationDataStore();
        IArbitraryProperties attributeProperties = dataStore.fetchArbitraryProperties(getAttributeKey(handle.getItemId().getUuidValue()));
        Attribute attribute = (Attribute)IAttribute.ITEM_TYPE.createItem();
        attribute.setItemId(handle.getItemId());
        attribute.setProjectArea(projectArea);
        attribute.setIdentifier(attributeProperties.getString(IAttribute.IDENTIFIER_PROPERTY));
        attribute.setAttributeType(attributeProperties.getString(IAttribute.TYPE_PROPERTY));
        attribute.setFullTextKind("_meta"); //$NON-NLS-1$
        attribute.setDisplayName(attributeProperties.getString(IAttribute.DISPLAY_NAME_PROPERTY));
        attribute.getDependencies().addAll(attributeProperties.getReferencedItems(IAttribute.DEPENDENCIES_PROPERTY));
        attribute.setInternal(attributeProperties.getBoolean(IAttribute.INTERNAL_PROPERTY));
        return attribute;
    }

    /**
     * Called just before migration finishes.
     */
    private void createAttributes() throws TeamRepositoryException {
        IAuditableServer auditableServer = getAuditableServer();
        WorkItemServer workItemServer = (WorkItemServer)WorkItemServerLibraries.getLibrary(auditableServer, IWorkItemServer.class);

        // Built-in attributes are created first, because createCustomAttributes needs their
        // old-to-new uuid map to rewrite dependencies that pointed at built-ins. Work item types
        // are updated for every project area only after all attributes exist.
        Map<UUID, Map<UUID, UUID>> builtInMap = createBuiltInAttributes();
        createCustomAttributes(builtInMap);

        List<IProjectArea> projectAreas = auditableServer.findAuditables(ItemProfile.PROJECT_AREA_DEFAULT, null);
        for (IProjectArea projectArea : projectAreas) {
            workItemServer.updateWorkItemTypes(projectArea, null);
        }
    }
    
    /**
     * Builds, for each project area item id, a map from each built-in attribute's exported uuid to
     * the uuid of its newly created counterpart. If the export recorded summary with uuid A and
     * the new summary has uuid B, the project area's map gets A to B. An identifier with no
     * descriptor, or with no stored key, is left out.
     */
    private Map<UUID, Map<UUID, UUID>> createBuiltInAttributes() throws TeamRepositoryException {
        IAuditableServer auditableServer = getAuditableServer();
        IWorkItemServer workItemServer = (IWorkItemServer)auditableServer.getPeer(IWorkItemCommon.class);
        IMigrationDataStore dataStore = getMigrationDataStore();

        Map<UUID, Map<UUID, UUID>> builtInMap = new HashMap<UUID, Map<UUID,UUID>>();
        
        List<IProjectArea> allProjectAreas = auditableServer.findAuditables(ItemProfile.PROJECT_AREA_DEFAULT, null);
        for (IProjectArea projectArea : allProjectAreas) {
            ((WorkItemServer)workItemServer).createBuiltInAttributes(projectArea, null);
            Map<UUID, UUID> map = new HashMap<UUID, UUID>();
            List<IAttributeHandle> handles = workItemServer.findBuiltInAttributes(projectArea, null);
            List<IAttribute> attributes = auditableServer.resolveAuditables(handles, IAttribute.SMALL_PROFILE, null);
            for (IAttribute attribute : attributes) {
                UUID oldUUID = null;
                for (AttributeDescriptor descriptor : AttributeIdentifiers.ATTRIBUTE_DESCRIPTORS) {
                    if (attribute.getIdentifier().equals(descriptor.getIdentifier())) {
                        try {
                            // This key matches the one storeCustomAttribute wrote for built-ins:
                            // the project area uuid, a dot, then the identifier.
                            oldUUID = dataStore.fetchArbitraryProperties(getAttributeKey(projectArea.getItemId().getUuidValue() + '.' + attribute.getIdentifier())).getUUID(ORIGIN_PROPERTY);
                        } catch (ItemNotFoundException e) {
                            // the exported data has no built-in attribute of this identifier
                        }
                        // Stops at the first descriptor with this identifier, whether or not a
                        // stored origin was found.
                        break;
                    }
                }
                if (oldUUID != null) {
                    map.put(oldUUID, attribute.getItemId());
                }
            }
            builtInMap.put(projectArea.getItemId(), map);
        }
        return builtInMap;
    }
    
    /**
     * Walks the attribute mapping by index. Entry i gives a project area, the old attribute handle
     * and the replacement handle, and the old attribute's stored properties become a new attribute
     * saved under the replacement's item id. The loop bound is read again on each pass because
     * projectAreas is reassigned after a replacement is created. Entries appended for dependencies
     * are therefore created by later passes of this same loop.
     */
    @SuppressWarnings("unchecked")
    private void createCustomAttributes(Map<UUID, Map<UUID, UUID>> builtInMap) throws TeamRepositoryException {
        IWorkItemServer workItemServer = getWorkItemServer();
        IMigrationDataStore dataStore = getMigrationDataStore();
        IArbitraryProperties properties = fetchAttributeMapping();
        List<IItemHandle> projectAreas = properties.getReferencedItems(PROJECT_AREAS_PROPERTY);
        List<IItemHandle> origins = properties.getReferencedItems(ORIGINS_PROPERTY);
        List<IItemHandle> replacements = properties.getReferencedItems(REPLACEMENTS_PROPERTY);
        for (int i = 0; i < projectAreas.size(); i++) {
            IProjectAreaHandle projectArea = (IProjectAreaHandle)projectAreas.get(i);
            IAttributeHandle origin = (IAttributeHandle)origins.get(i);
            IAttributeHandle replacement = (IAttributeHandle)replacements.get(i);
            IArbitraryProperties attributeProperties = dataStore.fetchArbitraryProperties(getAttributeKey(origin.getItemId().getUuidValue()));
            IAttribute attribute = workItemServer.createNewAttribute(
                    projectArea,
                    attributeProperties.getString(IAttribute.IDENTIFIER_PROPERTY),
                    attributeProperties.getString(IAttribute.TYPE_PROPERTY),
                    "_meta", //$NON-NLS-1$
                    null);
            ((Attribute)attribute).setItemId(replacement.getItemId());
            attribute.setDisplayName(attributeProperties.getString(IAttribute.DISPLAY_NAME_PROPERTY));
            List<IItemHandle> dependencies = attributeProperties.getReferencedItems(IAttribute.DEPENDENCIES_PROPERTY);
            // A dependency is resolved first through this project area's built-in map, then
            // through an existing replacement, and only then by creating a new replacement.
            for (IItemHandle dependency : dependencies) {
                IAttributeHandle newDependency = null;
                Map<UUID, UUID> map = builtInMap.get(projectArea.getItemId());
                if (map.containsKey(dependency.getItemId())) {
                    newDependency = (IAttributeHandle)IAttribute.ITEM_TYPE.createItemHandle(map.get(dependency.getItemId()), null);
                }
                if (newDependency == null) {
                    newDependency = findReplacement(projectArea, (IAttributeHandle)dependency);
                    if (newDependency == null) {
                        newDependency = createReplacement(projectArea, (IAttributeHandle)dependency);
                        // createReplacement stored a longer mapping and cleared the cache. The
                        // three lists are fetched again so they include the new entry and stay
                        // aligned with the outer loop's index.
                        properties = fetchAttributeMapping();
                        projectAreas = properties.getReferencedItems(PROJECT_AREAS_PROPERTY);
                        origins = properties.getReferencedItems(ORIGINS_PROPERTY);
                        replacements = properties.getReferencedItems(REPLACEMENTS_PROPERTY);
                    }
                }
                // Each path above yields a handle, so every old dependency gets exactly one new
                // dependency.
                Assert.isNotNull(newDependency);
                attribute.getDependencies().add(newDependency);
            }
            attribute.setInternal(attributeProperties.getBoolean(IAttribute.INTERNAL_PROPERTY));
            workItemServer.saveAttribute(attribute, null);
        }
    }

    /**
     * Scans the parallel lists in order. A match needs both the project area and the origin at the
     * same index, and the first match wins; no match gives null.
     */
    private IAttributeHandle findReplacement(IProjectAreaHandle projectArea, IAttributeHandle attribute) throws TeamRepositoryException {
        IArbitraryProperties properties = fetchAttributeMapping();
        List<IItemHandle> projectAreas = properties.getReferencedItems(PROJECT_AREAS_PROPERTY);
        List<IItemHandle> origins = properties.getReferencedItems(ORIGINS_PROPERTY);
        List<IItemHandle> replacements = properties.getReferencedItems(REPLACEMENTS_PROPERTY);
        IAttributeHandle replacement = null;
        for (int i = 0; i < projectAreas.size(); i++) {
            if (projectArea.sameItemId(projectAreas.get(i)) && (attribute.sameItemId(origins.get(i)))) {
                replacement = (IAttributeHandle)replacements.get(i);
                break;
            }
        }
        return replacement;
    }

    /**
     * Appends one entry to all three lists, using a freshly generated uuid for the replacement,
     * then stores the table, which also clears the cache. Appending to all three together keeps
     * the index alignment that fetchAttributeMapping asserts.
     */
    @SuppressWarnings("unchecked")
    private IAttributeHandle createReplacement(IProjectAreaHandle projectArea, IAttributeHandle attribute) throws TeamRepositoryException {
        IArbitraryProperties properties = fetchAttributeMapping();
        List<IItemHandle> projectAreas = properties.getReferencedItems(PROJECT_AREAS_PROPERTY);
        List<IItemHandle> origins = properties.getReferencedItems(ORIGINS_PROPERTY);
        List<IItemHandle> replacements = properties.getReferencedItems(REPLACEMENTS_PROPERTY);
        projectAreas.add(projectArea);
        properties.setReferencedItems(PROJECT_AREAS_PROPERTY, projectAreas);
        origins.add(attribute);
        properties.setReferencedItems(ORIGINS_PROPERTY, origins);
        IAttributeHandle replacement = (IAttributeHandle)IAttribute.ITEM_TYPE.createItemHandle(UUID.generate(), null);
        replacements.add(replacement);
        properties.setReferencedItems(REPLACEMENTS_PROPERTY, replacements);
        storeAttributeMapping(properties);
        return replacement;
    }

    /**
     * Clearing the cache before storing makes the next fetchAttributeMapping read the stored table
     * again.
     */
    private void storeAttributeMapping(IArbitraryProperties properties) throws TeamRepositoryException {
        IMigrationDataStore dataStore = getMigrationDataStore();
        fCachedAttributeMapping = null;
        dataStore.storeArbitraryProperties(ATTRIBUTE_MAPPING_KEY, properties);
    }

    /**
     * Returns the cached table when there is one. Otherwise it loads the table, or starts three
     * empty lists when nothing has been stored yet, and asserts that the three lists have equal
     * length before caching.
     */
    private IArbitraryProperties fetchAttributeMapping() throws TeamRepositoryException {
        if (fCachedAttributeMapping != null) {
            return fCachedAttributeMapping;
        }
        IArbitraryProperties properties;
        try {
            IMigrationDataStore dataStore = getMigrationDataStore();
            properties = dataStore.fetchArbitraryProperties(ATTRIBUTE_MAPPING_KEY);
        } catch (ItemNotFoundException e) {
            properties = IArbitraryProperties.FACTORY.createArtitraryProperties();
            properties.setReferencedItems(PROJECT_AREAS_PROPERTY, new ArrayList<IItemHandle>());
            properties.setReferencedItems(ORIGINS_PROPERTY, new ArrayList<IItemHandle>());
            properties.setReferencedItems(REPLACEMENTS_PROPERTY, new ArrayList<IItemHandle>());
        }
        List<IItemHandle> projectAreas = properties.getReferencedItems(PROJECT_AREAS_PROPERTY);
        List<IItemHandle> origins = properties.getReferencedItems(ORIGINS_PROPERTY);
        List<IItemHandle> replacements = properties.getReferencedItems(REPLACEMENTS_PROPERTY);
        Assert.isTrue(projectAreas.size() == origins.size());
        Assert.isTrue(origins.size() == replacements.size());
        fCachedAttributeMapping = properties;
        return properties;
    }

    /**
     * Prefixes the given text with ATTRIBUTE_KEY to form a data store key. The text is either an
     * attribute uuid or a project area uuid joined to an identifier.
     */
    private String getAttributeKey(String uuid) {
        return new StringBuilder().append(ATTRIBUTE_KEY).append(uuid).toString();
    }

    /**
     * Cached attribute mapping; null means the next fetch reads the data store.
     */
    private IArbitraryProperties fCachedAttributeMapping;
    private static final String PROJECT_AREAS_PROPERTY = "projectAreas"; //$NON-NLS-1$
    private static final String ORIGINS_PROPERTY = "origins"; //$NON-NLS-1$
    private static final String ORIGIN_PROPERTY = "origin"; //$NON-NLS-1$
    private static final String REPLACEMENTS_PROPERTY = "replacements"; //$NON-NLS-1$
    /**
     * Data store keys for the attribute step share this prefix.
     */
    private static final String MIGRATION_0_10_0_11_KEY = "com.ibm.team.workitem.0_10-0_11."; //$NON-NLS-1$
    private static final String ATTRIBUTE_KEY = MIGRATION_0_10_0_11_KEY + "attribute."; //$NON-NLS-1$
    private static final String ATTRIBUTE_MAPPING_KEY = MIGRATION_0_10_0_11_KEY + "attribute_mapping"; //$NON-NLS-1$

    //----------------------------------------------------------------------
    // Interval -> Iteration
    
    private static final UUID NULL_INTERVAL_ITEM_ID = UUID.valueOf("_PcXkkOlsEdqvmO7tWfyVkA"); //$NON-NLS-1$
    
    /**
     * Only current intervals other than NULL_INTERVAL_ITEM_ID are kept. The raw item is stored,
     * and an iteration handle with the interval's own item id is appended to the intervals list,
     * so the interval id is reused as the iteration id.
     */
    private void storeInterval(IDynamicItem item, boolean isCurrent) throws TeamRepositoryException {
        if (isCurrent && !item.getItemId().equals(NULL_INTERVAL_ITEM_ID)) {
            IMigrationDataStore dataStore = getMigrationDataStore();
            dataStore.storeUnknownItem(item);
            IArbitraryProperties properties;
            try {
                properties = dataStore.fetchArbitraryProperties(INTERVALS_KEY);
            } catch (ItemNotFoundException e) {
                properties = IArbitraryProperties.FACTORY.createArtitraryProperties();
                properties.setReferencedItems(INTERVALS_PROPERTY, new ArrayList<IItemHandle>());
            }
            List<IItemHandle> intervals = properties.getReferencedItems(INTERVALS_PROPERTY);
            intervals.add(IIteration.ITEM_TYPE.createItemHandle(item.getItemId(), null));
            properties.setReferencedItems(INTERVALS_PROPERTY, intervals);
            dataStore.storeArbitraryProperties(INTERVALS_KEY, properties);
        }
    }

    /**
     * Data store keys for the interval step share this prefix.
     */
    private static final String MIGRATION_0_11_0_12_KEY = "com.ibm.team.workitem.0_11-0_12."; //$NON-NLS-1$
    private static final String INTERVALS_KEY = MIGRATION_0_11_0_12_KEY + "intervals"; //$NON-NLS-1$
    private static final String INTERVALS_PROPERTY = "intervals"; //$NON-NLS-1$

    /**
     * A target interval becomes an iteration handle with the same item id, which matches the ids
     * storeInterval records. A null reference or NULL_INTERVAL_ITEM_ID clears the target. A
     * missing property only logs and leaves the target unchanged.
     */
    private void updateTarget(IWorkItem workItem, boolean isCurrent, IUnknownProperties unknownProperties) {
        if (unknownProperties == null) {
            WorkItemServicePlugin.getDefault().log("Old target not found");
            return;
        }
        try {
            IDynamicItemHandle handle = unknownProperties.getDynamicReferencedItem("target"); //$NON-NLS-1$
            if (handle != null && !NULL_INTERVAL_ITEM_ID.equals(handle.getItemId())) {
                workItem.setTarget((IIterationHandle)IIteration.ITEM_TYPE.createItemHandle(handle.getItemId(), null));
            } else {
                workItem.setTarget(null);
            }
        } catch (PropertyNotFoundException x) {
            WorkItemServicePlugin.getDefault().log("Exception while migrating target", x);
        }
    }

    //----------------------------------------------------------------------
    // Category Description

    private void updateDescription(ICategory category, boolean isCurrent, IUnknownProperties unknownProperties) {
        // The stored description text is read as plain text and encoded again as XML. It is then
        // shortened if it exceeds the category description limit.
        String plain = category.getHTMLDescription().getXMLText();
        XMLString updated = XMLString.createFromPlainText(plain);
        String truncated = truncateString(category, ICategory.DESCRIPTION_PROPERTY, updated.getXMLText());
        category.setHTMLDescription(XMLString.createFromXMLText(truncated));
    }

    //----------------------------------------------------------------------
    // Truncation
    
    private String truncateString(ICategory category, String property, String value) {
        // Returns the value unchanged when it fits. Otherwise the Utils limit for this category
        // property decides the shortened text, and the change is logged with both lengths.
        if (!Utils.isTooLong(ICategory.ITEM_TYPE, property, value)) {
            return value;
        }
        String newValue = Utils.shorten(ICategory.ITEM_TYPE, property, value);
        WorkItemServicePlugin.getDefault().log(new StringBuilder()
            .append("Truncating property '").append(property)
            .append("' in category '").append(category.getName()).append("'")
            .append(" from ").append(value.length()).append(" to ").append(newValue.length())
            .append(" characters")
            .toString());
        return newValue;
    }

    private static final String CATEGORY_CONTENT_KEY_PREFIX = "categoryContentKey"; //$NON-NLS-1$
    private static final String ARBITRARY_PROPERTY_NAME_CATEGORY_CONTENT = "categoryContent"; //$NON-NLS-1$

    /**
     * Archives every category that is not listed as active in the stored category content of any
     * project area. It starts from all categories and removes each project area's active set. What
     * remains is resolved, copied and saved with the archived flag.
     */
    private void migrateCategoryXML() throws TeamRepositoryException {
        IAuditableServer auditableServer = getAuditableServer();
        IWorkItemServer workItemServer = getWorkItemServer();
        
        Set<ICategoryHandle> handles = new ItemHandleAwareHashSet(WorkItemQueries.all(auditableServer, ICategory.ITEM_TYPE).toList(null));
        List<IProjectArea> projectAreas = auditableServer.findAuditables(ItemProfile.createFullProfile(IProjectArea.ITEM_TYPE), null);
        for (IProjectArea projectArea : projectAreas) {
            List<ICategoryHandle> active = findActiveCategories(projectArea);
            handles.removeAll(active);
        }
        List<ICategory> categories = auditableServer.resolveAuditables(new ArrayList<ICategoryHandle>(handles), ICategory.FULL_PROFILE, null);
        for (ICategory category : categories) {
            category = (ICategory)category.getWorkingCopy();
            ((Category)category).setArchived(true);
            workItemServer.saveCategory(category, null);
        }
    }

    /**
     * Reads the content id stored under the categoryContentKey prefix plus the project area uuid,
     * fetches that content as UTF-8 XML and collects every category id in it. A missing entry or
     * content id gives an empty list. Read and parse failures are rethrown as
     * TeamRepositoryException.
     */
    private List<ICategoryHandle> findActiveCategories(IProjectArea projectArea) throws TeamRepositoryException {
        List<ICategoryHandle> result = new ArrayList<ICategoryHandle>();
        IMigrationDataStore dataStore = getMigrationDataStore();
        IArbitraryProperties contentProperties = null;
        try {
            contentProperties = dataStore.fetchArbitraryProperties(CATEGORY_CONTENT_KEY_PREFIX + projectArea.getItemId().getUuidValue());
        } catch (ItemNotFoundException x) {
        }
        if (contentProperties != null) {
            UUID uuid = contentProperties.getUUID(ARBITRARY_PROPERTY_NAME_CATEGORY_CONTENT);
            if (uuid != null) {
                Content content = RepositoryPackage.eINSTANCE.getRepositoryFactory().createContent();
                content.setContentId(uuid);
                try {
                    XMLMemento memento = XMLMemento.createReadRoot(getInputStream(content));
                    read(result, memento);
                } catch (IOException x) {
                    throw new TeamRepositoryException(x);
                } catch (CoreException x) {
                    throw new TeamRepositoryException(x);
                }
            }
        }
        return result;
    }

    /**
     * Walks the memento depth first. Each "category" child adds its categoryID as a handle before
     * its own children are read, so nested categories at any depth count as active.
     */
    private void read(List<ICategoryHandle> result, IMemento memento) {
        IMemento[] children = memento.getChildren("category");
        for (IMemento childmemento : children) {
            String categoryid = childmemento.getString(CATEGORY_ID);
            result.add((ICategoryHandle) ICategory.ITEM_TYPE.createItemHandle(UUID.valueOf(categoryid), null));
            read(result, childmemento);
        }
    }

    /**
     * Wraps the fetched content in a UTF-8 reader for XMLMemento.
     */
    private Reader getInputStream(IContent content) throws IOException, TeamRepositoryException {
        return new InputStreamReader(fetchContent(content), "UTF-8");
    }

    private static final String UTF_8 = "UTF-8";
    private static final String CATEGORY_ID = "categoryID";
    private static final String CATEGORY_KEY = "category";

    //----------------------------------------------------------------------
    // M2 category -> M3 category
    
    private static final String DEFAULT_DEVELOPMENTLINE_STATEEXTENSION = "com.ibm.team.workitem.defaultdevelopmentline";
    private static final String DEFAULT_DEVELOPMENT_LINE_KEY_PREFIX = "defaultDevLineKey"; //$NON-NLS-1$
    private static final String ARBITRARY_PROPERTY_NAME_DEFAULT_DEVELOPMENT_LINE = "defaultDevLine"; //$NON-NLS-1$

    /**
     * Migrate M2 to M3. The root team area of the default development line becomes
     * the default team area of the root category.
     */
    private void migrateTeamAreaAssociationsM3() throws TeamRepositoryException {
        IAuditableServer auditableServer = (IAuditableServer)getService(IAuditableServer.class);
        WorkItemServer workItemServer = (WorkItemServer)WorkItemServerLibraries.getLibrary(auditableServer, IWorkItemServer.class);
        List<IProjectArea> projectAreas = auditableServer.findAuditables(ItemProfile.createFullProfile(IProjectArea.ITEM_TYPE), null);
        for (IProjectArea projectArea : projectAreas) {
            IDevelopmentLineHandle defaultLine;
            // Data from "0.11" or earlier keeps the default line's id in the data store. Later
            // data up to "2" keeps it in a string extension on the project area.
            if (isMigratingFrom(M2)) {
                defaultLine = findM2DefaultDevelopmentLine(projectArea);
            } else {
                defaultLine = findM3D1DefaultDevelopmentLine(projectArea);
            }

            // The root category collects the root team area of each development line that has one,
            // and the team area on the default line becomes its default.
            Category rootCategory = (Category)workItemServer.findRootCategory(projectArea, ICategory.FULL_PROFILE, null).getWorkingCopy();
            for (IDevelopmentLineHandle developmentLine : projectArea.getDevelopmentLines()) {
                ITeamAreaHandle teamArea = findRootTeamArea(projectArea, developmentLine);
                if (teamArea != null) {
                    if (developmentLine.sameItemId(defaultLine)) {
                        rootCategory.setDefaultTeamArea(teamArea);
                    }
                    rootCategory.getTeamAreas().add(teamArea);
                }
            }
            workItemServer.saveCategory(rootCategory, null);

            // for the other categories, use their team area on the default development line as default
            if (defaultLine != null) {
                // Each other category gets as its default the first of its team areas whose
                // development line is the default line. A working copy is made only then, so
                // categories with no such team area are not saved.
                QueryIterator<ICategoryHandle> categoryIter = WorkItemQueries.categoryByProjectArea(auditableServer, projectArea);
                List<ICategory> list = auditableServer.resolveAuditables(categoryIter.toList(null), ICategory.FULL_PROFILE, null);
                Set<ICategory> categories = new ItemHandleAwareHashSet(list);
                categories.remove(rootCategory);
                ITeamAreaHierarchy hierarchy = projectArea.getTeamAreaHierarchy();
                for (ICategory category : categories) {
                    for (ITeamAreaHandle teamArea : new ArrayList<ITeamAreaHandle>(((Category)category).getTeamAreas())) {
                        if (defaultLine.sameItemId(hierarchy.getDevelopmentLine(teamArea))) {
                            category = (ICategory)category.getWorkingCopy();
                            ((Category)category).setDefaultTeamArea(teamArea);
                            break;
                        }
                    }
                    if (category.isWorkingCopy()) {
                        workItemServer.saveCategory(category, null);
                    }
                }
            }
        }
    }

    /**
     * Returns the first root team area whose development line matches. In an archived project area
     * the first match is returned without resolving it. Otherwise archived team areas are skipped
     * and the search goes on, and null comes back when none qualifies.
     */
    private ITeamAreaHandle findRootTeamArea(IProjectArea projectArea, IDevelopmentLineHandle developmentLine) throws TeamRepositoryException {
        IAuditableServer auditableServer = (IAuditableServer)getService(IAuditableServer.class);
        ITeamAreaHierarchy hierarchy = projectArea.getTeamAreaHierarchy();
        for (ITeamAreaHandle root : hierarchy.getRoots()){
            if (developmentLine.sameItemId(hierarchy.getDevelopmentLine(root))) {
                if (projectArea.isArchived()) {
                    return root;
                } else {
                    ITeamArea teamArea = (ITeamArea)auditableServer.resolveAuditable(root, ItemProfile.createFullProfile(ITeamArea.ITEM_TYPE), null);
                    if (!teamArea.isArchived()) {
                        return root;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Looks up the line by its id string, not its uuid: the stored defaultDevLine value is
     * compared with each development line's getId. A missing entry, an empty id or no matching
     * line gives null.
     */
    private IDevelopmentLineHandle findM2DefaultDevelopmentLine(IProjectArea projectArea) throws TeamRepositoryException {
        IAuditableServer auditableServer = (IAuditableServer)getService(IAuditableServer.class);
        IMigrationDataStore migrationDataStore = getMigrationDataStore();
        String key =  DEFAULT_DEVELOPMENT_LINE_KEY_PREFIX + projectArea.getItemId().getUuidValue();
        IArbitraryProperties properties;
        try {
            properties = migrationDataStore.fetchArbitraryProperties(key);
        } catch (ItemNotFoundException e) {
            return null;
        }
        String id = properties.getString(ARBITRARY_PROPERTY_NAME_DEFAULT_DEVELOPMENT_LINE);
        if (id == null || id.length() == 0) {
            return null;
        }
        List<IDevelopmentLine> developmentLines = auditableServer.resolveAuditables(
                Arrays.asList(projectArea.getDevelopmentLines()), 
                ItemProfile.DEVELOPMENT_LINE_DEFAULT, 
                null);
        for (IDevelopmentLine developmentLine : developmentLines) {        
            if (id.equals(developmentLine.getId())) {
                return developmentLine;
            }
        }
        return null;
    }

    /**
     * Reads the default development line from the project area's string extension,
     * falling back to the M2 location.
     */
    private IDevelopmentLineHandle findM3D1DefaultDevelopmentLine(IProjectArea projectArea) throws TeamRepositoryException {
        IAuditableServer auditableServer = (IAuditableServer)getService(IAuditableServer.class);
        // The extension holds a uuid value, which is turned directly into a development line
        // handle.
        String defaultLine = ((IExtensibleItem)projectArea).getStringExtension(DEFAULT_DEVELOPMENTLINE_STATEEXTENSION);
        if (defaultLine == null || defaultLine.length() == 0) {
            return findM2DefaultDevelopmentLine(projectArea);
        }
        return (IDevelopmentLineHandle)auditableServer.createAuditableHandle(
                IDevelopmentLine.ITEM_TYPE, 
                UUID.valueOf(defaultLine), 
                null);
    }

    //----------------------------------------------------------------------
    // Attribute Types

    private void updateCustomAttributeType(IAttribute attribute) {
        // Built-in identifiers keep the type that updateBuiltInAttribute set. Other attributes
        // take their type from the customAttributeTypeMap configuration when that type is
        // supported, and any type still unsupported falls back to "string". An identifier absent
        // from the map keeps its current type if that type is supported.
        if (findAttributeDescriptor(attribute.getIdentifier()) != null) {
            return;
        }
        String attributeType = fAttributeTypeMap3_4.get(attribute.getIdentifier());
        if (attributeType != null && AttributeTypes.isSupportedCustomAttributeType(attributeType)) {
            ((Attribute)attribute).setAttributeType(attributeType);
        }
        if (!AttributeTypes.isSupportedCustomAttributeType(attribute.getAttributeType())) {
            ((Attribute)attribute).setAttributeType("string"); //$NON-NLS-1$
        }
    }

    /**
     * Read when the handler is constructed. A missing or unreadable file yields an empty map;
     * getSubMap then logs and returns an empty map, so no custom type is remapped.
     */
    private Map<String, Map<String, String>> fConfiguration3_4 = readMap("/behavior/import/configuration3_4", "migration_configuration_3-4.xml"); //$NON-NLS-1$ //$NON-NLS-2$
    private Map<String, String> fAttributeTypeMap3_4 = getSubMap(fConfiguration3_4, "customAttributeTypeMap"); //$NON-NLS-1$

    //----------------------------------------------------------------------
    // APT sequence value
    
    /*
     * Drop attribute and migrate value to APT sequence value.
     */
    private static final String APT_SEQ_VALUE = "com.ibm.team.apt.sequence.value"; //$NON-NLS-1$
    private static final String APT_SEQ_START = "com.ibm.team.apt.sequence.start"; //$NON-NLS-1$
    private static final String ALL = "all"; //$NON-NLS-1$
    /**
     * Attributes with these identifiers are withheld in preSaveAttribute and removed from work
     * items in updateCustomAttributeValues. A string value of the sequence value attribute moves
     * to the work item's internal sequence value.
     */
    private static final List<String> DROP_ATTRIBUTES = Arrays.asList(
            new String[] { APT_SEQ_VALUE, APT_SEQ_START, ALL });
    private boolean shouldDropAttribute(IAttribute attribute) {
        return DROP_ATTRIBUTES.contains(attribute.getIdentifier());
    }

    /**
     * Rebuilds each custom attribute from stored properties, assembles its old value from string
     * extension segments and clears those segments. Dropped attributes are removed from the work
     * item; others get the old value back, shortened by storage size. smallString uses the small
     * limit, mediumString and mediumHtml use the medium limit, string and html use the large
     * limit, and enumeration values are shortened by their identifier text to the small limit.
     */
    private void updateCustomAttributeValues(IWorkItem workItem) throws TeamRepositoryException {
        // Iterates a copy because removeCustomAttribute changes the work item's list.
        for (IAttributeHandle handle : new ArrayList<IAttributeHandle>(workItem.getCustomAttributes())) {
            IAttribute attribute = readCustomAttribute(workItem.getProjectArea(), handle);
            Object value = getOldCustomAttributeValue(workItem, attribute);
            // Clearing has to follow reading, because the old value lives only in these
            // extensions.
            clearOldCustomAttributeValue(workItem, attribute);
            if (APT_SEQ_VALUE.equals(attribute.getIdentifier()) && (value instanceof String)) {
                ((WorkItem)workItem).setInternalSequenceValue((String)value);
            }
            if (shouldDropAttribute(attribute)) {
                workItem.removeCustomAttribute(attribute);
            } else {
                if (value != null) {
                    if ("smallString".equals(attribute.getAttributeType())) { //$NON-NLS-1$
                        value = truncateString(workItem, attribute, Utils.SMALL_STRING_EXTENSION_VALUE_PROPERTY, (String)value);
                    } else if ("mediumString".equals(attribute.getAttributeType())) { //$NON-NLS-1$
                        value = truncateString(workItem, attribute, Utils.MEDIUM_STRING_EXTENSION_VALUE_PROPERTY, (String)value);
                    } else if ("string".equals(attribute.getAttributeType())) { //$NON-NLS-1$
                        value = truncateString(workItem, attribute, Utils.LARGE_STRING_EXTENSION_VALUE_PROPERTY, (String)value);
                    } else if ("mediumHtml".equals(attribute.getAttributeType())) { //$NON-NLS-1$
                        value = truncateString(workItem, attribute, Utils.MEDIUM_STRING_EXTENSION_VALUE_PROPERTY, (String)value);
                    } else if ("html".equals(attribute.getAttributeType())) { //$NON-NLS-1$
                        value = truncateString(workItem, attribute, Utils.LARGE_STRING_EXTENSION_VALUE_PROPERTY, (String)value);
                    } else if (AttributeTypes.isEnumerationAttributeType(attribute.getAttributeType())) {
                        String string = ((Identifier<?>)value).getStringIdentifier();
                        string = truncateString(workItem, attribute, Utils.SMALL_STRING_EXTENSION_VALUE_PROPERTY, string);
                        value = Identifier.create(((Identifier<?>)value).getType(), string);
                    } else {
                        WorkItemServicePlugin.getDefault().log(new StringBuilder().append("Unexpected attribute type: ").append(attribute.getAttributeType()).toString());
                    }
                }
                // A null value is passed to setValue unchanged.
                workItem.setValue(attribute, value);
            }
        }
    }

    /**
     * Concatenates segments until the first missing key. With "ab" at index 0, "cd" at index 1 and
     * nothing at index 2, the value is "abcd"; nothing at index 0 gives null. For enumeration
     * types, null or "" becomes null, and any other text becomes an identifier of the attribute
     * type's enumeration.
     */
    private Object getOldCustomAttributeValue(IWorkItem workItem, IAttribute attribute) {
        String segment = ((IExtensibleItem)workItem).getStringExtension(
                getOldStateExtensionKey(attribute, 0));
        String value = segment;
        for (int i = 1; segment != null; i++) {
            segment = ((IExtensibleItem)workItem).getStringExtension(
                    getOldStateExtensionKey(attribute, i));
            if (segment != null) {
                value += segment;
            }
        }
        if (AttributeTypes.isEnumerationAttributeType(attribute.getAttributeType())) {
            if (value == null || "".equals(value)) { //$NON-NLS-1$
                return null;
            }
            AttributeType attributeType = AttributeTypes.getAttributeType(attribute.getAttributeType());
            return Identifier.create(((EnumerationAttributeType)attributeType).getEnumerationType(), value);
        } else {
            return value;
        }
    }

    /**
     * Sets each segment to null, starting at index 0 and stopping at the first missing key. This
     * is the same range getOldCustomAttributeValue read.
     */
    private void clearOldCustomAttributeValue(IWorkItem workItem, IAttribute attribute) {
        for (int i = 0; ((IExtensibleItem)workItem).getStringExtension(getOldStateExtensionKey(attribute, i)) != null; i++) {
            ((IExtensibleItem)workItem).setStringExtension(
                    getOldStateExtensionKey(attribute, i), null);
        }
    }

    /**
     * Index 0 has no bracket. For identifier "foo", segment 0 gives
     * "com.ibm.team.workitem.client.attribute.foo" and segment 2 gives
     * "com.ibm.team.workitem.client.attribute[2].foo".
     */
    private String getOldStateExtensionKey(final IAttribute attribute, int segment) {
        String prefix = "com.ibm.team.workitem.client.attribute"; //$NON-NLS-1$
        if (segment > 0) {
            prefix += "[" + segment + "]"; //$NON-NLS-1$ //$NON-NLS-2$
        }
        return prefix + "." + attribute.getIdentifier(); //$NON-NLS-1$
    }

    //----------------------------------------------------------------------
    // Summary length
    
    private void truncateSummary(IWorkItem workItem) throws TeamRepositoryException {
        // The summary is shortened against the summary property's own storage limit.
        String summary = truncateString(workItem, IWorkItem.SUMMARY_PROPERTY, ((WorkItem)workItem).getSummary());
        ((WorkItem)workItem).setSummary(summary);
    }

    private String truncateString(IWorkItem workItem, String property, String value) {
        return truncateString(workItem, property, property, value);
    }

    private String truncateString(IWorkItem workItem, IAttribute attribute, String storageProperty, String value) {
        return truncateString(workItem, attribute.getIdentifier(), storageProperty, value);
    }

    /**
     * The storage property chooses which Utils limit applies, while the identifier only names the
     * attribute in the log line. A value that fits is returned as is.
     */
    private String truncateString(IWorkItem workItem, String identifier, String storageProperty, String value) {
        if (!Utils.isTooLong(IWorkItem.ITEM_TYPE, storageProperty, value)) {
            return value;
        }
        String newValue = Utils.shorten(IWorkItem.ITEM_TYPE, storageProperty, value);
        WorkItemServicePlugin.getDefault().log(new StringBuilder()
        .append("Truncating attribute '").append(identifier)
        .append("' in work item ").append(workItem.getId())
        .append(" from ").append(value.length()).append(" to ").append(newValue.length())
        .append(" characters")
        .toString());
        return newValue;
    }

    //----------------------------------------------------------------------
    // Duplicate references

    public void removeDuplicateReferences(IWorkItem workItem) {
        // Drops repeated entries from the exported lists. Item handles are compared by item id and
        // helpers by internal id.
        removeDuplicates(((WorkItem)workItem).getInternalSubscriptions());
        removeDuplicates(((WorkItem)workItem).getCustomAttributes());
        removeDuplicateHelpers(((WorkItem)workItem).getInternalComments());
        removeDuplicateHelpers(((WorkItem)workItem).getInternalApprovalDescriptors());
        removeDuplicateHelpers(((WorkItem)workItem).getInternalApprovals());
    }

    private void removeDuplicateAttributes(IAttribute attribute) {
        removeDuplicates(((Attribute)attribute).getDependencies());
    }

    private void removeDuplicateTeamAreas(ICategory category) {
        removeDuplicates(((Category)category).getTeamAreas());
    }

    /**
     * Iterates a copy so removals from the live list do not disturb the loop. The first sighting
     * of an item id is recorded, and each later sighting removes one entry from the list.
     */
    private void removeDuplicates(List<? extends IAuditableHandle> handles) {
        Set<UUID> seen = new HashSet<UUID>();
        for (IAuditableHandle handle: new ArrayList<IAuditableHandle>(handles)) {
            UUID uuid = handle.getItemId();
            if (seen.contains(uuid)) {
                handles.remove(handle);
            } else {
                seen.add(uuid);
            }
        }
    }

    /**
     * Works like removeDuplicates, keyed by the helper's internal id.
     */
    private void removeDuplicateHelpers(List<? extends IHelper> helpers) {
        Set<UUID> seen = new HashSet<UUID>();
        for (IHelper helper: new ArrayList<IHelper>(helpers)) {
            UUID uuid = ((Helper)helper).getInternalId();
            if (seen.contains(uuid)) {
                helpers.remove(helper);
            } else {
                seen.add(uuid);
            }
        }
    }

    //----------------------------------------------------------------------
    // M4D1 category -> M4 category

    private void migrateTeamAreaAssociationsM4D1() throws TeamRepositoryException {
        IAuditableServer auditableServer = (IAuditableServer)getService(IAuditableServer.class);
        List<IProjectArea> projectAreas = auditableServer.findAuditables(ItemProfile.createFullProfile(IProjectArea.ITEM_TYPE), null);
        for (IProjectArea projectArea : projectAreas) {
            migrateTeamAreaAssociationsM4D1(projectArea);
        }
    }

    /**
     * Sorts the project area's categories by category id so each parent comes before its
     * subcategories, then updateCategory walks them once, starting from the first. The asserts
     * require at least one category, no leftover category after the walk, and a used-up iterator.
     * A category that does not lie under the first one breaks them. The project area must be fully
     * resolved, because its team area hierarchy is read.
     */
    public void migrateTeamAreaAssociationsM4D1(IProjectArea projectArea) throws TeamRepositoryException {
        IAuditableServer auditableServer = (IAuditableServer)getService(IAuditableServer.class);
        Assert.isTrue(projectArea.isComplete());
        QueryIterator<ICategoryHandle> categoryIter = WorkItemQueries.categoryByProjectArea(auditableServer, projectArea);
        List<ICategory> categories = auditableServer.resolveAuditables(categoryIter.toList(null), ICategory.FULL_PROFILE, null);
        categories = new ArrayList<ICategory>(categories);
        // With ids "/a", "/a/b", "/a/b/c" and "/a/d", this order places each parent directly
        // before its descendants.
        Collections.sort(categories, new Comparator<ICategory>() {
            public int compare(ICategory o1, ICategory o2) {
                return o1.getCategoryId().compareTo(o2.getCategoryId());
            }
        });
        Assert.isTrue(!categories.isEmpty());
        Iterator<ICategory> iter = categories.iterator();
        Category unexpected = updateCategory(projectArea, iter, (Category)iter.next().getWorkingCopy(), null, new ItemHandleAwareHashMap(), false, false);
        Assert.isTrue(unexpected == null);
        Assert.isTrue(!iter.hasNext());
    }

    /**
     * Saves current, then recursively each following category under it, and returns the first
     * category that is not under it, or null at the end. It inherits the nearest default team area
     * and keeps one team area per development line, starting from the parent's choices. A filtered
     * or archived ancestor makes all its descendants filtered or archived. For "/a", "/a/b",
     * "/a/b/c", "/a/d": "/a/b/c" returns "/a/d", "/a/b" passes it up, and "/a" handles it and gets
     * null.
     */
    private Category updateCategory(IProjectArea projectArea, Iterator<ICategory> iter, Category current, ITeamAreaHandle defaultAssociation, ItemHandleAwareHashMap associations, boolean filtered, boolean archived) throws TeamRepositoryException {
        IWorkItemServer workItemServer = (IWorkItemServer)getService(IWorkItemServer.class);
        if (current.getDefaultTeamArea() != null) {
            defaultAssociation = current.getDefaultTeamArea();
        }
        // Copies the inherited associations so changes for this category and its descendants do
        // not leak back to the parent or its siblings.
        ItemHandleAwareHashMap tmp = new ItemHandleAwareHashMap();
        for (Iterator<?> tmpIter = associations.keySet().iterator(); tmpIter.hasNext();) {
            IDevelopmentLineHandle developmentLine = (IDevelopmentLineHandle)tmpIter.next();
            tmp.put(developmentLine, associations.get(developmentLine));
        }
        associations = tmp;
        // Each team area replaces the inherited one for its development line, unless the inherited
        // one on that line is the default team area, which is kept. A team area whose line cannot
        // be found is logged and skipped.
        for (ITeamAreaHandle teamArea : current.getTeamAreas()) {
            IDevelopmentLineHandle developmentLine = projectArea.getTeamAreaHierarchy().getDevelopmentLine(teamArea);
            if (developmentLine == null) {
                WorkItemServicePlugin.getDefault().log("ERROR: Development line of team area not found: " + teamArea.getItemId().getUuidValue(), null);
                continue;
            }
            if (defaultAssociation != null && defaultAssociation.sameItemId((ITeamAreaHandle)associations.get(developmentLine))) {
                continue;
            }
            associations.put(developmentLine, teamArea);
        }
        filtered |= current.isFiltered();
        archived |= current.isArchived();
        // The category's team areas become the merged associations, one per development line.
        current.setDefaultTeamArea(defaultAssociation);
        current.getTeamAreas().clear();
        current.getTeamAreas().addAll(associations.values());
        current.setFiltered(filtered);
        current.setArchived(archived);
        workItemServer.saveCategory(current, null);
        Category next = null;
        if (iter.hasNext()) {
            next = (Category)iter.next().getWorkingCopy();
            // Each recursive call advances the iterator and returns the next unprocessed category,
            // which is then tested again against current.
            while (next != null && isSubcategory(current, next)) {
                next = updateCategory(projectArea, iter, next, defaultAssociation, associations, filtered, archived);
            }
        }
        return next;
    }

    /**
     * Only a strict prefix of the internal category id makes a subcategory; an equal id does not.
     */
    private boolean isSubcategory(Category parent, Category child) {
        if (child.getInternalCategoryId().startsWith(parent.getInternalCategoryId()) &&
                !child.getInternalCategoryId().equals(parent.getInternalCategoryId())) {
            return true;
        } else {
            return false;
        }
    }

    //----------------------------------------------------------------------
    // Version

    private void updateFoundIn(IWorkItem workItem, IUnknownProperties unknownProperties) throws TeamRepositoryException {
        // The exported version string becomes a found-in deliverable. A null properties object or
        // an empty version leaves found-in untouched. A version not yet seen in this project area
        // gets a new deliverable handle in the mapping, and createReferencedDeliverables creates
        // the deliverable with that id after import.
        if (unknownProperties == null) {
            return;
        }
        String versionIdentifier = unknownProperties.getString("version"); //$NON-NLS-1$
        if (versionIdentifier == null || versionIdentifier.length() == 0) {
            return;
        }
        IDeliverableHandle foundIn = getDeliverable(workItem.getProjectArea(), versionIdentifier);
        if (foundIn == null) {
            foundIn = addDeliverable(workItem.getProjectArea(), versionIdentifier);
        }
        ((WorkItem)workItem).setFoundIn(foundIn);
    }

    private IDeliverableHandle getDeliverable(IProjectAreaHandle projectArea, String versionIdentifier) throws TeamRepositoryException {
        IArbitraryProperties properties = fetchDeliverableMapping();
        return getDeliverable(properties, projectArea, versionIdentifier);
    }

    /**
     * Scans the parallel lists for the first entry with this project area and this version
     * identifier. A null or empty identifier fails the assert, and a missing pair gives null.
     */
    public static IDeliverableHandle getDeliverable(IArbitraryProperties properties, IProjectAreaHandle projectArea, String versionIdentifier) throws TeamRepositoryException {
        Assert.isTrue(versionIdentifier != null && versionIdentifier.length() > 0);
        List<IItemHandle> projectAreas = properties.getReferencedItems(PROJECT_AREAS_PROPERTY);
        List<IDynamicElement> versions = properties.getDynamicReferencedHelpers(VERSIONS_PROPERTY);
        List<IItemHandle> deliverables = properties.getReferencedItems(DELIVERABLES_PROPERTY);
        IDeliverableHandle deliverable = null;
        for (int i = 0; i < projectAreas.size(); i++) {
            if (projectArea.sameItemId(projectAreas.get(i)) && versionIdentifier.equals(versions.get(i).getString(IDENTIFIER_PROPERTY))) {
                deliverable = (IDeliverableHandle)deliverables.get(i);
                break;
            }
        }
        return deliverable;
    }

    /**
     * Clearing the cache after adding makes the next fetchDeliverableMapping read the stored table
     * again.
     */
    private IDeliverableHandle addDeliverable(IProjectAreaHandle projectArea, String versionIdentifier) throws TeamRepositoryException {
        IMigrationDataStore dataStore = getMigrationDataStore();
        IArbitraryProperties properties = fetchDeliverableMapping();
        IDeliverableHandle deliverable = addDeliverable(dataStore, properties, projectArea, versionIdentifier);
        fCachedDeliverableMapping = null;
        return deliverable;
    }

    /**
     * Appends the project area, a version element holding the identifier, and a new deliverable
     * handle with a generated uuid to the three lists together, then stores the table. It does not
     * check for an existing entry, so the caller here looks one up first.
     */
    @SuppressWarnings("unchecked")
    public static IDeliverableHandle addDeliverable(IMigrationDataStore dataStore, IArbitraryProperties properties, IProjectAreaHandle projectArea, String versionIdentifier) throws TeamRepositoryException {
        Assert.isTrue(versionIdentifier != null && versionIdentifier.length() > 0);
        List<IItemHandle> projectAreas = properties.getReferencedItems(PROJECT_AREAS_PROPERTY);
        List<IDynamicElement> versions = properties.getDynamicReferencedHelpers(VERSIONS_PROPERTY);
        List<IItemHandle> deliverables = properties.getReferencedItems(DELIVERABLES_PROPERTY);
        projectAreas.add(projectArea);
        properties.setReferencedItems(PROJECT_AREAS_PROPERTY, projectAreas);
        DynamicElement version = BlackboardFactory.eINSTANCE.createDynamicElement();
        version.setString(IDENTIFIER_PROPERTY, versionIdentifier);
        ((List)versions).add(version);
        properties.setDynamicReferencedHelpers(VERSIONS_PROPERTY, versions);
        IDeliverableHandle deliverable = (IDeliverableHandle)IDeliverable.ITEM_TYPE.createItemHandle(UUID.generate(), null);
        deliverables.add(deliverable);
        properties.setReferencedItems(DELIVERABLES_PROPERTY, deliverables);
        dataStore.storeArbitraryProperties(DELIVERABLE_MAPPING_KEY, properties);
        return deliverable;
    }

    private static final String MIGRATION_M4D1_M4_KEY = "com.ibm.team.workitem.M4D1-M4."; //$NON-NLS-1$
    /**
     * Key of the deliverable table; it is package visible.
     */
    static final String DELIVERABLE_MAPPING_KEY = MIGRATION_M4D1_M4_KEY + "deliverable_mapping"; //$NON-NLS-1$
    private static final String VERSIONS_PROPERTY = "versions"; //$NON-NLS-1$
    private static final String IDENTIFIER_PROPERTY = "identifier"; //$NON-NLS-1$
    private static final String DELIVERABLES_PROPERTY = "deliverables"; //$NON-NLS-1$

    /**
     * Cached deliverable table; null means the next fetch reads the data store.
     */
    private IArbitraryProperties fCachedDeliverableMapping;
    
    /**
     * Loads the table once, then serves the cached copy until addDeliverable or
     * createReferencedDeliverables clears it.
     */
    private IArbitraryProperties fetchDeliverableMapping() throws TeamRepositoryException {
        if (fCachedDeliverableMapping == null) {
            IMigrationDataStore dataStore = getMigrationDataStore();
            fCachedDeliverableMapping = fetchDeliverableMapping(dataStore);
        }
        return fCachedDeliverableMapping;
    }

    /**
     * Starts with three empty lists when nothing was stored, and asserts that the project area,
     * version and deliverable lists have equal length.
     */
    public static IArbitraryProperties fetchDeliverableMapping(IMigrationDataStore dataStore) throws TeamRepositoryException {
        IArbitraryProperties properties;
        try {
            properties = dataStore.fetchArbitraryProperties(DELIVERABLE_MAPPING_KEY);
        } catch (ItemNotFoundException e) {
            properties = IArbitraryProperties.FACTORY.createArtitraryProperties();
            properties.setReferencedItems(PROJECT_AREAS_PROPERTY, new ArrayList<IItemHandle>());
            properties.setDynamicReferencedHelpers(VERSIONS_PROPERTY, new ArrayList<IDynamicElement>());
            properties.setReferencedItems(DELIVERABLES_PROPERTY, new ArrayList<IItemHandle>());
        }
        List<IItemHandle> projectAreas = properties.getReferencedItems(PROJECT_AREAS_PROPERTY);
        List<IDynamicElement> versions = properties.getDynamicReferencedHelpers(VERSIONS_PROPERTY);
        List<IItemHandle> deliverables = properties.getReferencedItems(DELIVERABLES_PROPERTY);
        Assert.isTrue(projectAreas.size() == versions.size());
        Assert.isTrue(versions.size() == deliverables.size());
        return properties;
    }

    /**
     * Referenced deliverables come from the version mapping built while work items were imported.
     */
    private void createDeliverables() throws TeamRepositoryException {
        createReferencedDeliverables();
        createDefinedDeliverables();
    }

    /**
     * Clears the cache so the stored table is read fresh, then creates one deliverable per entry.
     * Each deliverable uses its entry's handle id, so the found-in references set during import
     * resolve.
     */
    private void createReferencedDeliverables() throws TeamRepositoryException {
        fCachedDeliverableMapping = null;
        IArbitraryProperties properties = fetchDeliverableMapping();
        List<IItemHandle> projectAreas = properties.getReferencedItems(PROJECT_AREAS_PROPERTY);
        List<IDynamicElement> versions = properties.getDynamicReferencedHelpers(VERSIONS_PROPERTY);
        List<IItemHandle> deliverables = properties.getReferencedItems(DELIVERABLES_PROPERTY);
        for (int i = 0; i < projectAreas.size(); i++) {
            IProjectAreaHandle projectArea = (IProjectAreaHandle)projectAreas.get(i);
            String versionIdentifier = versions.get(i).getString(IDENTIFIER_PROPERTY);
            IDeliverableHandle handle = (IDeliverableHandle)deliverables.get(i);
            createDeliverable(projectArea, versionIdentifier, handle);
        }
    }

    /**
     * The name comes from the literal with this identifier in the project area's "version"
     * enumeration. Without such a literal, the identifier itself is used and the deliverable is
     * archived. The name is made unique, and the deliverable is saved under the item id from the
     * mapping.
     */
    private void createDeliverable(IProjectAreaHandle projectArea, String versionIdentifier, IDeliverableHandle handle) throws TeamRepositoryException {
        IAuditableServer auditableServer = (IAuditableServer)getService(IAuditableServer.class);
        WorkItemCommon workItemCommon = (WorkItemCommon)auditableServer.getPeer(IWorkItemCommon.class);
        IEnumeration<?> enumeration = workItemCommon.internalResolveEnumeration(projectArea, "version", null); //$NON-NLS-1$
        ILiteral literal = enumeration.findEnumerationLiteral(Identifier.create(ILiteral.class, versionIdentifier));
        String versionName;
        boolean archived;
        if (literal != null) {
            versionName = literal.getName();
            archived = false;
        } else {
            // that's the best we can do
            versionName = versionIdentifier;
            archived = true;
        }
        versionName = findUniqueName(projectArea, versionName);
        IDeliverable deliverable = workItemCommon.createDeliverable(projectArea, versionName, null);
        ((Deliverable)deliverable).setItemId(handle.getItemId());
        deliverable.setArchived(archived); 
        deliverable = workItemCommon.saveDeliverable(deliverable, null);
    }

    /**
     * Returns the name if it is unused; otherwise it tries suffixes from 2 upward. With "1.0" and
     * "1.0 2" taken, the result is "1.0 3".
     */
    private String findUniqueName(IProjectAreaHandle projectArea, String versionName) throws TeamRepositoryException {
        IWorkItemServer workItemServer = (IWorkItemServer)getService(IWorkItemServer.class);
        if (workItemServer.findDeliverableByName(projectArea, versionName, IDeliverable.SMALL_PROFILE, null) == null) {
            return versionName;
        }
        for (int i = 2; true; i++) {
            if (workItemServer.findDeliverableByName(projectArea, versionName + " " + i, IDeliverable.SMALL_PROFILE, null) == null) { //$NON-NLS-1$
                return versionName + " " + i; //$NON-NLS-1$
            }
        }
    }

    private void createDefinedDeliverables() throws TeamRepositoryException {
    }

    /**
     * Renames the old "version" attribute identifier to the found-in property, matching what
     * updateFoundIn does for work items.
     */
    private void migrateVersion(IAttribute attribute) {
        if ("version".equals(attribute.getIdentifier())) { //$NON-NLS-1$
            ((Attribute)attribute).setIdentifier(IWorkItem.FOUND_IN_PROPERTY);
        }
    }

    //----------------------------------------------------------------------
    // Unassigned category

    public static final UUID NULL_CATEGORY_ITEM_ID = UUID.valueOf("_EaVagOlsEdq72JYdIWx43Q"); //$NON-NLS-1$

    /**
     * Work items with no category, or with NULL_CATEGORY_ITEM_ID, are moved to the project area's
     * unassigned category from the mapping. The mapping generates a new handle if none was
     * recorded.
     */
    private void updateUnassignedCategory(IWorkItem workItem) throws TeamRepositoryException {
        if (workItem.getCategory() != null && !workItem.getCategory().getItemId().equals(NULL_CATEGORY_ITEM_ID)) {
           return; 
        }
        IMigrationDataStore dataStore = getMigrationDataStore();
        ICategoryHandle unassigned = getUnassignedCategory(dataStore, workItem.getProjectArea());
        workItem.setCategory(unassigned);
    }

    private static final String OLD_CATEGORY_ID_PREFIX = "/com.ibm.team.workitem/"; //$NON-NLS-1$

    /**
     * Only ids with the old prefix are handled, and for those an unassigned category is renamed to
     * the default model's unassigned name. Other ids are logged and left alone.
     */
    private void updateCategoryId(Category category) {
        if (!category.getInternalCategoryId().startsWith(OLD_CATEGORY_ID_PREFIX)) {
            WorkItemServicePlugin.getDefault().log("Unexpected category id: " + category.getInternalCategoryId()); //$NON-NLS-1$
            return;
        }
        if (category.isUnassigned()) {
            category.setName(DefaultModel.NULL_CATEGORY_NAME);
        }
    }

    /**
     * Records the current unassigned category of each project area, so that
     * updateUnassignedCategory reuses its handle.
     */
    private void storeUnassignedCategory(ICategory category, boolean isCurrent) throws TeamRepositoryException {
        if (category.isUnassigned() && isCurrent) {
            IMigrationDataStore dataStore = getMigrationDataStore();
            addUnassignedCategory(dataStore, category.getProjectArea(), (ICategoryHandle)category.getItemHandle());
        }
    }

    /**
     * The first entry for the project area wins. With none, a new handle is generated and
     * appended.
     */
    public static ICategoryHandle getUnassignedCategory(IMigrationDataStore dataStore, IProjectAreaHandle projectArea) throws TeamRepositoryException {
        IArbitraryProperties properties = fetchCategoryMapping(dataStore);
        List<IItemHandle> projectAreas = properties.getReferencedItems(PROJECT_AREAS_PROPERTY);
        List<IItemHandle> categories = properties.getReferencedItems(UNASSIGNED_CATEGORIES_PROPERTY);
        ICategoryHandle category = null;
        for (int i = 0; i < projectAreas.size(); i++) {
            if (projectArea.sameItemId(projectAreas.get(i))) {
                category = (ICategoryHandle)categories.get(i);
                break;
            }
        }
        if (category == null) {
            category = addNewUnassignedCategory(dataStore, projectArea);
        }
        return category;
    }

    private static ICategoryHandle addNewUnassignedCategory(IMigrationDataStore dataStore, IProjectAreaHandle projectArea) throws TeamRepositoryException {
        ICategoryHandle category = (ICategoryHandle)ICategory.ITEM_TYPE.createItemHandle(UUID.generate(), null);
        return addUnassignedCategory(dataStore, projectArea, category);
    }

    /**
     * Appends the pair to both lists and stores the table, which clears the shared cache.
     */
    @SuppressWarnings("unchecked")
    private static ICategoryHandle addUnassignedCategory(IMigrationDataStore dataStore, IProjectAreaHandle projectArea, ICategoryHandle category) throws TeamRepositoryException {
        IArbitraryProperties properties = fetchCategoryMapping(dataStore);
        List<IItemHandle> projectAreas = properties.getReferencedItems(PROJECT_AREAS_PROPERTY);
        List<IItemHandle> categories = properties.getReferencedItems(UNASSIGNED_CATEGORIES_PROPERTY);
        projectAreas.add(projectArea);
        properties.setReferencedItems(PROJECT_AREAS_PROPERTY, projectAreas);
        categories.add(category);
        properties.setReferencedItems(UNASSIGNED_CATEGORIES_PROPERTY, categories);
        storeUnassignedCategoryMapping(dataStore, properties);
        return category;
    }

    private static void storeUnassignedCategoryMapping(IMigrationDataStore dataStore, IArbitraryProperties properties) throws TeamRepositoryException {
        fgCachedUnassignedCategoryMapping = null;
        dataStore.storeArbitraryProperties(UNASSIGNED_CATEGORY_MAPPING_KEY, properties);
    }

    /**
     * The cache is a static field, so every handler instance shares the table until a store clears
     * it. A missing table starts with two empty lists, whose equal length is asserted.
     */
    private static IArbitraryProperties fetchCategoryMapping(IMigrationDataStore dataStore) throws TeamRepositoryException {
        if (fgCachedUnassignedCategoryMapping != null) {
            return fgCachedUnassignedCategoryMapping;
        }
        IArbitraryProperties properties;
        try {
            properties = dataStore.fetchArbitraryProperties(UNASSIGNED_CATEGORY_MAPPING_KEY);
        } catch (ItemNotFoundException e) {
            properties = IArbitraryProperties.FACTORY.createArtitraryProperties();
            properties.setReferencedItems(PROJECT_AREAS_PROPERTY, new ArrayList<IItemHandle>());
            properties.setReferencedItems(UNASSIGNED_CATEGORIES_PROPERTY, new ArrayList<IItemHandle>());
        }
        List<IItemHandle> projectAreas = properties.getReferencedItems(PROJECT_AREAS_PROPERTY);
        List<IItemHandle> categories = properties.getReferencedItems(UNASSIGNED_CATEGORIES_PROPERTY);
        Assert.isTrue(projectAreas.size() == categories.size());
        fgCachedUnassignedCategoryMapping = properties;
        return properties;
    }

    private static final String UNASSIGNED_CATEGORY_MAPPING_KEY = MIGRATION_M4D1_M4_KEY + "unassigned_category_mapping"; //$NON-NLS-1$
    private static final String UNASSIGNED_CATEGORIES_PROPERTY = "unassignedCategories"; //$NON-NLS-1$

    /**
     * Shared by all handler instances; null means the next fetch reads the data store.
     */
    private static IArbitraryProperties fgCachedUnassignedCategoryMapping;

    /**
     * Adds the default team area to the category's team areas when no entry has its item id, so
     * afterwards the default is among them.
     */
    private void updateCategoryConstraint(ICategory category) {
        ITeamAreaHandle defaultTeamArea = category.getDefaultTeamArea();
        if (defaultTeamArea == null) {
            return;
        }
        boolean found = false;
        for (ITeamAreaHandle teamArea : ((Category)category).getTeamAreas()) {
            if (defaultTeamArea.sameItemId(teamArea)) {
                found = true;
                break;
            }
        }
        if (!found) {
            ((Category)category).getTeamAreas().add(defaultTeamArea);
        }
    }

    /**
     * Re-saves each project area's categories through a CategoriesManager after the deliverables
     * are created.
     */
    private void updateCategoryConstraints() throws TeamRepositoryException {
        IAuditableServer auditableServer = (IAuditableServer)getService(IAuditableServer.class);
        List<IProjectArea> projectAreas = auditableServer.findAuditables(ItemProfile.PROJECT_AREA_DEFAULT, null);
        for (IProjectArea projectArea : projectAreas) {
            CategoriesManager manager = CategoriesManager.createInstance(auditableServer, projectArea, null);
            manager.save(null);
        }
    }

    //----------------------------------------------------------------------
    // Built-In Attributes
    
    private void updateBuiltInAttribute(IAttribute attribute) {
        // Only fields that differ from the descriptor are written, so an attribute that already
        // matches is not changed.
        AttributeDescriptor descriptor = findAttributeDescriptor(attribute.getIdentifier());
        if (descriptor == null) {
            if (attribute.isBuiltIn()) {
                ((Attribute)attribute).setBuiltIn(false);
            }
            return;
        }
        if (equals(descriptor.getIdentifier(), attribute.getIdentifier())) {
            if (!equals(descriptor.getAttributeType(), attribute.getAttributeType())) {
                ((Attribute)attribute).setAttributeType(descriptor.getAttributeType());
            }
            if (!equals(descriptor.getDisplayName(), attribute.getDisplayName())) {
                attribute.setDisplayName(descriptor.getDisplayName());
            }
            if (descriptor.isReadOnly() != attribute.isReadOnly()) {
                ((Attribute)attribute).setReadOnly(descriptor.isReadOnly());
            }
            if (descriptor.isInternal() != attribute.isInternal()) {
                ((Attribute)attribute).setInternal(descriptor.isInternal());
            }
            if (!equals(getFullTextKind(descriptor), attribute.getFullTextKind())) {
                ((Attribute)attribute).setFullTextKind(getFullTextKind(descriptor));
            }
        }
    }

    /**
     * Uses the descriptor's full-text kind unless it is the default constant; in that case the
     * default kind of the descriptor's attribute type applies.
     */
    private String getFullTextKind(final AttributeDescriptor descriptor) {
        if (descriptor.getFullTextKind() != IAttribute.FULL_TEXT_KIND_DEFAULT) {
            return descriptor.getFullTextKind();
        }
        AttributeType attributeType = AttributeTypes.getAttributeType(descriptor.getAttributeType());
        return attributeType.getDefaultFullTextKind();
    }
    
    /**
     * Null-safe equality: two nulls are equal, null and non-null are not, and otherwise
     * left.equals(right) decides.
     */
    private boolean equals(Object left, Object right) {
        if (left != right && (left == null || !left.equals(right))) {
            return false;
        }
        return true;
    }

    /**
     * Creates the built-in attributes in every project area after import, whatever the version.
     */
    private void updateBuiltInAttributes() throws TeamRepositoryException {
        IAuditableServer auditableServer = (IAuditableServer)getService(IAuditableServer.class);
        IWorkItemServer workItemServer = (IWorkItemServer)auditableServer.getPeer(IWorkItemCommon.class);
        List<IProjectArea> projectAreas = auditableServer.findAuditables(ItemProfile.PROJECT_AREA_DEFAULT, null);
        for (IProjectArea projectArea : projectAreas) {
            ((WorkItemServer)workItemServer).createBuiltInAttributes(projectArea, null);
        }
    }

    /**
     * Overrides the debug-option setting that decides whether postImport builds the global index.
     */
    public void setCreateIndex(boolean createIndex) {
        CREATE_INDEX = createIndex;
    }

    //----------------------------------------------------------------------
    // Utilities
    //----------------------------------------------------------------------
    
    boolean isMigratingFrom(String version) {
        // True when the exported data is at or before the given version and the current version is
        // later than it. With exported "0.11" and current "5", M2 "0.11" and M3 "3" apply but M1
        // "0.9" does not. A null exported version applies nothing.
        if (getVersionOfExportedData() != null && lessEqual(getVersionOfExportedData(), version)) {
            if (less(version, getCurrentVersion())) {
                return true;
            }
        }
        return false;
    }

    private boolean less(String left, String right) {
        return less(left, right, false);
    }

    private boolean lessEqual(String left, String right) {
        return less(left, right, true);
    }

    /**
     * Compares dot-separated integers and pads the shorter label with zeros. For "0.10" against
     * "0.9", 0 equals 0 and then 10 beats 9, so the result is false. "2" against "2.0" is equal
     * and returns orEqual. A non-numeric segment throws NumberFormatException.
     */
    private boolean less(String left, String right, boolean orEqual) {
        String[] leftSegments = left.split("\\.");
        String[] rightSegments = right.split("\\.");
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
     * Takes the file from the debug option or the bundled default and parses it with XMLMapReader.
     * A missing file, a null parse result or a CoreException is logged, and an empty map is
     * returned.
     */
    Map<String, Map<String, String>> readMap(String option, String defaultFile) {
        String mapURL = null;
        try {
            mapURL = getFileURL(option, defaultFile);
            if (mapURL == null || mapURL.equals("")) { //$NON-NLS-1$
                WorkItemServicePlugin.getDefault().log("File not found (default: " + defaultFile + "): " + mapURL, new IllegalStateException()); //$NON-NLS-1$ //$NON-NLS-2$
            } else {
                Map<String, Map<String, String>> map = XMLMapReader.read(mapURL);
                if (map != null) {
                    return map;
                }
            }
        } catch (CoreException x) {
            WorkItemServicePlugin.getDefault().log("Exception loading file (default: " + defaultFile + "): " + mapURL, x); //$NON-NLS-1$ //$NON-NLS-2$
        }
        return Collections.emptyMap();
    }

    /**
     * A missing key is logged and replaced with an empty map, so later lookups return null.
     */
    private Map<String, String> getSubMap(Map<String, Map<String, String>> map, String key) {
        Map<String, String> subMap = map.get(key);
        if (subMap != null) {
            return subMap;
        }
        WorkItemServicePlugin.getDefault().log("No configuration with id '" + key + "' found", new IllegalStateException());
        return Collections.emptyMap();
    }

    /**
     * A debug option that is set names the file directly. Otherwise the default file is looked up
     * in the plugin's dbmigration folder, and null comes back when it is not there.
     */
    private static String getFileURL(String fileOption, String defaultFile) throws CoreException {
        String mapURL = Utils.getDebugOption(PLUGIN_ID + fileOption);
        if (mapURL == null || mapURL.equals("")) { //$NON-NLS-1$
            mapURL = getFileURL(DB_MIGRATION_FOLDER + defaultFile);
        }
        return mapURL;
    }

    private static String getFileURL(String path) throws CoreException {
        URL installURL = FileLocator.find(PLUGIN_ID, new Path(path));
        if (installURL == null) {
            return null;
        }
        return installURL.toString();
    }

    /**
     * Searches the built-in descriptors in order by identifier; a custom identifier gives null.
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
     * Per-thread flag; it stays FALSE until postImport sets it on its own thread.
     */
    private static ThreadLocal<Boolean> fgIsMigrating = new ThreadLocal<Boolean>() {
        protected Boolean initialValue() {
            return Boolean.FALSE;
        }
    };

    /**
     * Reports whether postImport is running on the calling thread.
     */
    public static boolean isMigrating() {
        return fgIsMigrating.get().booleanValue();
    }

    private IWorkItemServer getWorkItemServer() {
        return (IWorkItemServer)getService(IWorkItemServer.class);
    }

    private IAuditableServer getAuditableServer() {
        return (IAuditableServer)getService(IAuditableServer.class);
    }

    private IMigrationDataStore getMigrationDataStore() {
        return (IMigrationDataStore)getService(IMigrationDataStore.class);
    }

    private IWorkItemIndexingService getWorkItemIndexingService() {
        return (IWorkItemIndexingService)getService(IWorkItemIndexingService.class);
    }
}
