/*
 * Turns a JSON query description into a work item query Term, and rejects unknown operators,
 * attributes and variables with TeamRepositoryException. createExpression parses the root object,
 * and createTerm walks it recursively, building attribute expressions, nested terms and similarity
 * expressions. Each attribute expression resolves its attribute through the factory for the query
 * type's item type, within the configured project area, and then converts its string values
 * according to the attribute's value type. The server, project area and query type are fixed at
 * construction and shared by every lookup. The finished tree is ANDed with a project-area scope
 * term.
 */
package com.ibm.team.workitem.service.internal.rest.query;

import com.ibm.team.foundation.common.text.XMLString;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.workitem.common.expression.AttributeExpression;
import com.ibm.team.workitem.common.expression.Expression;
import com.ibm.team.workitem.common.expression.IQueryableAttribute;
import com.ibm.team.workitem.common.expression.IQueryableAttributeFactory;
import com.ibm.team.workitem.common.expression.QueryableAttributes;
import com.ibm.team.workitem.common.expression.Term;
import com.ibm.team.workitem.common.expression.variables.AttributeVariableFactory;
import com.ibm.team.workitem.common.expression.variables.IAttributeVariable;
import com.ibm.team.workitem.common.internal.expression.AbstractSimilarityExpression;
import com.ibm.team.workitem.common.internal.expression.EditableAttributeExpression;
import com.ibm.team.workitem.common.internal.expression.EditableSimilarityExpression;
import com.ibm.team.workitem.common.internal.expression.EditableTerm;
import com.ibm.team.workitem.common.internal.query.util.QueryUtils;
import com.ibm.team.workitem.common.internal.util.Utils;
import com.ibm.team.workitem.common.model.AttributeOperation;
import com.ibm.team.workitem.common.model.AttributeType;
import com.ibm.team.workitem.common.model.Duration;
import com.ibm.team.workitem.common.model.DurationFormat;
import com.ibm.team.workitem.common.model.IWorkItem;
import com.ibm.team.workitem.common.model.IWorkItemHandle;
import com.ibm.team.workitem.common.query.IQueryType;
import com.ibm.team.workitem.service.IAuditableServer;
import com.ibm.team.workitem.service.internal.json.JSONArray;
import com.ibm.team.workitem.service.internal.json.JSONException;
import com.ibm.team.workitem.service.internal.json.JSONObject;
import com.ibm.team.workitem.service.internal.rest.RestUtils;

import java.text.ParseException;

/**
 * Creates an expression object from a JSON object.
 *
 */
public class JSONExpression {

    /**
     * The server is used to build the scope term, to look up attributes and to convert literal
     * values.
     */
    private final IAuditableServer fAuditableServer;
    private final IQueryType fQueryType;
    private final IProjectAreaHandle fProjectArea;

    public JSONExpression(IAuditableServer auditableServer, IProjectAreaHandle projectArea, IQueryType type) {
        fAuditableServer = auditableServer;
        fQueryType = type;
        fProjectArea = projectArea;
    }

    /**
     * The whole string must be one JSON object. JSON errors are wrapped in
     * TeamRepositoryException, but an IllegalArgumentException from handleNullValue passes through
     * unwrapped.
     */
    public Term createExpression(String jsonExpression) throws TeamRepositoryException {
        try {
            JSONObject jRootTerm = new JSONObject(jsonExpression);
            EditableTerm editableTerm = createTerm(jRootTerm);

            // The parsed term is placed under a new AND root next to a scope term built for
            // fProjectArea, so the query is restricted by that scope as well as by the user's
            // conditions.
            EditableTerm scope = QueryUtils.createScopeTerm(fAuditableServer, fProjectArea,
                                                            "com.ibm.team.workitem.workItemType", null);
            EditableTerm term = new EditableTerm(Term.Operator.AND);
            term.add(scope);
            term.add(editableTerm);

            Expression expression = term.createExpression();
            // The cast relies on an EditableTerm producing a Term from createExpression.
            return (Term) expression;
        } catch (JSONException e) {
            throw new TeamRepositoryException("Encountered illegal JSON content", e);
        }
    }

    /**
     * The operator and all three arrays are read from the object. Children are added in a fixed
     * order: attribute expressions, then nested terms (built recursively, so nesting follows the
     * JSON depth), then similarity expressions. If all arrays are empty, the result is a term with
     * only its operator.
     */
    private EditableTerm createTerm(JSONObject jTerm) throws TeamRepositoryException, JSONException {
        JSONArray jAttributeExpressions = jTerm
                .getJSONArray(Term.Identifiers.attributeExpressions.name());
        JSONArray jTerms = jTerm.getJSONArray(Term.Identifiers.termExpressions.name());
        JSONArray jSimilarityExpressions = jTerm
                        .getJSONArray(Term.Identifiers.similarityExpressions.name());

        String jOperator = jTerm.getString(Term.Identifiers.operator.name());

        EditableTerm term = new EditableTerm(getTermOperator(jOperator));
        for (int i = 0; i < jAttributeExpressions.length(); i++) {
            EditableAttributeExpression expression = createAttributeExpression(jAttributeExpressions
                            .getJSONObject(i));
            term.add(expression);
        }

        for (int i = 0; i < jTerms.length(); i++) {
            EditableTerm subTerm = createTerm(jTerms.getJSONObject(i));
            term.add(subTerm);
        }

        for (int i = 0; i < jSimilarityExpressions.length(); i++) {
            EditableSimilarityExpression expression = createSimilarityExpression(jSimilarityExpressions.getJSONObject(i));
            term.add(expression);
        }

        return term;
    }

    /**
     * itemId is read unconditionally, while summary and content are optional and become null when
     * absent. If RestUtils.isParameterSet rejects itemId, the handle is null, and the expression
     * carries only the text parts.
     */
    private EditableSimilarityExpression createSimilarityExpression(JSONObject jSimilarityExpr) throws JSONException, TeamRepositoryException {
        String itemId = jSimilarityExpr.getString(AbstractSimilarityExpression.Identifiers.itemId.name());
        String summary = jSimilarityExpr.hasKey(AbstractSimilarityExpression.Identifiers.summary.name())
                                        ? jSimilarityExpr.getString(AbstractSimilarityExpression.Identifiers.summary.name()) : null;
        String content = jSimilarityExpr.hasKey(AbstractSimilarityExpression.Identifiers.content.name())
                                        ? jSimilarityExpr.getString(AbstractSimilarityExpression.Identifiers.content.name()) : null;

        // Summary and content are treated as XML markup and reduced to plain text before they go
        // into the expression.
        String plainSummary = summary != null ? XMLString.createFromXMLText(summary).getPlainText() : null;
        String plainContent = content != null ? XMLString.createFromXMLText(content).getPlainText() : null;

        IWorkItemHandle workItemHandle = RestUtils.isParameterSet(itemId)
        								? (IWorkItemHandle) RestUtils.createItemHandle(IWorkItem.ITEM_TYPE, itemId) : null;
        return new EditableSimilarityExpression(plainSummary, plainContent, workItemHandle);
    }

    /**
     * The attribute and operator are resolved before any value is converted, so an unknown id
     * fails first. Both values and variables are optional, and both go through addValue: literal
     * values first, then variables, each in array order.
     */
    public EditableAttributeExpression createAttributeExpression(JSONObject jExpr)
                    throws JSONException, TeamRepositoryException {
        String attributeId = jExpr.getString(AttributeExpression.Identifiers.attributeId.name());
        String operatorId = jExpr.getString(AttributeExpression.Identifiers.operator.name());
        String valuesId = AttributeExpression.Identifiers.values.name();
        String variablesId = AttributeExpression.Identifiers.variables.name();
        JSONArray jValues = jExpr.hasKey(valuesId) ? jExpr.getJSONArray(valuesId) : null;
        JSONArray jVariables = jExpr.hasKey(variablesId) ? jExpr.getJSONArray(variablesId) : null;

        IQueryableAttribute attribute = getAttribute(attributeId);
        AttributeOperation operator = getAttributeOperator(operatorId);

        EditableAttributeExpression expression = new EditableAttributeExpression(attribute,
                                                                                 operator);

        if (jValues != null) {
            for (int i = 0; i < jValues.length(); i++) {
    
                String stringValue = jValues.getString(i);
                AttributeType type = Utils.getValueAttributeType(attribute);
    
                Object value;
                // A null string is accepted only for timestamp attributes. Duration strings are
                // parsed into a Long by parseDuration. Every other type is converted by
                // Utils.getAttributeValue against the server.
                if (stringValue == null) {
                    value = handleNullValue(type.getIdentifier());
                } else if ("duration".equals(type.getIdentifier())) {
                    value = parseDuration(stringValue);
                } else {
                    value = Utils.getAttributeValue(fAuditableServer, type, stringValue);
                }
                expression.addValue(value);
            }
        }

        if (jVariables != null) {
            for (int i = 0; i < jVariables.length(); i++) {
                JSONObject jVariable = jVariables.getJSONObject(i);
                IAttributeVariable<?> variable = getVariable(jVariable);
                expression.addValue(variable);
            }
        }

        return expression;
    }

    /**
     * For "timestamp" it returns null, so the expression holds a null value. Any other type throws
     * IllegalArgumentException, which is not a TeamRepositoryException.
     */
    private Object handleNullValue(String type) {
        // only timestamps accept nulls for now
        if ("timestamp".equals(type)) {
            return null;
        }

        throw new IllegalArgumentException("null value not supported for type: + " + type);
    }

    /**
     * The text is parsed with DurationFormat and reduced to its long value. A ParseException
     * becomes a TeamRepositoryException whose message names the rejected input.
     */
    private Long parseDuration(String stringValue) throws TeamRepositoryException {
        try {
            Duration duration = new DurationFormat().parse(stringValue);
            return duration.longValue();
        } catch (ParseException e) {
            throw new TeamRepositoryException(NLS.bind("Illegal duration value: {0}", stringValue));
        }
    }

    /**
     * valueOf needs the exact, case-sensitive constant name, so "AND" matches and "and" does not.
     * The null check turns that rejection into a TeamRepositoryException.
     */
    private Term.Operator getTermOperator(String operatorId) throws TeamRepositoryException {
        Term.Operator operator;
        try {
            operator = Term.Operator.valueOf(operatorId);
        } catch (IllegalArgumentException e) {
            // valueOf rejects unknown names instead of returning null
            operator = null;
        }
        if (operator == null) {
            throw new TeamRepositoryException(NLS.bind("Unknown term operator: {0}", operatorId));
        }

        return operator;
    }

    /**
     * find returns null for an unrecognised id, and that null is reported as a
     * TeamRepositoryException.
     */
    private AttributeOperation getAttributeOperator(String operatorId) throws TeamRepositoryException {
        AttributeOperation operator = AttributeOperation.find(operatorId);
        if (operator == null) {
            throw new TeamRepositoryException(NLS.bind("Unknown operator: {0}", operatorId));
        }

        return operator;
    }

    /**
     * The factory is chosen by the query type's item type, and the lookup is scoped to
     * fProjectArea. A null result means the id is unknown there.
     */
    private IQueryableAttribute getAttribute(String attributeId) throws TeamRepositoryException {
        IQueryableAttributeFactory factory = QueryableAttributes.getFactory(fQueryType.getQueryItemType());
        IQueryableAttribute attribute = factory.findAttribute(fProjectArea, attributeId, fAuditableServer, null);

        if (attribute == null) {
            throw new TeamRepositoryException(NLS.bind("Unknown attribute: {0}", attributeId));
        }

        return attribute;
    }

    /**
     * The id, name and arguments keys are all read. For "parameterVariable", a named parameter
     * variable is built from name. Any other id is looked up in the factory, and name is then
     * unused.
     */
    private IAttributeVariable<?> getVariable(JSONObject jVariable) throws JSONException, TeamRepositoryException {
        String variableId = jVariable.getString(IAttributeVariable.Identifiers.id.name());
        String variableName = jVariable.getString(IAttributeVariable.Identifiers.name.name());
        String arguments = jVariable.getString(IAttributeVariable.Identifiers.arguments.name());
        IAttributeVariable<?> variable = null;
        if ("parameterVariable".equals(variableId)) {
            variable = AttributeVariableFactory.getInstance().createParameterVariableWithName(variableName);
        } else {
            variable = AttributeVariableFactory.getInstance().getVariable(variableId);
        }

        if (variable == null) {
            throw new TeamRepositoryException(NLS.bind("Unknown variable: {0}",
                                                       variableId));
        }

        // Arguments are applied only when non-null and non-empty, so an empty string leaves the
        // variable's arguments untouched.
        if (arguments != null) {
            if (!arguments.isEmpty()) {
                variable.setArguments(arguments);
            }
        }
        return variable;
    }

}
