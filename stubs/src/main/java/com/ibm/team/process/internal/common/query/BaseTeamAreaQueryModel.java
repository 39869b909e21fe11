// Stand-in for the host platform's BaseTeamAreaQueryModel: declared from the calls that the work item service makes.
package com.ibm.team.process.internal.common.query;

public abstract class BaseTeamAreaQueryModel {
}
