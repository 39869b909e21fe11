// Stand-in for the host platform's IArtifactBuilderContext: what test-data builders build with; answers the client libraries (services) they save through.
package com.ibm.team.rtc.common.internal.setup.builders;

public interface IArtifactBuilderContext {

	Object getLibrary(Class<?> type);
}
