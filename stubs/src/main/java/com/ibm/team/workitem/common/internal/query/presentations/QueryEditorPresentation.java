// Stand-in for the host platform's QueryEditorPresentation: declared from the calls that the work item service makes.
package com.ibm.team.workitem.common.internal.query.presentations;

public abstract class QueryEditorPresentation {

	public abstract IControlPresentationDescriptor getControlPresentationDescriptor(com.ibm.team.workitem.common.expression.IQueryableAttribute attribute);

	public abstract com.ibm.team.workitem.common.query.IQueryType getQueryType();
}
