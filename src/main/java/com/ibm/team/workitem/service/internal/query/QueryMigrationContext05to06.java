package com.ibm.team.workitem.service.internal.query;

import com.ibm.team.workitem.common.internal.expression.AbstractSerializationContext;
import com.ibm.team.workitem.common.internal.expression.ISerializationContext;
import com.ibm.team.workitem.common.model.IWorkItem;
import com.ibm.team.workitem.common.query.IQueryDescriptor;

import java.util.HashMap;

/**
 * Migrates the following attributes of query expressions:
 * 
 *    product -- migrate attribute name to "category" and its type to "category"
 *    categories -- migrate to "tags"
 *    priority -- mapped to the priority property
 *    severity -- mapped to the severity property
 *    state -- convert to string
 *    resolution -- convert to string
 */
public class QueryMigrationContext05to06 extends AbstractSerializationContext {

	/**
	 * Old attribute ids mapped to new ones; an id not listed passes through unchanged.
	 */
	private static HashMap<String, String> fgAttributeMigration;
	/**
	 * Keys are either a bare type or "type:attribute"; the attribute-specific key is tried first.
	 */
	private static HashMap<String, String> fgTypeMigration;
	static {
		fgAttributeMigration = new HashMap<String, String>();
		fgAttributeMigration.put("product", IWorkItem.CATEGORY_PROPERTY); //$NON-NLS-1$
		fgAttributeMigration.put("categories", IWorkItem.TAGS_PROPERTY); //$NON-NLS-1$
		fgAttributeMigration.put("priority", IWorkItem.PRIORITY_PROPERTY); //$NON-NLS-1$
		fgAttributeMigration.put("severity", IWorkItem.SEVERITY_PROPERTY); //$NON-NLS-1$
		fgAttributeMigration.put("state", IWorkItem.STATE_PROPERTY);  //$NON-NLS-1$
		fgAttributeMigration.put("resolution", IWorkItem.RESOLUTION_PROPERTY); //$NON-NLS-1$
		
		fgTypeMigration = new HashMap<String,String>();
		fgTypeMigration.put("product", "category"); //$NON-NLS-1$ //$NON-NLS-2$
		fgTypeMigration.put("categories", "tags"); //$NON-NLS-1$ //$NON-NLS-2$
		fgTypeMigration.put("integer:state", "string"); //$NON-NLS-1$ //$NON-NLS-2$
		fgTypeMigration.put("integer:resolution", "string"); //$NON-NLS-1$ //$NON-NLS-2$
	}
		
	/**
	 * For example type "integer" with attribute "state" gives "string", while "integer" with any
	 * other attribute stays "integer".
	 */
	private static String migrateType(String type, String attribute) {
		String result= fgTypeMigration.get(type + ":" + attribute); //$NON-NLS-1$
		if (result != null) return result;
		return migrateType(type);
	}

	
	private static String migrateType(String type) {
		String result= fgTypeMigration.get(type);
		if (result != null) return result;
		return type;
	}
	
	private static String migrateAttribute(String identifier) {
		String result= fgAttributeMigration.get(identifier);
		if (result != null) return result;
		return identifier;
	}

	
	private IQueryDescriptor fQueryDescriptor;

	public QueryMigrationContext05to06(IQueryDescriptor day) {
		fQueryDescriptor= day;
	}

	/**
	 * The context argument is ignored, so ids are renamed in every context.
	 */
	public String getAttribute(String attributeIdentifier, ISerializationContext.AttributeContext context) {
		// we are only interested in attributes here
		return migrateAttribute(attributeIdentifier);
	}
	
	public String getAttributeType(String attributeIdentifier, String typeIdentifier) {
		return migrateType(typeIdentifier, attributeIdentifier);
	}

	/**
	 * Values are not rewritten; only attribute names and types are migrated.
	 */
	public String getValue(String attributeIdentifier, String typeIdentifier, String value) {
		return value;
	}

	protected String getQueryType() {
		return fQueryDescriptor.getQueryType();
	}

	public Object getOrigin() {
		return null;
	}

}
