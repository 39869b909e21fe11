// Stand-in for the host platform's TeamServiceRegistry: declared from the calls that the work item service makes.
package com.ibm.team.repository.common.transport.services;

public abstract class TeamServiceRegistry {
}
