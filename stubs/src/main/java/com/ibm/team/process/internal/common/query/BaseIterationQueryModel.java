// Stand-in for the host platform's BaseIterationQueryModel: declared from the calls that the work item service makes.
package com.ibm.team.process.internal.common.query;

public abstract class BaseIterationQueryModel {
}
