// Stand-in for the host platform's IEnumeration: an enumeration with its literals.
package com.ibm.team.workitem.common.model;

public interface IEnumeration<T extends ILiteral> {

	T findEnumerationLiteral(Identifier<? extends ILiteral> arg0, boolean arg1);

	boolean isPersisted();

	java.util.List<T> getEnumerationLiterals(boolean includeArchived);

	T findEnumerationLiteral(Identifier<? extends ILiteral> arg0);

	java.util.List<T> getEnumerationLiterals();

	String getExternalValue();
}
