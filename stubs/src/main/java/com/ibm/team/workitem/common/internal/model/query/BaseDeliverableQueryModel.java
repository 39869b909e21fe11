// Stand-in for the host platform's BaseDeliverableQueryModel: declared from the calls that the work item service makes.
package com.ibm.team.workitem.common.internal.model.query;

public abstract class BaseDeliverableQueryModel {

	public static final Object DeliverableQueryModel = null;
}
