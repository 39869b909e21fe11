// Stand-in for the host platform's IParameterWrapper: declared from the calls that the work item service makes.
package com.ibm.team.repository.common.transport;

public interface IParameterWrapper {
}
