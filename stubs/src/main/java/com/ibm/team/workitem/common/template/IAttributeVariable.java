// Stand-in for the host platform's IAttributeVariable: declared from the calls that the work item service makes.
package com.ibm.team.workitem.common.template;

import com.ibm.team.workitem.common.model.Identifier;

public interface IAttributeVariable<T> {
	Identifier<?> getType();

	String getDeclaration();

	/** The public identifier of the attribute whose value the variable gives. */
	default Identifier<com.ibm.team.workitem.common.internal.identifiers.IPublicAttribute> getIdentifier() {
		return null;
	}
}
