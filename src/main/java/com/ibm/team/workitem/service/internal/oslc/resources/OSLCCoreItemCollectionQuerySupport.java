/*
 * Turns an OSLC query request into a work item expression query and runs it through the query
 * server, or returns an earlier result set when a result token is given. queryItems reads the
 * where, orderBy, searchTerms and prefix parameters, parses them with OSLCCoreQueryParser and
 * hands the parsed pieces to transform. The inner AttributeResolver maps prefixed property paths
 * to queryable attributes through the attribute registry and the item type's attribute factory.
 * Each predicate becomes an expression whose string values getValue converts into handles,
 * identifiers, timestamps or variables. createAttributeExpression then widens enumeration matches
 * and rewrites string wildcards before the Statement is built.
 */
package com.ibm.team.workitem.service.internal.oslc.resources;

import com.ibm.team.calm.foundation.common.Property;
import com.ibm.team.calm.foundation.common.oslc.OSLCCoreIdentifiers;
import com.ibm.team.calm.foundation.common.oslc.Version;
import com.ibm.team.links.common.registry.IEndPointDescriptor;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.repository.common.IAuditable;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.service.IContributorService;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.workitem.common.IWorkItemCommon;
import com.ibm.team.workitem.common.expression.AttributeExpression;
import com.ibm.team.workitem.common.expression.Expression;
import com.ibm.team.workitem.common.expression.IQueryableAttribute;
import com.ibm.team.workitem.common.expression.IQueryableAttributeFactory;
import com.ibm.team.workitem.common.expression.QueryableAttributes;
import com.ibm.team.workitem.common.expression.SelectClause;
import com.ibm.team.workitem.common.expression.SortCriteria;
import com.ibm.team.workitem.common.expression.Statement;
import com.ibm.team.workitem.common.expression.Term;
import com.ibm.team.workitem.common.expression.VariableAttributeExpression;
import com.ibm.team.workitem.common.expression.variables.AttributeVariableFactory;
import com.ibm.team.workitem.common.expression.variables.IAttributeVariable;
import com.ibm.team.workitem.common.expression.variables.RelativeDateVariable;
import com.ibm.team.workitem.common.expression.variables.StatusVariable;
import com.ibm.team.workitem.common.internal.expression.QueryableLinkAttribute;
import com.ibm.team.workitem.common.internal.oslc.OSLCCMIdentifiersV2;
import com.ibm.team.workitem.common.internal.oslc.RTCIdentifiers;
import com.ibm.team.workitem.common.internal.oslc.mappings.AttributeRegistry;
import com.ibm.team.workitem.common.internal.oslc.mappings.GenericQueryAttributeFactory;
import com.ibm.team.workitem.common.internal.oslc.mappings.IAttributeDescriptor;
import com.ibm.team.workitem.common.internal.oslc.mappings.LinkAttributeDescriptor;
import com.ibm.team.workitem.common.internal.query.util.QueryUtils;
import com.ibm.team.workitem.common.internal.util.CollectionUtils;
import com.ibm.team.workitem.common.internal.util.LocalizationContext;
import com.ibm.team.workitem.common.internal.util.Utils;
import com.ibm.team.workitem.common.model.AttributeOperation;
import com.ibm.team.workitem.common.model.AttributeType;
import com.ibm.team.workitem.common.model.AttributeTypes;
import com.ibm.team.workitem.common.model.IAttribute;
import com.ibm.team.workitem.common.model.IWorkItem;
import com.ibm.team.workitem.common.model.Identifier;
import com.ibm.team.workitem.common.model.ItemProfile;
import com.ibm.team.workitem.common.query.IQueryResult;
import com.ibm.team.workitem.common.query.IResolvedResult;
import com.ibm.team.workitem.service.IAuditableServer;
import com.ibm.team.workitem.service.IQueryServer;
import com.ibm.team.workitem.service.IWorkItemServer;
import com.ibm.team.workitem.service.WorkItemServerLibraries;
import com.ibm.team.workitem.service.internal.WorkItemServer;
import com.ibm.team.workitem.service.internal.oslc.BadRequestException;
import com.ibm.team.workitem.service.internal.oslc.IRequestParameter;
import com.ibm.team.workitem.service.internal.oslc.Profile;
import com.ibm.team.workitem.service.internal.oslc.RequestParameters;
import com.ibm.team.workitem.service.internal.oslc.ResourceUtils;
import com.ibm.team.workitem.service.internal.oslc.query.IOrderIdentifier;
import com.ibm.team.workitem.service.internal.oslc.query.ISimplePredicate;
import com.ibm.team.workitem.service.internal.oslc.query.OSLCCoreQueryParser;
import com.ibm.team.workitem.service.internal.oslc.query.OSLCCoreQuerySyntaxException;
import com.ibm.team.workitem.service.internal.oslc.util.OSLCPredicateSupport;
import com.ibm.team.workitem.service.internal.util.HttpUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.xml.namespace.NamespaceContext;

/**
 * Query provider for one item type and one OSLC attribute type within a single project area; the
 * servers passed in are held for the whole request and reused by every conversion step.
 */
public class OSLCCoreItemCollectionQuerySupport extends AbstractPagedAuditablesProvider
{
	/**
	 * A value that starts and/or ends with this marker switches a string comparison to a contains,
	 * starts-with or ends-with match in createAttributeExpression.
	 */
	private static final String WILDCARD = "*"; //$NON-NLS-1$

	private final IItemType fItemType;
	private final String fAttributeType;
	private final IProjectAreaHandle fProjectArea;
	/**
	 * Resolves internal attribute identifiers to queryable attributes for fItemType; every
	 * attribute lookup in this class, including nested ones, starts here.
	 */
	private final IQueryableAttributeFactory fFactory;
	private final IAuditableServer fAuditableServer;
	private final IQueryServer fQueryServer;
	private final IContributorService fContributorService;

	public OSLCCoreItemCollectionQuerySupport(RequestParameters parameters, IItemType itemType, final String attributeType, final IProjectAreaHandle projectArea,
			IAuditableServer auditableServer, IQueryServer queryServer, IContributorService contributorService) throws TeamRepositoryException, BadRequestException
	{
		super(attributeType, parameters);
		fItemType = itemType;
		fAttributeType = attributeType;
		fProjectArea = projectArea;
		fAuditableServer = auditableServer;
		fQueryServer = queryServer;
		fContributorService = contributorService;
		// With a null default this returns null when no factory is known for the item type, and
		// the generic registry-driven factory is used instead.
		Object factoryWithDefault = QueryableAttributes.getFactoryWithDefault(fItemType, null);
		if (factoryWithDefault == null)
		{
			factoryWithDefault = new GenericQueryAttributeFactory(fItemType, fAttributeType);
		}
		fFactory = (IQueryableAttributeFactory) factoryWithDefault;
	}

	@Override
	public IQueryResult<IResolvedResult<IAuditable>> queryItems(RequestParameters parameters) throws TeamRepositoryException, BadRequestException
	{
		// A result token short-circuits everything else: where, orderBy, searchTerms and prefix
		// are ignored and the stored results are fetched by token.
		IRequestParameter tokenParameter = parameters.getParameter(RTCIdentifiers.PARAM_RESULT_TOKEN);
		if (tokenParameter != null)
		{
			UUID token = ResourceUtils.getUUID(tokenParameter.getValue());
			return fQueryServer.getResolvedResultsByToken(token, ItemProfile.createFullProfile(fItemType));
		}
		IRequestParameter whereParameter = parameters.getParameter(OSLCCoreIdentifiers.PARAM_WHERE);
		IRequestParameter orderParameter = parameters.getParameter(OSLCCoreIdentifiers.PARAM_ORDER_BY);
		IRequestParameter searchTermsParameter = parameters.getParameter(OSLCCoreIdentifiers.PARAM_SEARCH_TERMS);
		IRequestParameter prefixParameter = parameters.getParameter(OSLCCoreIdentifiers.PARAM_PREFIX);

		Statement statement;
		try
		{
			NamespaceContext namespaceContext = null;
			// An explicit prefix parameter replaces the registry's default namespace context for
			// this attribute type and OSLC version; the choice decides how every prefixed name in
			// where and orderBy is read.
			if (prefixParameter != null)
			{
				namespaceContext = Profile.parseNamespaceContext(prefixParameter.getValue());
			}
			else
			{
				namespaceContext = AttributeRegistry.getInstance().getNamespaceContext(fAttributeType, parameters.getOSLCVersion());
			}
			final AttributeResolver resolver = new AttributeResolver(parameters.getOSLCVersion(), namespaceContext);
			final OSLCCoreQueryParser parser = new OSLCCoreQueryParser();

			// Absent parameters leave empty lists, so a request with none of them still yields a
			// statement, for work items holding only the project area clause.
			List<ISimplePredicate> predicates = Collections.emptyList();
			if (whereParameter != null)
			{
				predicates = parser.parseWhere(whereParameter.getValue());
			}
			List<IOrderIdentifier> orderIdentifiers = Collections.emptyList();
			if (orderParameter != null)
			{
				orderIdentifiers = parser.parseOrder(orderParameter.getValue());
			}
			List<String> searchTerms = Collections.emptyList();
			if (searchTermsParameter != null)
			{
				searchTerms = parser.parseSearchTerms(searchTermsParameter.getValue());
			}
			statement = transform(predicates, orderIdentifiers, searchTerms, resolver);
		}
		catch (OSLCCoreQuerySyntaxException e)
		{
			throw new BadRequestException(e.getLocalizedMessage(), e);
		}
		catch (Profile.ProfileParseException e)
		{
			throw new BadRequestException(e.getLocalizedMessage(), e);
		}

		IQueryResult<IResolvedResult<IAuditable>> results = fQueryServer.getResolvedExpressionResults(fProjectArea, statement, ItemProfile.createFullProfile(fItemType));
		// The result limit is raised to Integer.MAX_VALUE on this path only; the token path
		// returns its result untouched.
		results.setLimit(Integer.MAX_VALUE);
		return results;
	}

	/**
	 * Builds the statement as one AND term: the project area clause for work items, then one
	 * expression per predicate in parse order, then a full-text clause, with sort criteria kept in
	 * request order. For example where a=1 and b=2 on work items gives AND(projectArea = pa, a =
	 * 1, b = 2).
	 */
	private Statement transform(List<ISimplePredicate> predicates, List<IOrderIdentifier> orderIdentifiers, List<String> searchTerms, AttributeResolver resolver)
			throws TeamRepositoryException, BadRequestException
	{
		final Term term = new Term(Term.Operator.AND);
		// Reference comparison of item types; for any other item type neither the project area
		// clause nor the full-text search is added.
		if (IWorkItem.ITEM_TYPE == fItemType)
		{
			// always limit query to the project area
			IQueryableAttribute projectAreaAttribute = fFactory.findAttribute(fProjectArea, IWorkItem.PROJECT_AREA_PROPERTY, fAuditableServer, null);
			term.add(new AttributeExpression(projectAreaAttribute, AttributeOperation.EQUALS, fProjectArea));
		}
		for (ISimplePredicate simplePredicate : predicates)
		{
			Expression expression = transform(simplePredicate, resolver);
			term.add(expression);
		}
		if (!searchTerms.isEmpty() && IWorkItem.ITEM_TYPE == fItemType)
		{
			// Search terms are joined with single spaces, so ["foo", "bar"] becomes one CONTAINS
			// "foo bar" clause on the "all" attribute.
			final String search = CollectionUtils.join(searchTerms, " "); //$NON-NLS-1$
			IQueryableAttribute fulltext = fFactory.findAttribute(fProjectArea, "all", fAuditableServer, null); //$NON-NLS-1$
			term.add(new AttributeExpression(fulltext, AttributeOperation.CONTAINS, search));
		}
		List<SortCriteria> sortCriteria = new ArrayList<SortCriteria>(1);
		for (IOrderIdentifier orderId : orderIdentifiers)
		{
			// Sort identifiers resolve through the same path rules as predicates, and any
			// attribute the query utilities call unsortable rejects the whole request.
			IQueryableAttribute sortAttribute = resolver.getAttribute(orderId);
			if (!QueryUtils.isSortable(sortAttribute))
			{
				throw new BadRequestException(ResourceUtils.getIllegalValueMessage(orderId.getIdentifierPath().toString()));
			}
			sortCriteria.add(new SortCriteria(sortAttribute, orderId.ascending()));
		}
		return new Statement(new SelectClause(fItemType), term, sortCriteria);
	}

	/**
	 * Converts one parsed predicate into an expression, handling status predicates first and then
	 * plain attribute comparisons with one or more values.
	 */
	private Expression transform(ISimplePredicate predicate, final AttributeResolver resolver) throws BadRequestException, TeamRepositoryException
	{
		Property property = resolver.getProperty(predicate.getRootIdentifier());
		// Status predicates such as closed or fixed take a boolean value instead of an attribute
		// comparison. Only the first value is read; a false value, or !=, inverts the predicate.
		if ("workItem".equals(fAttributeType) && OSLCCMIdentifiersV2.PREDICATES.contains(property)) //$NON-NLS-1$
		{
			String value = predicate.getValues().get(0);
			// Java precedence makes this (!value) XOR (operator is !=): closed=true gives false,
			// closed=false or closed!=true gives true, and closed!=false gives false again.
			boolean invert = !ResourceUtils.getBoolean(value) ^ predicate.getOperator() == ISimplePredicate.Operator.NOT_EQUALS;
			final OSLCPredicateSupport predicateSupport = new OSLCPredicateSupport((IWorkItemCommon) fAuditableServer.getPeer(IWorkItemCommon.class), fProjectArea);
			// find the right predicate to use
			if (OSLCCMIdentifiersV2.CLOSED.equals(property))
			{
				return predicateSupport.getClosedPredicate(invert);
			}
			else if (OSLCCMIdentifiersV2.FIXED.equals(property))
			{
				return predicateSupport.getFixedPredicate(invert);
			}
			else if (OSLCCMIdentifiersV2.INPROGRESS.equals(property))
			{
				return predicateSupport.getInProgressPredicate(invert);
			}
			else if (OSLCCMIdentifiersV2.APPROVED.equals(property))
			{
				return predicateSupport.getApprovedPredicate(invert);
			}
			else if (OSLCCMIdentifiersV2.REVIEWED.equals(property))
			{
				return predicateSupport.getReviewedPredicate(invert);
			}
			else if (OSLCCMIdentifiersV2.VERIFIED.equals(property))
			{
				return predicateSupport.getVerifiedPredicate(invert);
			}
		}
		// A property listed in PREDICATES that matches none of the six branches above also lands
		// here and is looked up as an ordinary attribute.
		IQueryableAttribute attribute = resolver.getAttribute(predicate);
		AttributeOperation operator = getOperator(attribute, predicate);
		List<String> values = predicate.getValues();
		// Several values, as from an in list, produce an OR of one expression per value, each with
		// the same operator; for example status in ["a","b"] gives OR(status = a, status = b).
		if (values.size() == 1)
		{
			return createAttributeExpression(attribute, operator, values.get(0));
		}
		else
		{
			Term expression = new Term(Term.Operator.OR);
			for (String rawValue : values)
			{
				expression.add(createAttributeExpression(attribute, operator, rawValue));
			}
			return expression;
		}
	}

	/**
	 * Converts a raw value and builds the expression; variables go out directly, work item
	 * enumerations get extra literal matches, and string types may have wildcards rewritten.
	 */
	private Expression createAttributeExpression(final IQueryableAttribute attribute, AttributeOperation operator, final String valueString) throws BadRequestException, TeamRepositoryException
	{
		Object value = getValue(attribute, valueString);
		// A variable value skips the enumeration widening and wildcard rewriting below.
		if (value instanceof IAttributeVariable)
		{
			return new VariableAttributeExpression(attribute, operator, (IAttributeVariable) value);
		}
		// for work item enumerations, also match the literals whose external value is the given value
		if (AttributeTypes.isEnumerationAttributeType(attribute.getAttributeType()) && IWorkItem.ITEM_TYPE.equals(fItemType))
		{
			WorkItemServer workItemServer = (WorkItemServer) WorkItemServerLibraries.getLibrary(fAuditableServer, IWorkItemServer.class);
			IAttribute workItemAttribute = workItemServer.findAttribute(fProjectArea, attribute.getIdentifier(), null);
			if (workItemAttribute != null)
			{
				// For != the literal clauses are ANDed so the item must differ from every match;
				// for other operators they are ORed so any match is enough. Value v with two
				// literals whose external value is v yields OR(attr = v, attr = l1, attr = l2).
				Term expression = new Term(AttributeOperation.NOT_EQUALS.equals(operator) ? Term.Operator.AND : Term.Operator.OR);
				expression.add(new AttributeExpression(attribute, operator, value));

				EnumerationResource enumerationResource = EnumerationResource.createResource(workItemAttribute, workItemServer);
				// The converted value is cast to Identifier here, and its string identifier is the
				// key compared with the literals' external values.
				LiteralResource[] literals = enumerationResource.findLiteralResourcesWithExternalValue(((Identifier<?>) value).getStringIdentifier());
				if (literals != null && literals.length > 0)
				{
					for (LiteralResource literal : literals)
					{
						expression.add(new AttributeExpression(attribute, operator, literal.getLiteral().getIdentifier2()));
					}
				}
				return expression;
			}
		}
		// Wildcard rewriting: with = "*foo*" becomes CONTAINS "foo" and with any other operator
		// NOT_CONTAINS "foo"; "*foo" with = becomes ENDS_WITH "foo" and "foo*" becomes STARTS_WITH
		// "foo". A one-sided wildcard with != is kept and compared literally.
		if (AttributeTypes.HTML_TYPES.contains(attribute.getAttributeType()) || AttributeTypes.STRING_TYPES.contains(attribute.getAttributeType()))
		{
			String val = value.toString();

			boolean leadingWildcard = val != null && val.startsWith(WILDCARD);
			boolean trailingWildcard = val != null && val.endsWith(WILDCARD);
			if (leadingWildcard && trailingWildcard)
			{
				operator = AttributeOperation.EQUALS.equals(operator) ? AttributeOperation.CONTAINS : AttributeOperation.NOT_CONTAINS;
				value = HttpUtils.strip(val, WILDCARD);
			}
			else if (leadingWildcard && AttributeOperation.EQUALS.equals(operator))
			{
				operator = AttributeOperation.ENDS_WITH;
				value = val.substring(WILDCARD.length());
			}
			else if (trailingWildcard && AttributeOperation.EQUALS.equals(operator))
			{
				operator = AttributeOperation.STARTS_WITH;
				value = val.substring(0, val.length() - WILDCARD.length());
			}
		}
		return new AttributeExpression(attribute, operator, value);
	}

	/**
	 * Maps the predicate's operator, turns = on item list attributes into CONTAINING (owner = x
	 * means the list holds x), then rejects operators the attribute type does not accept.
	 */
	private AttributeOperation getOperator(final IQueryableAttribute attribute, final ISimplePredicate predicate) throws BadRequestException
	{
		AttributeOperation attributeOperation = getOperator(predicate.getOperator());
		if (AttributeTypes.isItemListAttributeType(attribute.getAttributeType()) && AttributeOperation.EQUALS == attributeOperation)
		{
			attributeOperation = AttributeOperation.CONTAINING;
		}
		if (!isValidOperator(attribute, attributeOperation))
		{
			throw new BadRequestException(NLS.bind(Messages.getClientString("ItemCollectionQuerySupport.ILLEGAL_OPERATOR"), //$NON-NLS-1$
					attributeOperation == null ? null : attributeOperation.getDisplayName(LocalizationContext.getDefault()), new Object[] { attribute.getAttributeType() }));
		}
		return attributeOperation;
	}

	/**
	 * IN maps to EQUALS because its values are ORed in transform; an operator kind not listed here
	 * raises IllegalStateException.
	 */
	private AttributeOperation getOperator(ISimplePredicate.Operator operatorKind)
	{
		switch (operatorKind)
		{
		case EQUALS:
			return AttributeOperation.EQUALS;
		case NOT_EQUALS:
			return AttributeOperation.NOT_EQUALS;
		case LTE:
			return AttributeOperation.SMALLER_OR_EQUALS_PLAIN;
		case GTE:
			return AttributeOperation.GREATER_OR_EQUALS_PLAIN;
		case LESS:
			return AttributeOperation.SMALLER_PLAIN;
		case GREATER:
			return AttributeOperation.GREATER_PLAIN;
		case IN:
			return AttributeOperation.EQUALS;
		default:
			throw new IllegalStateException();
		}
	}

	/**
	 * = and != are accepted for every type; CONTAINING only for item lists; ordering operators
	 * only for number types and timestamps. The wildcard operators are chosen after this check and
	 * never pass through it.
	 */
	private boolean isValidOperator(IQueryableAttribute attribute, AttributeOperation attributeOperation)
	{
		if (attributeOperation == null)
		{
			return false;
		}
		if (AttributeOperation.EQUALS == attributeOperation || AttributeOperation.NOT_EQUALS == attributeOperation)
		{
			return true;
		}
		else if (AttributeOperation.CONTAINING == attributeOperation)
		{
			return AttributeTypes.isItemListAttributeType(attribute.getAttributeType());
		}
		else if (AttributeTypes.NUMBER_TYPES.contains(attribute.getAttributeType()) || "timestamp".equals(attribute.getAttributeType())) //$NON-NLS-1$
		{
			return true;
		}
		return false;
	}

	/**
	 * Converts a raw value string, in this order: link attributes, empty value, {variable},
	 * timestamp, enumeration, item reference, and finally the generic conversion for the attribute
	 * type.
	 */
	private Object getValue(IQueryableAttribute attribute, String value) throws BadRequestException, TeamRepositoryException
	{
		try
		{
			if (attribute instanceof QueryableLinkAttribute)
			{
				// For link attributes whose end point references items, the value must resolve to
				// an item handle or the request is rejected; other link end points receive the raw
				// string.
				IEndPointDescriptor endPointDescriptor = ((QueryableLinkAttribute) attribute).getEndPointDescriptor();
				if (endPointDescriptor.isItemReference())
				{
					IItemHandle handle = ResourceUtils.getItemHandleFromPath(value, endPointDescriptor.getReferencedItemType(), fAuditableServer, fContributorService);
					if (handle == null)
					{
						throw new BadRequestException(ResourceUtils.getBadRequestMessage(attribute.getDisplayName(), value));
					}
					return handle;
				}
				return value;
			}

			String type = attribute.getAttributeType();
			// List attribute values are converted as their contained element type, one element at
			// a time.
			if (AttributeTypes.isListAttributeType(type))
			{
				type = AttributeTypes.getContainedType(type);
			}
			// An empty value means the attribute's null value; link attributes never reach this
			// check because they return above.
			if (value.length() == 0)
			{
				return attribute.getNullValue();
			}
			if (isVariable(value))
			{
				return getVariable(attribute, extractVariable(value));
			}
			if ("timestamp".equals(type)) //$NON-NLS-1$
			{
				return ResourceUtils.getTimestampRFC3339(value);
			}
			// Enumeration values may be given as a resource path; only the trailing identifier is
			// kept for conversion.
			if (AttributeTypes.isEnumerationAttributeType(type))
			{
				value = ResourceUtils.getIdFromPath(value);
			}
			else if (AttributeTypes.isItemAttributeType(type))
			{
				// If an item path does not resolve to a handle, the raw string falls through to
				// the generic conversion below rather than failing here.
				IItemHandle handle = ResourceUtils.getItemHandleFromPath(value, type, fAuditableServer, fContributorService);
				if (handle != null)
				{
					return handle;
				}
			}
			AttributeType attributeType = AttributeTypes.getAttributeType(type);
			return Utils.getAttributeValue(fAuditableServer, attributeType, value);
		}
		catch (IllegalArgumentException e)
		{
			// Conversion errors signalled with IllegalArgumentException become a bad request
			// naming the attribute and the offending value.
			throw new BadRequestException(ResourceUtils.getBadRequestMessage(attribute.getDisplayName(), value), e);
		}
	}

	/**
	 * Resolves a variable name to an attribute variable, trying the parameter variable, status
	 * groups for the work item state, and relative dates for timestamps first. Anything else is
	 * looked up in the variable factory and accepted only if the attribute's type lists that
	 * variable's id; unknown or mismatched names are rejected.
	 */
	private IAttributeVariable<?> getVariable(final IQueryableAttribute attribute, final String variableId) throws BadRequestException
	{
		Object o = null;
		// The full attribute type, not the contained type, supplies the variable list used by the
		// fallback check.
		AttributeType type = AttributeTypes.getAttributeType(attribute.getAttributeType());
		boolean typeCheck = false;
		if ("parameterVariable".equals(variableId)) //$NON-NLS-1$
		{
			o = AttributeVariableFactory.getInstance().createParameterVariable(attribute.getIdentifier());
			typeCheck = true;
		}
		else if ("workItem".equals(fAttributeType) && IWorkItem.STATE_PROPERTY.equals(attribute.getIdentifier())) //$NON-NLS-1$
		{
			if (StatusVariable.isValidGroup(variableId))
			{
				o = new StatusVariable(variableId);
				typeCheck = true;
			}
		}
		else if ("timestamp".equals(attribute.getAttributeType())) //$NON-NLS-1$
		{
			if (RelativeDateVariable.isValid(variableId))
			{
				o = new RelativeDateVariable(variableId);
				typeCheck = true;
			}
		}
		if (o == null)
		{
			o = AttributeVariableFactory.getInstance().getVariable(variableId);
			// A factory variable that exists but is not allowed for this type still fails, because
			// typeCheck stays false.
			typeCheck = o != null ? CollectionUtils.contains(type.getVariables(), ((IAttributeVariable<?>) o).getId()) : false;
		}
		if (o == null || !typeCheck)
		{
			throw new BadRequestException(NLS.bind(Messages.getClientString("ItemCollectionQuerySupport.UNKNOWN_VAR"), variableId, new Object[0])); //$NON-NLS-1$
		}
		return (IAttributeVariable<?>) o;
	}

	/**
	 * A value counts as a variable when it is wrapped in braces and is at least two characters
	 * long; "{x}" qualifies, while "{" and "x}" do not.
	 */
	private static boolean isVariable(String segment)
	{
		if (segment != null && segment.length() > 1)
		{
			if (segment.charAt(0) == '{' && segment.charAt(segment.length() - 1) == '}')
			{
				return true;
			}
		}
		return false;
	}

	private static String extractVariable(String segment)
	{
		// Strips the surrounding braces, so "{x}" gives "x" and "{}" gives an empty name.
		return segment.substring(1, segment.length() - 1);
	}

	/**
	 * Resolves OSLC identifier paths to queryable attributes using the request's namespace context
	 * and OSLC version.
	 */
	private class AttributeResolver
	{

		private final NamespaceContext fNSContext;
		private final Version fVersion;

		public AttributeResolver(Version version, NamespaceContext context)
		{
			fNSContext = context;
			fVersion = version;
		}

		public IQueryableAttribute getAttribute(IOrderIdentifier orderId) throws BadRequestException, TeamRepositoryException
		{
			List<Property> properties = toProperties(orderId.getIdentifierPath());
			return getAttribute(properties);
		}

		public IQueryableAttribute getAttribute(ISimplePredicate predicate) throws BadRequestException, TeamRepositoryException
		{
			List<Property> properties = toProperties(predicate.getIdentifierPath());
			return getAttribute(properties);
		}

		/**
		 * Walks the path: the first segment is looked up through the factory under fAttributeType,
		 * and each further segment as a child of the previous attribute under that attribute's
		 * type. For a/b this is find(a) then child(b); a null at any step ends the walk.
		 */
		private IQueryableAttribute getAttribute(List<Property> properties) throws BadRequestException, TeamRepositoryException
		{
			if (properties == null || properties.isEmpty())
			{
				// An empty path raises IllegalArgumentException, which queryItems does not convert
				// into a bad request.
				throw new IllegalArgumentException();
			}
			IQueryableAttribute attribute;
			Iterator<Property> iterator = properties.iterator();
			attribute = fFactory.findAttribute(fProjectArea, getInternalIdentifier(fAttributeType, iterator.next()), fAuditableServer, null);
			while (iterator.hasNext() && attribute != null)
			{
				attribute = attribute.getChildAttribute(getInternalIdentifier(attribute.getAttributeType(), iterator.next()));
			}
			// Only single-segment paths fall back to registry link attributes; a failed nested
			// path is reported as unknown straight away.
			if (attribute == null && properties.size() == 1)
			{
				// try for the generic ones from the registry and generate query
				// attribute for those
				attribute = getGenericAttribute(properties.get(0));
			}
			if (attribute == null)
			{
				throw new BadRequestException(ResourceUtils.getUnknownAttributeMessage(properties.toString()));
			}
			return attribute;
		}

		/**
		 * Returns a query attribute only for registry descriptors that describe links; any other
		 * descriptor, or none, gives null.
		 */
		private IQueryableAttribute getGenericAttribute(Property property)
		{
			IAttributeDescriptor desc = AttributeRegistry.getInstance().getAttributeDescriptor(fAttributeType, property, fVersion);
			if (desc != null && desc instanceof LinkAttributeDescriptor)
			{
				return new QueryableLinkAttribute(((LinkAttributeDescriptor) desc).getEndPointDescriptor());
			}
			return null;
		}

		/**
		 * Maps an OSLC property to the identifier the factory understands: a link identifier for
		 * link descriptors, the descriptor's internal identifier otherwise, or the property's own
		 * name when the registry has no entry.
		 */
		private String getInternalIdentifier(String type, Property property)
		{
			IAttributeDescriptor desc = AttributeRegistry.getInstance().getAttributeDescriptor(type, property, fVersion);
			if (desc != null)
			{
				if (desc instanceof LinkAttributeDescriptor)
				{
					return QueryableLinkAttribute.createIdentifier(((LinkAttributeDescriptor) desc).getEndPointDescriptor());
				}
				return desc.getInternalIdentifier();
			}
			else
			{
				// default to the property name
				return property.getName();
			}
		}

		private List<Property> toProperties(List<String> identifierPath)
		{
			List<Property> properties = new ArrayList<Property>();
			for (String identifier : identifierPath)
			{
				properties.add(getProperty(identifier));
			}
			return properties;
		}

		/**
		 * Also used by transform for the predicate's root identifier, so status predicates and
		 * attribute paths are read with the same namespace context.
		 */
		public Property getProperty(String identifier)
		{
			return ResourceUtils.createProperty(identifier, fNSContext);
		}
	}
}
