// Stand-in for the host platform's IContextManagerService: declared from the calls that the work item service makes.
package com.ibm.team.repository.common.service;

public interface IContextManagerService {
}
