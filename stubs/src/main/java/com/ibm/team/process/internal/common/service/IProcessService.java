// Stand-in for the host platform's IProcessService: declared from the calls that the work item service makes.
package com.ibm.team.process.internal.common.service;

public interface IProcessService {
}
