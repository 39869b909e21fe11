/*
 * Converts a stored work item query expression into a tree of term and attribute-expression DTOs.
 * createExpression migrates the expression, builds an editable statement from it and then walks
 * its logical root recursively, turning each nested term into a child TermDTO and each attribute
 * expression into an AttributeExpressionDTO. The evaluation context and DTOConverter given at
 * construction are shared by every step: the converter turns attributes, operators and variables
 * into DTOs, and the context supplies project area and work item services for value conversion.
 */
package com.ibm.team.workitem.service.internal.rest.query;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.workitem.common.expression.Expression;
import com.ibm.team.workitem.common.expression.IQueryableAttribute;
import com.ibm.team.workitem.common.expression.IQueryableAttributeFactory;
import com.ibm.team.workitem.common.expression.QueryableAttributes;
import com.ibm.team.workitem.common.expression.variables.IAttributeVariable;
import com.ibm.team.workitem.common.expression.variables.IEvaluationContext;
import com.ibm.team.workitem.common.internal.expression.EditableAttributeExpression;
import com.ibm.team.workitem.common.internal.expression.EditableExpression;
import com.ibm.team.workitem.common.internal.expression.EditableStatement;
import com.ibm.team.workitem.common.internal.expression.EditableTerm;
import com.ibm.team.workitem.common.internal.query.rest.dto.AttributeDTO;
import com.ibm.team.workitem.common.internal.query.rest.dto.AttributeExpressionDTO;
import com.ibm.team.workitem.common.internal.query.rest.dto.OperatorDTO;
import com.ibm.team.workitem.common.internal.query.rest.dto.RestFactory;
import com.ibm.team.workitem.common.internal.query.rest.dto.TermDTO;
import com.ibm.team.workitem.common.internal.query.rest.dto.UIItemDTO;
import com.ibm.team.workitem.common.internal.query.rest.dto.VariableDTO;
import com.ibm.team.workitem.common.internal.query.util.QueryUtils;
import com.ibm.team.workitem.common.model.IWorkItem;
import com.ibm.team.workitem.service.IWorkItemServer;
import com.ibm.team.workitem.service.internal.rest.DTOConverter;
import com.ibm.team.workitem.service.internal.rest.UIItemConverter;

import java.util.Locale;

/**
 * Converts a query expression into its term and attribute expression DTOs.
 */
public class DTOExpression {
	
	/**
	 * Also cast to IWorkItemServer when converting values, so the context's work item common must
	 * be the server implementation.
	 */
	private final IEvaluationContext fContext;
	private final DTOConverter fConverter;
	
	public DTOExpression(IEvaluationContext context, DTOConverter converter) {
		fContext = context;
		fConverter = converter;
	}
	
	public TermDTO createExpression(Expression expression) throws TeamRepositoryException {
		
		// Migration runs first so the editable statement is built from the expression in its
		// current form rather than an older stored shape.
		Expression migrated = QueryUtils.migrateWorkItemQuery(fContext, expression, null);
		EditableStatement editableStatement = EditableStatement.createEditableStatement(migrated, fContext, null);
		return createTermDTO(editableStatement.getLogicalRoot());
	}
	
	private TermDTO createTermDTO(EditableTerm term) throws TeamRepositoryException {

		TermDTO termDTO = RestFactory.eINSTANCE.createTermDTO();
		// The operator is sent as its enum constant name, not a display label.
		termDTO.setOperator(term.getOperator().name());
		
		// Only nested terms and attribute expressions are converted; any other expression kind is
		// silently left out of the DTO.
		for (EditableExpression editableExpression : term.getExpressions()) {
			if (editableExpression instanceof EditableTerm) {
				EditableTerm editableTerm = (EditableTerm)editableExpression;
				// Recursion gives the DTO tree the same nesting depth as the editable term tree.
				TermDTO childTermDTO = createTermDTO(editableTerm);
				termDTO.getTermExpressions().add(childTermDTO);
			} else if (editableExpression instanceof EditableAttributeExpression) {
				EditableAttributeExpression editableAttributeExpression = (EditableAttributeExpression) editableExpression;
				AttributeExpressionDTO attributeExpressionDTO = createAttributeExpressionDTO(editableAttributeExpression);
				termDTO.getAttributeExpressions().add(attributeExpressionDTO);
			}
		}
		
		return termDTO;
	}
	
	private AttributeExpressionDTO createAttributeExpressionDTO(EditableAttributeExpression attributeExpression) throws TeamRepositoryException {
		
		IQueryableAttribute attribute = attributeExpression.getAttribute();
		AttributeDTO attributeDTO = fConverter.convertQueryableAttribute(attribute, false);
		OperatorDTO operatorDTO = fConverter.convertOperator(attributeExpression.getOperator());
		
		AttributeExpressionDTO attributeExpressionDTO = RestFactory.eINSTANCE.createAttributeExpressionDTO();
		attributeExpressionDTO.setAttribute(attributeDTO);
		attributeExpressionDTO.setOperator(operatorDTO);
		
		// Literal values are rendered with the server's default locale, not a caller-supplied one.
		UIItemConverter converter = UIItemConverter.getInstance((IWorkItemServer)fContext.getWorkItemCommon(), Locale.getDefault());

		IQueryableAttribute replacement = getReplacement(attribute);
		// Unary operators carry no values, so the DTO is returned with only its attribute and
		// operator set.
		if (attributeExpression.getOperator().isUnary())
			return attributeExpressionDTO;
		
		// Variables and literal values go to separate lists, so their order relative to each other
		// is lost, though order within each list is kept.
		for (Object value : attributeExpression.getValues()) {
			if (value instanceof IAttributeVariable) {
				@SuppressWarnings("unchecked")
				IAttributeVariable<? extends Object> variable = (IAttributeVariable<? extends Object>)value;
				VariableDTO variableDTO = fConverter.convertVariable(variable);
				attributeExpressionDTO.getVariables().add(variableDTO);
				
			} else {
				UIItemDTO dto = converter.convertToDTO(replacement, value, false);
				if (dto == null) {
					// A single value with no UI item representation makes the whole expression
					// conversion fail rather than being dropped.
					throw new TeamRepositoryException(Messages.getClientString("DTOExpression.ERROR_CONTAINS_UNSUPPORTED_EXPRESSIONS")); //$NON-NLS-1$
				}
				attributeExpressionDTO.getValues().add(dto);
			}
		}
		
		return attributeExpressionDTO;
	}

	/**
	 * For the approvals, subscriptions and comments attributes, the project area's creator
	 * attribute is returned instead, so their literal values are converted as creator values;
	 * every other attribute is returned unchanged.
	 */
	private IQueryableAttribute getReplacement(IQueryableAttribute attribute) throws TeamRepositoryException {
        if (IWorkItem.APPROVALS_PROPERTY.equals(attribute.getIdentifier()) 
    			|| IWorkItem.SUBSCRIPTIONS_PROPERTY.equals(attribute.getIdentifier()) 
    			|| IWorkItem.COMMENTS_PROPERTY.equals(attribute.getIdentifier())) {

    		IQueryableAttributeFactory factory = QueryableAttributes.getFactory(IWorkItem.ITEM_TYPE);
    		return factory.findAttribute(fContext.getProjectArea(), IWorkItem.CREATOR_PROPERTY, fContext.getAuditableCommon(), null);
    	} else {
    		return attribute;
    	}
	}

}
