// Stand-in for the host platform's IContext: declared from the calls that the work item service makes.
package com.ibm.team.repository.common;

public interface IContext {

	UUID PUBLIC = UUID.generate();
}
