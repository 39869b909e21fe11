// Stand-in for the host platform's IInternalTextQueryEngineProvider: declared from the calls that the work item service makes.
package com.ibm.team.repository.service.internal.textsearch;

public interface IInternalTextQueryEngineProvider {
}
