/*
 * Serialization context for migrating query expressions: in expression context the description
 * attribute becomes "all" with type string, summary attributes get type mediumHtml, and values
 * pass through unchanged.
 */
package com.ibm.team.workitem.service.internal.query;

import com.ibm.team.workitem.common.internal.expression.AbstractSerializationContext;
import com.ibm.team.workitem.common.internal.expression.ISerializationContext;
import com.ibm.team.workitem.common.model.IWorkItem;
import com.ibm.team.workitem.common.query.IQueryDescriptor;

public class QueryMigrationContext2to3 extends AbstractSerializationContext {

	private IQueryDescriptor fQueryDescriptor;

	public QueryMigrationContext2to3(IQueryDescriptor day) {
		fQueryDescriptor= day;
	}

	public String getAttribute(String attributeIdentifier, ISerializationContext.AttributeContext context) {
		if (ISerializationContext.AttributeContext.EXPRESSION == context && IWorkItem.DESCRIPTION_PROPERTY.equals(attributeIdentifier)) {
			return "all"; //$NON-NLS-1$
		}
		return attributeIdentifier;
	}
	
	public String getAttributeType(String attributeIdentifier, String typeIdentifier) {
		// Resolves the attribute as it would be renamed inside an expression, so description
		// yields string even when its type is asked for outside that context.
		String attribute = getAttribute(attributeIdentifier, ISerializationContext.AttributeContext.EXPRESSION);
		if ("all".equals(attribute)) return "string"; //$NON-NLS-1$ //$NON-NLS-2$
		
		if (IWorkItem.SUMMARY_PROPERTY.equals(attribute)) return "mediumHtml"; //$NON-NLS-1$
		
		return typeIdentifier;
	}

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
