// Stand-in for the host platform's QueryDescriptor: the item class of a stored work item query (name, expression, query type, tags, project area, creator and the areas it is shared with), which the service casts query descriptors to; the item store copies it field by field.
package com.ibm.team.workitem.common.internal.query;
import com.ibm.team.process.common.IProcessAreaHandle;

import java.util.ArrayList;
import java.util.List;

import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.workitem.common.expression.Expression;
import com.ibm.team.repository.common.IAuditableHandle;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.workitem.common.query.IAssociation;
import com.ibm.team.workitem.common.query.IAssociations;
import java.sql.Timestamp;
import org.eclipse.core.runtime.IProgressMonitor;

public class QueryDescriptor extends org.eclipse.emf.ecore.impl.MinimalEObjectImpl.Container implements com.ibm.team.workitem.common.query.IQueryDescriptor { // an EObject, as the OSLC resources read items

	/** A sharing of the query with an item (a project or team area, a contributor). */
	public static class Association implements IAssociation {
		private IAuditableHandle fTarget;

		public Association() {
		}

		Association(IAuditableHandle target) {
			fTarget = target;
		}

		public IAuditableHandle getTarget() {
			return fTarget;
		}
	}

	/** The sharings of the query, in the order they were made. */
	public static class Associations implements IAssociations {
		private final List<IAssociation> fContents = new ArrayList<IAssociation>();

		public IAssociation createAssociation(IProjectAreaHandle target) {
			return new Association(target);
		}

		/** A sharing with any process area or contributor. */
		public IAssociation createAssociation(IAuditableHandle target) {
			return new Association(target);
		}

		public Object associate(IAssociation association) {
			return Boolean.valueOf(!fContents.contains(association) && fContents.add(association));
		}

		public boolean containsTarget(IProjectAreaHandle target) {
			for (IAssociation association : fContents)
				if (target != null && association.getTarget() != null && target.sameItemId(association.getTarget()))
					return true;
			return false;
		}

		public List<IAssociation> getContents() {
			return fContents;
		}
	
		/** The associations whose target is of the given type. */
		public List<IAssociation> filterTargets(Class<?> arg0) {
			List<IAssociation> result = new ArrayList<IAssociation>();
			for (IAssociation association : fContents)
				if (arg0.isInstance(association.getTarget()))
					result.add(association);
			return result;
		}
}

	private UUID fItemId = UUID.generate();
	private UUID fStateId;
	private String fName;
	private String fDescription;
	private Expression fExpression;
	private String fQueryType;
	private String fTags;
	private String fId;
	private IProjectAreaHandle fProjectArea;
	private IContributorHandle fCreator;
	private java.util.Date fModified;
	private Associations fAssociations = new Associations();

	public QueryDescriptor() {
	}

	public com.ibm.team.workitem.common.query.IAssociations getAssociations() {
		return fAssociations;
	}

	/** Gives this copy sharings of its own, so that a change to them in a working copy leaves the stored states as they were. */
	public void copyAssociations() {
		Associations associations = new Associations();
		associations.getContents().addAll(fAssociations.getContents());
		fAssociations = associations;
	}

	/** The sharings as the query model's internalAssociations field reads them. */
	public List<IAssociation> getInternalAssociations() {
		return fAssociations.getContents();
	}

	public void setName(String arg0) {
		fName = arg0;
	}

	public void setExpression(Expression arg0) {
		fExpression = arg0;
		fInternalExpression = null;
	}

	/** The expression as stored by an older version (XMLExpressionSerializer's form), read by the migration; set by the repository when it imports such data. */
	private String fInternalExpression;

	public void setInternalExpression(String xml) {
		fInternalExpression = xml;
	}

	public void setTags(String arg0) {
		fTags = arg0;
	}

	public void setTags(Object arg0) {
		fTags = arg0 == null ? null : arg0.toString();
	}

	public void setQueryType(String arg0) {
		fQueryType = arg0;
	}

	public void setProjectArea(IProjectAreaHandle arg0) {
		fProjectArea = arg0;
	}

	public void setId(String arg0) {
		fId = arg0;
	}

	public String getInternalExpression() {
		if (fInternalExpression != null)
			return fInternalExpression;
		return fExpression == null ? null : new com.ibm.team.workitem.common.internal.expression.XMLExpressionSerializer().serialize(fExpression);
	}

	/** The description; empty text where none is set. */
	public String getDescription() {
		return fDescription == null ? "" : fDescription; //$NON-NLS-1$
	}

	public String getQueryType() {
		return fQueryType;
	}

	/** The tags; empty text where none are set. */
	public String getTags() {
		return fTags == null ? "" : fTags; //$NON-NLS-1$
	}

	public String getName() {
		return fName;
	}

	public String getId() {
		return fId;
	}

	public void setDescription(String arg0) {
		fDescription = arg0;
	}

	public void setCreator(IContributorHandle arg0) {
		fCreator = arg0;
	}

	public IContributorHandle getCreator() {
		return fCreator;
	}

	public Expression getExpression() {
		return fExpression;
	}

	public IProjectAreaHandle getProjectArea() {
		return fProjectArea;
	}

	public UUID getItemId() {
		return fItemId;
	}

	public UUID getStateId() {
		return fStateId;
	}

	public IItemType getItemType() {
		return ITEM_TYPE;
	}

	public boolean isNewItem() {
		return fStateId == null;
	}

	public IItemHandle getItemHandle() {
		return ITEM_TYPE.createItemHandle(fItemId, fStateId);
	}

	/**
	 * Gives this same object rather than a new copy as the platform's items do, so a change made
	 * through the result changes this descriptor itself.
	 */
	public Object getWorkingCopy() {
		return this;
	}

	public Object getOrigin() {
		return null;
	}

	public java.util.Date modified() {
		return fModified;
	}

	public boolean hasFullState() {
		return true;
	}

	public boolean isComplete() {
		return true;
	}

	public boolean isPropertySet(String property) {
		return true;
	}

	public boolean isWorkingCopy() {
		return true;
	}

	public boolean sameStateId(com.ibm.team.repository.common.IAuditable other) {
		return other != null && fStateId != null && fStateId.equals(other.getStateId());
	}

	public UUID getContextId() {
		return fProjectArea == null ? null : fProjectArea.getItemId();
	}

	/**
	 * Does nothing in this stub; a platform item becomes read-only once protected, whereas this
	 * one can still be changed afterwards.
	 */
	public void protect() {
	}

	/** A descriptor made in memory under a fixed id (such as a predefined cross-repository query). */
	public void setItemId(UUID arg0) {
		fItemId = arg0;
	}

	/**
	 * The timestamp is ignored here, unlike the platform's setter, which stores it; nothing else
	 * sets the field, so modified() always gives null.
	 */
	public void setModified(Timestamp arg0) {
		}

	public void setModifiedBy(IProgressMonitor arg0) {
		}

	public boolean isSetItemId() {
		return fItemId != null;
	}

	public boolean isSetProjectArea() {
		return fProjectArea != null;
	}

	public boolean isSetName() {
		return fName != null;
	}

	public boolean isSetDescription() {
		return fDescription != null;
	}

	public boolean isSetTags() {
		return fTags != null;
	}

	public boolean isSetInternalExpression() {
		return fExpression != null;
	}

	/** The values given to the query's parameter variables for running it, by the variables' names. */
	private com.ibm.team.workitem.common.expression.variables.ParameterVariableContext fParameterValues;

	/** The expression compares an attribute with a parameter variable, whose value is given when the query runs. */
	@Override
	public boolean hasParameterVariables() {
		return hasParameterVariables(fExpression);
	}

	@Override
	public void setParameterValues(com.ibm.team.workitem.common.expression.variables.ParameterVariableContext context) {
		fParameterValues = context;
	}

	/** The expression with each comparison with a parameter variable replaced by the expression given as that variable's value; one given none stays as it is. */
	@Override
	public Expression getResolvedExpression() {
		return fParameterValues == null ? fExpression : resolve(fExpression);
	}

	private static boolean hasParameterVariables(Expression expression) {
		if (expression instanceof com.ibm.team.workitem.common.expression.Statement)
			return hasParameterVariables(((com.ibm.team.workitem.common.expression.Statement) expression).getConditions());
		if (expression instanceof com.ibm.team.workitem.common.expression.Term)
			for (Expression child : ((com.ibm.team.workitem.common.expression.Term) expression).getExpressions())
				if (hasParameterVariables(child))
					return true;
		return parameterName(expression) != null;
	}

	/** The name of the parameter variable that the expression compares with, or null. */
	private static String parameterName(Expression expression) {
		Object value = expression instanceof com.ibm.team.workitem.common.expression.AttributeExpression ? ((com.ibm.team.workitem.common.expression.AttributeExpression) expression).getValue() : null;
		if (value instanceof com.ibm.team.workitem.common.expression.variables.IAttributeVariable && "parameterVariable".equals(((com.ibm.team.workitem.common.expression.variables.IAttributeVariable<?>) value).getId())) //$NON-NLS-1$
			return String.valueOf(((com.ibm.team.workitem.common.expression.variables.IAttributeVariable<?>) value).getName());
		return null;
	}

	private Expression resolve(Expression expression) {
		if (expression instanceof com.ibm.team.workitem.common.expression.Statement) {
			com.ibm.team.workitem.common.expression.Statement statement = (com.ibm.team.workitem.common.expression.Statement) expression;
			Expression conditions = resolve(statement.getConditions());
			return conditions == statement.getConditions() ? statement : new com.ibm.team.workitem.common.expression.Statement(statement.getSelectClause(), conditions, statement.getSortCriteria());
		}
		if (expression instanceof com.ibm.team.workitem.common.expression.Term) {
			com.ibm.team.workitem.common.expression.Term term = (com.ibm.team.workitem.common.expression.Term) expression;
			com.ibm.team.workitem.common.expression.Term resolved = new com.ibm.team.workitem.common.expression.Term(term.getOperator());
			for (Expression child : term.getExpressions())
				resolved.add(resolve(child));
			return resolved;
		}
		String name = parameterName(expression);
		Expression value = name == null || fParameterValues == null ? null : fParameterValues.getVariableValue(name);
		return value == null ? expression : value;
	}
}
