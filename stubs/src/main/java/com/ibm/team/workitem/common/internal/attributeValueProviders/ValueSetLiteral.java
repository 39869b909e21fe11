// Stand-in for the host platform's ValueSetLiteral: declared from the calls that the work item service makes.
package com.ibm.team.workitem.common.internal.attributeValueProviders;

public abstract class ValueSetLiteral {

	public abstract com.ibm.team.workitem.common.model.Identifier<?> getIdentifier2();

	public abstract String getName();

	public abstract java.net.URL getIconURL();
}
