/*
 * Migration handler that adjusts items during import before they are saved, depending on the
 * version of the exported data. When data exported at version 5 or earlier is imported into a
 * newer version, every item gets the default migration permission context. Query descriptors
 * exported at version 4 or earlier also have their expression re-read with a context that renames
 * the old tags attribute id to the current tags property. Version strings are compared
 * numerically, component by component.
 */
package com.ibm.team.workitem.service.internal.query;

import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.migration.AbstractMigrationHandler;
import com.ibm.team.repository.migration.blackboard.IUnknownProperties;
import com.ibm.team.workitem.common.expression.Expression;
import com.ibm.team.workitem.common.expression.SerializationException;
import com.ibm.team.workitem.common.internal.expression.AbstractSerializationContext;
import com.ibm.team.workitem.common.internal.expression.ISerializationContext;
import com.ibm.team.workitem.common.internal.expression.XMLExpressionSerializer;
import com.ibm.team.workitem.common.internal.query.QueryDescriptor;
import com.ibm.team.workitem.common.internal.util.PermissionContext;
import com.ibm.team.workitem.common.model.IWorkItem;
import com.ibm.team.workitem.common.query.IQueryDescriptor;

import org.eclipse.core.runtime.IStatus;

public class QueryMigrationHandler extends AbstractMigrationHandler {

	/**
	 * RTC 1.0 GA.
	 */
	public static final String RTC_1_0_GA = "4";  //$NON-NLS-1$
	
	/**
	 * RTC 2.0 (M2 + Design 1)
	 */
	public static final String RTC_2_0_M2D1 = "5";  //$NON-NLS-1$
	
	/**
	 * RTC 2.0 (M2)
	 */
	public static final String RTC_2_0_M2 = "6";  //$NON-NLS-1$
	
	
	
	/**
	 * The id of the "tags" attribute prior to M2D1.
	 */
	private static final String OLD_TAGS_ID= "tags"; //$NON-NLS-1$

	protected void initializeMapping() {
	}

	public IItem preSave(IItem item, boolean isNew, IUnknownProperties unknownProperties)
			throws TeamRepositoryException {
		
		// This step runs for any item type, not just queries, and before the query rewrite.
		if (isMigratingFrom(RTC_2_0_M2D1)) {
			setPermissionContext(item, isNew);
		}
		
		if (item instanceof IQueryDescriptor)
			return preSaveQuery((IQueryDescriptor) item, isNew, unknownProperties);

		return item;
	}

	private IQueryDescriptor preSaveQuery(IQueryDescriptor query, boolean isNew,
			IUnknownProperties unknownProperties) {
		// With exported data at "4" and current version "6", both this rewrite and the permission
		// step apply; data exported at "5" gets only the permission step.
		if (isMigratingFrom(RTC_1_0_GA))
			return migrateQueryFromPre2_0M2D1(query, isNew, unknownProperties);
		return query;
	}
	
	private void setPermissionContext(IItem item, boolean isNew) {
		PermissionContext.setDefaultMigration(item);
	}
	
	
	/**
	 * Maps only the old "tags" id and otherwise defers to the base class; it holds no state, so
	 * one shared instance serves every query.
	 */
	private static class QueryMigrationContextM2D1 extends AbstractSerializationContext {
		
		public String getAttribute(String identifier, ISerializationContext.AttributeContext context) {
			if (OLD_TAGS_ID.equals(identifier))
				return IWorkItem.TAGS_PROPERTY;
			return super.getAttribute(identifier, context);
		}
		
		protected String getQueryType() {
			return "com.ibm.team.workitem.workItemType";  //$NON-NLS-1$
		}
		
		public Object getOrigin() {
			return null;
		}
	};
	private static final QueryMigrationContextM2D1 M2D1_MIGRATION_CONTEXT= new QueryMigrationContextM2D1();
	
	private IQueryDescriptor migrateQueryFromPre2_0M2D1(IQueryDescriptor query,
			boolean isNew, IUnknownProperties unknownProperties) {
		query= migrateTagsAttribute(query);
		
		return query;
	}

	
	private IQueryDescriptor migrateTagsAttribute(IQueryDescriptor query) {
		/*
		 * Replace the old "tags" attribute id in the expression by the current tags property.
		 */
		return migrateExpression((QueryDescriptor)query, M2D1_MIGRATION_CONTEXT);
	}
	
	private IQueryDescriptor migrateExpression(QueryDescriptor descriptor, ISerializationContext migrationContext) {
		String internalExpression = descriptor.getInternalExpression();
		XMLExpressionSerializer serializer= new XMLExpressionSerializer();
		try {
			// Deserializing with the context performs the rename, and setting the result writes it
			// back into the same descriptor, which is returned.
			Expression migrated= serializer.deserialize(internalExpression, migrationContext);
			descriptor.setExpression(migrated);
			return descriptor;				
		} catch (SerializationException e) {
			// A reason code of 1 makes the result null, which preSave then returns in place of the
			// query; any other failure propagates.
			if (e.getReason() == 1) {
				return null;
			}
			throw e;
		}
	}

	public IStatus postImport() throws TeamRepositoryException {
		return createOKStatus();
	}


	// private helper methods for versions
	
	private boolean isMigratingFrom(String version) {
		// True when the exported data is at or below the given version and the running version is
		// above it, so the data crosses that version's migration step.
		if (lessEqual(getVersionOfExportedData(), version) && less(version, getCurrentVersion()))
			return true;
		return false;
	}
	
	private boolean less(String v1, String v2) {
		return less(v1, v2, false);
	}
	
	private boolean lessEqual(String v1, String v2) {
		return less(v1, v2, true);
	}
	
	private boolean less(String v1, String v2, boolean acceptEqual) {
		String[] s1= v1.split("\\."); //$NON-NLS-1$
		String[] s2= v2.split("\\."); //$NON-NLS-1$
		// The shorter version is padded with zeros, so "2" equals "2.0" and "2.1" is greater than
		// "2"; each component must parse as an integer.
		int max= Math.max(s1.length, s2.length);
		for (int i= 0; i < max; i++) {
			int i1= i < s1.length ? Integer.valueOf(s1[i]).intValue() : 0;
			int i2= i < s2.length ? Integer.valueOf(s2[i]).intValue() : 0;
			if (i1 > i2)
				return false;
			if (i1 < i2)
				return true;
		}
		// When all components are equal, strictly-less gives false and less-or-equal gives true.
		return acceptEqual;
	}
}
