package com.ibm.team.workitem.service.internal.rest.query;

import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.workitem.common.IAuditableCommon;
import com.ibm.team.workitem.common.expression.AttributeExpression;
import com.ibm.team.workitem.common.expression.Expression;
import com.ibm.team.workitem.common.expression.IQueryableAttribute;
import com.ibm.team.workitem.common.expression.IQueryableAttributeFactory;
import com.ibm.team.workitem.common.expression.QueryableAttributes;
import com.ibm.team.workitem.common.expression.Statement;
import com.ibm.team.workitem.common.expression.Term;
import com.ibm.team.workitem.common.model.AttributeOperation;
import com.ibm.team.workitem.common.model.AttributeType;
import com.ibm.team.workitem.common.model.AttributeTypes;
import com.ibm.team.workitem.common.model.IWorkItem;

/**
 * A utility class supporting the use of a search text filter on a query attribute
 */
public class QueryFilterUtil {
    /**
     * Adds a filter condition to a filter expression based on the match type of the filter text
     *
     * @param auditableCommon the auditable common to use to look up the values by name
     * @param projectArea     the project area handle for the project area
     * @param filterExpression the filter expression to filter on
     * @param filterAttribute the filter attribute to filter on
     * @param filterValue     the filter value to filter on
     * @param isExactMatch    whether or not an exact match should be used
     */
    public static Expression createFilteredExpression(IAuditableCommon auditableCommon,
                IProjectAreaHandle projectArea, Expression filterExpression, String filterAttribute,
                String filterValue, boolean isExactMatch) throws TeamRepositoryException {
        // A null condition means the attribute name was not found; the expression is then returned
        // unchanged rather than failing.
        AttributeExpression currentFilter =
                createFilterAttributeExpression(auditableCommon, projectArea, filterAttribute, filterValue, isExactMatch);
        Expression modifiedExpression = null;

        if (currentFilter != null) {
            if (filterExpression instanceof Statement) {
                Statement statement = (Statement) filterExpression;
                // For a full statement only the conditions are ANDed with the filter, so the
                // select clause and sort criteria are carried over into the new statement
                // untouched.
                Term filteredExpression = new Term (Term.Operator.AND, new Expression[] {statement.getConditions(), currentFilter});
                modifiedExpression = new Statement (statement.getSelectClause(), filteredExpression, statement.getSortCriteria());
            } else {
                // Any other expression is wrapped whole, so the result is a Term, not a Statement,
                // even if the caller passed one in.
                modifiedExpression = new Term(Term.Operator.AND, new Expression[] { filterExpression, currentFilter });
            }
        } else {
            modifiedExpression = filterExpression;
        }
        return modifiedExpression;
    }

    /**
     * Creates the filter condition for the given attribute based on the match type of the filter text
     * @param filterAttribute the filter attribute to filter on
     * @param filterValue the filter value to filter on
     * @return the filter condition, or null if the attribute is not found
     */
    public static AttributeExpression createFilterAttributeExpression (IAuditableCommon auditableCommon,
                IProjectAreaHandle projectArea, String filterAttribute, String filterValue, boolean isExactMatch) throws TeamRepositoryException {
        AttributeExpression filterExpression = null;

        IQueryableAttributeFactory factory = QueryableAttributes.getFactory(IWorkItem.ITEM_TYPE);
        // The lookup is by the name given in the filter, within the project area; a null result
        // makes this method return null.
        IQueryableAttribute attribute = factory.findAttribute(projectArea, filterAttribute, auditableCommon, null);
        if (attribute != null) {
            AttributeType valueType = com.ibm.team.workitem.common.internal.util.Utils.getValueAttributeType(attribute);
            // The text is converted to a value of the attribute's value type before the operator
            // is chosen, so the value lookup uses the original attribute, not the category
            // attribute swapped in below.
            Object filterValueObject = com.ibm.team.workitem.common.internal.util.Utils.getAttributeValue(auditableCommon, valueType, filterValue);

            AttributeOperation filterExpressionOperator = getFilterOperator(attribute, isExactMatch);
            // The category tree root is queried through the category attribute with IN_CATEGORY,
            // replacing whatever operator was picked for it.
            if ("com.ibm.team.workitem.internal.categoryRoot".equals(attribute.getIdentifier())) {
                // the querying of the category tree root handler is a special case
                attribute = factory.findAttribute(projectArea, IWorkItem.CATEGORY_PROPERTY, auditableCommon, null);
                filterExpressionOperator = AttributeOperation.IN_CATEGORY;
            }
            filterExpression =
                    new AttributeExpression(attribute, filterExpressionOperator, filterValueObject);
        }
        return filterExpression;
    }

    private static AttributeOperation getFilterOperator(IQueryableAttribute attribute, boolean isExactMatch) {
        String attributeIdentifier = attribute.getIdentifier();
        String attributeType = attribute.getAttributeType();
        // The checks run in order and the first match wins: state and resolution, then tags, then
        // list types, then text types, else EQUALS.
        if (IWorkItem.STATE_PROPERTY.equals(attributeIdentifier) ||
            IWorkItem.RESOLUTION_PROPERTY.equals(attributeIdentifier)) {
            // a full name match is always used with the state and resolution attributes
            return AttributeOperation.EQUALS;
        } if ("tags".equals(attributeType)) {
            // a full name match is always used with the tag attribute. Otherwise, any spaces in the filter string
            // will fail the tag lookup
            return AttributeOperation.EQUALS;
        } if (AttributeTypes.isListAttributeType(attributeType)) {
            // List attributes match when any element matches, whatever isExactMatch says.
            return  AttributeOperation.CONTAINING;
        } if (!isExactMatch &&
                        (AttributeTypes.STRING_TYPES.contains(attributeType) ||
                        AttributeTypes.HTML_TYPES.contains(attributeType))) {
            // Substring matching applies only to string and HTML types when an exact match is not
            // requested; every other type compares by EQUALS.
            return AttributeOperation.CONTAINS;
        } else {
            return AttributeOperation.EQUALS;
        }
    }
}
