// Stand-in for the host platform's IInternalTextQueryEngineProvider: a provider that answers the text queries it can execute with scored items.
package com.ibm.team.repository.service.internal.textsearch;

public interface IInternalTextQueryEngineProvider {

	boolean canExecuteQuery(Object query);

	com.ibm.team.repository.common.model.Scored[] executeScoredQuery(Object query);
}
