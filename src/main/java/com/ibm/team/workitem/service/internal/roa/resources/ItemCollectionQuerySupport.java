/*
 * Turns the parameters of a collection request into one repository query and returns the matching
 * items as resources. queryResources walks each parameter not starting with an underscore, maps it
 * to an internal attribute id, looks up a queryable attribute, and ANDs one expression per
 * supplied value into a term. getExpression picks the form of each expression: an empty value
 * tests for the attribute's null value, a value split by '|' becomes an OR of sub-expressions, and
 * otherwise the attribute type selects timestamp, string, number or default parsing, each reading
 * a leading character as the operator. Raw strings are converted in getValue, and malformed input
 * surfaces as BadRequestException. The finished statement selects the configured item type, and
 * each resolved item is mapped to a resource through ResourceHandlerRegistry.
 */
package com.ibm.team.workitem.service.internal.roa.resources;

import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.repository.common.IAuditable;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.common.utils.DateUtils;
import com.ibm.team.workitem.common.IAuditableCommon;
import com.ibm.team.workitem.common.IQueryCommon;
import com.ibm.team.workitem.common.expression.AttributeExpression;
import com.ibm.team.workitem.common.expression.Expression;
import com.ibm.team.workitem.common.expression.IQueryableAttribute;
import com.ibm.team.workitem.common.expression.IQueryableAttributeFactory;
import com.ibm.team.workitem.common.expression.QueryableAttributes;
import com.ibm.team.workitem.common.expression.SelectClause;
import com.ibm.team.workitem.common.expression.Statement;
import com.ibm.team.workitem.common.expression.Term;
import com.ibm.team.workitem.common.expression.VariableAttributeExpression;
import com.ibm.team.workitem.common.expression.variables.AttributeVariableFactory;
import com.ibm.team.workitem.common.expression.variables.IAttributeVariable;
import com.ibm.team.workitem.common.expression.variables.RelativeDateVariable;
import com.ibm.team.workitem.common.internal.util.Utils;
import com.ibm.team.workitem.common.model.AttributeOperation;
import com.ibm.team.workitem.common.model.AttributeType;
import com.ibm.team.workitem.common.model.AttributeTypes;
import com.ibm.team.workitem.common.model.ItemProfile;
import com.ibm.team.workitem.common.query.IQueryResult;
import com.ibm.team.workitem.common.query.IResolvedResult;
import com.ibm.team.workitem.service.internal.roa.BadRequestException;
import com.ibm.team.workitem.service.internal.roa.IRequestParameter;
import com.ibm.team.workitem.service.internal.roa.IResource;
import com.ibm.team.workitem.service.internal.roa.ResourceHandlerRegistry;
import com.ibm.team.workitem.service.internal.roa.ResourceUtils;
import com.ibm.team.workitem.service.internal.roa.mappings.GenericQueryAttributeFactory;

import java.sql.Timestamp;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

/**
 * Base class / helper class for processing collection requests.
 */
public class ItemCollectionQuerySupport {

    /**
     * Item type selected by the query statement; it is also used to find the attribute factory and
     * to build the full item profile for fetching.
     */
    private IItemType fItemType;
    /**
     * Passed only to GenericQueryAttributeFactory, when no registered factory exists for the item
     * type.
     */
    private String fAttributeType;
    /**
     * Used both for attribute lookup in queryResources and for turning raw strings into typed
     * values in getValue.
     */
    private IAuditableCommon fAuditableCommon;
    private IQueryCommon fQueryCommon;

    public ItemCollectionQuerySupport(IItemType itemType, String attibuteType, IAuditableCommon auditableCommon, IQueryCommon queryCommon) {
        fItemType= itemType;
        fAttributeType= attibuteType;
        fAuditableCommon= auditableCommon;
        fQueryCommon= queryCommon;
    }

    /**
     * Parameters that map to no known attribute are skipped without error, and two values for the
     * same parameter each add an expression to the same AND term, so both must hold. Results are
     * collected in the order the query returns them.
     */
    public List<IResource> queryResources(MappedParameters mapped) throws TeamRepositoryException, BadRequestException {

        IProjectAreaHandle projectArea= getProjectArea(mapped);

        // A factory registered for the item type is preferred; the generic one built from item
        // type and attribute type is only the fallback.
        IQueryableAttributeFactory factory= QueryableAttributes.getFactoryWithDefault(fItemType, null);
        if (factory == null) {
            factory= new GenericQueryAttributeFactory(fItemType, fAttributeType);
        }
        // Every parameter expression is combined with AND; the term stays empty when no parameter
        // matches an attribute.
        Term term= new Term(Term.Operator.AND);

        for (String parameter : mapped.getParameters().getParameterNames()) {

            if (parameter.charAt(0) == '_') {
                // internal parameter
                continue;
            }

            // The external parameter name goes through the mapping first, so request names can
            // differ from attribute identifiers.
            String identifier= mapped.getInternalAttributeId(parameter);
            IQueryableAttribute attribute= factory.findAttribute(projectArea, identifier, fAuditableCommon, null);
            if (attribute != null) {
                List<IRequestParameter> parameterValues= mapped.getParameters().getParameters(parameter);
                for (IRequestParameter parameterValue : parameterValues) {
                    // XXX: ensure we didn't match more than one parameter?
                    String rawValue= parameterValue.getValue();
                    // The built-in getExpression never returns null, but an overriding subclass
                    // may, and such values are simply skipped.
                    Expression expression= getExpression(attribute, rawValue);
                    if (expression != null) {
                        term.add(expression);
                    }
                }
            }

        }

        // The statement restricts results to fItemType, and items are fetched with the full item
        // profile for that type.
        Statement statement= new Statement(new SelectClause(fItemType), term);
        IQueryResult<IResolvedResult<IAuditable>> results= fQueryCommon.getResolvedExpressionResults(projectArea, statement, ItemProfile.createFullProfile(fItemType));
        List<IResource> resources= new ArrayList<IResource>();
        while (results.hasNext(null)) {
            IResolvedResult<IAuditable> result= results.next(null);
            // Each resolved item is turned into a resource by the registry singleton.
            IResource resource= ResourceHandlerRegistry.getInstance().getResource(result.getItem());
            resources.add(resource);
        }

        return resources;
    }

    /**
     * Passes false to MappedParameters.getProjectArea; subclasses can override this to resolve the
     * project area differently.
     */
    protected IProjectAreaHandle getProjectArea(MappedParameters parameters) throws TeamRepositoryException, BadRequestException {
        return parameters.getProjectArea(false);
    }

    /**
     * The order of checks matters: emptiness first, then the '|' split, and only single values
     * reach the type parsers, so a prefix applies to each alternative on its own; "!a|b" gives
     * OR(not a, b).
     */
    protected Expression getExpression(IQueryableAttribute attribute, String rawValue) throws BadRequestException, TeamRepositoryException {

        if (rawValue == null || rawValue.length() == 0) {
            // Special case: interpret "" as "attribute is empty"
            return new AttributeExpression(attribute, AttributeOperation.EQUALS, attribute.getNullValue());
        }

        // String.split drops trailing empty pieces, so "a|" yields one piece and is parsed whole,
        // bar included, while "|a" yields an empty first piece that becomes an "is empty" test
        // inside the OR.
        String[] multiValued= rawValue.split("\\|"); //$NON-NLS-1$
        if (multiValued.length > 1) {
            // Create term consisting of sub-terms for each individual value
            return createMultiValueTerm(attribute, multiValued);
        }

        // Timestamp is recognised by its literal type id; string and HTML types share the wildcard
        // parser, and any type outside these sets falls to equality parsing.
        if ("timestamp".equals(attribute.getAttributeType())) { //$NON-NLS-1$
            return getTimestampExpression(attribute, rawValue);
        } else if (AttributeTypes.STRING_TYPES.contains(attribute.getAttributeType()) || AttributeTypes.HTML_TYPES.contains(attribute.getAttributeType())) {
            return getStringExpression(attribute, rawValue);
        } else if (AttributeTypes.NUMBER_TYPES.contains(attribute.getAttributeType())) {
            return getNumberExpression(attribute, rawValue);
        }

        // default -> equals
        return getDefaultExpression(attribute, rawValue);
    }

    /**
     * Each piece goes back through getExpression and so gets its own empty, prefix and wildcard
     * handling; pieces hold no '|', so the recursion is only one level deep.
     */
    private Term createMultiValueTerm(IQueryableAttribute attribute, String[] multiValued) throws BadRequestException, TeamRepositoryException {
        Term term= new Term(Term.Operator.OR);
        for (String value : multiValued) {
            Expression expression= getExpression(attribute, value);
            term.add(expression);
        }
        return term;
    }

    /**
     * Only '!' is read as a prefix here. A value wrapped in braces names a variable, so "!{name}"
     * gives NOT_EQUALS against that variable, and an unknown variable id is a bad request rather
     * than a literal match. A lone "!" leaves an empty value that getValue rejects.
     */
    protected AttributeExpression getDefaultExpression(IQueryableAttribute attribute, String rawValue) throws BadRequestException, TeamRepositoryException {
        AttributeOperation operator= AttributeOperation.EQUALS;

        if (rawValue.charAt(0) == '!') {
            operator= AttributeOperation.NOT_EQUALS;
            rawValue= rawValue.substring(1);
        }

        if (isVariable(rawValue)) {
            String variableId= getVariable(rawValue);
            IAttributeVariable<?> variable= getVariable(attribute, variableId);
            if (variable != null) {
                return new VariableAttributeExpression(attribute, operator, variable);
            }
            throw new BadRequestException(NLS.bind(Messages.getClientString("ItemCollectionQuerySupport.UNKNOWN_VAR"), variableId)); //$NON-NLS-1$
        } else {
            return new AttributeExpression(attribute, operator, getValue(attribute, rawValue));
        }

    }

    /**
     * The id "parameterVariable" creates a parameter variable bound to this attribute's
     * identifier; any other id is looked up in AttributeVariableFactory and may yield null, which
     * getDefaultExpression reports.
     */
    protected IAttributeVariable<?> getVariable(IQueryableAttribute attribute, String variableId) throws BadRequestException {
        IAttributeVariable<?> variable= null;

        if ("parameterVariable".equals(variableId)) { //$NON-NLS-1$
            variable= AttributeVariableFactory.getInstance().createParameterVariable(attribute.getIdentifier());
        } else {
            variable= AttributeVariableFactory.getInstance().getVariable(variableId);
        }

        return variable;
    }

    /**
     * Here '>' and '<' are inclusive (GREATER_OR_EQUALS, SMALLER_OR_EQUALS), unlike the timestamp
     * parser: ">5" matches 5 and above. A prefix with nothing after it leaves an empty value,
     * which getValue rejects.
     */
    private Expression getNumberExpression(IQueryableAttribute attribute, String rawValue) throws BadRequestException, TeamRepositoryException {
        int skip= 0;
        AttributeOperation operator;
        switch (rawValue.charAt(0)) {
        case '!':
            operator= AttributeOperation.NOT_EQUALS;
            skip= 1;
            break;
        case '>':
            operator= AttributeOperation.GREATER_OR_EQUALS;
            skip= 1;
            break;
        case '<':
            operator= AttributeOperation.SMALLER_OR_EQUALS;
            skip= 1;
            break;
        default:
            operator= AttributeOperation.EQUALS;
            break;
        }

        String value= (skip > 0) ? rawValue.substring(skip) : rawValue;
        return new AttributeExpression(attribute, operator, getValue(attribute, value));
    }

    /**
     * Strips an optional '!' and then a '*' at either end, checking after each step that text
     * remains, then picks the operator from the three flags. Traces: "*ab*" gives CONTAINS "ab",
     * "!*ab*" NOT_CONTAINS "ab", "ab*" STARTS_WITH "ab", "*ab" ENDS_WITH "ab", "ab" MATCHES "ab".
     * A negated one-sided wildcard such as "!ab*" reaches NOT_MATCHES with the star removed, value
     * "ab".
     */
    private Expression getStringExpression(IQueryableAttribute attribute, String rawValue) throws BadRequestException, TeamRepositoryException {
        int start= 0, end= rawValue.length();
        boolean not= rawValue.charAt(start) == '!';
        if (not) {
            start++;
            // Rejects a value that is only "!".
            if (end - start == 0) {
                throw new BadRequestException(Messages.getClientString("ItemCollectionQuerySupport.ILLEGAL_NOT")); //$NON-NLS-1$
            }
        }
        boolean startWildCard= rawValue.charAt(start) == '*';
        if (startWildCard) {
            start++;
            if (end - start == 0) {
                throw new BadRequestException(Messages.getClientString("ItemCollectionQuerySupport.ILLEGAL_WILDCARD_START")); //$NON-NLS-1$
            }
        }
        // The end star is tested on the original string after the start check, so "**" loses both
        // stars and is rejected as empty here, while "*" was already rejected above.
        boolean endWildCard= rawValue.charAt(end - 1) == '*';
        if (endWildCard) {
            end--;
            if (end - start == 0) {
                throw new BadRequestException(Messages.getClientString("ItemCollectionQuerySupport.ILLEGAL_WILDCARD_END")); //$NON-NLS-1$
            }
        }

        AttributeOperation operator;

        if (not && startWildCard && endWildCard) {
            operator= AttributeOperation.NOT_CONTAINS;
        } else if (startWildCard && endWildCard) {
            operator= AttributeOperation.CONTAINS;
        } else if (startWildCard && !not) {
            operator= AttributeOperation.ENDS_WITH;
        } else if (endWildCard && !not) {
            operator= AttributeOperation.STARTS_WITH;
        } else if (!not) {
            operator= AttributeOperation.MATCHES;
        } else if (not) {
            operator= AttributeOperation.NOT_MATCHES;
        } else {
            throw new BadRequestException(NLS.bind(Messages.getClientString("ItemCollectionQuerySupport.ILLEGAL_OPERATOR"), rawValue)); //$NON-NLS-1$
        }

        String value= rawValue.substring(start, end);
        return new AttributeExpression(attribute, operator, getValue(attribute, value));
    }

    /**
     * Here '>' and '<' map to AFTER and BEFORE. After the prefix, a braced value must be a valid
     * RelativeDateVariable argument; any other value must parse as an RFC 3339 timestamp, and a
     * ParseException becomes a bad request that keeps the cause.
     */
    private Expression getTimestampExpression(IQueryableAttribute attribute, String rawValue) throws BadRequestException {
        int skip= 0;
        AttributeOperation operator;
        switch (rawValue.charAt(0)) {
        case '!':
            operator= AttributeOperation.NOT_EQUALS;
            skip= 1;
            break;
        case '>':
            operator= AttributeOperation.AFTER;
            skip= 1;
            break;
        case '<':
            operator= AttributeOperation.BEFORE;
            skip= 1;
            break;
        default:
            operator= AttributeOperation.EQUALS;
            break;
        }

        String value= (skip > 0) ? rawValue.substring(skip) : rawValue;
        if (isVariable(value)) {
            String variableArg= getVariable(value);
            if (RelativeDateVariable.isValid(variableArg)) {
                RelativeDateVariable variable= new RelativeDateVariable(variableArg);
                return new VariableAttributeExpression(attribute, operator, variable);
            }
            throw new BadRequestException(NLS.bind(Messages.getClientString("ItemCollectionQuerySupport.ILLEGAL_TS_VAR"), variableArg)); //$NON-NLS-1$
        }
        try {
            Timestamp timestamp= DateUtils.parseTimeRFC3339(value);
            return new AttributeExpression(attribute, operator, timestamp);
        } catch (ParseException e) {
            throw new BadRequestException(NLS.bind(Messages.getClientString("ItemCollectionQuerySupport.ILLEGAL_TS_FORMAT"), value), e); //$NON-NLS-1$
        }

    }

    /**
     * Enumeration and item attributes first pass the value through ResourceUtils.getIdFromPath,
     * and the string is then converted for the attribute's type by Utils.getAttributeValue. An
     * IllegalArgumentException raised inside the try is rethrown as a bad request naming the
     * attribute's display name.
     */
    private Object getValue(IQueryableAttribute attribute, String value) throws BadRequestException, TeamRepositoryException {
        try {
            if (value.length() == 0) {
                throw new BadRequestException(Messages.getClientString("ItemCollectionQuerySupport.MISSING_VALUE")); //$NON-NLS-1$
            }
            if (AttributeTypes.isEnumerationAttributeType(attribute.getAttributeType()) || AttributeTypes.isItemAttributeType(attribute.getAttributeType())) {
                value= ResourceUtils.getIdFromPath(value);
            }
            AttributeType attributeType= AttributeTypes.getAttributeType(attribute.getAttributeType());
            return Utils.getAttributeValue(fAuditableCommon, attributeType, value);
        } catch (IllegalArgumentException e) {
            throw new BadRequestException(ResourceUtils.getBadRequestMessage(attribute.getDisplayName(), value), e);
        }
    }

    /**
     * True for two or more characters wrapped in braces, so "{}" counts and gives an empty id,
     * while a lone "{" does not.
     */
    private static boolean isVariable(String segment) {
        if (segment != null && segment.length() > 1) {
            if (segment.charAt(0) == '{' && segment.charAt(segment.length() - 1) == '}') {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the text between the braces, or null for a non-variable; both callers test
     * isVariable first.
     */
    private static String getVariable(String segment) {
        if (isVariable(segment)) {
            return segment.substring(1, segment.length() - 1);
        }
        return null;
    }

}
