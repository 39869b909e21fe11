// Stand-in for the host platform's BaseAttributeQueryModel: declared from the calls that the work item service makes.
package com.ibm.team.workitem.common.internal.model.query;

public abstract class BaseAttributeQueryModel {
}
