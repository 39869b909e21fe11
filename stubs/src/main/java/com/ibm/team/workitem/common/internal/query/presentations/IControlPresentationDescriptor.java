// Stand-in for the host platform's IControlPresentationDescriptor: declared from the calls that the work item service makes.
package com.ibm.team.workitem.common.internal.query.presentations;

import com.ibm.team.workitem.common.expression.IQueryableAttribute;

public interface IControlPresentationDescriptor {

	IQueryableAttribute getAttribute();

	String getPresentationIdentifier();
}
