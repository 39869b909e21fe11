// Stand-in for the host platform's IProjectMoveHelperService: declared from the calls that the work item service makes.
package com.ibm.team.projectmove.service;

public interface IProjectMoveHelperService {
}
