// Stand-in for the host platform's AbstractQueryPathModel: declared from the calls that the work item service makes.
package com.ibm.team.repository.common.internal.querypath;

public abstract class AbstractQueryPathModel {
}
