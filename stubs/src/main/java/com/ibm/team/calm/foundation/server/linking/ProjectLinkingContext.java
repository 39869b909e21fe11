// Stand-in for the host platform's ProjectLinkingContext: declared from the calls that the work item service makes.
package com.ibm.team.calm.foundation.server.linking;

public class ProjectLinkingContext {
}
