// Stand-in for the host platform's IScored: declared from the calls that the work item service makes.
package com.ibm.team.repository.common.query;

public interface IScored {
}
