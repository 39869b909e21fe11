// Stand-in for the host platform's BaseEnumerationQueryModel: declared from the calls that the work item service makes.
package com.ibm.team.workitem.common.internal.enumeration.query;

public abstract class BaseEnumerationQueryModel {

	public static final Object EnumerationQueryModel = null;
}
