/*
 * Migrates saved query descriptors during repository import, choosing steps by comparing the
 * version of the exported data with the current version. Both preSave and preDeferredSave send
 * only QueryDescriptor items into the shared preSave and pass other items to the superclass. The
 * 0.5 and 2 steps run only on the immediate pass. The 3 step first stores the item in the
 * migration data store as deferred and returns null, then rewrites it when it comes back through
 * preDeferredSave. Each rewrite parses the stored XML expression with a step-specific
 * serialization context and sets the result.
 */
package com.ibm.team.workitem.service.internal.query;

import com.ibm.team.process.common.IProcessAreaHandle;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.migration.AbstractMigrationHandler;
import com.ibm.team.repository.migration.blackboard.IMigrationDataStore;
import com.ibm.team.repository.migration.blackboard.IUnknownProperties;
import com.ibm.team.workitem.common.expression.Expression;
import com.ibm.team.workitem.common.expression.SerializationException;
import com.ibm.team.workitem.common.internal.expression.ISerializationContext;
import com.ibm.team.workitem.common.internal.expression.XMLExpressionSerializer;
import com.ibm.team.workitem.common.internal.query.QueryDescriptor;
import com.ibm.team.workitem.common.internal.util.Utils;
import com.ibm.team.workitem.common.query.IAssociation;
import com.ibm.team.workitem.common.query.IQueryDescriptor;
import com.ibm.team.workitem.service.internal.LegacyWorkItemMigrationHandler2;

import org.eclipse.core.runtime.IStatus;

public class LegacyQueryMigrationHandler extends AbstractMigrationHandler {

    /**
     * Each step runs when the exported version is at most its constant and the constant is below
     * the current version.
     */
    private static final String M4D1 = "3";
    private static final String M3 = "2";
    private static final String BETA1 = "0.5";

    private IMigrationDataStore fMigrationDataStore;

    public void start() {
        super.start();
        // migrateFrom3to4 uses this store, so start must run before any save hook.
        fMigrationDataStore = (IMigrationDataStore) getService(IMigrationDataStore.class);
    }

    protected void initializeMapping() {
    }

    @Override
    public IItem preSave(IItem item, boolean isCurrent, IUnknownProperties unknownProperties) throws TeamRepositoryException {
        if (isQueryDescriptor(item))
            return preSave((QueryDescriptor) item, isCurrent, unknownProperties, false);
        return super.preSave(item, isCurrent, unknownProperties);
    }

    @Override
    public IItem preDeferredSave(IItem item, boolean isCurrent, IUnknownProperties unknownProperties) throws TeamRepositoryException {
        if (isQueryDescriptor(item))
            return preSave((QueryDescriptor) item, isCurrent, unknownProperties, true);
        return super.preDeferredSave(item, isCurrent, unknownProperties);
    }

    public IItem preSave(QueryDescriptor query, boolean isCurrent, IUnknownProperties unknownProperties, boolean isDeferred)
            throws TeamRepositoryException {
        // Steps run in version order, and a null from any step returns null at once, skipping the
        // later steps.
        if (!isDeferred && isMigratingFrom(BETA1)) {
            IItem item = migrateFrom05to06(query, isCurrent, unknownProperties);
            if (item == null)
                return null;
        }
        if (!isDeferred && isMigratingFrom(M3)) {
            IItem item = migrateFrom2to3(query, isCurrent, unknownProperties);
            if (item == null)
                return null;
        }
        if (isMigratingFrom(M4D1)) {
            IItem item = migrateFrom3to4(query, isCurrent, unknownProperties, isDeferred);
            if (item == null)
                return null;
        }
        return query;
    }

    private IItem migrateFrom3to4(QueryDescriptor descriptor, boolean isCurrent, IUnknownProperties unknownProperties,
            boolean isDeferred) throws TeamRepositoryException {
    	
    	if (!isDeferred) {
    		// On the immediate pass the item is only stored for later and null is returned.
    		fMigrationDataStore.storeDeferredItem(descriptor, isCurrent, unknownProperties);
    		return null;
    	}

    	// Only do the migration if we have the variable Found In
    	// or if the criteria is for the Unassigned Category item
    	if (needsFoundInMigration(descriptor) || needsUnassignedCategoryMigration(descriptor)) {
    	    // The context receives the data store as well as the descriptor, unlike the earlier
    	    // steps.
    	    QueryMigrationContext3to4 migrationContext = new QueryMigrationContext3to4(
                    descriptor, fMigrationDataStore);
    		migrateExpression(descriptor, migrationContext);
    	}
    	return descriptor;
    }

    /**
     * Plain substring search of the serialized expression for the quoted word version, without
     * parsing it.
     */
    private boolean needsFoundInMigration(QueryDescriptor descriptor) {
    	// Only do the migration if we have the variable Found In
    	int versionIndex = descriptor.getInternalExpression().indexOf("\"version\"");
    	if (versionIndex > -1)
    		return true;
    	return false;
	}

    /**
     * True when the UUID string of NULL_CATEGORY_ITEM_ID appears anywhere in the serialized
     * expression.
     */
    private boolean needsUnassignedCategoryMigration(QueryDescriptor descriptor) {
    	// Only do the migration if we have category criteria with Unassigned
    	// (NULL_CATEGORY_ITEM_ID) as the item id
    	int versionIndex = descriptor.getInternalExpression().indexOf(LegacyWorkItemMigrationHandler2.NULL_CATEGORY_ITEM_ID.getUuidValue());
    	if (versionIndex > -1)
    		return true;
    	return false;
	}

    private IItem migrateFrom2to3(QueryDescriptor descriptor, boolean isCurrent, IUnknownProperties unknownProperties) {
        QueryMigrationContext2to3 migrationContext = new QueryMigrationContext2to3(descriptor);
        migrateExpression(descriptor, migrationContext);
        return descriptor;
    }

    private IItem migrateFrom05to06(QueryDescriptor query, boolean isCurrent, IUnknownProperties unknownProperties)
            throws TeamRepositoryException {
        // Shortens the description to what the description property allows before the expression
        // is migrated.
        String description = Utils.shorten(IQueryDescriptor.ITEM_TYPE, IQueryDescriptor.DESCRIPTION_PROPERTY, query.getDescription());
        query.setDescription(description);
        try {
            QueryMigrationContext05to06 migrationContext = new QueryMigrationContext05to06(query);
            migrateExpression(query, migrationContext);
        } catch (SerializationException e) {
            String itemId = query.getItemId().getUuidValue();
            String stateId = query.getStateId().getUuidValue();
            // Queries that cannot be parsed are logged and the method returns null; EJBQL ones get
            // a warning, others an error plus the raw expression.
            if (query.getInternalExpression().contains("<ejbql statement")) {
                String message = String.format("Skipping EJBQL query (not supported anymore): '%s' (%s/%s)", 
                        query.getName(), itemId, stateId);
                getLog().warn(message);
            } else {
                String message = String.format("Skipping query '%s' (%s/%s): %s", query.getName(), itemId, stateId, e.getMessage());
                getLog().error(message);
                getLog().info(query.getInternalExpression());
            }
            return null;
        }
        boolean isShared = unknownProperties.getBoolean("shared");
        IItemHandle teamArea = unknownProperties.getReferencedItem("teamArea");

        // A shared query is associated with its team area when one is referenced, otherwise with
        // its project area.
        if (isShared) {
            IProcessAreaHandle processArea = (IProcessAreaHandle) (teamArea == null ? query.getProjectArea() : teamArea);
            IAssociation association = query.getAssociations().createAssociation(processArea);
            query.getAssociations().associate(association);
        }
        return query;
    }

    private IItem migrateExpression(QueryDescriptor descriptor, ISerializationContext migrationContext) {
        String internalExpression = descriptor.getInternalExpression();
        XMLExpressionSerializer serializer = new XMLExpressionSerializer();
        Expression migrated = serializer.deserialize(internalExpression, migrationContext);
        descriptor.setExpression(migrated);
        return descriptor;
    }

    public IStatus postImport() throws TeamRepositoryException {
        return createOKStatus();
    }

    /**
     * With exported data "2" and current version "3", the M3 step runs (2 ≤ 2 and 2 < 3), while
     * BETA1 fails 2 ≤ 0.5 and M4D1 fails 3 < 3.
     */
    private boolean isMigratingFrom(String version) {
        if (lessEqual(getVersionOfExportedData(), version) && less(version, getCurrentVersion()))
            return true;
        return false;
    }

    private boolean less(String left, String right) {
        return less(left, right, false);
    }

    private boolean lessEqual(String left, String right) {
        return less(left, right, true);
    }

    /**
     * Compares dot-separated segments as integers, padding the shorter one with zeros, so "3" and
     * "3.0" are equal and "0.5" is less than "2"; a non-numeric segment makes Integer.valueOf
     * throw.
     */
    private boolean less(String left, String right, boolean orEqual) {
        String[] leftSegments = left.split("\\.");
        String[] rightSegments = right.split("\\.");
        int n = Math.max(leftSegments.length, rightSegments.length);
        for (int i = 0; i < n; i++) {
            int l = i < leftSegments.length ? Integer.valueOf(leftSegments[i]) : 0;
            int r = i < rightSegments.length ? Integer.valueOf(rightSegments[i]) : 0;
            if (l > r)
                return false;
            if (l < r)
                return true;
        }
        return orEqual;
    }

    private boolean isQueryDescriptor(IItem item) {
        return item.getItemType().equals(IQueryDescriptor.ITEM_TYPE);
    }

}
