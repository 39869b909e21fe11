/*
 * Turns an OSLC collection request into a repository query for one item type and returns its
 * resolved, paged results. queryItems either resumes an earlier result set from a paging token or
 * parses the query parameter into a node tree. transform then builds a Statement from that tree:
 * an AND of one expression per node, a project area condition for work items, and an optional
 * single sort attribute. AttributeResolver turns prefixed property names into internal
 * identifiers, and getAttribute walks "/"-separated paths through child attributes. getValue and
 * getVariable convert each raw value by attribute type, with wildcard handling for text.
 */
package com.ibm.team.workitem.service.internal.oslc.resources;

import com.ibm.team.calm.foundation.common.CustomNamespaceContext;
import com.ibm.team.calm.foundation.common.oslc.OSLCIdentifiers;
import com.ibm.team.calm.foundation.common.oslc.Version;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.repository.common.IAuditable;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.service.IContributorService;
import com.ibm.team.repository.common.util.NLS;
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
import com.ibm.team.workitem.common.internal.oslc.RTCIdentifiers;
import com.ibm.team.workitem.common.internal.oslc.mappings.AttributeRegistry;
import com.ibm.team.workitem.common.internal.oslc.mappings.EMFAttributeDescriptor;
import com.ibm.team.workitem.common.internal.oslc.mappings.GenericQueryAttributeFactory;
import com.ibm.team.workitem.common.internal.oslc.mappings.IAttributeDescriptor;
import com.ibm.team.workitem.common.internal.query.util.QueryUtils;
import com.ibm.team.workitem.common.internal.util.CollectionUtils;
import com.ibm.team.workitem.common.internal.util.LocalizationContext;
import com.ibm.team.workitem.common.internal.util.Utils;
import com.ibm.team.workitem.common.model.AttributeOperation;
import com.ibm.team.workitem.common.model.AttributeType;
import com.ibm.team.workitem.common.model.AttributeTypes;
import com.ibm.team.workitem.common.model.IWorkItem;
import com.ibm.team.workitem.common.model.ItemProfile;
import com.ibm.team.workitem.common.query.IQueryResult;
import com.ibm.team.workitem.common.query.IResolvedResult;
import com.ibm.team.workitem.service.IAuditableServer;
import com.ibm.team.workitem.service.IQueryServer;
import com.ibm.team.workitem.service.internal.oslc.BadRequestException;
import com.ibm.team.workitem.service.internal.oslc.IRequestParameter;
import com.ibm.team.workitem.service.internal.oslc.RequestParameters;
import com.ibm.team.workitem.service.internal.oslc.ResourceUtils;
import com.ibm.team.workitem.service.internal.oslc.query.InvalidQuerySyntax;
import com.ibm.team.workitem.service.internal.oslc.query.Node;
import com.ibm.team.workitem.service.internal.oslc.query.OperatorKind;
import com.ibm.team.workitem.service.internal.oslc.query.Query;
import com.ibm.team.workitem.service.internal.oslc.query.QueryHelper;
import com.ibm.team.workitem.service.internal.util.HttpUtils;

import java.util.Collections;
import java.util.List;

import javax.xml.XMLConstants;
import javax.xml.namespace.NamespaceContext;

/**
 * Provides querying support for item collections.
 * 
 */
public class ItemCollectionQuerySupport extends AbstractPagedAuditablesProvider {

	/**
	 * Separates the segments of a property path. In "a/b", "a" is resolved against this
	 * collection's attribute type and "b" against the type of the attribute found for "a".
	 */
	private static final String PATH_SEPARATOR = "/"; //$NON-NLS-1$

	/**
	 * Marker at the start or end of a text value that turns an equality test into a starts-with,
	 * ends-with or contains test.
	 */
	private static final String WILDCARD = "*"; //$NON-NLS-1$

	private final IItemType fItemType;

	/**
	 * Key for the namespace context, for attribute descriptor lookups and for the "workItem" check
	 * on state variables.
	 */
	private final String fAttributeType;

	/**
	 * May be null. It is passed to every attribute lookup and to the query, and for work items it
	 * also adds a project area condition.
	 */
	private final IProjectAreaHandle fProjectArea;

	private final IQueryableAttributeFactory fFactory;

	private final IAuditableServer fAuditableServer;

	private final IQueryServer fQueryServer;

	private final IContributorService fContributorService;


	/**
	 * Constructor
	 * @param parameters
	 * @param itemType
	 * @param attributeType
	 * @param projectArea
	 * @param auditableServer
	 * @param contributorService 
	 * @throws TeamRepositoryException 
	 * @throws BadRequestException 
	 */
	public ItemCollectionQuerySupport(RequestParameters parameters, IItemType itemType, String attributeType, IProjectAreaHandle projectArea, IAuditableServer auditableServer, IQueryServer queryServer, IContributorService contributorService) throws TeamRepositoryException, BadRequestException {
		super(attributeType, parameters);

		fItemType = itemType;
		fAttributeType = attributeType;
		fProjectArea = projectArea;
		fAuditableServer = auditableServer;
		fQueryServer = queryServer;
		fContributorService = contributorService;

		// Uses the factory registered for the item type, or a GenericQueryAttributeFactory for
		// this item and attribute type if none is registered.
		Object factoryObject = QueryableAttributes.getFactoryWithDefault(fItemType, null);
		if (factoryObject == null) {
			factoryObject = new GenericQueryAttributeFactory(fItemType, attributeType);
		}

		fFactory = (IQueryableAttributeFactory) factoryObject;
	}

	@Override
	public IQueryResult<IResolvedResult<IAuditable>> queryItems(RequestParameters parameters) throws TeamRepositoryException, BadRequestException {
		// Paging token specified?
		IRequestParameter tokenParameter = parameters.getParameter(RTCIdentifiers.PARAM_RESULT_TOKEN);
		// A token resumes a result set that already exists, so any query parameter in the same
		// request is ignored on this path.
		if (tokenParameter != null) {
			UUID token = ResourceUtils.getUUID(tokenParameter.getValue());
			return fQueryServer.getResolvedResultsByToken(token, ItemProfile.createFullProfile(fItemType));
		} else {
			IRequestParameter queryParameter = getQueryParameter(parameters);

			Statement statement = null;
			// -1 means no limit; the parsed limit is applied to the result only when it is 0 or
			// more.
			int limit = -1;
			// Prefixes that are valid in property names depend on both the attribute type and the
			// requested OSLC version.
			CustomNamespaceContext namespaceContext = AttributeRegistry.getInstance().getNamespaceContext(fAttributeType, parameters.getOSLCVersion());
			AttributeResolver resolver = new AttributeResolver(parameters.getOSLCVersion(), namespaceContext);

			if (queryParameter != null) {
				try {
					QueryHelper queryHelper = new QueryHelper();
					Query query = queryHelper.parseInputQuery(queryParameter.getValue());
					limit = query.getLimit();
					statement = transform(query, resolver);
				} catch (InvalidQuerySyntax e) {
					// Parse errors are reported to the client as a bad request that carries the
					// parser's localized message.
					throw new BadRequestException(e.getLocalizedMessage(), e);
				}
			} else {
				// No query specified; generate a statement which includes all items of this type
				Query query = new Query();
				statement = transform(query, resolver);
			}

			// Each result is resolved with the full profile of the item type, the same profile the
			// token path uses.
			IQueryResult<IResolvedResult<IAuditable>> results = fQueryServer.getResolvedExpressionResults(fProjectArea, statement, ItemProfile.createFullProfile(fItemType));
			if(limit > -1) {
				results.setLimit(limit);
			}

			return results;
		}
	}

	/**
	 * Get the query parameter.
	 * @param parameters
	 * @return {@link IRequestParameter}
	 */
	private IRequestParameter getQueryParameter(RequestParameters parameters) {
		return parameters.getParameter(OSLCIdentifiers.PARAM_QUERY);
	}

	/*
	 * Methods for transforming an OSLC query AST into an RTC query statement
	 */

	private Statement transform(Query query, AttributeResolver resolver) throws BadRequestException, TeamRepositoryException {
		// All conditions are ANDed, so every node of the query narrows the result further.
		Term term = new Term(Term.Operator.AND);
		// Work item queries are restricted to the requested project area, where one is requested;
		// other item types get no such condition.
		if (IWorkItem.ITEM_TYPE == fItemType && fProjectArea != null) {
			IQueryableAttribute projectAreaAttribute = fFactory.findAttribute(fProjectArea, IWorkItem.PROJECT_AREA_PROPERTY, fAuditableServer, null);

			term.add(new AttributeExpression(projectAreaAttribute, AttributeOperation.EQUALS, fProjectArea));
		}

		// Only Term nodes are supported; any other node type makes the node transform throw
		// IllegalStateException.
		for (Node node : query) {
			Expression expression = transform(node, resolver);
			term.add(expression);
		}

		// At most one sort criterion is built. A sort property that resolves to an attribute that
		// cannot be sorted is rejected as an illegal value.
		List<SortCriteria> sortCriteria = Collections.emptyList();
		String sortProperty = query.getSortProperty();
		if (sortProperty != null) {
			IQueryableAttribute sortAttribute = getAttribute(sortProperty, resolver);
			if (!QueryUtils.isSortable(sortAttribute)) {
				throw new BadRequestException(ResourceUtils.getIllegalValueMessage(sortProperty));
			}
			sortCriteria = Collections.singletonList(new SortCriteria(sortAttribute, true));
		}
		return new Statement(new SelectClause(fItemType), term, sortCriteria);
	}

	/**
	 * The operator is worked out once per term and shared by all of its values. One value gives a
	 * single expression, while several give an OR of equal-operator expressions, e.g. values [a,
	 * b] become (attr = a) OR (attr = b).
	 */
	private Expression transform(Node node, AttributeResolver resolver) throws BadRequestException, TeamRepositoryException {
		if (node instanceof com.ibm.team.workitem.service.internal.oslc.query.Term) {
			com.ibm.team.workitem.service.internal.oslc.query.Term term = (com.ibm.team.workitem.service.internal.oslc.query.Term) node;

			IQueryableAttribute attribute = getAttribute(term.getPropertyName(), resolver);
			AttributeOperation operator = getOperator(attribute, term);

			List<String> values = term.getValues();
			if (values.size() == 1) {
				return createAttributeExpression(attribute, operator, values.get(0));
			} else {
				Term expression = new Term(Term.Operator.OR);
				for (String rawValue : values) {
					expression.add(createAttributeExpression(attribute, operator, rawValue));
				}
				return expression;
			}
		} else {
			throw new IllegalStateException();
		}
	}

	private Expression createAttributeExpression(IQueryableAttribute attribute, AttributeOperation operator, String rawValue) throws BadRequestException, TeamRepositoryException {
		// Quotes are removed before conversion, so a quoted empty value reaches getValue as an
		// empty string and becomes the attribute's null value.
		String valueString = HttpUtils.stripQuotes(rawValue);

		Object value = getValue(attribute, valueString);
		// Variables skip wildcard handling and are bound when the query runs.
		if (value instanceof IAttributeVariable) {
			return new VariableAttributeExpression(attribute, operator, (IAttributeVariable<?>) value);
		} else {
			// Check for text "startsWith" and "endsWith" cases
			if (AttributeTypes.HTML_TYPES.contains(attribute.getAttributeType()) || AttributeTypes.STRING_TYPES.contains((attribute.getAttributeType()))) {
				// For text attributes with EQUALS: "*abc*" becomes CONTAINS with the wildcards
				// stripped, "*abc" becomes ENDS_WITH "abc" and "abc*" becomes STARTS_WITH "abc".
				// With NOT_EQUALS only the double wildcard form changes, to NOT_CONTAINS, and a
				// single wildcard stays in the value as a literal.
				String val				= value.toString();
				boolean leadingWildcard	= (val == null ? false : val.startsWith(WILDCARD) );
				boolean trailingWildcard = (val == null ? false : val.endsWith(WILDCARD) );
				if(leadingWildcard && trailingWildcard) {
					operator = AttributeOperation.EQUALS.equals(operator) ? AttributeOperation.CONTAINS : AttributeOperation.NOT_CONTAINS;
					value = HttpUtils.strip(val, WILDCARD);
				} else if(leadingWildcard && AttributeOperation.EQUALS.equals(operator)) {
					operator = AttributeOperation.ENDS_WITH;
					value = val.substring(WILDCARD.length());
				} else if(trailingWildcard && AttributeOperation.EQUALS.equals(operator)) {
					operator = AttributeOperation.STARTS_WITH;
					value = val.substring(0, val.length() - WILDCARD.length());
				}
			}

			return new AttributeExpression(attribute, operator, value);
		}
	}


	private IQueryableAttribute getAttribute(String propertyName, AttributeResolver resolver) throws BadRequestException, TeamRepositoryException {
		// The first segment is resolved without the EMF path option and each later segment with
		// it. The loop ends early once a segment fails to resolve.
		String[] path = propertyName.split(PATH_SEPARATOR);
		String internalId = resolver.getInternalIdentifier(fAttributeType, path[0], false);

		IQueryableAttribute attribute = fFactory.findAttribute(fProjectArea, internalId, fAuditableServer, null);
		for (int i = 1; i < path.length && attribute != null; i++) {
			if (attribute != null) {
				internalId = resolver.getInternalIdentifier(attribute.getAttributeType(), path[i], true);
				attribute = attribute.getChildAttribute(internalId);
			}
		}

		if (attribute == null) {
			// The message names the whole property path, not the segment that failed.
			throw new BadRequestException(ResourceUtils.getUnknownAttributeMessage(propertyName));
		}

		return attribute;
	}

	private AttributeOperation getOperator(IQueryableAttribute attribute, com.ibm.team.workitem.service.internal.oslc.query.Term term) throws BadRequestException {
		// EQUALS on an item list attribute becomes CONTAINING, so "=" on a list tests membership.
		// The result is then checked against the attribute type.
		AttributeOperation attributeOperation = getOperator(term.getOperatorKind());

		if (AttributeTypes.isItemListAttributeType(attribute.getAttributeType()) && AttributeOperation.EQUALS == attributeOperation) {
			attributeOperation = AttributeOperation.CONTAINING;
		}

		if (!isValidOperator(attribute, attributeOperation)) {
			throw new BadRequestException(NLS.bind(Messages.getClientString("ItemCollectionQuerySupport.ILLEGAL_OPERATOR"),attributeOperation == null ? null : attributeOperation.getDisplayName(LocalizationContext.getDefault()), new Object[] { //$NON-NLS-1$
					attribute.getAttributeType()}));
		}

		return attributeOperation;
	}

	/**
	 * The In operator maps to EQUALS; its several values are ORed by the node transform. The
	 * ordering operators map to the plain comparison variants.
	 */
	private AttributeOperation getOperator(OperatorKind operatorKind) {
		switch (operatorKind) {
		case Equal:
			return AttributeOperation.EQUALS;
		case NotEqual:
			return AttributeOperation.NOT_EQUALS;
		case LessThan:
			return AttributeOperation.SMALLER_PLAIN;
		case LessThanOrEqual:
			return AttributeOperation.SMALLER_OR_EQUALS_PLAIN;
		case GreaterThan:
			return AttributeOperation.GREATER_PLAIN;
		case GreaterThanOrEqual:
			return AttributeOperation.GREATER_OR_EQUALS_PLAIN;
		case In:
			return AttributeOperation.EQUALS;
		default:
			throw new IllegalStateException();
		}
	}


	/**
	 * Rules: a null operator is never valid; EQUALS and NOT_EQUALS fit any attribute; CONTAINING
	 * fits only item list types; all other operators fit only number types and "timestamp". For
	 * example, "<" on a string attribute fails here.
	 */
	private boolean isValidOperator(IQueryableAttribute attribute, AttributeOperation attributeOperation) {
		if (attributeOperation == null) {
			return false;
		} else if (AttributeOperation.EQUALS == attributeOperation || AttributeOperation.NOT_EQUALS == attributeOperation) {
			// Equals/not-equals works with all attributes.
			return true;
		} else if (AttributeOperation.CONTAINING == attributeOperation) {
			// Contains works only with list types
			return AttributeTypes.isItemListAttributeType(attribute.getAttributeType());
		} else if (AttributeTypes.NUMBER_TYPES.contains(attribute.getAttributeType()) || "timestamp".equals(attribute.getAttributeType())) { //$NON-NLS-1$
			// Remaining operators (i.e. less-than) works only with number and date-time types
			return true;
		}

		return false;
	}


	/**
	 * List attributes are converted by their contained type, so each value stands for one element.
	 * Any IllegalArgumentException from conversion becomes a bad request that names the attribute
	 * and the value.
	 */
	private Object getValue(IQueryableAttribute attribute, String value) throws BadRequestException, TeamRepositoryException {
		try 
		{
			String type = attribute.getAttributeType();

			if (AttributeTypes.isListAttributeType(type)) {
				type = AttributeTypes.getContainedType(type);
			}

			if(value.length() == 0)
			{
				return attribute.getNullValue();
			}

			// Braced values are checked before any type conversion, so a value such as "{x}" is
			// treated as a variable for every attribute type.
			if (isVariable(value)) {
				return getVariable(attribute, extractVariable(value));
			} else if ("timestamp".equals(type)) { //$NON-NLS-1$
				return ResourceUtils.getTimestampRFC3339(value);
			} else if (AttributeTypes.isEnumerationAttributeType(type)) {
				// Enumeration values arrive as paths; only the trailing identifier is kept and
				// then passed to the generic conversion below.
				value = ResourceUtils.getIdFromPath(value);
			} else if (AttributeTypes.isItemAttributeType(type)) {
				IItemHandle handle = ResourceUtils.getItemHandleFromPath(value, type, fAuditableServer, fContributorService);
				// If no handle can be found from the path, the value falls through to the generic
				// conversion for the item type.
				if (handle != null) {
					return handle;
				}
			}

			AttributeType attributeType = AttributeTypes.getAttributeType(type);
			Object result = Utils.getAttributeValue(fAuditableServer, attributeType, value);
			return result;
		} catch (IllegalArgumentException e) {
			throw new BadRequestException(ResourceUtils.getBadRequestMessage(attribute.getDisplayName(), value), e);
		}
	}


	/**
	 * Tries special variables in order: "parameterVariable" for any attribute, status groups on
	 * the work item state attribute, then relative dates on timestamps. Otherwise the factory
	 * lookup is used, and its variable is accepted only if the attribute type lists its id. A
	 * state value that is not a valid group also falls through to that lookup.
	 */
	private IAttributeVariable<?> getVariable(IQueryableAttribute attribute, String variableId) throws BadRequestException {
		Object variable = null;
		AttributeType type = AttributeTypes.getAttributeType(attribute.getAttributeType());
		boolean typeCheck = false;

		if ("parameterVariable".equals(variableId)) { //$NON-NLS-1$
			variable = AttributeVariableFactory.getInstance().createParameterVariable(attribute.getIdentifier());
			typeCheck = true;
		} else if ("workItem".equals(fAttributeType) && IWorkItem.STATE_PROPERTY.equals(attribute.getIdentifier())) { //$NON-NLS-1$
			if (StatusVariable.isValidGroup(variableId)) {
				variable = new StatusVariable(variableId);
				typeCheck = true;
			}
		} else if ("timestamp".equals(attribute.getAttributeType()) && RelativeDateVariable.isValid(variableId)) { //$NON-NLS-1$
			variable = new RelativeDateVariable(variableId);
			typeCheck = true;
		}

		if (variable == null) {
			variable = AttributeVariableFactory.getInstance().getVariable(variableId);
			typeCheck = variable != null ? CollectionUtils.contains(type.getVariables(), ((IAttributeVariable<?>) variable).getId()) : false;
		}

		if ((variable == null) || !typeCheck) {
			throw new BadRequestException(NLS.bind(Messages.getClientString("ItemCollectionQuerySupport.UNKNOWN_VAR"),variableId,new Object[0])); //$NON-NLS-1$
		};


		return (IAttributeVariable<?>) variable;
	}

	/**
	 * Needs at least two characters with braces at both ends, so "{" alone is not a variable but
	 * "{}" is, giving an empty id.
	 */
	private static boolean isVariable(String segment) {
		if (segment == null || segment.length() <= 1) {
			return false;
		} else if (segment.charAt(0) == '{' && segment.charAt(segment.length() - 1) == '}') {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Drops the first and last character, e.g. "{abc}" gives "abc"; callers check with isVariable
	 * first.
	 */
	private static String extractVariable(String segment) {
		return segment.substring(1, segment.length() - 1);
	}

	/**
	 * Maps namespaced OSLC property names to internal RTC attribute identifiers.
	 */
	private static class AttributeResolver {

		/**
		 * Maps prefixes in property names to namespace URIs.
		 */
		private final NamespaceContext fNSContext;

		/**
		 * Passed to every descriptor lookup, because mappings can differ between OSLC versions.
		 */
		private final Version fVersion;


		/**
		 * Constructor
		 * @param nsContext
		 */
		public AttributeResolver(Version version, NamespaceContext nsContext) {
			fNSContext = nsContext;
			fVersion = version;
		}

		/**
		 * Gets the RTC identifier corresponding to the given namespaced RTC property name.
		 * @param attributeType
		 * @param propertyName
		 * @return internal identifier
		 * @throws BadRequestException
		 */
		public String getInternalIdentifier(String attributeType, String propertyName, boolean useEmfPath) throws BadRequestException {
			String prefix;
			String propertyId;

			// "p:x" gives prefix p and id x, and "x" gives the default namespace prefix. More than
			// one colon is rejected. Java's split drops trailing empty strings, so "p:" counts as
			// the unprefixed id "p".
			String[] parts = propertyName.split(":"); //$NON-NLS-1$
			if (parts.length == 2) {
				prefix = parts[0];
				propertyId = parts[1];
			} else if (parts.length == 1) {
				prefix = XMLConstants.DEFAULT_NS_PREFIX;
				propertyId = parts[0];
			} else {
				throw new BadRequestException(NLS.bind(Messages.getClientString("ItemCollectionQuerySupport.INVALID_ATTRIBUTE_ID"),propertyName,new Object[0]));  //$NON-NLS-1$
			}

			String namespaceUri = fNSContext.getNamespaceURI(prefix);

			if (namespaceUri == null) {
				// Every prefix, including the default one, must be declared in the namespace
				// context.
				throw new BadRequestException(NLS.bind(Messages.getClientString("ItemCollectionQuerySupport.UNDECLARED_NS"),prefix,new Object[0])); //$NON-NLS-1$
			}

			// The full-text search property maps to the internal "all" attribute.
			if (OSLCIdentifiers.SEARCH_TERMS.matches(namespaceUri, propertyId)) {
				return "all"; //$NON-NLS-1$
			} else {
				IAttributeDescriptor desc = AttributeRegistry.getInstance().getAttributeDescriptor(attributeType, namespaceUri, propertyId, fVersion);
				if (desc != null) {
					// Child path segments ask for the EMF path, which is returned only when the
					// descriptor has one; otherwise the normal internal identifier is used.
					if (useEmfPath && desc instanceof EMFAttributeDescriptor) {
						String emfPath = ((EMFAttributeDescriptor) desc).getEMFPath();
						if (emfPath != null) {
							return emfPath;
						}
					}
					return desc.getInternalIdentifier();
				}
				// Properties without a descriptor pass through unchanged, leaving the attribute
				// factory to resolve or reject them.
				return propertyId;
			}
		}
	}

}
