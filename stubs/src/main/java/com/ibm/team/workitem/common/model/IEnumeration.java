// Stand-in for the host platform's IEnumeration: declared from the calls that the work item service makes.
package com.ibm.team.workitem.common.model;

public interface IEnumeration<T> {

	boolean findEnumerationLiteral(Identifier<? extends ILiteral> arg0, boolean arg1);

	Object isPersisted();

	Object getEnumerationLiterals(boolean arg0);

	Object findEnumerationLiteral(Identifier<? extends ILiteral> arg0);

	boolean getEnumerationLiterals();
}
