// Stand-in for the host platform's IArtifactBuilderContext: declared from the calls that the work item service makes.
package com.ibm.team.rtc.common.internal.setup.builders;

public interface IArtifactBuilderContext {
}
