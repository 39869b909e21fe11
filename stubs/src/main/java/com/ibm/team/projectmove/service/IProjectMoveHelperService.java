// Stand-in for the host platform's IProjectMoveHelperService: a helper service of the project move, handed to the copy iterators.
package com.ibm.team.projectmove.service;

public interface IProjectMoveHelperService {
}
