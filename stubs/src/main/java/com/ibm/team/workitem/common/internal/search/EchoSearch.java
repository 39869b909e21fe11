// Stand-in for the host platform's EchoSearch: declared from the calls that the work item service makes.
package com.ibm.team.workitem.common.internal.search;

public abstract class EchoSearch {
}
