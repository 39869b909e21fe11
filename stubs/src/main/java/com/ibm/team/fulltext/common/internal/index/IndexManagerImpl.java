// Stand-in for the host platform's IndexManagerImpl: declared from the calls that the work item service makes.
package com.ibm.team.fulltext.common.internal.index;

public abstract class IndexManagerImpl {
}
