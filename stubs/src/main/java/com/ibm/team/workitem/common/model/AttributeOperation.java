// Stand-in for the host platform's work item model: the comparison an attribute expression makes; each operation builds its own query predicate.
package com.ibm.team.workitem.common.model;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.query.ast.IField;
import com.ibm.team.repository.common.query.ast.IPredicate;
import com.ibm.team.repository.common.query.ast.IStringField;
import com.ibm.team.workitem.common.internal.expression.ITransformationContext;

public class AttributeOperation {

	/** The kinds of comparison that getPredicate builds. */
	protected enum Kind {
		EQ, NOT_EQ, GT_OR_EQ, GT, LT_OR_EQ, LT, LIKE, NOT_LIKE, NONE
	}

	private static final Map<String, AttributeOperation> fgOperations = new LinkedHashMap<String, AttributeOperation>();

	public static final AttributeOperation EQUALS = new AttributeOperation("is", Kind.EQ, null); //$NON-NLS-1$
	public static final AttributeOperation NOT_EQUALS = new AttributeOperation("is not", Kind.NOT_EQ, null); //$NON-NLS-1$
	public static final AttributeOperation STATE_GROUP_EQUALS = new AttributeOperation("is state group", Kind.EQ, null); //$NON-NLS-1$
	public static final AttributeOperation STATE_GROUP_NOT_EQUALS = new AttributeOperation("is not state group", Kind.NOT_EQ, null); //$NON-NLS-1$
	public static final AttributeOperation GREATER_OR_EQUALS = new AttributeOperation("greater or equals", Kind.GT_OR_EQ, null); //$NON-NLS-1$
	public static final AttributeOperation SMALLER_OR_EQUALS = new AttributeOperation("smaller or equals", Kind.LT_OR_EQ, null); //$NON-NLS-1$
	public static final AttributeOperation GREATER_OR_EQUALS_PLAIN = new AttributeOperation("greater or equals plain", Kind.GT_OR_EQ, null); //$NON-NLS-1$
	public static final AttributeOperation SMALLER_OR_EQUALS_PLAIN = new AttributeOperation("smaller or equals plain", Kind.LT_OR_EQ, null); //$NON-NLS-1$
	public static final AttributeOperation GREATER_PLAIN = new AttributeOperation("greater plain", Kind.GT, null); //$NON-NLS-1$
	public static final AttributeOperation SMALLER_PLAIN = new AttributeOperation("smaller plain", Kind.LT, null); //$NON-NLS-1$
	public static final AttributeOperation CONTAINS = new AttributeOperation("contains", Kind.LIKE, "%%%s%%"); //$NON-NLS-1$ //$NON-NLS-2$
	public static final AttributeOperation CONTAINING = new AttributeOperation("containing", Kind.LIKE, "%%%s%%"); //$NON-NLS-1$ //$NON-NLS-2$
	public static final AttributeOperation NOT_CONTAINS = new AttributeOperation("not contains", Kind.NOT_LIKE, "%%%s%%"); //$NON-NLS-1$ //$NON-NLS-2$
	public static final AttributeOperation STARTS_WITH = new AttributeOperation("starts with", Kind.LIKE, "%s%%"); //$NON-NLS-1$ //$NON-NLS-2$
	public static final AttributeOperation ENDS_WITH = new AttributeOperation("ends with", Kind.LIKE, "%%%s"); //$NON-NLS-1$ //$NON-NLS-2$
	public static final AttributeOperation MATCHES = new AttributeOperation("matches", Kind.LIKE, "%s"); //$NON-NLS-1$ //$NON-NLS-2$
	public static final AttributeOperation NOT_MATCHES = new AttributeOperation("not matches", Kind.NOT_LIKE, "%s"); //$NON-NLS-1$ //$NON-NLS-2$
	public static final AttributeOperation AFTER = new AttributeOperation("after", Kind.GT, null); //$NON-NLS-1$
	public static final AttributeOperation BEFORE = new AttributeOperation("before", Kind.LT, null); //$NON-NLS-1$
	public static final AttributeOperation IN_CATEGORY = new AttributeOperation("in category", Kind.EQ, null); //$NON-NLS-1$
	public static final AttributeOperation TEAM_AREA_EQUALS = new AttributeOperation("team area is", Kind.EQ, null); //$NON-NLS-1$
	public static final AttributeOperation TEAM_AREA_NOT_EQUALS = new AttributeOperation("team area is not", Kind.NOT_EQ, null); //$NON-NLS-1$
	public static final AttributeOperation LINK_EXISTS = new com.ibm.team.workitem.common.internal.query.LinkExistsOperation("link exists", false) { //$NON-NLS-1$
	};
	public static final AttributeOperation LINK_NOT_EXISTS = new com.ibm.team.workitem.common.internal.query.LinkExistsOperation("link not exists", true) { //$NON-NLS-1$
	};

	private final String fIdentifier;
	private final Kind fKind;
	private final String fLikePattern;

	protected AttributeOperation(String identifier, Kind kind, String likePattern) {
		fIdentifier = identifier;
		fKind = kind;
		fLikePattern = likePattern;
		synchronized (fgOperations) {
			fgOperations.put(identifier, this);
		}
	}

	/** The operation with this identifier, or null. */
	public static AttributeOperation find(String identifier) {
		synchronized (fgOperations) {
			return fgOperations.get(identifier);
		}
	}

	public String getIdentifier() {
		return fIdentifier;
	}

	public String getDisplayName() {
		return fIdentifier;
	}

	public boolean isNegation() {
		return fKind == Kind.NOT_EQ || fKind == Kind.NOT_LIKE;
	}

	public boolean isUnary() {
		return false;
	}

	/** Equality takes a set of values in one predicate (an in-list); the other comparisons take one value each. */
	public boolean supportsMultiValuesPredicate(com.ibm.team.workitem.common.expression.IQueryableAttribute attribute) {
		return fKind == Kind.EQ || fKind == Kind.NOT_EQ;
	}

	/** The predicate on the context's field that compares it with the context's value (a numbered input argument). */
	public IPredicate getPredicate(ITransformationContext context, IProgressMonitor monitor) throws TeamRepositoryException {
		// a custom attribute's value is an entry of the item's key/value extensions: the value is compared in the entry of its key;
		// a negated comparison also holds where the work item has no entry of the key (no value), as for a built-in attribute;
		// a null among the values is no entry: there the comparison holds, the negated one does not
		if (context.getAttribute() != null && context.getAttribute().isStateExtension() && context.getValue() != null) {
			IPredicate entry = context.createOldStateExtensionPredicate(getValuePredicate(context));
			boolean noValue = context.getValue() instanceof Collection<?> && ((Collection<?>) context.getValue()).contains(null);
			return isNegation() != noValue ? entry._or(context.getStateExtensionQueryModel()._keyExists(context.createStateExtensionKey())._not()) : entry;
		}
		// a custom attribute is unset where the work item has no entry of its key
		if (context.getAttribute() != null && context.getAttribute().isStateExtension() && (fKind == Kind.EQ || fKind == Kind.NOT_EQ)) {
			IPredicate exists = context.getStateExtensionQueryModel()._keyExists(context.createStateExtensionKey());
			return fKind == Kind.EQ ? exists._not() : exists;
		}
		return getValuePredicate(context);
	}

	private IPredicate getValuePredicate(ITransformationContext context) throws TeamRepositoryException {
		IField field = context.getField();
		Object value = context.getValue();
		if (value == null && (fKind == Kind.EQ || fKind == Kind.NOT_EQ)) {
			IPredicate isNull = field._isNull();
			return fKind == Kind.EQ ? isNull : isNull._not();
		}
		// a list of literals or of strings (a custom attribute's tags too) is kept as one string, each value ending a line: it equals a value that is one of its lines
		String type = context.getAttribute() == null ? null : context.getAttribute().getAttributeType();
		if ((AttributeTypes.isEnumerationListAttributeType(type) || "stringList".equals(type) || "tags".equals(type) && context.getAttribute().isStateExtension()) && value != null && (fKind == Kind.EQ || fKind == Kind.NOT_EQ)) { //$NON-NLS-1$ //$NON-NLS-2$
			IPredicate held = null;
			for (Object each : value instanceof Collection<?> ? (Collection<?>) value : java.util.Collections.singleton(value))
				for (String line : new String[] { "%s\n%%", "%%\n%s\n%%" }) { //$NON-NLS-1$ //$NON-NLS-2$
					IPredicate like = field._like(context.getQuery().newStringArg());
					context.addLikeParameter(line, String.valueOf(each));
					held = held == null ? like : held._or(like);
				}
			if (held != null)
				return fKind == Kind.EQ ? held : held._not();
		}
		if (value instanceof Collection<?> && (fKind == Kind.EQ || fKind == Kind.NOT_EQ)) {
			IPredicate in = field._in(((Collection<?>) value).toArray());
			return fKind == Kind.EQ ? in : in._not();
		}
		if (this == CONTAINING && !(value instanceof String)) // an item of an item list (or of a link end): the list holds it
			return field._in(new Object[] { value });
		if (fKind == Kind.LIKE || fKind == Kind.NOT_LIKE) {
			// the text operations ignore case, as the project's ignore case like of a custom attribute (TransformationContext.createIgnoreCaseLikePredicate) does
			Object arg = context.getQuery().newStringArg();
			boolean ignoreCase = (this == CONTAINS || this == NOT_CONTAINS || this == STARTS_WITH || this == ENDS_WITH) && field instanceof IStringField;
			IPredicate like = ignoreCase ? ((IStringField) field)._ignoreCaseLike(arg) : field._like(arg);
			context.addLikeParameter(fLikePattern, String.valueOf(value));
			return fKind == Kind.LIKE ? like : like._not();
		}
		Object arg = context.getQuery().newStringArg();
		context.addParameter(value);
		switch (fKind) {
		case EQ:
			return field._eq(arg);
		case NOT_EQ:
			return field._notEq(arg);
		case GT_OR_EQ:
			return field._gtOrEq(arg);
		case GT:
			return field._gt(arg);
		case LT_OR_EQ:
			return field._ltOrEq(arg);
		case LT:
			return field._lt(arg);
		default:
			throw new TeamRepositoryException("Operation without a predicate: " + fIdentifier); //$NON-NLS-1$
		}
	}

	@Override
	public String toString() {
		return fIdentifier;
	}

	/** The display name in the given locale context; the stand-in has one language. */
	public String getDisplayName(com.ibm.team.workitem.common.internal.util.LocalizationContext context) {
		return getDisplayName();
	}
}
