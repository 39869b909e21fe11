// Stand-in for the host platform's IQueryDescriptor: a stored work item query: its name, expression, query type and project area.
package com.ibm.team.workitem.common.query;

import com.ibm.team.repository.common.IAuditable;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.workitem.common.expression.Expression;

public interface IQueryDescriptor extends IAuditable, IQueryDescriptorHandle, com.ibm.team.workitem.common.model.IProjectScoped {

	String getName();

	String getId();

	com.ibm.team.repository.common.IItemType ITEM_TYPE = com.ibm.team.repository.common.IItemType.ItemHandles.register(com.ibm.team.repository.common.ItemProxy.type(com.ibm.team.workitem.common.internal.query.QueryDescriptor.class, "QueryDescriptor", "com.ibm.team.workitem"), IQueryDescriptorHandle.class); //$NON-NLS-1$ //$NON-NLS-2$

	com.ibm.team.workitem.common.model.ItemProfile<IQueryDescriptor> FULL_PROFILE = com.ibm.team.workitem.common.model.ItemProfile.createFullProfile(ITEM_TYPE);

	String DESCRIPTION_PROPERTY = "description"; //$NON-NLS-1$

	Object getWorkingCopy();

	String getDescription();

	com.ibm.team.workitem.common.expression.Expression getExpression();

	String getQueryType();

	String getTags();

	IAssociations getAssociations();

	com.ibm.team.process.common.IProjectAreaHandle getProjectArea();

	boolean isNewItem();

	IItemHandle getItemHandle();

	void setName(String arg0);

	void setDescription(String arg0);

	void setExpression(Expression arg0);

	void setQueryType(String arg0);

	void setId(String arg0);

	void setTags(Object arg0);

	com.ibm.team.repository.common.IContributorHandle getCreator();

	void setProjectArea(com.ibm.team.process.common.IProjectAreaHandle projectArea);

	/** The expression with its parameter variables resolved (QueryDescriptor replaces them; the other variables resolve as their expressions are evaluated). */
	default Expression getResolvedExpression() {
		return getExpression();
	}

	/** The expression names parameter variables that the caller must give values (QueryDescriptor reads its expression; none here). */
	default boolean hasParameterVariables() {
		return false;
	}

	/** Binds the query's parameter variables for getResolvedExpression (QueryDescriptor keeps them; nothing here). */
	default void setParameterValues(com.ibm.team.workitem.common.expression.variables.ParameterVariableContext context) {
	}
}
