/*
 * Adjusts how a work item collection query turns request values into expressions and variables.
 * The project area parameter is required. State and resolution attributes skip the superclass's
 * expression handling and use the default expression. Team area equality and inequality are
 * switched to their team-area operations. On the state attribute, only group identifiers accepted
 * by StatusVariable.isValidGroup are allowed as variables, and any other identifier raises
 * BadRequestException.
 */
package com.ibm.team.workitem.service.internal.roa.resources;

import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.workitem.common.IAuditableCommon;
import com.ibm.team.workitem.common.IQueryCommon;
import com.ibm.team.workitem.common.expression.AttributeExpression;
import com.ibm.team.workitem.common.expression.Expression;
import com.ibm.team.workitem.common.expression.IQueryableAttribute;
import com.ibm.team.workitem.common.expression.variables.IAttributeVariable;
import com.ibm.team.workitem.common.expression.variables.StatusVariable;
import com.ibm.team.workitem.common.model.AttributeOperation;
import com.ibm.team.workitem.common.model.IWorkItem;
import com.ibm.team.workitem.service.internal.roa.BadRequestException;

public class WorkItemCollectionQuerySupport extends ItemCollectionQuerySupport {

	public WorkItemCollectionQuerySupport(IItemType itemType, IAuditableCommon auditableCommon, IQueryCommon queryCommon) {
		super(itemType, "workItem", auditableCommon, queryCommon); //$NON-NLS-1$
	}

	@Override
	protected IProjectAreaHandle getProjectArea(MappedParameters parameters)
			throws TeamRepositoryException, BadRequestException {
		return parameters.getProjectArea(true);
	}

	@Override
	protected Expression getExpression(IQueryableAttribute attribute, String rawValue) throws BadRequestException, TeamRepositoryException {
		// State and resolution are matched by the identifier of the attribute. Team area is
		// matched by the attribute type, so any attribute of type "teamArea" is covered.
		if (IWorkItem.STATE_PROPERTY.equals(attribute.getIdentifier()) || IWorkItem.RESOLUTION_PROPERTY.equals(attribute.getIdentifier())) {
			return getDefaultExpression(attribute, rawValue);
		} else if ("teamArea".equals(attribute.getAttributeType())) { //$NON-NLS-1$
			AttributeExpression expression = getDefaultExpression(attribute, rawValue);
			// Only EQUALS and NOT_EQUALS are remapped. Any other operation stays as the default
			// expression set it.
			if (expression.getOperation() == AttributeOperation.EQUALS) {
				expression.setOperation(AttributeOperation.TEAM_AREA_EQUALS);
			} else if (expression.getOperation() == AttributeOperation.NOT_EQUALS) {
				expression.setOperation(AttributeOperation.TEAM_AREA_NOT_EQUALS);
			}
			return expression;
		} else {
			return super.getExpression(attribute, rawValue);
		}
	}

	@Override
	protected IAttributeVariable<?> getVariable(IQueryableAttribute attribute, String variableId) throws BadRequestException {
		if (IWorkItem.STATE_PROPERTY.equals(attribute.getIdentifier())) {
			// An unknown group identifier is reported back with the identifier bound into the
			// message. Attributes other than state defer to the superclass.
			if (StatusVariable.isValidGroup(variableId)) {
				return new StatusVariable(variableId);
			} else {
				throw new BadRequestException(NLS.bind(Messages.getClientString("WorkItemCollectionQuerySupport.UNKNOWN_VAR"), variableId)); //$NON-NLS-1$
			}
		}
		return super.getVariable(attribute, variableId);
	}

}
