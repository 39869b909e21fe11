/*
 * Serialization context for migrating query expressions: the version attribute becomes found-in
 * with type deliverable. Each version value is replaced by the item id of a matching deliverable
 * in the query's project area, which is created through the migration data store if absent. The
 * legacy null-category id is replaced by the project area's unassigned category, and repository
 * failures surface as SerializationException.
 */
package com.ibm.team.workitem.service.internal.query;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.migration.blackboard.IArbitraryProperties;
import com.ibm.team.repository.migration.blackboard.IMigrationDataStore;
import com.ibm.team.workitem.common.expression.SerializationException;
import com.ibm.team.workitem.common.internal.expression.AbstractSerializationContext;
import com.ibm.team.workitem.common.internal.expression.ISerializationContext;
import com.ibm.team.workitem.common.model.ICategoryHandle;
import com.ibm.team.workitem.common.model.IDeliverableHandle;
import com.ibm.team.workitem.common.model.IWorkItem;
import com.ibm.team.workitem.common.query.IQueryDescriptor;
import com.ibm.team.workitem.service.internal.LegacyWorkItemMigrationHandler2;

public class QueryMigrationContext3to4 extends AbstractSerializationContext {
	
	private IQueryDescriptor fQueryDescriptor;
	/**
	 * Deliverable mapping read from the data store; it is fetched lazily and cleared after each
	 * addition, so a later lookup sees the new entry.
	 */
	private IArbitraryProperties fCachedDeliverableMapping;
	private IMigrationDataStore fDataStore;	
	private static final String NULL_CATEGORY_UUID = LegacyWorkItemMigrationHandler2.NULL_CATEGORY_ITEM_ID.getUuidValue();

	public QueryMigrationContext3to4(IQueryDescriptor day, IMigrationDataStore dataStore) {
		fQueryDescriptor= day;
		fDataStore = dataStore;
	}
	public String getAttribute(String attributeIdentifier, ISerializationContext.AttributeContext context) {
		if ("version".equals(attributeIdentifier)) { //$NON-NLS-1$
			return IWorkItem.FOUND_IN_PROPERTY;
		}
		return attributeIdentifier;
	}
	
	public String getAttributeType(String attributeIdentifier, String typeIdentifier) {
		if ("version".equals(typeIdentifier)) return "deliverable"; //$NON-NLS-1$ //$NON-NLS-2$
		return typeIdentifier;
	}
	public String getValue(String attributeIdentifier, String typeIdentifier, String value)
			throws SerializationException {
		// Version-typed values always return inside this branch, so the null-category check below
		// never applies to them.
		if ("version".equals(typeIdentifier)) { //$NON-NLS-1$
				try {
					IDeliverableHandle handle = getDeliverable(value);
					if (handle == null) {
						handle = addDeliverable(value);
					}
					return handle.getItemId().getUuidValue();
				} catch (TeamRepositoryException e) {
					throw new SerializationException(
							"Could not migrate foundIn value: " + value, e); //$NON-NLS-1$
				}
			}
		// The null-category id is replaced whatever the attribute or type, as long as the value
		// matches exactly.
		if (NULL_CATEGORY_UUID.equals(value)){
			try {
				ICategoryHandle categoryHandle = LegacyWorkItemMigrationHandler2.getUnassignedCategory(fDataStore, fQueryDescriptor.getProjectArea());
				return categoryHandle.getItemId().getUuidValue();
			} catch (TeamRepositoryException e) {
				throw new SerializationException("Error migrating unassigned category", e); //$NON-NLS-1$
			}
			
		}
		return value;
	}
	
	protected String getQueryType() {
		return fQueryDescriptor.getQueryType();
	}
	
	public Object getOrigin() {
		return null;
	}
	
	/**
	 * Looks up the version in the cached mapping for this project area; a null result makes
	 * getValue create the deliverable.
	 */
	private IDeliverableHandle getDeliverable(String versionIdentifier)
			throws TeamRepositoryException {
		IArbitraryProperties deliverableMapping = fetchDeliverableMapping();
		return LegacyWorkItemMigrationHandler2.getDeliverable(deliverableMapping, fQueryDescriptor.getProjectArea(), versionIdentifier);
	}
	
	private IDeliverableHandle addDeliverable(String versionIdentifier)
			throws TeamRepositoryException {
		IArbitraryProperties deliverableMapping = fetchDeliverableMapping();
		IDeliverableHandle deliverable = LegacyWorkItemMigrationHandler2.addDeliverable(fDataStore, deliverableMapping, fQueryDescriptor.getProjectArea(), versionIdentifier);
		// Throw away the cached deliverable mapping now that we've added a new
		// one.
		fCachedDeliverableMapping = null;
		return deliverable;
	}
	
	private IArbitraryProperties fetchDeliverableMapping() throws TeamRepositoryException {
		if (fCachedDeliverableMapping == null) {
			fCachedDeliverableMapping = LegacyWorkItemMigrationHandler2.fetchDeliverableMapping(fDataStore);
		}
		return fCachedDeliverableMapping;
	}

}
