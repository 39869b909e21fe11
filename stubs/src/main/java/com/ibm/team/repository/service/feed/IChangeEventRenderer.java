// Stand-in for the host platform's IChangeEventRenderer: declared from the calls that the work item service makes.
package com.ibm.team.repository.service.feed;

public interface IChangeEventRenderer {
}
